// Stand-in for the Android support library (not served by Maven Central): FragmentManager, which runs transactions at once and moves fragments with its host's lifecycle.
package android.support.v4.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    final FragmentActivity mHost;
    final Fragment mParent;
    int mCurState = Fragment.INITIALIZING;
    /** Fragments added and not detached, in order. */
    final ArrayList<Fragment> mAdded = new ArrayList<>();
    /** Every fragment this manager holds, detached ones too. */
    final ArrayList<Fragment> mActive = new ArrayList<>();

    FragmentManager(FragmentActivity host, Fragment parent) {
        this.mHost = host;
        this.mParent = parent;
    }

    FragmentActivity getHost() {
        return this.mParent != null ? this.mParent.mHost : this.mHost;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag == null) {
            return null;
        }
        for (int i = this.mActive.size() - 1; i >= 0; i--) {
            Fragment f = this.mActive.get(i);
            if (tag.equals(f.mTag)) {
                return f;
            }
        }
        return null;
    }

    public List<Fragment> getFragments() {
        return new ArrayList<>(this.mAdded);
    }

    void addFragment(Fragment f, int containerId, String tag) {
        if (this.mActive.contains(f)) {
            throw new IllegalStateException("Fragment already added: " + f);
        }
        f.mContainerId = containerId;
        if (tag != null) {
            f.mTag = tag;
        }
        f.mFragmentManager = this;
        f.mParentFragment = this.mParent;
        f.mAdded = true;
        f.mDetached = false;
        this.mActive.add(f);
        this.mAdded.add(f);
        moveToState(f, this.mCurState);
    }

    void removeFragment(Fragment f) {
        this.mAdded.remove(f);
        f.mAdded = false;
        moveToState(f, Fragment.INITIALIZING);
        this.mActive.remove(f);
        f.mFragmentManager = null;
    }

    void detachFragment(Fragment f) {
        f.mDetached = true;
        if (this.mAdded.remove(f)) {
            f.mAdded = false;
            moveToState(f, Math.min(this.mCurState, Fragment.CREATED));
        }
    }

    void attachFragment(Fragment f) {
        f.mDetached = false;
        if (!this.mAdded.contains(f)) {
            this.mAdded.add(f);
            f.mAdded = true;
            moveToState(f, this.mCurState);
        }
    }

    /**
     * Only the flag and the view's visibility change, with no onHiddenChanged callback, unlike the
     * support library, which calls it when the hidden state changes.
     */
    void setHidden(Fragment f, boolean hidden) {
        f.mHidden = hidden;
        if (f.mView != null) {
            f.mView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /** Moves the manager, and every fragment it holds, to the given state of its host. */
    void dispatchState(int state) {
        this.mCurState = state;
        for (Fragment f : new ArrayList<>(this.mActive)) {
            moveToState(f, f.mAdded ? state : Math.min(state, Fragment.CREATED));
        }
    }

    void dispatchSaveInstanceState() {
        for (Fragment f : new ArrayList<>(this.mActive)) {
            // Each fragment writes into a new Bundle that is then dropped, so its saved state
            // never reaches the activity's outState, unlike the support library, which keeps it
            // for restoring.
            f.onSaveInstanceState(new Bundle());
            if (f.mChildFragmentManager != null) {
                f.mChildFragmentManager.dispatchSaveInstanceState();
            }
        }
    }

    private void dispatchChild(Fragment f, int state) {
        if (f.mChildFragmentManager != null) {
            f.mChildFragmentManager.dispatchState(state);
        }
    }

    void moveToState(Fragment f, int newState) {
        while (f.mState < newState) {
            switch (f.mState) {
                case Fragment.INITIALIZING:
                    f.mHost = getHost();
                    f.mParentFragment = this.mParent;
                    f.onAttach(f.mHost);
                    f.mState = Fragment.CREATED;
                    // onCreate gets null even after recreation, unlike the support library, which
                    // passes the fragment's saved state.
                    f.onCreate(null);
                    dispatchChild(f, Fragment.CREATED);
                    break;
                case Fragment.CREATED:
                    ViewGroup container = null;
                    if (f.mContainerId != 0) {
                        View parentView = this.mParent != null ? this.mParent.mView : null;
                        container = (ViewGroup) (this.mParent != null
                                ? (parentView != null ? parentView.findViewById(f.mContainerId) : null)
                                : f.mHost.findViewById(f.mContainerId));
                        if (container == null) {
                            throw new IllegalArgumentException("No view found for id 0x"
                                    + Integer.toHexString(f.mContainerId) + " for fragment " + f);
                        }
                    }
                    f.mContainer = container;
                    // No onViewCreated or onActivityCreated follows onCreateView, unlike the
                    // support library, which calls both on the way to ACTIVITY_CREATED.
                    f.mView = f.onCreateView(f.mHost.getLayoutInflater(), container, null);
                    if (f.mView != null) {
                        if (container != null) {
                            container.addView(f.mView);
                        }
                        if (f.mHidden) {
                            f.mView.setVisibility(View.GONE);
                        }
                    }
                    f.mState = Fragment.ACTIVITY_CREATED;
                    dispatchChild(f, Fragment.ACTIVITY_CREATED);
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.mState = Fragment.STARTED;
                    f.onStart();
                    dispatchChild(f, Fragment.STARTED);
                    break;
                default:
                    f.mState = Fragment.RESUMED;
                    f.onResume();
                    dispatchChild(f, Fragment.RESUMED);
                    break;
            }
        }
        while (f.mState > newState) {
            switch (f.mState) {
                case Fragment.RESUMED:
                    dispatchChild(f, Fragment.STARTED);
                    f.onPause();
                    f.mState = Fragment.STARTED;
                    break;
                case Fragment.STARTED:
                    dispatchChild(f, Fragment.ACTIVITY_CREATED);
                    f.onStop();
                    f.mState = Fragment.ACTIVITY_CREATED;
                    break;
                case Fragment.ACTIVITY_CREATED:
                    dispatchChild(f, Fragment.CREATED);
                    f.onDestroyView();
                    if (f.mView != null && f.mContainer != null) {
                        f.mContainer.removeView(f.mView);
                    }
                    f.mView = null;
                    f.mContainer = null;
                    f.mState = Fragment.CREATED;
                    break;
                default:
                    dispatchChild(f, Fragment.INITIALIZING);
                    f.onDestroy();
                    f.onDetach();
                    f.mState = Fragment.INITIALIZING;
                    f.mChildFragmentManager = null;
                    f.mHost = null;
                    f.mParentFragment = null;
                    break;
            }
        }
    }
}
