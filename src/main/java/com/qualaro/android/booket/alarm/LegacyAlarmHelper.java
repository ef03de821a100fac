/*
 * Wraps AlarmManager.set; from API 19 on the system may defer such alarms, so AlarmHelper uses
 * this only below KitKat.
 */
package com.qualaro.android.booket.alarm;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;

@TargetApi(11)
public class LegacyAlarmHelper {
    public static void scheduleAlarm(AlarmManager am, int alarmType, long alarmTime, PendingIntent operation)
    {
        am.set(alarmType, alarmTime, operation);
    }
}
