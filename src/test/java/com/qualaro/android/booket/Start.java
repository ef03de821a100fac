package com.qualaro.android.booket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part of the README's start command, not a test: starts the stand-in server, launches the
 * launcher activity from the manifest, follows the activities it starts (and returns to the one
 * below when one finishes), taps the views named in -Dclicks (ids, comma separated, the first shown view of each; "id=text"
 * types text into a field, "id+N" drags a list by N px or turns a pager by N pages), and prints each screen's texts with a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    @Test
    public void start() throws Exception {
        TestHost.server();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = TestHost.launch(type, launch);
        java.util.Deque<Activity> below = new java.util.ArrayDeque<>();
        int shot = 0;
        String[] clicks = System.getProperty("clicks", "").isEmpty() ? new String[0] : System.getProperty("clicks").split(",");
        for (int step = 0; activity != null; ) {
            settle();
            Activity next = TestHost.followStarted(activity);
            if (next != null && activity.isFinishing()) {
                activity = next;
                continue;
            }
            if (next == null && activity.isFinishing() && !below.isEmpty()) {
                activity = below.pop();
                continue;
            }
            show(activity, ++shot);
            if (next != null) {
                below.push(activity);
                activity = next;
            } else if (step < clicks.length) {
                String[] name = clicks[step++].split("=", 2);
                String[] drag = name[0].split("\\+", 2);
                int id = activity.getResources().getIdentifier(drag[0], "id", activity.getPackageName());
                View view = shown(activity.getWindow().getDecorView(), id);
                view = view != null ? view : activity.findViewById(id);
                System.out.println("-- " + (name.length > 1 ? "type " + name[1] + " in " : drag.length > 1 ? "drag " + drag[1] + " px: " : "tap ") + drag[0] + (view == null ? " (not on screen)" : ""));
                if (view != null && name.length > 1) {
                    ((android.widget.TextView) view).setText(name[1]);
                } else if (view instanceof android.support.v4.view.ViewPager && drag.length > 1) {
                    ((android.support.v4.view.ViewPager) view).setCurrentItem(((android.support.v4.view.ViewPager) view).getCurrentItem() + Integer.parseInt(drag[1]));
                } else if (view != null && drag.length > 1) {
                    ((android.widget.AbsListView) view).scrollListBy(Integer.parseInt(drag[1]));
                } else if (view != null) {
                    view.performClick();
                }
            } else {
                break;
            }
        }
    }

    /** The first shown view with the id (a list's first row on the shown tab, not one under a hidden tab). */
    private static View shown(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            View found = shown(((android.view.ViewGroup) root).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void settle() {
        TestHost.waitFor(() -> false, 300);
    }

    private static void show(Activity activity, int shot) throws Exception {
        TestHost.waitFor(() -> false, 3000);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        System.out.println(TestHost.screenText(activity));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // Drawn twice, a second of the host's clock apart, so that fade-ins started by the first draw end.
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.draw(new Canvas(bitmap));
        String file = "target/start-" + shot + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screen written to " + file + ")");
    }
}
