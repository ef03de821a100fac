/*
 * Gives a Glide RequestBuilder whose chained calls keep the GlideRequest type. Each option setter
 * wraps one setting in a new RequestOptions and merges it through apply. The model, listener and
 * transition calls pass straight to the superclass. In every method the superclass result is cast
 * back, so a chain such as load(url).centerCrop().placeholder(id) can go on without casts.
 * Instances come from GlideRequests.as.
 */
package com.qualaro.android.booket.utilities;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

/**
 * Request builder whose builder methods return {@link GlideRequest}; created by {@link GlideRequests}.
 *
 * @param <TranscodeType> The type of resource that will be loaded.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Package-private, so code outside this package gets builders from GlideRequests rather than
     * building them directly.
     */
    GlideRequest(Glide glide, RequestManager requestManager,
                 Class<TranscodeType> transcodeClass, Context context) {

        // transcodeClass fixes the resource type, such as Bitmap or Drawable, that this builder
        // delivers.
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Option setters merge a fresh RequestOptions into this builder through apply. The casts assume
     * the super builder returns this instance or a copy of it, which stays a GlideRequest.
     */
    public GlideRequest<TranscodeType> sizeMultiplier(float value) {
        // Every setter below works the same way: it builds a RequestOptions holding only its own
        // setting and hands it to apply, which merges it into this builder.
        return apply(new RequestOptions().sizeMultiplier(value));
    }

    public GlideRequest<TranscodeType> skipMemoryCache(boolean value) {
        return apply(new RequestOptions().skipMemoryCache(value));
    }

    public GlideRequest<TranscodeType> diskCacheStrategy(DiskCacheStrategy        value) {
        return apply(new RequestOptions().diskCacheStrategy(value));
    }

    public GlideRequest<TranscodeType> priority(Priority        value) {
        return apply(new RequestOptions().priority(value));
    }

    public GlideRequest<TranscodeType> placeholder(int            value) {
        // The int is an Android resource id, which Glide shows while the load is still pending.
        return apply(new RequestOptions().placeholder(value));
    }

    public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean value) {
        return apply(new RequestOptions().onlyRetrieveFromCache(value));
    }

    public GlideRequest<TranscodeType> override(int width, int height) {
        // The width and height are target sizes in pixels for the decode. They replace the size
        // taken from the target view.
        return apply(new RequestOptions().override(width, height));
    }

    public GlideRequest<TranscodeType> format(DecodeFormat value) {
        return apply(new RequestOptions().format(value));
    }


    /**
     * The type parameter Y ties the value to its Option, so a mismatched value is rejected at
     * compile time.
     */
    public <Y> GlideRequest<TranscodeType> set(Option<Y> option, Y value) {
        return apply(new RequestOptions().set(option, value));
    }

    public GlideRequest<TranscodeType> decode(Class<?> clazz) {
        return apply(new RequestOptions().decode(clazz));
    }

    public GlideRequest<TranscodeType> downsample(DownsampleStrategy value) {
        return apply(new RequestOptions().downsample(value));
    }

    public GlideRequest<TranscodeType> centerCrop() {
        return apply(new RequestOptions().centerCrop());
    }

    public GlideRequest<TranscodeType> fitCenter() {
        return apply(new RequestOptions().fitCenter());
    }

    public GlideRequest<TranscodeType> centerInside() {
        return apply(new RequestOptions().centerInside());
    }

    public GlideRequest<TranscodeType> transform(Transformation<Bitmap> transformation) {
        return apply(new RequestOptions().transform(transformation));
    }

    /**
     * Every setter above ends here. The cast succeeds because RequestBuilder.apply returns the
     * builder it was called on, and that builder is a GlideRequest.
     */
    public GlideRequest<TranscodeType> apply(RequestOptions options) {
        return (GlideRequest<TranscodeType>) super.apply(options);
    }

    public GlideRequest<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> options) {
        return (GlideRequest<TranscodeType>) super.transition(options);
    }

    /**
     * listener sets this request's only listener. addListener appends to any listener that was set
     * before it.
     */
    public GlideRequest<TranscodeType> listener(RequestListener<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.listener(listener);
    }

    public GlideRequest<TranscodeType> addListener(RequestListener<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.addListener(listener);
    }

    /**
     * The load overloads record the model on this builder and return it, so options may still be
     * chained after the model is set.
     */
    public GlideRequest<TranscodeType> load(Object model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    public GlideRequest<TranscodeType> load(String string) {
        return (GlideRequest<TranscodeType>) super.load(string);
    }

    public GlideRequest<TranscodeType> load(File file) {
        return (GlideRequest<TranscodeType>) super.load(file);
    }

    public GlideRequest<TranscodeType> load(Integer resourceId) {
        return (GlideRequest<TranscodeType>) super.load(resourceId);
    }

    /**
     * clone gives an independent builder.
     */
    public GlideRequest<TranscodeType> clone() {return (GlideRequest<TranscodeType>) super.clone();}
}
