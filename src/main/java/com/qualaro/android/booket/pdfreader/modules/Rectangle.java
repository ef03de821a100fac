/*
 * Axis-aligned rectangle stored as left, top, right and bottom. It can be built from absolute
 * values, a four-value array, page fractions or another rectangle, and it offers helpers for size,
 * height-to-width ratio and overlap.
 */
package com.qualaro.android.booket.pdfreader.modules;

import java.io.Serializable;

public class Rectangle implements Serializable {

    public float left;
    public float top;
    public float right;
    public float bottom;

    public Rectangle() {
        this.left = 0f;
        this.top = 0f;
        this.right = 0f;
        this.bottom = 0f;
    }

    public Rectangle(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Expects at least four entries in left, top, right, bottom order; a shorter array throws an
     * index exception.
     */
    public Rectangle(float[] boundary) {
        this.left = boundary[0];
        this.top = boundary[1];
        this.right = boundary[2];
        this.bottom = boundary[3];
    }

    // boundary[2] and boundary[3] are fractions measured from the right and bottom page edges
    public Rectangle(float[] boundary, float pageWidth, float pageHeight) {
        // E.g. [0.1, 0.2, 0.1, 0.2] on a 100 by 50 page gives left 10, top 10, right 90, bottom
        // 40.
        this.left = boundary[0] * pageWidth;
        this.top = boundary[1] * pageHeight;
        this.right = boundary[2] * pageWidth;
        this.bottom = boundary[3] * pageHeight;
        this.right = pageWidth - this.right;
        this.bottom = pageHeight - this.bottom;
    }

    public Rectangle(Rectangle rectangle) {
        this.left = rectangle.left;
        this.top = rectangle.top;
        this.right = rectangle.right;
        this.bottom = rectangle.bottom;
    }

    public float[] getArray() {

        return new float[]{this.left, this.top, this.right, this.bottom};
    }

    public float getWidth() {
        return this.right - this.left;
    }

    public float getHeight() {
        return this.bottom - this.top;
    }

    /**
     * Height over width, so a rectangle wider than it is tall gives less than 1; a zero width
     * yields infinity or NaN under float division.
     */
    public float getRatio() {
        return getHeight() / getWidth();
    }

    public ScalePoint collisionBy(float[] boundary) {
        Rectangle rectangle = new Rectangle(boundary);
        return collisionBy(rectangle);
    }

    /**
     * Returns the overlap length on each axis divided by this rectangle's size, capped by the
     * smaller side, floored at 0, then clamped to 0..1 by ScalePoint. E.g. this spans 0..10 and
     * the other 5..20 horizontally: min(20, 5, 10) = 5, so x = 0.5.
     */
    public ScalePoint collisionBy(Rectangle rectangle) {

        ScalePoint scalePoint = new ScalePoint(0f, 0f);
        scalePoint.x = Math.max(0f, Math.min(rectangle.right - this.left, Math.min(this.right - rectangle.left, Math.min(this.getWidth(), rectangle.getWidth())))) / this.getWidth();
        scalePoint.y = Math.max(0f, Math.min(rectangle.bottom - this.top, Math.min(this.bottom - rectangle.top, Math.min(this.getHeight(), rectangle.getHeight())))) / this.getHeight();

        return scalePoint;
    }
}
