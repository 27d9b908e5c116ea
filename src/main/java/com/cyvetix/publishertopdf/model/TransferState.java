/*
 * Process-wide holder for transfer progress, cancel flags, price strings and cached job lists,
 * reached through a lazily created singleton that any caller may also replace. The files and
 * pending lists are read from AppPreferences on first access or on reload and then served from
 * memory. Later store changes are not seen until reload or a setter runs. Getters return the held
 * lists themselves, so callers that add to them change the shared state.
 */
package com.cyvetix.publishertopdf.model;

import android.content.Context;

import java.util.ArrayList;

public class TransferState {

    /**
     * Created on the first getInstance call from the application context, and setInstance can swap
     * or clear it.
     */
    private static TransferState instance;
    private int uploadProgress;
    private String pdfToWordPrice;
    private String allConversionsPrice;
    private AppPreferences store;
    private int downloadProgress;
    private boolean uploadCanceled;
    private boolean downloadCanceled;
    private ArrayList<ConversionJob> files;
    private ArrayList<ConversionJob> pendingFiles;
    private ArrayList<ConversionJob> queue;
    private ArrayList<FileEntry> groups;

    private TransferState(Context context) {
        store = new AppPreferences(context);
        // queue is the only list created up front, so getQueue never returns null. files and
        // pendingFiles fill on demand, and groups stays null until setGroups is called.
        queue = new ArrayList<>();
    }

    public static TransferState getInstance(Context context) {
        if (instance == null) {
            instance = new TransferState(context.getApplicationContext());
        }
        return instance;
    }

    public void setFiles(ArrayList<ConversionJob> files) {
        this.files = files;
    }

    public String getAllConversionsPrice() {
        return allConversionsPrice;
    }

    public ArrayList<FileEntry> getGroups() {
        return groups;
    }

    public ArrayList<ConversionJob> getFiles() {
        // A null cache, including one left by setFiles(null), makes this read the store again.
        if (files == null) {
            files = store.getFilesInQueue();
        }
        return files;
    }

    public ArrayList<ConversionJob> getQueue() {
        return queue;
    }

    public ArrayList<ConversionJob> getPendingFiles() {
        if (pendingFiles == null) {
            pendingFiles = store.getUploadingFiles();
        }
        return pendingFiles;
    }

    public int getUploadProgress() {
        return uploadProgress;
    }

    public boolean isDownloadCanceled() {
        return downloadCanceled;
    }

    public boolean isUploadCanceled() {
        return uploadCanceled;
    }

    /**
     * Replaces both cached lists with fresh store reads, discarding any lists given to the
     * setters. The processing and downloading reads run as well, without being cached here.
     */
    public void reload() {
        files = store.getFilesInQueue();
        store.getProcessingFiles();
        pendingFiles = store.getUploadingFiles();
        store.getDownloadingFiles();
    }

    public void setAllConversionsPrice(String allConversionsPrice) {
        this.allConversionsPrice = allConversionsPrice;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    /**
     * Passing null makes the next getInstance build a new holder with zero progress, cleared flags
     * and an empty queue.
     */
    public static void setInstance(TransferState transferState) {
        instance = transferState;
    }

    public void setUploadProgress(int uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    public void setPendingFiles(ArrayList<ConversionJob> pendingFiles) {
        this.pendingFiles = pendingFiles;
    }

    public String getPdfToWordPrice() {
        return pdfToWordPrice;
    }

    public void setUploadCanceled(boolean uploadCanceled) {
        this.uploadCanceled = uploadCanceled;
    }

    public void setPdfToWordPrice(String pdfToWordPrice) {
        this.pdfToWordPrice = pdfToWordPrice;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public void setDownloadCanceled(boolean downloadCanceled) {
        this.downloadCanceled = downloadCanceled;
    }

    public void setGroups(ArrayList<FileEntry> groups) {
        this.groups = groups;
    }

    // No-op hook.
    public void notifyFileChanged(ConversionJob f) {
    }

    // No-op hook.
    public void onFilesLoaded(ArrayList<ConversionJob> jobs) {
    }

    // No-op hook.
    public void onQueueChanged(ArrayList<ConversionJob> jobs) {
    }
}
