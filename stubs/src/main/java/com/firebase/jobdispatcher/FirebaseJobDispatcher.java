// Stand-in for the Firebase JobDispatcher (the library is not served by any registry): jobs are
// kept by tag for the whole process, as the real scheduler keeps them for the app. A job runs on
// the main thread at the start of its trigger window, and again a window after each run when
// recurring, until cancelled. getScheduledJobs gives what is scheduled.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseJobDispatcher {
    private static final String TAG = "FirebaseJobDispatcher";
    private static final Map<String, Job> scheduled = new LinkedHashMap<>();
    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        context = driver.context;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * A job with the tag of a scheduled one replaces it only if it says setReplaceCurrent(true).
     */
    public void mustSchedule(Job job) {
        synchronized (scheduled) {
            Job current = scheduled.get(job.getTag());
            if (current != null) {
                if (!job.shouldReplaceCurrent()) {
                    return;
                }
                current.handler.removeCallbacksAndMessages(null);
            }
            job.context = context;
            scheduled.put(job.getTag(), job);
        }
        post(job);
    }

    public void cancel(String tag) {
        synchronized (scheduled) {
            Job job = scheduled.remove(tag);
            if (job != null) {
                job.handler.removeCallbacksAndMessages(null);
                Log.d(TAG, "cancelled " + tag);
            }
        }
    }

    public static List<Job> getScheduledJobs() {
        synchronized (scheduled) {
            return new ArrayList<>(scheduled.values());
        }
    }

    private static void post(final Job job) {
        job.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                start(job);
            }
        }, job.getTrigger().getWindowStart() * 1000L);
        Log.d(TAG, "scheduled " + job.getTag() + " in " + job.getTrigger().getWindowStart() + " s");
    }

    private static void start(Job job) {
        Log.d(TAG, "running " + job.getTag());
        JobService service;
        try {
            service = job.getService().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        service.attach(job.context);
        service.onCreate();
        if (!service.onStartJob(job)) {
            service.jobFinished(job, false);
        }
    }

    static void finished(Job job, boolean needsReschedule) {
        synchronized (scheduled) {
            if (scheduled.get(job.getTag()) != job) {
                return;
            }
            if (!job.isRecurring() && !needsReschedule) {
                scheduled.remove(job.getTag());
                return;
            }
        }
        post(job);
    }
}
