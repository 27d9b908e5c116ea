/*
 * Acts on the server's outcome for one conversion job, which each public method names by its index
 * in items, a snapshot of the processing list. A success builds an output file name from the
 * source name and the target extension, moves the job from processing to downloading, and enqueues
 * a DownloadWorker. A failure, a stuck job or a missing output name goes another way. That path
 * sets state 5, drops the job from processing, clears the file-in-process flag and sends a failure
 * notification through an ordered broadcast. Each path logs matching events to both Answers and
 * Firebase Analytics, with "Paid" copies for subscribed users. removeIfCancelled and
 * scheduleOnePoll support the polling job that calls these handlers.
 */
package com.cyvetix.publishertopdf.jobs;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.activities.MainActivity;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionUtils;
import com.cyvetix.publishertopdf.workers.DownloadWorker;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import app.conversion.ConversionManager;
import io.fabric.sdk.android.Fabric;

public class ConversionResultHandler {

    /**
     * Loaded once in the constructor from getProcessingFiles(); it stays that snapshot until setItems
     * replaces it, so later database changes are not seen here.
     */
    private ArrayList<com.cyvetix.publishertopdf.model.ConversionJob> items;
    private Context context;
    /**
     * Kept once per handler; each success builds from it a new request, with its own work id.
     */
    private OneTimeWorkRequest.Builder downloadRequest = new OneTimeWorkRequest.Builder(DownloadWorker.class).addTag("downloader");
    private FirebaseAnalytics analytics;
    private AppPreferences database;

