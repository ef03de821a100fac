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
import android.view.ViewGroup;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's part of the README's start command, not a test: starts the stand-in server, launches the
 * launcher activity from the manifest, follows the activities it starts (and returns to the one
 * below when one finishes), taps the views named in -Dclicks (ids, comma separated; "id=text"
 * types text into a field, "id+N" drags a list by N px or turns a pager by N pages; an id on a shown dialog taps the dialog's view;
 * "push" delivers -Dpush's notification to the messaging service, "notification" taps the newest one
 * in the tray), and prints each screen's texts, the shown dialog's texts, a new toast and the tray,
 * with a PNG under target/. -Dintent starts an activity or a link instead of the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    @Test
    public void start() throws Exception {
        // Only the server is started here. The app starts through the intent below.
        TestHost.server();
        Intent launch = startIntent();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = TestHost.launch(type, launch);
        // This holds the activities to return to when the shown one finishes, most recent on top.
        java.util.Deque<Activity> below = new java.util.ArrayDeque<>();
        int shot = 0;
        String[] clicks = System.getProperty("clicks", "").isEmpty() ? new String[0] : System.getProperty("clicks").split(",");
        // step only advances when a click entry is used. The loop ends when the entries run out
        // and nothing new was started.
        for (int step = 0; activity != null; ) {
            settle();
            // An intent for another app is handled and consumed, then the same activity is looked
            // at again.
            if (openedOutside(activity)) {
                continue;
            }
            Activity next = TestHost.followStarted(activity);
            // The activity finished and started the next one, so it is replaced and not kept
            // below.
            if (next != null && activity.isFinishing()) {
                activity = next;
                continue;
            }
            // The activity finished without starting another, so the one below comes back.
            if (next == null && activity.isFinishing() && !below.isEmpty()) {
                activity = below.pop();
                continue;
            }
            // Shots are counted from 1, so the first screen is written to target/start-1.png.
            show(activity, ++shot);
            if (next != null) {
                below.push(activity);
                activity = next;
            } else if (step < clicks.length && clicks[step].equals("push")) {
                step++;
                System.out.println("-- push " + System.getProperty("push"));
                // The notification text goes in the message data under "body".
                Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(Collections.singletonMap("body", System.getProperty("push"))));
            } else if (step < clicks.length && clicks[step].equals("notification")) {
                step++;
                System.out.println("-- tap the newest notification");
                // Index 0 is the newest notification. An empty tray makes this throw.
                notifications().get(0).contentIntent.send();
            } else if (step < clicks.length) {
                // The limit of 2 keeps any "=" in the typed text, so "a=b=c" types "b=c" into
                // field a.
                String[] name = clicks[step++].split("=", 2);
                // "+" is escaped because split takes a regex, so "searchListView+400" drags
                // searchListView by 400.
                String[] drag = name[0].split("\\+", 2);
                View view = find(activity, activity.getResources().getIdentifier(drag[0], "id", activity.getPackageName()));
                System.out.println("-- " + (name.length > 1 ? "type " + name[1] + " in " : drag.length > 1 ? "drag " + drag[1] + " px: " : "tap ") + drag[0] + (view == null ? " (not on screen)" : ""));
                // Typed text takes precedence over a drag when an entry has both.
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
                // Once all click entries are used and nothing new was started, the run ends.
                break;
            }
        }
    }

    /**
     * This is kept across screens so each toast is printed only once.
     */
    private static android.widget.Toast lastToast;
    /** -Dintent= names an activity of the app (".TutorialActivity2") or a link, which goes where the manifest sends it; unset, the launcher activity. */
    private static Intent startIntent() {
        Context app = RuntimeEnvironment.getApplication();
        String name = System.getProperty("intent", "");
        if (name.contains("://")) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(name)).addCategory(Intent.CATEGORY_BROWSABLE);
            // A link goes to the activity that the manifest resolves for it. If no activity
            // matches, this throws.
            return view.setClassName(app, app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        }
        if (!name.isEmpty()) {
            // A leading "." is prefixed with the package name, so ".TutorialActivity2" becomes the
            // package plus ".TutorialActivity2".
            return new Intent().setClassName(app, name.startsWith(".") ? app.getPackageName() + name : name);
        }
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The tray's notifications, newest first. */
    private static List<Notification> notifications() {
        List<Notification> list = new ArrayList<>(shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications());
        // Sorting by when, largest first, puts the newest notification first.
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
        // A shown dialog becomes the root of the picture, so the PNG shows the dialog.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog\n" + String.join("\n", TestHost.texts(dialog.getWindow().getDecorView())));
            root = dialog.getWindow().getDecorView();
        }
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
        }
        for (Notification n : notifications()) {
            System.out.println("== notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Each side is at least 1 px, because Bitmap.createBitmap refuses a zero width or height.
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

    /** The view with this id in a dialog on top, else the shown one on the screen (a hidden tab may hold the same id), else any. */
    private static View find(Activity activity, int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? shown(dialog.getWindow().getDecorView(), id) : null;
        view = view != null ? view : shown(activity.getWindow().getDecorView(), id);
        return view != null ? view : activity.findViewById(id);
    }

    private static View shown(View view, int id) {
        // Hidden subtrees are skipped, so a hidden tab's view with the same id is never picked.
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * An intent for another app (a browser page, a chooser): prints it, and a page of the stand-in
     * server with its text, then the user comes back to the activity (pause and resume).
     */
    private static boolean openedOutside(Activity activity) throws Exception {
        Intent outside = shadowOf(activity).peekNextStartedActivity();
        // An intent with a component targets this app's own activities and is left to
        // followStarted. Only implicit intents count as going outside.
        if (outside == null || outside.getComponent() != null) {
            return false;
        }
        // The intent is consumed here so that followStarted does not see it.
        shadowOf(activity).getNextStartedActivity();
        String url = outside.getDataString();
        System.out.println("-- opens " + outside.getAction() + (url == null ? "" : " " + url));
        if (url != null && url.startsWith(TestHost.server.url())) {
            java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            // Replies with a status of 400 or more have their body in the error stream.
            java.io.InputStream in = page.getResponseCode() < 400 ? page.getInputStream() : page.getErrorStream();
            // The head is removed before the tags, so titles and styles are not printed. Each run
            // of blank lines collapses to one line.
            System.out.println(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)
                    .replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]+>", "\n").replaceAll("\n+", "\n").trim());
        }
        // Pausing and resuming the activity acts like the user coming back from the other app.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        return true;
    }
}
