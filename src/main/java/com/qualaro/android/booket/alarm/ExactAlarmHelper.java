/*
 * Wraps AlarmManager.setExact, which exists from API 19; callers such as AlarmHelper must check
 * the version first.
 */
package com.qualaro.android.booket.alarm;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;

@TargetApi(19)
public class ExactAlarmHelper {
    public static void scheduleExactAlarm(AlarmManager am, int alarmType, long alarmTime, PendingIntent operation)
    {
        am.setExact(alarmType, alarmTime, operation);
    }
}
