/*
 * Launches the app through the launch intent the package manager reports for it and lets the main
 * looper run. It then gathers every visible, non-empty text from the activity window, and from the
 * dialog window when one is showing. The texts go to standard output, and a PNG of the activity
 * with the dialog drawn on top is written under target. Only then does the test assert that the
 * consent dialog, its message and its yes button are present. collectTexts walks the view tree
 * depth first, and writePng draws the activity before the dialog so the dialog ends up on top.
 */
package com.simple.apps.recorder.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.simple.apps.recorder.screen.util.AdmobUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its host does: the activity the manifest marks MAIN/LAUNCHER. Writes what the
 * screen shows to target/screen.png and prints the texts on it, dialogs included.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void firstLaunchShowsTheConsentDialog() throws Exception {
        // The update list is asked of this machine, never of the address in the code.
        AdmobUtil.ADMOB_URL = "http://127.0.0.1:9/update.html";
        // The launch intent resolves the MAIN/LAUNCHER activity from the merged manifest, so the
        // test follows whichever activity the manifest marks rather than naming one.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() drives create, start, post-create, resume and visible, so the window is attached
        // and laid out before it is read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs what start-up posted to the main looper, so that work has happened before the
        // screen is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // ShadowDialog remembers the most recently created dialog, or null when none was created,
        // hence the null checks that follow.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        // A dialog lives in its own window, not under the activity's decor view, so its texts are
        // collected separately and land after the activity's texts.
        if (dialog != null && dialog.isShowing()) collectTexts(dialog.getWindow().getDecorView(), texts);
        System.out.println("Screen of " + launcher.getSimpleName() + ":");
        for (String text : texts) System.out.println("  " + text);
        // Written before the assertions so the image and the printed texts exist even when an
        // assertion fails.
        writePng(screen, dialog, new File("target/screen.png"));

        // The message and button label are resolved from resources, so the check holds in whatever
        // locale the strings are in.
        assertTrue(dialog.isShowing());
        assertTrue(texts.contains(activity.getString(R.string.popup_msg_agree_msg)));
        assertTrue(texts.contains(activity.getString(R.string.btn_name_yes)));
    }

    /**
     * Pre-order walk: a view that is not VISIBLE is skipped together with its whole subtree,
     * TextView subclasses such as Button count, and empty texts are dropped.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    /**
     * Renders the decor view at its laid-out size; createBitmap throws on a zero width or height,
     * so the screen must already have been laid out by setup().
     */
    private static void writePng(View screen, Dialog dialog, File file) throws Exception {
        int width = screen.getWidth();
        int height = screen.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            // A dialog has its own window: dim the screen and draw it centred on top.
            canvas.drawColor(0x99000000);
            View window = dialog.getWindow().getDecorView();
            // The dialog window was never laid out for this canvas, so it is measured here at
            // exactly nine tenths of the screen width and at most the screen height; a 320-wide
            // screen gives a 288-wide dialog.
            window.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            // save/restore brackets the translation so the offset applies only to the dialog.
            canvas.save();
            // Centring offsets: with a 320-wide screen and a 288-wide dialog, x is (320 - 288) / 2
            // = 16; the vertical offset uses the measured height the same way.
            canvas.translate((width - window.getMeasuredWidth()) / 2f, (height - window.getMeasuredHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
