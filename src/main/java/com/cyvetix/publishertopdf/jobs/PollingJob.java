/*
 * Polls the server for conversions still processing, settles them through ConversionResultHandler,
 * then tells the job scheduler whether to run again. The static poll holds all the logic, so it
 * can be called with any Context. onStartJob runs it on a background thread and passes its result
 * to jobFinished as the reschedule flag.
 */
package com.cyvetix.publishertopdf.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import app.conversion.ConversionManager;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class PollingJob extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A true result makes JobScheduler run the job again under its backoff policy.
                jobFinished(params, poll(PollingJob.this));
            }
        }).start();

        return true;
    }

    /**
     * Checks the jobs on the server and settles them; true while a conversion is still RUNNING.
     * PollingWorker runs the same check.
     */
    public static boolean poll(Context context) {
        // Fabric is set up on every poll, so Crashlytics is ready whichever caller runs it.
        Fabric.with(context, new Crashlytics());

        boolean jobNeedsReschedule = false;
        AppPreferences jobDatabase = new AppPreferences(context);
        ConversionManager transferHelper = new ConversionManager(context);
        ConversionResultHandler conversionHandler = new ConversionResultHandler(context);

        ArrayList<ConversionJob> jobs = jobDatabase.getProcessingFiles();
        conversionHandler.setItems(jobs);

        if (jobs.size() > 0) {
            int successfulResponses = transferHelper.checkStatuses(jobs);

            // If any status request fails, nothing is handled and a retry is asked for.
            jobNeedsReschedule = jobs.size() != successfulResponses;
            if (jobs.size() == successfulResponses) {
                for (int i = 0; i < jobs.size(); i++) {
                    // A job the handler removes as cancelled gets no status handling; statuses
                    // other than the four listed are left alone and do not ask for a retry.
                    boolean cancelled = conversionHandler.removeIfCancelled(i);
                    if (!cancelled) {
                        switch (jobs.get(i).getConversionStatus()) {
                            case "RUNNING":
                                // Whole minutes since start: after 179 the job goes to
                                // onConversionStuck, yet it still asks for a reschedule below.
                                if ((System.currentTimeMillis() - jobs.get(i).getStartTime()) / 1000 / 60 >= 179) {
                                    conversionHandler.onConversionStuck(i);
                                }
                                jobNeedsReschedule = true;
                                break;
                            case "FULL":
                            case "TRIAL":
                                conversionHandler.onConversionSucceeded(i);
                                break;
                            case "FAILED":
                                conversionHandler.onConversionFailed(i);
                                break;
                        }
                    }
                }
            }
        }
        return jobNeedsReschedule;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
