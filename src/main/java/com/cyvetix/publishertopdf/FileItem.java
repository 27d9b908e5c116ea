/*
 * Holds the state of one file as it moves through upload, conversion and download: name, size,
 * display date, job id, URL, URI, MIME type, conversion types and a status code from the constants
 * below, plus start times for each phase. The constructor stamps the creation time both as
 * milliseconds and as a formatted day string. Two comparators sort by creation time ascending or
 * by name descending. The rest are plain accessors with no checks, so callers decide which values
 * and status changes are valid.
 */
package com.cyvetix.publishertopdf;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class FileItem implements Comparable<FileItem> {

    private String mFilename;
    private String mFileSize;
    private String mFileDate;
    private String mJobID;
    private String mConversionStatus;
    private String mConversionType;
    private String mUrl;
    private String mFileUri;
    /**
     * Status codes are stored through setFileStatus. Nothing here limits which transitions are
     * allowed, and a new item has status 0, which matches none of them.
     */
    public final static int UPLOADING = 1;
    public final static int CONVERTING = 2;
    public final static int DOWNLOADING = 3;
    public final static int READY = 4;
    //indicates an error which cannot be handled by the app
    public final static int FAILED = 5;
    //there was not such filename on server
    public final static int NOT_FOUND = 6;
    public final static int CANCELED = 7;
    //could not upload
    public final static int UPLOAD_FAILED = 8;
    //could not download
    public final static int DOWNLOAD_FAILED = 9;
    public final static int UPLOADING_IN_PROGRESS = 10;
    private int mFileStatus;
    /**
     * This is set at construction from System.currentTimeMillis and is the only key FILEDATE_ORDER
     * uses. Calling setDateInMillis changes where the item sorts.
     */
    private long mDateInMillis;
    /**
     * These phase start times stay 0 until a caller sets them.
     */
    private long mUploadStartedAt;
    private long mConversionStartedAt;
    private long mDownloadStartedAt;
    private String mMimeType;
    private String inputExtension;

    /**
     * Stays null until setmHolder is called; this class only stores the reference.
     */
    private MainActivity.RecyclerViewHolder mHolder;

    public String getLocalConversionType() {
        return mLocalConversionType;
    }

    public void setLocalConversionType(String localConversionType) {
        mLocalConversionType = localConversionType;
    }

    /**
     * Declared after its accessors, which Java allows; it starts null.
     */
    private String mLocalConversionType;

    public FileItem() {

        // The pattern gives the day number, the full month name in the default locale and a
        // four-digit year. Date and currentTimeMillis are read separately, so the text and the
        // millis come from two clock reads.
        SimpleDateFormat dayformat = new SimpleDateFormat("d MMMM yyyy");
        Date date = new Date();
        mDateInMillis = System.currentTimeMillis();
        mFileDate = dayformat.format(date);

        // Starts empty rather than null, so getJobID returns a non-null value until a caller sets
        // one.
        mJobID = "";

    }

    /*
   Used for sorting by FileDate earliest one coming first
    */
    static final Comparator<FileItem> FILEDATE_ORDER =
            new Comparator<FileItem>() {
                // Compares the two longs directly, so no subtraction can overflow. For example,
                // 1000 against 2000 gives -1, which puts the earlier item first.
                public int compare(FileItem e1, FileItem e2) {
                    // sort them in ascending order
                    return Long.valueOf(e1.getDateInMillis()).compareTo(e2.getDateInMillis());
                }
            };

    /*
   Used for sorting by File Name in descending order from Z to A
    */
    public static final Comparator<FileItem> FILENAME_ORDER =
            new Comparator<FileItem>() {
                // The arguments are swapped to reverse the order. With e1 "apple" and e2 "Banana",
                // the result is positive, so "Banana" sorts first. A null filename on either item
                // throws NullPointerException.
                public int compare(FileItem e1, FileItem e2) {
                    // sort them in descending order
                    return e2.getFilename().compareToIgnoreCase(e1.getFilename());
                }
            };

    public int getFileStatus() {
        return mFileStatus;
    }

    public void setFileStatus(int fileStatus) {
        mFileStatus = fileStatus;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public String getFileSize() {
        return mFileSize;
    }

    public void setFileSize(String fileSize) {
        mFileSize = fileSize;
    }

    public String getFileDate() {
        return mFileDate;
    }

    public void setFileDate(String fileDate) {
        mFileDate = fileDate;
    }

    public String getJobID() {
        return mJobID;
    }

    public void setJobID(String jobID) {
        mJobID = jobID;
    }

    public String getConversionStatus() {
        return mConversionStatus;
    }

    public void setConversionStatus(String conversionStatus) {
        mConversionStatus = conversionStatus;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getFileUri() {
        return mFileUri;
    }

    /**
     * The parameter is named filePath, but the value is stored as the URI that getFileUri returns.
     */
    public void setFileUri(String filePath) {
        mFileUri = filePath;
    }

    public int compareTo(FileItem another) {
        return 0;
    }

    public long getDateInMillis() {
        return mDateInMillis;
    }

    public void setDateInMillis(long dateInMillis) {
        mDateInMillis = dateInMillis;
    }

    public long getUploadStartedAt() {
        return mUploadStartedAt;
    }

    public void setUploadStartedAt(long uploadStartedAt) {
        mUploadStartedAt = uploadStartedAt;
    }

    public long getConversionStartedAt() {
        return mConversionStartedAt;
    }

    public void setConversionStartedAt(long conversionStartedAt) {
        mConversionStartedAt = conversionStartedAt;
    }

    public long getDownloadStartedAt() {
        return mDownloadStartedAt;
    }

    public void setDownloadStartedAt(long downloadStartedAt) {
        mDownloadStartedAt = downloadStartedAt;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public String getInputExtension() {
        return inputExtension;
    }

    public void setInputExtension(String inputExtension) {
        this.inputExtension = inputExtension;
    }

    public MainActivity.RecyclerViewHolder getmHolder() {
        return mHolder;
    }

    public void setmHolder(MainActivity.RecyclerViewHolder mHolder) {
        this.mHolder = mHolder;
    }

    public String getConversionType() {
        return mConversionType;
    }

    public void setConversionType(String conversionType) {
        mConversionType = conversionType;
    }
}
