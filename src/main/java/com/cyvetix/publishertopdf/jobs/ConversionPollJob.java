/*
 * Uploads the conversion jobs waiting in the uploading list and moves each one into the processing
 * list, then arranges for their results to be polled. processQueue reloads the uploading and
 * processing lists from AppPreferences on every pass. It skips any job that
 * ConversionUtils.updateConversionStatus reports as handled, and uploads the rest one at a time
 * through ConversionManager. Each outcome is written back to the job and announced to the UI in a
 * broadcast restricted by a permission. While an upload runs, getCurrentIndex and getPendingItems
 * let another thread see which job is in flight. enqueueUpload is static and only schedules the
 * UploadWorker.
 */
package com.cyvetix.publishertopdf.jobs;

import android.content.Context;
import android.content.Intent;

import androidx.work.BackoffPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.cyvetix.publishertopdf.model.ConversionUtils;
import com.cyvetix.publishertopdf.model.TransferState;
import com.cyvetix.publishertopdf.workers.PollingWorker;
import com.cyvetix.publishertopdf.workers.UploadWorker;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.conversion.ConversionManager;
import io.fabric.sdk.android.Fabric;

public class ConversionPollJob {

    /**
     * Set to -1 when no upload is in progress, and to the pending-list index while
     * converter.upload runs. Volatile because onTaskRemoved reads it on another thread.
     */
    private volatile int currentIndex = -1;
    private Context context;
    private AppPreferences database;
    private ConversionManager converter;
    private ArrayList<ConversionJob> pendingItems;
    private ArrayList<ConversionJob> activeItems;
    private ArrayList<ConversionJob> allItems;
    private FirebaseAnalytics analytics;