    /**
     * The processing list is read once here, so any id passed to the handlers must be an index
     * into that snapshot, or into the list given to setItems later.
     */
    public ConversionResultHandler(Context context) {
        this.context = context;
        database = new AppPreferences(this.context);
        items = database.getProcessingFiles();
        // Fabric is set up before any Answers event is logged by the handlers.
        Fabric.with(context, new Crashlytics());
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * The id is used twice: as the index into items and as the request code of the failure
     * notification broadcast.
     */
    public void onConversionFailed(int id) {
        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every failure notification share one
        // PendingIntent that opens MainActivity, updated in place each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Built on the "Conversions" channel, and the text is the job's file name followed by the
        // failed-to-convert string.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Conversions").setSmallIcon(R.drawable.large)
            .setColor(context.getResources().getColor(R.color.red))
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.file))
            .setTicker(context.getString(R.string.conversion_failed_c))
            .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE
                | NotificationCompat.DEFAULT_LIGHTS)
            .setContentTitle(context.getString(R.string.conversion_failed_c))
            .setContentText(items.get(id).getFileName() + " " + context.getString(R.string.failed_to_convert))
            .setContentIntent(pendingIntent).setAutoCancel(true);

        sendFailureNotification(id, builder.build());

        // The job is taken out of processing before the updated state 5 is saved, and the
        // in-process flag is cleared so another file can be started.
        items.get(id).setState(5);
        database.removeProcessing(items.get(id));
        database.updateJob(items.get(id));
        database.setFileInProcess(false);

        // Two events go to each backend: one with the failure reason "Conversion", and one
        // recording the server output as "Fail".
        Answers.getInstance().logCustom(new CustomEvent("Conversions")
            .putCustomAttribute("Output", "Fail")
            .putCustomAttribute("Failure reason", "Conversion"));
        analytics.logEvent("A_Conversions", ConversionUtils.buildBundle(
            "Output", "Fail", "Failure_reason", "Conversion"));


        Answers.getInstance().logCustom(new CustomEvent("Conversions")
            .putCustomAttribute("Server output", "Fail"));
        analytics.logEvent("A_Conversions", ConversionUtils.buildBundle(
            "Server_Output", "Fail", null, null));


        if (database.isUserSubscribed()) {
            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                .putCustomAttribute("Output", "Fail")
                .putCustomAttribute("Failure reason", "Conversion"));
            analytics.logEvent("A_Conversions_Paid", ConversionUtils.buildBundle(
                "Output", "Fail", "Failure_reason", "Conversion"));

            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                .putCustomAttribute("Server output", "Fail"));
            analytics.logEvent("A_Conversions_Paid", ConversionUtils.buildBundle(
                "Server_Output", "Fail", null, null));
        }

    }

    /**
     * The server success is logged before the output name is built, so it is counted even when the
     * job later fails for storage reasons. On Android M and later the WRITE_EXTERNAL_STORAGE
     * runtime permission must be granted. Below M the same steps run without that check.
     */
    public void onConversionSucceeded(int id) {
        String downloadedFileName;
        Answers.getInstance().logCustom(new CustomEvent("Conversions")
            .putCustomAttribute("Server output", "Success"));
        analytics.logEvent("A_Conversions", ConversionUtils.buildBundle(
            "Server_Output", "Success", null, null));


        if (database.isUserSubscribed()) {
            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                .putCustomAttribute("Server output", "Success"));

            analytics.logEvent("A_Conversions_Paid", ConversionUtils.buildBundle(
                "Server_Output", "Success", null, null));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED) {
                // Only the text after the last dot is stripped. For example "archive.v2.pub"
                // becomes "archive.v2", and with an extension of ".pdf" it becomes
                // "archive.v2.pdf". A name with no dot is kept whole.
                if (items.get(id).getFileName().contains(".")) {
                    downloadedFileName = items.get(id).getFileName()
                        .substring(0, items.get(id).getFileName().lastIndexOf('.'));
                } else {
                    downloadedFileName = items.get(id).getFileName();
                }

                downloadedFileName += ConversionManager.getFileExtension(items.get(id));
                // The helper may return null. Null takes the else branch, which fails the job with
                // the reason "Storage not available".
                downloadedFileName = ConversionUtils.buildUniqueFileName(downloadedFileName, items.get(id), context);

                if (downloadedFileName != null) {
                    // File path and display name both become the new output name, and state 3 is
                    // set before the job is saved.
                    items.get(id).setFilePath(downloadedFileName);
                    items.get(id).setDisplayName(downloadedFileName);
                    items.get(id).setState(3);

                    long currentTime = System.currentTimeMillis();
                    // The start time is read from the job's copy in the queue, found by job id.
                    // The elapsed time is logged in whole seconds: 95,400 ms becomes 95 because of
                    // integer division. If no job with that id is found, no time is logged and no
                    // completion time is set.
                    com.cyvetix.publishertopdf.model.ConversionJob conversionJob = ConversionUtils.findConversionByKey(
                        items.get(id).getJobId(),
                        database.getFilesInQueue()
                    );
                    if (conversionJob != null) {
                        Answers.getInstance().logCustom(new CustomEvent("Time frames")
                            .putCustomAttribute("Conversion time",
                                ((currentTime - conversionJob.getStartTime()) / 1000)));
                        Bundle bundle = new Bundle();
                        bundle.putLong("Conversion_time", (currentTime - conversionJob.getStartTime()) / 1000);
                        analytics.logEvent("A_Time_Frames", bundle);

                        items.get(id).setCompletedTime(System.currentTimeMillis());
                    }
                    // The job is saved, moved from processing to downloading, and the UI
                    // refreshed, all before the download request is enqueued last.
                    database.updateJob(items.get(id));
                    database.removeProcessing(items.get(id));
                    database.addDownloading(items.get(id));

                    Crashlytics.log("PollService converted file:" + items.get(id).getFileName());

                    Intent intent = new Intent("com.cyvetix.publishertopdf.ACTION_REFRESH_UI");
                    context.sendBroadcast(intent, "com.cyvetix.publishertopdf.PRIVATE");

                    // Each build gives a new request with its own work id under the shared
                    // "downloader" tag.
                    WorkManager.getInstance().enqueue(downloadRequest.build());
                } else {
                    // The Toast is posted to the main looper so this handler can run on a
                    // background thread.
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context,
                                context.getString(R.string.permission_denied),
                                Toast.LENGTH_LONG).show();
                        }
                    });

                    // Uses the shared failure notification from ConversionUtils and the same state
                    // 5 clean-up as onConversionFailed.
                    sendFailureNotification(id, ConversionUtils.buildFailureNotification(
                        context,
                        items.get(id).getFileName(),
                        context.getString(R.string.failed_to_convert)
                    ));

                    items.get(id).setState(5);
                    database.removeProcessing(items.get(id));
                    database.updateJob(items.get(id));
                    database.setFileInProcess(false);

                    Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Storage not available"));
                    analytics.logEvent("A_Conversions", ConversionUtils.buildBundle(
                        "Output", "Fail", "Failure_reason", "Storage not available"));

                    if (database.isUserSubscribed()) {
                        Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Output", "Fail")
                            .putCustomAttribute("Failure reason", "Storage not available"));
                        analytics.logEvent("A_Conversions_Paid", ConversionUtils.buildBundle(
                            "Output", "Fail", "Failure_reason", "Storage not available"));
                    }
                }
            } else {
                // Reached when the storage permission is denied. The job fails the same way but is
                // logged with the reason "Storage permission".
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                    }
                });
                sendFailureNotification(id, ConversionUtils.buildFailureNotification(
                    context,
                    items.get(id).getFileName(),
                    context.getString(R.string.failed_to_convert)
                ));
                items.get(id).setState(5);
                database.removeProcessing(items.get(id));
                database.updateJob(items.get(id));
                database.setFileInProcess(false);

                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "Storage permission"));
                analytics.logEvent("A_Conversions", ConversionUtils.buildBundle(
                    "Output", "Fail", "Failure_reason", "Storage permission"));

                if (database.isUserSubscribed()) {
                    Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Storage permission"));
                    analytics.logEvent("A_Conversions_Paid", ConversionUtils.buildBundle(
                        "Output", "Fail", "Failure_reason", "Storage permission"));
                }
            }
        } else {
            // Below M no runtime permission check is needed, and the steps match the permitted
            // branch above.
            if (items.get(id).getFileName().contains(".")) {
                downloadedFileName = items.get(id).getFileName()
                    .substring(0, items.get(id).getFileName().lastIndexOf('.'));

            } else {
                downloadedFileName = items.get(id).getFileName();
            }

            downloadedFileName += ConversionManager.getFileExtension(items.get(id));
            downloadedFileName = ConversionUtils.buildUniqueFileName(downloadedFileName, items.get(id), context);

            if (downloadedFileName != null) {
                items.get(id).setFilePath(downloadedFileName);
                items.get(id).setDisplayName(downloadedFileName);
                items.get(id).setState(3);

                long currentTime = System.currentTimeMillis();
                com.cyvetix.publishertopdf.model.ConversionJob conversionJob = ConversionUtils.findConversionByKey
                    (items.get(id).getJobId(), database.getFilesInQueue());

                if (conversionJob != null) {
                    Answers.getInstance().logCustom(new CustomEvent("Time frames")
                        .putCustomAttribute("Conversion time",
                            ((currentTime - conversionJob.getStartTime()) / 1000)));
                    Bundle bundle = new Bundle();
                    bundle.putLong("Conversion_time", (currentTime - conversionJob.getStartTime()) / 1000);
                    analytics.logEvent("A_Time_Frames", bundle);

                    items.get(id).setCompletedTime(System.currentTimeMillis());
                }
                database.updateJob(items.get(id));
                database.removeProcessing(items.get(id));
                database.addDownloading(items.get(id));

                Crashlytics.log("PollService converted file:" + items.get(id).getFileName());

                Intent intent = new Intent("com.cyvetix.publishertopdf.ACTION_REFRESH_UI");
                context.sendBroadcast(intent, "com.cyvetix.publishertopdf.PRIVATE");

                WorkManager.getInstance().enqueue(downloadRequest.build());
            } else {
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                    }
                });
                sendFailureNotification(id, ConversionUtils.buildFailureNotification(
                    context,
                    items.get(id).getFileName(),
                    context.getString(R.string.failed_to_convert)
                ));
                items.get(id).setState(5);
                database.removeProcessing(items.get(id));
                database.updateJob(items.get(id));
                database.setFileInProcess(false);

                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "Storage not available"));
                analytics.logEvent("A_Conversions", ConversionUtils.buildBundle(
                    "Output", "Fail", "Failure_reason", "Storage not available"));

                if (database.isUserSubscribed()) {
                    Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Storage not available"));
                    analytics.logEvent("A_Conversions_Paid", ConversionUtils.buildBundle(
                        "Output", "Fail", "Failure_reason", "Storage not available"));
                }
            }
        }
    }

    /**
     * Fails the job like onConversionFailed but without the server-output events. It then cancels
     * all work tagged "polling", the tag ConversionPollJob gives its PollingWorker requests. It
     * also logs whether the user is paying or free.
     */
    public void onConversionStuck(int id) {
        sendFailureNotification(id, ConversionUtils.buildFailureNotification(
            context,
            items.get(id).getFileName(),
            context.getString(R.string.failed_to_convert)
        ));

        items.get(id).setState(5);
        database.removeProcessing(items.get(id));
        database.updateJob(items.get(id));
        database.setFileInProcess(false);

        WorkManager.getInstance().cancelAllWorkByTag("polling");

        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail")
            .putCustomAttribute("Failure reason", "Conversion stuck"));
        analytics.logEvent("A_Conversions", ConversionUtils.buildBundle(
            "Output", "Fail", "Failure_reason", "Conversion stuck"));

        if (database.isUserSubscribed()) {
            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Paying"));
            analytics.logEvent("A_Conversions", ConversionUtils.buildBundle("Users", "Paying", null, null));

            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Output", "Fail")
                .putCustomAttribute("Failure reason", "Conversion stuck"));
            analytics.logEvent("A_Conversions_Paid", ConversionUtils.buildBundle(
                "Output", "Fail", "Failure_reason", "Conversion stuck"));

        } else {
            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Free"));
            analytics.logEvent("A_Conversions", ConversionUtils.buildBundle("Users", "Free", null, null));
        }
    }

    /**
     * Compares the job's id with every entry of the active queue. The loop does not stop at the
     * first match, so if any matching entry has state 7 the job counts as cancelled. A cancelled
     * job is removed from processing only: its stored state and the in-process flag are left
     * unchanged. The caller gets true so it can skip the job.
     */
    public boolean removeIfCancelled(int id) {
        ArrayList<com.cyvetix.publishertopdf.model.ConversionJob> queue = database.getFilesInQueue();

        boolean isCancelled = false;
        boolean isInDatabase = false;
        for (int i = 0; i < queue.size(); i++) {
            if (items.get(id).getJobId().equals(queue.get(i).getJobId())) {
                isInDatabase = true;
                if (queue.get(i).getState() == 7) {
                    isCancelled = true;
                }
            }
        }

        // A job missing from the active list counts as cancelled as well
        if (!isInDatabase)
            isCancelled = true;

        if (isCancelled) {
            database.removeProcessing(items.get(id));
            return true;
        }

        return false;
    }

    /**
     * The ordered broadcast is limited to holders of the private permission and starts with
     * RESULT_OK. Its receivers run one at a time, so one of them can change the result or abort it
     * before later ones see it. The id travels as REQUEST_CODE.
     */
    private void sendFailureNotification(int id, Notification notification) {
        Intent intent = new Intent("com.cyvetix.publishertopdf.ACTION_SHOW_NOTIFICATION");
        intent.putExtra("REQUEST_CODE", id);
        intent.putExtra("NOTIFICATION", notification);
        intent.putExtra("intent_status", "failed");
        context.sendOrderedBroadcast(intent, "com.cyvetix.publishertopdf.PRIVATE",
            null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Job id 1 is fixed, so a new call replaces any OnePollJob still pending under that id. The
     * job needs no network, runs between 0.5 s and 1 s later, and is persisted across reboots. A
     * null scheduler means nothing is scheduled.
     */
    public static void scheduleOnePoll(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        JobInfo info = new JobInfo.Builder(1, new ComponentName(context, OnePollJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
            .setMinimumLatency(500)
            .setOverrideDeadline(1000)
            .setPersisted(true)
            .build();

        if (scheduler != null) {
            scheduler.schedule(info);
        }
    }

    /**
     * Replaces the snapshot, so every id passed after this call indexes the new list.
     */
    public void setItems(ArrayList<com.cyvetix.publishertopdf.model.ConversionJob> items) {
        this.items = items;
    }
}
