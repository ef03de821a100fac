/*
 * Plugs the app's own Glide module into Glide's startup. One BooketGlideModule is built in the
 * constructor, and the options and component hooks are passed on to it. Manifest module lookup is
 * turned off and nothing is excluded, so that module is the only source of configuration. The
 * request manager factory makes each RequestManager that Glide builds a GlideRequests.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.qualaro.android.booket.utilities.BooketGlideModule;
import com.qualaro.android.booket.utilities.GlideRequests;

import java.util.Collections;
import java.util.Set;

/**
 * Written by hand in place of the class Glide's annotation processor generates: Glide 4.8 loads it
 * by name, so BooketGlideModule is applied and request managers are GlideRequests.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * The single module instance that both hooks delegate to, so options and components come from
     * the same object.
     */
    private final BooketGlideModule appGlideModule;

    GeneratedAppGlideModuleImpl() {
        this.appGlideModule = new BooketGlideModule();
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        this.appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        this.appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // False makes Glide skip modules declared in the manifest, leaving the delegated module as
        // the only configuration.
        return false;
    }

    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // An empty set excludes nothing, which matches having no manifest modules to filter.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Each build call wraps its four arguments in a GlideRequests, which must extend
        // RequestManager for this return type to compile.
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle,
                                        RequestManagerTreeNode treeNode, Context context) {
                return new GlideRequests(glide, lifecycle, treeNode, context);
            }
        };
    }
}
