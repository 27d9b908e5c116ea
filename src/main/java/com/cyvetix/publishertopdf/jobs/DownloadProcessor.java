/*
 * Downloads the finished conversion files listed in AppPreferences one at a time, then records
 * each outcome on the matching queue entry and announces it. The constructor takes a snapshot of
 * both the downloading list and the queue. processDownloads walks the downloading list and calls
 * ConversionManager.downloadFile for each file still queued. It passes the result to
 * handleDownloadResult, which also sets the request code the notification methods then use.
 * Notifications are not posted here but sent as ordered broadcasts under the app's private
 * permission, and each outcome is logged to Answers and Firebase Analytics.
 */
package com.cyvetix.publishertopdf.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.conversion.ConversionManager;
import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.activities.MainActivity;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.cyvetix.publishertopdf.model.ConversionUtils;
import com.cyvetix.publishertopdf.model.TransferState;
import com.cyvetix.publishertopdf.workers.DownloadWorker;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class DownloadProcessor {

    private FirebaseAnalytics analytics;

    private ArrayList<ConversionJob> jobs;
    private ArrayList<ConversionJob> pendingJobs;
    private ConversionManager transferHelper;
    private Context context;

    private AppPreferences jobDatabase;
    /**
     * Position of the last queue entry matched in handleDownloadResult, sent as the notification
     * request code; it keeps its previous value, 0 at first, when no entry matches.
     */
    private int notificationIndex;

    /**
     * Index into jobs of the file now downloading, or -1 when no download is running.
     */
    private volatile int activeIndex = -1;

    public DownloadProcessor(Context context) {

        this.context = context;
        this.jobDatabase = new AppPreferences(this.context);
        // Both lists are read once here; later changes in AppPreferences are seen only through the
        // fresh queue read inside the loop.
        this.jobs = jobDatabase.getDownloadingFiles();
        this.pendingJobs = jobDatabase.getFilesInQueue();
        this.transferHelper = new ConversionManager(this.context);

        // Crashlytics must be set up through Fabric before the Crashlytics.log calls in the loop.
        Fabric.with(context, new Crashlytics());
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public void processDownloads() {
        if (jobs.size() == 0) {
            return;
        }

        for (int i = 0; i < jobs.size(); i++) {
            // Each file starts with progress reset to 0 and a "0" broadcast tagged with its job
            // id, so progress listeners restart for the new file.
            TransferState.getInstance(context).setDownloadProgress(0);
            Intent progressIntent = new Intent("com.cyvetix.publishertopdf.ACTION_DOWNLOAD_PROGRESS");
            progressIntent.putExtra("progress_status_download", "0");
            progressIntent.putExtra("progress_job_id", jobs.get(i).getJobId());
            context.sendBroadcast(progressIntent, "com.cyvetix.publishertopdf.PRIVATE");

            // On API 23 and up, a denied storage permission skips the file: only a toast is shown,
            // and nothing is removed from the downloading list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                //show toast on UI thread
                Handler handler = new Handler(context.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.permission_denied_download), Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                boolean jobStillInQueue = false;
                //check if file has been removed from queue
                ArrayList<ConversionJob> queue = jobDatabase.getFilesInQueue();
                for (int j = 0; j < queue.size(); j++) {
                    if (jobs.get(i).getJobId().equals(queue.get(j).getJobId())) {
                        jobStillInQueue = true;
                    }
                }
                if (!jobStillInQueue) {
                    //file removed from queue, so save it without downloading
                    jobDatabase.removeDownloading(jobs.get(i));
                } else {
                    Crashlytics.log("DownloadFileService starting download, filename:" + jobs.get(i).getFileName());
                    // activeIndex is set only across the blocking download call, which is the
                    // window in which onTaskRemoved settles the file.
                    activeIndex = i;
                    boolean fileSucceeded = transferHelper.downloadFile(jobs.get(i));
                    activeIndex = -1;
                    Crashlytics.log("DownloadFileService download of: " + jobs.get(i).getFileName() + " | status: " +  String.valueOf(fileSucceeded));

                    // The queue entry is updated before any notification is built, because
                    // handleDownloadResult sets the notificationIndex those methods send.
                    handleDownloadResult(fileSucceeded, i);

                    if (fileSucceeded) {
                        sendSuccessNotification(i);

                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Success"));
                        analytics.logEvent("A_Conversions", ConversionUtils.buildBundle("Output", "Success", null, null));

                        // For a subscribed user, paid events are logged in addition to the general
                        // ones.
                        if (jobDatabase.isUserSubscribed()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                            .putCustomAttribute("Output", "Success"));
                            analytics.logEvent("A_Conversions_Paid", ConversionUtils.buildBundle("Output", "Success", null, null));
                        }
                    } else {
                        sendFailureNotification(i);

                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "Download"));
                        analytics.logEvent("A_Conversions", ConversionUtils.buildBundle("Output", "Fail", "Failure_reason", "Download"));

                        if (jobDatabase.isUserSubscribed()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                                    .putCustomAttribute("Output", "Fail")
                                    .putCustomAttribute("Failure reason", "Download"));
                            analytics.logEvent("A_Conversions_Paid", ConversionUtils.buildBundle("Output", "Fail", "Failure_reason", "Download"));
                        }
                    }
                }
            }
            //mark that it is finished
            jobDatabase.setFileInProcess(false);
        }
    }

    /**
     * Updates the constructor's queue snapshot rather than a fresh read, and saves the matching
     * entry through updateJob. For example, if the downloaded file matches queue position 2, that
     * entry is saved and notificationIndex becomes 2. The file is removed from the downloading
     * list whether or not a match was found.
     */
    private void handleDownloadResult(boolean fileSucceeded, int i) {
        //update status of the corresponding request in queue and copy the result data of the downloaded file to it
        for (int j = 0; j < pendingJobs.size(); j++) {
            if (pendingJobs.get(j).getJobId().equals(jobs.get(i).getJobId())) {
                // Success copies result data and sets status 4 only when TransferState does not mark
                // the download canceled; otherwise the record gets failure status 9.
                if (fileSucceeded && !TransferState.getInstance(context).isDownloadCanceled()) {
                    pendingJobs.get(j).setState(4);
                    pendingJobs.get(j).setDate(jobs.get(i).getDate());
                    pendingJobs.get(j).setFileSize(jobs.get(i).getFileSize());
                    pendingJobs.get(j).setFilePath(jobs.get(i).getFilePath());
                } else {
                    pendingJobs.get(j).setState(9);
                }

                //remove corresponding job that is in queue database
                jobDatabase.updateJob(pendingJobs.get(j));

                notificationIndex = j;
                // Only the first queue entry with this job id is updated.
                break;
            }
        }

        jobDatabase.removeDownloading(jobs.get(i));
    }

    /**
     * Schedules DownloadWorker once through WorkManager after a 500 ms delay; the
     * "download_worker" tag lets the work be queried or cancelled by tag.
     */
    public void enqueueDownloadWorker() {

        OneTimeWorkRequest downloadWork =
                new OneTimeWorkRequest.Builder(DownloadWorker.class)
                        .setInitialDelay(500, TimeUnit.MILLISECONDS)
                        .addTag("download_worker")
                        .build();

        WorkManager.getInstance().enqueue(downloadWork);
    }

    private void sendFailureNotification(int i) {
        //create notification for failed file and broadcast it
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Conversions").setSmallIcon(R.drawable.ic_ticket_error_outline)
                .setColor(context.getResources().getColor(R.color.red))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_publisher_top_round))
                .setTicker(context.getString(R.string.download_failed_c))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS).setContentTitle(context.getString(R.string.download_failed_c))
                .setContentText(jobs.get(i).getFileName() + " " + context.getString(R.string.failed_to_download)).setContentIntent(contentIntent).setAutoCancel(true);

        Crashlytics.log("DownloadFileService send notification for failed download, filename" + jobs.get(i).getFileName());
        broadcastFailedNotification(notificationIndex, builder.build());
    }

    private void sendSuccessNotification(int i) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("SUCCESSFUL_NOTIFICATION", true);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Conversions")
                .setSmallIcon(R.drawable.ic_done_white)
                .setColor(context.getResources().getColor(R.color.light_green))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_publisher_top_round))
                .setTicker(context.getString(R.string.conversion_complete))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS).setContentTitle(context.getString(R.string.conversion_complete))
                .setContentText(jobs.get(i).getFileName() + " " + context.getString(R.string.is_ready)).setContentIntent(contentIntent).setAutoCancel(true);

        Crashlytics.log("DownloadFileService send notification for successful download, filename" + jobs.get(i).getFileName());
        broadcastNotification(notificationIndex, builder.build());
    }

    private void broadcastNotification(int notificationRequestId, Notification notification) {
        // Only receivers holding the app's PRIVATE permission get this ordered broadcast, which
        // starts with RESULT_OK; REQUEST_CODE carries the queue position.
        Intent notyIntent = new Intent("com.cyvetix.publishertopdf.ACTION_SHOW_NOTIFICATION");
        notyIntent.putExtra("REQUEST_CODE", notificationRequestId);
        notyIntent.putExtra("NOTIFICATION", notification);
        context.sendOrderedBroadcast(notyIntent, "com.cyvetix.publishertopdf.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * The only difference from broadcastNotification is the "intent_status" extra set to "failed".
     */
    private void broadcastFailedNotification(int notificationRequestId, Notification notification) {
        Intent notyIntent = new Intent("com.cyvetix.publishertopdf.ACTION_SHOW_NOTIFICATION");
        notyIntent.putExtra("REQUEST_CODE", notificationRequestId);
        notyIntent.putExtra("NOTIFICATION", notification);
        notyIntent.putExtra("intent_status", "failed");
        context.sendOrderedBroadcast(notyIntent, "com.cyvetix.publishertopdf.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Read from onTaskRemoved on another thread; the field is volatile, so that thread sees the
     * current value.
     */
    public int getActiveIndex() {
        return this.activeIndex;
    }

    /** The finished files being downloaded, which getActiveIndex indexes. */
    public ArrayList<ConversionJob> getJobs() {
        return jobs;
    }
}
