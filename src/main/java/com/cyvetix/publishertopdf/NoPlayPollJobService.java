/*
 * Polls the conversion server from a scheduled job for each file still recorded as in process, and
 * moves each one to its next state. onStartJob hands the job parameters to an AsyncTask, whose
 * doInBackground loads the processing list from PersistantStorage, asks SoapHelper for the status
 * of the whole list in one call, and then drops, fails or promotes each item. Finished conversions
 * are renamed, moved from the processing store to the downloading store and handed to
 * DownloadFileService. Failed and stuck runs are marked FAILED and announced through a
 * permission-protected ordered broadcast that carries a built Notification. The task reports
 * completion with jobFinished, asking to be rescheduled whenever the processing list was non-empty
 * at the start of the run, and not when it was empty.
 */
package com.cyvetix.publishertopdf;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * Lint is told the class runs only on API 21 or later, the level at which JobService and
 * JobParameters appeared.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NoPlayPollJobService extends JobService {

    /**
     * Action of the ordered broadcast sent by showBackgroundNotification; only receivers holding
     * PERM_PRIVATE are delivered it.
     */
    public static final String ACTION_SHOW_NOTIFICATION =
            "com.cyvetix.publishertopdf.ACTION_SHOW_NOTIFICATION";

    /**
     * Action broadcast after an item has been moved to the downloading store, so receivers holding
     * PERM_PRIVATE can reload what they show.
     */
    public static final String ACTION_REFRESH_UI =
            "com.cyvetix.publishertopdf.ACTION_REFRESH_UI";

    /**
     * Action for the "connection required" notice, kept apart from ACTION_SHOW_NOTIFICATION so it
     * can be handled separately from conversion results.
     */
    public static final String ACTION_SHOW_NETWORK_NOTIFICATION = "com.cyvetix.publishertopdf.ACTION_SHOW_NETWORK_NOTIFICATION";

    /**
     * Passed as the receiver permission on every broadcast sent here; only receivers holding it
     * get these intents, which carry Notification objects.
     */
    public static final String PERM_PRIVATE =
            "com.cyvetix.publishertopdf.PRIVATE";

    /**
     * Age of a RUNNING conversion for a subscribed user, in whole minutes since
     * getConversionStartedAt, at which it is treated as stuck and failed; the test is >=, so
     * exactly 61 minutes already counts.
     */
    public static final int CONVERSION_STUCK_CHECK_TIME_PAYING_USER = 61; // in minutes
    /**
     * The same limit for users whose loadSubscribed is false. Minutes are truncated, so a run
     * started 179 min 59 s ago counts as 179 and is failed, while one started 178 min 59 s ago is
     * kept.
     */
    public static final int CONVERSION_STUCK_CHECK_TIME_FREE_USER = 179;  // in minutes

    private static final String TAG = "ConversionApp";

    /**
     * Constant request code for the network notice, unlike conversion notifications, whose request
     * code is the item's index in the processing list.
     */
    private static final int NETWORK_NOTIFICATION_REQUEST_CODE = 11;


   /**
    * Holds the task started by the latest onStartJob; each call replaces it, and nothing in this
    * class reads it afterwards.
    */
   PollTask mPollTask;

    /**
     * Returning true tells the scheduler that the work goes on after this method returns, on the
     * AsyncTask's worker thread. The job stays active until doInBackground calls jobFinished,
     * which it does on each of its exit paths.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        mPollTask = new PollTask();
        mPollTask.execute(jobParameters);
        return true;
    }

    /**
     * Returning false asks the scheduler not to reschedule a job it stops early; the running
     * PollTask is not cancelled here and keeps going.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }


    /**
     * Sends the notification as an ordered broadcast, delivered to PERM_PRIVATE holders one at a
     * time in priority order with an initial result code of RESULT_OK, which each receiver may
     * read or change. The request code and the intent_status "failed" travel as extras; no final
     * result receiver, handler, initial data or initial extras are given.
     */
    void showBackgroundNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        i.putExtra("intent_status","failed");
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null,
                Activity.RESULT_OK, null, null);
    }

    /**
     * The same ordered broadcast as showBackgroundNotification, but under the network action and
     * without the intent_status extra.
     */
    void showNetworkNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NETWORK_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null,
                Activity.RESULT_OK, null, null);
    }

    /**
     * Runs the whole poll off the main thread. The single JobParameters argument is kept so each
     * exit path can call jobFinished with it; no progress is published and nothing is returned.
     */
    private class PollTask extends AsyncTask<JobParameters, Void, Void> {


        @Override
        protected Void doInBackground(JobParameters... params) {
            // Only the first argument is used; onStartJob passes exactly one.
            JobParameters jobParams = params[0];
            // Crashlytics is set up inside the task, before the log call on the next line and the
            // later ones in this run.
            Fabric.with(NoPlayPollJobService.this, new Crashlytics());
            Crashlytics.log("NoPlayPollJobService started");

            // Both helpers are built for each run with the service as context; ps is read and
            // written for every item below.
            PersistantStorage ps = new PersistantStorage(NoPlayPollJobService.this);
            SoapHelper sh = new SoapHelper(NoPlayPollJobService.this);
            // The loop below indexes this list and removes stored entries only through ps calls
            // such as deleteFileItemProcessing.
            ArrayList<FileItem> fileItemsInProcess = ps.loadFileItemsProcessing();
            // An empty list ends the job with jobFinished(..., false), so no retry is requested.
            if (fileItemsInProcess.size() > 0){
                // Status is polled only with a connection; otherwise the branch at the end shows a
                // network notice at most once and asks for a retry.
                if(Utils.isNetworkAvailableAndConnected(getApplicationContext())){
                    // getConversionStatus is read from these same items afterwards. Only when the
                    // returned count equals the list size are the results acted on.
                    int resultList = sh.checkMobileStatutes(fileItemsInProcess);

                    // When the count and the list size differ, no item is touched in this run, yet
                    // jobFinished(..., true) below still requests a retry, so the same items are
                    // polled again later.
                    if (fileItemsInProcess.size() == resultList) {
                        // results are in fileItemsInProcess

                        // process the result of each conversion - failed or completed
                        for (int i = 0; i < fileItemsInProcess.size(); i++) {
                            //first check if the item exist in fileItems or was it deleted!
                            ArrayList<FileItem> currentFileItemsList = ps.loadFileItems();
                            // The stored file list is reloaded for each item, so a delete or
                            // cancel made while the loop runs is seen before the next item is
                            // handled. An item counts as removed unless some stored entry has the
                            // same job ID; a matching entry with status CANCELED sets cancelAll
                            // instead.
                            boolean fileRemovedByUser = true;
                            boolean cancelAll = false;
                            for (int j = 0; j < currentFileItemsList.size(); j++) {
                                if(fileItemsInProcess.get(i).getJobID().equals(currentFileItemsList.get(j).getJobID())){
                                    fileRemovedByUser = false;
                                    if(currentFileItemsList.get(j).getFileStatus() == FileItem.CANCELED){ // canceling
                                    cancelAll = true;
                                }
                                }
                            }
                            if(fileRemovedByUser){
                                cancelAll = true;
                            }
                            // A removed or canceled item is only dropped from the processing
                            // store; no notification, status update or analytics event follows.
                            if(cancelAll){
                                ps.deleteFileItemProcessing(fileItemsInProcess.get(i));
                            } else {
                                // file not removed by user, continue
                                if(fileItemsInProcess.get(i).getConversionStatus().equals("RUNNING")) {
                                /*
                                    This code checks for stuck conversions.
                                    Conversions still running after the time limit are marked as failed.
                                 */
                                    Long timeInMinutes = (System.currentTimeMillis() - fileItemsInProcess.get(i).getConversionStartedAt()) / 1000 / 60;
                                    // Minutes come from integer division: a start 10,859,000 ms
                                    // ago gives 10,859 s, then 180 min, which reaches the free
                                    // limit of 179. A RUNNING item still under its limit is left
                                    // in the processing store and checked again on the next run.
                                    if (!ps.loadSubscribed() && (timeInMinutes >= CONVERSION_STUCK_CHECK_TIME_FREE_USER)) {
                                        Intent notificationIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                        // Request code 0 and an intent with no extras make these
                                        // notifications resolve to one shared PendingIntent, which
                                        // FLAG_UPDATE_CURRENT keeps and refreshes.
                                        PendingIntent notificationPIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        // The loop index is the request code, so two items failing
                                        // in the same run get different codes, while items at the
                                        // same index in later runs reuse them.
                                        final int requestCode = i;
                                        final Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                                .setSmallIcon(R.drawable.notification_icon)
                                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(notificationPIntent)
                                                .setAutoCancel(true)
                                                .build();
                                        showBackgroundNotification(requestCode, notification);
                                        // The failure is written in this order: status FAILED on
                                        // the item, removal from the processing store, an update
                                        // of the stored file entry, and the in-process flag
                                        // cleared. Then the stuck failure is logged, followed by a
                                        // user-type event.
                                        fileItemsInProcess.get(i).setFileStatus(FileItem.FAILED); // failed
                                        ps.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                        ps.updateFileItem(fileItemsInProcess.get(i));
                                        ps.storeFileInProcess(false);
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Conversion stuck"));
                                        // Reports the subscription state as read at this point, as
                                        // a "Conversions" event separate from the failure event.
                                        if (ps.loadSubscribed()) {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Paying"));
                                        } else {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Free"));
                                        }
                                    }
                                    // Counterpart of the check above for paying users, with the
                                    // 61-minute limit; the two conditions exclude each other as
                                    // long as loadSubscribed returns the same value both times.
                                    if (ps.loadSubscribed() && (timeInMinutes >= CONVERSION_STUCK_CHECK_TIME_PAYING_USER)) {
                                        Intent notificationIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                        PendingIntent notificationPIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        final int requestCode = i;
                                        final Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                                .setSmallIcon(R.drawable.notification_icon)
                                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(notificationPIntent)
                                                .setAutoCancel(true)
                                                .build();
                                        showBackgroundNotification(requestCode, notification);
                                        fileItemsInProcess.get(i).setFileStatus(FileItem.FAILED); // failed
                                        ps.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                        ps.updateFileItem(fileItemsInProcess.get(i));
                                        ps.storeFileInProcess(false);
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Conversion stuck"));
                                        if (ps.loadSubscribed()) {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Paying"));
                                        } else {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Free"));
                                        }
                                    }
                                } else if (fileItemsInProcess.get(i).getConversionStatus().equals("FULL") || fileItemsInProcess.get(i).getConversionStatus().equals("TRIAL")) {

                                        // "FULL" and "TRIAL" both count as server success and take
                                        // the same path; which one arrived does not change what
                                        // happens here.
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Server output", "Success"));

                                        // only done if permission granted

                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                            // From Android 6.0 on, WRITE_EXTERNAL_STORAGE is a
                                            // runtime permission and may be missing. Without it
                                            // the item is failed with the reason "Storage
                                            // permission" instead of being downloaded.
                                            int storagePermissionCheck = PackageManager.PERMISSION_DENIED;
                                            storagePermissionCheck = ContextCompat.checkSelfPermission(NoPlayPollJobService.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                            if(storagePermissionCheck == PackageManager.PERMISSION_GRANTED){
                                                // replace file extension

                                                String fileWithOutExtension = fileItemsInProcess.get(i).getFilename().substring(0,fileItemsInProcess.get(i).getFilename().lastIndexOf('.'));
                                                // The name must contain a '.', because only the part
                                                // before the last dot is kept: "report.pub" becomes
                                                // "report" plus the extension SoapHelper gives for
                                                // the item. With no dot, lastIndexOf returns -1 and
                                                // substring throws.
                                                String fileNameWithNewExtension = fileWithOutExtension + SoapHelper.getOutputExtenstion(fileItemsInProcess.get(i));

                                                // checkForNameCollision returns the name to save
                                                // under, or null when there is no usable one, which
                                                // leads to the "Storage not available" failure path.
                                                String filename = Utils.checkForNameCollision(fileNameWithNewExtension, fileItemsInProcess.get(i), NoPlayPollJobService.this);
                                                if(filename != null){
                                                    fileItemsInProcess.get(i).setFilename(filename);
                                                    fileItemsInProcess.get(i).setUrl(fileItemsInProcess.get(i).getUrl());
                                                    // DOWNLOADING marks the item as converted but not
                                                    // yet fetched.
                                                    fileItemsInProcess.get(i).setFileStatus(FileItem.DOWNLOADING); // converted, not downloaded
                                                    long now = System.currentTimeMillis();
                                                    // Conversion time is measured from the stored file
                                                    // entry, not the processing one, and reported in
                                                    // whole seconds: a start 95,400 ms before now logs
                                                    // 95. When no stored entry has this job ID, neither
                                                    // the time event nor setDownloadStartedAt happens.
                                                    FileItem fileItem = Utils.findFileItemByJobIdInArray(fileItemsInProcess.get(i).getJobID(), ps.loadFileItems());
                                                    if(fileItem != null){
                                                        Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute("Conversion time", ((now - fileItem.getConversionStartedAt()) / 1000)));
                                                        fileItemsInProcess.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                                    }
                                                    // The stored entry first takes the new name and
                                                    // status. The item then leaves the processing store
                                                    // and joins the downloading store, all before the UI
                                                    // refresh and before DownloadFileService is started.
                                                    ps.updateFileItem(fileItemsInProcess.get(i));
                                                    ps.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                                    ps.insertFileItemDownloading(fileItemsInProcess.get(i));
                                                    Crashlytics.log("PollService converted file:" + fileItemsInProcess.get(i).getFilename());
                                                    // A plain broadcast limited to PERM_PRIVATE holders,
                                                    // sent after storage is updated so that a refreshed
                                                    // view reads the new state.
                                                    sendBroadcast(new Intent(ACTION_REFRESH_UI), PERM_PRIVATE);
                                                    startService(DownloadFileService.newIntent(NoPlayPollJobService.this)); // download immediately
                                                } else {
                                                    // no usable file name in storage
                                                    Handler mainHandler = new Handler(NoPlayPollJobService.this.getMainLooper());
                                                    // doInBackground runs on a worker thread, so the
                                                    // Toast is posted to the main looper through a
                                                    // Handler; here too it shows the permission_denied
                                                    // text.
                                                    Runnable myRunnable = new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            Toast.makeText(NoPlayPollJobService.this,
                                                                    NoPlayPollJobService.this.getString(R.string.permission_denied),
                                                                    Toast.LENGTH_LONG).show();
                                                        }
                                                    };
                                                    mainHandler.post(myRunnable);
                                                    Intent notificationIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                                    PendingIntent notificationPIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                    final int requestCode = i;
                                                    final Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                            .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                                            .setSmallIcon(R.drawable.notification_icon)
                                                            .setContentTitle(getString(R.string.storage_not_available))
                                                            .setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                            .setContentIntent(notificationPIntent)
                                                            .setAutoCancel(true)
                                                            .build();
                                                    showBackgroundNotification(requestCode, notification);

                                                    // As on the other failure paths, the item is marked
                                                    // FAILED, removed from processing and updated, and
                                                    // the in-process flag is cleared. Only the
                                                    // storage_not_available title and the logged reason
                                                    // "Storage not available" differ.
                                                    fileItemsInProcess.get(i).setFileStatus(FileItem.FAILED); // failed
                                                    ps.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                                    ps.updateFileItem(fileItemsInProcess.get(i));
                                                    ps.storeFileInProcess(false);
                                                    Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Storage not available"));
                                                }
                                            } else {
                                                // permission is denied
                                                Handler mainHandler = new Handler(NoPlayPollJobService.this.getMainLooper());
                                                // The same main-thread Toast as in the no-name case.
                                                // The notification title here joins app_name with
                                                // failed_to_convert, and the logged reason is
                                                // "Storage permission".
                                                Runnable myRunnable = new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        Toast.makeText(NoPlayPollJobService.this,
                                                                NoPlayPollJobService.this.getString(R.string.permission_denied),
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                };
                                                mainHandler.post(myRunnable);
                                                Intent notificationIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                                PendingIntent notificationPIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                final int requestCode = i;
                                                final Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                        .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                                        .setSmallIcon(R.drawable.notification_icon)
                                                        .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.failed_to_convert))
                                                        .setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                        .setContentIntent(notificationPIntent)
                                                        .setAutoCancel(true)
                                                        .build();
                                                showBackgroundNotification(requestCode, notification);

                                                fileItemsInProcess.get(i).setFileStatus(FileItem.FAILED); // failed
                                                ps.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                                ps.updateFileItem(fileItemsInProcess.get(i));
                                                ps.storeFileInProcess(false);
                                                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Storage permission"));
                                            }
                                        } else {
                                            // Below Android 6.0 storage permission is granted at
                                            // install, so the same rename, collision check and
                                            // move to the downloading store run without a
                                            // permission check.
                                            String fileWithOutExtension = fileItemsInProcess.get(i).getFilename().substring(0,fileItemsInProcess.get(i).getFilename().lastIndexOf('.'));

                                            String fileNameWithNewExtension = fileWithOutExtension + SoapHelper.getOutputExtenstion(fileItemsInProcess.get(i));
                                            String filename = Utils.checkForNameCollision(fileNameWithNewExtension, fileItemsInProcess.get(i), NoPlayPollJobService.this);
                                            if(filename != null){
                                                fileItemsInProcess.get(i).setFilename(filename);
                                                fileItemsInProcess.get(i).setUrl(fileItemsInProcess.get(i).getUrl());
                                                fileItemsInProcess.get(i).setFileStatus(FileItem.DOWNLOADING); // converted, not downloaded
                                                long now = System.currentTimeMillis();
                                                FileItem fileItem = Utils.findFileItemByJobIdInArray(fileItemsInProcess.get(i).getJobID(), ps.loadFileItems());
                                                if(fileItem != null){
                                                    Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute("Conversion time", ((now - fileItem.getConversionStartedAt()) / 1000)));
                                                    fileItemsInProcess.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                                }
                                                ps.updateFileItem(fileItemsInProcess.get(i));
                                                ps.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                                ps.insertFileItemDownloading(fileItemsInProcess.get(i));
                                                Crashlytics.log("PollService converted file:" + fileItemsInProcess.get(i).getFilename());
                                                sendBroadcast(new Intent(ACTION_REFRESH_UI), PERM_PRIVATE);
                                                startService(DownloadFileService.newIntent(NoPlayPollJobService.this)); // download immediately
                                            } else {
                                                // no usable file name in storage
                                                Handler mainHandler = new Handler(NoPlayPollJobService.this.getMainLooper());
                                                // Posting to the main looper lets this worker-thread
                                                // code show a Toast, with the same text as the other
                                                // failure paths.
                                                Runnable myRunnable = new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        Toast.makeText(NoPlayPollJobService.this,
                                                                NoPlayPollJobService.this.getString(R.string.permission_denied),
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                };
                                                mainHandler.post(myRunnable);
                                                Intent notificationIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                                PendingIntent notificationPIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                final int requestCode = i;
                                                final Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                        .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                                        .setSmallIcon(R.drawable.notification_icon)
                                                        .setContentTitle(getString(R.string.storage_not_available))
                                                        .setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                        .setContentIntent(notificationPIntent)
                                                        .setAutoCancel(true)
                                                        .build();
                                                // The same failure handling as the no-name case for
                                                // Android 6.0 and later, with the reason "Storage
                                                // not available".
                                                showBackgroundNotification(requestCode, notification);
                                                fileItemsInProcess.get(i).setFileStatus(FileItem.FAILED); // failed
                                                ps.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                                ps.updateFileItem(fileItemsInProcess.get(i));
                                                ps.storeFileInProcess(false);
                                                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Storage not available"));
                                            }
                                        }
                                } else if (fileItemsInProcess.get(i).getConversionStatus().equals("FAILED")) {
                                    // A failure reported by the server is announced and recorded
                                    // like a stuck conversion, but it logs two events: the reason
                                    // "Conversion" and a separate "Server output" Fail, matching
                                    // the "Server output" Success on the FULL/TRIAL path. A status
                                    // string that matches none of these branches leaves the item
                                    // in the processing store.
                                    Intent notificationIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                    PendingIntent notificationPIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    final int requestCode = i;
                                    final Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                            .setContentIntent(notificationPIntent)
                                            .setAutoCancel(true)
                                            .build();
                                    showBackgroundNotification(requestCode, notification);
                                    fileItemsInProcess.get(i).setFileStatus(FileItem.FAILED); // failed
                                    ps.deleteFileItemProcessing(fileItemsInProcess.get(i));
                                    ps.updateFileItem(fileItemsInProcess.get(i));
                                    ps.storeFileInProcess(false);
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Conversion"));
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Server output", "Fail"));

                                }
                            }
                        }
                    }
                    // Reached after every outcome while the network is up, including a count
                    // mismatch. Asking for a reschedule lets later runs handle items still
                    // RUNNING; once the processing list is empty, a run ends with false instead.
                    jobFinished(jobParams, true);
                } else {
                    // network not available
                    if(!ps.loadNetworkNotificationShown()){
                        // loadNetworkNotificationShown guards this block, and the flag is stored
                        // as true right after sending, so repeated offline runs send the notice
                        // once; nothing in this class clears the flag.
                        Intent notificationIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                        // The extra is set on the intent that a tap on the notice launches.
                        notificationIntent.putExtra("NETWORK_NOTIFICATION", true);
                        PendingIntent notificationPIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // A fixed code rather than a loop index, since this notice concerns the
                        // connection, not an item.
                        final int requestCode = NETWORK_NOTIFICATION_REQUEST_CODE;
                        final Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                .setTicker(getString(R.string.connection_required))
                                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setTicker(getString(R.string.connection_required))
                                .setContentTitle(getString(R.string.connection_required))
                                .setContentText(getString(R.string.network_connection_dialog_text))
                                .setContentIntent(notificationPIntent)
                                .setAutoCancel(true)
                                .build();
                        // Sent under ACTION_SHOW_NETWORK_NOTIFICATION without the intent_status
                        // extra; the shown flag is stored only after the send call returns.
                        showNetworkNotification(requestCode, notification);
                        ps.storeNetowrkNotificationShown(true);
                    }

                    // A retry is requested while offline, so the poll runs again under the job's
                    // backoff and the processing items are kept.
                    jobFinished(jobParams, true);
                }
            } else {
                // With nothing to poll, the job ends without a retry and stops recurring through
                // backoff.
                jobFinished(jobParams, false);
            }
            // AsyncTask with a Void result needs a return value; null is the only Void value, and
            // onPostExecute is not overridden.
            return null;
        }
    }

}
