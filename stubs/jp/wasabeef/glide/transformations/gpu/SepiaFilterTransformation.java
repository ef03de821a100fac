// Stand-in for glide-transformations' SepiaFilterTransformation (drawn by GPUImage, an OpenGL renderer): returns the bitmap unchanged, without the sepia filter.
package jp.wasabeef.glide.transformations.gpu;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class SepiaFilterTransformation extends BitmapTransformation {
    private static final String ID = "jp.wasabeef.glide.transformations.gpu.SepiaFilterTransformation.1";

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return toTransform;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SepiaFilterTransformation;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }
}
