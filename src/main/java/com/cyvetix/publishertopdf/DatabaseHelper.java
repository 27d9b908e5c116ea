/*
 * Keeps lists of FileItem records in a local SQLite database of four tables that share one column
 * layout: a general file list plus one table each for uploading, processing and downloading items.
 * All callers share one helper obtained through getInstance, and the public methods that read or
 * write rows are synchronized on it, so calls from different threads run one at a time. The tables
 * get a similar but not identical set of operations: a row-count emptiness check, a store that
 * wipes and refills the table, a load that maps rows back into new FileItems, and per-item insert,
 * update and delete matched on job_id or file_name. Loading the processing table also hands the
 * loaded list to ConversionDataCenter. SQLiteOpenHelper drives schema creation through onCreate
 * and the column-adding upgrade from stored versions 1 to 3 through onUpgrade.
 */
package com.cyvetix.publishertopdf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Extends SQLiteOpenHelper, so the framework opens db.files, calls onCreate when the file is new
 * and onUpgrade when the stored version is below DB_VERSION; every other method converts between
 * FileItem getters and setters and ContentValues or Cursor rows for one named table.
 */
public class DatabaseHelper extends SQLiteOpenHelper{
	private static final String TAG = "ConversionApp";
	/**
	 * Created lazily by getInstance and reused for the rest of the process, so every caller shares
	 * one helper, one open connection and one monitor for the synchronized methods.
	 */
	private static DatabaseHelper mInstance = null;
	/**
	 * Holds the application context supplied by getInstance; loadFileItemsFromTableProcessing uses
	 * it to reach ConversionDataCenter without asking its caller for a context.
	 */
	private Context mContext; 
	
	/**
	 * File name of the database; a different value makes SQLiteOpenHelper open another file and
	 * run onCreate on it, and rows in the old file are no longer read.
	 */
	private static final String DB_NAME = "db.files";
	/**
	 * Compared by SQLiteOpenHelper with the version stored in the file; updateMyDatabase has
	 * branches for stored versions 1, 2 and 3 only, so a higher number here needs its own branch
	 * for 4.
	 */
	private static final int    DB_VERSION = 4;

	/**
	 * The four tables share one column list, which lets the same FileItem mapping code write and
	 * read any of them; the per-table methods differ mainly in which of these names they pass.
	 */
	private static final String TABLE_FILES            = "table_files";
	private static final String TABLE_FILES_UPLOADING  = "table_files_uploading";
	private static final String TABLE_FILES_PROCESSING = "table_files_processing";
	private static final String TABLE_FILES_DOWNLOADING = "table_files_downloading";

	/**
	 * These names are used by CREATE, ALTER, ContentValues keys and Cursor lookups alike, so
	 * changing a value here without a matching migration makes reads of existing databases look up
	 * a column that is not there.
	 */
	private static final String COLUMN_FILE_NAME   = "file_name";
	private static final String COLUMN_FILE_SIZE   = "file_size";
	private static final String COLUMN_FILE_DATE   = "file_date";
	/**
	 * Integer column, written from getFileStatus and read back with getInt by each loader.
	 */
	private static final String COLUMN_FILE_STATUS = "file_status";
	/**
	 * Millisecond timestamp; insertFileInTableFile fills it from File.lastModified, and the column
	 * default of 0 applies when an insert leaves it out.
	 */
	private static final String COLUMN_FILE_DATE_IN_MILLIS = "file_date_in_millis";
	private static final String COLUMN_FILE_PATH   = "file_path";
	private static final String COLUMN_JOB_ID   = "job_id";
	/**
	 * Declared as text, so SQLite stores numeric values put into it as text, and the loaders read
	 * it back through getString.
	 */
	private static final String COLUMN_CONVERSION_STATUS = "conversion_status";
	private static final String COLUMN_FILE_URL    = "file_url";
	private static final String COLUMN_CONVERSION_TYPE= "column_conversion_type";
	private static final String COLUMN_LOCAL_CONVERSION_TYPE= "local_conversion_type";
	/**
	 * The three started-at columns are integers defaulting to 0 and are read with getLong, so a
	 * row inserted without them loads with 0 in each.
	 */
	private static final String COLUMN_UPLOAD_STARTED_AT = "upload_started_at";
	private static final String COLUMN_CONVERSION_STARTED_AT = "conversion_started_at";
	private static final String COLUMN_DOWNLOAD_STARTED_AT = "download_started_at";
	private static final String COLUMN_FILE_INPUT_EXTENSION = "file_input_extension";
	/**
	 * Private so instances come only from getInstance; the name and version passed up let
	 * SQLiteOpenHelper choose between onCreate and onUpgrade on the first open.
	 */
	private DatabaseHelper (Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.mContext = context;
	}
	
	/**
	 * Builds the helper on the first call and returns the same object afterwards; ctx must be
	 * non-null on that first call because getApplicationContext is called on it, and later calls
	 * ignore ctx entirely. Keeping the application context instead of ctx means an Activity passed
	 * in is not held by the long-lived singleton.
	 */
	public static DatabaseHelper getInstance(Context ctx) { 
		if (mInstance == null) {
			mInstance = new DatabaseHelper (ctx.getApplicationContext()); 
		}    
		return mInstance; 
	}

