/*
 * Runs the pending downloads on a background thread through a DownloadProcessor. If the user
 * removes the app's task mid-download, it settles the file being fetched. The processor reference
 * is shared: the worker thread sets it, and onTaskRemoved on the main thread reads its active
 * index and job list.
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

public class DownloadFileJob extends JobService {

    volatile DownloadProcessor downloadProcessor;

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

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            // The index is read once, as the worker thread resets it when the download ends.
            int index = downloadProcessor == null ? -1 : downloadProcessor.getActiveIndex();
            if (index != -1) {
                AppPreferences jobDatabase = new AppPreferences(this);
                // The processor's own list: a fresh read of finished files has lost the ones
                // already downloaded.
                ArrayList<ConversionJob> jobs = downloadProcessor.getJobs();

                // The active file is given state 9 and saved, then dropped from the downloading
                // list, and the in-process flag is cleared, so no record stays marked as
                // downloading.
                jobs.get(index).setState(9);
                jobDatabase.updateJob(jobs.get(index));
                jobDatabase.removeDownloading(jobs.get(index));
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
