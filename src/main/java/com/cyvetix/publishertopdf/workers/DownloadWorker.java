/*
 * Runs DownloadProcessor.processDownloads on WorkManager's worker thread with the application
 * context.
 */
package com.cyvetix.publishertopdf.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyvetix.publishertopdf.jobs.DownloadProcessor;

/**
 * WorkManager counterpart of DownloadFileJob: downloads every finished conversion.
 */
public class DownloadWorker extends Worker {

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        new DownloadProcessor(getApplicationContext()).processDownloads();
        // Success is reported whenever processDownloads returns, whether or not anything was
        // downloaded; an exception instead ends the work as failed.
        return Result.success();
    }
}
