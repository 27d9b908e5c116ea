/*
 * Downloads converted files in the background. Each intent run loads the pending download queue
 * from PersistantStorage and works through it in order with SoapHelper.downloadFile. After each
 * attempt it rechecks the stored file list. If the job is gone or marked DOWNLOAD_FAILED, it only
 * drops the queue entry; otherwise it writes READY or DOWNLOAD_FAILED to the matching item,
 * removes the queue entry and broadcasts a notification. mDownloadingFileIndex and
 * mFileItemsDownloading track the file in flight, so onTaskRemoved can mark it failed.
 */
package com.cyvetix.publishertopdf;

import android.app.Activity;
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

public class DownloadFileService extends IntentService {
    /**
     * Action shared by both notification helpers; receivers read REQUEST_CODE and NOTIFICATION
     * from the extras.
     */
    public static final String ACTION_SHOW_NOTIFICATION =
            "com.cyvetix.publishertopdf.ACTION_SHOW_NOTIFICATION";
    /**
     * Required permission for the ordered broadcasts, so only receivers holding it get the
     * notifications.
     */
    public static final String PERM_PRIVATE =
            "com.cyvetix.publishertopdf.PRIVATE";

    private static final String TAG = "PDF to Word";

    /**
     * Position in mFileItemsDownloading of the file currently inside downloadFile, or -1 between
     * downloads; onTaskRemoved acts only when it is not -1.
     */
    private int mDownloadingFileIndex = -1;
    private ArrayList<FileItem> mFileItemsDownloading;
    /**
     * Position of the matching item in the stored file list, sent as the REQUEST_CODE extra; it
     * keeps its earlier value (0 at first) when no item matches.
     */
    private int mRequestCode;
    /**
     * Set after each download attempt: true when the stored list lacks the job or shows it as
     * DOWNLOAD_FAILED.
     */
    private boolean mCancelled;

    public static Intent newIntent(Context context){
        return new Intent(context, DownloadFileService.class);
    }

