package com.qualaro.android.booket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.qualaro.android.booket.fcm.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's part of the README's start command, not a test: starts the stand-in server, launches the
 * launcher activity from the manifest, follows the activities it starts (and returns to the one
 * below when one finishes), taps the views named in -Dclicks (ids, comma separated; "id=text"
 * types text into a field, "id+N" drags a list by N px; "push" delivers -Dpush's notification to the
 * messaging service, "notification" taps the newest one in the tray), and prints each screen's texts
 * (and a shown dialog's) with a PNG under target/. -Dintent starts an activity or a link instead of the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    @Test
    public void start() throws Exception {
        TestHost.server();
        Intent launch = startIntent();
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
            } else if (step < clicks.length && clicks[step].equals("push")) {
                step++;
                System.out.println("-- push " + System.getProperty("push"));
                Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(Collections.singletonMap("body", System.getProperty("push"))));
            } else if (step < clicks.length && clicks[step].equals("notification")) {
                step++;
                System.out.println("-- tap the newest notification");
                notifications().get(0).contentIntent.send();
            } else if (step < clicks.length) {
                String[] name = clicks[step++].split("=", 2);
                String[] drag = name[0].split("\\+", 2);
                int id = activity.getResources().getIdentifier(drag[0], "id", activity.getPackageName());
                Dialog dialog = ShadowDialog.getLatestDialog();
                View view = dialog != null && dialog.isShowing() && dialog.findViewById(id) != null ? dialog.findViewById(id) : activity.findViewById(id);
                System.out.println("-- " + (name.length > 1 ? "type " + name[1] + " in " : drag.length > 1 ? "drag " + drag[1] + " px: " : "tap ") + drag[0] + (view == null ? " (not on screen)" : ""));
                if (view != null && name.length > 1) {
                    ((android.widget.TextView) view).setText(name[1]);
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

    /** -Dintent= names an activity of the app (".TutorialActivity2") or a link, which goes where the manifest sends it; unset, the launcher activity. */
    private static Intent startIntent() {
        Context app = RuntimeEnvironment.getApplication();
        String name = System.getProperty("intent", "");
        if (name.contains("://")) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(name)).addCategory(Intent.CATEGORY_BROWSABLE);
            return view.setClassName(app, app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        }
        if (!name.isEmpty()) {
            return new Intent().setClassName(app, name.startsWith(".") ? app.getPackageName() + name : name);
        }
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The tray's notifications, newest first. */
    private static List<Notification> notifications() {
        List<Notification> list = new ArrayList<>(shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications());
        list.sort((a, b) -> Long.compare(b.when, a.when));
        return list;
    }

    private static void settle() {
        TestHost.waitFor(() -> false, 300);
    }

    private static void show(Activity activity, int shot) throws Exception {
        TestHost.waitFor(() -> false, 3000);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        System.out.println(TestHost.screenText(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog\n" + String.join("\n", TestHost.texts(dialog.getWindow().getDecorView())));
            root = dialog.getWindow().getDecorView();
        }
        for (Notification n : notifications()) {
            System.out.println("== notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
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
