/*
 * Schedules a one-shot alarm, using AlarmManager.setExact on KitKat (API 19) and newer and set on
 * older versions, where set already fires at the requested time.
 */
package com.qualaro.android.booket.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

public class AlarmHelper {
    public static void scheduleAlarm(AlarmManager am, int alarmType, long alarmTime, PendingIntent operation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            ExactAlarmHelper.scheduleExactAlarm(am, alarmType, alarmTime, operation);
        else
            LegacyAlarmHelper.scheduleAlarm(am, alarmType, alarmTime, operation);
    }
}
