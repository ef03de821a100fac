// Stand-in for the Android support library (not served by Maven Central): FragmentTransaction, executed synchronously when committed.
package android.support.v4.app;

import java.util.ArrayList;

public class FragmentTransaction {
    private static final int ADD = 1, REMOVE = 2, HIDE = 3, SHOW = 4, DETACH = 5, ATTACH = 6;

    private static class Op {
        final int cmd;
        final Fragment fragment;
        final int containerId;
        final String tag;

        Op(int cmd, Fragment fragment, int containerId, String tag) {
            this.cmd = cmd;
            this.fragment = fragment;
            this.containerId = containerId;
            this.tag = tag;
        }
    }

    private final FragmentManager mManager;
    private final ArrayList<Op> mOps = new ArrayList<>();
    private boolean mCommitted;

    FragmentTransaction(FragmentManager manager) {
        this.mManager = manager;
    }

    private FragmentTransaction op(int cmd, Fragment fragment, int containerId, String tag) {
        this.mOps.add(new Op(cmd, fragment, containerId, tag));
        return this;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        return op(ADD, fragment, 0, tag);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        return op(ADD, fragment, containerViewId, null);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        return op(ADD, fragment, containerViewId, tag);
    }

    public FragmentTransaction remove(Fragment fragment) {
        return op(REMOVE, fragment, 0, null);
    }

    public FragmentTransaction hide(Fragment fragment) {
        return op(HIDE, fragment, 0, null);
    }

    public FragmentTransaction show(Fragment fragment) {
        return op(SHOW, fragment, 0, null);
    }

    public FragmentTransaction detach(Fragment fragment) {
        return op(DETACH, fragment, 0, null);
    }

    public FragmentTransaction attach(Fragment fragment) {
        return op(ATTACH, fragment, 0, null);
    }

    public int commit() {
        // The operations run at once, before commit returns, unlike the support library, which
        // posts them to the main thread to run later. Committing after the host has saved its
        // state is also not rejected here, whereas the support library throws
        // IllegalStateException.
        execute();
        return -1;
    }

    public int commitAllowingStateLoss() {
        execute();
        return -1;
    }

    public void commitNowAllowingStateLoss() {
        execute();
    }

    private void execute() {
        if (this.mCommitted) {
            throw new IllegalStateException("commit already called");
        }
        this.mCommitted = true;
        for (Op op : this.mOps) {
            switch (op.cmd) {
                case ADD:
                    this.mManager.addFragment(op.fragment, op.containerId, op.tag);
                    break;
                case REMOVE:
                    this.mManager.removeFragment(op.fragment);
                    break;
                case HIDE:
                    this.mManager.setHidden(op.fragment, true);
                    break;
                case SHOW:
                    this.mManager.setHidden(op.fragment, false);
                    break;
                case DETACH:
                    this.mManager.detachFragment(op.fragment);
                    break;
                default:
                    this.mManager.attachFragment(op.fragment);
                    break;
            }
        }
    }
}
