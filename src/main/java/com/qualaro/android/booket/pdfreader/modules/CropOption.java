/*
 * Computes how a page image of size w by h is scaled and offset so that a crop rectangle, given as
 * edge fractions, fills the image frame; k is the scale, ml and mt the left and top offsets, and
 * cw and ch the scaled full size.
 */
package com.qualaro.android.booket.pdfreader.modules;

import java.io.Serializable;

public class CropOption implements Serializable {

    public float w;
    public float h;
    public Rectangle cropRectangle;
    public Rectangle imageRectangle;

    public float cw;
    public float ch;
    public float ml;
    public float mt;
    public float k;

    public CropOption(float w, float h, float[] cropArray) {

        this.w = w;
        this.h = h;
        cropRectangle = new Rectangle(cropArray, this.w, this.h);
        imageRectangle = new Rectangle(0f, 0f, this.w, this.h);

        // A crop taller than the image is fitted by height and centred horizontally, otherwise
        // fitted by width and centred vertically: w=100, h=200 with all fractions 0.1 gives a crop
        // from 10,20 to 90,180, equal ratios, so k=1.25, ml=12.5, mt=25, cw=125, ch=250.
        if (cropRectangle.getRatio() > imageRectangle.getRatio()) {
            k = imageRectangle.getHeight() / cropRectangle.getHeight();
            ml = cropRectangle.left * k - (imageRectangle.getWidth() - cropRectangle.getWidth() * k) / 2;
            mt = cropRectangle.top * k;
        } else {
            k = imageRectangle.getWidth() / cropRectangle.getWidth();
            ml = cropRectangle.left * k;
            mt = cropRectangle.top * k - (imageRectangle.getHeight() - cropRectangle.getHeight() * k) / 2;
        }

        cw = this.w * k;
        ch = this.h * k;
    }
}
