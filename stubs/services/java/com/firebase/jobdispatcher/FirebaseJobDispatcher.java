// Stand-in for the Firebase job dispatcher (com.firebase.jobdispatcher, not served by the registry; a push
// service, not rebuilt). Only what the app calls.
package com.firebase.jobdispatcher;

/**
 * Hands jobs to the driver that runs them.
 */
public final class FirebaseJobDispatcher {

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * Schedules the job; the driver starts its JobService, which runs onStartJob.
     */
    public void schedule(Job job) {
        driver.schedule(job);
    }
}
