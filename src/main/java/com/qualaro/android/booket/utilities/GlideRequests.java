package com.qualaro.android.booket.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * Request manager that hands out {@link GlideRequest} builders and applies
 * {@link GlideRequestOptions}.
 */
public class GlideRequests extends RequestManager {
    /**
     * Each overridden RequestManager entry point forwards to a named method that returns a
     * GlideRequest.
     */
    @Override
    public RequestBuilder a(File file) {
        return loadFile(file);
    }

    @Override
    public RequestBuilder a(Class transcodeClass) {
        return as(transcodeClass);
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
    public RequestBuilder f() {
        return asBitmap();
    }

    @Override
    public RequestBuilder g() {
        return asGif();
    }

    @Override
    public RequestBuilder h() {
        return asDrawable();
    }

    public GlideRequests(Glide glide, Lifecycle lifecycle,
                         RequestManagerTreeNode requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    public <ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> transcodeClass) {
        // a and b are the inherited Glide and context fields, passed in the order the GlideRequest
        // constructor takes them.
        return new GlideRequest<>(a, this, transcodeClass, b);
    }

    /**
     * Attempts to always load the resource as a {@link android.graphics.Bitmap}, even if it could actually be animated.
     */
    public GlideRequest<Bitmap> asBitmap() {
        // The cast holds because the super method builds through a(Class), and that is overridden
        // to call as, which creates a GlideRequest.
        return (GlideRequest<Bitmap>) super.f();
    }

    /**
     * Loads the resource as a {@link GifDrawable}.
     */
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest<GifDrawable>) super.g();
    }

    /** Loads the resource as a {@link Drawable}. */
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.h();
    }

    /**
     * load methods start from asDrawable, so the result is typed Drawable.
     */
    public GlideRequest<Drawable> loadString(String string) {
        return (GlideRequest<Drawable>) super.a(string);
    }

    public GlideRequest<Drawable> loadFile(File file) {
        return (GlideRequest<Drawable>) super.a(file);
    }

    public GlideRequest<Drawable> loadResourceId(Integer resourceId) {
        return (GlideRequest<Drawable>) super.a(resourceId);
    }

    public GlideRequest<Drawable> loadObject(Object model) {
        return (GlideRequest<Drawable>) super.a(model);
    }

    // Wraps plain options so that they are always stored as GlideRequestOptions.
    @Override
    protected void a(RequestOptions requestOptions) {
        // Only GlideRequestOptions are stored, so later option casts in this package do not fail.
        // Plain options are copied into a new instance first.
        if (requestOptions instanceof GlideRequestOptions) {
            super.a(requestOptions);
        } else {
            super.a(new GlideRequestOptions().apply(requestOptions));
        }
    }
}
