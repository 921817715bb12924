/*
 * Runs as a scheduled background job that takes a partial wake lock and posts the runnable that
 * other code has placed in the static triggerHandler and triggerRunnable. If either is missing,
 * the lock is released at once; otherwise it stays held after the job returns.
 */
package com.pelmerio.pitrackbike.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class BackgroundConnectService extends JobService {

    public static PowerManager.WakeLock wakeLock = null;
    private static boolean alarmReceived = false;
    public static Handler triggerHandler = null;
    public static Runnable triggerRunnable = null;

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i("Alarm", "BT background job running..");

        wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).
                newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wakeLock.acquire();

        alarmReceived = true;
        if (triggerHandler != null && triggerRunnable != null) {
            triggerHandler.post(triggerRunnable);
        } else {
            wakeLock.release();
        }

        // Returning false tells the dispatcher the job's work is finished; the posted runnable
        // runs on the handler's thread afterwards.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i("Alarm", "BT background job stop");

        if (wakeLock != null) {
            wakeLock.release();
        }

        return false;
    }
}
