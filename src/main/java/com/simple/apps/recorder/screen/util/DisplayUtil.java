/*
 * Static helpers that measure the default display and its system bars, recolor or hide bar-related
 * views, fit a size to an aspect ratio, convert between px and dp, and control system UI
 * visibility through the nested SystemUi. The size helpers call each other: getScreenSize can fall
 * back on the bar heights and hasNavBar, and the one-argument hasNavBar can call getScreenSize in
 * turn. SystemUi keeps one window and one flag set, and writes that set back to the decor view
 * each time the system reports a visibility change. apply must run before addUiOptions,
 * clearUiOptions or onResume reach any window.
 */
package com.simple.apps.recorder.screen.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

public class DisplayUtil {

    /**
     * Returns the full physical resolution, system bars included. On Android P and later it comes
     * from getRealMetrics, and on earlier versions from getRealSize; both fill the same Point.
     */
    public static Point getScreenSize(Context context) {
        Point screenSize = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            display.getRealMetrics(realDisplayMetrics);
            screenSize.x = realDisplayMetrics.widthPixels;
            screenSize.y = realDisplayMetrics.heightPixels;
        } else {
            display.getRealSize(screenSize);
        }

        /**
         * 无法取得真实尺寸时，用显示区域大小加上系统栏高度估算
         */
        if (screenSize.equals(0, 0)) {
            windowManager.getDefaultDisplay().getMetrics(realDisplayMetrics);
            screenSize.x = realDisplayMetrics.widthPixels;
            screenSize.y = realDisplayMetrics.heightPixels;
            // The app-area metrics leave out the bars. The status bar height is added only on P
            // and later, and the navigation bar height only when hasNavBar reports a bar;
            // otherwise each stays 0.
            int statusBarHeight = 0;
            int navigationBarHeight = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                statusBarHeight = getStatusBarHeight(context);
                screenSize.y += statusBarHeight;
            }
            if (hasNavBar(context)) {
                navigationBarHeight = getNavigationBarHeight(context);
            }
            screenSize.y += navigationBarHeight;
        }

        return screenSize;
    }

    /**
     * Reads the logical density factor of the default display, for example 2.0 on a screen where
     * 1dp spans 2px.
     */
    public static float getScreenDensity(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        return dm.density;
    }

    /**
     * Returns the height of the first rectangle whose top is not 0. It returns 0 for a null or
     * empty list, or when every rectangle starts at the top.
     */
    public static int getNorchHeight(List<Rect> rectList) {
        if (rectList != null && rectList.size() > 0) {
            for (Rect rect : rectList) {
                if (rect.top == 0) { //刘海屏会有多个Rect，rect.top == 0 的是非刘海屏区域
                    continue;
                } else { //刘海屏区域高度
                    int notchHeight = rect.height();
                    return notchHeight;
                }
            }
        }
        return 0;
    }

    /**
     * Looks up the framework's status_bar_height dimension by name. getIdentifier yields 0 when no
     * such resource exists, and the method then returns 0 instead of throwing.
     */
    public static int getStatusBarHeight(Context context)
    {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Same lookup as getStatusBarHeight, but for navigation_bar_height; it gives 0 when the
     * framework defines no such dimension.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Prefers the framework's config_showNavigationBar flag. Only when that resource is missing
     * does it compare the full screen size from getScreenSize with the app-area metrics, and extra
     * space on either axis counts as a bar.
     */
    public static boolean hasNavBar (Context context) {
        int id = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return context.getResources().getBoolean(id);
        } else {
            // 屏幕尺寸大于可用显示区域时视为有导航栏
            Point size = getScreenSize(context);
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            return (size.x - metrics.widthPixels > 0) || (size.y - metrics.heightPixels > 0);
        }
    }

    /**
     * Unlike the one-argument overload, it ignores framework config and the context. It decides
     * only by whether the real display metrics exceed the app-area metrics in width or height.
     */
    public static boolean hasNavBar(Context context, WindowManager windowManager)
    {
        // 真实尺寸大于可用显示区域时视为有导航栏
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        int realWidth = metrics.widthPixels;
        metrics = new DisplayMetrics();;
        display.getMetrics(metrics);
        int displayHeight = metrics.heightPixels;
        int displayWidth = metrics.widthPixels;

        return (realWidth - displayWidth > 0) || (realHeight - displayHeight > 0);
    }

    public static void setStatusBarColor(Window window, int color) {
        // Bar backgrounds must be drawn and the translucent flag cleared; otherwise the color set
        // below does not show.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        try {
            // Catching Error as well as Exception covers platforms where Window lacks
            // setStatusBarColor, so the call quietly does nothing there.
            window.setStatusBarColor(color);
        } catch (Error | Exception e) {

        }
    }

    public static void setNavigationBarColor(Window window, int color) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        try {
            // Same guard as in setStatusBarColor, for platforms without setNavigationBarColor.
            window.setNavigationBarColor(color);
        } catch (Error | Exception e) {

        }
    }

    /**
     * Sets each listed view to GONE only when the window shows no navigation bar; ids not found in
     * the layout are skipped. When a bar exists, nothing changes.
     */
    public static void hideNavigationSpaceIfExists(Activity activity, int... ids) {
        boolean hasNavBar = hasNavBar(activity, activity.getWindowManager());
        if (!hasNavBar) {
            for (int id : ids) {
                View view = activity.findViewById(id);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 计算等比例最大矩形
     */
    public static Point getRatioSize(Point outbound, Point inRatio) {
        int cappedWidth = Math.min(outbound.x, inRatio.x);
        int cappedHeight = Math.min(outbound.y, inRatio.y);

        // Scales inRatio to the capped height and the capped width, keeping its aspect ratio. For
        // example, with inRatio 1080x1920 and outbound 720x1280: cappedHeight=1280, so x1=720.
        int x1 = (int) (inRatio.x * cappedHeight * 1.0f / inRatio.y);
        int y1 = (int) (inRatio.y * cappedWidth * 1.0f / inRatio.x);

        Point ratio1 = new Point(x1, cappedHeight);
        Point ratio2 = new Point(cappedWidth, y1);
        Point defaultRatio = new Point();
        // A candidate is kept only if outbound fits inside it, and ratio2 wins when both fit.
        // Example: outbound 1000x1000 with inRatio 1080x1920 gives ratio1 562x1000, which fails on
        // width, and ratio2 1000x1777, which is returned.
        if (outbound.x <= ratio1.x && outbound.y <= ratio1.y) {
            defaultRatio = ratio1;
        }
        if (outbound.x <= ratio2.x && outbound.y <= ratio2.y) {
            defaultRatio = ratio2;
        }
        // Neither candidate covered outbound, as with outbound 2000x2000 and inRatio 1080x1920, so
        // inRatio itself is returned.
        if (defaultRatio.equals(0, 0)) {
            defaultRatio = inRatio;
        }

        return defaultRatio;
    }

    /**
     * Holds one window and the visibility flags chosen for it. getInstance always builds a new
     * object, so each caller keeps separate state.
     */
    public static class SystemUi implements View.OnSystemUiVisibilityChangeListener {

        private Window window;
        private int uiOptions;

        private SystemUi() {
        }

        public static SystemUi getInstance() {
            return new SystemUi();
        }

        /**
         * A null or unlisted mode keeps the decor view's current flags. Registering this object as
         * the listener makes any later system change get undone by writing uiOptions back.
         */
        public SystemUi apply(MODE mode, Window window, View... views) {
            this.window = window;
            if (MODE.FULLSCREEN_STRICKY.equals(mode)) {
                uiOptions = fullscreenStricky(window);
            } else if (MODE.STATUSBAR_STRICKY.equals(mode)) {
                uiOptions = statusBarStricky(window);
            } else if (MODE.NAVIGATIONBAR_STRICKY.equals(mode)) {
                uiOptions = navigationBarStricky(window);
            } else if (MODE.FULLSCREEN_OVERLAY.equals(mode)) {
                uiOptions = fullscreenOverlay(window);
            } else if (MODE.STATUSBAR_OVERLAY.equals(mode)) {
                uiOptions = statusBarOverlay(window);
            } else if (MODE.NAVIGATIONBAR_OVERLAY.equals(mode)) {
                uiOptions = navigationBarOverlay(window);
            } else if (MODE.NONE.equals(mode)) {
                uiOptions = none(window);
            } else {
                uiOptions = window.getDecorView().getSystemUiVisibility();
            }
            window.getDecorView().setOnSystemUiVisibilityChangeListener(this);
            onSystemUiVisibilityChange(0);

            if (MODE.NONE.equals(mode)) {
                return this;
            }

            // For every mode except NONE, each view's top margin grows by the status bar height so
            // the content clears the bar. Calling apply again adds the height again. Each view's
            // layout params must be MarginLayoutParams, or the cast throws.
            int statusBarHeight = getStatusBarHeight(window.getDecorView().getContext());
            if (views != null) {
                for (View view : views) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    params.topMargin = params.topMargin + statusBarHeight;
                }
            }
            return this;
        }

        /**
         * ORs the bits into the stored set and pushes the result to the window at once. Before
         * apply no window is held, so the bits are only kept.
         */
        public void addUiOptions(int uiOptions) {
            this.uiOptions = this.uiOptions | uiOptions;
            onResume();
        }

        /**
         * Clears only the given bits, for example 0x6 & ~0x2 leaves 0x4, then reapplies the set.
         */
        public void clearUiOptions(int uiOptions) {
            this.uiOptions = this.uiOptions & (~uiOptions);
            onResume();
        }

        public void onResume() {
            onSystemUiVisibilityChange(0);
        }

        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            if (window != null) {
                window.getDecorView().setSystemUiVisibility(uiOptions);
            }
        }

        public enum MODE {
            /**
             * 沉浸式 -- 状态栏-导航栏全屏
             */
            FULLSCREEN_STRICKY,

            /**
             * 沉浸式 -- 状态栏全屏
             */
            STATUSBAR_STRICKY,

            /**
             * 沉浸式 -- 导航栏全屏
             */
            NAVIGATIONBAR_STRICKY,

            /**
             * 叠加 -- 状态栏-导航栏全屏
             */
            FULLSCREEN_OVERLAY,

            /**
             * 叠加 -- 状态栏全屏
             */
            STATUSBAR_OVERLAY,

            /**
             * 叠加 -- 导航栏全屏
             */
            NAVIGATIONBAR_OVERLAY,

            /**
             * 无沉浸式
             */
            NONE,
        }

        /**
         * Each mode helper ORs its flags onto the decor view's current flags, so flags already set
         * elsewhere remain.
         */
        private int fullscreenStricky(Window window) {
            return window.getDecorView().getSystemUiVisibility() |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;

        }

        private int statusBarStricky(Window window) {
            return window.getDecorView().getSystemUiVisibility() |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        private int navigationBarStricky(Window window) {
            return window.getDecorView().getSystemUiVisibility() |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        private int fullscreenOverlay(Window window) {
            return window.getDecorView().getSystemUiVisibility() |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }

        private int statusBarOverlay(Window window) {
            return window.getDecorView().getSystemUiVisibility() |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }

        private int navigationBarOverlay(Window window) {
            return window.getDecorView().getSystemUiVisibility() |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }

        /**
         * Removes exactly the five layout, hide and immersive flags that the other modes add, and
         * keeps every other bit.
         */
        private int none(Window window) {
            return window.getDecorView().getSystemUiVisibility() &
                    (~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) &
                    (~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) &
                    (~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) &
                    (~View.SYSTEM_UI_FLAG_FULLSCREEN) &
                    (~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        public int getUiOptions() {
            return uiOptions;
        }
    }

    /**
     * Truncates toward zero: 100px at density 3.0 gives 33dp.
     */
    public static int getPxToDp(Context context, int px) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (px / density);
    }

    public static int getDpToPix(Context context, double valueDP) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 10dp at density
        // 2.625 gives 26.25 + 0.5, which casts to 26.
        return (int) ((valueDP * context.getResources().getDisplayMetrics().density) + 0.5);
    }
}
