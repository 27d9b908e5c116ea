/*
 * Checks the server status of every conversion still processing, once and on a background thread.
 * It settles the finished, failed, stuck and cancelled ones through ConversionResultHandler. It
 * runs the same handling as PollingJob.poll, but always ends with jobFinished(params, false), so
 * neither a failed status request nor a RUNNING conversion asks for a retry.
 */
package com.cyvetix.publishertopdf.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.conversion.ConversionManager;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class OnePollJob extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Fabric.with(OnePollJob.this, new Crashlytics());

                AppPreferences jobDatabase = new AppPreferences(OnePollJob.this);
                ConversionManager transferHelper = new ConversionManager(OnePollJob.this);
                ConversionResultHandler conversionHandler = new ConversionResultHandler(OnePollJob.this);

                ArrayList<ConversionJob> jobs = jobDatabase.getProcessingFiles();
                // The handler gets the same list, so each index i passed to it below names the
                // same job; setItems must come before those calls.
                conversionHandler.setItems(jobs);

                if (jobs.size() > 0) {
                    int successfulResponses = transferHelper.checkStatuses(jobs);

                    // Handling runs only if every status request succeeded; otherwise no job is
                    // touched on this run.
                    if (jobs.size() == successfulResponses) {
                        for (int i = 0; i < jobs.size(); i++) {
                            boolean cancelled = conversionHandler.removeIfCancelled(i);
                            if (!cancelled) {
                                switch (jobs.get(i).getConversionStatus()) {
                                    case "RUNNING":
                                        // Elapsed milliseconds are cut to whole minutes:
                                        // 10,740,000 ms is 179 and counts as stuck, while
                                        // 10,739,999 ms is 178 and does not.
                                        if ((System.currentTimeMillis() - jobs.get(i).getStartTime()) / 1000 / 60 >= 179) {
                                            conversionHandler.onConversionStuck(i);
                                        }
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
