package com.qualaro.android.booket.utilities;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

/**
 * Request builder whose builder methods return {@link GlideRequest}; created by {@link GlideRequests}.
 *
 * @param <TranscodeType> The type of resource that will be loaded.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder implements Cloneable {
    /**
     * Package-private, so instances come from GlideRequests.as and its helpers.
     */
    GlideRequest(Glide glide, RequestManager requestManager,
                 Class<TranscodeType> transcodeClass, Context context) {

        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * The same pattern as GlideRequestOptions: single-letter overrides delegate to the named
     * methods, which call the super letter method and cast the result to GlideRequest.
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

    /**
     * The no-argument a, b and clone all go to copy, so each one gives an independent builder.
     */
    @Override
    public RequestBuilder a() {
        return copy();
    }

    @Override
    public RequestBuilder a(BaseRequestOptions options) {
        return apply(options);
    }

    @Override
    public RequestBuilder a(RequestListener listener) {
        return listener(listener);
    }

    @Override
    public RequestBuilder a(TransitionOptions options) {
        return transition(options);
    }

    @Override
    public RequestBuilder a(File file) {
        return loadFile(file);
    }

    @Override
    public RequestBuilder a(Integer resourceId) {
        return loadResourceId(resourceId);
    }

    @Override
    public RequestBuilder a(Object model) {
        return loadObject(model);
    }

    @Override
    public RequestBuilder a(String string) {
        return loadString(string);
    }

    @Override
    public BaseRequestOptions b() {
        return copy();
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
     * b adds a listener next to any that exist, while a (through listener) sets it in their place.
     */
    @Override
    public RequestBuilder b(RequestListener listener) {
        return addListener(listener);
    }

    @Override
    public Object clone() {
        return copy();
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

    /**
     * The casts assume the super builder returns this instance or a copy of it, which stays a
     * GlideRequest.
     */
    public GlideRequest<TranscodeType> sizeMultiplier(float value) {
        return (GlideRequest<TranscodeType>) super.a(value);
    }

    public GlideRequest<TranscodeType> skipMemoryCache(boolean value) {
        return (GlideRequest<TranscodeType>) super.a(value);
    }

    public GlideRequest<TranscodeType> diskCacheStrategy(DiskCacheStrategy        value) {
        return (GlideRequest<TranscodeType>) super.a(value);
    }

    public GlideRequest<TranscodeType> priority(Priority        value) {
        return (GlideRequest<TranscodeType>) super.a(value);
    }

    public GlideRequest<TranscodeType> placeholder(int            value) {
        return (GlideRequest<TranscodeType>) super.a(value);
    }

    public GlideRequest<TranscodeType> toggleOption(boolean value) {
        return (GlideRequest<TranscodeType>) super.b(value);
    }

    public GlideRequest<TranscodeType> override(int width, int height) {
        return (GlideRequest<TranscodeType>) super.a(width, height);
    }

    public GlideRequest<TranscodeType> encodeFormat(com.bumptech.glide.load.f value) {
        return (GlideRequest<TranscodeType>) super.a(value);
    }


    public <Y> GlideRequest<TranscodeType> set(Option<Y> option, Y value) {
        return (GlideRequest<TranscodeType>) super.a(option, value);
    }

    public GlideRequest<TranscodeType> decode(Class<?> clazz) {
        return (GlideRequest<TranscodeType>) super.a(clazz);
    }

    public GlideRequest<TranscodeType> downsample(DownsampleStrategy value) {
        return (GlideRequest<TranscodeType>) super.a(value);
    }

    public GlideRequest<TranscodeType> centerCrop() {
        return (GlideRequest<TranscodeType>) super.e();
    }

    public GlideRequest<TranscodeType> fitCenter() {
        return (GlideRequest<TranscodeType>) super.f();
    }

    public GlideRequest<TranscodeType> centerInside() {
        return (GlideRequest<TranscodeType>) super.g();
    }

    public GlideRequest<TranscodeType> transform(Transformation<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.a(transformation);
    }

    /**
     * Forwards to the RequestBuilder-level a, not the options-level b, so the options are applied
     * to the request builder.
     */
    public GlideRequest<TranscodeType> apply(BaseRequestOptions<?> options) {
        return (GlideRequest<TranscodeType>) super.a(options);
    }

    public GlideRequest<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> options) {
        return (GlideRequest<TranscodeType>) super.a(options);
    }

    public GlideRequest<TranscodeType> listener(RequestListener<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.a(listener);
    }

    public GlideRequest<TranscodeType> addListener(RequestListener<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.b(listener);
    }

    public GlideRequest<TranscodeType> loadObject(Object model) {
        return (GlideRequest<TranscodeType>) super.a(model);
    }

    public GlideRequest<TranscodeType> loadString(String string) {
        return (GlideRequest<TranscodeType>) super.a(string);
    }

    public GlideRequest<TranscodeType> loadFile(File file) {
        return (GlideRequest<TranscodeType>) super.a(file);
    }

    public GlideRequest<TranscodeType> loadResourceId(Integer resourceId) {
        return (GlideRequest<TranscodeType>) super.a(resourceId);
    }

    /**
     * copy is the target of a(), b() and clone.
     */
    public GlideRequest<TranscodeType> copy() {return (GlideRequest<TranscodeType>) super.a();}
}
