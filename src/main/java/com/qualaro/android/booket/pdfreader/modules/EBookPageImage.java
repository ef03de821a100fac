/*
 * Lists a page image's URLs in several formats along with display flags, and serves as a Glide Key
 * so that images with the same source compare equal. equals and hashCode check the same fields in
 * the same order, webp, then webpSec, jpeg and blurred, so equal objects share a hash; with all
 * four empty, both fall back to object identity.
 */
package com.qualaro.android.booket.pdfreader.modules;

import android.text.TextUtils;

import com.bumptech.glide.load.Key;

import java.io.Serializable;
import java.security.MessageDigest;

public class EBookPageImage implements Key, Serializable {

    public String best;
    public String webp;
    public String webpSec;
    public String jpeg;
    public String png;
    public String svg;
    public String blurred;
    public String thumbnail;
    public String zoomMode;
    public boolean enableCrop;

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {

    }

    /**
     * The first non-empty field of this object decides the result: if webp is set, two images with
     * different jpeg values but the same webp are equal.
     */
    public boolean equals(Object obj) {

        // Compares only the field this object chose; an object with that field null is not equal.
        if (!TextUtils.isEmpty(webp))
            return obj instanceof EBookPageImage && webp.equals(((EBookPageImage) obj).webp);

        if (!TextUtils.isEmpty(webpSec))
            return obj instanceof EBookPageImage && webpSec.equals(((EBookPageImage) obj).webpSec);

        if (!TextUtils.isEmpty(jpeg))
            return obj instanceof EBookPageImage && jpeg.equals(((EBookPageImage) obj).jpeg);

        if (!TextUtils.isEmpty(blurred))
            return obj instanceof EBookPageImage && blurred.equals(((EBookPageImage) obj).blurred);

        return super.equals(obj);
    }

    @Override
    public int hashCode() {

        if (!TextUtils.isEmpty(webp)) return webp.hashCode();

        if (!TextUtils.isEmpty(webpSec)) return webpSec.hashCode();

        if (!TextUtils.isEmpty(jpeg)) return jpeg.hashCode();

        if (!TextUtils.isEmpty(blurred)) return blurred.hashCode();

        return super.hashCode();
    }
}
