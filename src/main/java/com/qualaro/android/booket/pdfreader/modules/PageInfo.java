/*
 * Page geometry read from page JSON: a margins array, offsets, size, scale and rotation.
 */
package com.qualaro.android.booket.pdfreader.modules;

import java.io.Serializable;

public class PageInfo implements Serializable {
    public float[] margin;
    public float offsetX;
    public float offsetY;
    public float width;
    public float height;
    public float scale;
    public float rotation;
}
