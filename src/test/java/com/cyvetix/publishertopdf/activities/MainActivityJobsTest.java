/*
 * Drives MainActivity the way the system would, through launch intents, share intents, activity
 * results, permission results, menu clicks and dialog buttons, then checks shared state. That
 * state is the TransferState singleton (the queue of pending jobs and the list of shown files),
 * AppPreferences (files uploading, flags, counters), work tagged upload_worker in WorkManager, and
 * pending JobScheduler jobs. setUp resets the singletons and installs a WorkManager whose
 * executors run inline, so enqueued work is countable at once. Helpers write small files, build
 * share intents, click views in the newest dialog and idle the main looper, where the activity
 * posts its updates.
 */
package com.cyvetix.publishertopdf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.jobs.DiscountJob;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.cyvetix.publishertopdf.model.FileDatabase;
import com.cyvetix.publishertopdf.model.TransferState;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.theartofdev.edmodo.cropper.CropImage;

import app.conversion.ConversionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's jobs, started as the app starts MainActivity (a free user unless a test says otherwise). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {

    private Context ctx;
    private AppPreferences prefs;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Grants storage writing and the app's own permission; the latter is the one the rating
        // test's ordered broadcast requires of its receivers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                "com.cyvetix.publishertopdf.PRIVATE");
        // One executor that runs each task on the calling thread, used for WorkManager's work and
        // its internal tasks alike.
        Executor sync = Runnable::run;
        // Installs this WorkManager as the instance that WorkManager.getInstance returns, so work
        // the activity enqueues goes through the inline executor and uploadsQueued sees it
        // straight away.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(ctx,
                new Configuration.Builder().setExecutor(sync).setTaskExecutor(sync).build(), new WorkManagerTaskExecutor(sync), true));
        // Clears FileDatabase's static instance, so the next access opens a database for this
        // test's application instead of reusing one built for an earlier test.
        ReflectionHelpers.setStaticField(FileDatabase.class, "instance", null);
        // Clears the shared TransferState, so queues and file lists from earlier tests are gone.
        TransferState.setInstance(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        prefs = new AppPreferences(ctx);
    }

    private MainActivity launch(Intent intent) {
        // Idling after setup runs whatever the activity posted while starting, such as dialogs and
        // list updates.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private Uri file(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{1, 2, 3});
        }
        return Uri.fromFile(f);
    }

    private Intent send(Uri... uris) {
        // One Uri gives ACTION_SEND and more give ACTION_SEND_MULTIPLE; the Uris travel in the
        // ClipData only, the first as the clip's first item and the rest added in order.
        Intent intent = new Intent(uris.length > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND).setType("*/*");
        ClipData clip = ClipData.newRawUri(null, uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        intent.setClipData(clip);
        return intent;
    }

    private View click(int id) {
        // Looks the id up in the newest dialog only; if that dialog lacks the view, findViewById
        // returns null and performClick throws.
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        view.performClick();
        ShadowLooper.idleMainLooper();
        return view;
    }

    /**
     * Registers another app as a handler for the intent, so code that asks the package manager
     * whether the intent resolves goes on to start it.
     */
    private void resolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Handler";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private int uploadsQueued() throws Exception {
        // get() waits on the future, which the inline executors have already completed; each
        // enqueued upload work adds one entry.
        return WorkManager.getInstance(ctx).getWorkInfosByTag("upload_worker").get().size();
    }

    /** Converted files in the storage folder are listed on first start, newest on top, with live progress. */
    @Test
    public void listShowsConversionsNewestFirstWithProgress() throws Exception {
        // One converted file already in the storage folder and one running job stored in
        // preferences make the two items expected below.
        file(ConversionManager.getStorageDirectory(ctx), "old.pdf");
        ConversionJob running = new ConversionJob();
        running.setFileName("new.pub");
        running.setFilePath("/none/new.pub");
        running.setJobId("job-2");
        running.setState(1);
        // The start time is a minute ahead of now, so the running job counts as newer than
        // old.pdf.
        running.setStartTime(System.currentTimeMillis() + 60000);
        prefs.addFile(running); // stores it in the list's table

        MainActivity activity = launch(null);
        RecyclerView list = activity.findViewById(R.id.main_activity_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        // Reversed layout, so 'newest first' on screen means newest last in the files list.
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).getReverseLayout());
        ArrayList<ConversionJob> files = TransferState.getInstance(ctx).getFiles();
        assertEquals("new.pub", files.get(files.size() - 1).getFileName()); // the last item is drawn on top
        assertEquals(View.GONE, activity.findViewById(R.id.tap_info_conversions).getVisibility());

        // Measuring and laying out the list binds its rows, so each shown job gets the view holder
        // that the progress broadcast updates.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        // The progress arrives as the string '40' with the job id; both the shared upload progress
        // and the job's secondary progress bar are expected to read 40.
        activity.sendBroadcast(new Intent(ConversionManager.ACTION_UPLOAD_PROGRESS)
                .putExtra("progress_job_id", "job-2").putExtra("progress_status", "40"));
        ShadowLooper.idleMainLooper();
        assertEquals(40, TransferState.getInstance(ctx).getUploadProgress());
        assertEquals(40, files.get(files.size() - 1).getViewHolder().secondaryProgressBar.getProgress());
    }

    /** Overflow menu, sort: choosing "by name" is stored and re-sorts the list. */
    @Test
    public void sortChoiceResortsTheList() throws Exception {
        file(ConversionManager.getStorageDirectory(ctx), "a.pdf");
        file(ConversionManager.getStorageDirectory(ctx), "b.pdf");
        MainActivity activity = launch(null);

        // The sort dialog comes from the overflow item; idling shows it before the radio button is
        // clicked.
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        ShadowLooper.idleMainLooper();
        click(R.id.radio_button_sort_name);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(prefs.isSortByName()); // the stored flag means "by date"
        // b.pdf at index 0 leaves a.pdf last, and so at the top of the screen.
        assertEquals("b.pdf", TransferState.getInstance(ctx).getFiles().get(0).getFileName());
    }

    /** The add button opens device files (in-app chooser), cloud files (system picker) and scan (camera permission first). */
    @Test
    public void addMenuOpensDeviceCloudAndScan() throws Exception {
        MainActivity activity = launch(null);
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.fab_animated).performClick();
        // Idling 500 ms of main-looper time lets the add button's animation run, so the smaller
        // buttons respond to clicks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.findViewById(R.id.fab_mini_device_files).performClick();
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(FileChooserListActivity.class.getName(), chooser.intent.getComponent().getClassName());
        assertEquals(104, chooser.requestCode);
        ConversionJob chosen = new ConversionJob(); // what the chooser leaves in the shared queue
        chosen.setFilePath(file(ctx.getCacheDir(), "card.pub").getPath());
        chosen.setExtension("pub");
        TransferState.getInstance(ctx).getQueue().add(chosen);
        // The result carries no data, so the file is known only through the queue; a free user's
        // .pub file then brings the free conversion dialog.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_free_conversion));
        ShadowDialog.getLatestDialog().dismiss();

        // Registered so that the system picker intent resolves before the cloud button is pressed.
        resolvable(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"));
        activity.findViewById(R.id.fab_mini_cloud_files).performClick();
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(101, picker.requestCode);

        activity.findViewById(R.id.fab_scan_doc).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the scan explanation asks for the camera with request code 206; the grant is
        // then reported by calling onRequestPermissionsResult directly, which starts
        // ScannerActivity.
        assertEquals(206, shadow.getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(206, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ScannerActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    /** Without storage permission the add button explains first, then asks for it. */
    @Test
    public void addButtonAsksForStoragePermission() {
        // Denying storage writing here overrides the grant from setUp.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs.setGetFilesFromDirectory(false);
        MainActivity activity = launch(null);

        activity.findViewById(R.id.fab_animated).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first press of the add button only explains; its positive button then asks for
        // storage with request code 200.
        assertEquals(ctx.getString(R.string.ok_i_understand), info.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    /** A Publisher file shared by another app: a free user converts it free, and it is queued for upload. */
    @Test
    public void sharedPublisherFileIsQueuedForUpload() throws Exception {
        // The shared file arrives with the launch intent; for a free user a .pub file brings the
        // free conversion dialog.
        MainActivity activity = launch(send(file(ctx.getCacheDir(), "card.pub")));

        click(R.id.dialog_free_conversion);

        // Choosing the free conversion marks the file as uploading, gives the queued job the local
        // type PUB2PDF and enqueues one upload work; the tap hint is hidden.
        assertEquals(1, prefs.getUploadingFiles().size());
        assertEquals("card.pub", prefs.getUploadingFiles().get(0).getFileName());
        assertEquals("PUB2PDF", TransferState.getInstance(ctx).getQueue().get(0).getLocalConversionType());
        assertEquals(1, uploadsQueued());
        assertEquals(View.GONE, activity.findViewById(R.id.tap_info_conversions).getVisibility());
    }

    /** A shared document whose name has no extension is typed by its MIME type. */
    @Test
    public void sharedFileWithoutExtensionIsTypedByItsMimeType() {
        Robolectric.setupContentProvider(NamelessProvider.class, "docs.test");
        launch(send(Uri.parse("content://docs.test/1")));

        assertEquals(1, TransferState.getInstance(ctx).getQueue().size());
        // The provider names the file 'card' with no extension and types it
        // application/x-mspublisher; the queued job is named 'card.pub', so the extension comes
        // from the MIME type.
        assertEquals("card.pub", TransferState.getInstance(ctx).getQueue().get(0).getFileName());
    }

    /** Serves one Publisher document named "card", without an extension. */
    public static class NamelessProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "application/x-mspublisher"; }
        /**
         * Ignores projection, selection and sort, and always answers one row: display name 'card',
         * size 3.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{"card", 3});
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Files of different types shared together are refused with one message, and none is converted. */
    @Test
    public void mixedFileTypesAreRefused() throws Exception {
        // Subscribed before launch and given the purchase after it; toasts shown while starting
        // are cleared, so only those caused by the shared files are counted.
        prefs.setUserSubscribed(true);
        MainActivity activity = launch(null);
        prefs.setAllConversionsPurchase(true);
        ShadowToast.reset();
        // Three files of two types, one .pub and two .pdf, handed over after launch.
        activity.handleIncomingIntent(send(file(ctx.getCacheDir(), "a.pub"), file(ctx.getCacheDir(), "b.pdf"),
                file(ctx.getCacheDir(), "c.pdf")));
        ShadowLooper.idleMainLooper();

        // One toast for the whole batch and no conversion dialog.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(ctx.getString(R.string.only_one_type), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** A photo from the camera (request 105) opens the crop screen. */
    @Test
    public void cameraPhotoOpensTheCropScreen() throws Exception {
        MainActivity activity = launch(null);
        // Request code 105 with the photo's Uri as the result data.
        activity.onActivityResult(105, Activity.RESULT_OK, new Intent().setData(file(ctx.getCacheDir(), "photo.jpg")));

        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    /** Device files (request 104): the Publisher file tapped in the in-app chooser is converted free and queued. */
    @Test
    public void chosenDeviceFileIsQueuedForUpload() throws Exception {
        // Only card.pub is written, inside Docs, so the tapped row 1 is that file.
        file(new File(Environment.getExternalStorageDirectory(), "Docs"), "card.pub");
        MainActivity activity = launch(null);
        shadowOf(activity).clickMenuItem(R.id.action_device_files);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser's scan runs inline; the chooser is built from the very intent MainActivity
        // started, and its result code is passed back with no data.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FileChooserListActivity files = Robolectric.buildActivity(FileChooserListActivity.class, chooser.intent).setup().get();
        ShadowLooper.idleMainLooper();
        ((ListView) files.findViewById(R.id.filechooser_activity_list_view)).performItemClick(null, 1, 0); // row 0: the folder
        shadowOf(activity).receiveResult(chooser.intent, shadowOf(files).getResultCode(), null);
        ShadowLooper.idleMainLooper();
        click(R.id.dialog_free_conversion);

        assertEquals("card.pub", prefs.getUploadingFiles().get(0).getFileName());
        assertEquals("PUB2PDF", TransferState.getInstance(ctx).getQueue().get(0).getLocalConversionType());
        assertEquals(1, uploadsQueued());
    }

    /** Cloud files (request 101) with several files: a lifetime user picks PDF and every file is queued. */
    @Test
    public void pickedCloudFilesAreQueuedTogether() throws Exception {
        prefs.setUserSubscribed(true);
        MainActivity activity = launch(null);
        prefs.setUserSubscribed(true); // the stand-in store has since answered "not bought"
        resolvable(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"));
        shadowOf(activity).clickMenuItem(R.id.action_cloud_files);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is asked to allow several files.
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // The picked Uris come back in ClipData, as send builds them; choosing the PDF conversion
        // queues both files under a single upload work.
        Intent data = send(file(ctx.getCacheDir(), "a.pub"), file(ctx.getCacheDir(), "b.pub"));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
        click(R.id.pub_to_pdf_conversion);

        assertEquals(2, prefs.getUploadingFiles().size());
        assertEquals(1, uploadsQueued());
    }

    /** All conversions pack: a PDF gets the PDF dialog, and the chosen target goes with the upload. */
    @Test
    public void pdfInputOffersItsConversions() throws Exception {
        // With the all-conversions purchase a PDF brings the PDF dialog; choosing Excel sets the
        // conversion type to PDF2XLS.
        prefs.setAllConversionsPurchase(true);
        launch(send(file(ctx.getCacheDir(), "table.pdf")));

        click(R.id.excel_conversion);

        assertEquals("PDF2XLS", TransferState.getInstance(ctx).getQueue().get(0).getConversionType());
        assertEquals(1, prefs.getUploadingFiles().size());
    }

    /** Free users convert Publisher files only, one at a time; the upgrade action opens the purchase screen. */
    @Test
    public void purchaseGatesStayInForce() throws Exception {
        // A free user sharing a PDF gets the wrong-input toast, and nothing is uploaded.
        launch(send(file(ctx.getCacheDir(), "table.pdf")));
        assertEquals(ctx.getString(R.string.wrong_file_input), ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs.getUploadingFiles().size());

        // With a file still in process, the add button shows a snackbar whose upgrade action opens
        // PurchasesActivity instead of adding a file.
        prefs.setFileInProcess(true);
        MainActivity activity = launch(null);
        activity.findViewById(R.id.fab_animated).performClick();
        ShadowLooper.idleMainLooper();
        TextView action = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(ctx.getString(R.string.upgrade), action.getText().toString());
        action.performClick();
        assertEquals(PurchasesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** An image goes through the crop screen and becomes a local image-to-PDF job. */
    @Test
    public void croppedImageBecomesLocalPdfJob() throws Exception {
        prefs.setAllConversionsPurchase(true);
        MainActivity activity = launch(send(file(ctx.getCacheDir(), "photo.jpg")));
        prefs.setAllConversionsPurchase(true); // the stand-in store has since answered "not bought"
        // The image takes the same dialog button as a Publisher file and goes to the crop screen
        // first.
        click(R.id.pub_to_pdf_conversion);

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        Uri cropped = file(ctx.getCacheDir(), "cropped.jpg");
        // The crop result comes back under the extra key CROP_IMAGE_EXTRA_RESULT, holding the
        // cropped Uri.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("CROP_IMAGE_EXTRA_RESULT", cropped));
        ShadowLooper.idleMainLooper();

        // The job is converted on the device: JobScheduler job 3 is pending and no upload work is
        // enqueued.
        assertEquals("IMAGE_TO_PDF", TransferState.getInstance(ctx).getQueue().get(0).getLocalConversionType());
        JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(scheduler.getPendingJob(3)); // PDFCreationJob
        assertEquals(0, uploadsQueued());
    }

    /** A scan handed over by the scanner screen becomes a local image-to-PDF job under the given name. */
    @Test
    public void scanHandOffBecomesLocalPdfJob() throws Exception {
        // The scan's Uri travels as a string extra along with its name; '.jpg' is appended to the
        // name, so 'Scan 1' becomes 'Scan 1.jpg'.
        Intent scan = new Intent().putExtra("upload_file_intent", file(ctx.getCacheDir(), "scan.jpg").toString())
                .putExtra("upload_file_name", "Scan 1");
        launch(scan);

        ConversionJob job = TransferState.getInstance(ctx).getQueue().get(0);
        assertEquals("Scan 1.jpg", job.getFileName());
        assertEquals("IMAGE_TO_PDF", job.getLocalConversionType());
        assertNotNull(((JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(3));
    }

    /** A free user's start leaves the offer pending for a day; once it has fired, a start schedules none. */
    @Test
    public void startSchedulesTheOfferUntilItHasFired() {
        JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        launch(null);
        assertEquals(DiscountJob.class.getName(), scheduler.getPendingJob(2).getService().getClassName());
        // 24 * 60 * 60 * 1000 ms = 86,400,000 ms, a day before the discount job may run.
        assertEquals(24 * 60 * 60 * 1000L, scheduler.getPendingJob(2).getMinLatencyMillis());

        // Cancelling all pending jobs first makes the second launch's outcome its own: with the
        // fired flag set, job 2 is not scheduled again.
        scheduler.cancelAll();
        prefs.setAppDiscountFired(true);
        launch(null);
        assertNull(scheduler.getPendingJob(2));
    }

    /** Opening the discount notification starts the offer's clock and shows the purchase screen. */
    @Test
    public void discountNotificationOpensPurchases() {
        MainActivity activity = launch(new Intent().putExtra("discount_notification", true).putExtra("discount_type", "FC"));

        // The offer's start is recorded as a positive timestamp.
        assertTrue(prefs.getDiscountStartedTime() > 0);
        assertEquals(PurchasesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Item menu of a running upload: cancel marks it failed; retry queues it again. */
    @Test
    public void itemMenuCancelsAndRetries() throws Exception {
        // A shared .pub file converted free gives one running upload, the first entry of the files
        // list.
        MainActivity activity = launch(send(file(ctx.getCacheDir(), "card.pub")));
        click(R.id.dialog_free_conversion);
        ConversionJob job = TransferState.getInstance(ctx).getFiles().get(0);

        activity.showContextMenu(job, 0);
        click(R.id.action_cancel);
        // Cancel is expected to set the stored job's state to 8 and to raise the file-cancelled
        // flag.
        assertEquals(8, prefs.getFilesInQueue().get(0).getState());
        assertTrue(prefs.isFileCanceled());

        activity.showContextMenu(TransferState.getInstance(ctx).getFiles().get(0), 0);
        click(R.id.action_try_again);
        // Retry is posted with a delay; idling 300 ms runs it, after which the job is queued again
        // and a second upload work joins the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, TransferState.getInstance(ctx).getQueue().size());
        assertEquals(1, prefs.getUploadingFiles().size());
        assertEquals(2, uploadsQueued());
    }

    /** A cancelled upload leaves the upload queue: the next conversion uploads only its own file. */
    @Test
    public void cancelledUploadIsNotUploadedWithTheNext() throws Exception {
        MainActivity activity = launch(send(file(ctx.getCacheDir(), "card.pub")));
        click(R.id.dialog_free_conversion);
        activity.showContextMenu(TransferState.getInstance(ctx).getFiles().get(0), 0);
        click(R.id.action_cancel);

        activity.handleIncomingIntent(send(file(ctx.getCacheDir(), "menu.pub")));
        ShadowLooper.idleMainLooper();
        click(R.id.dialog_free_conversion);

        // Only menu.pub is uploading, so the cancelled card.pub was taken off the uploading list.
        assertEquals(1, prefs.getUploadingFiles().size());
        assertEquals("menu.pub", prefs.getUploadingFiles().get(0).getFileName());
    }

    /** Item menu of a finished file: view, open, share, rename, details, and delete with undo. */
    @Test
    public void itemMenuOfAFinishedFile() throws Exception {
        File dir = ConversionManager.getStorageDirectory(ctx);
        file(dir, "report.pdf");
        MainActivity activity = launch(null);
        // The only listed file is report.pdf, the one written into the storage folder.
        ConversionJob job = TransferState.getInstance(ctx).getFiles().get(0);

        activity.showContextMenu(job, 0);
        click(R.id.action_view);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        // View opens the app's own PdfRenderActivity.
        assertEquals(PdfRenderActivity.class.getName(), viewer.getComponent().getClassName());

        // Robolectric keeps the public folders apart from the storage root that the file provider serves.
        ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().getParentFile().toPath());
        // Open and share start a chooser, which has to resolve; the wrapped intent is read from
        // EXTRA_INTENT.
        resolvable(new Intent(Intent.ACTION_CHOOSER));
        activity.showContextMenu(job, 0);
        click(R.id.action_open);
        Intent open = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        activity.showContextMenu(job, 0);
        click(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        // The shared stream's Uri ends with the file's name.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("report.pdf"));

        activity.showContextMenu(job, 0);
        click(R.id.action_rename);
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.rename_edittext);
        // The rename field offers the name without its extension; the new name keeps .pdf.
        assertEquals("report", name.getText().toString());
        name.setText("summary");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(dir, "summary.pdf").isFile());

        activity.showContextMenu(TransferState.getInstance(ctx).getFiles().get(0), 0);
        click(R.id.action_details);
        TextView details = ShadowDialog.getLatestDialog().findViewById(R.id.details_file_name);
        // Details show the renamed file, so the rename also updated the listed job.
        assertEquals("summary.pdf", details.getText().toString());

        activity.showContextMenu(TransferState.getInstance(ctx).getFiles().get(0), 0);
        click(R.id.action_delete);
        // Delete takes the item off the list at once; pressing the snackbar's undo and idling 3 s
        // brings it back, with the file still on disk.
        assertEquals(0, TransferState.getInstance(ctx).getFiles().size());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, TransferState.getInstance(ctx).getFiles().size());
        assertTrue(new File(dir, "summary.pdf").isFile());

        activity.showContextMenu(TransferState.getInstance(ctx).getFiles().get(0), 0);
        click(R.id.action_delete);
        // Without undo, once 3 s have passed the file itself is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(new File(dir, "summary.pdf").exists());
    }

    /** Overflow menu: supported conversions, recommend, contact, and restore purchases. */
    @Test
    public void overflowMenuItems() {
        MainActivity activity = launch(null);
        ShadowActivity shadow = shadowOf(activity);

        shadow.clickMenuItem(R.id.action_conversions);
        assertEquals(SupportedConversions.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        shadow.clickMenuItem(R.id.action_recommend_us);
        // Recommend shares text through a chooser; the text is read from the wrapped intent.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.converterstudio.example/mobileApps", share.getStringExtra(Intent.EXTRA_TEXT));

        resolvable(new Intent(Intent.ACTION_CHOOSER));
        shadow.clickMenuItem(R.id.action_contact);
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Contact starts a mail chooser whose mailto address has '@' percent-encoded as %40.
        assertEquals("mailto:mobile.support%40converterstudio.example", mail.getDataString());

        shadow.clickMenuItem(R.id.action_restore);
        // Restore reaches PurchasesActivity only after the main looper is idled.
        ShadowLooper.idleMainLooper();
        assertEquals(PurchasesActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    /** Every fifth successful conversion asks for a rating; five stars open the store page. */
    @Test
    public void rateDialogEveryFifthSuccess() {
        // The counter is set so that the next success broadcast shows the rating dialog.
        prefs.setCounterRateUsDialog(10);
        MainActivity activity = launch(null);

        // An ordered broadcast delivered only to receivers holding the app's private permission,
        // reporting a successful conversion.
        activity.sendOrderedBroadcast(new Intent("com.cyvetix.publishertopdf.ACTION_SHOW_NOTIFICATION")
                .putExtra("intent_status", "success"), "com.cyvetix.publishertopdf.PRIVATE");
        ShadowLooper.idleMainLooper();
        // The first click opens the star choice; five stars store 5, stop the rating dialog and
        // open the app's store page.
        click(R.id.rate_able2doc);
        click(R.id.star_five);

        assertEquals(5, prefs.getReviewStars());
        assertFalse(prefs.isShowRateAppDialog());
        assertEquals("market://details?id=com.cyvetix.publishertopdf", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Remote config naming a newer version brings the update prompt; "Later" is remembered. */
    @Test
    @SuppressWarnings("unchecked")
    public void remoteConfigDrivesTheUpdatePrompt() throws Exception {
        // Posted instead of run now, so the value is written when launch runs the main looper
        // while the activity starts.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // Writes a newer version into the private values map of the FirebaseRemoteConfig
                // instance by reflection.
                Field values = FirebaseRemoteConfig.class.getDeclaredField("values");
                values.setAccessible(true);
                ((Map<String, String>) values.get(FirebaseRemoteConfig.getInstance())).put("app_version_publisher_to_pdf", "30000099");
            } catch (ReflectiveOperationException e) {
                // A reflection failure fails the test instead of being lost on the looper.
                throw new AssertionError(e);
            }
        });
        launch(null);

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ctx.getString(R.string.later), prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Pressing Later is expected to store the flag that remembers the choice.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.isShowLaterNewVersionsDialog());
    }
}
