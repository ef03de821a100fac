package com.qualaro.android.booket.utilities;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * {@link RequestOptions} whose builder methods return {@link GlideRequestOptions}.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    /**
     * Each single-letter override forwards to the named method below, and the named method calls
     * the matching super letter method. Routing through the named method lets its result be
     * returned as GlideRequestOptions.
     */
    @Override
    public BaseRequestOptions a(float f) {
        return sizeMultiplier(f);
    }

    @Override
    public BaseRequestOptions a(int value) {
        return placeholder(value);
    }

    @Override
    public BaseRequestOptions a(int width, int height) {
        return override(width, height);
    }

    @Override
    public BaseRequestOptions a(Priority value) {
        return priority(value);
    }

    @Override
    public BaseRequestOptions a(DownsampleStrategy value) {
        return downsample(value);
    }

    @Override
    public BaseRequestOptions a(DiskCacheStrategy value) {
        return diskCacheStrategy(value);
    }

    @Override
    public BaseRequestOptions a(com.bumptech.glide.load.f value) {
        return encodeFormat(value);
    }

    @Override
    public BaseRequestOptions a(Option option, Object value) {
        return set(option, value);
    }

    @Override
    public BaseRequestOptions a(Transformation transformation) {
        return transform(transformation);
    }

    @Override
    public BaseRequestOptions a(Class clazz) {
        return decode(clazz);
    }

    @Override
    public BaseRequestOptions a(boolean value) {
        return skipMemoryCache(value);
    }

    @Override
    public BaseRequestOptions b() {
        return copyOptions();
    }

    @Override
    public BaseRequestOptions b(BaseRequestOptions options) {
        return apply(options);
    }

    @Override
    public BaseRequestOptions b(boolean value) {
        return toggleOption(value);
    }

    /**
     * clone returns a copy of the options, typed as GlideRequestOptions.
     */
    @Override
    public Object clone() {
        return copyOptions();
    }

    @Override
    public BaseRequestOptions e() {
        return centerCrop();
    }

    @Override
    public BaseRequestOptions f() {
        return fitCenter();
    }

    @Override
    public BaseRequestOptions g() {
        return centerInside();
    }

    @Override
    public BaseRequestOptions h() {
        return circleCrop();
    }

    @Override
    public BaseRequestOptions i() {
        return dontTransform();
    }

    /**
     * These casts work only because the super methods return this object or a clone of it, and
     * both are GlideRequestOptions.
     */
    public GlideRequestOptions sizeMultiplier(float value) {return (GlideRequestOptions) super.a(value);}
    public GlideRequestOptions skipMemoryCache(boolean value) {  return (GlideRequestOptions) super.a(value);}
    public GlideRequestOptions diskCacheStrategy(DiskCacheStrategy        value) {  return (GlideRequestOptions) super.a(value);}
    public GlideRequestOptions priority(Priority        value) {  return (GlideRequestOptions) super.a(value);}
    public GlideRequestOptions placeholder(int            value) {  return (GlideRequestOptions) super.a(value);}
    public GlideRequestOptions toggleOption(boolean value) {  return (GlideRequestOptions) super.b(value);}
    public GlideRequestOptions override(int width, int height) {  return (GlideRequestOptions) super.a(width, height);}
    public GlideRequestOptions encodeFormat(com.bumptech.glide.load.f value) {  return (GlideRequestOptions) super.a(value);}
    /**
     * Copies the options so that later changes do not touch the original.
     */
    public GlideRequestOptions copyOptions() {  return (GlideRequestOptions) super.b();}
    public <Y> GlideRequestOptions set(Option<Y> option, Y value) {  return (GlideRequestOptions) super.a(option, value);}
    public GlideRequestOptions decode(Class<?> clazz) {  return (GlideRequestOptions) super.a(clazz);}
    public GlideRequestOptions downsample(DownsampleStrategy value) {   return (GlideRequestOptions) super.a(value);}
    public GlideRequestOptions centerCrop() {return (GlideRequestOptions) super.e();}
    public GlideRequestOptions fitCenter() {return (GlideRequestOptions) super.f();}
    public GlideRequestOptions centerInside() {return (GlideRequestOptions) super.g();}
    public GlideRequestOptions transform(Transformation<Bitmap> transformation) {return (GlideRequestOptions) super.a(transformation);}
    /**
     * Merges the given options into this one; the values from the argument are applied on top.
     */
    public GlideRequestOptions apply(BaseRequestOptions<?> options) {return (GlideRequestOptions) super.b(options);}
    public GlideRequestOptions circleCrop() {return (GlideRequestOptions) super.h();}
    public GlideRequestOptions dontTransform() {return (GlideRequestOptions) super.i();}
}
