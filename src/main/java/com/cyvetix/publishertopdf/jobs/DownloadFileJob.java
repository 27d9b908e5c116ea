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
 * Downloads finished conversions on a worker thread and, if the app task is removed mid-download,
 * marks the active record failed.
 */
public class DownloadFileJob extends JobService {

    DownloadProcessor downloadProcessor;

    @Override
    public boolean onStartJob(final JobParameters params) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadProcessor = new DownloadProcessor(DownloadFileJob.this);
                downloadProcessor.processDownloads();
                jobFinished(params, false);
            }
        }).start();

        // True keeps the job alive until the worker thread calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            // Throws NullPointerException if the task is removed before the worker thread has
            // created downloadProcessor; the finally still stops the service.
            if (downloadProcessor.getActiveIndex() != -1) {
                AppPreferences jobDatabase = new AppPreferences(this);
                // The index points into a fresh read of finished files, so it only matches the
                // processor's list if the stored order is unchanged.
                ArrayList<ConversionJob> jobs = jobDatabase.getFinishedFiles();

                // Status 9 is the same value DownloadProcessor gives a failed download; the record
                // is deleted then saved again to store it.
                jobs.get(downloadProcessor.getActiveIndex()).setState(9);
                jobDatabase.deleteFileRecord(jobs.get(downloadProcessor.getActiveIndex()));
                jobDatabase.saveFile(jobs.get(downloadProcessor.getActiveIndex()));
                jobDatabase.setFileInProcess(false);

                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Task removed"));
            }
        } finally {
            //stop service
            stopSelf();
        }
    }
}
