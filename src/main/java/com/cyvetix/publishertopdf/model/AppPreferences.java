/*
 * Wraps the app's default SharedPreferences in typed getters and setters, and forwards
 * conversion-job list operations to FileDatabase. Each preference accessor looks up the default
 * preferences from the stored context on every call, so this object caches no values and two
 * instances read the same data. Setters write either with apply, which updates memory at once and
 * saves to disk in the background, or with commit, which saves synchronously on the calling
 * thread; later reads see the new value either way. Keys are string literals repeated in each
 * getter and setter pair, so both sides must keep the same spelling. The job methods keep no state
 * of their own and return what the repository returns.
 */
package com.cyvetix.publishertopdf.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class AppPreferences {

    /**
     * Used on every call to reach the default preferences and the package manager.
     */
    private Context context;

    /**
     * Set once in the constructor; every job list operation below goes through it.
     */
    private FileDatabase fileRepository;

    public AppPreferences(Context context) {
        this.context = context;
        this.fileRepository = FileDatabase.getInstance(context);
    }

    public String getOsVersion() {
        // Empty string until setOsVersion has stored a value.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("store_os_version", "");
    }

    public String getUserDeviceModel() {
        // Empty string until setUserDeviceModel has stored a value.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("store_user_device_model", "");
    }

    /**
     * Reads versionName for this app's own package, so nothing needs to be stored first.
     */
    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Read from the JVM default locale at call time and never stored; for example, an en_US locale
     * gives "US", and a locale with no region gives an empty string.
     */
    public String getCountryCode() { return Locale.getDefault().getCountry(); }

    /**
     * Also taken from the current default locale, so en_US gives "en".
     */
    public String getLanguage() { return Locale.getDefault().getLanguage(); }

    public String getInstanceId() {
        // When no id has been stored, the default is whatever ConversionUtils.generateUuid returns
        // for this call, and this read does not save it; only setInstanceId persists an id.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("instance_id", ConversionUtils.generateUuid());
    }

    public boolean isInstanceIdStored() {
        // Kept apart from the id itself and changed only by setInstanceIdStored, so storing an id
        // with setInstanceId does not set this flag.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("instance_id_stored", false);
    }

    public boolean isShowRateAppDialog() {
        // Defaults to true, so the flag stays on until it is explicitly cleared.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_rate_app_dialog", true);
    }

    public int getReviewStars() {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("review_stars", 0);
    }

    public int getCounterRateUsDialog() {
        // Returns 7 when no counter has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("counter_rate_us_dialog", 7);
    }

    public String getReviewDescription() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("review_description", "");
    }

    public boolean isShowLaterNewVersionsDialog() {
        // Defaults to false, while its counter below defaults to 0.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_later_new_versions_available_dialog", false);
    }

    public int getCounterNewVersionsDialog() {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("counter_new_versions_available_dialog", 0);
    }

    public String getOfferType() {
        // Stored as a string, with "1" as the default.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("store_offer_type_ml", "1");
    }

    public boolean isPlayServicesAvailable() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("play_services_available", false);
    }

    public String getLifetimeVersion() {
        // The version is kept as a string and defaults to "10", the same default as the extension
        // version.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("store_lifetime_version_ml", "10");
    }

    public String getExtensionVersion() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("store_extension_version_ml", "10");
    }


    public String getIpAddress() {
        // Falls back to a fixed address string until setIpAddress stores another one.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("store_ip_address_ml", "203.0.113.10");
    }

    public boolean isGetConfigurationForMl() {
        // Defaults to true until setGetConfigurationForMl(false) is called.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("get_configuration_for_ml", true);
    }

    public boolean isConfigurationSuccessful() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_configuration_successful", false);
    }

    public boolean isFileInProcess() {
        // The key is spelled "file_in_proccess" here and in setFileInProcess; values already saved
        // are found only under that exact spelling.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("file_in_proccess", false);
    }

    public void setInstanceIdStored(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("instance_id_stored", value).apply();
    }

    public void setExtensionVersion(String version) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("store_extension_version_ml", version).apply();
    }

    public void setConfigurationSuccessful(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_configuration_successful", value).apply();
    }

    public void setInstanceId(String instanceId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("instance_id", instanceId).apply();
    }

    public void setIpAddress(String ip) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("store_ip_address_ml", ip).apply();
    }

    public void setShowRateAppDialog(boolean value) { PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_rate_app_dialog", value).apply(); }

    public void setCounterRateUsDialog(int counter) { PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("counter_rate_us_dialog", counter).apply(); }

    /**
     * commit blocks the calling thread until the write finishes, and its boolean result is
     * discarded.
     */
    public void setCounterNewVersionsDialog(int counter) { PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("counter_new_versions_available_dialog", counter).commit(); }

    public void setShowLaterNewVersionsDialog(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_later_new_versions_available_dialog", value).commit();
    }

    public void setReviewDescription(String description) { PreferenceManager.getDefaultSharedPreferences(context).edit().putString("review_description", description).commit(); }

    public void setReviewStars(int stars) { PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("review_stars", stars).commit(); }

    public void setOfferType(String type) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("store_offer_type_ml", type).apply();
    }

    public void setPlayServicesAvailable(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("play_services_available", value).commit();
    }

    public void setLifetimeVersion(String version) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("store_lifetime_version_ml", version).apply();
    }

    public void setGetConfigurationForMl(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("get_configuration_for_ml", value).apply();
    }

    public void setFileInProcess(boolean value) {
        // Written with commit, so the flag is on disk before this method returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("file_in_proccess", value).commit();
    }

    /**
     * Defaults to null, which tells "never set" apart from a stored empty token.
     */
    public String getToken() { return PreferenceManager.getDefaultSharedPreferences(context).getString("f_token", null); }

    public void setToken(String token) { PreferenceManager.getDefaultSharedPreferences(context).edit().putString("f_token", token).apply(); }

    public void setUserSubscribed(boolean value) { PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("user_subscribed", value).commit(); }

    /**
     * Reads the same key with the same default as hasUserSubscription, so the two always return
     * the same value.
     */
    public boolean isUserSubscribed() { return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("user_subscribed", false); }

    public boolean hasUserSubscription() { return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("user_subscribed", false); }

    public void setAppDiscountFired(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("app_discount_fired", value).commit();
    }

    public void setFileOpened(boolean value){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("file_opened", value).commit();
    }

    public boolean isFileCanceled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("file_canceled", false);
    }

    public void setFileCanceled(boolean value){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("file_canceled", value).commit();
    }

    public void setNetworkNotificationShown(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("network_notification_shown", value).commit();
    }

    public void setBatchConversionsPurchase(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("batch_conversions_purchase", value).commit();
    }

    public void setAllConversionsPurchase(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("all_conversions_purchase", value).commit();
    }

    public void setDiscountStartedTime(long time) {
        // Written with commit, so the time is on disk before this method returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("discount_started_time", time).commit();
    }

    public void setAddJobId(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("add_job_id", value).apply();
    }

    public void setGetFilesFromDirectory(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("get_files_from_directory", value).apply();
    }

    public void setSortByName(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sort_by_name", value).apply();
    }

    public void setUserDeviceModel(String deviceModel) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("store_user_device_model", deviceModel).apply();
    }

    public void setOsVersion(String osVersion) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("store_os_version", osVersion).apply();
    }

    public boolean isFileOpened() { return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("file_opened", false); }

    public boolean isAppDiscountFired() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("app_discount_fired", false);
    }

    public boolean isAddJobId() {
        // Defaults to true, as do the directory and sort-by-name flags below.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("add_job_id", true);
    }


    public boolean isGetFilesFromDirectory() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("get_files_from_directory", true);
    }

    public boolean isSortByName() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sort_by_name", true);
    }

    public String getAppDiscountType() {
        // Null when no value is stored under "app_discount_type".
        return PreferenceManager.getDefaultSharedPreferences(context).getString("app_discount_type", null);
    }

    public long getDiscountStartedTime() {
        // Returns -1 when no start time has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("discount_started_time", -1);
    }


    public boolean isBatchConversionsPurchase() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("batch_conversions_purchase", false);
    }

    public boolean isAllConversionsPurchase() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("all_conversions_purchase", false);
    }

    /**
     * The file methods from here on delegate to FileDatabase under the names of the repository
     * operations they call; only getFilesInQueue reads getAllFiles.
     */
    public void removeProcessingLocal(ConversionJob conversionJob){ fileRepository.removeProcessingLocal(conversionJob); }

    public void updateProcessingLocal(ConversionJob conversionJob, String newStatus){ fileRepository.updateProcessingLocal(conversionJob, conversionJob.getJobId()); }

    public void addProcessingLocal(ConversionJob conversionJob){ fileRepository.addProcessingLocal(conversionJob); }

    public void removeProcessing(ConversionJob conversionJob) {
        fileRepository.removeProcessing(conversionJob);
    }

    public void addUploading(ConversionJob conversionJob) {
        fileRepository.addUploading(conversionJob);
    }

    public void addProcessing(ConversionJob conversionJob) {
        fileRepository.addProcessing(conversionJob);
    }

    public void addFile(ConversionJob conversionJob) {
        fileRepository.addFile(conversionJob);
    }

    public void addDownloading(ConversionJob conversionJob) {
        fileRepository.addDownloading(conversionJob);
    }

    public void removeFile(ConversionJob conversionJob) {
        fileRepository.removeFile(conversionJob);
    }

    public void removeUploading(ConversionJob conversionJob) { fileRepository.removeUploading(conversionJob); }

    public void removeFileByNameAndJob(ConversionJob conversionJob) { fileRepository.removeFileByNameAndJob(conversionJob); }

    public void removeDownloading(ConversionJob conversionJob) {
        fileRepository.removeDownloading(conversionJob);
    }

    /**
     * Passes the job and the name straight to the repository.
     */
    public void updateFileByName(ConversionJob conversionJob, String name) {
        fileRepository.updateFileByName(conversionJob, name);
    }

    public boolean isBusinessExtensionShowed() {
        // The key is spelled "business_extenstion_showed" here and in the setter below; the two
        // must stay identical.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("business_extenstion_showed", false);
    }

    public void setBusinessExtensionShowed(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("business_extenstion_showed", value).commit();
    }

    public void updateJob(ConversionJob conversionJob) {
        fileRepository.updateJob(conversionJob);
    }

    /**
     * Passes the source file and the conversion type straight to the repository.
     */
    public void addFileFromDisk(File sourceFile, String conversionType) { fileRepository.addFileFromDisk(sourceFile, conversionType); }

    public String getCurrency() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("store_currency", "");
    }

    public void setCurrency(String currency) { PreferenceManager.getDefaultSharedPreferences(context).edit().putString("store_currency", currency).apply(); }



    /**
     * Passes the entire given list to the repository's replaceAllFiles.
     */
    public void replaceAllFiles(ArrayList<ConversionJob> fileList) { fileRepository.replaceAllFiles(fileList); }

    public void replaceFileByName(ConversionJob conversionJob, String newPath) { fileRepository.replaceFileByName(conversionJob, conversionJob.getFileName()); }

    /**
     * Each list getter returns the repository list of its name; getFilesInQueue returns
     * getAllFiles, the conversion list.
     */
    public ArrayList<ConversionJob> getFilesInQueue() { return fileRepository.getAllFiles(); }

    public ArrayList<ConversionJob> getDownloadingFiles() { return fileRepository.getDownloadingFiles(); }

    public ArrayList<ConversionJob> getProcessingFiles() { return fileRepository.getProcessingFiles(); }

    public ArrayList<ConversionJob> getProcessingLocalFiles() { return fileRepository.getProcessingLocalFiles(); }

    public ArrayList<ConversionJob> getUploadingFiles() { return fileRepository.getUploadingFiles(); }

}
