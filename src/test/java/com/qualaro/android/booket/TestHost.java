package com.qualaro.android.booket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qualaro.android.booket.utilities.AppDataManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import booketserver.StandInServer;

/** Shared by the tests and the start runner: the stand-in server, waiting on the main looper, screen texts. */
public class TestHost {
    /**
     * Static, so one server serves every test in the JVM.
     */
    public static StandInServer server;

    /** Starts the stand-in server once per JVM and points the app at it. */
    public static StandInServer server() throws java.io.IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port.
            server = StandInServer.start(0);
        }
        // Set on every call, undoing any booket.server a test pointed elsewhere.
        System.setProperty("booket.server", server.url());
        return server;
    }

    /**
     * Each test's start: the stand-in server, no Glide left from an earlier test's application (a
     * load left running would hold later loads of the same image), and the first-run tutorial seen.
     */
    public static StandInServer startApp() throws java.io.IOException {
        Glide.tearDown();
        AppDataManager.getInstance().setTutorialShown(true);
        return server();
    }

    /**
     * A test's end: waits for the requests still running and delivers their replies, and ends
     * Glide's loads; a late reply or image would reach the next test's start and lay out a view of
     * this test's screens there.
     */
    public static void settle() {
        // Requests run on AsyncTask's shared pool. Its active count and queue must both be empty
        // before Glide is torn down. The wait's result is ignored, so after 10 s teardown goes
        // ahead anyway.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 10000);
        Glide.tearDown();
    }

    /** Runs the main looper until the condition holds; requests run on real background threads. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // Wall-clock time, because requests run on real threads that the looper's fake clock does
        // not drive.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idled before every check, so replies those threads posted to the main looper are
            // delivered first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // Lets the background threads make progress between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The texts of the shown TextViews under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out. So are views clipped fully off screen, such as pages of a
        // pager that are not in view.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public static String screenText(Activity activity) {
        return String.join("\n", texts(activity.getWindow().getDecorView()));
    }

    /**
     * Launches the activity that the given one started, as the system would: a singleTop activity
     * already on top takes the intent in onNewIntent, with no second screen.
     */
    @SuppressWarnings("unchecked")
    public static Activity followStarted(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Several intents may be queued. Each one that targets this same singleTop activity goes
        // to onNewIntent, and the looper is idled for the work it posts.
        while (next != null && isSingleTopOn(from, next)) {
            ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(from, next);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(from).getNextStartedActivity();
        }
        // An intent with no component names no activity class to launch.
        if (next == null || next.getComponent() == null) {
            return null;
        }
        return launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
    }

    private static boolean isSingleTopOn(Activity top, Intent next) {
        try {
            // Only an intent for the same class with launch mode singleTop is handed over; any
            // other starts a new instance.
            return next.getComponent() != null && next.getComponent().getClassName().equals(top.getClass().getName())
                    && top.getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Creates the activity and, as the system does, takes it no further when it finished in onCreate. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        // An activity that finished in onCreate is not started, resumed or made visible.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }
}
