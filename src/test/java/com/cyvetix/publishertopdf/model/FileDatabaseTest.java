/*
 * Round-trips conversion jobs through the SQLite tables behind `AppPreferences`. Those tables are
 * the main file list and the uploading, processing, downloading and local-processing tables. Each
 * test starts from a cleared database helper and transfer state. The tests build jobs the way the
 * file chooser does, store them, read them back, and follow one job through its state changes.
 * Each state change is an update to the main table plus an add or remove on a stage table. The
 * last test hand-builds a version-3 schema, opened before the helper, to exercise its upgrade
 * path.
 */
package com.cyvetix.publishertopdf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDatabaseTest {

    private Context context;
    private AppPreferences prefs;

    @Before
    public void setUp() {
        // Drops the cached helper so the next access opens the database afresh for this test's
        // application.
        ReflectionHelpers.setStaticField(FileDatabase.class, "instance", null);
        TransferState.setInstance(null);
        context = RuntimeEnvironment.getApplication();
        prefs = new AppPreferences(context);
    }

    /** A job as the file chooser builds it. */
    private static ConversionJob chosenJob(String name) {
        // State 1 with status "RUNNING" is the starting point that
        // `statusChangesMoveTheJobThroughTheTables` advances to 2, 3 and 4.
        ConversionJob job = new ConversionJob();
        job.setFileName(name);
        job.setState(1);
        job.setConversionStatus("RUNNING");
        // A fresh id per call, so two jobs built here never share an id.
        job.setJobId(ConversionUtils.generateUniqueName());
        job.setFilePath("/sdcard/Documents/" + name);
        job.setExtension("pub");
        // 2048 bytes is formatted once here and must read back as "2 KB".
        job.setFileSize(ConversionUtils.formatFileSize(2048));
        job.setConversionType("2PDF");
        job.setLocalConversionType("PUB2PDF");
        return job;
    }

    @Test
    public void queuedJobReadsBackWithTheSameValues() {
        ConversionJob job = chosenJob("flyer.pub");
        // A start time with a nonzero millisecond part (123) shows the stored value keeps full
        // millisecond precision.
        job.setStartTime(1700000000123L);
        job.setServerUrl(" ");
        job.setUploadStartedAt(5L);
        prefs.addFile(job);   // INSERT table_files
        prefs.addUploading(job);    // INSERT table_files_uploading

        // Both tables must return the same fifteen values, so one set of assertions runs over each
        // list.
        for (ArrayList<ConversionJob> list : Arrays.asList(prefs.getFilesInQueue(), prefs.getUploadingFiles())) {
            assertEquals(1, list.size());
            ConversionJob read = list.get(0);
            assertEquals("flyer.pub", read.getFileName());
            assertEquals("2 KB", read.getFileSize());
            // The date is compared with the job's own `getDate()` rather than a literal, since the
            // test never sets it.
            assertEquals(job.getDate(), read.getDate());
            assertEquals("/sdcard/Documents/flyer.pub", read.getFilePath());
            assertEquals(job.getJobId(), read.getJobId());
            assertEquals(1, read.getState());
            assertEquals("RUNNING", read.getConversionStatus());
            assertEquals(" ", read.getServerUrl());
            assertEquals("2PDF", read.getConversionType());
            assertEquals("PUB2PDF", read.getLocalConversionType());
            assertEquals("pub", read.getExtension());
            assertEquals(1700000000123L, read.getStartTime());
            assertEquals(5L, read.getUploadStartedAt());
        }
    }

    @Test
    public void statusChangesMoveTheJobThroughTheTables() {
        ConversionJob job = chosenJob("a.pub");
        prefs.addFile(job);
        prefs.addUploading(job);

        // uploaded: converting on the server (ConversionPollJob)
        job.setState(2);
        prefs.updateJob(job);
        prefs.addProcessing(job);
        prefs.removeUploading(job);
        assertTrue(prefs.getUploadingFiles().isEmpty());
        assertEquals(2, prefs.getProcessingFiles().get(0).getState());

        // converted: waiting for download (ConversionResultHandler)
        job.setState(3);
        prefs.updateJob(job);
        prefs.removeProcessing(job);
        prefs.addDownloading(job);
        assertTrue(prefs.getProcessingFiles().isEmpty());
        assertEquals(3, prefs.getDownloadingFiles().get(0).getState());

        // downloaded (DownloadProcessor)
        job.setState(4);
        prefs.updateJob(job);
        prefs.removeDownloading(job);
        assertTrue(prefs.getDownloadingFiles().isEmpty());
        assertEquals(1, prefs.getFilesInQueue().size());
        assertEquals(4, prefs.getFilesInQueue().get(0).getState());

        // removed from the list
        prefs.removeFileByNameAndJob(job);
        assertTrue(prefs.getFilesInQueue().isEmpty());
    }

    @Test
    public void cancelledJobIsDroppedFromProcessingOthersStay() {
        ConversionJob running = chosenJob("a.pub");
        ConversionJob cancelled = chosenJob("b.pub");
        prefs.addProcessing(running);
        prefs.addProcessing(cancelled);
        ArrayList<ConversionJob> pending = new ArrayList<>();
        pending.add(running);
        pending.add(cancelled);
        // `shown` is the copied list whose entry 1 is set to state 7 below.
        // `updateConversionStatus` takes the original list and the copy side by side.
        ArrayList<ConversionJob> shown = ConversionUtils.copyConversions(pending);
        shown.get(1).setState(7);

        // Index 0 is unchanged and returns false. Index 1, marked state 7, returns true and loses
        // its processing row; the running job's row stays.
        assertFalse(ConversionUtils.updateConversionStatus(context, 0, pending, shown));
        assertTrue(ConversionUtils.updateConversionStatus(context, 1, pending, shown));
        assertEquals(1, prefs.getProcessingFiles().size());
        assertEquals(running.getJobId(), prefs.getProcessingFiles().get(0).getJobId());
    }

    @Test
    public void localPdfStatusIsUpdatedUnderTheJobsOwnId() {
        ConversionJob job = chosenJob("scan.jpg");
        job.setState(2);
        // The local-processing row is stored with state 2, then updated in place to state 4 and
        // "PROCESSED".
        prefs.addProcessingLocal(job);
        job.setState(4);
        job.setConversionStatus("PROCESSED");
        // The status is passed separately from the job; both the state and the status must change
        // in the stored row.
        prefs.updateProcessingLocal(job, job.getConversionStatus());
        assertEquals(4, prefs.getProcessingLocalFiles().get(0).getState());
        assertEquals("PROCESSED", prefs.getProcessingLocalFiles().get(0).getConversionStatus());
    }

    @Test
    public void jobWithoutIdIsSavedAgainUnderItsNewId() {
        ConversionJob job = chosenJob("old.pdf");
        // A single-space id stands for a job not yet given a real id.
        job.setJobId(" ");
        prefs.addFile(job);
        job.setJobId(ConversionUtils.generateUniqueName());
        // The row is found by the file path passed here and rewritten with the job's new id, which
        // is what reads back below.
        prefs.replaceFileByName(job, job.getFilePath());
        assertEquals(job.getJobId(), prefs.getFilesInQueue().get(0).getJobId());
    }

    @Test
    public void upgradeFromVersion3CreatesTheLocalProcessingTable() {
        // Creates the version-3 layout by hand under the helper's file name "db.files": four
        // tables and no local-processing table.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("db.files"), null);
        for (String table : new String[]{"table_files", "table_files_uploading", "table_files_downloading", "table_files_processing"}) {
            db.execSQL("create table " + table + " (_id integer primary key autoincrement, file_name text, file_size text, file_date text, file_path text, job_id text, file_status integer, conversion_status text, file_url text, file_date_in_millis integer default 0, upload_started_at integer default 0, conversion_started_at integer default 0, download_started_at integer default 0)");
        }
        // Version 3 is stamped and the handle closed, so the helper's next open runs its upgrade
        // on this file.
        db.setVersion(3);
        db.close();

        ConversionJob job = chosenJob("scan.jpg");
        // This insert succeeds only if the upgrade created the local-processing table.
        prefs.addProcessingLocal(job);
        assertEquals(1, prefs.getProcessingLocalFiles().size());
    }
}
