/*
 * Keeps one conversion's metadata and progress as mutable fields with plain getters and setters,
 * and lets a job travel between Android components as a Parcelable. The default constructor stamps
 * the creation time and a formatted date. The parcel constructor instead restores a fixed subset
 * of fields, in the same order writeToParcel writes them. Two comparators order jobs by start
 * time, or by file name in reverse.
 */
package com.cyvetix.publishertopdf.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * Holds the metadata and state of a single conversion
 */
public class ConversionJob implements Comparable<ConversionJob>, Parcelable{

    /**
     * Numeric status code; the list adapter treats 4 as done, 5 to 9 as failed, and 1, 2, 3 and 10
     * as in progress.
     */
    private int state;
    private String fileName;
    private String displayName;
    private String date;
    private String jobId;
    private String conversionStatus;
    private String sourcePath;
    private String filePath;
    private String message;
    private String outputPath;
    private String serverUrl;
    private String conversionType;
    private long startTime;
    private String fileSize;
    private long elapsedTime;
    private long completedTime;
    /**
     * Row currently showing this job, set by the adapter on each bind; it is not written to the
     * parcel.
     */
    private FileViewHolder viewHolder;
    /**
     * None of the fields from here down are written to the parcel, so a copy rebuilt from a parcel
     * has them null or 0.
     */
    private String extension;
    private String localConversionType;
    private String mimeType;
    private long uploadStartedAt;
    private long conversionStartedAt;
    private long downloadStartedAt;

    /**
     * Default constructor
     */
    public ConversionJob() {
        // The pattern gives the day without a leading zero, the full month name and a four-digit
        // year in the default locale; the string is fixed here and changes later only through
        // setDate.
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy");
        Date date = new Date();
        // Wall-clock milliseconds since the epoch, which BY_START_TIME sorts on.
        startTime = System.currentTimeMillis();
        this.date = dateFormat.format(date);
        // jobId starts empty rather than null, so it can be compared without a null check until
        // setJobId runs.
        jobId = "";
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setStartTime(long startTime) { this.startTime = startTime; }

    public void setDate(String date) { this.date = date; }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setFilePath(String filePath) { this.filePath = filePath; }

    public void setFileName(String fileName) { this.fileName = fileName; }

    public long getCompletedTime() { return completedTime; }

    public String getDate() {
        return date;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setMessage(String message) { this.message = message; }

    public void setSourcePath(String sourcePath) { this.sourcePath = sourcePath; }

    public int getState() {
        return state;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public String getJobId() {
        return jobId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getMessage() {
        return message;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getSourcePath() {
        return sourcePath;
    }


    public FileViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setConversionStatus(String conversionStatus) { this.conversionStatus = conversionStatus; }

    public void setConversionType(String conversionType) { this.conversionType = conversionType; }

    public void setCompletedTime(long completedTime) { this.completedTime = completedTime; }

    public String getConversionStatus() { return conversionStatus; }

    public String getConversionType() { return conversionType; }

    public long getStartTime() { return startTime; }

    public void setOutputPath(String outputPath) { this.outputPath = outputPath; }

    public void setJobId(String jobId) { this.jobId = jobId; }

    public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }

    public long getElapsedTime() { return elapsedTime; }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public void setElapsedTime(long elapsedTime) { this.elapsedTime = elapsedTime; }

    public void setViewHolder(FileViewHolder viewHolder) { this.viewHolder = viewHolder; }

    public String getExtension() { return extension; }

    public void setExtension(String extension) { this.extension = extension; }

    public String getLocalConversionType() { return localConversionType; }

    public void setLocalConversionType(String localConversionType) { this.localConversionType = localConversionType; }

    public String getMimeType() { return mimeType; }

    public void setMimeType(String mimeType) { this.mimeType = mimeType; }

    public long getUploadStartedAt() { return uploadStartedAt; }

    public void setUploadStartedAt(long uploadStartedAt) { this.uploadStartedAt = uploadStartedAt; }

    public long getConversionStartedAt() { return conversionStartedAt; }

    public void setConversionStartedAt(long conversionStartedAt) { this.conversionStartedAt = conversionStartedAt; }

    public long getDownloadStartedAt() { return downloadStartedAt; }

    public void setDownloadStartedAt(long downloadStartedAt) { this.downloadStartedAt = downloadStartedAt; }

    /**
     * Rebuilds jobs through the parcel constructor; newArray only allocates an array of nulls of
     * the requested size.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public ConversionJob createFromParcel(Parcel in) {
            return new ConversionJob(in);
        }

        @Override
        public ConversionJob[] newArray(int size) {
            return new ConversionJob[size];
        }
    };

    /**
     * Compare by startTime
     */
    static final Comparator<ConversionJob> BY_START_TIME = new Comparator<ConversionJob>() {

        @Override
        public int compare(ConversionJob e1, ConversionJob e2) {
            // Boxes the first start time and compares numerically, so earlier jobs sort first; for
            // example, 1000 against 2500 gives a negative result.
            return Long.valueOf(e1.getStartTime()).compareTo(e2.getStartTime());
        }
    };

    /**
     * Compare by filename descending
     */
    public static final Comparator<ConversionJob> BY_NAME_DESC = new Comparator<ConversionJob>() {

        @Override
        public int compare(ConversionJob e1, ConversionJob e2) {
            // The arguments are swapped to reverse the order, ignoring case, so "b.pub" sorts
            // before "A.pub"; a null file name on either side throws a NullPointerException.
            return e2.getFileName().compareToIgnoreCase(e1.getFileName());
        }
    };

    @Override
    public int describeContents() {
        // Zero tells Android that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The sixteen values must be written in exactly the order and with the same types that
        // readFromParcel reads, because a Parcel has no field names; a new field has to be added
        // at the same spot in both methods.
        parcel.writeInt(state);
        parcel.writeString(fileName);
        parcel.writeString(displayName);
        parcel.writeString(date);
        parcel.writeString(jobId);
        parcel.writeString(conversionStatus);
        parcel.writeString(sourcePath);
        parcel.writeString(filePath);
        parcel.writeLong(startTime);
        parcel.writeString(fileSize);
        parcel.writeLong(elapsedTime);
        parcel.writeLong(completedTime);
        parcel.writeString(message);
        parcel.writeString(outputPath);
        parcel.writeString(serverUrl);
        parcel.writeString(conversionType);
    }

    private void readFromParcel(Parcel in) {
        // Reads the values back in write order; a mismatch anywhere shifts every later field.
        state = in.readInt();
        fileName = in.readString();
        displayName = in.readString();
        date = in.readString();
        jobId = in.readString();
        conversionStatus = in.readString();
        sourcePath = in.readString();
        filePath = in.readString();
        startTime = in.readLong();
        fileSize = in.readString();
        elapsedTime = in.readLong();
        completedTime = in.readLong();
        message = in.readString();
        outputPath = in.readString();
        serverUrl = in.readString();
        conversionType = in.readString();
    }

    /**
     * Constructor to use when re-constructing object from a parcel
     * @param  in   a parcel from which to read this object
     */
    public ConversionJob(Parcel in) {
        // The default constructor does not run here, so date, jobId and startTime come only from
        // the parcel.
        readFromParcel(in);
    }

    @Override
    public int compareTo(ConversionJob o) {
        return 0;
    }
}
