/*
 * Finishes the local conversion records that AppPreferences lists as processing-local. For
 * image-to-PDF records it copies the PDF that PdfConverter saved into ConversionManager's storage
 * directory under a new .pdf name, marks the record COMPLETED and announces it with a notification
 * sent as an ordered, permission-restricted broadcast. Image-to-Word records are instead switched
 * to a PDF2DOC conversion and handed to the upload queue through ConversionPollJob.
 * scheduleDelivery queues PDFDeliveryJob through JobScheduler and is called by PdfConverter after
 * its documents are saved. A failed copy marks the record with state 5 and posts a failure
 * notification.
 */
package com.cyvetix.publishertopdf.pdfcreation;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import app.conversion.ConversionManager;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.activities.MainActivity;
import com.cyvetix.publishertopdf.jobs.ConversionPollJob;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionUtils;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PdfDeliveryHelper {
    private Context context;

    public PdfDeliveryHelper(Context context) {
        this.context = context;
        Fabric.with(this.context, new Crashlytics());
    }

    /**
     * Handles every record returned by getProcessingLocalFiles. Unknown conversion types are skipped but
     * still clear the in-process flag.
     */
    public void processPendingConversions() {
        AppPreferences appPreferences = new AppPreferences(context);
        // Changes made to these records only persist through the updateJob and processing-local
        // calls below.
        ArrayList<ConversionJob> conversions = appPreferences.getProcessingLocalFiles();

        for (int i = 0; i < conversions.size(); i++) {
            if (conversions.get(i).getLocalConversionType().equals("JPG2PDF") ||
                    conversions.get(i).getLocalConversionType().equals("IMAGE_TO_PDF")) {
                // saveDocument's plain path: a '#' or '?' in the name is not cut off as in a URI.
                File convertedFile = new File(conversions.get(i).getFilePath());
                // Example: IMG_1.jpg gives the candidate IMG_1.pdf, and a merged
                // DOC_<timestamp>.tmp gives DOC_<timestamp>.pdf. A name with no dot gets a new
                // DOC_ timestamp before being passed to buildUniqueFileName.
                String name = ConversionUtils.buildUniqueFileName(conversions.get(i).getFileName().contains(".")
                        ? conversions.get(i).getFileName().substring(0, conversions.get(i).getFileName().lastIndexOf(".")) + ".pdf"
                        : "DOC_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".pdf", conversions.get(i), context);

                // Name, state 4 and the destination path are set before the copy, so a failed copy
                // is recorded by notifyFailure with this new path.
                File newFile = new File(ConversionManager.getStorageDirectory(context), name);
                conversions.get(i).setFileName(name);
                conversions.get(i).setState(4);
                conversions.get(i).setFilePath(newFile.getPath());

                try {
                    // The source is deleted only after the copy returns; if the copy throws, the
                    // saved PDF stays in place.
                    PdfDeliveryHelper.copyFile(convertedFile, newFile);
                    convertedFile.delete();
                    conversions.get(i).setMimeType("application/pdf");
                    conversions.get(i).setConversionStatus("COMPLETED");
                    appPreferences.removeProcessingLocal(conversions.get(i));
                    appPreferences.updateJob(conversions.get(i));
                    // The loop index serves as the notification request code, so records delivered
                    // in one run get distinct codes.
                    notifySuccess(conversions.get(i), i);
                    context.sendBroadcast(new Intent("com.cyvetix.publishertopdf.ACTION_REFRESH_UI"), "com.cyvetix.publishertopdf.PRIVATE");

                    // The rate-dialog counter rises once per completed delivery, and only while
                    // the dialog is still enabled.
                    if (appPreferences.isShowRateAppDialog()) {
                        appPreferences.setCounterRateUsDialog(appPreferences.getCounterRateUsDialog() + 1);
                    }
                } catch (Exception error) {
                    notifyFailure(conversions.get(i), appPreferences, i);
                    Crashlytics.logException(error);
                }
            } else if (conversions.get(i).getLocalConversionType().equals("IMAGE_TO_WORD")) {
                // The record is moved from the processing-local list to the uploading list as a
                // RUNNING PDF2DOC job in state 1, then the upload work is enqueued.
                conversions.get(i).setState(1);
                conversions.get(i).setConversionStatus("RUNNING");
                conversions.get(i).setConversionType("PDF2DOC");
                appPreferences.removeProcessingLocal(conversions.get(i));
                appPreferences.updateJob(conversions.get(i));
                appPreferences.addUploading(conversions.get(i));
                ConversionPollJob.enqueueUpload();
            }
            // Cleared once per record, including records of unknown type; with an empty list the
            // loop never runs and the flag is left as it was.
            appPreferences.setFileInProcess(false);
        }
    }

    public static void scheduleDelivery(Context context) {
        ComponentName serviceName = new ComponentName(context, PDFDeliveryJob.class);
        // Job id 4 is fixed, so rescheduling replaces a pending job with that id. The job needs no
        // network and runs between 0.5 and 1 second after scheduling.
        JobInfo jobInfo = new JobInfo.Builder(4, serviceName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setMinimumLatency(500)
                .setOverrideDeadline(1000)
                .build();
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // getSystemService can return null, in which case nothing is scheduled.
        if (jobScheduler != null) {
            jobScheduler.schedule(jobInfo);
        }
    }

    /**
     * Copy file
     */
    public static void copyFile(File src, File dst) throws IOException {
        // The input stream is opened outside the try-with-resources and closed in finally, so it
        // is released even if creating the output stream fails.
        InputStream in = new FileInputStream(src);

        try (OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1 at end of file.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Notify failure
     */
    private void notifyFailure(ConversionJob conversion, AppPreferences appPreferences, int position) {
        // Only the state changes to 5; the status string keeps whatever value it already had.
        conversion.setState(5);
        appPreferences.updateJob(conversion);
        appPreferences.removeProcessingLocal(conversion);

        Intent intent = new Intent(context, MainActivity.class);
        // Both notify methods use request code 0 for MainActivity, so they resolve to the same
        // PendingIntent and FLAG_UPDATE_CURRENT replaces its extras with this intent's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context, "Conversions")
                .setSmallIcon(R.drawable.ic_error_warning)
                .setColor(context.getResources().getColor(R.color.red))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setTicker(context.getString(R.string.conversion_failed_c))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentTitle(context.getString(R.string.conversion_failed_c))
                .setContentText(conversion.getFileName() + " " +
                        context.getString(R.string.failed_to_convert))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true).build();
        broadcastNotification(position, notification);
        context.sendBroadcast(new Intent("com.cyvetix.publishertopdf.ACTION_REFRESH_UI"), "com.cyvetix.publishertopdf.PRIVATE");
    }

    private void broadcastNotification(int position, Notification notification) {
        Intent intent = new Intent("com.cyvetix.publishertopdf.ACTION_SHOW_NOTIFICATION");
        intent.putExtra("REQUEST_CODE", position);
        intent.putExtra("NOTIFICATION", notification);
        intent.putExtra("intent_status","failed");
        // Sent as an ordered broadcast limited to holders of the private permission, starting with
        // result code RESULT_OK and no final receiver; the intent_status extra is added only on
        // this failure path.
        context.sendOrderedBroadcast(intent, "com.cyvetix.publishertopdf.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }


    /**
     * Notify success
     */
    private void notifySuccess(ConversionJob conversion, int position) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("SUCCESSFUL_NOTIFICATION", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context, "Conversions")
                .setSmallIcon(R.drawable.ic_success)
                .setColor(context.getResources().getColor(R.color.light_green))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setTicker(context.getString(R.string.conversion_complete))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentTitle(context.getString(R.string.conversion_complete))
                .setContentText(conversion.getFileName() + " " +
                        context.getString(R.string.is_ready))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true).build();
        // Same broadcast shape as broadcastNotification, but without the intent_status extra.
        Intent broadcast = new Intent("com.cyvetix.publishertopdf.ACTION_SHOW_NOTIFICATION");
        broadcast.putExtra("REQUEST_CODE", position);
        broadcast.putExtra("NOTIFICATION", notification);
        context.sendOrderedBroadcast(broadcast, "com.cyvetix.publishertopdf.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }
}