    /**
     * activeItems is read from the queue only here and is reused by every later processQueue pass,
     * while database and converter are built again on each pass.
     */
    public ConversionPollJob(Context context) {
        this.context = context;
        database = new AppPreferences(this.context);
        activeItems = database.getFilesInQueue();

        converter = new ConversionManager(context);

        // Fabric is set up here because the Answers events logged in processQueue go through it.
        Fabric.with(context, new Crashlytics());
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Needs no instance state. The 500 ms delay and the "upload_worker" tag let other code find or
     * cancel this request by tag.
     */
    public static void enqueueUpload() {
        OneTimeWorkRequest uploadWork = new OneTimeWorkRequest.Builder(UploadWorker.class)
            .setInitialDelay(500, TimeUnit.MILLISECONDS)
            .addTag("upload_worker")
            .build();

        WorkManager.getInstance().enqueue(uploadWork);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** The pass's pending list, which getCurrentIndex indexes. */
    public ArrayList<ConversionJob> getPendingItems() {
        return pendingItems;
    }

    /**
     * An empty uploading list returns at once, so on that path no PollingWorker is enqueued
     * either.
     */
    public void processQueue() {
        database = new AppPreferences(context);
        converter = new ConversionManager(context);
        allItems = database.getProcessingFiles();
        pendingItems = database.getUploadingFiles();
        if (pendingItems.size() == 0)
            return;

        for (int i = 0; i < pendingItems.size(); i++) {
            // The index and both lists go to the helper; a true result means this job needs no
            // upload on this pass.
            if (!ConversionUtils.updateConversionStatus(context, i, pendingItems, activeItems)) {
                TransferState state = TransferState.getInstance(context);
                // Download progress is reset to 0 before each upload, so the UI does not show a
                // stale value from the previous job.
                state.setDownloadProgress(0);

                // Set before the blocking upload and reset to -1 after either outcome branch, so a
                // reader sees a real index only while converter.upload is running.
                currentIndex = i;
                final String pushToken = database.getToken();

                // A null URI fails this item alone, through the upload-failure branch below.
                boolean isOkToUpload = pendingItems.get(i).getFilePath() != null && converter.upload(pendingItems.get(i), pushToken);
                // On success the job gets state 2 and a start time in epoch milliseconds, and is
                // saved before it is moved between lists.
                if (isOkToUpload) {
                    pendingItems.get(i).setState(2);
                    pendingItems.get(i).setStartTime(System.currentTimeMillis());
                    database.updateJob(pendingItems.get(i));
                    // The containsConversion check keeps a job from being added twice to the
                    // processing list when it is already there from an earlier pass.
                    if (!ConversionUtils.containsConversion(allItems, pendingItems.get(i))) {
                        database.addProcessing(pendingItems.get(i));
                    }
                    database.removeUploading(pendingItems.get(i));

                    Intent intent = new Intent("com.cyvetix.publishertopdf.ACTION_REFRESH_UI");
                    intent.putExtra("intent_status", "conversion_start");
                    context.sendBroadcast(intent, "com.cyvetix.publishertopdf.PRIVATE");

                    // Users with neither a subscription nor the all-conversions purchase get a
                    // second broadcast, sent after the general "conversion_start" one.
                    if (!database.isUserSubscribed() && !database.isAllConversionsPurchase()) {
                        Intent slowIntent = new Intent("com.cyvetix.publishertopdf.ACTION_REFRESH_UI");
                        slowIntent.putExtra("intent_status", "slow_conversion_start");
                        context.sendBroadcast(slowIntent, "com.cyvetix.publishertopdf.PRIVATE");
                    }
                } else {
                    // A failed upload gets state 8, leaves the uploading list without entering
                    // processing, and clears the file-in-process flag.
                    pendingItems.get(i).setState(8);
                    database.updateJob(pendingItems.get(i));
                    database.removeUploading(pendingItems.get(i));

                    Intent intent = new Intent("com.cyvetix.publishertopdf.ACTION_REFRESH_UI");
                    intent.putExtra("intent_status", "failed");
                    context.sendBroadcast(intent, "com.cyvetix.publishertopdf.PRIVATE");
                    database.setFileInProcess(false);

                    // A null URI is logged as its own failure reason.
                    if (pendingItems.get(i).getFilePath() == null) {
                        Answers.getInstance().logCustom(
                            new CustomEvent("Conversions").putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "URI null")
                        );
                        analytics.logEvent("A_Conversions", ConversionUtils.buildBundle(
                            "Output", "Fail", "Failure_reason", "URI null"));

                        if (database.isUserSubscribed()) {
                            Answers.getInstance().logCustom(
                                new CustomEvent("Conversions Paid").putCustomAttribute("Output", "Fail")
                                    .putCustomAttribute("Failure reason", "URI null")
                            );
                            analytics.logEvent("A_Conversions_Paid", ConversionUtils.buildBundle(
                                "Output", "Fail", "Failure_reason", "URI null"));
                        }
                    }
                }

                currentIndex = -1;
            }
        }

        // Polling is enqueued only without Play services; with them a push message schedules it.
        if (!database.isPlayServicesAvailable()) {

            // Paying users are polled after 7 s, with linear backoff in 10 s steps (10 s, 20 s, 30
            // s on retries). Everyone else waits 30*60*2*1000 = 3,600,000 ms, which is one hour,
            // with 15 s steps.
            if (database.isUserSubscribed() || database.isAllConversionsPurchase()) {
                OneTimeWorkRequest pollWork = new OneTimeWorkRequest.Builder(PollingWorker.class)
                    .setInitialDelay(7 * 1000, TimeUnit.MILLISECONDS)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                    .addTag("polling")
                    .build();

                WorkManager.getInstance().enqueue(pollWork);

            } else {
                OneTimeWorkRequest pollWork = new OneTimeWorkRequest.Builder(PollingWorker.class)
                    .setInitialDelay(30 * 60 * 2 * 1000, TimeUnit.MILLISECONDS)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 15000, TimeUnit.MILLISECONDS)
                    .addTag("polling")
                    .build();

                WorkManager.getInstance().enqueue(pollWork);
            }
        }
    }
}
