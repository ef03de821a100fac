// Stand-in for the Android support library (not served by Maven Central): the support Fragment, driven by FragmentManager.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int ACTIVITY_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    int mState = INITIALIZING;
    FragmentActivity mHost;
    FragmentManager mFragmentManager;
    FragmentManager mChildFragmentManager;
    Fragment mParentFragment;
    int mContainerId;
    String mTag;
    boolean mAdded;
    boolean mHidden;
    boolean mDetached;
    View mView;
    ViewGroup mContainer;
    Bundle mArguments;

    public Fragment() {
    }

    public final FragmentActivity getActivity() {
        return this.mHost;
    }

    public Context getContext() {
        return this.mHost;
    }

    public final Resources getResources() {
        if (this.mHost == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return this.mHost.getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public void setArguments(Bundle args) {
        // Arguments can be replaced at any time here, unlike the support library, which throws
        // IllegalStateException for an active fragment whose state is saved.
        this.mArguments = args;
    }

    public final Bundle getArguments() {
        return this.mArguments;
    }

    public final FragmentManager getChildFragmentManager() {
        if (this.mChildFragmentManager == null) {
            this.mChildFragmentManager = new FragmentManager(null, this);
            this.mChildFragmentManager.mCurState = this.mState;
        }
        return this.mChildFragmentManager;
    }

    public final Fragment getParentFragment() {
        return this.mParentFragment;
    }

    public View getView() {
        return this.mView;
    }

    public final boolean isAdded() {
        return this.mHost != null && this.mAdded;
    }

    public final boolean isVisible() {
        return isAdded() && !this.mHidden && this.mView != null
                && this.mView.getWindowToken() != null && this.mView.getVisibility() == View.VISIBLE;
    }

    public void startActivity(Intent intent) {
        if (this.mHost == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        this.mHost.startActivity(intent);
    }

    /**
     * These callbacks do nothing, and nothing checks that an override calls super, unlike the
     * support library, which throws SuperNotCalledException when a lifecycle override skips it.
     */
    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }
}
