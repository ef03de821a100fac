// Stand-in for glide-transformations' InvertFilterTransformation (drawn by GPUImage, an OpenGL renderer): returns the bitmap unchanged, without the invert filter.
package jp.wasabeef.glide.transformations.gpu;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class InvertFilterTransformation extends BitmapTransformation {
    private static final String ID = "jp.wasabeef.glide.transformations.gpu.InvertFilterTransformation.1";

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
        return o instanceof InvertFilterTransformation;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }
}
