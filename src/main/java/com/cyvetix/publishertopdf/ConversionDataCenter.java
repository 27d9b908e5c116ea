/*
 * Holds app-wide conversion state in one process-wide instance: file item lists mirrored from
 * PersistantStorage, plus in-memory values such as chooser items, prices, transfer percentages and
 * cancel flags. The four stored lists are loaded on the first get and then cached. Later changes
 * to storage are not seen until updateArrays reloads them or a setter replaces the cached list.
 * Values with no storage calls here are kept in memory and reset when the process dies.
 */
package com.cyvetix.publishertopdf;

import android.content.Context;

import java.util.ArrayList;

public class ConversionDataCenter {
    /**
     * The shared instance, created on the first get and replaceable through setInstance.
     */
    private static ConversionDataCenter sConversionDataCenter;
    private PersistantStorage mPersistantStorage;

    private ArrayList<FileItem> mFileItems;
    private ArrayList<FileItem> mFileItemsInProcess;

    private FileItem mSelectedFileItemForUpload;

    private ArrayList<FileItem> mFileItemsUploading;
    private ArrayList<FileItem> mFileItemsDownloading;

    private ArrayList<FileChooserItem> mFileChooserItems;

    private String mFastConversionPrice;
    private String mAllConversionsPrice;

    private boolean mFilePickerActivityFound;

    private ArrayList<FileItem> mUploadFileItems;

    private int mDownloadPercent;
    private int mUploadPercent;

    private boolean mDownloadCanceled;
    private boolean mUploadCanceled;

    private ConversionDataCenter(Context context){
        mPersistantStorage = new PersistantStorage(context);
    }

    /**
     * Creates the instance on the first call; later calls ignore the context argument and return
     * the existing instance.
     */
    public static ConversionDataCenter get(Context context){
        if(sConversionDataCenter == null){
            // The application context is passed so the long-lived instance keeps no reference to
            // an Activity or Service context.
            sConversionDataCenter = new ConversionDataCenter(context.getApplicationContext());
        }
        return sConversionDataCenter;
    }

    /**
     * Replaces the shared instance; from then on get returns this one whatever context it is
     * given.
     */
    public static void setInstance(ConversionDataCenter conversionDataCenter){
        sConversionDataCenter = conversionDataCenter;
    }

    /**
     * Reads storage only while the cache is null, then returns the same list object each time.
     * Changes callers make to that list alter the cached state, but storage is untouched until
     * storeFileItems is called.
     */
    public ArrayList<FileItem> getFileItems(){
        if(mFileItems == null){
            mFileItems = mPersistantStorage.loadFileItems();
        }
        return mFileItems;
    }

    /**
     * Replaces the cached list only; nothing is written to storage.
     */
    public void setFileItems(ArrayList<FileItem> fileItems){
        this.mFileItems = fileItems;
    }

    /**
     * Writes to storage without touching the cache, so it pairs with setFileItems when both must
     * match.
     */
    public void storeFileItems(ArrayList<FileItem> fileItems){
        mPersistantStorage.storeFileItems(fileItems);
    }

    /**
     * Reads storage on every call and neither uses nor updates the cached list.
     */
    public ArrayList<FileItem> loadFileItems(){
        return mPersistantStorage.loadFileItems();
    }

    /**
     * Same lazy load-once pattern as getFileItems, backed by the processing list in storage.
     */
    public ArrayList<FileItem> getFileItemsInProcess(){
        if(mFileItemsInProcess == null){
            mFileItemsInProcess = mPersistantStorage.loadFileItemsProcessing();
        }
        return mFileItemsInProcess;
    }

    public void setFileItemsInProcess(ArrayList<FileItem> fileItemsInProcess){
        this.mFileItemsInProcess = fileItemsInProcess;
    }

    public FileItem getSelectedFileItemForUpload() {
        return mSelectedFileItemForUpload;
    }

    public void setSelectedFileItemForUpload(FileItem fileItem) {
        this.mSelectedFileItemForUpload = fileItem;
    }

    public ArrayList<FileItem> getFileItemsUploading(){
        if(mFileItemsUploading == null){
            mFileItemsUploading = mPersistantStorage.loadFileItemsUploading();
        }
        return mFileItemsUploading;
    }

    public void setFileItemsUploading(ArrayList<FileItem> fileItemsUploading){
        this.mFileItemsUploading = fileItemsUploading;
    }

    public ArrayList<FileItem> getFileItemsDownloading(){
        if(mFileItemsDownloading == null){
            mFileItemsDownloading = mPersistantStorage.loadFileItemsDownloading();
        }
        return mFileItemsDownloading;
    }

    public void setFileItemsDownloading(ArrayList<FileItem> fileItemsDownloading){
        this.mFileItemsDownloading = fileItemsDownloading;
    }

    /**
     * Reloads all four cached lists from storage, discarding any in-memory edits that were never
     * stored.
     */
    public void updateArrays(){
        mFileItems = mPersistantStorage.loadFileItems();

        mFileItemsInProcess = mPersistantStorage.loadFileItemsProcessing();

        mFileItemsUploading = mPersistantStorage.loadFileItemsUploading();

        mFileItemsDownloading = mPersistantStorage.loadFileItemsDownloading();
    }

    public ArrayList<FileChooserItem> getFileChooserItems() {
        return mFileChooserItems;
    }

    public void setFileChooserItems(ArrayList<FileChooserItem> fileChooserItems) {
        this.mFileChooserItems = fileChooserItems;
    }

    public String getFastConversionPrice(){
        return mFastConversionPrice;
    }

    public void setFastConversionPrice(String fastConversionPrice){
        mFastConversionPrice = fastConversionPrice;
    }

    public String getAllConversionsPrice(){
        return mAllConversionsPrice;
    }

    public void setAllConversionsPrice(String allConversionsPrice){
        mAllConversionsPrice = allConversionsPrice;
    }

    public boolean isFilePickerActivityFound() {
        return mFilePickerActivityFound;
    }

    public void setFilePickerActivityFound(boolean filePickerActivityFound) {
        this.mFilePickerActivityFound = filePickerActivityFound;
    }

    public ArrayList<FileItem> getUploadFileItems() {
        return mUploadFileItems;
    }

    public void setUploadFileItems(ArrayList<FileItem> uploadFileItems) {
        this.mUploadFileItems = uploadFileItems;
    }

    public int getDownloadPercent() {
        return mDownloadPercent;
    }

    /**
     * DownloadFileService resets this to 0 before each queued file.
     */
    public void setDownloadPercent(int downloadPercent) {
        this.mDownloadPercent = downloadPercent;
    }

    public int getUploadPercent() {
        return mUploadPercent;
    }

    public void setUploadPercent(int uploadPercent) {
        this.mUploadPercent = uploadPercent;
    }

    public boolean isDownloadCanceled() {
        return mDownloadCanceled;
    }

    public void setDownloadCanceled(boolean downloadCanceled) {
        this.mDownloadCanceled = downloadCanceled;
    }

    public boolean isUploadCanceled() {
        return mUploadCanceled;
    }

    public void setUploadCanceled(boolean uploadCanceled) {
        this.mUploadCanceled = uploadCanceled;
    }
}
