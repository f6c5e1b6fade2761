// Stand-in for the Firebase job dispatcher (com.firebase.jobdispatcher, not served by the registry; a push
// service, not rebuilt). Only what the app calls.
package com.firebase.jobdispatcher;

/**
 * What a JobService is handed for the job it runs.
 */
public interface JobParameters {

    String getTag();
}
