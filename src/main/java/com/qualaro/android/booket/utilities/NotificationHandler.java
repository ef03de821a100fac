/*
 * Routes each incoming BNotification either to an in-app dialog or to the system notification
 * tray. One eagerly created instance holds the NotificationManager, the registered callback and a
 * dialogShowing flag. handleNotification first queues the requested data reloads on the main
 * thread, then hands the message to the callback when it asks for a dialog and a callback is set,
 * and otherwise posts a system notification. showDialog builds the in-app dialog and keeps
 * dialogShowing true until it closes. Stored notifications from AppDataManager are delivered one
 * per dispatchPending call, which setCallback runs as soon as a callback is registered.
 */
package com.qualaro.android.booket.utilities;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.customviews.LoadingButton;
import com.qualaro.android.booket.modules.BNotification;
import com.qualaro.android.booket.receivers.NotificationBroadcastReceiver;

import java.util.List;

public class NotificationHandler {
    /**
     * Built when the class is first used, so MainApplication.appContext must already be set before
     * the first getInstance call.
     */
    private static NotificationHandler instance = new NotificationHandler();
    private NotificationManager notificationManager;
    /**
     * True from showDialog until its dialog closes through ok, cancel or a cancel of the dialog;
     * while it is true, dispatchPending delivers nothing.
     */
    private boolean dialogShowing;
    /**
     * Receiver for dialog notifications. While it is null, every incoming notification goes to the
     * system tray.
     */
    private NotificationCallback callback;

    public static NotificationHandler getInstance() {
        return instance;
    }

    private NotificationHandler() {
        notificationManager = (NotificationManager) MainApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * data.meta must be non-null. Each refresh entry "library", "basket" or "profile" posts the
     * matching AppDataManager load to the main thread, so the load runs after this method returns;
     * other entries are ignored, and duplicates trigger the load twice.
     */
    public void handleNotification(final BNotification data) {
        if (data.meta.refresh != null) {
            for (String item : data.meta.refresh) {
                if (item.equals("library")) {
                    MainApplication.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            AppDataManager.getInstance().loadLibrary();
                        }
                    });
                } else if (item.equals("basket")) {
                    MainApplication.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            AppDataManager.getInstance().loadBasket();
                        }
                    });
                } else if (item.equals("profile")) {
                    MainApplication.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            AppDataManager.getInstance().loadAccount();
                        }
                    });
                }
            }
        }

        // A notification that asks for a dialog but arrives with no callback registered is shown
        // in the system tray instead, as is every notification without hasDialog.
        if (callback != null && data.meta.hasDialog) {
            callback.onNotification(data);
        } else {
            showSystemNotification(data);
        }
    }

    public void showSystemNotification(final BNotification data) {
        Intent notificationIntent = new Intent(MainApplication.appContext, NotificationBroadcastReceiver.class)
                .putExtra("bNotification", data);
        // data.token.hashCode() is both the PendingIntent request code and the notification id,
        // and data.token must be non-null. A second notification with the same token replaces the
        // first, and FLAG_CANCEL_CURRENT cancels the old intent so a tap delivers the newest data.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(MainApplication.appContext, data.token.hashCode(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification = buildNotification(MainApplication.appContext, pendingIntent, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later require a channel, and its id must equal the one used in
            // buildNotification. Re-creating an existing channel with the same values has no
            // further effect.
            NotificationChannel channel = new NotificationChannel("Booket_Channel", "Booket", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(data.token.hashCode(), notification);
    }

    /**
     * Builds the tray notification with a fixed title, data.body as its text and a tap that fires
     * intent. Only the O-and-later branch names the channel; older versions use the builder
     * without a channel id.
     */
    public Notification buildNotification(Context context, PendingIntent intent, BNotification data) {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(context, "Booket_Channel")
                    .setContentTitle("Booket")
                    .setContentText(data.body)
                    .setSmallIcon(R.drawable.booket_notification_icon)
                    .setAutoCancel(true)
                    .setContentIntent(intent)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setChannelId("Booket_Channel")
                    .build();
        } else {
            notification = new NotificationCompat.Builder(context)
                    .setContentTitle("Booket")
                    .setContentText(data.body)
                    .setSmallIcon(R.drawable.booket_notification_icon)
                    .setAutoCancel(true)
                    .setContentIntent(intent)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .build();
        }

        return notification;
    }

    /**
     * Shows notification as an in-app dialog on activity and returns the dialog, already shown.
     */
    public Dialog showDialog(final Activity activity, final BNotification notification) {
        AlertDialog dialog =
                new AlertDialog.Builder(activity).create();
        // show() runs first because AlertDialog installs its own content when shown; setting the
        // custom layout afterwards keeps it from being replaced. The transparent window background
        // lets the layout draw its own.
        dialog.show();
        dialog.setContentView(R.layout.dialog_notification);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView title = (TextView) dialog.findViewById(R.id.text);
        LoadingButton ok = (LoadingButton) dialog.findViewById(R.id.ok);
        LoadingButton cancel = (LoadingButton) dialog.findViewById(R.id.cancel);

        MainApplication.applyLightTypeface(title);
        MainApplication.applyLightTypeface(ok);
        MainApplication.applyLightTypeface(cancel);

        title.setText(notification.body);
        // The button labels fall back to the app's ok and cancel strings when the notification
        // gives null or empty text.
        ok.setText(TextUtils.isEmpty(notification.meta.okText) ? activity.getString(R.string.ok) : notification.meta.okText);
        cancel.setText(TextUtils.isEmpty(notification.meta.cancelText) ? activity.getString(R.string.cancel) : notification.meta.cancelText);

        if (!notification.meta.hasCancelButton) {
            cancel.setVisibility(View.GONE);
        }

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every way of closing resets dialogShowing. dismiss() does not fire the cancel
                // listener, so both buttons clear the flag themselves.
                dialogShowing = false;
                // The url is opened only from ok and only when present; cancel just closes the
                // dialog.
                if (notification.meta.url != null) {
                    UriIntentHelper.openUri(activity, Uri.parse(notification.meta.url));
                }
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogShowing = false;
                dialog.dismiss();
            }
        });

        // Covers cancels such as a back press, which bypass both buttons.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialogShowing = false;
            }
        });

        // Set once the listeners are attached; from here the flag blocks dispatchPending until the
        // user closes this dialog.
        dialogShowing = true;
        return dialog;
    }

    /**
     * Registering a callback at once tries to deliver one stored notification to it.
     */
    public void setCallback(NotificationCallback callback) {
        this.callback = callback;
        dispatchPending();
    }

    public NotificationCallback getCallback() {
        return callback;
    }

    /**
     * Delivers at most one stored notification per call, and only when no dialog is showing and a
     * callback is set. The first entry is handed over, removed and the shorter list saved, so
     * three stored notifications leave two. The callback runs before the removal, so if it throws,
     * the entry stays stored.
     */
    public void dispatchPending() {
        if (dialogShowing)
            return;

        List<BNotification> notifications = AppDataManager.getInstance().getNotifications();
        if (notifications.size() > 0 && callback != null) {
            BNotification notification = notifications.get(0);
            callback.onNotification(notification);
            notifications.remove(notification);
            AppDataManager.getInstance().saveNotifications(notifications);
        }
    }

    /**
     * With no callback, later notifications go to the system tray and dispatchPending delivers
     * nothing.
     */
    public void clearCallback() {
        callback = null;
    }

    public interface NotificationCallback {
        void onNotification(BNotification data);
    }
}
