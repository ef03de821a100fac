/*
 * Derives a zoomed page size from the physical screen width: the scale k shrinks as the screen
 * gets wider in inches, and zw and zh are the page's w and h multiplied by it.
 * getDeviceWidthInInch reads the full display width where the platform allows it and divides by
 * the horizontal dpi.
 */
package com.qualaro.android.booket.pdfreader.modules;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.Serializable;

public class ZoomOption implements Serializable {
    public Activity activity;
    public float w;
    public float h;

    public float zw;
    public float zh;
    public float k;

    public ZoomOption(float w, float h, Activity activity) {

        this.activity = activity;
        this.w = w;
        this.h = h;

        this.k = getDeviceWidthInInch();

        // scale clamped between 1.3 and 2.5, larger on narrower screens
        k = Math.min(7.5f / k, 2.5f);
        k = Math.max(k, 1.3f);

        // E.g. a screen 5 inches wide gives 7.5 / 5 = 1.5, so a 100 by 150 page becomes 150 by
        // 225; at 10 inches the factor 0.75 is raised to 1.3.
        this.zw = this.w * k;
        this.zh = this.h * k;
    }

    /**
     * Returns 2 when the activity is null or finishing, which the constructor turns into the 2.5
     * cap. Otherwise it starts from the window metrics' pixel width, which can exclude system
     * bars. It replaces that with the raw width through reflection on API 14 to 16, or with
     * getRealSize on API 17 and later, and keeps the earlier value if the call fails.
     */
    public float getDeviceWidthInInch() {

        int actualWidth = 2;

        if (activity != null && !activity.isFinishing()) {

            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            actualWidth = metrics.widthPixels;
            int actualHeight = metrics.heightPixels;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    actualWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                    actualHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                } catch (Exception ignored) {
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    Point realSize = new Point();
                    Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                    actualWidth = realSize.x;
                    actualHeight = realSize.y;
                } catch (Exception ignored) {
                }
            }

            DisplayMetrics dm = new DisplayMetrics();
            display = activity.getWindowManager().getDefaultDisplay();
            display.getMetrics(dm);
            // Width in pixels divided by horizontal dots per inch gives inches.
            return actualWidth / dm.xdpi;

        }
        return actualWidth;
    }

}
