/*
 * Runs the upload queue on a background thread through a ConversionPollJob. If the user removes
 * the app's task while an upload is active, it settles that job. The processor reference is
 * written by the worker thread and read in onTaskRemoved on the main thread, and it is volatile so
 * that read sees the write.
 */
package com.cyvetix.publishertopdf.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;

public class UploadingJob extends JobService {

    volatile ConversionPollJob uploadProcessor;

    @Override
    public boolean onStartJob(final JobParameters params) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadProcessor = new ConversionPollJob(UploadingJob.this);
                uploadProcessor.processQueue();
                jobFinished(params, false);
            }
        }).start();

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            // The index is read once, as the worker thread resets it when the upload ends.
            int index = uploadProcessor == null ? -1 : uploadProcessor.getCurrentIndex();
            if (index != -1) {
                AppPreferences jobDatabase = new AppPreferences(this);
                // The processor's own list: a fresh read has lost the jobs already uploaded.
                ArrayList<ConversionJob> jobs = uploadProcessor.getPendingItems();
                // The active job gets state 8 and is saved, then leaves the uploading list, and
                // the in-process flag is cleared before the failure is logged to Answers.
                jobs.get(index).setState(8);
                jobDatabase.updateJob(jobs.get(index));
                jobDatabase.removeUploading(jobs.get(index));
                jobDatabase.setFileInProcess(false);

                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Task removed"));
            }
        } finally {
            // This runs in finally, so the service stops even if the cleanup throws.
            stopSelf();
        }
    }
}
