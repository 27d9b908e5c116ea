package com.cyvetix.publishertopdf.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyvetix.publishertopdf.jobs.ConversionPollJob;

/**
 * WorkManager counterpart of UploadingJob: uploads the pending jobs, then ConversionPollJob
 * enqueues the polling worker.
 */
public class UploadWorker extends Worker {

    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        new ConversionPollJob(getApplicationContext()).processQueue();
        return Result.success();
    }
}
