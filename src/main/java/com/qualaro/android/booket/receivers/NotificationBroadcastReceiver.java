/*
 * Handles a delivered notification broadcast. A BNotification that should show a dialog is
 * appended to the saved notification list. It is then handed to the registered NotificationHandler
 * callback. When that is not possible, the app's launcher activity is opened instead.
 */
package com.qualaro.android.booket.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualaro.android.booket.MainActivity;
import com.qualaro.android.booket.modules.BNotification;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.NotificationHandler;

import java.util.List;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        BNotification notification = (BNotification) intent.getSerializableExtra("bNotification");
        List<BNotification> list = AppDataManager.getInstance().getNotifications();
        if(notification.meta.hasDialog) {
            list.add(notification);
            AppDataManager.getInstance().saveNotifications(list);
        }
        // Only dialog notifications reach the callback. Notifications without a dialog, and dialog
        // ones when no callback is registered, open MainActivity.
        if(NotificationHandler.getInstance().getCallback() != null && notification.meta.hasDialog) {
            NotificationHandler.getInstance().getCallback().onNotification(notification);
        } else {
            Intent i = new Intent(context, MainActivity.class);
            // A receiver's context is not an activity, so starting an activity from it needs a new
            // task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(i);
        }

    }

    public static String lineInfo() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    public static String lineNumber() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }
}
