/*
 * Persists conversion jobs in SQLite across five tables with identical columns: a main list plus
 * uploading, processing, local-processing and downloading queues. A single instance is shared
 * through getInstance, and every public query and write method is synchronized on it, so calls
 * from different threads run one at a time. Each write turns a ConversionJob into column values
 * through putFileValues, and each read rebuilds one through readFile, so the two must agree on
 * column names. Each list getter first runs the matching count query and returns an empty list
 * early. getProcessingFiles also hands its result to TransferState. Schema version 5 is built
 * fresh by onCreate, and older databases go through migrate.
 */
package com.cyvetix.publishertopdf.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class FileDatabase extends SQLiteOpenHelper {
    /**
     * Shared instance, built on the first getInstance call and kept for the life of the process.
     */
    private static FileDatabase instance = null;
    /**
     * Application context from getInstance, handed to TransferState whenever processing rows are
     * read.
     */
    private Context context;
    private FileDatabase(Context context) {
        // Opens the file db.files at schema version 5. On first access through
        // getWritableDatabase, a missing file runs onCreate and a file stored at a lower version
        // runs onUpgrade.
        super(context, "db.files", null, 5);
        this.context = context;
    }

    public static FileDatabase getInstance(Context context) {
        if (instance == null) {
            // Wrapping the application context keeps the singleton from holding on to the caller's
            // Activity or Service context.
            instance = new FileDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The empty checks share one pattern. count(*) always yields exactly one row, so moveToFirst
     * and getInt(0) are valid even on an empty table, and the cursor is closed on both return
     * paths.
     */
    public synchronized boolean isTableFilesEmpty() {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT count(*) FROM table_files";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();

        int count = cursor.getInt(0);
        if (count == 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Matches by file_name, not job_id, and overwrites all fifteen data columns of every matching
     * row. If two rows share the name, both get the same values including job_id; if none match,
     * nothing changes.
     */
    public synchronized void updateFileByName(ConversionJob file, String name) {
        if (file == null) return;
        ContentValues values = new ContentValues();
        putFileValues(values, file);

        String[] whereArgs = new String[]{name};
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("table_files", values, "file_name = ?", whereArgs);
    }

    /**
     * Counts rows in the local-processing queue so getProcessingLocalFiles can skip the full
     * query.
     */
    public synchronized boolean isProcessingLocalEmpty() {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT count(*) FROM table_files_processing_local";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();

        int count = cursor.getInt(0);
        if (count == 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Counts rows in the uploading queue for getUploadingFiles.
     */
    public synchronized boolean isUploadingEmpty() {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT count(*) FROM table_files_uploading";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();

        int count = cursor.getInt(0);
        if (count == 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Deletes every main-table row carrying this job's id. Because job_id is not unique,
     * duplicates left by calling addFile twice are all removed. A null job does nothing.
     */
    public synchronized void removeFile(ConversionJob file) {
        if (file == null) return;

        ContentValues values = new ContentValues();
        putFileValues(values, file);

        String[] whereArgs = new String[]{file.getJobId()};
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("table_files", "job_id = ?", whereArgs);
    }

    /**
     * Builds a fresh ConversionJob per main-table row, in the order SQLite returns them. The empty
     * check returns an empty, non-null list, so callers can iterate without a null check.
     */
    public synchronized ArrayList<ConversionJob> getAllFiles() {
        ArrayList<ConversionJob> files = new ArrayList<>();
        if (isTableFilesEmpty()) return files;

        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM table_files";
        Cursor cursor = db.rawQuery(query, null);
        // The loop relies on moveToFirst placing the cursor on a row. If the table is emptied
        // between the count and this query, isAfterLast is true at once and the loop is skipped.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ConversionJob file = new ConversionJob();
            readFile(file, cursor);
            files.add(file);
            cursor.moveToNext();
        }
        cursor.close();
        return files;
    }

    /**
     * Appends a row to the uploading queue with a new _id, and nothing stops the same job_id from
     * being inserted twice.
     */
    public synchronized void addUploading(ConversionJob file) {
        if (file == null) return;

        ContentValues values = new ContentValues();
        putFileValues(values, file);

        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("table_files_uploading", null, values);
    }

    /**
     * Appends to the downloading queue, and removeDownloading later deletes the row by job_id.
     */
    public synchronized void addDownloading(ConversionJob file) {
        if (file == null) return;

        ContentValues values = new ContentValues();
        putFileValues(values, file);

        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("table_files_downloading", null, values);
    }

    /**
     * Reads the uploading queue with the same cursor loop that getAllFiles uses on the main table.
     */
    public synchronized ArrayList<ConversionJob> getUploadingFiles() {
        ArrayList<ConversionJob> files = new ArrayList<>();
        if (isUploadingEmpty()) return files;

        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM table_files_uploading";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ConversionJob file = new ConversionJob();
            readFile(file, cursor);
            files.add(file);
            cursor.moveToNext();
        }
        cursor.close();
        return files;
    }

    /**
     * Appends to the local-processing queue, where updateProcessingLocal and removeProcessingLocal
     * find the row again by job_id.
     */
    public synchronized void addProcessingLocal(ConversionJob file) {
        if (file == null) return;

        ContentValues values = new ContentValues();
        putFileValues(values, file);

        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("table_files_processing_local", null, values);
    }

    /**
     * Rewrites every main-table row with this job's id from the job's current fields. A job whose
     * id is not in the table is not written, because update inserts nothing.
     */
    public synchronized void updateJob(ConversionJob file) {
        if (file == null) return;
        ContentValues values = new ContentValues();
        putFileValues(values, file);

        String[] whereArgs = new String[]{file.getJobId()};
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("table_files", values, "job_id = ?", whereArgs);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All five tables share the same sixteen columns: an autoincrement _id, text and integer
        // job fields, and four time columns defaulting to 0. job_id has no unique constraint, so
        // every lookup by it may match several rows.
        String sql_create_table_files = "create table table_files (_id integer primary key autoincrement, file_name text, file_size text, file_input_extension text, file_date text, file_path text, job_id text, file_status integer, conversion_status text, file_url text, column_conversion_type text, local_conversion_type text, file_date_in_millis integer default 0, upload_started_at integer default 0, conversion_started_at integer default 0, download_started_at integer default 0)";
        db.execSQL(sql_create_table_files);
        // The queue tables mirror table_files, so putFileValues and readFile work unchanged on any
        // of them.
        String sql_create_table_files_uploading = "create table table_files_uploading (_id integer primary key autoincrement, file_name text, file_size text, file_input_extension text, file_date text, file_path text, job_id text, file_status integer, conversion_status text, file_url text, column_conversion_type text, local_conversion_type text, file_date_in_millis integer default 0, upload_started_at integer default 0, conversion_started_at integer default 0, download_started_at integer default 0)";
        db.execSQL(sql_create_table_files_uploading);
        String sql_create_table_files_downloading = "create table table_files_downloading (_id integer primary key autoincrement, file_name text, file_size text, file_input_extension text, file_date text, file_path text, job_id text, file_status integer, conversion_status text, file_url text, column_conversion_type text,local_conversion_type text, file_date_in_millis integer default 0, upload_started_at integer default 0,conversion_started_at integer default 0, download_started_at integer default 0)";
        db.execSQL(sql_create_table_files_downloading);
        String sql_create_table_files_processing = "create table table_files_processing (_id integer primary key autoincrement, file_name text, file_size text, file_input_extension text, file_date text,file_path text, job_id text, file_status integer, conversion_status text, file_url text, column_conversion_type text,local_conversion_type text, file_date_in_millis integer default 0, upload_started_at integer default 0,conversion_started_at integer default 0, download_started_at integer default 0)";
        db.execSQL(sql_create_table_files_processing);
        String sql_create_table_files_processing_local = "create table table_files_processing_local (_id integer primary key autoincrement, file_name text, file_size text, file_input_extension text, file_date text,  file_path text, job_id text, file_status integer, conversion_status text, file_url text, column_conversion_type text,  local_conversion_type text, file_date_in_millis integer default 0, upload_started_at integer default 0, conversion_started_at integer default 0, download_started_at integer default 0)";
        db.execSQL(sql_create_table_files_processing_local);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Hands both versions to migrate. With newVersion fixed at 5, a device on version 3 gets
        // the local-processing table and then the version-3 column branch.
        migrate(db, oldVersion, newVersion);
    }

    /**
     * Every old version gets the local-processing table; versions 1 to 3 also add columns in
     * their own branch. A failed statement aborts the rest of its branch and the error is
     * swallowed, so later columns of that branch are not added.
     */
    private void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No database before version 5 has the local-processing table.
        if (oldVersion <= 4) {
            try {
                String sql_create_table_files_processing_local = "create table table_files_processing_local (_id integer primary key autoincrement, file_name text, file_size text, file_input_extension text, file_date text,  file_path text, job_id text, file_status integer, conversion_status text, file_url text, column_conversion_type text,  local_conversion_type text, file_date_in_millis integer default 0, upload_started_at integer default 0, conversion_started_at integer default 0, download_started_at integer default 0)";
                db.execSQL(sql_create_table_files_processing_local);
            } catch (SQLiteException sqlE) {

            }
        }

        // The column branches test equality, so each old version from 1 to 3 runs exactly one of
        // them after the table step, and version 4 runs none.
        if (oldVersion == 3) {
            try {
                // Existing rows take the column defaults, so jobs stored before this upgrade read
                // back through readFile with extension pub and both conversion types set to
                // PUB2PDF.
                db.execSQL("ALTER TABLE table_files add column file_input_extension text default \"pub\";");
                db.execSQL("ALTER TABLE table_files add column column_conversion_type text default \"PUB2PDF\";");
                db.execSQL("ALTER TABLE table_files add column local_conversion_type text default \"PUB2PDF\";");

                db.execSQL("ALTER TABLE table_files_uploading add column file_input_extension text default \"pub\";");
                db.execSQL("ALTER TABLE table_files_uploading add column column_conversion_type text default \"PUB2PDF\";");
                db.execSQL("ALTER TABLE table_files_uploading add column local_conversion_type text default \"PUB2PDF\";");

                db.execSQL("ALTER TABLE table_files_processing add column file_input_extension text default \"pub\";");
                db.execSQL("ALTER TABLE table_files_processing add column column_conversion_type text default \"PUB2PDF\";");
                db.execSQL("ALTER TABLE table_files_processing add column local_conversion_type text default \"PUB2PDF\";");

                db.execSQL("ALTER TABLE table_files_downloading add column file_input_extension text default \"pub\";");
                db.execSQL("ALTER TABLE table_files_downloading add column column_conversion_type text default \"PUB2PDF\";");
                db.execSQL("ALTER TABLE table_files_downloading add column local_conversion_type text default \"PUB2PDF\";");
            } catch (SQLiteException sqlE) {

            }
        }

        // Version 2 first adds the three time columns to the uploading and downloading tables,
        // then the same extension and conversion-type columns as version 3.
        if (oldVersion == 2) {
            try {
                db.execSQL("ALTER TABLE table_files_uploading add column upload_started_at integer default 0;");
                db.execSQL("ALTER TABLE table_files_uploading add column conversion_started_at integer default 0;");
                db.execSQL("ALTER TABLE table_files_uploading add column download_started_at integer default 0;");

                db.execSQL("ALTER TABLE table_files_downloading add column upload_started_at integer default 0;");
                db.execSQL("ALTER TABLE table_files_downloading add column conversion_started_at integer default 0;");
                db.execSQL("ALTER TABLE table_files_downloading add column download_started_at integer default 0;");

                db.execSQL("ALTER TABLE table_files add column file_input_extension text default \"pub\";");
                db.execSQL("ALTER TABLE table_files add column column_conversion_type text default \"PUB2PDF\";");
                db.execSQL("ALTER TABLE table_files add column local_conversion_type text default \"PUB2PDF\";");

                db.execSQL("ALTER TABLE table_files_uploading add column file_input_extension text default \"pub\";");
                db.execSQL("ALTER TABLE table_files_uploading add column column_conversion_type text default \"PUB2PDF\";");
                db.execSQL("ALTER TABLE table_files_uploading add column local_conversion_type text default \"PUB2PDF\";");

                db.execSQL("ALTER TABLE table_files_processing add column file_input_extension text default \"pub\";");
                db.execSQL("ALTER TABLE table_files_processing add column column_conversion_type text default \"PUB2PDF\";");
                db.execSQL("ALTER TABLE table_files_processing add column local_conversion_type text default \"PUB2PDF\";");

                db.execSQL("ALTER TABLE table_files_downloading add column file_input_extension text default \"pub\";");
                db.execSQL("ALTER TABLE table_files_downloading add column column_conversion_type text default \"PUB2PDF\";");
                db.execSQL("ALTER TABLE table_files_downloading add column local_conversion_type text default \"PUB2PDF\";");
            } catch (SQLiteException sqlE) {

            }
        }

        // Version 1 adds the time columns to the uploading, processing and downloading tables
        // before the same extension and conversion-type columns.
        if (oldVersion == 1) {
            try {
                db.execSQL("ALTER TABLE table_files_uploading add column upload_started_at integer default 0;");
                db.execSQL("ALTER TABLE table_files_uploading add column conversion_started_at integer default 0;");
                db.execSQL("ALTER TABLE table_files_uploading add column download_started_at integer default 0;");

                db.execSQL("ALTER TABLE table_files_processing add column upload_started_at integer default 0;");
                db.execSQL("ALTER TABLE table_files_processing add column conversion_started_at integer default 0;");
                db.execSQL("ALTER TABLE table_files_processing add column download_started_at integer default 0;");

                db.execSQL("ALTER TABLE table_files_downloading add column upload_started_at integer default 0;");
                db.execSQL("ALTER TABLE table_files_downloading add column conversion_started_at integer default 0;");
                db.execSQL("ALTER TABLE table_files_downloading add column download_started_at integer default 0;");

                db.execSQL("ALTER TABLE table_files add column file_input_extension text default \"pub\";");
                db.execSQL("ALTER TABLE table_files add column column_conversion_type text default \"PUB2PDF\";");
                db.execSQL("ALTER TABLE table_files add column local_conversion_type text default \"PUB2PDF\";");

                db.execSQL("ALTER TABLE table_files_uploading add column file_input_extension text default \"pub\";");
                db.execSQL("ALTER TABLE table_files_uploading add column column_conversion_type text default \"PUB2PDF\";");
                db.execSQL("ALTER TABLE table_files_uploading add column local_conversion_type text default \"PUB2PDF\";");

                db.execSQL("ALTER TABLE table_files_processing add column file_input_extension text default \"pub\";");
                db.execSQL("ALTER TABLE table_files_processing add column column_conversion_type text default \"PUB2PDF\";");
                db.execSQL("ALTER TABLE table_files_processing add column local_conversion_type text default \"PUB2PDF\";");

                db.execSQL("ALTER TABLE table_files_downloading add column file_input_extension text default \"pub\";");
                db.execSQL("ALTER TABLE table_files_downloading add column column_conversion_type text default \"PUB2PDF\";");
                db.execSQL("ALTER TABLE table_files_downloading add column local_conversion_type text default \"PUB2PDF\";");
            } catch (SQLiteException sqlE) {

            }
        }
    }

    /**
     * Counts rows in the processing queue for getProcessingFiles.
     */
    public synchronized boolean isProcessingEmpty() {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT count(*) FROM table_files_processing";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();

        int count = cursor.getInt(0);
        if (count == 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Unlike the other queue readers, this one passes the loaded list to
     * TransferState.onQueueChanged. An empty table returns before that call, so the hook only ever
     * receives a non-empty list.
     */
    public synchronized ArrayList<ConversionJob> getProcessingFiles() {
        ArrayList<ConversionJob> files = new ArrayList<>();
        if (isProcessingEmpty()) return files;

        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM table_files_processing";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ConversionJob file = new ConversionJob();
            readFile(file, cursor);
            files.add(file);
            cursor.moveToNext();
        }
        cursor.close();
        TransferState.getInstance(context).onQueueChanged(files);
        return files;
    }

    /**
     * Reads the local-processing queue with the same cursor loop as getAllFiles.
     */
    public synchronized ArrayList<ConversionJob> getProcessingLocalFiles() {
        ArrayList<ConversionJob> files = new ArrayList<>();
        if (isProcessingLocalEmpty()) return files;

        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM table_files_processing_local";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ConversionJob file = new ConversionJob();
            readFile(file, cursor);
            files.add(file);
            cursor.moveToNext();
        }
        cursor.close();
        return files;
    }

    /**
     * Reads the downloading queue, with isDownloadingEmpty supplying the early empty return.
     */
    public synchronized ArrayList<ConversionJob> getDownloadingFiles() {
        ArrayList<ConversionJob> files = new ArrayList<>();
        if (isDownloadingEmpty()) return files;

        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM table_files_downloading";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ConversionJob file = new ConversionJob();
            readFile(file, cursor);
            files.add(file);
            cursor.moveToNext();
        }
        cursor.close();
        return files;
    }

    /**
     * The four queue removers each delete by job_id alone from their own table and ignore a null
     * job. Removing an id that is absent changes nothing.
     */
    public synchronized void removeDownloading(ConversionJob f) {
        if (f == null) return;
        ContentValues values = new ContentValues();
        putFileValues(values, f);

        String[] whereArgs = new String[]{f.getJobId()};
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("table_files_downloading", "job_id = ?", whereArgs);
    }

    public synchronized void removeProcessingLocal(ConversionJob f) {
        if (f == null) return;
        ContentValues values = new ContentValues();
        putFileValues(values, f);

        String[] whereArgs = new String[]{f.getJobId()};
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("table_files_processing_local", "job_id = ?", whereArgs);
    }

    public synchronized void removeUploading(ConversionJob f) {
        if (f == null) return;
        ContentValues values = new ContentValues();
        putFileValues(values, f);

        String[] whereArgs = new String[]{f.getJobId()};
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("table_files_uploading", "job_id = ?", whereArgs);
    }

    /**
     * Appends a job to the main list. Calling it twice for one job leaves two rows, which
     * updateJob and removeFile then act on together.
     */
    public synchronized void addFile(ConversionJob f) {
        if (f == null) return;
        ContentValues values = new ContentValues();
        putFileValues(values, f);

        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("table_files", null, values);
    }

    /**
     * Appends to the processing queue that getProcessingFiles reads.
     */
    public synchronized void addProcessing(ConversionJob f) {
        if (f == null) return;
        ContentValues values = new ContentValues();
        putFileValues(values, f);

        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("table_files_processing", null, values);
    }

    public synchronized void removeProcessing(ConversionJob f) {
        if (f == null) return;
        ContentValues values = new ContentValues();
        putFileValues(values, f);

        String[] whereArgs = new String[]{f.getJobId()};
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("table_files_processing", "job_id = ?", whereArgs);
    }

    /**
     * The row is found by the jobId argument, while putFileValues writes the job's own id, so this
     * can re-key a row. For example, a row stored under tmp and updated with a job whose id is A1
     * ends up with job_id A1.
     */
    public synchronized void updateProcessingLocal(ConversionJob f, String jobId) {
        if (f == null) return;
        ContentValues values = new ContentValues();
        putFileValues(values, f);

        String[] whereArgs = new String[]{jobId};
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("table_files_processing_local", values, "job_id = ?", whereArgs);
    }

    /**
     * A null or empty list returns before the delete, so this never clears the table. Otherwise
     * every main row is removed and each job is inserted in list order with a fresh _id.
     */
    public synchronized void replaceAllFiles(ArrayList<ConversionJob> f) {
        if (f == null || f.size() == 0) return;
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("table_files", null, null);

        for (int i = 0; i < f.size(); i++) {
            ContentValues values = new ContentValues();
            putFileValues(values, f.get(i));
            // No transaction wraps the delete and these inserts, so each statement commits on its
            // own.
            db.insert("table_files", null, values);
        }
    }

    /**
     * Same effect as updateFileByName: every row whose file_name equals name gets all columns from
     * f.
     */
    public synchronized void replaceFileByName(ConversionJob f, String name) {
        if (f == null) return;

        ContentValues values = new ContentValues();
        putFileValues(values, f);

        String[] whereArgs = new String[]{name};
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("table_files", values, "file_name = ?", whereArgs);
    }

    /**
     * Deletes only rows matching both file_name and job_id, so a row with the same job id under a
     * different name stays.
     */
    public synchronized void removeFileByNameAndJob(ConversionJob f) {
        if (f == null) return;
        ContentValues values = new ContentValues();
        putFileValues(values, f);

        String[] whereArgs = new String[]{f.getFileName(), f.getJobId()};
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("table_files", "file_name = ? AND job_id = ?", whereArgs);
    }

    /**
     * Registers a file already on disk as a main-table job. A name with no dot, such as report, is
     * skipped, while report.pub is added with a freshly generated job id, so adding the same file
     * twice creates two rows.
     */
    public synchronized void addFileFromDisk(File localFile, String type) {
        if (localFile == null) return;
        if (!localFile.getName().contains(".")) return;
        ContentValues values = new ContentValues();
        values.put("file_name", localFile.getName());
        values.put("file_size", ConversionUtils.formatFileSize(localFile.length()));
        // Both status columns get the literal 4. conversion_status is a text column, so SQLite
        // stores it as text and readFile returns the string 4.
        values.put("file_status", 4);
        // lastModified feeds both the formatted date and file_date_in_millis, so the two describe
        // the same moment. For a missing file, File returns 0 for both lastModified and length.
        values.put("file_date",  ConversionUtils.formatDate(new Date(localFile.lastModified())));
        values.put("job_id",  ConversionUtils.generateUniqueName());
        values.put("file_path", localFile.getPath());
        values.put("conversion_status", 4);
        values.put("file_url", " ");
        values.put("file_date_in_millis", localFile.lastModified());

        // The time columns start at 0, the same value the schema default gives.
        values.put("upload_started_at", 0);
        values.put("conversion_started_at", 0);
        values.put("download_started_at", 0);

        // The caller's type goes into both conversion-type columns, which readFile maps to the
        // conversion type and the local conversion type.
        values.put("column_conversion_type", type);
        values.put("local_conversion_type", type);
        values.put("file_input_extension","");

        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("table_files", null, values);
    }

    /**
     * Counts downloading rows for getDownloadingFiles.
     */
    public synchronized boolean isDownloadingEmpty() {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT count(*) FROM table_files_downloading";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();

        int count = cursor.getInt(0);
        if (count == 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Writes fifteen columns, all but _id, so insert gets a new _id and every update overwrites
     * the whole row, including job_id and file_name. readFile reads back the same fifteen names.
     */
    private void putFileValues(ContentValues values, ConversionJob file) {
        values.put("file_name", file.getFileName());
        values.put("file_size", file.getFileSize());
        values.put("file_status", file.getState());
        values.put("file_date", file.getDate());
        values.put("job_id", file.getJobId());
        values.put("file_path", file.getFilePath());
        values.put("file_url", file.getServerUrl());
        values.put("conversion_status", file.getConversionStatus());
        // The job's start time is stored under file_date_in_millis, the same column
        // addFileFromDisk fills with the file's modification time.
        values.put("file_date_in_millis", file.getStartTime());
        values.put("upload_started_at", file.getUploadStartedAt());
        values.put("conversion_started_at", file.getConversionStartedAt());
        values.put("download_started_at", file.getDownloadStartedAt());
        values.put("column_conversion_type", file.getConversionType());
        values.put("local_conversion_type", file.getLocalConversionType());
        values.put("file_input_extension", file.getExtension());
    }

    /**
     * Looks up each column by name instead of position because migrated tables gain columns at the
     * end through ALTER TABLE, so their order differs from a table made by onCreate.
     */
    private void readFile(ConversionJob file, Cursor cursor) {
        file.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
        file.setDate(cursor.getString(cursor.getColumnIndex("file_date")));
        file.setFileSize(cursor.getString(cursor.getColumnIndex("file_size")));
        file.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));
        file.setState(cursor.getInt(cursor.getColumnIndex("file_status")));
        file.setJobId(cursor.getString(cursor.getColumnIndex("job_id")));
        file.setServerUrl(cursor.getString(cursor.getColumnIndex("file_url")));
        // Read as a string, even though addFileFromDisk writes an integer into this column.
        file.setConversionStatus(cursor.getString(cursor.getColumnIndex("conversion_status")));
        file.setStartTime(cursor.getLong(cursor.getColumnIndex("file_date_in_millis")));
        file.setUploadStartedAt(cursor.getLong(cursor.getColumnIndex("upload_started_at")));
        file.setConversionStartedAt(cursor.getLong(cursor.getColumnIndex("conversion_started_at")));
        file.setDownloadStartedAt(cursor.getLong(cursor.getColumnIndex("download_started_at")));
        file.setConversionType(cursor.getString(cursor.getColumnIndex("column_conversion_type")));
        file.setLocalConversionType(cursor.getString(cursor.getColumnIndex("local_conversion_type")));
        file.setExtension(cursor.getString(cursor.getColumnIndex("file_input_extension")));
    }
}
