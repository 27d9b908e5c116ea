/*
 * Posts the discount offer from a background thread when the scheduler starts this service;
 * returning true keeps the job open until jobFinished is called with no retry requested.
 */
package com.cyvetix.publishertopdf.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class DiscountJob extends JobService {

    private DiscountNotifier discountNotifier;

    @Override
    public boolean onStartJob(final JobParameters params) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                discountNotifier = new DiscountNotifier(DiscountJob.this);
                discountNotifier.showDiscountNotification();
                jobFinished(params, false);
            }
        }).start();

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
