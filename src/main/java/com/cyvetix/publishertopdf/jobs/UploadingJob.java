package com.cyvetix.publishertopdf.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;

/**
 * Processes the upload queue on a worker thread and, if the app task is removed mid-upload, drops
 * the current record.
 */
public class UploadingJob extends JobService {

    ConversionPollJob uploadProcessor;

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

        // Returns false while the thread still runs, so the scheduler may treat the job as done
        // before jobFinished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            // Throws NullPointerException if the task is removed before the worker thread created
            // uploadProcessor; stopSelf still runs.
            if (uploadProcessor.getCurrentIndex() != -1) {
                AppPreferences jobDatabase = new AppPreferences(this);
                ArrayList<ConversionJob> jobs = jobDatabase.getOldFiles();
                // Status 8 marks the record before it is removed; unlike the download case the
                // record is deleted, not saved again.
                jobs.get(uploadProcessor.getCurrentIndex()).setState(8);
                jobDatabase.deleteFileRecord(jobs.get(uploadProcessor.getCurrentIndex()));
                jobDatabase.deleteFile(jobs.get(uploadProcessor.getCurrentIndex()));
                jobDatabase.setFileInProcess(false);

                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Task removed"));
            }
        } finally {
            stopSelf();
        }
    }
}
