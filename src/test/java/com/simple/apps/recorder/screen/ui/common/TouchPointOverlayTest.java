/*
 * Checks TouchPointOverlay by drawing it into a 100 by 100 bitmap with native graphics, so that
 * real pixels can be read. showOverlay adds the view to the activity's WindowManager, and the
 * tests find it there through the shadow. One test feeds touch events and reads the pixels. The
 * other checks that repeated shows give a single overlay, then checks its window flags and its
 * removal.
 */
package com.simple.apps.recorder.screen.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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

import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode makes Canvas drawing produce actual pixels in the bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchPointOverlayTest {

    private static Bitmap render(View view) {
        // This matches the 100 by 100 size the overlay is laid out at, so bitmap and view
        // coordinates agree.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; the event is recycled after dispatch,
        // which returns it to MotionEvent's pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Counts the pixels with non-zero alpha over all 10,000 of them; a count of 0 means nothing
     * was drawn.
     */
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
        // The shadow lists every view added to the window manager, and the overlay is picked out
        // by its type.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof TouchPointOverlay) overlay = view;
        }
        // Measured and laid out by hand to the bitmap's size before drawing.
        overlay.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, 100, 100);
        assertEquals(0, drawnPixels(render(overlay)));

        touch(overlay, MotionEvent.ACTION_DOWN, 50, 50);
        Bitmap down = render(overlay);
        // A translucent white dot over its black glow: drawn, but not plain white.
        assertTrue(Color.alpha(down.getPixel(50, 50)) != 0 && down.getPixel(50, 50) != Color.WHITE);
        // A corner far from the touch stays transparent, so the dot is drawn only around the
        // finger.
        assertEquals(0, Color.alpha(down.getPixel(5, 5)));

        touch(overlay, MotionEvent.ACTION_MOVE, 20, 20);
        Bitmap moved = render(overlay);
        assertTrue(Color.alpha(moved.getPixel(20, 20)) != 0 && moved.getPixel(20, 20) != Color.WHITE);
        assertEquals(0, Color.alpha(moved.getPixel(80, 80)));

        // Once the finger lifts, not one pixel stays drawn.
        touch(overlay, MotionEvent.ACTION_UP, 20, 20);
        assertEquals(0, drawnPixels(render(overlay)));
        TouchPointOverlay.hideOverlay(activity);
    }

    @Test
    public void oneOverlayThatLeavesInputToTheAppsBelowAndCanBeRemoved() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TouchPointOverlay.showOverlay(activity);
        TouchPointOverlay.showOverlay(activity);
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof TouchPointOverlay) overlays.add(view);
        }
        // Two calls to showOverlay still leave exactly one overlay.
        assertEquals(1, overlays.size());
        // The overlay is held on the application context, not on the activity.
        assertSame(activity.getApplicationContext(), overlays.get(0).getContext());
        int flags = ((WindowManager.LayoutParams) overlays.get(0).getLayoutParams()).flags;
        // The mask compares only these two flags, so other flags may vary; together they leave
        // focus and touches to the windows below.
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));

        TouchPointOverlay.hideOverlay(activity);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            assertFalse(view instanceof TouchPointOverlay);
        }
    }
}
