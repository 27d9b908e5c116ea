package com.cyvetix.publishertopdf.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyvetix.publishertopdf.jobs.PollingJob;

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
        return PollingJob.poll(getApplicationContext()) ? Result.retry() : Result.success();
    }
}
