// Stand-in for the Firebase job dispatcher (com.firebase.jobdispatcher, not served by the registry; a push
// service, not rebuilt). Only what the app calls.
package com.firebase.jobdispatcher;

/**
 * A job to run: the JobService class that does the work and the tag that names the job.
 */
public final class Job {

    private final Class<? extends JobService> service;
    private final String tag;

    private Job(Class<? extends JobService> service, String tag) {
        this.service = service;
        this.tag = tag;
    }

    Class<? extends JobService> getService() {
        return service;
    }

    String getTag() {
        return tag;
    }

    /** Made by {@link FirebaseJobDispatcher#newJobBuilder()}. */
    public static final class Builder {

        private Class<? extends JobService> service;
        private String tag;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Job build() {
            if (service == null) {
                throw new IllegalStateException("Job has no service");
            }
            return new Job(service, tag);
        }
    }
}
