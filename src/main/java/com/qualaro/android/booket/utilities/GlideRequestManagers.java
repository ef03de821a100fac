/*
 * Gets the GlideRequests manager for an activity or a fragment, so that its loads follow that
 * component's lifecycle.
 */
package com.qualaro.android.booket.utilities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * Returns {@link GlideRequests} bound to an activity or a fragment.
 */
public final class GlideRequestManagers {  
    public static GlideRequests getRequestManager(FragmentActivity activity) {
        // The cast succeeds only if Glide.with returns a GlideRequests. Any other manager type
        // throws ClassCastException.
        return (GlideRequests) Glide.with(activity);
    }
    public static GlideRequests getRequestManager(Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }
}
