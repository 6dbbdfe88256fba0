/*
 * Robolectric tests at xhdpi, density 2, for DisplayUtil's size math, its px/dp conversion and its
 * SystemUi modes. The size tests need no context. The conversion test uses an Activity that is
 * built but not set up, for its display metrics. The SystemUi test sets up an Activity so that a
 * decor view and a content frame exist. It then switches modes and reads back the decor's layout
 * flags.
 */
package com.simple.apps.recorder.screen.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class DisplayUtilTest {
    /**
     * Only these two layout flags are compared. Every other visibility bit is masked off in the
     * asserts.
     */
    private static final int STATUS_BAR = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    private static final int NAVIGATION_BAR = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    @Test
    public void ratioSizeCoversTheBoundsKeepingTheRatio() {
        // Bounds with the same 9:16 ratio come back unchanged. For 1000x1000 the width is kept and
        // the height becomes 1000*1920/1080 = 1777.7, cut to 1777.
        assertEquals(new Point(720, 1280), DisplayUtil.getRatioSize(new Point(720, 1280), new Point(1080, 1920)));
        assertEquals(new Point(1000, 1777), DisplayUtil.getRatioSize(new Point(1000, 1000), new Point(1080, 1920)));
        // Bounds larger than the size: the size itself.
        assertEquals(new Point(1080, 1920), DisplayUtil.getRatioSize(new Point(2000, 2000), new Point(1080, 1920)));
        // Cut-outs 40 and 80 high give 80, the tallest. That is neither the sum, 120, nor the
        // lowest bottom edge, 90. null gives 0.
        assertEquals(80, DisplayUtil.getNorchHeight(Arrays.asList(new Rect(0, 0, 100, 40), new Rect(0, 10, 100, 90))));
        assertEquals(0, DisplayUtil.getNorchHeight(null));
    }

    @Test
    public void pxAndDp() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // At density 2, 101 px is 50.5 dp, returned as 50. 10.5 dp is 21 px, and 10.2 dp is 20.4
        // px, returned as 20.
        assertEquals(50, DisplayUtil.getPxToDp(activity, 101));
        assertEquals(21, DisplayUtil.getDpToPix(activity, 10.5));
        assertEquals(20, DisplayUtil.getDpToPix(activity, 10.2));
    }

    @Test
    public void systemUiModesSetTheirBars() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        View top = new View(activity);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(top, new ViewGroup.MarginLayoutParams(10, 10));

        // FULLSCREEN_OVERLAY sets both flags and pushes the given view down by the status bar
        // height through its top margin. The view therefore needs MarginLayoutParams.
        DisplayUtil.SystemUi ui = DisplayUtil.SystemUi.getInstance()
                .apply(DisplayUtil.SystemUi.MODE.FULLSCREEN_OVERLAY, activity.getWindow(), top);
        assertEquals(STATUS_BAR | NAVIGATION_BAR, decor.getSystemUiVisibility() & (STATUS_BAR | NAVIGATION_BAR));
        assertEquals(DisplayUtil.getStatusBarHeight(activity), ((ViewGroup.MarginLayoutParams) top.getLayoutParams()).topMargin);

        ui.apply(DisplayUtil.SystemUi.MODE.NONE, activity.getWindow());
        assertEquals(0, decor.getSystemUiVisibility() & (STATUS_BAR | NAVIGATION_BAR));
        ui.apply(DisplayUtil.SystemUi.MODE.NAVIGATIONBAR_OVERLAY, activity.getWindow());
        assertEquals(NAVIGATION_BAR, decor.getSystemUiVisibility() & (STATUS_BAR | NAVIGATION_BAR));
        ui.apply(DisplayUtil.SystemUi.MODE.STATUSBAR_OVERLAY, activity.getWindow());
        // The navigation flag is cleared by hand here, so this step checks that clearUiOptions
        // removes only that bit and keeps the status flag.
        ui.clearUiOptions(NAVIGATION_BAR);
        assertEquals(STATUS_BAR, decor.getSystemUiVisibility() & (STATUS_BAR | NAVIGATION_BAR));
    }
}
