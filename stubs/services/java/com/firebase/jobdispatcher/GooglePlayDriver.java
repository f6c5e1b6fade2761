// Stand-in for the Firebase job dispatcher (com.firebase.jobdispatcher, not served by the registry; a push
// service, not rebuilt). Only what the app calls.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

/**
 * Runs a scheduled job at once on this device: it starts the job's JobService with the job's tag,
 * and the service calls its onStartJob.
 */
public final class GooglePlayDriver {

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    void schedule(Job job) {
        Intent intent = new Intent(context, job.getService());
        intent.putExtra(JobService.EXTRA_TAG, job.getTag());
        context.startService(intent);
    }
}
