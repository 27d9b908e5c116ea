/*
 * Static helpers that have no fields of their own, serving the conversion screens. The first group
 * walks a storage tree with File.listFiles into FileEntry rows, and groupByDirectory turns a flat
 * list of those rows into alternating header and file rows. A second group copies, sorts, searches
 * and re-flags lists of ConversionJob, mapping each job's integer state and type strings to status
 * text, icons and labels. Output names are built by comparing candidates against the names in
 * ConversionManager.getStorageDirectory. The rest build purchase SKU ids, a failure notification
 * and an analytics Bundle, and read purchase flags through AppPreferences.
 */
package com.cyvetix.publishertopdf.model;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import app.conversion.ConversionManager;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.activities.MainActivity;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

public class ConversionUtils {
    /**
     * Appends one FileEntry to collectedList for every file under path, at any depth, whose name
     * ends in a supported extension, and returns that same list object. Nothing is cleared first,
     * so calling it twice with one list adds every match twice. Entries come out in listFiles
     * order, which the platform leaves unspecified, and depth-first. A directory's own files can
     * therefore be split by the entries of a subdirectory that is listed between them.
     */
    public static ArrayList<FileEntry> collectDocuments(File path, ArrayList<FileEntry> collectedList) {
        FileEntry entry;
        // listFiles returns null when path is not a directory or cannot be read, and the whole
        // walk below is then skipped and the list comes back unchanged.
        File[] fileList = path.listFiles();
        if (fileList != null) {
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    // The return value is ignored because the recursive call appends into the same
                    // collectedList.
                    collectDocuments(fileList[i], collectedList);
                } else if (fileList[i].getName().endsWith(".pdf") || fileList[i].getName().endsWith(".PDF") || fileList[i].getName().endsWith(".docx") || fileList[i].getName().endsWith(".docx".toUpperCase()) || fileList[i].getName().endsWith(".doc") || fileList[i].getName().endsWith(".doc".toUpperCase()) || fileList[i].getName().endsWith(".xls") || fileList[i].getName().endsWith(".xls".toUpperCase()) || fileList[i].getName().endsWith(".xlsx") || fileList[i].getName().endsWith(".xlsx".toUpperCase()) || fileList[i].getName().endsWith(".ppt") || fileList[i].getName().endsWith(".ppt".toUpperCase()) || fileList[i].getName().endsWith(".pptx") || fileList[i].getName().endsWith(".pptx".toUpperCase()) || fileList[i].getName().endsWith(".pps") || fileList[i].getName().endsWith(".pps".toUpperCase()) || fileList[i].getName().endsWith(".odt") || fileList[i].getName().endsWith(".odt".toUpperCase()) || fileList[i].getName().endsWith(".odp") || fileList[i].getName().endsWith(".odp".toUpperCase()) || fileList[i].getName().endsWith(".ods") || fileList[i].getName().endsWith(".ods".toUpperCase()) || fileList[i].getName().endsWith(".txt") || fileList[i].getName().endsWith(".txt".toUpperCase()) || fileList[i].getName().endsWith(".log") || fileList[i].getName().endsWith(".log".toUpperCase()) || fileList[i].getName().endsWith(".rtf") || fileList[i].getName().endsWith(".rtf".toUpperCase()) || fileList[i].getName().endsWith(".mht") || fileList[i].getName().endsWith(".mht".toUpperCase()) || fileList[i].getName().endsWith(".mhtml") || fileList[i].getName().endsWith(".mhtml".toUpperCase()) || fileList[i].getName().endsWith(".pub") || fileList[i].getName().endsWith(".pub".toUpperCase()) || fileList[i].getName().endsWith(".xps") || fileList[i].getName().endsWith(".xps".toUpperCase()) || fileList[i].getName().endsWith(".bmp") || fileList[i].getName().endsWith(".bmp".toUpperCase()) || fileList[i].getName().endsWith(".jpeg") || fileList[i].getName().endsWith(".jpeg".toUpperCase()) || fileList[i].getName().endsWith(".jpg") || fileList[i].getName().endsWith(".jpg".toUpperCase()) || fileList[i].getName().endsWith(".gif") || fileList[i].getName().endsWith(".gif".toUpperCase()) || fileList[i].getName().endsWith(".png") || fileList[i].getName().endsWith(".png".toUpperCase()) || fileList[i].getName().endsWith(".tiff") || fileList[i].getName().endsWith(".tiff".toUpperCase()) || fileList[i].getName().endsWith(".tif") || fileList[i].getName().endsWith(".tif".toUpperCase())) {
                    // Reached only for names whose suffix is written all lower-case or all
                    // upper-case, such as .pdf or .PDF; a mixed-case suffix such as .Pdf fails
                    // every test and the file is left out.
                    entry = new FileEntry();
                    // The parent directory's path is stored rather than the file's own path, so
                    // files in one folder share a path value; groupByDirectory relies on this to
                    // decide where a header goes.
                    entry.setPath(path.toString());
                    // lastModified is in epoch milliseconds, and it is shown as text through
                    // formatDate in the default locale.
                    entry.setDate(formatDate(new Date(fileList[i].lastModified())));
                    entry.setName(fileList[i].getName());
                    // Type is everything after the last dot, in its original case, so
                    // "report.final.PDF" gives "PDF".
                    entry.setType(entry.getName().substring(entry.getName().lastIndexOf('.') + 1, entry.getName().length()));
                    // Size is stored as display text from formatFileSize, so entries cannot be
                    // compared by size numerically afterwards.
                    entry.setSize(formatFileSize(fileList[i].length()));
                    collectedList.add(entry);
                }
            }
        }
        return collectedList;
    }

    /**
     * Same depth-first walk as collectDocuments, but only files ending in .pub or .PUB are kept,
     * and the returned list is the collectedList that was passed in.
     */
    public static ArrayList<FileEntry> collectPublications(File path, ArrayList<FileEntry> collectedList) {
        FileEntry entry;
        // Gives ".PUB"; together with the literal ".pub" this accepts only the two single-case
        // spellings.
        String fileExt = ".pub".toUpperCase();
        File[] fileList = path.listFiles();
        if (fileList != null) {
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    collectPublications(fileList[i], collectedList);
                } else if (fileList[i].getName().endsWith(".pub") || fileList[i].getName().endsWith(fileExt)) {
                    // Unlike collectDocuments, no type is set on these entries, so getType stays
                    // at whatever FileEntry starts with.
                    entry = new FileEntry();
                    entry.setPath(path.toString());
                    entry.setDate(formatDate(new Date(fileList[i].lastModified())));
                    entry.setName(fileList[i].getName());
                    entry.setSize(formatFileSize(fileList[i].length()));
                    collectedList.add(entry);
                }
            }
        }
        return collectedList;
    }

    /**
     * Returns null, not an empty list, when the input is null or empty, so callers must check for
     * null before iterating. Otherwise each element becomes a new ConversionJob carrying the
     * fields copyConversion sets.
     */
    public static ArrayList<ConversionJob> copyConversions(ArrayList<ConversionJob> list) {
        ArrayList<ConversionJob> conversionList = null;
        if (list != null && list.size() > 0) {
            conversionList = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                ConversionJob conversionJob = new ConversionJob();
                // The new job receives only the fields copyConversion copies; the element order of
                // the input is kept.
                copyConversion(list.get(i), conversionJob);
                conversionList.add(conversionJob);
            }
        }
        return conversionList;
    }

    /**
     * Sorts the caller's list in place using the comparator ConversionJob.BY_NAME_DESC; nothing is
     * returned.
     */
    public static void sortByName(ArrayList<ConversionJob> conversionList) {
        Collections.sort(conversionList, ConversionJob.BY_NAME_DESC);
    }

    /**
     * Sorts in place using ConversionJob.BY_START_TIME; a null list throws from Collections.sort.
     */
    public static void sortByDate(ArrayList<ConversionJob> conversionList) {
        Collections.sort(conversionList, ConversionJob.BY_START_TIME);
    }

    /**
     * Reports true only when the system has an active network that reports itself connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When the connectivity service is unavailable, getSystemService returns null and this
        // yields null, so the method answers false instead of throwing.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * A random version 4 UUID in its standard 36-character hyphenated text form.
     */
    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * True when the storage directory holds a file named fileName plus the job's extension, either
     * as returned by ConversionManager.getFileExtension or upper-cased. Only the directory's
     * direct children are checked, and a null storage directory or an unreadable listing gives
     * false.
     */
    public static boolean hasExistingFile(String fileName, ConversionJob job, Context context) {
        // Two spellings are tested: for a base name "a", "a" plus the extension in upper case
        // here, and "a" plus the extension as returned on the next line. Other mixed-case
        // spellings of the extension are not matched.
        String docFileName = fileName + ConversionManager.getFileExtension(job).toUpperCase();
        String docFileNameW = fileName + ConversionManager.getFileExtension(job);
        File path = ConversionManager.getStorageDirectory(context.getApplicationContext());
        boolean exist = false;

        if (path != null) {
            File[] fileList = path.listFiles();

            if (fileList != null) {
                for (int i = 0; i < fileList.length; i++) {
                    // Match is exact and case-sensitive on the whole file name; the loop stops at
                    // the first hit.
                    if (docFileNameW.equals(fileList[i].getName()) || docFileName.equals(fileList[i].getName())) {
                        exist = true;
                        break;
                    }
                }
            }
        }

        return exist;
    }

    /**
     * Marks jobs whose output can no longer be used with state 6, which getStatusText shows with
     * the file_not_found string. It returns true when at least one job was changed, so a caller
     * can decide whether to save or redraw; a null list returns false.
     */
    public static boolean resetMissingStatus(ArrayList<ConversionJob> list) {
        boolean updated = false;

        if (list == null) {
            return updated;
        }

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getFilePath() != null) {
                File file = new File(list.get(i).getFilePath());
                // Only a job in state 4, shown as "Ready" by getStatusText, is checked on disk;
                // jobs in any other state keep their state even if their file is gone.
                if (list.get(i).getState() == 4) {
                    // isFile is false both when nothing exists at the path and when the path is a
                    // directory.
                    if (!file.isFile()) {
                        list.get(i).setState(6);
                        updated = true;
                    }
                }
            } else {
                // A job with no file path is flagged in every state, including jobs still in
                // progress.
                list.get(i).setState(6);
                updated = true;
            }
        }

        return updated;
    }

    /**
     * Joins one full UUID with the leading half of a second one.
     */
    public static String generateUniqueName() {
        String rand1 = UUID.randomUUID().toString();
        String rand2 = UUID.randomUUID().toString();

        // The length comes from the earlier rand2, which is a 36-character UUID string, so a third
        // UUID is cut to 18 characters. The result is 36 + 1 + 18 = 55 characters, for example
        // "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx-xxxxxxxx-xxxx-xxxx-x".
        rand2 = UUID.randomUUID().toString().substring(0, rand2.length() / 2);

        return rand1 + "-" + rand2;
    }

    /**
     * Chooses the row icon from the job's local conversion type and its state. For most types,
     * states 1, 10 and 8 (shown by getStatusText as uploading or upload failed) get a faded
     * source-format icon. State 4 gets the finished target-format icon, and every other state gets
     * a faded target icon. A type not listed below keeps the default text icon. The context
     * parameter is not read.
     */
    public static int getIconResource(ConversionJob item, Context context) {
        int icon = R.drawable.icon_file_txt;

        // A null type skips every comparison and goes to the else branch, which sets the same text
        // icon as the default.
        if (item.getLocalConversionType() != null) {
            if (item.getLocalConversionType().equals("PDF2JPEG")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.input_file_icon_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.output_1_file_icon;
                } else {
                    icon = R.drawable.output_1_file_icon_processing;
                }
            } else if (item.getLocalConversionType().equals("CC-PUB2JPEG")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_file_pub_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.output_1_file_icon;
                } else {
                    icon = R.drawable.output_1_file_icon_processing;
                }
            } else if (item.getLocalConversionType().equals("IMAGE_TO_PDF")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_file_image_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.input_file_icon;
                } else {
                    icon = R.drawable.input_file_icon_trans;
                }
            } else if (item.getLocalConversionType().equals("IMAGE_TO_EXCEL")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_file_image_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.icon_file_xls;
                } else {
                    icon = R.drawable.icon_file_xls_trans;
                }
            } else if (item.getLocalConversionType().equals("CC-IMG2XLS")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_file_image_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.icon_file_xls;
                } else {
                    icon = R.drawable.icon_file_xls_trans;
                }
            } else if (item.getLocalConversionType().equals("PDF2JPG2ZIP")) {
                // The archive types skip the upload-state test, so they show only two icons:
                // finished for state 4 and processing for all others.
                if (item.getState() == 4) {
                    icon = R.drawable.output_1_file_archive_icon;
                } else {
                    icon = R.drawable.output_1_arhive_icon_processing;
                }
            } else if (item.getLocalConversionType().equals("CC-PUB2JPEG2ZIP")) {
                if (item.getState() == 4) {
                    icon = R.drawable.output_1_file_archive_icon;
                } else {
                    icon = R.drawable.output_1_arhive_icon_processing;
                }
            } else if (item.getLocalConversionType().equals("PDF2DWG")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.input_file_icon_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.icon_file_dwg;
                } else {
                    icon = R.drawable.icon_file_dwg_trans;
                }
            } else if (item.getLocalConversionType().equals("PDF2DWG2ZIP")) {
                if (item.getState() == 4) {
                    icon = R.drawable.icon_file_dwg_zip;
                } else {
                    icon = R.drawable.icon_file_dwg_zip_trans;
                }
            } else if (item.getLocalConversionType().equals("PDF2PPTX")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.input_file_icon_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.icon_file_pptx;
                } else {
                    icon = R.drawable.icon_file_pptx_trans;
                }
            } else if (item.getLocalConversionType().equals("PDF2XLS")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.input_file_icon_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.icon_file_xls;
                } else {
                    icon = R.drawable.icon_file_xls_trans;
                }
            } else if (item.getLocalConversionType().equals("PDF2DOC")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.input_file_icon_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.icon_file_docx;
                } else {
                    icon = R.drawable.icon_file_docx_trans;
                }
            } else if (item.getLocalConversionType().equals("PDF2TXT")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.input_file_icon_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.icon_file_txt;
                } else {
                    icon = R.drawable.icon_file_txt_trans;
                }
            } else if (item.getLocalConversionType().equals("DOC2PDF")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_file_docx_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.input_file_icon;
                } else {
                    icon = R.drawable.input_file_icon_trans;
                }
            } else if (item.getLocalConversionType().equals("XLS2PDF")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_file_xls_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.input_file_icon;
                } else {
                    icon = R.drawable.input_file_icon_trans;
                }
            } else if (item.getLocalConversionType().equals("PPTX2PDF")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_file_pptx_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.input_file_icon;
                } else {
                    icon = R.drawable.input_file_icon_trans;
                }
            } else if (item.getLocalConversionType().equals("JPG2PDF")) {
                // For this type the upload states use the processing image icon, not a faded
                // source icon as the other types do.
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.output_1_file_icon_processing;
                } else if (item.getState() == 4) {
                    icon = R.drawable.input_file_icon;
                } else {
                    icon = R.drawable.input_file_icon_trans;
                }
            } else if (item.getLocalConversionType().equals("PUB2PDF")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_file_pub_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.input_file_icon;
                } else {
                    icon = R.drawable.input_file_icon_trans;
                }
            } else if (item.getLocalConversionType().equals("CC-PUB2DOC")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_file_pub_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.icon_file_docx;
                } else {
                    icon = R.drawable.icon_file_docx_trans;
                }
            } else if (item.getLocalConversionType().equals("XPS2PDF")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_file_xps_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.input_file_icon;
                } else {
                    icon = R.drawable.input_file_icon_trans;
                }
            } else if (item.getLocalConversionType().equals("XPS2DOC")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_file_xps_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.icon_file_docx;
                } else {
                    icon = R.drawable.icon_file_docx_trans;
                }
            } else if (item.getLocalConversionType().equals("XPS2XLS")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_file_xps_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.icon_file_xls;
                } else {
                    icon = R.drawable.icon_file_xls_trans;
                }
            } else if (item.getLocalConversionType().equals("XPS2PPT")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_file_xps_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.icon_file_pptx;
                } else {
                    icon = R.drawable.icon_file_pptx_trans;
                }
            } else if (item.getLocalConversionType().equals("TXT2PDF")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_file_txt_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.input_file_icon;
                } else {
                    icon = R.drawable.input_file_icon_trans;
                }
            } else if (item.getLocalConversionType().equals("ODT2PDF")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_odt_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.input_file_icon;
                } else {
                    icon = R.drawable.input_file_icon_trans;
                }
            } else if (item.getLocalConversionType().equals("ODS2PDF")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_ods_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.input_file_icon;
                } else {
                    icon = R.drawable.input_file_icon_trans;
                }
            } else if (item.getLocalConversionType().equals("ODP2PDF")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_odp_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.input_file_icon;
                } else {
                    icon = R.drawable.input_file_icon_trans;
                }
            } else if (item.getLocalConversionType().equals("LOG2PDF")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_log_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.input_file_icon;
                } else {
                    icon = R.drawable.input_file_icon_trans;
                }
            } else if (item.getLocalConversionType().equals("RTF2PDF")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_rtf_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.input_file_icon;
                } else {
                    icon = R.drawable.input_file_icon_trans;
                }
            } else if (item.getLocalConversionType().equals("MHT2PDF") || item.getLocalConversionType().equals("MHTML2PDF")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_mhtml_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.input_file_icon;
                } else {
                    icon = R.drawable.input_file_icon_trans;
                }
            } else if (item.getLocalConversionType().equals("BMP2PDF")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_bmp_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.input_file_icon;
                } else {
                    icon = R.drawable.input_file_icon_trans;
                }
            } else if (item.getLocalConversionType().equals("GIF2PDF")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_gif_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.input_file_icon;
                } else {
                    icon = R.drawable.input_file_icon_trans;
                }
            } else if (item.getLocalConversionType().equals("PNG2PDF")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_png_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.input_file_icon;
                } else {
                    icon = R.drawable.input_file_icon_trans;
                }
            } else if (item.getLocalConversionType().equals("TIFF2PDF")) {
                if (item.getState() == 1 || item.getState() == 10 || item.getState() == 8) {
                    icon = R.drawable.icon_tiff_trans;
                } else if (item.getState() == 4) {
                    icon = R.drawable.input_file_icon;
                } else {
                    icon = R.drawable.input_file_icon_trans;
                }
            } else if (item.getLocalConversionType().equals("2PDF")) {
                // No upload-state branch here, so states 1, 10 and 8 fall to the faded PDF icon.
                if (item.getState() == 4) {
                    icon = R.drawable.input_file_icon;
                } else {
                    icon = R.drawable.input_file_icon_trans;
                }
            } else if (item.getLocalConversionType().equals("ZIP")) {
                // The ZIP type shows one icon in every state.
                icon = R.drawable.icon_output_zip;
            }
        } else {
            icon = R.drawable.icon_file_txt;
        }

        return icon;
    }

    /**
     * Builds a display list in which a header row (directoryHeader true) comes before each run of
     * entries that share a path. The input must be ordered so each directory's entries are
     * contiguous; a path that shows up again after a different one gets a second header. It
     * returns null for a null or empty input. Every row is a new FileEntry, so the source list is
     * neither changed nor shared.
     */
    public static ArrayList<FileEntry> groupByDirectory(ArrayList<FileEntry> list) {
        if (list == null || list.size() == 0) {
            return null;
        }

        FileEntry item;
        ArrayList<FileEntry> groupList = new ArrayList<FileEntry>();
        // The first header copies path, date, name and type from the first file, so a header
        // carries that file's name and date as well as the directory path; size is left unset on
        // headers.
        item = new FileEntry();
        item.setDirectoryHeader(true);
        item.setPath(list.get(0).getPath());
        String oldDir = list.get(0).getPath();
        item.setDate(list.get(0).getDate());
        item.setName(list.get(0).getName());
        item.setType(list.get(0).getType());
        groupList.add(item);

        // The first file is added as a normal row right after its header, which is why the loop
        // starts at index 1.
        item = new FileEntry();
        item.setDirectoryHeader(false);
        item.setPath(list.get(0).getPath());
        oldDir = list.get(0).getPath();
        item.setDate(list.get(0).getDate());
        item.setName(list.get(0).getName());
        item.setType(list.get(0).getType());
        item.setSize(list.get(0).getSize());
        groupList.add(item);

        // Example: paths A, A, B give header A, file, file, header B, file. A, B, A gives three
        // headers.
        for (int i = 1; i < list.size(); i++) {
            // The comparison is exact on the path text, so two spellings of the same directory
            // count as different groups.
            if (!oldDir.equals(list.get(i).getPath())) {
                item = new FileEntry();
                item.setDirectoryHeader(true);
                item.setPath(list.get(i).getPath());
                oldDir = list.get(i).getPath();
                item.setDate(list.get(i).getDate());
                item.setType(list.get(i).getType());
                item.setName(list.get(i).getName());
                groupList.add(item);
            }

            item = new FileEntry();
            item.setDirectoryHeader(false);
            item.setPath(list.get(i).getPath());
            // Keeps oldDir at the current entry's path for the next comparison; a header step just
            // before has already set the same value.
            oldDir = list.get(i).getPath();
            item.setDate(list.get(i).getDate());
            item.setName(list.get(i).getName());
            item.setType(list.get(i).getType());
            item.setSize(list.get(i).getSize());
            groupList.add(item);
        }

        return groupList;
    }

    /**
     * Appends field-by-field copies of every source entry to target without clearing it first, so
     * existing target rows stay in front. Nothing happens if either list is null.
     */
    public static void copyItems(ArrayList<FileEntry> source, ArrayList<FileEntry> target) {
        if (source != null && target != null) {
            if (source.size() > 0) {
                for (int i = 0; i < source.size(); i++) {
                    FileEntry item = new FileEntry();
                    item.setType(source.get(i).getType());
                    item.setName(source.get(i).getName());
                    item.setDate(source.get(i).getDate());
                    item.setSize(source.get(i).getSize());
                    item.setDirectoryHeader(source.get(i).isDirectoryHeader());
                    item.setPath(source.get(i).getPath());
                    target.add(item);
                }
            }
        }
    }

    /**
     * Overwrites the same six fields as copyItems on an existing target; a null source or target
     * makes this a no-op.
     */
    public static void copyItem(FileEntry source, FileEntry target) {
        if (source != null && target != null) {
            target.setType(source.getType());
            target.setName(source.getName());
            target.setDate(source.getDate());
            target.setSize(source.getSize());
            target.setDirectoryHeader(source.isDirectoryHeader());
            target.setPath(source.getPath());
        }
    }

    /**
     * Divides by 1024 with integer division, so results are truncated, not rounded. For example
     * 1023 gives "1023 bytes", 1536 gives "1 KB" and 5000000 gives "4 MB". A negative size takes
     * the bytes branch.
     */
    public static String formatFileSize(long size) {
        String size_measurement;

        if (size < 1024) {
            size_measurement = size + " bytes";
        } else if (1024 <= size && size < 1024 * 1024) {
            size_measurement = size / 1024 + " KB";
        } else {
            // There is no larger unit, so sizes of a gigabyte or more are still shown in MB, for
            // example 2147483648 gives "2048 MB".
            size_measurement = size / (1024 * 1024) + " MB";
        }

        return size_measurement;
    }

    /**
     * Uses the device's default locale and time zone, so 5 March 2021 renders as "5 March 2021" in
     * English, with no leading zero on the day and the full month name.
     */
    public static String formatDate(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("d MMMM yyyy");

        return df.format(date);
    }

    /**
     * Maps a job state code to display text. Codes not listed, such as 0, return an empty string,
     * and so does a null application context. The context argument itself must not be null,
     * because its getApplicationContext is called first.
     */
    public static String getStatusText(int statusCode, Context context) {
        String statusText = "";

        // The parameter is replaced by the application context; the resource lookups below then go
        // through that context's resources.
        context = context.getApplicationContext();
        if (context != null) {
            switch (statusCode) {
                case 2: {
                    statusText = context.getString(R.string.file_is_converting);
                    break;
                }
                case 4: {
                    // State 4 is the only case that returns fixed English text instead of a string
                    // resource, so it is not translated.
                    statusText = "Ready";
                    break;
                }
                case 1: {
                    statusText = context.getString(R.string.file_is_uploading);
                    break;
                }
                // States 10 and 1 show the same uploading text.
                case 10: {
                    statusText = context.getString(R.string.file_is_uploading);
                    break;
                }
                case 3: {
                    statusText = context.getString(R.string.file_is_downloading);
                    break;
                }
                case 5: {
                    statusText = context.getString(R.string.conversion_failed_c);
                    break;
                }
                case 6: {
                    statusText = context.getString(R.string.file_not_found);
                    break;
                }
                case 7: {
                    statusText = context.getString(R.string.conversion_cancelled);
                    break;
                }
                case 8: {
                    statusText = context.getString(R.string.upload_failed);
                    break;
                }
                case 9: {
                    statusText = context.getString(R.string.download_failed_c);
                    break;
                }
            }
        }

        return statusText;
    }

    /**
     * Copies sixteen fields from source onto an existing target, and values are assigned directly,
     * not duplicated. It does nothing if either argument is null, and any ConversionJob field not
     * set here keeps its previous value on target.
     */
    public static void copyConversion(ConversionJob source, ConversionJob target) {
        if (source != null && target != null) {
            target.setState(source.getState());
            target.setFileName(source.getFileName());
            target.setFileSize(source.getFileSize());
            target.setFilePath(source.getFilePath());
            target.setDisplayName(source.getDisplayName());
            target.setSourcePath(source.getSourcePath());
            target.setJobId(source.getJobId());
            target.setMessage(source.getMessage());
            target.setStartTime(source.getStartTime());
            target.setOutputPath(source.getOutputPath());
            target.setDate(source.getDate());
            target.setConversionType(source.getConversionType());
            target.setMimeType(source.getMimeType());
            target.setExtension(source.getExtension());
            target.setServerUrl(source.getServerUrl());
            target.setLocalConversionType(source.getLocalConversionType());
       }
    }

    /**
     * Linear search by job id that stops at the first match. Both the list and every element's job
     * id must be non-null, since equals is called on list.get(i).getJobId().
     */
    public static boolean containsConversion(ArrayList<ConversionJob> list, ConversionJob conversionJob) {
        boolean foundIt = false;

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getJobId().equals(conversionJob.getJobId())) {
                foundIt = true;
                break;
            }
        }

        return foundIt;
    }

    /**
     * Returns fileName if no file in the storage directory has that exact name; otherwise it
     * returns base(n) plus the job's extension for the first n, from 1 upward, that is free. It
     * returns null when the storage directory is unavailable.
     */
    public static String buildUniqueFileName(String fileName, ConversionJob item, Context context) {
        String docFileName = fileName;
        String fileExt = ConversionManager.getFileExtension(item);
        // fileName must contain a dot, otherwise lastIndexOf gives -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException. Example: "report.pdf" gives the base "report".
        String fileNameBase = fileName.substring(0, fileName.lastIndexOf('.'));
        int nextDup = 1;
        boolean found = true;

        File path = ConversionManager.getStorageDirectory(context.getApplicationContext());
        if (path == null)
            return null;
        // The directory is listed once up front, so files created during the search are not seen;
        // a null or empty listing leaves the name unchanged.
        File[] fileList = path.listFiles();
        ArrayList<String> fileListArray = new ArrayList<String>();
        if (fileList != null && fileList.length != 0) {
            for (int i = 0; i < fileList.length; i++) {
                fileListArray.add(fileList[i].getName());
            }
        }

        // Each pass rescans every name and can advance the candidate several times in one pass.
        // With "a.pdf" and "a(1).pdf" present, pass one turns "a.pdf" into "a(1).pdf" and then
        // into "a(2).pdf". Pass two finds no match and returns "a(2).pdf". The loop ends because
        // nextDup only grows while the listing is finite.
        while (found) {
            found = false;

            // match duplicate candidates to the names of existent files
            for (int i = 0; i < fileListArray.size(); i++) {
                if (docFileName.equals(fileListArray.get(i))) {
                    found = true;
                    // increment name and generate a next candidate
                    docFileName = fileNameBase + "(" + nextDup + ")" + fileExt;
                    nextDup++;
                }
            }
        }

        return docFileName;
    }

    /**
     * Derives the type string from the job's extension, ignoring case, so "DOCX" gives "DOC2PDF".
     * The extension must be non-null.
     */
    public static String getConversionType(ConversionJob item) {
        String conversionType;

        if (item.getExtension().toLowerCase().equals("doc") || item.getExtension().toLowerCase().equals("docx")) {
            conversionType = "DOC2PDF";
        } else if (item.getExtension().toLowerCase().equals("xls") || item.getExtension().toLowerCase().equals("xlsx")) {
            conversionType = "XLS2PDF";
        } else if (item.getExtension().toLowerCase().equals("ppt") || item.getExtension().toLowerCase().equals("pptx") || item.getExtension().toLowerCase().equals("pps")) {
            conversionType = "PPTX2PDF";
        } else if (item.getExtension().toLowerCase().equals("odt")) {
            conversionType = "ODT2PDF";
        } else if (item.getExtension().toLowerCase().equals("odp")) {
            conversionType = "ODP2PDF";
        } else if (item.getExtension().toLowerCase().equals("ods")) {
            conversionType = "ODS2PDF";
        } else if (item.getExtension().toLowerCase().equals("txt")) {
            conversionType = "TXT2PDF";
        } else if (item.getExtension().toLowerCase().equals("log")) {
            conversionType = "LOG2PDF";
        } else if (item.getExtension().toLowerCase().equals("rtf")) {
            conversionType = "RTF2PDF";
        } else if (item.getExtension().toLowerCase().equals("mht")) {
            conversionType = "MHT2PDF";
        } else if (item.getExtension().toLowerCase().equals("mhtml")) {
            conversionType = "MHTML2PDF";
        } else if (item.getExtension().toLowerCase().equals("pub")) {
            conversionType = "PUB2PDF";
        } else if (item.getExtension().toLowerCase().equals("xps")) {
            conversionType = "XPS2PDF";
        } else if (item.getExtension().toLowerCase().equals("bmp")) {
            conversionType = "BMP2PDF";
        } else if (item.getExtension().toLowerCase().equals("jpg") || item.getExtension().toLowerCase().equals("jpeg")) {
            conversionType = "JPG2PDF";
        } else if (item.getExtension().toLowerCase().equals("gif")) {
            conversionType = "GIF2PDF";
        } else if (item.getExtension().toLowerCase().equals("png")) {
            conversionType = "PNG2PDF";
        } else if (item.getExtension().toLowerCase().equals("tiff") || item.getExtension().toLowerCase().equals("tif")) {
            conversionType = "TIFF2PDF";
        } else {
            // Any extension not listed above, including "pdf" and an empty string, falls back to
            // "TXT2PDF".
            conversionType = "TXT2PDF";
        }

        return conversionType;
    }

    /**
     * Returns the first job whose id equals jobId, or null when jobId or list is null, the list is
     * empty or there is no match. Elements must have non-null job ids.
     */
    public static ConversionJob findConversionByKey(String jobId, ArrayList<ConversionJob> list) {
        ConversionJob resultConversion = null;

        if (jobId != null && list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getJobId().equals(jobId)) {
                    resultConversion = list.get(i);
                    break;
                }
            }
        }

        return resultConversion;
    }

    /**
     * Picks a file-type icon from the job's extension, ignoring case. Unknown extensions keep the
     * text icon, and a null extension throws. The mapping matches getFileTypeLabelResByExtension,
     * so both need to change together.
     */
    public static int getFileTypeLabelRes(ConversionJob job) {
        int labelRes = R.drawable.icon_file_txt;

        if (job.getExtension().toLowerCase().equals("pub")) {
            labelRes = R.drawable.icon_file_pub;
        } else if (job.getExtension().toLowerCase().equals("bmp")) {
            labelRes = R.drawable.icon_file_bmp;
        } else if (job.getExtension().toLowerCase().equals("jpg") || job.getExtension().toLowerCase().equals("jpeg")) {
            labelRes = R.drawable.output_1_file_icon;
        } else if (job.getExtension().toLowerCase().equals("gif")) {
            labelRes = R.drawable.icon_file_gif;
        } else if (job.getExtension().toLowerCase().equals("png")) {
            labelRes = R.drawable.icon_file_png;
        } else if (job.getExtension().toLowerCase().equals("tiff") || job.getExtension().toLowerCase().equals("tif")) {
            labelRes = R.drawable.icon_file_tiff;
        } else if (job.getExtension().toLowerCase().equals("pdf")) {
            labelRes = R.drawable.input_file_icon;
        } else if (job.getExtension().toLowerCase().equals("doc") || job.getExtension().toLowerCase().equals("docx")) {
            labelRes = R.drawable.icon_file_docx;
        } else if (job.getExtension().toLowerCase().equals("xls") || job.getExtension().toLowerCase().equals("xlsx")) {
            labelRes = R.drawable.icon_file_xls;
        } else if (job.getExtension().toLowerCase().equals("ppt") || job.getExtension().toLowerCase().equals("pptx") || job.getExtension().toLowerCase().equals("pps")) {
            labelRes = R.drawable.icon_file_pptx;
        } else if (job.getExtension().toLowerCase().equals("odt")) {
            labelRes = R.drawable.icon_file_odt;
        } else if (job.getExtension().toLowerCase().equals("odp")) {
            labelRes = R.drawable.icon_file_odp;
        } else if (job.getExtension().toLowerCase().equals("ods")) {
            labelRes = R.drawable.icon_file_ods;
        } else if (job.getExtension().toLowerCase().equals("txt")) {
            labelRes = R.drawable.icon_file_txt;
        } else if (job.getExtension().toLowerCase().equals("log")) {
            labelRes = R.drawable.icon_file_log;
        } else if (job.getExtension().toLowerCase().equals("rtf")) {
            labelRes = R.drawable.icon_file_rtf;
        } else if (job.getExtension().toLowerCase().equals("mht")) {
            labelRes = R.drawable.icon_file_mht;
        } else if (job.getExtension().toLowerCase().equals("mhtml")) {
            labelRes = R.drawable.icon_file_mhtml;
        } else if (job.getExtension().toLowerCase().equals("xps")) {
            labelRes = R.drawable.icon_file_xps;
        }

        return labelRes;
    }

    /**
     * Maps counts 1 to 9 to the SKU with the same numeric suffix. Every other value, including 10,
     * 0 and negatives, falls to the _10 SKU.
     */
    public static String getBusinessSkuId(int userLimitCount) {
        String skuId;

        switch (userLimitCount) {
            case 1:
                skuId = "com.cyvetix.publishertopdf.businessextension_1";
                break;
            case 2:
                skuId = "com.cyvetix.publishertopdf.businessextension_2";
                break;
            case 3:
                skuId = "com.cyvetix.publishertopdf.businessextension_3";
                break;
            case 4:
                skuId = "com.cyvetix.publishertopdf.businessextension_4";
                break;
            case 5:
                skuId = "com.cyvetix.publishertopdf.businessextension_5";
                break;
            case 6:
                skuId = "com.cyvetix.publishertopdf.businessextension_6";
                break;
            case 7:
                skuId = "com.cyvetix.publishertopdf.businessextension_7";
                break;
            case 8:
                skuId = "com.cyvetix.publishertopdf.businessextension_8";
                break;
            case 9:
                skuId = "com.cyvetix.publishertopdf.businessextension_9";
                break;
            // The default branch is also how a count of 10 resolves.
            default:
                skuId = "com.cyvetix.publishertopdf.businessextension_10";
                break;
        }

        return skuId;
    }

    /**
     * Covers counts 1 to 9 and 11 to 15 with matching suffixes; 10 and anything outside those
     * ranges resolve to the _10 SKU through the default branch.
     */
    public static String getLifetimeSkuId(int userLimitCount) {
        String skuId;

        switch (userLimitCount) {
            case 1:
                skuId = "com.cyvetix.publishertopdf.lifetime_1";
                break;
            case 2:
                skuId = "com.cyvetix.publishertopdf.lifetime_2";
                break;
            case 3:
                skuId = "com.cyvetix.publishertopdf.lifetime_3";
                break;
            case 4:
                skuId = "com.cyvetix.publishertopdf.lifetime_4";
                break;
            case 5:
                skuId = "com.cyvetix.publishertopdf.lifetime_5";
                break;
            case 6:
                skuId = "com.cyvetix.publishertopdf.lifetime_6";
                break;
            case 7:
                skuId = "com.cyvetix.publishertopdf.lifetime_7";
                break;
            case 8:
                skuId = "com.cyvetix.publishertopdf.lifetime_8";
                break;
            case 9:
                skuId = "com.cyvetix.publishertopdf.lifetime_9";
                break;
            case 11:
                skuId = "com.cyvetix.publishertopdf.lifetime_11";
                break;
            case 12:
                skuId = "com.cyvetix.publishertopdf.lifetime_12";
                break;
            case 13:
                skuId = "com.cyvetix.publishertopdf.lifetime_13";
                break;
            case 14:
                skuId = "com.cyvetix.publishertopdf.lifetime_14";
                break;
            case 15:
                skuId = "com.cyvetix.publishertopdf.lifetime_15";
                break;
            default:
                skuId = "com.cyvetix.publishertopdf.lifetime_10";
                break;
        }

        return skuId;
    }

    /**
     * Same mapping as getFileTypeLabelRes, applied to a raw extension string; a null extension
     * throws at toLowerCase.
     */
    public static int getFileTypeLabelResByExtension(String extension) {
        int labelRes = R.drawable.icon_file_txt;

        if (extension.toLowerCase().equals("pub")) {
            labelRes = R.drawable.icon_file_pub;
        } else if (extension.toLowerCase().equals("bmp")) {
            labelRes = R.drawable.icon_file_bmp;
        } else if (extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg")) {
            labelRes = R.drawable.output_1_file_icon;
        } else if (extension.toLowerCase().equals("gif")) {
            labelRes = R.drawable.icon_file_gif;
        } else if (extension.toLowerCase().equals("png")) {
            labelRes = R.drawable.icon_file_png;
        } else if (extension.toLowerCase().equals("tiff") || extension.toLowerCase().equals("tif")) {
            labelRes = R.drawable.icon_file_tiff;
        } else if (extension.toLowerCase().equals("pdf")) {
            labelRes = R.drawable.input_file_icon;
        } else if (extension.toLowerCase().equals("doc") || extension.toLowerCase().equals("docx")) {
            labelRes = R.drawable.icon_file_docx;
        } else if (extension.toLowerCase().equals("xls") || extension.toLowerCase().equals("xlsx")) {
            labelRes = R.drawable.icon_file_xls;
        } else if (extension.toLowerCase().equals("ppt") || extension.toLowerCase().equals("pptx") || extension.toLowerCase().equals("pps")) {
            labelRes = R.drawable.icon_file_pptx;
        } else if (extension.toLowerCase().equals("odt")) {
            labelRes = R.drawable.icon_file_odt;
        } else if (extension.toLowerCase().equals("odp")) {
            labelRes = R.drawable.icon_file_odp;
        } else if (extension.toLowerCase().equals("ods")) {
            labelRes = R.drawable.icon_file_ods;
        } else if (extension.toLowerCase().equals("txt")) {
            labelRes = R.drawable.icon_file_txt;
        } else if (extension.toLowerCase().equals("log")) {
            labelRes = R.drawable.icon_file_log;
        } else if (extension.toLowerCase().equals("rtf")) {
            labelRes = R.drawable.icon_file_rtf;
        } else if (extension.toLowerCase().equals("mht")) {
            labelRes = R.drawable.icon_file_mht;
        } else if (extension.toLowerCase().equals("mhtml")) {
            labelRes = R.drawable.icon_file_mhtml;
        } else if (extension.toLowerCase().equals("xps")) {
            labelRes = R.drawable.icon_file_xps;
        }

        return labelRes;
    }

    /**
     * Returns a localized "X to PDF" label chosen by the job's extension, ignoring case. The
     * branches follow the same order as getConversionType, and unknown extensions, including pdf,
     * get the text label.
     */
    public static String getConversionLabel(ConversionJob job, Context context) {
        String conversionLabel;

        if (job.getExtension().toLowerCase().equals("doc") || job.getExtension().toLowerCase().equals("docx")) {
            conversionLabel = context.getString(R.string.doc_to_pdf);
        } else if (job.getExtension().toLowerCase().equals("xls") || job.getExtension().toLowerCase().equals("xlsx")) {
            conversionLabel = context.getString(R.string.xls_to_pdf);
        } else if (job.getExtension().toLowerCase().equals("ppt") || job.getExtension().toLowerCase().equals("pptx") || job.getExtension().toLowerCase().equals("pps")) {
            conversionLabel = context.getString(R.string.ppt_to_pdf);
        } else if (job.getExtension().toLowerCase().equals("odt")) {
            conversionLabel = context.getString(R.string.writer_to_pdf);
        } else if (job.getExtension().toLowerCase().equals("odp")) {
            conversionLabel = context.getString(R.string.impress_to_pdf);
        } else if (job.getExtension().toLowerCase().equals("ods")) {
            conversionLabel = context.getString(R.string.calc_to_pdf);
        } else if (job.getExtension().toLowerCase().equals("txt")) {
            conversionLabel = context.getString(R.string.text_to_pdf);
        } else if (job.getExtension().toLowerCase().equals("log")) {
            conversionLabel = context.getString(R.string.log_to_pdf);
        } else if (job.getExtension().toLowerCase().equals("rtf")) {
            conversionLabel = context.getString(R.string.rtf_to_pdf);
        } else if (job.getExtension().toLowerCase().equals("mht")) {
            conversionLabel = context.getString(R.string.mth_to_pdf);
        } else if (job.getExtension().toLowerCase().equals("mhtml")) {
            conversionLabel = context.getString(R.string.mthml_to_pdf);
        } else if (job.getExtension().toLowerCase().equals("pub")) {
            conversionLabel = context.getString(R.string.pub_to_pdf);
        } else if (job.getExtension().toLowerCase().equals("xps")) {
            conversionLabel = context.getString(R.string.xps_to_pdf);
        } else if (job.getExtension().toLowerCase().equals("bmp")) {
            conversionLabel = context.getString(R.string.bmp_to_pdf);
        } else if (job.getExtension().toLowerCase().equals("jpg") || job.getExtension().toLowerCase().equals("jpeg")) {
            conversionLabel = context.getString(R.string.jpg_to_pdf);
        } else if (job.getExtension().toLowerCase().equals("gif")) {
            conversionLabel = context.getString(R.string.gif_to_pdf);
        } else if (job.getExtension().toLowerCase().equals("png")) {
            conversionLabel = context.getString(R.string.png_to_pdf);
        } else if (job.getExtension().toLowerCase().equals("tiff") || job.getExtension().toLowerCase().equals("tif")) {
            conversionLabel = context.getString(R.string.tiff_to_pdf);
        } else {
            conversionLabel = context.getString(R.string.text_to_pdf);
        }

        return conversionLabel;
    }

    /**
     * Returns the pdf_to_word_purchase string for the lifetime family of SKUs and
     * all_conversinos_purchase for every other SKU, business ones included. sku must not be null.
     */
    public static String getPurchaseTitle(String sku, Context context) {
        String title;

        // The listed ids include the bare lifetime SKU, the _t, _a and _b variants, and _1 through
        // _15, so every id getLifetimeSkuId can return takes this branch.
        if (sku.equals("com.cyvetix.publishertopdf.lifetime") || sku.equals("com.cyvetix.publishertopdf.lifetime_t") || sku.equals("com.cyvetix.publishertopdf.lifetime_a") || sku.equals("com.cyvetix.publishertopdf.lifetime_b")
                || sku.equals("com.cyvetix.publishertopdf.lifetime_1") || sku.equals("com.cyvetix.publishertopdf.lifetime_2") || sku.equals("com.cyvetix.publishertopdf.lifetime_3") || sku.equals("com.cyvetix.publishertopdf.lifetime_4")
                || sku.equals("com.cyvetix.publishertopdf.lifetime_5") || sku.equals("com.cyvetix.publishertopdf.lifetime_6") || sku.equals("com.cyvetix.publishertopdf.lifetime_7") || sku.equals("com.cyvetix.publishertopdf.lifetime_8")
                || sku.equals("com.cyvetix.publishertopdf.lifetime_9") || sku.equals("com.cyvetix.publishertopdf.lifetime_10") || sku.equals("com.cyvetix.publishertopdf.lifetime_11") || sku.equals("com.cyvetix.publishertopdf.lifetime_12")
                || sku.equals("com.cyvetix.publishertopdf.lifetime_13") || sku.equals("com.cyvetix.publishertopdf.lifetime_14") || sku.equals("com.cyvetix.publishertopdf.lifetime_15")) {
            title = context.getString(R.string.pdf_to_word_purchase);
        } else {
            title = context.getString(R.string.all_conversinos_purchase);
        }

        return title;
    }

    /**
     * Turns a display name into URL-encoded text. Null, empty or single-space names become
     * "unknown", and slashes are removed. Example: "My file/v2.pdf" becomes "My filev2.pdf" and
     * then "My%20filev2.pdf".
     */
    public static String encodeFileName(String displayName, Context context) {
        // Crashlytics is started with Fabric here so that the logException call below has an
        // initialized kit, whatever else ran before.
        Fabric.with(context, new Crashlytics());

        // Only the exact strings "" and " " are replaced; a name of two spaces passes through and
        // is encoded as "%20%20".
        if (displayName == null || displayName.equals("") || displayName.equals(" ")) {
            displayName = "unknown";
        }

        // replaceAll takes a regex, and "/" has no special meaning in it, so every slash is simply
        // removed.
        if (displayName.contains("/")) {
            displayName = displayName.replaceAll("/", "");
        }

        try {
            // URLEncoder writes spaces as '+', and those are turned into %20. A literal plus in
            // the input has already become %2B, so it is not affected.
            displayName = URLEncoder.encode(displayName, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required by the Java platform, so this branch should not run; if it
            // did, the name would be returned unencoded.
            Crashlytics.logException(e);
        }

        return displayName;
    }

    /**
     * Manufacturer and model joined by one space, as reported by android.os.Build.
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Builds, but does not post, a notification saying a conversion failed; tapping it opens
     * MainActivity and dismisses the notification. The content text is message followed by a space
     * and the failed_to_convert string.
     */
    public static Notification buildFailureNotification(Context context, String message, String title) {
        Intent resultIntent = new Intent(context, MainActivity.class);

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification built here shares one
        // PendingIntent, and each call updates it rather than creating a separate one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,
                0 /* Request code */,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // On Android 8 and later a notification is shown only if a channel with the id
        // "Conversions" has been registered with the system.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Conversions")
                .setSmallIcon(R.drawable.file)
                .setColor(context.getResources().getColor(R.color.red))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.large))
                .setTicker(context.getString(R.string.conversion_failed_c))
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                .setContentTitle(title)
                .setContentText(message + " " + context.getString(R.string.failed_to_convert))
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true);

        return builder.build();
    }

    /**
     * True when any one of the batch purchase, subscription or all-conversions flags stored in
     * AppPreferences is set.
     */
    public static boolean hasPremiumAccess(Context context) {
        AppPreferences uiPreferences = new AppPreferences(context);
        return uiPreferences.isBatchConversionsPurchase() || uiPreferences.isUserSubscribed() || uiPreferences.isAllConversionsPurchase();
    }

    /**
     * Decides whether the job at position in toBeRemoved can be dropped from the processing list
     * kept in AppPreferences. That is so when no job in copyList has its id, or when a job there
     * with its id is in state 7, which getStatusText shows as cancelled. It returns that decision,
     * and neither list is changed.
     */
    public static boolean updateConversionStatus(Context context, int position, ArrayList<ConversionJob> toBeRemoved, ArrayList<ConversionJob> copyList) {
        boolean removeSucceed = false;

        boolean foundIt = false;

        // the item is discarded when it is missing from the copy list
        // or a matching entry there was cancelled
        for (int i = 0; i < copyList.size(); i++) {
            // position must be a valid index into toBeRemoved and the job ids must be non-null.
            // The loop does not break, so with duplicate ids any matching entry in state 7 is
            // enough.
            if (toBeRemoved.get(position).getJobId().equals(copyList.get(i).getJobId())) {
                foundIt = true;
                if (copyList.get(i).getState() == 7) {
                    removeSucceed = true;
                }
            }
        }

        // An empty copyList leaves foundIt false, so the job is removed.
        if (!foundIt) {
            removeSucceed = true;
        }

        // Only this branch writes to preferences; when it returns false, the stored processing
        // entry is left as it was.
        if (removeSucceed) {
            AppPreferences uiPreferences = new AppPreferences(context);
            uiPreferences.removeProcessing(toBeRemoved.get(position));
        }

        return removeSucceed;
    }

    /**
     * contentType is used as the key and contentId as its value. Example: ("item", "42", null,
     * "x") gives a Bundle holding only item=42.
     */
    public static Bundle buildBundle(String contentType, String contentId, String paramName, String paramValue) {
        Bundle bundle = new Bundle();
        bundle.putString(contentType, contentId);
        // The second pair is added only when both its name and value are non-null; otherwise it is
        // left out rather than stored as null.
        if (paramName != null && paramValue != null) {
            bundle.putString(paramName, paramValue);
        }

        return bundle;
    }

    /**
     * Returns true for every call; the context argument is not read.
     */
    public static boolean isBillingAvailable(Context context) {
        boolean flag = true;
        return flag;
    }
}
