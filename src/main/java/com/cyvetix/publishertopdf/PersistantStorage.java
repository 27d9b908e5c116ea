/*
 * Provides one place for the app's saved state. File records are forwarded to a database helper,
 * which keeps four groups: finished files, uploads, downloads and items being processed. Flags,
 * the review rating and text, and purchase state go to the default shared preferences. Every
 * preference accessor opens the default preferences again from the stored context, so separate
 * instances see the same values. Each store method writes with commit and ignores its result.
 */
package com.cyvetix.publishertopdf;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;

public class PersistantStorage {

    /**
     * Used by every preference read and write, and to get the database helper in the constructor.
     */
    private Context mContext;
    /**
     * Fetched once per instance; every file-item method below only forwards its arguments to this
     * helper.
     */
    private DatabaseHelper mDatabaseHelper;

    /**
     * Holds the same string as FAST_CONVERSIONS_PURCHASE, so both constants name a single
     * preference entry.
     */
    public static final String SUBSCRIBED = "user_subscribed";
    public static final String SHOW_RATE_UP_DIALOG = "show_rate_app_dialog";
    /**
     * The stored key text is "sort_by_name". Changing it would leave earlier saved values unread,
     * and loadSortByDate would fall back to true.
     */
    public static final String SORT_BY_DATE = "sort_by_name";
    public static final String GET_FILES_FROM_DIRECTORY = "get_files_from_directory";
    public static final String NETWORK_NOTIFICATION_SHOWN = "network_notification_shown";
    public static final String REVIEW_STARS = "review_stars";
    public static final String REVIEW_DESCRPITION = "review_description";
    /**
     * Equal to SUBSCRIBED. A write through either constant replaces the value read through the
     * other.
     */
    public static final String FAST_CONVERSIONS_PURCHASE = "user_subscribed";
    public static final String PLAY_SERVICES_AVAILABLE = "play_services_available";

    public static final String FILE_CANCELED = "file_canceled";
    public static final String FILE_IN_PROCESS = "file_in_proccess";

    public static final String ALL_CONVERSIONS_PURCHASE = "all_conversions_purchase";

    public static final String FILE_OPENED = "file_opened";

    public static final String BUSINESS_EXTENSION_SHOWED = "business_extenstion_showed";


    public PersistantStorage(Context context) {
        mContext = context;
        mDatabaseHelper = DatabaseHelper.getInstance(mContext);
    }

    /**
     * Hands the whole list to the helper in one call. insertFileItem adds a single record instead.
     */
    public void storeFileItems(ArrayList<FileItem> preparedFilesFilteredForDirectoryFiles) {
        mDatabaseHelper.storeFileItemsToTableFiles(preparedFilesFilteredForDirectoryFiles);
    }

    public ArrayList<FileItem> loadFileItems() {
        return mDatabaseHelper.loadFileItemsFromTableFiles();
    }

    public void updateFileItem(FileItem fileItem) {
        mDatabaseHelper.updateFileItemInTableFiles(fileItem);
    }

    /**
     * Passes oldID beside the item, for a record whose stored id is not the one the item now
     * carries.
     */
    public void updateFileItem(FileItem fileItem, String oldID) {
        mDatabaseHelper.updateFileItemInTableFiles(fileItem, oldID);
    }

    /**
     * Passes the earlier filename, used by the helper's job-id-free update of the files group.
     */
    public void updateFileItemWithoutJobId(FileItem fileItem, String oldFilename) {
        mDatabaseHelper.updateFileItemWithoutJobIdInTableFiles(fileItem, oldFilename);
    }

    public void insertFileItem(FileItem fileItem) {
        mDatabaseHelper.insertFileItemInTableFile(fileItem);
    }

    public void deleteFileItem(FileItem fileItem) {
        mDatabaseHelper.deleteFileItemInTableFiles(fileItem);
    }

    public void deleteFileItemWithJobId(FileItem fileItem){
        mDatabaseHelper.deleteFileItemWithJobIdInTableFiles(fileItem);
    }

    public void insertFile(File file, String conversion) {
        mDatabaseHelper.insertFileInTableFile(file, conversion);
    }

    /**
     * The uploading group has store, load, insert and delete. There is no update, unlike the
     * processing group further down.
     */
    public void storeFileItemsUploading(ArrayList<FileItem> uploadingFiles) {
        mDatabaseHelper.storeFileItemsToTableFilesUploading(uploadingFiles);
    }

    public ArrayList<FileItem> loadFileItemsUploading() {
        return mDatabaseHelper.loadFileItemsFromTableUploading();
    }

    public void deleteFileItemUploading(FileItem fileItem) {
        mDatabaseHelper.deleteFileItemInTableFilesUploading(fileItem);
    }

    public void insertFileItemUploading(FileItem fileItem) {
        mDatabaseHelper.insertFileItemInTableFileUploading(fileItem);
    }

    /**
     * The downloading group mirrors the uploading one, each call forwarding to the downloading
     * table methods.
     */
    public void storeFileItemsDownloading(ArrayList<FileItem> downloadingFiles) {
        mDatabaseHelper.storeFileItemsToTableFilesDownloading(downloadingFiles);
    }

    public ArrayList<FileItem> loadFileItemsDownloading() {
        return mDatabaseHelper.loadFileItemsFromTableDownloading();
    }

    public void insertFileItemDownloading(FileItem fileItem) {
        mDatabaseHelper.insertFileItemInTableFilesDownloading(fileItem);
    }

    public void deleteFileItemDownloading(FileItem fileItem) {
        mDatabaseHelper.deleteFileItemInTableFilesDownload(fileItem);
    }

