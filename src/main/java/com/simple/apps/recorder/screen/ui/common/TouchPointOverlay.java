package com.simple.apps.recorder.screen.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * A full-window-free overlay view that draws a translucent white dot with a black glow under the
 * current touch point while a finger is down.
 */
public class TouchPointOverlay extends View {
    private float touchX;
    private float touchY;
    private Paint paint;
    private int alpha = 0x00;
    // The one overlay on screen, so a second call replaces it and hideOverlay can remove it.
    private static TouchPointOverlay shown;

    public TouchPointOverlay(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setAlpha(0x80);
        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(10, 0, 0, Color.BLACK);

        // Shadow layers need software rendering
        setLayerType(LAYER_TYPE_SOFTWARE, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only alpha 0xFF draws; the touch handler sets 0xFF on down and move and 0x00 on up and
        // cancel, so the dot disappears when the finger lifts.
        switch (alpha) {
            case 0xFF:
                // The dot itself stays translucent, as set in the constructor.
                paint.setAlpha(0x80);
                canvas.drawCircle(touchX, touchY, 20, paint);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            alpha = 0xFF;
        } else if (action == MotionEvent.ACTION_UP) {
            alpha = 0x00;
        } else if (action == MotionEvent.ACTION_MOVE) {
            alpha = 0xFF;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            alpha = 0x00;
        }

        // Every handled event redraws, so the dot follows moves and is cleared on up or cancel.
        invalidate();
        return true;
    }

    public static void showOverlay(Context context) {
        // The window outlives any screen, so it holds the application context, not an activity.
        context = context.getApplicationContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // The view measures to the whole screen, so the window takes no focus and no touches:
        // input and the back key go to the apps below. At an alpha of 0.8 or less the system
        // still passes touches through an overlay of another app.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT
        );
        params.alpha = 0.8f;
        hideOverlay(context);
        shown = new TouchPointOverlay(context);
        wm.addView(shown, params);
    }

    public static void hideOverlay(Context context) {
        if (shown != null) {
            ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).removeView(shown);
            shown = null;
        }
    }
}