	/**
	 * Runs when db.files does not exist yet and builds all four tables at the current schema,
	 * already including the extension, conversion-type and started-at columns that the upgrade
	 * branches add to older files.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		 // _id is an autoincrement primary key that no method here reads or matches on; rows are
		 // found by job_id or file_name instead, and neither of those is unique.
		 db.execSQL("create table " + TABLE_FILES + " (_id integer primary key autoincrement, " +
				 COLUMN_FILE_NAME + " text, " + 
				 COLUMN_FILE_SIZE + " text, " +
				 COLUMN_FILE_INPUT_EXTENSION + " text, " +
				 COLUMN_FILE_DATE + " text, " +
				 COLUMN_FILE_PATH + " text, " +
				 COLUMN_JOB_ID+ " text, " +
				 COLUMN_FILE_STATUS+ " integer, " +
				 COLUMN_CONVERSION_STATUS+ " text, " +
				 COLUMN_FILE_URL+ " text, " +
				 COLUMN_CONVERSION_TYPE+ " text, " +
				 COLUMN_LOCAL_CONVERSION_TYPE+ " text, " +
				 COLUMN_FILE_DATE_IN_MILLIS+ " integer default 0, " +
				 COLUMN_UPLOAD_STARTED_AT+ " integer default 0, " +
				 COLUMN_CONVERSION_STARTED_AT+ " integer default 0, " +
				 COLUMN_DOWNLOAD_STARTED_AT+ " integer default 0)"
		 );
		 
		 // Same layout as table_files, for the uploading list written by
		 // storeFileItemsToTableFilesUploading and insertFileItemInTableFileUploading.
		 db.execSQL("create table " + TABLE_FILES_UPLOADING + " (_id integer primary key autoincrement, " +
				 COLUMN_FILE_NAME + " text, " + 
				 COLUMN_FILE_SIZE + " text, " +
				 COLUMN_FILE_INPUT_EXTENSION + " text, " +
				 COLUMN_FILE_DATE + " text, " +
				 COLUMN_FILE_PATH + " text, " +
				 COLUMN_JOB_ID+ " text, " +
				 COLUMN_FILE_STATUS+ " integer, " +
				 COLUMN_CONVERSION_STATUS+ " text, " +
				 COLUMN_FILE_URL+ " text, " +
				 COLUMN_CONVERSION_TYPE+ " text, " +
				 COLUMN_LOCAL_CONVERSION_TYPE+ " text, " +
				 COLUMN_FILE_DATE_IN_MILLIS+ " integer default 0, " +
				 COLUMN_UPLOAD_STARTED_AT+ " integer default 0, " +
				 COLUMN_CONVERSION_STARTED_AT+ " integer default 0, " +
				 COLUMN_DOWNLOAD_STARTED_AT+ " integer default 0)"
			);
			// Same layout again for the downloading list, so loadFileItemsFromTableDownloading can
			// use the same by-name column lookups as the other loaders.
			db.execSQL("create table " + TABLE_FILES_DOWNLOADING + " (_id integer primary key autoincrement, " +
				 COLUMN_FILE_NAME + " text, " + 
				 COLUMN_FILE_SIZE + " text, " +
				 COLUMN_FILE_INPUT_EXTENSION + " text, " +
				 COLUMN_FILE_DATE + " text, " +
				 COLUMN_FILE_PATH + " text, " +
				 COLUMN_JOB_ID+ " text, " +
				 COLUMN_FILE_STATUS+ " integer, " +
				 COLUMN_CONVERSION_STATUS+ " text, " +
				 COLUMN_FILE_URL+ " text, " +
				 COLUMN_CONVERSION_TYPE+ " text, " +
				 COLUMN_LOCAL_CONVERSION_TYPE+ " text, " +
				 COLUMN_FILE_DATE_IN_MILLIS+ " integer default 0, " +
				 COLUMN_UPLOAD_STARTED_AT+ " integer default 0, " +
				 COLUMN_CONVERSION_STARTED_AT+ " integer default 0, " +
				 COLUMN_DOWNLOAD_STARTED_AT+ " integer default 0)"
			);
			// Same layout for the processing list, whose loaded rows are also passed to
			// ConversionDataCenter.
			db.execSQL("create table " + TABLE_FILES_PROCESSING + " (_id integer primary key autoincrement, " +
				 COLUMN_FILE_NAME + " text, " + 
				 COLUMN_FILE_SIZE + " text, " +
				 COLUMN_FILE_INPUT_EXTENSION + " text, " +
				 COLUMN_FILE_DATE + " text, " +
				 COLUMN_FILE_PATH + " text, " +
				 COLUMN_JOB_ID+ " text, " +
				 COLUMN_FILE_STATUS+ " integer, " +
				 COLUMN_CONVERSION_STATUS+ " text, " +
				 COLUMN_FILE_URL+ " text, " +
				 COLUMN_CONVERSION_TYPE+ " text, " +
				 COLUMN_LOCAL_CONVERSION_TYPE+ " text, " +
				 COLUMN_FILE_DATE_IN_MILLIS+ " integer default 0, " +
				 COLUMN_UPLOAD_STARTED_AT+ " integer default 0, " +
				 COLUMN_CONVERSION_STARTED_AT+ " integer default 0, " +
				 COLUMN_DOWNLOAD_STARTED_AT+ " integer default 0)"
			 );
		
		
	}


	/**
	 * Delegates to updateMyDatabase; SQLiteOpenHelper runs this inside its own transaction before
	 * handing out the database, so later queries in this class see the added columns.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		updateMyDatabase(db, oldVersion, newVersion);

	}

	
	/**
	 * Adds columns with ALTER TABLE according to the exact stored version, and newVersion is not
	 * consulted. The checks compare oldVersion for equality with distinct values, so at most one
	 * branch runs; each branch carries its own full statement list instead of falling through to
	 * the later ones. Example: a file at version 2 runs only the second block, which adds the
	 * three started-at columns to the uploading and downloading tables and then the three
	 * conversion columns to all four tables.
	 */
	private void updateMyDatabase(SQLiteDatabase db, int oldVersion, int newVersion){
		// Version 3 files receive file_input_extension, column_conversion_type and
		// local_conversion_type on each of the four tables, twelve statements in all; rows already
		// present read the column defaults afterwards.
		if (oldVersion == 3){
			// One try covers the whole branch: if any ALTER throws SQLiteException, for example
			// for a column that already exists, the statements after it in this block are skipped
			// and the empty catch lets the upgrade continue.
			try {
				// Defaults are concatenated into the statement text inside double quotes: "pub"
				// for the extension column and "PUB2PDF" for both conversion-type columns.
				db.execSQL("ALTER TABLE " + TABLE_FILES + " add column " + COLUMN_FILE_INPUT_EXTENSION 
								+ " text default " + "\"" +  "pub" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES + " add column " + COLUMN_CONVERSION_TYPE 
								+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES + " add column " + COLUMN_LOCAL_CONVERSION_TYPE 
								+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_UPLOADING + " add column " + COLUMN_FILE_INPUT_EXTENSION 
								+ " text default " + "\"" +  "pub" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_UPLOADING + " add column " + COLUMN_CONVERSION_TYPE 
								+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_UPLOADING + " add column " + COLUMN_LOCAL_CONVERSION_TYPE 
								+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_PROCESSING + " add column " + COLUMN_FILE_INPUT_EXTENSION 
								+ " text default " + "\"" +  "pub" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_PROCESSING + " add column " + COLUMN_CONVERSION_TYPE 
								+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_PROCESSING + " add column " + COLUMN_LOCAL_CONVERSION_TYPE 
								+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");
				 // The downloading table gets the same three columns as the other tables; the
				 // statements in this block do not depend on one another, so their order only
				 // decides which ones are skipped when one fails.
				 db.execSQL("ALTER TABLE " + TABLE_FILES_DOWNLOADING + " add column " + COLUMN_FILE_INPUT_EXTENSION 
							+ " text default " + "\"" +  "pub" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_DOWNLOADING + " add column " + COLUMN_CONVERSION_TYPE 
							+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_DOWNLOADING + " add column " + COLUMN_LOCAL_CONVERSION_TYPE 
							+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");


			} catch (SQLiteException ex){
				
			}
		}
		
		// Version 2 files first receive the three started-at integer columns on the uploading and
		// downloading tables, then the same twelve conversion-column statements as the version 3
		// block.
		if (oldVersion == 2 ){
			try {
				// Because the try spans the whole block, a failure on one of these timestamp
				// columns also stops the conversion columns further down from being added.
				db.execSQL("ALTER TABLE " + TABLE_FILES_UPLOADING + " add column " + COLUMN_UPLOAD_STARTED_AT 
								+ " integer default 0;");
				db.execSQL("ALTER TABLE " + TABLE_FILES_UPLOADING + " add column " + COLUMN_CONVERSION_STARTED_AT 
								+ " integer default 0;");
				db.execSQL("ALTER TABLE " + TABLE_FILES_UPLOADING + " add column " + COLUMN_DOWNLOAD_STARTED_AT 
								+ " integer default 0;");
				db.execSQL("ALTER TABLE " + TABLE_FILES_DOWNLOADING + " add column " + COLUMN_UPLOAD_STARTED_AT 
								+ " integer default 0;");
				db.execSQL("ALTER TABLE " + TABLE_FILES_DOWNLOADING + " add column " + COLUMN_CONVERSION_STARTED_AT 
								+ " integer default 0;");
				db.execSQL("ALTER TABLE " + TABLE_FILES_DOWNLOADING + " add column " + COLUMN_DOWNLOAD_STARTED_AT 
								+ " integer default 0;");
				// From here the block repeats the version 3 list: three text columns on each of
				// the four tables with the same defaults.
				db.execSQL("ALTER TABLE " + TABLE_FILES + " add column " + COLUMN_FILE_INPUT_EXTENSION 
								+ " text default " + "\"" +  "pub" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES + " add column " + COLUMN_CONVERSION_TYPE 
								+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES + " add column " + COLUMN_LOCAL_CONVERSION_TYPE 
								+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_UPLOADING + " add column " + COLUMN_FILE_INPUT_EXTENSION 
							+ " text default " + "\"" +  "pub" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_UPLOADING + " add column " + COLUMN_CONVERSION_TYPE 
							+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_UPLOADING + " add column " + COLUMN_LOCAL_CONVERSION_TYPE 
							+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_PROCESSING + " add column " + COLUMN_FILE_INPUT_EXTENSION 
							+ " text default " + "\"" +  "pub" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_PROCESSING + " add column " + COLUMN_CONVERSION_TYPE 
							+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_PROCESSING + " add column " + COLUMN_LOCAL_CONVERSION_TYPE 
							+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");
			    db.execSQL("ALTER TABLE " + TABLE_FILES_DOWNLOADING + " add column " + COLUMN_FILE_INPUT_EXTENSION 
							+ " text default " + "\"" +  "pub" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_DOWNLOADING + " add column " + COLUMN_CONVERSION_TYPE 
							+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_DOWNLOADING + " add column " + COLUMN_LOCAL_CONVERSION_TYPE 
							+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");


			} catch (SQLiteException ex){
				
			}
		}
								
		// Version 1 files receive the started-at columns on the uploading, processing and
		// downloading tables, nine statements, and then the twelve conversion-column statements.
		if (oldVersion == 1 ){
			try {
				// Each started-at column defaults to 0, so rows present before the upgrade load
				// with 0 through getLong in the loaders.
				db.execSQL("ALTER TABLE " + TABLE_FILES_UPLOADING + " add column " + COLUMN_UPLOAD_STARTED_AT 
								+ " integer default 0;");
				db.execSQL("ALTER TABLE " + TABLE_FILES_UPLOADING + " add column " + COLUMN_CONVERSION_STARTED_AT 
								+ " integer default 0;");
				db.execSQL("ALTER TABLE " + TABLE_FILES_UPLOADING + " add column " + COLUMN_DOWNLOAD_STARTED_AT 
								+ " integer default 0;");
				db.execSQL("ALTER TABLE " + TABLE_FILES_PROCESSING + " add column " + COLUMN_UPLOAD_STARTED_AT 
								+ " integer default 0;");
				db.execSQL("ALTER TABLE " + TABLE_FILES_PROCESSING + " add column " + COLUMN_CONVERSION_STARTED_AT 
								+ " integer default 0;");
				db.execSQL("ALTER TABLE " + TABLE_FILES_PROCESSING + " add column " + COLUMN_DOWNLOAD_STARTED_AT 
								+ " integer default 0;");
				db.execSQL("ALTER TABLE " + TABLE_FILES_DOWNLOADING + " add column " + COLUMN_UPLOAD_STARTED_AT 
								+ " integer default 0;");
				db.execSQL("ALTER TABLE " + TABLE_FILES_DOWNLOADING + " add column " + COLUMN_CONVERSION_STARTED_AT 
								+ " integer default 0;");
				db.execSQL("ALTER TABLE " + TABLE_FILES_DOWNLOADING + " add column " + COLUMN_DOWNLOAD_STARTED_AT 
								+ " integer default 0;");
				// Same three conversion columns and defaults as the other branches, starting with
				// table_files and ending with the downloading table.
				db.execSQL("ALTER TABLE " + TABLE_FILES + " add column " + COLUMN_FILE_INPUT_EXTENSION 
							+ " text default " + "\"" +  "pub" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES + " add column " + COLUMN_CONVERSION_TYPE 
							+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES + " add column " + COLUMN_LOCAL_CONVERSION_TYPE 
							+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_UPLOADING + " add column " + COLUMN_FILE_INPUT_EXTENSION 
							+ " text default " + "\"" +  "pub" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_UPLOADING + " add column " + COLUMN_CONVERSION_TYPE 
							+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_UPLOADING + " add column " + COLUMN_LOCAL_CONVERSION_TYPE 
							+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_PROCESSING + " add column " + COLUMN_FILE_INPUT_EXTENSION 
							+ " text default " + "\"" +  "pub" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_PROCESSING + " add column " + COLUMN_CONVERSION_TYPE 
							+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_PROCESSING + " add column " + COLUMN_LOCAL_CONVERSION_TYPE 
							+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_DOWNLOADING + " add column " + COLUMN_FILE_INPUT_EXTENSION 
							+ " text default " + "\"" +  "pub" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_DOWNLOADING + " add column " + COLUMN_CONVERSION_TYPE 
							+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");
				db.execSQL("ALTER TABLE " + TABLE_FILES_DOWNLOADING + " add column " + COLUMN_LOCAL_CONVERSION_TYPE 
							+ " text default " + "\"" +  "PUB2PDF" + "\"" + ";");


			} catch (SQLiteException ex){
				
			}
		}
		
		
		
	}

	/**
	 * Counts rows with SELECT count(*), which yields exactly one result row even for an empty
	 * table, so moveToFirst and getInt(0) are valid on every call; the cursor is closed on both
	 * paths before the flag is returned.
	 */
	public synchronized boolean isTableFilesEmpty(){
		boolean empty = false;
		String statement = "SELECT count(*) FROM " + TABLE_FILES; 
        // getWritableDatabase hands back the connection SQLiteOpenHelper keeps open after the
        // first call, so the repeated calls here and in the other methods reuse one database
        // object.
        Cursor mcursor = getWritableDatabase().rawQuery(statement, null); 
        mcursor.moveToFirst();
        int icount = mcursor.getInt(0);
        if(icount == 0)
    		{
    			empty = true;
        		mcursor.close();
    		}
    		else
			{
				mcursor.close();
			}
			
		return empty;
	}
	
	/**
	 * Replaces the whole contents of table_files with the given list: every row is deleted, then
	 * one row is inserted per item in list order.
	 */
	public synchronized void storeFileItemsToTableFiles(ArrayList<FileItem> fileItems){
		
		// Null or empty input returns before the delete, so an empty list leaves the stored rows
		// as they were rather than clearing the table. Example: a table holding 5 rows still holds
		// those 5 rows after this is called with an empty list.
		if (fileItems == null || fileItems.size() == 0){
			return;
		}
		
		
		// A null where-clause deletes every row; no transaction spans this delete and the inserts
		// below, so each statement commits on its own.
		getWritableDatabase().delete(TABLE_FILES, null, null);
		
		// Each item becomes one row; since no column other than _id is unique, two equal items in
		// the list produce two rows.
		for (int i = 0; i < fileItems.size(); i++){
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_FILE_NAME, fileItems.get(i).getFilename());
			cv.put(COLUMN_FILE_SIZE, fileItems.get(i).getFileSize());
			cv.put(COLUMN_FILE_STATUS, fileItems.get(i).getFileStatus());
			cv.put(COLUMN_FILE_DATE, fileItems.get(i).getFileDate());
			cv.put(COLUMN_JOB_ID, fileItems.get(i).getJobID());
			cv.put(COLUMN_FILE_PATH, fileItems.get(i).getFileUri());
			cv.put(COLUMN_FILE_URL, fileItems.get(i).getUrl());
			cv.put(COLUMN_CONVERSION_STATUS, fileItems.get(i).getConversionStatus());
			// The long getters feed integer columns; ContentValues keeps the Java long and SQLite
			// stores it as an integer, which the loaders read back with getLong.
			cv.put(COLUMN_FILE_DATE_IN_MILLIS, fileItems.get(i).getDateInMillis());
			cv.put(COLUMN_UPLOAD_STARTED_AT, fileItems.get(i).getUploadStartedAt());
			cv.put(COLUMN_CONVERSION_STARTED_AT, fileItems.get(i).getConversionStartedAt());
			cv.put(COLUMN_DOWNLOAD_STARTED_AT, fileItems.get(i).getDownloadStartedAt());
			cv.put(COLUMN_CONVERSION_TYPE, fileItems.get(i).getConversionType());
			cv.put(COLUMN_LOCAL_CONVERSION_TYPE, fileItems.get(i).getLocalConversionType());
			cv.put(COLUMN_FILE_INPUT_EXTENSION, fileItems.get(i).getInputExtension());

			
			// _id is left out of the ContentValues, so SQLite assigns the next autoincrement value
			// to each inserted row.
			getWritableDatabase().insert(TABLE_FILES, null, cv);
		}


	}
	
	/**
	 * Returns a new list built from every row of table_files, or an empty list when the table has
	 * no rows; the list is never null, and its FileItems are fresh objects unrelated to any that
	 * were stored.
	 */
	public synchronized ArrayList<FileItem> loadFileItemsFromTableFiles(){
		ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
		
		// The count query runs first, so an empty table costs one query and no cursor walk over
		// table_files.
		if (!isTableFilesEmpty()){
			String statement = "SELECT * FROM " + TABLE_FILES; 
	        // No ORDER BY is given, so the list follows whatever row order SQLite returns.
	        Cursor cursor = getWritableDatabase().rawQuery(statement, null);
	        cursor.moveToFirst();
	        // moveToFirst followed by isAfterLast and moveToNext visits each row exactly once; the
	        // emptiness check above guarantees moveToFirst lands on a row.
	        while( !cursor.isAfterLast() ) 
	        {
	        	FileItem fileItem = new FileItem();
	        	// Columns are looked up by name on every row, so the mapping does not depend on
	        	// column position, which differs between freshly created tables and upgraded ones
	        	// where ALTER TABLE appended the added columns at the end.
	        	fileItem.setFilename(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME)));
				fileItem.setFileDate(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_DATE)));
				fileItem.setFileSize(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_SIZE)));
				fileItem.setFileUri(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
				// file_status is read with getInt while the date and started-at columns use
				// getLong, matching the Java types the store and insert methods write.
				fileItem.setFileStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_FILE_STATUS)));
				fileItem.setJobID(cursor.getString(cursor.getColumnIndex(COLUMN_JOB_ID)));
				fileItem.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_URL)));
				fileItem.setConversionStatus(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSION_STATUS)));
				fileItem.setDateInMillis(cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_DATE_IN_MILLIS)));
				fileItem.setUploadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_UPLOAD_STARTED_AT)));
				fileItem.setConversionStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_CONVERSION_STARTED_AT)));
				fileItem.setDownloadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_DOWNLOAD_STARTED_AT)));
				fileItem.setConversionType(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSION_TYPE)));
				fileItem.setLocalConversionType(cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_CONVERSION_TYPE)));
				fileItem.setInputExtension(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_INPUT_EXTENSION)));

	        	
	        	fileItems.add(fileItem);
	        	cursor.moveToNext();
	        }
	        // Closing the cursor before returning does not affect the list, because each FileItem
	        // was filled with values copied out of the cursor.
	        cursor.close();
		}
		
		return fileItems;
        
	}
	
	/**
	 * Overwrites every column of the rows whose job_id equals the item's current job id; with no
	 * matching row nothing is written and no row is added, and several rows sharing that id all
	 * receive the same values.
	 */
	public synchronized void updateFileItemInTableFiles(FileItem fileItem){
		
		if (fileItem == null){
			return;
		}
		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_FILE_NAME, fileItem.getFilename());
		cv.put(COLUMN_FILE_SIZE, fileItem.getFileSize());
		cv.put(COLUMN_FILE_STATUS, fileItem.getFileStatus());
		cv.put(COLUMN_FILE_DATE, fileItem.getFileDate());
		cv.put(COLUMN_JOB_ID, fileItem.getJobID());
		cv.put(COLUMN_FILE_PATH, fileItem.getFileUri());
		cv.put(COLUMN_CONVERSION_STATUS, fileItem.getConversionStatus());
		cv.put(COLUMN_FILE_URL, fileItem.getUrl());
		cv.put(COLUMN_FILE_DATE_IN_MILLIS, fileItem.getDateInMillis());
		cv.put(COLUMN_UPLOAD_STARTED_AT, fileItem.getUploadStartedAt());
		cv.put(COLUMN_CONVERSION_STARTED_AT, fileItem.getConversionStartedAt());
		cv.put(COLUMN_DOWNLOAD_STARTED_AT, fileItem.getDownloadStartedAt());
		cv.put(COLUMN_CONVERSION_TYPE, fileItem.getConversionType());
		cv.put(COLUMN_LOCAL_CONVERSION_TYPE, fileItem.getLocalConversionType());
		cv.put(COLUMN_FILE_INPUT_EXTENSION, fileItem.getInputExtension());


		// The job id is bound through selectionArgs instead of concatenated into the where-clause,
		// so its characters are matched literally.
		String selection = COLUMN_JOB_ID + " = ?";
        String[] selectionArgs = { fileItem.getJobID() };
		getWritableDatabase().update(TABLE_FILES, cv, selection, selectionArgs);
		
	}
	
	/**
	 * Lets a row's job id change: rows are matched by oldId while all of fileItem's values, its
	 * current job id included, are written. Example: a row stored with job id "A" and an item now
	 * carrying "B" is found through oldId "A" and ends up with job_id "B".
	 */
	public synchronized void updateFileItemInTableFiles(FileItem fileItem, String oldId){
		
		if (fileItem == null){
			return;
		}
		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_FILE_NAME, fileItem.getFilename());
		cv.put(COLUMN_FILE_SIZE, fileItem.getFileSize());
		cv.put(COLUMN_FILE_STATUS, fileItem.getFileStatus());
		cv.put(COLUMN_FILE_DATE, fileItem.getFileDate());
		// The job id written comes from fileItem, not from oldId, which is what moves the row to
		// its new key.
		cv.put(COLUMN_JOB_ID, fileItem.getJobID());
		cv.put(COLUMN_FILE_PATH, fileItem.getFileUri());
		cv.put(COLUMN_CONVERSION_STATUS, fileItem.getConversionStatus());
		cv.put(COLUMN_FILE_URL, fileItem.getUrl());
		cv.put(COLUMN_FILE_DATE_IN_MILLIS, fileItem.getDateInMillis());
		cv.put(COLUMN_UPLOAD_STARTED_AT, fileItem.getUploadStartedAt());
		cv.put(COLUMN_CONVERSION_STARTED_AT, fileItem.getConversionStartedAt());
		cv.put(COLUMN_DOWNLOAD_STARTED_AT, fileItem.getDownloadStartedAt());
		cv.put(COLUMN_CONVERSION_TYPE, fileItem.getConversionType());
		cv.put(COLUMN_LOCAL_CONVERSION_TYPE, fileItem.getLocalConversionType());
		cv.put(COLUMN_FILE_INPUT_EXTENSION, fileItem.getInputExtension());

		String selection = COLUMN_JOB_ID + " = ?";
        String[] selectionArgs = { oldId };
		getWritableDatabase().update(TABLE_FILES, cv, selection, selectionArgs);
		
	}
	
	/**
	 * Matches rows by file name instead of job id, so the match does not depend on the stored job
	 * id, which this method also overwrites; every row with oldFilename receives fileItem's
	 * values, including a new file_name when the item carries one.
	 */
	public synchronized void updateFileItemWithoutJobIdInTableFiles(FileItem fileItem, String oldFilename){
		
		if (fileItem == null){
			return;
		}
		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_FILE_NAME, fileItem.getFilename());
		cv.put(COLUMN_FILE_SIZE, fileItem.getFileSize());
		cv.put(COLUMN_FILE_STATUS, fileItem.getFileStatus());
		cv.put(COLUMN_FILE_DATE, fileItem.getFileDate());
		cv.put(COLUMN_JOB_ID, fileItem.getJobID());
		cv.put(COLUMN_FILE_PATH, fileItem.getFileUri());
		cv.put(COLUMN_CONVERSION_STATUS, fileItem.getConversionStatus());
		cv.put(COLUMN_FILE_URL, fileItem.getUrl());
		cv.put(COLUMN_FILE_DATE_IN_MILLIS, fileItem.getDateInMillis());
		cv.put(COLUMN_UPLOAD_STARTED_AT, fileItem.getUploadStartedAt());
		cv.put(COLUMN_CONVERSION_STARTED_AT, fileItem.getConversionStartedAt());
		cv.put(COLUMN_DOWNLOAD_STARTED_AT, fileItem.getDownloadStartedAt());
		cv.put(COLUMN_CONVERSION_TYPE, fileItem.getConversionType());
		cv.put(COLUMN_LOCAL_CONVERSION_TYPE, fileItem.getLocalConversionType());
		cv.put(COLUMN_FILE_INPUT_EXTENSION, fileItem.getInputExtension());

		// Rows with equal names all match, so two stored files that share a name both end up with
		// this item's values.
		String selection = COLUMN_FILE_NAME + " = ?";
        String[] selectionArgs = { oldFilename };
		getWritableDatabase().update(TABLE_FILES, cv, selection, selectionArgs);
		
	}
	
	/**
	 * Appends one row to table_files without looking for an existing row with the same job id or
	 * name; calling it twice for one item stores two rows.
	 */
	public synchronized void insertFileItemInTableFile(FileItem fileItem){
		if (fileItem == null){
			return;
		}
		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_FILE_NAME, fileItem.getFilename());
		cv.put(COLUMN_FILE_SIZE, fileItem.getFileSize());
		cv.put(COLUMN_FILE_STATUS, fileItem.getFileStatus());
		cv.put(COLUMN_FILE_DATE, fileItem.getFileDate());
		cv.put(COLUMN_JOB_ID, fileItem.getJobID());
		cv.put(COLUMN_FILE_PATH, fileItem.getFileUri());
		cv.put(COLUMN_CONVERSION_STATUS, fileItem.getConversionStatus());
		cv.put(COLUMN_FILE_URL, fileItem.getUrl());
		cv.put(COLUMN_FILE_DATE_IN_MILLIS, fileItem.getDateInMillis());
		cv.put(COLUMN_UPLOAD_STARTED_AT, fileItem.getUploadStartedAt());
		cv.put(COLUMN_CONVERSION_STARTED_AT, fileItem.getConversionStartedAt());
		cv.put(COLUMN_DOWNLOAD_STARTED_AT, fileItem.getDownloadStartedAt());
		cv.put(COLUMN_CONVERSION_TYPE, fileItem.getConversionType());
		cv.put(COLUMN_LOCAL_CONVERSION_TYPE, fileItem.getLocalConversionType());
		cv.put(COLUMN_FILE_INPUT_EXTENSION, fileItem.getInputExtension());

		getWritableDatabase().insert(TABLE_FILES, null, cv);
		
	}
	
	/**
	 * Removes every table_files row whose file_name equals the item's file name; the other fields
	 * of fileItem play no part in which rows go.
	 */
	public synchronized void deleteFileItemInTableFiles(FileItem fileItem){
		
		if (fileItem == null){
			return;
		}
		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_FILE_NAME, fileItem.getFilename());
		cv.put(COLUMN_FILE_SIZE, fileItem.getFileSize());
		cv.put(COLUMN_FILE_STATUS, fileItem.getFileStatus());
		cv.put(COLUMN_FILE_DATE, fileItem.getFileDate());
		cv.put(COLUMN_JOB_ID, fileItem.getJobID());
		cv.put(COLUMN_FILE_PATH, fileItem.getFileUri());
		cv.put(COLUMN_CONVERSION_STATUS, fileItem.getConversionStatus());
		cv.put(COLUMN_FILE_URL, fileItem.getUrl());
		cv.put(COLUMN_FILE_DATE_IN_MILLIS, fileItem.getDateInMillis());
		cv.put(COLUMN_UPLOAD_STARTED_AT, fileItem.getUploadStartedAt());
		cv.put(COLUMN_CONVERSION_STARTED_AT, fileItem.getConversionStartedAt());
		cv.put(COLUMN_DOWNLOAD_STARTED_AT, fileItem.getDownloadStartedAt());
		cv.put(COLUMN_CONVERSION_TYPE, fileItem.getConversionType());
		cv.put(COLUMN_LOCAL_CONVERSION_TYPE, fileItem.getLocalConversionType());
		cv.put(COLUMN_FILE_INPUT_EXTENSION, fileItem.getInputExtension());

		String selection = COLUMN_FILE_NAME + " = ?";
        String[] selectionArgs = { fileItem.getFilename() };
		getWritableDatabase().delete(TABLE_FILES, selection, selectionArgs);
		
	}
	/**
	 * Same removal as the method above but matched on job_id, so rows that share the item's name
	 * but carry other job ids stay.
	 */
	public synchronized void deleteFileItemWithJobIdInTableFiles(FileItem fileItem){
		
		if (fileItem == null){
			return;
		}
		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_FILE_NAME, fileItem.getFilename());
		cv.put(COLUMN_FILE_SIZE, fileItem.getFileSize());
		cv.put(COLUMN_FILE_STATUS, fileItem.getFileStatus());
		cv.put(COLUMN_FILE_DATE, fileItem.getFileDate());
		cv.put(COLUMN_JOB_ID, fileItem.getJobID());
		cv.put(COLUMN_FILE_PATH, fileItem.getFileUri());
		cv.put(COLUMN_CONVERSION_STATUS, fileItem.getConversionStatus());
		cv.put(COLUMN_FILE_URL, fileItem.getUrl());
		cv.put(COLUMN_FILE_DATE_IN_MILLIS, fileItem.getDateInMillis());
		cv.put(COLUMN_UPLOAD_STARTED_AT, fileItem.getUploadStartedAt());
		cv.put(COLUMN_CONVERSION_STARTED_AT, fileItem.getConversionStartedAt());
		cv.put(COLUMN_DOWNLOAD_STARTED_AT, fileItem.getDownloadStartedAt());
		cv.put(COLUMN_CONVERSION_TYPE, fileItem.getConversionType());
		cv.put(COLUMN_LOCAL_CONVERSION_TYPE, fileItem.getLocalConversionType());
		cv.put(COLUMN_FILE_INPUT_EXTENSION, fileItem.getInputExtension());

		// insertFileInTableFile stores a single space as job id, so passing an item with that id
		// removes every row inserted through that method at once.
		String selection = COLUMN_JOB_ID + " = ?";
        String[] selectionArgs = { fileItem.getJobID() };
		getWritableDatabase().delete(TABLE_FILES, selection, selectionArgs);
		
	}
	
	/**
	 * Builds a table_files row straight from a file on disk instead of from a FileItem: name and
	 * path come from the File, size and date are rendered into display strings by Utils, and the
	 * job, url and timing fields get fixed values.
	 */
	public synchronized void insertFileInTableFile(File file, String conversion){
		if (file == null){
			return;
		}
		
		// The check is contains, not a test of the extension, so "report" is rejected while
		// "report.pub" and ".hidden" are both inserted.
		if (!file.getName().contains(".")){
			return;
		}
		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_FILE_NAME, file.getName());
		// file_size holds the readable text produced by Utils.getReadableSize rather than the byte
		// count from length, so sizes load back as display strings.
		cv.put(COLUMN_FILE_SIZE, Utils.getReadableSize(file.length()));
		cv.put(COLUMN_FILE_STATUS, 4);
		// File.lastModified returns 0 when the file does not exist or cannot be read, which gives
		// an epoch date here and 0 in file_date_in_millis below.
		cv.put(COLUMN_FILE_DATE, Utils.getReadableDate(new Date(file.lastModified())));
		// A single space rather than null goes into job_id, so every row from this method shares
		// that value, which matters to the update and delete methods that match on job_id.
		cv.put(COLUMN_JOB_ID, " ");
		cv.put(COLUMN_FILE_PATH, file.getPath());
		// Both status columns get 4; conversion_status is a text column, so the integer is stored
		// as text and the loaders return it as the string "4".
		cv.put(COLUMN_CONVERSION_STATUS, 4);
		cv.put(COLUMN_FILE_URL, " ");
		cv.put(COLUMN_FILE_DATE_IN_MILLIS, file.lastModified());
		// Zero for each stage start time, the same value the column defaults would give if these
		// puts were left out.
		cv.put(COLUMN_UPLOAD_STARTED_AT, 0);
		cv.put(COLUMN_CONVERSION_STARTED_AT, 0);
		cv.put(COLUMN_DOWNLOAD_STARTED_AT, 0);
		// The same conversion string fills both column_conversion_type and local_conversion_type.
		cv.put(COLUMN_CONVERSION_TYPE, conversion);
		cv.put(COLUMN_LOCAL_CONVERSION_TYPE, conversion);
		// Input extension is stored as an empty string instead of being taken from the part of the
		// name after the dot.
		cv.put(COLUMN_FILE_INPUT_EXTENSION, "");

		getWritableDatabase().insert(TABLE_FILES, null, cv);
		
	}
	
	/**
	 * Same count(*) check as isTableFilesEmpty, run against table_files_uploading;
	 * loadFileItemsFromTableUploading calls it before opening its row cursor.
	 */
	public synchronized boolean isTableFilesUploadingEmpty(){
		boolean empty = false;
		String statement = "SELECT count(*) FROM " + TABLE_FILES_UPLOADING; 
        Cursor mcursor = getWritableDatabase().rawQuery(statement, null); 
        mcursor.moveToFirst();
        int icount = mcursor.getInt(0);
        if(icount == 0)
    		{
    			empty = true;
        		mcursor.close();
    		}
    		else
			{
				mcursor.close();
			}
			
		return empty;
	}
	
	/**
	 * Wipe-and-refill for the uploading table with the same null-or-empty guard as the table_files
	 * version, so this method cannot leave the table empty.
	 */
	public synchronized void storeFileItemsToTableFilesUploading(ArrayList<FileItem> fileItems){
		
		if (fileItems == null || fileItems.size() == 0){
			return;
		}
		
		
		// The delete runs only after the guard has passed, so a non-empty list fully replaces the
		// previous uploading rows.
		getWritableDatabase().delete(TABLE_FILES_UPLOADING, null, null);
		
		for (int i = 0; i < fileItems.size(); i++){
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_FILE_NAME, fileItems.get(i).getFilename());
			cv.put(COLUMN_FILE_SIZE, fileItems.get(i).getFileSize());
			cv.put(COLUMN_FILE_STATUS, fileItems.get(i).getFileStatus());
			cv.put(COLUMN_FILE_DATE, fileItems.get(i).getFileDate());
			cv.put(COLUMN_JOB_ID, fileItems.get(i).getJobID());
			cv.put(COLUMN_FILE_PATH, fileItems.get(i).getFileUri());
			cv.put(COLUMN_FILE_URL, fileItems.get(i).getUrl());
			cv.put(COLUMN_CONVERSION_STATUS, fileItems.get(i).getConversionStatus());
			cv.put(COLUMN_FILE_DATE_IN_MILLIS, fileItems.get(i).getDateInMillis());
			cv.put(COLUMN_UPLOAD_STARTED_AT, fileItems.get(i).getUploadStartedAt());
			cv.put(COLUMN_CONVERSION_STARTED_AT, fileItems.get(i).getConversionStartedAt());
			cv.put(COLUMN_DOWNLOAD_STARTED_AT, fileItems.get(i).getDownloadStartedAt());
			cv.put(COLUMN_CONVERSION_TYPE, fileItems.get(i).getConversionType());
			cv.put(COLUMN_LOCAL_CONVERSION_TYPE, fileItems.get(i).getLocalConversionType());
			cv.put(COLUMN_FILE_INPUT_EXTENSION, fileItems.get(i).getInputExtension());


			getWritableDatabase().insert(TABLE_FILES_UPLOADING, null, cv);
		}


	}
	
	/**
	 * Reads every uploading row into new FileItems with the same by-name column mapping as
	 * loadFileItemsFromTableFiles; the result goes only to the caller.
	 */
	public synchronized ArrayList<FileItem> loadFileItemsFromTableUploading(){
		ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
		
		// An empty uploading table skips the cursor and yields an empty, non-null list.
		if (!isTableFilesUploadingEmpty()){
			String statement = "SELECT * FROM " + TABLE_FILES_UPLOADING; 
	        Cursor cursor = getWritableDatabase().rawQuery(statement, null);
	        cursor.moveToFirst();
	        while( !cursor.isAfterLast() ) 
	        {
	        	FileItem fileItem = new FileItem();
	        	fileItem.setFilename(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME)));
				fileItem.setFileDate(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_DATE)));
				fileItem.setFileSize(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_SIZE)));
				fileItem.setFileUri(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
				fileItem.setFileStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_FILE_STATUS)));
				fileItem.setJobID(cursor.getString(cursor.getColumnIndex(COLUMN_JOB_ID)));
				fileItem.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_URL)));
				fileItem.setConversionStatus(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSION_STATUS)));
				fileItem.setDateInMillis(cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_DATE_IN_MILLIS)));
				fileItem.setUploadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_UPLOAD_STARTED_AT)));
				fileItem.setConversionStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_CONVERSION_STARTED_AT)));
				fileItem.setDownloadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_DOWNLOAD_STARTED_AT)));
				fileItem.setConversionType(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSION_TYPE)));
				fileItem.setLocalConversionType(cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_CONVERSION_TYPE)));
				fileItem.setInputExtension(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_INPUT_EXTENSION)));


	        	
	        	fileItems.add(fileItem);
	        	cursor.moveToNext();
	        }
	        cursor.close();
		}
		
		return fileItems;
        
	}
	
	/**
	 * Overwrites uploading rows that match the item's current job id; this table has no variant
	 * taking an old id, so a job id that has already changed on the item matches no stored row and
	 * nothing is written.
	 */
	public synchronized void updateFileItemInTableFilesUploading(FileItem fileItem){
		
		if (fileItem == null){
			return;
		}
		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_FILE_NAME, fileItem.getFilename());
		cv.put(COLUMN_FILE_SIZE, fileItem.getFileSize());
		cv.put(COLUMN_FILE_STATUS, fileItem.getFileStatus());
		cv.put(COLUMN_FILE_DATE, fileItem.getFileDate());
		cv.put(COLUMN_JOB_ID, fileItem.getJobID());
		cv.put(COLUMN_FILE_PATH, fileItem.getFileUri());
		cv.put(COLUMN_CONVERSION_STATUS, fileItem.getConversionStatus());
		cv.put(COLUMN_FILE_URL, fileItem.getUrl());
		cv.put(COLUMN_FILE_DATE_IN_MILLIS, fileItem.getDateInMillis());
		cv.put(COLUMN_UPLOAD_STARTED_AT, fileItem.getUploadStartedAt());
		cv.put(COLUMN_CONVERSION_STARTED_AT, fileItem.getConversionStartedAt());
		cv.put(COLUMN_DOWNLOAD_STARTED_AT, fileItem.getDownloadStartedAt());
		cv.put(COLUMN_CONVERSION_TYPE, fileItem.getConversionType());
		cv.put(COLUMN_LOCAL_CONVERSION_TYPE, fileItem.getLocalConversionType());
		cv.put(COLUMN_FILE_INPUT_EXTENSION, fileItem.getInputExtension());


		// Rows are selected by the job id the item carries now, which is also the value written
		// back into job_id.
		String selection = COLUMN_JOB_ID + " = ?";
        String[] selectionArgs = { fileItem.getJobID() };
		getWritableDatabase().update(TABLE_FILES_UPLOADING, cv, selection, selectionArgs);
		
	}
	
	/**
	 * Removes uploading rows whose job_id equals the item's, so items stored under one job id are
	 * removed together.
	 */
	public synchronized void deleteFileItemInTableFilesUploading(FileItem fileItem){
		
		if (fileItem == null){
			return;
		}
		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_FILE_NAME, fileItem.getFilename());
		cv.put(COLUMN_FILE_SIZE, fileItem.getFileSize());
		cv.put(COLUMN_FILE_STATUS, fileItem.getFileStatus());
		cv.put(COLUMN_FILE_DATE, fileItem.getFileDate());
		cv.put(COLUMN_JOB_ID, fileItem.getJobID());
		cv.put(COLUMN_FILE_PATH, fileItem.getFileUri());
		cv.put(COLUMN_CONVERSION_STATUS, fileItem.getConversionStatus());
		cv.put(COLUMN_FILE_URL, fileItem.getUrl());
		cv.put(COLUMN_FILE_DATE_IN_MILLIS, fileItem.getDateInMillis());
		cv.put(COLUMN_UPLOAD_STARTED_AT, fileItem.getUploadStartedAt());
		cv.put(COLUMN_CONVERSION_STARTED_AT, fileItem.getConversionStartedAt());
		cv.put(COLUMN_DOWNLOAD_STARTED_AT, fileItem.getDownloadStartedAt());
		cv.put(COLUMN_CONVERSION_TYPE, fileItem.getConversionType());
		cv.put(COLUMN_LOCAL_CONVERSION_TYPE, fileItem.getLocalConversionType());
		cv.put(COLUMN_FILE_INPUT_EXTENSION, fileItem.getInputExtension());

		String selection = COLUMN_JOB_ID + " = ?";
        String[] selectionArgs = { fileItem.getJobID() };
		getWritableDatabase().delete(TABLE_FILES_UPLOADING, selection, selectionArgs);
		
	}
	
	/**
	 * Appends the item to the uploading table without a duplicate check; rows for the same item in
	 * any other table are left as they are.
	 */
	public synchronized void insertFileItemInTableFileUploading(FileItem fileItem){
		if (fileItem == null){
			return;
		}
		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_FILE_NAME, fileItem.getFilename());
		cv.put(COLUMN_FILE_SIZE, fileItem.getFileSize());
		cv.put(COLUMN_FILE_STATUS, fileItem.getFileStatus());
		cv.put(COLUMN_FILE_DATE, fileItem.getFileDate());
		cv.put(COLUMN_JOB_ID, fileItem.getJobID());
		cv.put(COLUMN_FILE_PATH, fileItem.getFileUri());
		cv.put(COLUMN_CONVERSION_STATUS, fileItem.getConversionStatus());
		cv.put(COLUMN_FILE_URL, fileItem.getUrl());
		cv.put(COLUMN_FILE_DATE_IN_MILLIS, fileItem.getDateInMillis());
		cv.put(COLUMN_UPLOAD_STARTED_AT, fileItem.getUploadStartedAt());
		cv.put(COLUMN_CONVERSION_STARTED_AT, fileItem.getConversionStartedAt());
		cv.put(COLUMN_DOWNLOAD_STARTED_AT, fileItem.getDownloadStartedAt());
		cv.put(COLUMN_CONVERSION_TYPE, fileItem.getConversionType());
		cv.put(COLUMN_LOCAL_CONVERSION_TYPE, fileItem.getLocalConversionType());
		cv.put(COLUMN_FILE_INPUT_EXTENSION, fileItem.getInputExtension());


		getWritableDatabase().insert(TABLE_FILES_UPLOADING, null, cv);
		
	}
	
	
	
	/**
	 * Row-count check for table_files_processing; it gates loadFileItemsFromTableProcessing and
	 * therefore also whether ConversionDataCenter receives a new list.
	 */
	public synchronized boolean isTableFilesProcessingEmpty(){
		boolean empty = false;
		String statement = "SELECT count(*) FROM " + TABLE_FILES_PROCESSING; 
        Cursor mcursor = getWritableDatabase().rawQuery(statement, null); 
        mcursor.moveToFirst();
        int icount = mcursor.getInt(0);
        if(icount == 0)
    		{
        	empty = true;
        		mcursor.close();
    		}
    		else
			{
				mcursor.close();
			}
			
		return empty;
	}
	
	/**
	 * Replaces the processing table's rows with the list; null or empty input returns early and
	 * leaves the table as it was.
	 */
	public synchronized void storeFileItemsToTableFilesProcessing(ArrayList<FileItem> fileItems){
		
		if (fileItems == null || fileItems.size() == 0){
			return;
		}
		
		
		// Every processing row is removed before the inserts, so items missing from the list are
		// gone from the table afterwards.
		getWritableDatabase().delete(TABLE_FILES_PROCESSING, null, null);
		
		for (int i = 0; i < fileItems.size(); i++){
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_FILE_NAME, fileItems.get(i).getFilename());
			cv.put(COLUMN_FILE_SIZE, fileItems.get(i).getFileSize());
			cv.put(COLUMN_FILE_STATUS, fileItems.get(i).getFileStatus());
			cv.put(COLUMN_FILE_DATE, fileItems.get(i).getFileDate());
			cv.put(COLUMN_JOB_ID, fileItems.get(i).getJobID());
			cv.put(COLUMN_FILE_PATH, fileItems.get(i).getFileUri());
			cv.put(COLUMN_FILE_URL, fileItems.get(i).getUrl());
			cv.put(COLUMN_CONVERSION_STATUS, fileItems.get(i).getConversionStatus());
			cv.put(COLUMN_FILE_DATE_IN_MILLIS, fileItems.get(i).getDateInMillis());
			cv.put(COLUMN_UPLOAD_STARTED_AT, fileItems.get(i).getUploadStartedAt());
			cv.put(COLUMN_CONVERSION_STARTED_AT, fileItems.get(i).getConversionStartedAt());
			cv.put(COLUMN_DOWNLOAD_STARTED_AT, fileItems.get(i).getDownloadStartedAt());
			cv.put(COLUMN_CONVERSION_TYPE, fileItems.get(i).getConversionType());
			cv.put(COLUMN_LOCAL_CONVERSION_TYPE, fileItems.get(i).getLocalConversionType());
			cv.put(COLUMN_FILE_INPUT_EXTENSION, fileItems.get(i).getInputExtension());


			getWritableDatabase().insert(TABLE_FILES_PROCESSING, null, cv);
		}


	}
	
	/**
	 * Loads processing rows like the other loaders and, when at least one row was read, passes the
	 * list to ConversionDataCenter before returning it.
	 */
	public synchronized ArrayList<FileItem> loadFileItemsFromTableProcessing(){
		ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
		
		// With an empty table this whole block is skipped, so ConversionDataCenter keeps whatever
		// list it held before while the caller gets an empty list.
		if (!isTableFilesProcessingEmpty()){
			String statement = "SELECT * FROM " + TABLE_FILES_PROCESSING; 
	        Cursor cursor = getWritableDatabase().rawQuery(statement, null);
	        cursor.moveToFirst();
	        while( !cursor.isAfterLast() ) 
	        {
	        	FileItem fileItem = new FileItem();
	        	fileItem.setFilename(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME)));
				fileItem.setFileDate(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_DATE)));
				fileItem.setFileSize(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_SIZE)));
				fileItem.setFileUri(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
				fileItem.setFileStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_FILE_STATUS)));
				fileItem.setJobID(cursor.getString(cursor.getColumnIndex(COLUMN_JOB_ID)));
				fileItem.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_URL)));
				fileItem.setConversionStatus(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSION_STATUS)));
				fileItem.setDateInMillis(cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_DATE_IN_MILLIS)));
				fileItem.setUploadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_UPLOAD_STARTED_AT)));
				fileItem.setConversionStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_CONVERSION_STARTED_AT)));
				fileItem.setDownloadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_DOWNLOAD_STARTED_AT)));
				fileItem.setConversionType(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSION_TYPE)));
				fileItem.setLocalConversionType(cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_CONVERSION_TYPE)));
				fileItem.setInputExtension(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_INPUT_EXTENSION)));

	        	
	        	fileItems.add(fileItem);
	        	cursor.moveToNext();
	        }
	        cursor.close();
			// mContext is the application context captured by getInstance, so
			// ConversionDataCenter.get receives a context that is not tied to any screen.
			ConversionDataCenter cDataCenter = ConversionDataCenter.get(mContext);
			// The same list object is passed to setFileItemsInProcess and returned to the caller.
			cDataCenter.setFileItemsInProcess(fileItems);
		}
		
		return fileItems;
        
	}
	
	/**
	 * Updates each listed item's processing row by that item's own job id, one update statement
	 * per item; items with no matching row are not inserted, and rows for items absent from the
	 * list stay untouched, unlike storeFileItemsToTableFilesProcessing, which rewrites the table.
	 */
	public synchronized void updateFileItemsInTableFilesProcessing(ArrayList<FileItem> fileItems){
		
		if (fileItems == null || fileItems.size() == 0){
			return;
		}
		
		for (int i = 0; i < fileItems.size(); i++){
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_FILE_NAME, fileItems.get(i).getFilename());
			cv.put(COLUMN_FILE_SIZE, fileItems.get(i).getFileSize());
			cv.put(COLUMN_FILE_STATUS, fileItems.get(i).getFileStatus());
			cv.put(COLUMN_FILE_DATE, fileItems.get(i).getFileDate());
			cv.put(COLUMN_JOB_ID, fileItems.get(i).getJobID());
			cv.put(COLUMN_FILE_PATH, fileItems.get(i).getFileUri());
			cv.put(COLUMN_FILE_URL, fileItems.get(i).getUrl());
			cv.put(COLUMN_CONVERSION_STATUS, fileItems.get(i).getConversionStatus());
			cv.put(COLUMN_FILE_DATE_IN_MILLIS, fileItems.get(i).getDateInMillis());
			cv.put(COLUMN_UPLOAD_STARTED_AT, fileItems.get(i).getUploadStartedAt());
			cv.put(COLUMN_CONVERSION_STARTED_AT, fileItems.get(i).getConversionStartedAt());
			cv.put(COLUMN_DOWNLOAD_STARTED_AT, fileItems.get(i).getDownloadStartedAt());
			cv.put(COLUMN_CONVERSION_TYPE, fileItems.get(i).getConversionType());
			cv.put(COLUMN_LOCAL_CONVERSION_TYPE, fileItems.get(i).getLocalConversionType());
			cv.put(COLUMN_FILE_INPUT_EXTENSION, fileItems.get(i).getInputExtension());


			// Only the bound job id changes from one item to the next; the where-clause text is
			// the same for each.
			String selection = COLUMN_JOB_ID + " = ?";
            String[] selectionArgs = { fileItems.get(i).getJobID() };
			getWritableDatabase().update(TABLE_FILES_PROCESSING, cv, selection, selectionArgs);
		}
		
		
	}
	
	/**
	 * Processing-table counterpart of the two-argument table_files update: rows found through
	 * oldId receive all of fileItem's values, including its new job id.
	 */
	public synchronized void updateFileItemInTableFilesProcessing(FileItem fileItem, String oldId){
		
		if (fileItem == null){
			return;
		}
		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_FILE_NAME, fileItem.getFilename());
		cv.put(COLUMN_FILE_SIZE, fileItem.getFileSize());
		cv.put(COLUMN_FILE_STATUS, fileItem.getFileStatus());
		cv.put(COLUMN_FILE_DATE, fileItem.getFileDate());
		cv.put(COLUMN_JOB_ID, fileItem.getJobID());
		cv.put(COLUMN_FILE_PATH, fileItem.getFileUri());
		cv.put(COLUMN_CONVERSION_STATUS, fileItem.getConversionStatus());
		cv.put(COLUMN_FILE_URL, fileItem.getUrl());
		cv.put(COLUMN_FILE_DATE_IN_MILLIS, fileItem.getDateInMillis());
		cv.put(COLUMN_UPLOAD_STARTED_AT, fileItem.getUploadStartedAt());
		cv.put(COLUMN_CONVERSION_STARTED_AT, fileItem.getConversionStartedAt());
		cv.put(COLUMN_DOWNLOAD_STARTED_AT, fileItem.getDownloadStartedAt());
		cv.put(COLUMN_CONVERSION_TYPE, fileItem.getConversionType());
		cv.put(COLUMN_LOCAL_CONVERSION_TYPE, fileItem.getLocalConversionType());
		cv.put(COLUMN_FILE_INPUT_EXTENSION, fileItem.getInputExtension());


		// Matching on oldId while writing fileItem's job id lets a row be re-keyed in one
		// statement.
		String selection = COLUMN_JOB_ID + " = ?";
        String[] selectionArgs = { oldId };
		getWritableDatabase().update(TABLE_FILES_PROCESSING, cv, selection, selectionArgs);
		
	}
	
	/**
	 * Appends one processing row; ConversionDataCenter is not told, since in this class it changes
	 * only when the processing table is loaded.
	 */
	public synchronized void insertFileItemInTableFilesProcessing(FileItem fileItem){
		if (fileItem == null){
			return;
		}
		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_FILE_NAME, fileItem.getFilename());
		cv.put(COLUMN_FILE_SIZE, fileItem.getFileSize());
		cv.put(COLUMN_FILE_STATUS, fileItem.getFileStatus());
		cv.put(COLUMN_FILE_DATE, fileItem.getFileDate());
		cv.put(COLUMN_JOB_ID, fileItem.getJobID());
		cv.put(COLUMN_FILE_PATH, fileItem.getFileUri());
		cv.put(COLUMN_CONVERSION_STATUS, fileItem.getConversionStatus());
		cv.put(COLUMN_FILE_URL, fileItem.getUrl());
		cv.put(COLUMN_FILE_DATE_IN_MILLIS, fileItem.getDateInMillis());
		cv.put(COLUMN_UPLOAD_STARTED_AT, fileItem.getUploadStartedAt());
		cv.put(COLUMN_CONVERSION_STARTED_AT, fileItem.getConversionStartedAt());
		cv.put(COLUMN_DOWNLOAD_STARTED_AT, fileItem.getDownloadStartedAt());
		cv.put(COLUMN_CONVERSION_TYPE, fileItem.getConversionType());
		cv.put(COLUMN_LOCAL_CONVERSION_TYPE, fileItem.getLocalConversionType());
		cv.put(COLUMN_FILE_INPUT_EXTENSION, fileItem.getInputExtension());


		getWritableDatabase().insert(TABLE_FILES_PROCESSING, null, cv);
		
	}
	
	/**
	 * Removes processing rows whose job_id equals the item's; ConversionDataCenter is not updated
	 * here either.
	 */
	public synchronized void deleteFileItemInTableFilesProcessing(FileItem fileItem){
		
		if (fileItem == null){
			return;
		}
		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_FILE_NAME, fileItem.getFilename());
		cv.put(COLUMN_FILE_SIZE, fileItem.getFileSize());
		cv.put(COLUMN_FILE_STATUS, fileItem.getFileStatus());
		cv.put(COLUMN_FILE_DATE, fileItem.getFileDate());
		cv.put(COLUMN_JOB_ID, fileItem.getJobID());
		cv.put(COLUMN_FILE_PATH, fileItem.getFileUri());
		cv.put(COLUMN_CONVERSION_STATUS, fileItem.getConversionStatus());
		cv.put(COLUMN_FILE_URL, fileItem.getUrl());
		cv.put(COLUMN_FILE_DATE_IN_MILLIS, fileItem.getDateInMillis());
		cv.put(COLUMN_UPLOAD_STARTED_AT, fileItem.getUploadStartedAt());
		cv.put(COLUMN_CONVERSION_STARTED_AT, fileItem.getConversionStartedAt());
		cv.put(COLUMN_DOWNLOAD_STARTED_AT, fileItem.getDownloadStartedAt());
		cv.put(COLUMN_CONVERSION_TYPE, fileItem.getConversionType());
		cv.put(COLUMN_LOCAL_CONVERSION_TYPE, fileItem.getLocalConversionType());
		cv.put(COLUMN_FILE_INPUT_EXTENSION, fileItem.getInputExtension());

		// All processing rows carrying that job id are deleted, not just the first one found.
		String selection = COLUMN_JOB_ID + " = ?";
        String[] selectionArgs = { fileItem.getJobID() };
		getWritableDatabase().delete(TABLE_FILES_PROCESSING, selection, selectionArgs);
		
	}
	
	/**
	 * Row-count check for table_files_downloading, used by loadFileItemsFromTableDownloading to
	 * skip the cursor walk when there are no rows.
	 */
	public synchronized boolean isTableFilesDownloadingEmpty(){
		boolean empty = false;
		String statement = "SELECT count(*) FROM " + TABLE_FILES_DOWNLOADING; 
        Cursor mcursor = getWritableDatabase().rawQuery(statement, null); 
        mcursor.moveToFirst();
        int icount = mcursor.getInt(0);
        if(icount == 0)
    		{
        	empty = true;
        		mcursor.close();
    		}
    		else
			{
				mcursor.close();
			}
			
		return empty;
	}
	
	/**
	 * Wipe-and-refill for the downloading table with the same null-or-empty guard as the other
	 * store methods.
	 */
	public synchronized void storeFileItemsToTableFilesDownloading(ArrayList<FileItem> fileItems){
		
		if (fileItems == null || fileItems.size() == 0){
			return;
		}
		
		
		// Clears every downloading row once the guard has passed, before any of the inserts below.
		getWritableDatabase().delete(TABLE_FILES_DOWNLOADING, null, null);
		
		for (int i = 0; i < fileItems.size(); i++){
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_FILE_NAME, fileItems.get(i).getFilename());
			cv.put(COLUMN_FILE_SIZE, fileItems.get(i).getFileSize());
			cv.put(COLUMN_FILE_STATUS, fileItems.get(i).getFileStatus());
			cv.put(COLUMN_FILE_DATE, fileItems.get(i).getFileDate());
			cv.put(COLUMN_JOB_ID, fileItems.get(i).getJobID());
			cv.put(COLUMN_FILE_PATH, fileItems.get(i).getFileUri());
			cv.put(COLUMN_FILE_URL, fileItems.get(i).getUrl());
			cv.put(COLUMN_CONVERSION_STATUS, fileItems.get(i).getConversionStatus());
			cv.put(COLUMN_FILE_DATE_IN_MILLIS, fileItems.get(i).getDateInMillis());
			cv.put(COLUMN_UPLOAD_STARTED_AT, fileItems.get(i).getUploadStartedAt());
			cv.put(COLUMN_CONVERSION_STARTED_AT, fileItems.get(i).getConversionStartedAt());
			cv.put(COLUMN_DOWNLOAD_STARTED_AT, fileItems.get(i).getDownloadStartedAt());	
			cv.put(COLUMN_CONVERSION_TYPE, fileItems.get(i).getConversionType());
			cv.put(COLUMN_LOCAL_CONVERSION_TYPE, fileItems.get(i).getLocalConversionType());
			cv.put(COLUMN_FILE_INPUT_EXTENSION, fileItems.get(i).getInputExtension());

			

			getWritableDatabase().insert(TABLE_FILES_DOWNLOADING, null, cv);
		}


	}
	
	/**
	 * Loads downloading rows into new FileItems with the shared by-name mapping; unlike the
	 * processing loader it does not pass the result to ConversionDataCenter.
	 */
	public synchronized ArrayList<FileItem> loadFileItemsFromTableDownloading(){
		ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
		
		if (!isTableFilesDownloadingEmpty()){
			String statement = "SELECT * FROM " + TABLE_FILES_DOWNLOADING; 
	        Cursor cursor = getWritableDatabase().rawQuery(statement, null);
	        cursor.moveToFirst();
	        while( !cursor.isAfterLast() ) 
	        {
	        	FileItem fileItem = new FileItem();
	        	fileItem.setFilename(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME)));
				fileItem.setFileDate(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_DATE)));
				fileItem.setFileSize(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_SIZE)));
				fileItem.setFileUri(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
				fileItem.setFileStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_FILE_STATUS)));
				fileItem.setJobID(cursor.getString(cursor.getColumnIndex(COLUMN_JOB_ID)));
				fileItem.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_URL)));
				fileItem.setConversionStatus(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSION_STATUS)));
				fileItem.setDateInMillis(cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_DATE_IN_MILLIS)));
				fileItem.setUploadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_UPLOAD_STARTED_AT)));
				fileItem.setConversionStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_CONVERSION_STARTED_AT)));
				fileItem.setDownloadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_DOWNLOAD_STARTED_AT)));	
				fileItem.setConversionType(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSION_TYPE)));
				fileItem.setLocalConversionType(cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_CONVERSION_TYPE)));
				fileItem.setInputExtension(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_INPUT_EXTENSION)));

	        	
	        	fileItems.add(fileItem);
	        	cursor.moveToNext();
	        }
	        cursor.close();
		
		}
		return fileItems;
        
	}
	
	/**
	 * Per-item update of downloading rows keyed by each item's job id; update never creates rows,
	 * so an item only changes the table once insertFileItemInTableFilesDownloading or the store
	 * method has written a row with its id.
	 */
	public synchronized void updateFileItemsInTableFilesDownloading(ArrayList<FileItem> fileItems){
		
		if (fileItems == null || fileItems.size() == 0){
			return;
		}
		
		for (int i = 0; i < fileItems.size(); i++){
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_FILE_NAME, fileItems.get(i).getFilename());
			cv.put(COLUMN_FILE_SIZE, fileItems.get(i).getFileSize());
			cv.put(COLUMN_FILE_STATUS, fileItems.get(i).getFileStatus());
			cv.put(COLUMN_FILE_DATE, fileItems.get(i).getFileDate());
			cv.put(COLUMN_JOB_ID, fileItems.get(i).getJobID());
			cv.put(COLUMN_FILE_PATH, fileItems.get(i).getFileUri());
			cv.put(COLUMN_FILE_URL, fileItems.get(i).getUrl());
			cv.put(COLUMN_CONVERSION_STATUS, fileItems.get(i).getConversionStatus());
			cv.put(COLUMN_FILE_DATE_IN_MILLIS, fileItems.get(i).getDateInMillis());
			cv.put(COLUMN_UPLOAD_STARTED_AT, fileItems.get(i).getUploadStartedAt());
			cv.put(COLUMN_CONVERSION_STARTED_AT, fileItems.get(i).getConversionStartedAt());
			cv.put(COLUMN_DOWNLOAD_STARTED_AT, fileItems.get(i).getDownloadStartedAt());
			cv.put(COLUMN_CONVERSION_TYPE, fileItems.get(i).getConversionType());
			cv.put(COLUMN_LOCAL_CONVERSION_TYPE, fileItems.get(i).getLocalConversionType());
			cv.put(COLUMN_FILE_INPUT_EXTENSION, fileItems.get(i).getInputExtension());

			



			// A job id that matches several rows updates all of them with this item's values.
			String selection = COLUMN_JOB_ID + " = ?";
            String[] selectionArgs = { fileItems.get(i).getJobID() };
			getWritableDatabase().update(TABLE_FILES_DOWNLOADING, cv, selection, selectionArgs);
		}
		
		
		
	}
	
	/**
	 * Appends one downloading row without a duplicate check, so repeated calls for one item leave
	 * several rows that later updates and deletes by job id treat together.
	 */
	public synchronized void insertFileItemInTableFilesDownloading(FileItem fileItem){
		if (fileItem == null){
			return;
		}
		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_FILE_NAME, fileItem.getFilename());
		cv.put(COLUMN_FILE_SIZE, fileItem.getFileSize());
		cv.put(COLUMN_FILE_STATUS, fileItem.getFileStatus());
		cv.put(COLUMN_FILE_DATE, fileItem.getFileDate());
		cv.put(COLUMN_JOB_ID, fileItem.getJobID());
		cv.put(COLUMN_FILE_PATH, fileItem.getFileUri());
		cv.put(COLUMN_CONVERSION_STATUS, fileItem.getConversionStatus());
		cv.put(COLUMN_FILE_URL, fileItem.getUrl());
		cv.put(COLUMN_FILE_DATE_IN_MILLIS, fileItem.getDateInMillis());
		cv.put(COLUMN_UPLOAD_STARTED_AT, fileItem.getUploadStartedAt());
		cv.put(COLUMN_CONVERSION_STARTED_AT, fileItem.getConversionStartedAt());
		cv.put(COLUMN_DOWNLOAD_STARTED_AT, fileItem.getDownloadStartedAt());
		cv.put(COLUMN_CONVERSION_TYPE, fileItem.getConversionType());
		cv.put(COLUMN_LOCAL_CONVERSION_TYPE, fileItem.getLocalConversionType());
		cv.put(COLUMN_FILE_INPUT_EXTENSION, fileItem.getInputExtension());

		getWritableDatabase().insert(TABLE_FILES_DOWNLOADING, null, cv);
		
	}
	
	/**
	 * Removes downloading rows whose job_id equals the item's; the item's name and other fields
	 * play no part in which rows are deleted.
	 */
	public synchronized void deleteFileItemInTableFilesDownload(FileItem fileItem){
		
		if (fileItem == null){
			return;
		}
		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_FILE_NAME, fileItem.getFilename());
		cv.put(COLUMN_FILE_SIZE, fileItem.getFileSize());
		cv.put(COLUMN_FILE_STATUS, fileItem.getFileStatus());
		cv.put(COLUMN_FILE_DATE, fileItem.getFileDate());
		cv.put(COLUMN_JOB_ID, fileItem.getJobID());
		cv.put(COLUMN_FILE_PATH, fileItem.getFileUri());
		cv.put(COLUMN_CONVERSION_STATUS, fileItem.getConversionStatus());
		cv.put(COLUMN_FILE_URL, fileItem.getUrl());
		cv.put(COLUMN_FILE_DATE_IN_MILLIS, fileItem.getDateInMillis());
		cv.put(COLUMN_UPLOAD_STARTED_AT, fileItem.getUploadStartedAt());
		cv.put(COLUMN_CONVERSION_STARTED_AT, fileItem.getConversionStartedAt());
		cv.put(COLUMN_DOWNLOAD_STARTED_AT, fileItem.getDownloadStartedAt());
		cv.put(COLUMN_CONVERSION_TYPE, fileItem.getConversionType());
		cv.put(COLUMN_LOCAL_CONVERSION_TYPE, fileItem.getLocalConversionType());
		cv.put(COLUMN_FILE_INPUT_EXTENSION, fileItem.getInputExtension());

		String selection = COLUMN_JOB_ID + " = ?";
        String[] selectionArgs = { fileItem.getJobID() };
		getWritableDatabase().delete(TABLE_FILES_DOWNLOADING, selection, selectionArgs);
		
	}
}
