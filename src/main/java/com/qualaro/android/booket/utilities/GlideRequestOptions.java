/*
 * A RequestOptions subclass that overrides each builder method with the same call to super and
 * casts the result to GlideRequestOptions, so chained calls keep this type. GlideRequests stores
 * its options as this class. It either keeps an instance of this class unchanged or copies plain
 * options into a new one through apply. No method adds behaviour beyond the cast.
 */
package com.qualaro.android.booket.utilities;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * {@link RequestOptions} whose builder methods return {@link GlideRequestOptions}.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    /**
     * The casts in every method hold because the superclass setters return this object or a clone
     * of it, and a clone keeps its runtime class.
     */
    public GlideRequestOptions sizeMultiplier(float value) {return (GlideRequestOptions) super.sizeMultiplier(value);}
    public GlideRequestOptions skipMemoryCache(boolean value) {  return (GlideRequestOptions) super.skipMemoryCache(value);}
    public GlideRequestOptions diskCacheStrategy(DiskCacheStrategy        value) {  return (GlideRequestOptions) super.diskCacheStrategy(value);}
    public GlideRequestOptions priority(Priority        value) {  return (GlideRequestOptions) super.priority(value);}
    public GlideRequestOptions placeholder(int            value) {  return (GlideRequestOptions) super.placeholder(value);}
    public GlideRequestOptions onlyRetrieveFromCache(boolean value) {  return (GlideRequestOptions) super.onlyRetrieveFromCache(value);}
    /**
     * Width and height are pixel sizes for the decoded resource.
     */
    public GlideRequestOptions override(int width, int height) {  return (GlideRequestOptions) super.override(width, height);}
    public GlideRequestOptions format(DecodeFormat value) {  return (GlideRequestOptions) super.format(value);}
    /**
     * Object.clone copies the runtime class, so the clone is still a GlideRequestOptions.
     */
    public GlideRequestOptions clone() {  return (GlideRequestOptions) super.clone();}
    public <Y> GlideRequestOptions set(Option<Y> option, Y value) {  return (GlideRequestOptions) super.set(option, value);}
    public GlideRequestOptions decode(Class<?> clazz) {  return (GlideRequestOptions) super.decode(clazz);}
    public GlideRequestOptions downsample(DownsampleStrategy value) {   return (GlideRequestOptions) super.downsample(value);}
    public GlideRequestOptions centerCrop() {return (GlideRequestOptions) super.centerCrop();}
    public GlideRequestOptions fitCenter() {return (GlideRequestOptions) super.fitCenter();}
    public GlideRequestOptions centerInside() {return (GlideRequestOptions) super.centerInside();}
    public GlideRequestOptions transform(Transformation<Bitmap> transformation) {return (GlideRequestOptions) super.transform(transformation);}
    /**
     * GlideRequests.setRequestOptions calls this on a fresh instance to copy plain RequestOptions
     * into this type.
     */
    public GlideRequestOptions apply(RequestOptions options) {return (GlideRequestOptions) super.apply(options);}
    /**
     * circleCrop and dontTransform are the only overrides here that GlideRequest has no shortcut
     * for. Callers reach them by passing an instance of this class to apply.
     */
    public GlideRequestOptions circleCrop() {return (GlideRequestOptions) super.circleCrop();}
    public GlideRequestOptions dontTransform() {return (GlideRequestOptions) super.dontTransform();}
}
