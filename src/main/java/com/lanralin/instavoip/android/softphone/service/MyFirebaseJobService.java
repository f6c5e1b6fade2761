package com.lanralin.instavoip.android.softphone.service;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * Job service that does no work: every job finishes at once and is never rescheduled.
 */
public class MyFirebaseJobService extends JobService {
    private static final String TAG = "MyJobService";

    // No work is done; the job is reported as finished right away.
    @Override
    public boolean onStartJob(JobParameters job) {
        return false;
    }

    // The job is not rescheduled.
    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
