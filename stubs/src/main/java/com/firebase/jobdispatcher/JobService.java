// Stand-in for the Firebase JobDispatcher's JobService (the library is not served by any
// registry). FirebaseJobDispatcher creates one per run: no-arg constructor, the app's context as
// base, onCreate, onStartJob; the run ends when onStartJob returns false or jobFinished is called,
// then onDestroy.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    /**
     * @return true if the job goes on after returning; it then ends with jobFinished
     */
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        onDestroy();
        FirebaseJobDispatcher.finished((Job)job, needsReschedule);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    final void attach(Context base) {
        attachBaseContext(base);
    }
}
