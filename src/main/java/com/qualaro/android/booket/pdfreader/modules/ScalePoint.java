/*
 * Point whose coordinates are clamped into a range, 0 to 1 by default, so it can hold fractions of
 * a rectangle; both constructors clamp at once.
 */
package com.qualaro.android.booket.pdfreader.modules;

import java.io.Serializable;

public class ScalePoint implements Serializable {
    public float x;
    public float y;

    public ScalePoint(float x, float y) {
        this.x = x;
        this.y = y;
        fixScalePoint(this);
    }

    public ScalePoint(ScalePoint scalePoint) {
        this.x = scalePoint.x;
        this.y = scalePoint.y;
        fixScalePoint(this);
    }

    public static void fixScalePoint(ScalePoint scalePoint) {
        fixScalePoint(scalePoint, 0, 0, 1, 1);
    }

    /**
     * Clamps into the container's left..right and top..bottom.
     */
    public static void fixScalePoint(ScalePoint scalePoint, Rectangle container) {
        fixScalePoint(scalePoint, container.left, container.top, container.right, container.bottom);
    }

    /**
     * Values below the minimum are raised to it, and values at or above the maximum are set to it;
     * e.g. (1.4, -0.2) becomes (1, 0).
     */
    public static void fixScalePoint(ScalePoint scalePoint, float min_x, float min_y, float max_x, float max_y) {
        if (scalePoint.x < min_x) scalePoint.x = min_x;
        if (scalePoint.x >= max_x) scalePoint.x = max_x;
        if (scalePoint.y < min_y) scalePoint.y = min_y;
        if (scalePoint.y >= max_y) scalePoint.y = max_y;
    }

    public String toString() {
        return "x:" + this.x + "  y:" + this.y;
    }
}
