/*
 * Polls the conversion server for the files currently listed as processing and moves each one on
 * according to its state. Each handled intent loads the processing list from PersistantStorage.
 * With a network, SoapHelper checks that list; if the count it returns matches the list size, each
 * item is then dropped if cancelled or missing from the main list, failed if running past a time
 * limit or reported failed, or moved to the downloading store and handed to DownloadFileService if
 * finished. Without a network it posts a one-time connection warning for the job named by the
 * intent's "INTENT_ID" extra. Notifications are sent as ordered broadcasts under PERM_PRIVATE
 * rather than posted here.
 */
package com.cyvetix.publishertopdf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
 * IntentService runs onHandleIntent on one worker thread and handles queued intents one at a time,
 * so the steps for two polls of this service never interleave.
 */
public class PollService extends IntentService {

    /**
     * Passed to the IntentService constructor, where it names the worker thread.
     */
    private static final String TAG = "ConversionApp";
    /**
     * Action of the ordered broadcast that carries a failure Notification for receivers holding
     * PERM_PRIVATE to show.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "com.cyvetix.publishertopdf.ACTION_SHOW_NOTIFICATION";
    /**
     * Action of the ordered broadcast that carries the connection-required Notification.
     */
    public static final String ACTION_SHOW_NETWORK_NOTIFICATION = "com.cyvetix.publishertopdf.ACTION_SHOW_NETWORK_NOTIFICATION";
    /**
     * Permission a receiver must hold to get any broadcast this service sends, so these intents
     * stay with receivers that declare it.
     */
    public static final String PERM_PRIVATE = "com.cyvetix.publishertopdf.PRIVATE";
    /**
     * Broadcast after an item moves to the downloading store so that listeners can reload their
     * lists.
     */
    public static final String ACTION_REFRESH_UI = "com.cyvetix.publishertopdf.ACTION_REFRESH_UI";
    /**
     * Job ID taken from the "INTENT_ID" extra. It is only overwritten when an intent has extras,
     * so an intent without extras keeps the ID from the previous intent this instance handled.
     */
    private String mJobIdIntent;

    /**
     * Builds an explicit intent with no extras; callers that want the network warning for a job
     * add "INTENT_ID" themselves.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context,PollService.class);
    }

    /**
     * Minutes a RUNNING conversion may last for a non-subscribed user before it is failed as
     * stuck; 180 minutes elapsed is enough, 178 is not.
     */
    public static final int CONVERSION_STUCK_CHECK_TIME_FREE_USER = 179;
    /**
     * Same limit for subscribed users: at 61 or more minutes the job is failed.
     */
    public static final int CONVERSION_STUCK_CHECK_TIME_PAYING_USER = 61;
    /**
     * Fixed request code for the network notification, so a repeat post with this code can replace
     * the earlier one instead of stacking.
     */
    private static final int NETWORK_NOTIFICATION_REQUEST_CODE = 11;

    /**
     * Redelivery is on, so if the process is killed before onHandleIntent returns, the system
     * restarts the service with the same intent.
     */
    public PollService() {
        super(TAG);
        this.setIntentRedelivery(true);
    }

