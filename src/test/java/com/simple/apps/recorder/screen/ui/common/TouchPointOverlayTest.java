package com.simple.apps.recorder.screen.ui.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchPointOverlayTest {

    private static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static int drawnPixels(Bitmap bitmap) {
        int count = 0;
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) count++;
            }
        }
        return count;
    }

    @Test
    public void dotWhileAFingerIsDownAndNoneAfterItLifts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TouchPointOverlay.showOverlay(activity);
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        View overlay = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof TouchPointOverlay) overlay = view;
        }
        overlay.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, 100, 100);
        assertEquals(0, drawnPixels(render(overlay)));

        touch(overlay, MotionEvent.ACTION_DOWN, 50, 50);
        Bitmap down = render(overlay);
        assertEquals(Color.WHITE, down.getPixel(50, 50));
        assertEquals(0, Color.alpha(down.getPixel(5, 5)));

        touch(overlay, MotionEvent.ACTION_MOVE, 20, 20);
        Bitmap moved = render(overlay);
        assertEquals(Color.WHITE, moved.getPixel(20, 20));
        assertEquals(0, Color.alpha(moved.getPixel(80, 80)));

        touch(overlay, MotionEvent.ACTION_UP, 20, 20);
        assertEquals(0, drawnPixels(render(overlay)));
    }
}
