package com.cyvetix.publishertopdf.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.conversion.ConversionManager;
import com.cyvetix.publishertopdf.jobs.ConversionResultHandler;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * WorkManager counterpart of PollingJob: checks the jobs on the server and settles them; retries
 * (with the backoff its request sets) while any conversion is still RUNNING.
 */
public class PollingWorker extends Worker {

    public PollingWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Fabric.with(context, new Crashlytics());

        boolean jobNeedsReschedule = false;
        AppPreferences jobDatabase = new AppPreferences(context);
        ConversionManager transferHelper = new ConversionManager(context);
        ConversionResultHandler conversionHandler = new ConversionResultHandler(context);

        ArrayList<ConversionJob> jobs = jobDatabase.getFailedFiles();
        conversionHandler.setItems(jobs);

        if (jobs.size() > 0) {
            int successfulResponses = transferHelper.checkStatuses(jobs);

            if (jobs.size() == successfulResponses) {
                for (int i = 0; i < jobs.size(); i++) {
                    boolean downloadEnqueued = conversionHandler.tryEnqueue(i);
                    if (!downloadEnqueued) {
                        switch (jobs.get(i).getPdfName()) {
                            case "RUNNING":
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
        return jobNeedsReschedule ? Result.retry() : Result.success();
    }
}