    public void storeFileItemsProcessing(ArrayList<FileItem> processingFiles) {
        mDatabaseHelper.storeFileItemsToTableFilesProcessing(processingFiles);
    }

    public void insertFileItemProcessing(FileItem fileItem) {
        mDatabaseHelper.insertFileItemInTableFilesProcessing(fileItem);
    }

    public ArrayList<FileItem> loadFileItemsProcessing() {
        return mDatabaseHelper.loadFileItemsFromTableProcessing();
    }

    public void deleteFileItemProcessing(FileItem fileItem) {
        mDatabaseHelper.deleteFileItemInTableFilesProcessing(fileItem);
    }

    /**
     * The only update in the processing group. Like updateFileItem with an id, it hands over the
     * previous id.
     */
    public void updateFileItemProcessing(FileItem fileItem, String oldId) {
        mDatabaseHelper.updateFileItemInTableFilesProcessing(fileItem, oldId);
    }

    /**
     * commit writes to storage on the calling thread before returning. Its success flag is dropped
     * here and in every store method below.
     */
    public void storeShowRateAppDialog(boolean showRateAppDialog) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(SHOW_RATE_UP_DIALOG, showRateAppDialog).commit();
    }

    /**
     * Defaults to true, so the rate dialog is offered until false has been stored.
     */
    public boolean loadShowRateAppDialog() { return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(SHOW_RATE_UP_DIALOG, true); }

    public void storeSortByDate(boolean sortByDate) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(SORT_BY_DATE, sortByDate).commit();
    }

    public boolean loadSortByDate() {
        // Defaults to true when nothing has been saved under "sort_by_name".
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(SORT_BY_DATE, true);
    }

    public void storeGetFilesFromDirectory(boolean downloadingFilesToDirectory) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(GET_FILES_FROM_DIRECTORY, downloadingFilesToDirectory).commit();
    }

    public boolean loadGetFilesFromDirectory() {
        // Also defaults to true on first run.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(GET_FILES_FROM_DIRECTORY, true);
    }

    public void storeNetowrkNotificationShown(boolean networkNotificationShown) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(NETWORK_NOTIFICATION_SHOWN, networkNotificationShown).commit();
    }

    public boolean loadNetworkNotificationShown() {
        // Defaults to false, so a fresh install counts the notification as not yet shown.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(NETWORK_NOTIFICATION_SHOWN, false);
    }

    public void storePlayServicesAvailable(boolean availability) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(PLAY_SERVICES_AVAILABLE, availability).commit();
    }

    public boolean loadPlayServicesAvailable() {
        // Returns false until a value has been stored.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(PLAY_SERVICES_AVAILABLE, false);
    }

    public void storeReviewStars(int reviewStars) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt(REVIEW_STARS, reviewStars).commit();
    }

    public int loadReviewStars() {
        // Returns 0 when no rating has been saved, which callers can read as "not rated".
        return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(REVIEW_STARS, 0);
    }

    public void storeReviewDescription(String reviewDescription) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(REVIEW_DESCRPITION, reviewDescription).commit();
    }

    public String loadReviewDescription() {
        // Returns an empty string, not null, when no description exists.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(REVIEW_DESCRPITION, "");
    }

    public void storeFastConversionsPurchase(boolean subscribed) {
        // Writes the "user_subscribed" entry, the same one storeSubscribed writes. For example,
        // storing true here and then calling storeSubscribed(false) makes both loaders return
        // false.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(FAST_CONVERSIONS_PURCHASE, subscribed).commit();
    }

    public boolean areFastConversionsPurchased() {
        // Reads through SUBSCRIBED, not FAST_CONVERSIONS_PURCHASE. Both hold the same key, so this
        // returns whatever either store method wrote last.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(SUBSCRIBED, false);
    }

    public void storeSubscribed(boolean subscribed) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(SUBSCRIBED, subscribed).commit();
    }

    public void storeFileCanceled(boolean isCanceled) {
        // One boolean for the whole app, not one per file. A later call overwrites the flag for
        // any earlier file.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(FILE_CANCELED, isCanceled).commit();
    }

    public boolean loadFileCanceled() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(FILE_CANCELED, false);
    }

    public void storeFileInProcess(boolean isInProcess) {
        // Also a single app-wide flag that defaults to false.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(FILE_IN_PROCESS, isInProcess).commit();
    }

    public boolean loadFileInProcess() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(FILE_IN_PROCESS, false);
    }


    public boolean loadSubscribed() {
        // Returns the same entry as areFastConversionsPurchased, so the two methods always agree.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(SUBSCRIBED, false);
    }

    public void storeAllConversionsPurchase(boolean purchased) {
        // Uses its own key, independent of the subscription entry.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(ALL_CONVERSIONS_PURCHASE, purchased).commit();
    }

    public boolean areAllConversionsPurchased() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(ALL_CONVERSIONS_PURCHASE, false);
    }

    public void storeFileOpened(boolean isOpened) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(FILE_OPENED, isOpened).commit();
    }

    public boolean isFileOpened() {
        // Defaults to false until storeFileOpened(true) is called.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(FILE_OPENED, false);
    }

    public void storeBusinessExtenstionShowed(boolean extensionShown) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(BUSINESS_EXTENSION_SHOWED, extensionShown).commit();
    }

    public boolean isBusinesExtenstionShowed() {
        // Defaults to false, so the business extension counts as not shown until it is stored.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(BUSINESS_EXTENSION_SHOWED, false);
    }
}