    /**
     * IntentService needs a no-argument constructor; TAG becomes the worker thread's name.
     */
    public DownloadFileService(){
        super(TAG);
        //redeliver the intent if the service is killed before the download is finished
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Initialises Crashlytics before the Crashlytics.log calls below.
        Fabric.with(this, new Crashlytics());

        PersistantStorage persistantStorage = new PersistantStorage(this);
        SoapHelper soapHelper = new SoapHelper(this);

        // The queue is read once per intent, so items queued in storage after this point wait for
        // the next intent.
        ArrayList<FileItem> fileItemsDownloading = persistantStorage.loadFileItemsDownloading();
        mFileItemsDownloading = fileItemsDownloading;
        // Snapshot of the stored items; status changes are applied to this copy and saved one item
        // at a time with updateFileItem.
        ArrayList<FileItem> fileItems = persistantStorage.loadFileItems();

        if(fileItemsDownloading.size() > 0){
            for (int i = 0; i <fileItemsDownloading.size() ; i++) {
                boolean downloadStatus = false;
                // Progress is reset to 0 for every queued file, including ones skipped for lack of
                // network.
                ConversionDataCenter.get(this).setDownloadPercent(0);

                // With no network, downloadStatus stays false and mCancelled keeps its value from
                // the previous file (false for the first one), so the item normally ends up marked
                // DOWNLOAD_FAILED.
                if(Utils.isNetworkAvailableAndConnected(getApplicationContext())){

                    // Runtime permission checks apply only from API 23 (M); on older versions the
                    // download goes ahead without this check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_DENIED) {

                        // onHandleIntent runs on a worker thread, so the Toast is posted to a
                        // Handler on the main looper to be shown there.
                        Handler mainHandler = new Handler(getMainLooper());

                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DownloadFileService.this, getString(R.string.permission_denied_download), Toast.LENGTH_LONG).show();
                            }
                        };

                        mainHandler.post(myRunnable);

                        downloadStatus = false;
                    } else {
                        Crashlytics.log("DownloadFileService starting download, filename:" + fileItemsDownloading.get(i).getFilename());
                        // Marks the in-flight item so onTaskRemoved can fail it if the task is
                        // removed before downloadFile returns.
                        mDownloadingFileIndex = i;
                        downloadStatus = soapHelper.downloadFile(fileItemsDownloading.get(i));
                        mDownloadingFileIndex = -1;
                        Crashlytics.log("DownloadFileService download of: " + fileItemsDownloading.get(i).getFilename() + " | status: " + downloadStatus);
                        mCancelled = false;
                        // Reloads stored items after the download, because the job may have been
                        // deleted or set to DOWNLOAD_FAILED meanwhile, for example by
                        // onTaskRemoved.
                        ArrayList<FileItem> checkForCancelledStatus = persistantStorage.loadFileItems();
                        boolean found = false;
                        for (int j = 0; j < checkForCancelledStatus.size() ; j++) {
                            if(fileItemsDownloading.get(i).getJobID().equals(checkForCancelledStatus.get(j).getJobID())){
                                found = true;
                                if(checkForCancelledStatus.get(j).getFileStatus() == FileItem.DOWNLOAD_FAILED){
                                    mCancelled = true;
                                }
                            }
                        }
                        // A job missing from storage is handled like a cancelled one: no status
                        // update and no notification, only removal from the queue.
                        if(!found){
                            mCancelled = true;
                        }
                    }
                }

                if(!mCancelled) {
                    // Stays 0 if no stored item has the job ID; then nothing is updated and
                    // mRequestCode keeps its earlier value.
                    int foundInd = 0;

                    for (int j = 0; j < fileItems.size(); j++) {
                        if (fileItems.get(j).getJobID().equals(fileItemsDownloading.get(i).getJobID())) {
                            foundInd = j;
                            if (downloadStatus) {
                                fileItems.get(j).setFileStatus(FileItem.READY);
                                fileItems.get(j).setFileDate(fileItemsDownloading.get(i).getFileDate());
                                fileItems.get(j).setFileSize(fileItemsDownloading.get(i).getFileSize());
                                fileItems.get(j).setFileUri(fileItemsDownloading.get(i).getFileUri());

                                // The logged time is now minus the stored getDownloadStartedAt, in
                                // whole seconds by integer division: started at 1000 ms and
                                // finished at 6500 ms gives 5500/1000 = 5.
                                long conversionCompletedAt = System.currentTimeMillis();
                                FileItem foundFileItem = Utils.findFileItemByJobIdInArray(fileItems.get(j).getJobID(), persistantStorage.loadFileItems());
                                if(foundFileItem != null){
                                    Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                            .putCustomAttribute("Download time (sec)", (conversionCompletedAt - foundFileItem.getDownloadStartedAt())/1000));
                                }
                            } else {
                                fileItems.get(j).setFileStatus(FileItem.DOWNLOAD_FAILED);
                            }
                            mRequestCode = foundInd;

                            persistantStorage.updateFileItem(fileItems.get(foundInd));
                            break;
                        }
                    }

                    // The queue entry is removed after success or failure alike, so a failed item
                    // is not retried by a later intent.
                    persistantStorage.deleteFileItemDownloading(fileItemsDownloading.get(i));

                    if (downloadStatus) {
                        Intent i2 = new Intent(this, MainActivity.class);
                        i2.putExtra("SUCCESSFUL_NOTIFICATION", true);


                        // Request code 0 with FLAG_UPDATE_CURRENT means every success notification
                        // shares one PendingIntent, whose extras are replaced by the latest
                        // intent.
                        PendingIntent pi = PendingIntent.getActivity(this, 0, i2, PendingIntent.FLAG_UPDATE_CURRENT);

                        Notification notification = new NotificationCompat.Builder(this)
                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_complete_l))
                                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_complete_l))
                                .setContentText(fileItemsDownloading.get(i).getFilename() + " " + getString(R.string.is_ready))
                                .setContentIntent(pi)
                                .setAutoCancel(true).build();

                        Crashlytics.log("DownloadFileService send notification for successful download, filename" + fileItemsDownloading.get(i).getFilename());

                        showBackgroundNotification(mRequestCode, notification);

                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Success"));
                    } else {
                        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                                PendingIntent.FLAG_UPDATE_CURRENT);

                        Notification notification = new NotificationCompat.Builder(this)
                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.download_failed))
                                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.download_failed))
                                .setContentText(fileItemsDownloading.get(i).getFilename() + " " + getString(R.string.failed_to_download))
                                .setContentIntent(pi)
                                .setAutoCancel(true).build();

                        Crashlytics.log("DownloadFileService send notification for failed download, filename" + fileItemsDownloading.get(i).getFilename());

                        showBackgroundNotificationDownloadFailed(mRequestCode, notification);

                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "Download"));
                    }
                    // Clears the stored in-process flag after each handled download.
                    persistantStorage.storeFileInProcess(false);
                }else {
                    // Cancelled or vanished jobs are only dropped from the queue; their stored
                    // status is left as found.
                    persistantStorage.deleteFileItemDownloading(fileItemsDownloading.get(i));
                }

            }
        }
    }

    /**
     * Runs when the app's task is removed. If a download is in flight, it marks that item
     * DOWNLOAD_FAILED in storage, drops it from the queue and clears the in-process flag. If the
     * worker thread later finishes downloadFile, its recheck sees DOWNLOAD_FAILED and treats the
     * item as cancelled. Exceptions are swallowed, and stopSelf runs in every case.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try{
            if(mDownloadingFileIndex != -1){
                PersistantStorage persistantStorage = new PersistantStorage(this);
                ArrayList<FileItem> fileItemsDownloading = mFileItemsDownloading;

                fileItemsDownloading.get(mDownloadingFileIndex).setFileStatus(FileItem.DOWNLOAD_FAILED);

                persistantStorage.updateFileItem(fileItemsDownloading.get(mDownloadingFileIndex));
                persistantStorage.deleteFileItemDownloading(fileItemsDownloading.get(mDownloadingFileIndex));
                persistantStorage.storeFileInProcess(false);

                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Task removed"));
            }
        }catch (Exception e){
            //not interested on this exception here, but we don't want to crash/close the app
        }
        finally {
            stopSelf();
        }
    }

    /**
     * Sends the notification as an ordered broadcast with RESULT_OK as the starting result. Only
     * receivers holding PERM_PRIVATE get it, in priority order, and each can change the result or
     * abort it.
     */
    void showBackgroundNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null,
                Activity.RESULT_OK, null, null);
    }

    /**
     * Same broadcast with an added intent_status of "failed", so receivers can tell failure
     * notifications apart.
     */
    void showBackgroundNotificationDownloadFailed(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        i.putExtra("intent_status", "failed");
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null,
                Activity.RESULT_OK, null, null);
    }
}