    /**
     * Each run reads fresh state from storage; nothing but mJobIdIntent carries over between
     * intents.
     */
    @Override
    protected void onHandleIntent(Intent intent) {


        // Fabric is initialised on every intent so the Crashlytics log calls below have a kit to
        // report to, even when the service starts in a process with no activity.
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("PollService started");

        // Both helpers are created per intent with this service as their Context.
        PersistantStorage storage = new PersistantStorage(this);
        SoapHelper soapHelper = new SoapHelper(this);
        // Intent can be null when the system restarts the service, so both the intent and its
        // extras are checked before reading the job ID.
        if (intent != null) {
            if(intent.getExtras()!= null){
                mJobIdIntent = (String) intent.getExtras().get("INTENT_ID");
            }
        }
        ArrayList<FileItem> fileItems;
        // Only items in the processing store are polled; the full list is loaded separately
        // further down to check for cancellation.
        fileItems = storage.loadFileItemsProcessing();


        // Online and offline work are exclusive: with a network the statuses are polled, without
        // one only the warning can be shown.
        if (Utils.isNetworkAvailableAndConnected(getApplicationContext())) {
            // An empty processing list means nothing to poll, and the run ends with no storage
            // changes.
            if (fileItems.size() > 0) {
                // Status check against the server for the whole processing list at once; its int
                // result is compared with the list size on the next line.
                int arrayResultList = soapHelper.checkMobileStatutes(fileItems);
                // The per-item loop only runs when the returned count equals the number of
                // processing items; on any mismatch this run changes nothing.
                if (fileItems.size() == arrayResultList) {
                    for (int j = 0; j < fileItems.size(); j++) {

                        // An item counts as cancelled if any entry in the main list with the same
                        // job ID has CANCELED status, or if no entry has its job ID at all.
                        boolean cancelled = false;
                        boolean jobFound = false;
                        // The main list is reloaded for every item, so a cancellation stored while
                        // the loop runs is still seen for later items.
                        ArrayList<FileItem> fileItemsToCheckForCancelledJobs = storage.loadFileItems();
                        for (int k = 0; k < fileItemsToCheckForCancelledJobs.size(); k++) {
                            if (fileItems.get(j).getJobID().equals(fileItemsToCheckForCancelledJobs.get(k).getJobID())) {
                                jobFound = true;
                                // status 7: cancelled
                                if (fileItemsToCheckForCancelledJobs.get(k).getFileStatus() == FileItem.CANCELED) {
                                    cancelled = true;
                                }
                            }
                        }
                        // A processing item with no counterpart in the main list is treated as
                        // cancelled and just removed below.
                        if (!jobFound) {
                            cancelled = true;
                        }
                        // Cancelled items are only removed from the processing store: no
                        // notification, status change or analytics event.
                        if (cancelled) {
                            storage.deleteFileItemProcessing(fileItems.get(j));
                        } else if (fileItems.get(j).getConversionStatus().equals("RUNNING")) {
                            // Whole minutes since the conversion started, rounded down; e.g. a
                            // start 10,800,000 ms ago gives 10,800,000 / 1000 / 60 = 180 minutes,
                            // which passes the free-user limit of 179.
                            Long minutesPassed = (System.currentTimeMillis() - fileItems.get(j).getConversionStartedAt()) / 1000 / 60;
                            // Stuck-job handling for a non-subscribed user. It sends the failure
                            // notification, marks the item FAILED, moves it out of the processing
                            // store, saves the new status and clears the file-in-process flag.
                            if(!storage.loadSubscribed() && minutesPassed >= CONVERSION_STUCK_CHECK_TIME_FREE_USER ){
                                // Tapping the notification opens MainActivity; request code 0 with
                                // FLAG_UPDATE_CURRENT means every such notification in this
                                // service reuses one PendingIntent.
                                PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                                Notification notification = new NotificationCompat.Builder(this)
                                        .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND| Notification.DEFAULT_LIGHTS)
                                        .setSmallIcon(R.drawable.notification_icon)
                                        .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setContentText(fileItems.get(j).getFilename() + " " + getString(R.string.failed_to_convert))
                                        .setContentIntent(pi)
                                        .setAutoCancel(true)
                                        .build();

                                // The loop index j is the request code, so within one run each
                                // failed item gets a different code.
                                showBackgroundNotification(j, notification);
                                // status 5: failed
                                fileItems.get(j).setFileStatus(FileItem.FAILED);
                                // Removed from the processing store first and then saved with
                                // FAILED status, so the next poll no longer sees it.
                                storage.deleteFileItemProcessing(fileItems.get(j));
                                storage.updateFileItem(fileItems.get(j));
                                storage.storeFileInProcess(false);
                                // Logs the failure and its reason, then a second event tagged by
                                // the subscription state read at this moment.
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Output", "Fail")
                                        .putCustomAttribute("Failure reason", "Conversion stuck"));
                                if(storage.loadSubscribed()){
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Paying"));
                                }
                                else {
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Free"));
                                }
                            }

                            // Same stuck-job steps for a subscribed user, with the 61-minute
                            // limit; e.g. 75 minutes elapsed fails the job, 60 does not.
                            if(storage.loadSubscribed() && minutesPassed >= CONVERSION_STUCK_CHECK_TIME_PAYING_USER){
                                PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                                Notification notification = new NotificationCompat.Builder(this)
                                        .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND| Notification.DEFAULT_LIGHTS)
                                        .setSmallIcon(R.drawable.notification_icon)
                                        .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setContentText(fileItems.get(j).getFilename() + " " + getString(R.string.failed_to_convert))
                                        .setContentIntent(pi)
                                        .setAutoCancel(true)
                                        .build();

                                showBackgroundNotification(j, notification);
                                fileItems.get(j).setFileStatus(FileItem.FAILED);
                                storage.deleteFileItemProcessing(fileItems.get(j));
                                storage.updateFileItem(fileItems.get(j));
                                storage.storeFileInProcess(false);
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Output", "Fail")
                                        .putCustomAttribute("Failure reason", "Conversion stuck"));
                                if(storage.loadSubscribed()){
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Paying"));
                                }
                                else {
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Free"));
                                }
                            }
                            // Rebuilds the polling PendingIntent with the request code derived
                            // from the start time, so the matching repeating alarm can be
                            // cancelled.
                            Intent intentBroadCast = PollService.newIntent(this);
                            intentBroadCast.putExtra("INTENT_ID",mJobIdIntent);
                            // The long start time is cast to int, keeping only its low 32 bits,
                            // and 1 is added; the alarm it matches must have been scheduled with
                            // the same value. Extras are not part of PendingIntent matching, so
                            // the job ID extra does not affect which alarm is found.
                            PendingIntent pollIntent = PendingIntent.getService(this, (int)(long)fileItems.get(j).getConversionStartedAt()+1, intentBroadCast, PendingIntent.FLAG_UPDATE_CURRENT);
                            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            // This runs for every RUNNING item, whether or not it was just failed
                            // above, so a job still within its time limit also has its alarm
                            // cancelled.
                            alarmManager.cancel(pollIntent);


                        } else if (fileItems.get(j).getConversionStatus().equals("FULL") || fileItems.get(j).getConversionStatus().equals("TRIAL")) {

                            // Logged as soon as the server reports FULL or TRIAL, before it is
                            // known whether the output can be stored.
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Server output", "Success"));

                            // From Android M, storage permission is granted at runtime and must be
                            // checked here; on older versions it is granted at install and the
                            // same steps run in the else branch without a check.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    // Drops the extension after the last dot; e.g. "report.pub"
                                    // becomes "report", and the output extension chosen by
                                    // SoapHelper for this item is appended to it.
                                    String filenameString = fileItems.get(j).getFilename().substring(0, fileItems.get(j).getFilename().lastIndexOf('.'));
                                    String fileNameWithNewFormat = filenameString + SoapHelper.getOutputExtenstion(fileItems.get(j));
                                    // A null result means no usable output name could be found,
                                    // which is sent down the storage-failure branch.
                                    String newFileName = Utils.checkForNameCollision(fileNameWithNewFormat, fileItems.get(j), this);

                                    if (newFileName != null) {
                                        // The item now carries the output file name that the
                                        // download will use.
                                        fileItems.get(j).setFilename(newFileName);
                                        fileItems.get(j).setUrl(fileItems.get(j).getUrl());
                                        // status 3: converted
                                        fileItems.get(j).setFileStatus(FileItem.DOWNLOADING);
                                        long timeFinish = System.currentTimeMillis();
                                        // Conversion time is measured against the entry in the
                                        // main list, not the processing copy.
                                        FileItem originalItem = Utils.findFileItemByJobIdInArray(fileItems.get(j).getJobID(), storage.loadFileItems());


                                        long timeDifference;
                                        // If no main-list entry has this job ID, the time event is
                                        // skipped and no download start time is recorded.
                                        if (originalItem != null) {
                                            timeDifference = timeFinish - originalItem.getConversionStartedAt();
                                            Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                    .putCustomAttribute("Conversion time", (timeDifference/1000)));

                                            fileItems.get(j).setDownloadStartedAt(System.currentTimeMillis());
                                        }


                                        // The new status is saved to the main list, then the item
                                        // is moved from the processing store to the downloading
                                        // store.
                                        storage.updateFileItem(fileItems.get(j));
                                        storage.deleteFileItemProcessing(fileItems.get(j));
                                        storage.insertFileItemDownloading(fileItems.get(j));
                                        Crashlytics.log("PollService converted file:" + fileItems.get(j).getFilename());

                                        // The UI refresh is broadcast and the download service
                                        // started only after the item is in the downloading store.
                                        sendBroadcast(new Intent(ACTION_REFRESH_UI), PERM_PRIVATE);
                                        startService(DownloadFileService.newIntent(this));
                                    } else {
                                        // No usable output file name on storage
                                        Handler mainHandler = new Handler(getMainLooper());
                                        Runnable myRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(PollService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                            }
                                        };
                                        mainHandler.post(myRunnable);

                                        // The notification title here is the storage-not-available
                                        // string rather than the generic conversion-failed one.
                                        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                                        Notification notification = new NotificationCompat.Builder(this)
                                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                                                .setSmallIcon(R.drawable.notification_icon)
                                                .setContentTitle(getString(R.string.storage_not_available))
                                                .setContentText(fileItems.get(j).getFilename() + " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(pi)
                                                .setAutoCancel(true)
                                                .build();
                                        // After notifying, the failure steps match the stuck-job
                                        // path, apart from the logged reason.
                                        showBackgroundNotification(j, notification);

                                        fileItems.get(j).setFileStatus(FileItem.FAILED);
                                        storage.deleteFileItemProcessing(fileItems.get(j));
                                        storage.updateFileItem(fileItems.get(j));
                                        storage.storeFileInProcess(false);
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output", "Fail")
                                                .putCustomAttribute("Failure reason", "Storage not available"));

                                    }
                                } else {
                                    // Storage permission is not granted
                                    Handler mainHandler = new Handler(getMainLooper());
                                    Runnable myRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(PollService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                        }
                                    };
                                    mainHandler.post(myRunnable);

                                    PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                                    Notification notification = new NotificationCompat.Builder(this)
                                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setContentText(fileItems.get(j).getFilename() + " " + getString(R.string.failed_to_convert))
                                            .setContentIntent(pi)
                                            .setAutoCancel(true)
                                            .build();

                                    showBackgroundNotification(j, notification);
                                    fileItems.get(j).setFileStatus(FileItem.FAILED);
                                    storage.deleteFileItemProcessing(fileItems.get(j));
                                    storage.updateFileItem(fileItems.get(j));
                                    storage.storeFileInProcess(false);
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Storage permission"));
                                }
                            } else {
                                // Pre-M path: the same rename, move to downloading and download
                                // start as the permission-granted branch above, without the
                                // runtime check.
                                String filenameString = fileItems.get(j).getFilename().substring(0, fileItems.get(j).getFilename().lastIndexOf('.'));
                                String fileNameWithNewFormat = filenameString + SoapHelper.getOutputExtenstion(fileItems.get(j));
                                String newFileName = Utils.checkForNameCollision(fileNameWithNewFormat, fileItems.get(j), this);
                                if (newFileName != null) {
                                    fileItems.get(j).setFilename(newFileName);
                                    fileItems.get(j).setUrl(fileItems.get(j).getUrl());
                                    fileItems.get(j).setFileStatus(FileItem.DOWNLOADING);
                                    long timeFinish = System.currentTimeMillis();

                                    // Looked up in the main list by job ID; if absent, the timing
                                    // event and the download start time are skipped as above.
                                    FileItem originalItem = Utils.findFileItemByJobIdInArray(fileItems.get(j).getJobID(), storage.loadFileItems());
                                    long timeDifference;
                                    if (originalItem != null) {
                                        timeDifference = timeFinish - originalItem.getConversionStartedAt();
                                        Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                .putCustomAttribute("Conversion time", (timeDifference/1000)));

                                        fileItems.get(j).setDownloadStartedAt(System.currentTimeMillis());
                                    }


                                    // Save status, leave processing, enter downloading, in that
                                    // order, before the refresh broadcast and the download service
                                    // start.
                                    storage.updateFileItem(fileItems.get(j));
                                    storage.deleteFileItemProcessing(fileItems.get(j));
                                    storage.insertFileItemDownloading(fileItems.get(j));
                                    Crashlytics.log("PollService converted file:" + fileItems.get(j).getFilename());

                                    sendBroadcast(new Intent(ACTION_REFRESH_UI), PERM_PRIVATE);
                                    startService(DownloadFileService.newIntent(this));
                                } else {
                                    // No usable output file name on storage
                                    Handler mainHandler = new Handler(getMainLooper());
                                    Runnable myRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(PollService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                        }
                                    };
                                    mainHandler.post(myRunnable);

                                    PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                                    Notification notification = new NotificationCompat.Builder(this)
                                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setContentTitle(getString(R.string.storage_not_available))
                                            .setContentText(fileItems.get(j).getFilename() + " " + getString(R.string.failed_to_convert))
                                            .setContentIntent(pi)
                                            .setAutoCancel(true)
                                            .build();
                                    // Uses the loop index as request code, like the other failure
                                    // notifications in this run.
                                    showBackgroundNotification(j, notification);

                                    fileItems.get(j).setFileStatus(FileItem.FAILED);
                                    storage.deleteFileItemProcessing(fileItems.get(j));
                                    storage.updateFileItem(fileItems.get(j));
                                    storage.storeFileInProcess(false);
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Storage not available"));

                                }

                            }
                        } else if (fileItems.get(j).getConversionStatus().equals("FAILED")) {

                            // The server reported the conversion as failed: notify, mark FAILED,
                            // leave the processing store, save, clear the in-process flag and log
                            // two events.
                            PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                            Notification notification = new NotificationCompat.Builder(this)
                                    .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND| Notification.DEFAULT_LIGHTS)
                                    .setSmallIcon(R.drawable.notification_icon)
                                    .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                    .setContentText(fileItems.get(j).getFilename() + " " + getString(R.string.failed_to_convert))
                                    .setContentIntent(pi)
                                    .setAutoCancel(true)
                                    .build();

                            showBackgroundNotification(j, notification);
                            fileItems.get(j).setFileStatus(FileItem.FAILED);
                            storage.deleteFileItemProcessing(fileItems.get(j));
                            storage.updateFileItem(fileItems.get(j));
                            storage.storeFileInProcess(false);
                            // Logs the failure reason, then separately records the server result
                            // as a failure.
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Output", "Fail")
                                    .putCustomAttribute("Failure reason", "Conversion"));
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Server output", "Fail"));
                        }
                    }
                }
            }
        }
        else {
            //To show network warning if file convertion is started and network loosed
            if (fileItems.size() > 0) {
                // Checks whether the job named by the intent is still processing; with a null job
                // ID it never matches and no warning is shown.
                boolean jobFound = false;
                for (int j = 0; j < fileItems.size(); j++) {
                    if(mJobIdIntent != null){
                        if(mJobIdIntent.equals(fileItems.get(j).getJobID()))
                            jobFound=true;
                    }
                }
                // The stored flag limits the warning to once until it is stored as false again,
                // even across many offline polls.
                if(jobFound && !storage.loadNetworkNotificationShown()){
                    Intent networkIntent = new Intent(this, MainActivity.class);
                    // The extra tells MainActivity that it was opened from the connection warning.
                    networkIntent.putExtra("NETWORK_NOTIFICATION", true);
                    PendingIntent pi = PendingIntent.getActivity(this, 0, networkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification notification = new NotificationCompat.Builder(this)
                            .setTicker(getString(R.string.connection_required))
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND| Notification.DEFAULT_LIGHTS)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setContentTitle(getString(R.string.connection_required))
                            .setContentText(getString(R.string.network_connection_dialog_text))
                            .setContentIntent(pi)
                            .setAutoCancel(true)
                            .build();
                    // Sent with the fixed request code rather than a loop index, unlike the
                    // failure notifications.
                    showNetworkNotification(NETWORK_NOTIFICATION_REQUEST_CODE, notification);
                    // Stored right after sending so that later offline polls skip the warning.
                    storage.storeNetowrkNotificationShown(true);
                }
            }
        }
    }

    /**
     * Ordered broadcast restricted to PERM_PRIVATE holders, starting with RESULT_OK; a receiver
     * earlier in the order can change the result before later receivers see it. The Notification
     * travels as a Parcelable extra, along with "intent_status" set to "failed".
     */
    void showBackgroundNotification(int requestCode, Notification notification)   // ask receivers to show the failure notification
    {
        Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        i.putExtra("intent_status", "failed");
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Same ordered-broadcast delivery as the failure notification, under its own action and
     * without the "intent_status" extra.
     */
    void showNetworkNotification(int requestCode, Notification notification)   // ask receivers to show the network notification
    {
        Intent i = new Intent(ACTION_SHOW_NETWORK_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
    }

}
