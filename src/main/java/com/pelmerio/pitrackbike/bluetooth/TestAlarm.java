/*
 * Schedules a one-shot wake-up alarm for the current moment, and on delivery only logs while
 * briefly holding a partial wake lock.
 */
package com.pelmerio.pitrackbike.bluetooth;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import java.util.Calendar;

public class TestAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager.WakeLock wl = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).
                newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();

        Log.d("Alarm", "Alarm start");

        // Released right after the log call, so the lock covers only that statement.
        wl.release();
    }

    public void setAlarm(Context context)
    {
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, TestAlarm.class);
        Calendar cal = Calendar.getInstance();

        // The Calendar is set to now, so the alarm time is already due and AlarmManager delivers
        // it as soon as it can.
        cal.setTimeInMillis(System.currentTimeMillis());

        // FLAG_UPDATE_CURRENT reuses a matching pending intent with request code 0, so a repeated
        // setAlarm replaces the earlier alarm rather than adding another.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0,
                        i, PendingIntent.FLAG_UPDATE_CURRENT);

        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                pendingIntent);
    }

    public void cancelAlarm(Context context)
    {
        Intent intent = new Intent(context, TestAlarm.class);
        // Built with the same target and request code as setAlarm, so cancel matches that alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
