/*
 * Uploads each file queued in local storage and, once an upload succeeds, hands it on to
 * conversion tracking: the item is marked CONVERTING, copied into the processing queue and later
 * checked either by a repeating alarm or by a JobScheduler job, depending on Play Services
 * availability, API level and whether the user is subscribed or has bought all conversions. A
 * failed upload is marked UPLOAD_FAILED and dropped from the upload queue. UI screens learn of
 * each outcome through ACTION_REFRESH_UI broadcasts limited to PERM_PRIVATE holders. The index and
 * list fields are shared with onTaskRemoved, so that an upload cut off by task removal is also
 * recorded as failed.
 */
package com.cyvetix.publishertopdf;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.iid.FirebaseInstanceId;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class UploadFileService extends IntentService {

    /**
     * Holds -1 while no upload is running; otherwise the position in mFileListUpload of the file
     * being sent, which onTaskRemoved reads.
     */
    private int mUploadingFileIndex = -1;
    /**
     * The upload queue loaded by the latest onHandleIntent call; onTaskRemoved indexes into it
     * with mUploadingFileIndex.
     */
    private ArrayList<FileItem> mFileListUpload;
    public static final String ACTION_REFRESH_UI = "com.cyvetix.publishertopdf.ACTION_REFRESH_UI";
    public static final String PERM_PRIVATE = "com.cyvetix.publishertopdf.PRIVATE";
    private static final String TAG = "ConversionApp";
    /**
     * All delays below are milliseconds: 7000 is 7 s, 60*60*1000 is 3,600,000 (one hour),
     * 183*60*1000 is 10,980,000 (183 minutes), 15000 is 15 s, 4000 is 4 s, 600000 is 10 minutes.
     */
    private static final int WAIT_BEFORE_FIRST_CHECK = 7000;
    private static final int WAIT_BEFORE_FIRST_CHECK_FREE = 60 * 60 * 1000;
    private static final int STUCK_CONVERSION_CHECK_TIME = 183 * 60 * 1000;
    private static final int RETRY_INTERVAL = 15000;
    private static final int RETRY_INTERVAL_PAID = 4000;
    private static final int RETRY_INTERVAL_STUCK_CONVERSIONS = 600000;

    public UploadFileService() {
        super(TAG);
        // If the process dies before onHandleIntent returns, the system restarts the service and
        // redelivers the intent, so the upload queue is read and worked through again.
        setIntentRedelivery(true);
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, UploadFileService.class);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onHandleIntent(Intent intent) {

        // Crashlytics is set up here, before the Crashlytics.log calls in the loop use it.
        Fabric.with(this, new Crashlytics());

        PersistantStorage db = new PersistantStorage(this);
        SoapHelper soapHelper = new SoapHelper(getApplicationContext());
        // Loaded once before the loop and only used to avoid inserting a duplicate into the
        // processing queue; items inserted during this run are not added to this list.
        ArrayList<FileItem> fileListProcessing = db.loadFileItemsProcessing();

        ArrayList<FileItem> fileListUpload = db.loadFileItemsUploading();
        mFileListUpload = fileListUpload;
        if (fileListUpload.size() > 0) {
            for (int i = 0; i < fileListUpload.size(); i++) {
                ConversionDataCenter.get(this).setUploadPercent(0);
                Crashlytics.log("UploadFileService uploading file, filename: " + fileListUpload.get(i).getFilename());
                Crashlytics.log("UploadFileService uploading file, filesize: " + fileListUpload.get(i).getFileSize());

                // The full record is looked up by job ID and may be null if it is gone; the start
                // time is written only while it is still 0, so a redelivered attempt keeps the
                // first start time.
                FileItem currentFileOnDevice = Utils.findFileItemByJobIdInArray(fileListUpload.get(i).getJobID(),db.loadFileItems());
                if (currentFileOnDevice != null && currentFileOnDevice.getUploadStartedAt() == 0) {
                    long currentTime = System.currentTimeMillis();
                    currentFileOnDevice.setUploadStartedAt(currentTime);
                    db.updateFileItem(currentFileOnDevice);
                }

                String token = FirebaseInstanceId.getInstance().getToken();

                mUploadingFileIndex = i;

                // A null URI short-circuits the check, so uploadFile is never called and the item
                // falls into the failure branch below.
                if (fileListUpload.get(i).getFileUri() != null && soapHelper.uploadFile(fileListUpload.get(i), token)) {
                    Crashlytics.log("UploadFileService upload complete, filename: " + fileListUpload.get(i).getFilename());

                    // the job counts as cancelled if it was removed or marked as failed meanwhile
                    boolean cancelled = false;
                    boolean jobIdFound = false;
                    ArrayList<FileItem> fileItemList = db.loadFileItems();
                    for (int j = 0; j < fileItemList.size(); j++) {
                        if (fileListUpload.get(i).getJobID().equals(fileItemList.get(j).getJobID())) {
                            jobIdFound = true;
                            if (fileItemList.get(j).getFileStatus() == FileItem.UPLOAD_FAILED) {
                                cancelled = true;
                            }
                        }
                    }

                    // A job ID no longer in storage means the record was deleted during the
                    // upload, which also counts as cancelled.
                    if (!jobIdFound) { cancelled = true; }

                    if (!cancelled) {
                        if (currentFileOnDevice != null) {
                            long currentTime = System.currentTimeMillis();
                            // Integer division truncates to whole seconds, e.g. a start of
                            // 1,000,000 and a current time of 1,045,500 give 45.
                            Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                    .putCustomAttribute("Upload time (sec)", (currentTime - currentFileOnDevice.getUploadStartedAt()) / 1000));
                            currentFileOnDevice.setConversionStartedAt(currentTime);
                            // Also set on the queue copy because the PendingIntent request code
                            // below is derived from it.
                            fileListUpload.get(i).setConversionStartedAt(currentTime);
                            currentFileOnDevice.setFileStatus(FileItem.CONVERTING);
                            db.updateFileItem(currentFileOnDevice);
                        }
                        if (!Utils.isFileItemInArray(fileListProcessing, fileListUpload.get(i))) {
                            db.insertFileItemProcessing(fileListUpload.get(i));
                        }
                        String pIntentId = fileListUpload.get(i).getJobID();
                        // The cast keeps only the low 32 bits of the millisecond time, so
                        // 4,294,967,301 becomes 5; adding 1 below keys each backup alarm to its
                        // own start time, and FLAG_UPDATE_CURRENT refreshes the extras of an equal
                        // key.
                        int requestCode = (int) fileListUpload.get(i).getConversionStartedAt();
                        // Removed from the upload queue only after the item has been written to
                        // the processing queue.
                        db.deleteFileItemUploading(fileListUpload.get(i));
                        Intent stopActive = new Intent(ACTION_REFRESH_UI);
                        stopActive.putExtra("intent_status", "conversion_start");
                        sendBroadcast(stopActive, PERM_PRIVATE);

                        boolean isFCMAvailable = db.loadPlayServicesAvailable();
                        if (isFCMAvailable) {
                            Answers.getInstance().logCustom(new CustomEvent("Play Services")
                                    .putCustomAttribute("FCM", "Yes"));

                            Intent pi = PollService.newIntent(this);
                            pi.putExtra("INTENT_ID", pIntentId);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode + 1, pi, PendingIntent.FLAG_UPDATE_CURRENT);

                            AlarmManager alarmManagerBackupCheck = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

                            // Backup check for conversions that never finish: it first fires 183
                            // minutes from now, then roughly every 10 minutes, and the system may
                            // shift inexact alarms to batch them.
                            alarmManagerBackupCheck.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + STUCK_CONVERSION_CHECK_TIME, RETRY_INTERVAL_STUCK_CONVERSIONS, pendingIntent);

                        } else {
                            Answers.getInstance().logCustom(new CustomEvent("Play Services")
                                    .putCustomAttribute("FCM", "No"));

                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {

                                Intent pi = NoPlayPollService.newIntent(this);

                                // Request code 0 and no flags give every job the same
                                // PendingIntent, so each new alarm replaces the previous one
                                // instead of adding another.
                                PendingIntent pendingIntent = PendingIntent.getService(this, 0, pi, 0);

                                AlarmManager alarmManagerStartConversionCheck = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

                                // Paying users are checked after 7 s and then about every 4 s;
                                // free users wait one hour and then about every 15 s.
                                if (db.loadSubscribed() || db.areAllConversionsPurchased()) {

                                    alarmManagerStartConversionCheck.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + WAIT_BEFORE_FIRST_CHECK, RETRY_INTERVAL_PAID, pendingIntent);
                                } else {

                                    alarmManagerStartConversionCheck.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + WAIT_BEFORE_FIRST_CHECK_FREE, RETRY_INTERVAL, pendingIntent);
                                }

                            } else {

                                // On Lollipop and later, free users still get the one-hour alarm;
                                // only paying users get the scheduled job.
                                if (!db.loadSubscribed() && !db.areAllConversionsPurchased()) {

                                    Intent pi = NoPlayPollService.newIntent(this);

                                    PendingIntent pendingIntent = PendingIntent.getService(this, 0, pi, 0);

                                    AlarmManager alarmManagerStartConversionCheckFree = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

                                    alarmManagerStartConversionCheckFree.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + WAIT_BEFORE_FIRST_CHECK_FREE, RETRY_INTERVAL, pendingIntent);

                                } else {

                                    JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);

                                    // Job ID 1 is fixed, so scheduling again replaces any pending
                                    // job with that ID; NETWORK_TYPE_NONE sets no network
                                    // constraint, the job runs 7 to 8 s from now, and a
                                    // rescheduled job backs off linearly from 4 s.
                                    JobInfo job = new JobInfo.Builder(1, new ComponentName(this, NoPlayPollJobService.class))
                                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)

                                            .setMinimumLatency(WAIT_BEFORE_FIRST_CHECK)
                                            .setOverrideDeadline(WAIT_BEFORE_FIRST_CHECK + 1000)

                                            .setBackoffCriteria(RETRY_INTERVAL_PAID, JobInfo.BACKOFF_POLICY_LINEAR)

                                            // make the job persistent
                                            .setPersisted(true)
                                            .build();

                                    jobScheduler.schedule(job);

                                }
                            }
                        }

                        // Sent in addition to "conversion_start" for users who are neither
                        // subscribed nor owners of all conversions.
                        if (!db.loadSubscribed() && !db.areAllConversionsPurchased()) {

                            Intent slowConversion = new Intent(ACTION_REFRESH_UI);
                            slowConversion.putExtra("intent_status", "slow_conversion_start");
                            sendBroadcast(slowConversion, PERM_PRIVATE);
                        }

                    } else {
                        // A cancelled job is only removed from the upload queue; its stored record
                        // is left as it is.
                        db.deleteFileItemUploading(fileListUpload.get(i));
                    }
                } else {
                    // The status is set on the queue copy and written through updateFileItem,
                    // after which the in-process flag is cleared so no file counts as in process.
                    fileListUpload.get(i).setFileStatus(FileItem.UPLOAD_FAILED);
                    db.updateFileItem(fileListUpload.get(i));
                    db.deleteFileItemUploading(fileListUpload.get(i));
                    Intent stopActive = new Intent(ACTION_REFRESH_UI);
                    stopActive.putExtra("intent_status", "failed");
                    sendBroadcast(stopActive, PERM_PRIVATE);
                    db.storeFileInProcess(false);

                    // Of all upload failures, only those with a null URI are logged to Answers
                    // here.
                    if (fileListUpload.get(i).getFileUri() == null) {
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "URI null"));
                    }
                }
                // Reset after each file, success or not, so onTaskRemoved never marks a finished
                // file as failed.
                mUploadingFileIndex = -1;
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the user removes the app's task while the service is alive; any exception is
        // swallowed and stopSelf runs in every case.
        try {
            if (mUploadingFileIndex != -1) {
                PersistantStorage db = new PersistantStorage(this);
                ArrayList<FileItem> fileUploadList = mFileListUpload;
                // Repeats the storage steps of the upload-failure branch for the file in flight,
                // but sends no broadcast.
                fileUploadList.get(mUploadingFileIndex).setFileStatus(FileItem.UPLOAD_FAILED);
                db.updateFileItem(fileUploadList.get(mUploadingFileIndex));
                db.deleteFileItemUploading(fileUploadList.get(mUploadingFileIndex));
                db.storeFileInProcess(false);
                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Task removed"));
            }
        } catch (Exception e) {

        } finally {
            stopSelf();
        }
    }
}
