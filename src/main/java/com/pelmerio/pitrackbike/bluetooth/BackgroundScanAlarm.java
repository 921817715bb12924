/*
 * Receives a repeating wake-up alarm, takes a partial wake lock and posts the runnable that other
 * code has stored in the static triggerHandler and triggerRunnable, releasing the lock at once
 * when none is set. Each delivery also sets a static flag that callers poll with isAlarmReceived
 * and clear with resetAlarmReceived. setAlarm and cancelAlarm schedule and remove the alarm
 * through AlarmManager.
 */
package com.pelmerio.pitrackbike.bluetooth;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

public class BackgroundScanAlarm extends BroadcastReceiver {

    private static boolean alarmReceived = false;
    public static PowerManager.WakeLock wakeLock = null;
    public static Handler triggerHandler = null;
    public static Runnable triggerRunnable = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).
                newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wakeLock.acquire();

        alarmReceived = true;

        Log.d("Alarm", "Alarm Wakeup");

        if (triggerHandler != null && triggerRunnable != null) {
            triggerHandler.post(triggerRunnable);
        } else {
            wakeLock.release();
        }
    }

    public void setAlarm(Context context)
    {
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, BackgroundScanAlarm.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // First fires one second from now, then roughly every 30 000 ms; the system may batch
        // inexact alarms, and RTC_WAKEUP wakes the device to deliver them.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+1000, 30*1000, pi); // every 30 seconds
    }

    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, BackgroundScanAlarm.class);
        // The same target class and request code 0 make this PendingIntent match the one setAlarm
        // registered, which cancel needs in order to find it.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    public static boolean isAlarmReceived() {
        return alarmReceived;
    }

    public static void resetAlarmReceived() {
        alarmReceived = false;
    }
}
