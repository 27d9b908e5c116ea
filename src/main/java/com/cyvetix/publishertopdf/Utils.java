/*
 * Static helpers for a document-conversion app, with no fields and no shared state between calls.
 * findPubFiles and findInputFiles walk a folder tree recursively and collect matching files as
 * FileChooserItem rows, which arrangeFileChooserItems turns into a chooser list with a header row
 * wherever the folder changes. Other helpers copy, search, sort and check lists of FileItem jobs,
 * and pick a free output name in the documents folder returned by SoapHelper. The remaining
 * methods map a local conversion code, status or input extension to a drawable, a label or a
 * conversion code; getLocalConversionFromInputExtension produces the X2PDF codes that
 * getIconResourceId branches on.
 */
package com.cyvetix.publishertopdf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

/**
 * Every member is static and the class keeps no state, so methods can be called in any order and
 * from any thread as far as this class is concerned.
 */
public class Utils {

	/**
	 * Depth-first scan for Publisher files that appends matches to matchingFiles and returns that
	 * same list, so a caller usually passes an empty list and reads the return value or the
	 * argument interchangeably. Result order follows the order listFiles gives at each level,
	 * which the File API leaves unspecified. Only an all-lowercase or all-uppercase extension
	 * matches; a name ending in ".Pub" is skipped.
	 */
	public static ArrayList<FileChooserItem> findPubFiles(File filebase, ArrayList<FileChooserItem> matchingFiles)
	{
		  //get file extensions
            String pubPattern1 = ".pub";
            // Gives ".PUB", the only other case form accepted besides ".pub".
            String pubPattern2 = "." + "pub".toUpperCase();

		  // Called on a plain file rather than a folder, listFiles also returns null, so the loop
		  // below is skipped and the list comes back unchanged.
		  File[] listFile = filebase.listFiles();

		  if(listFile!=null){//listFiles() returns null for folders that cannot be read


		  for (int i = 0; i < listFile.length; i++) {  

		   if (listFile[i].isDirectory()) {

		    // The recursive call fills the same list, so files of a subfolder land between the
		    // files of its parent that come before and after it in the listing.
		    findPubFiles(listFile[i], matchingFiles);

		   } 
		   else {
		    // The match is a suffix test on the whole name, so a file named just ".pub" also
		    // qualifies.
		    if (listFile[i].getName().endsWith(pubPattern1) || listFile[i].getName().endsWith(pubPattern2)) {
		    	FileChooserItem fileChooserItem = new FileChooserItem();
		    	// The stored path is the containing folder, not the file; arrangeFileChooserItems
		    	// later groups rows by this value.
		    	fileChooserItem.setDirectoryPath(filebase.toString());
		    	Date lastModDate = new Date(listFile[i].lastModified());
		    	fileChooserItem.setFileDate(getReadableDate(lastModDate));
		    	fileChooserItem.setFilename(listFile[i].getName());
		    	// Size is stored already formatted by getReadableSize, so the raw byte count is
		    	// not kept on the item.
		    	fileChooserItem.setSize(getReadableSize(listFile[i].length()));
		    	matchingFiles.add(fileChooserItem);
		    }
		   }

		  }
		  
		  }
		  // Returns the caller's list, not a copy.
		  return matchingFiles;

		 }
	
	/**
	 * Same recursive walk as findPubFiles, but with the full set of supported input types, and it
	 * also records each match's extension. The accumulated list is the one passed in.
	 */
	public static ArrayList<FileChooserItem> findInputFiles(File filebase, ArrayList<FileChooserItem> matchingFiles)
	{
		  File[] listFile = filebase.listFiles();

		  if(listFile!=null){//listFiles() returns null for folders that cannot be read


		  for (int i = 0; i < listFile.length; i++) {  

		   if (listFile[i].isDirectory()) {

		    // Subfolder files are appended to the same list in place, before the rest of the
		    // current folder's files.
		    findInputFiles(listFile[i], matchingFiles);

		   } 
		   else {
		    // Each type is accepted in exactly two spellings, lowercase and uppercase; ".tif" and
		    // ".tiff", ".jpg" and ".jpeg", ".mht" and ".mhtml" are separate suffixes, so every one
		    // of them is listed on its own.
		    if (listFile[i].getName().endsWith(".pdf") ||
		    		listFile[i].getName().endsWith(".PDF") ||
		    		listFile[i].getName().endsWith(".docx") ||
		    		listFile[i].getName().endsWith(".docx".toUpperCase()) ||
		    		listFile[i].getName().endsWith(".doc") ||
		    		listFile[i].getName().endsWith(".doc".toUpperCase()) ||
		    		listFile[i].getName().endsWith(".xls") ||
		    		listFile[i].getName().endsWith(".xls".toUpperCase()) ||
		    		listFile[i].getName().endsWith(".xlsx") ||
		    		listFile[i].getName().endsWith(".xlsx".toUpperCase()) ||
		    		listFile[i].getName().endsWith(".ppt") ||
		    		listFile[i].getName().endsWith(".ppt".toUpperCase()) ||
		    		listFile[i].getName().endsWith(".pptx") ||
		    		listFile[i].getName().endsWith(".pptx".toUpperCase()) ||
		    		listFile[i].getName().endsWith(".pps") ||
		    		listFile[i].getName().endsWith(".pps".toUpperCase()) ||
		    		listFile[i].getName().endsWith(".odt") ||
		    		listFile[i].getName().endsWith(".odt".toUpperCase()) ||
		    		listFile[i].getName().endsWith(".odp") ||
		    		listFile[i].getName().endsWith(".odp".toUpperCase()) ||
		    		listFile[i].getName().endsWith(".ods") ||
		    		listFile[i].getName().endsWith(".ods".toUpperCase()) ||
		    		listFile[i].getName().endsWith(".txt") ||
		    		listFile[i].getName().endsWith(".txt".toUpperCase()) ||
		    		listFile[i].getName().endsWith(".log") ||
		    		listFile[i].getName().endsWith(".log".toUpperCase()) ||
		    		listFile[i].getName().endsWith(".rtf") ||
		    		listFile[i].getName().endsWith(".rtf".toUpperCase()) ||
		    		listFile[i].getName().endsWith(".mht") ||
		    		listFile[i].getName().endsWith(".mht".toUpperCase()) ||
		    		listFile[i].getName().endsWith(".mhtml") ||
		    		listFile[i].getName().endsWith(".mhtml".toUpperCase()) ||
		    		listFile[i].getName().endsWith(".pub") ||
		    		listFile[i].getName().endsWith(".pub".toUpperCase()) ||
		    		listFile[i].getName().endsWith(".xps") ||
		    		listFile[i].getName().endsWith(".xps".toUpperCase()) ||
		    		listFile[i].getName().endsWith(".bmp") ||
		    		listFile[i].getName().endsWith(".bmp".toUpperCase()) ||
		    		listFile[i].getName().endsWith(".jpeg") ||
		    		listFile[i].getName().endsWith(".jpeg".toUpperCase()) ||
		    		listFile[i].getName().endsWith(".jpg") ||
		    		listFile[i].getName().endsWith(".jpg".toUpperCase()) ||
		    		listFile[i].getName().endsWith(".gif") ||
		    		listFile[i].getName().endsWith(".gif".toUpperCase()) ||
		    		listFile[i].getName().endsWith(".png") ||
		    		listFile[i].getName().endsWith(".png".toUpperCase()) ||
		    		listFile[i].getName().endsWith(".tiff") ||
		    		listFile[i].getName().endsWith(".tiff".toUpperCase()) ||
		    		listFile[i].getName().endsWith(".tif") ||
		    		listFile[i].getName().endsWith(".tif".toUpperCase())
		    		) {
		    	FileChooserItem fileChooserItem = new FileChooserItem();
		    	fileChooserItem.setDirectoryPath(filebase.toString());
		    	Date lastModDate = new Date(listFile[i].lastModified());
		    	fileChooserItem.setFileDate(getReadableDate(lastModDate));
		    	fileChooserItem.setFilename(listFile[i].getName());
		    	// Takes everything after the last dot, without the dot and in its original case:
		    	// "Report.DOCX" gives "DOCX". The icon, label and conversion-code helpers below
		    	// lower-case it before comparing. A match always has a dot, so lastIndexOf never
		    	// returns -1 here.
		    	String inputExtension = fileChooserItem.getFilename().substring(fileChooserItem.getFilename().lastIndexOf('.') + 1, fileChooserItem.getFilename().length());
		    	fileChooserItem.setInputExtension(inputExtension);
		    	// Set after the extension so the item has name, extension, date and size before it
		    	// is added.
		    	fileChooserItem.setSize(getReadableSize(listFile[i].length()));
		    	matchingFiles.add(fileChooserItem);
		    }
		   }

		  }
		  
		  }
		  // The caller's list, now holding this folder's matches and those of every readable
		  // subfolder.
		  return matchingFiles;

	}
	
	 /**
	  * Builds a new display list where each run of items sharing a directory path is preceded by a
	  * header row (showAsDirectory true) and every input item becomes a file row. Example: items
	  * with paths A, A, B give five rows: header A, file, file, header B, file. Runs are detected
	  * only against the previous item, so paths A, B, A give three headers. The input items are
	  * not modified; each row is a new FileChooserItem.
	  */
	 public static ArrayList<FileChooserItem> arrangeFileChooserItems(ArrayList<FileChooserItem> fileChooserItems) {
		ArrayList<FileChooserItem> result = new ArrayList<FileChooserItem>();
		// Null or empty input gives null, not an empty list, so callers must null-check the
		// result.
		if (fileChooserItems == null || fileChooserItems.size() == 0) {
			result = null;
		}else{
			// Header rows copy directory, date, name and extension of the first file in their run
			// but never a size.
			FileChooserItem fileChooserItem = new FileChooserItem();
			fileChooserItem.setShowAsDirectory(true);
			fileChooserItem.setDirectoryPath(fileChooserItems.get(0).getDirectoryPath());
			String directory = fileChooserItems.get(0).getDirectoryPath();
			fileChooserItem.setFileDate(fileChooserItems.get(0).getFileDate());
			fileChooserItem.setFilename(fileChooserItems.get(0).getFilename());
			fileChooserItem.setInputExtension(fileChooserItems.get(0).getInputExtension());
			// The first item always opens with a header because there is no previous directory to
			// compare against.
			result.add(fileChooserItem);
							
			// File rows carry all the fields a header has plus the size.
			FileChooserItem fileItemEntry = new FileChooserItem();
			fileItemEntry.setShowAsDirectory(false);
			fileItemEntry.setDirectoryPath(fileChooserItems.get(0).getDirectoryPath());
			directory = fileChooserItems.get(0).getDirectoryPath();
			fileItemEntry.setFileDate(fileChooserItems.get(0).getFileDate());
			fileItemEntry.setFilename(fileChooserItems.get(0).getFilename());
			fileItemEntry.setInputExtension(fileChooserItems.get(0).getInputExtension());
			fileItemEntry.setSize(fileChooserItems.get(0).getSize());
			result.add(fileItemEntry);
			
			// Starts at 1 because the first item was handled above; directory always holds the
			// path of the previous item when the comparison runs.
			for (int i = 1; i < fileChooserItems.size(); i++) {
				// Uses equals, so paths must match character for character; two spellings of the
				// same folder produce separate headers.
				if (!directory.equals(fileChooserItems.get(i).getDirectoryPath())) {
					FileChooserItem fileChooserItem1 = new FileChooserItem();
					fileChooserItem1.setShowAsDirectory(true);
					fileChooserItem1.setDirectoryPath(fileChooserItems.get(i).getDirectoryPath());
					directory = fileChooserItems.get(i).getDirectoryPath();
					fileChooserItem1.setFileDate(fileChooserItems.get(i).getFileDate());
					fileChooserItem1.setInputExtension(fileChooserItems.get(i).getInputExtension());
					fileChooserItem1.setFilename(fileChooserItems.get(i).getFilename());
					result.add(fileChooserItem1);
				}				
				FileChooserItem fileItemEntry1 = new FileChooserItem();
				fileItemEntry1.setShowAsDirectory(false);
				fileItemEntry1.setDirectoryPath(fileChooserItems.get(i).getDirectoryPath());
				directory = fileChooserItems.get(i).getDirectoryPath();
				fileItemEntry1.setFileDate(fileChooserItems.get(i).getFileDate());
				fileItemEntry1.setFilename(fileChooserItems.get(i).getFilename());
				fileItemEntry1.setInputExtension(fileChooserItems.get(i).getInputExtension());
				fileItemEntry1.setSize(fileChooserItems.get(i).getSize());
				result.add(fileItemEntry1);	
			}										
		}											
		// Either null or a list with at least two rows, the first always being a header.
		return result;
	}

	//returns a readable size string based on number of bytes passed in
	public static String getReadableSize(long bytes)
	{
		String result = "";

		// Thresholds are binary: 1024 bytes per KB and 1048576 bytes per MB. A negative value also
		// falls in this branch and is shown as that number of bytes.
		if(bytes < 1024)
		{
			result = bytes + " bytes";
		}
		else if(1024 <= bytes && bytes < 1048576)
		{
			// Integer division truncates: 1536 bytes gives "1 KB" and 1048575 gives "1023 KB".
			result = bytes / 1024 + " KB";
		}
		else
		{
			// There is no larger unit, so anything from one MB up is shown in MB, truncated:
			// 5500000 bytes gives "5 MB" and three binary gigabytes gives "3072 MB".
			result = bytes / 1048576 + " MB";
		}

		return result;
	}

	/**
	 * Formats a date as day of month without padding, full month name and four-digit year, using
	 * the default locale and time zone.
	 */
	public static String getReadableDate(Date dateObject)
	{

		String outputDateStr = "";

		// A new formatter is built on each call; SimpleDateFormat keeps mutable state, so sharing
		// one instance across threads would need synchronization.
		SimpleDateFormat dayformat = new SimpleDateFormat("d MMMM yyyy");
		outputDateStr = dayformat.format(dateObject);

		return outputDateStr;
	}

	/**
	 * Turns a FileItem status constant into display text from string resources. The context
	 * argument must be non-null, since getApplicationContext is called on it before any check.
	 * Unknown status values give an empty string, as does a null application context.
	 */
	public static String getStringStatus (int fileStatus, Context context)
	{
		String statusText = "";

		// Resources are read from the application context rather than the passed one.
		Context cntx = context.getApplicationContext();

		if (cntx != null)
		{
			// switch requires the FileItem status constants to be compile-time int constants with
			// distinct values; two equal constants would not compile.
			switch (fileStatus) {
			case FileItem.UPLOADING:
				statusText = cntx.getString(R.string.file_is_uploading);
				break;
			case FileItem.CONVERTING:
				statusText = cntx.getString(R.string.file_is_converting);
				break;
			case FileItem.DOWNLOADING:
				statusText = cntx.getString(R.string.file_is_downloading);
				break;
			case FileItem.READY:
				// The only status whose text is a fixed English literal rather than a string
				// resource, so it does not follow the device language.
				statusText = "Ready";
				break;
			case FileItem.FAILED:
				statusText = cntx.getString(R.string.conversion_failed_c);
				break;
			case FileItem.NOT_FOUND:
				statusText = cntx.getString(R.string.file_not_found);
				break;
			case FileItem.CANCELED:
				statusText = cntx.getString(R.string.conversion_cancelled);
				break;
			case FileItem.UPLOAD_FAILED:
				statusText = cntx.getString(R.string.upload_failed);
				break;
			case FileItem.DOWNLOAD_FAILED:
				statusText = cntx.getString(R.string.download_failed_c);
				break;
			// Maps to the same resource as UPLOADING, so the two states look identical to the
			// user.
			case FileItem.UPLOADING_IN_PROGRESS:
				statusText = cntx.getString(R.string.file_is_uploading);
				break;

			// Any status without a case, for example one added to FileItem later, shows as empty
			// text.
			default:
				statusText = "";
				break;
			}

			return statusText;
		} else
		{
			return "";
		}
	}

	/**
	 * Returns a new list of new FileItem objects filled by copyFileItem, in the same order as the
	 * input. Null or empty input gives null rather than an empty list.
	 */
	public static ArrayList<FileItem> copyFileItemArray(ArrayList<FileItem> inputArrayOriginal)
	{
		ArrayList<FileItem> outputList = null;
		if (inputArrayOriginal != null && inputArrayOriginal.size() > 0)
		{
			outputList = new ArrayList<FileItem>();

			for (int c=0; c < inputArrayOriginal.size(); c++)
			{
				// The clone starts from FileItem's default constructor; any field copyFileItem
				// does not set keeps its default value.
				FileItem fileItemClone = new FileItem();
				Utils.copyFileItem(inputArrayOriginal.get(c), fileItemClone);
				outputList.add(fileItemClone);
			}
		}
		return outputList;
	}
	/**
	 * FileChooserItem overload that appends clones to the caller's list instead of returning one;
	 * existing contents of outputClone are kept, so calling it twice doubles the rows. It does
	 * nothing if either list is null or the input is empty.
	 */
	public static void copyFileItemArray(ArrayList<FileChooserItem> inputArrayOriginal, ArrayList<FileChooserItem> outputClone)
	{
		if (inputArrayOriginal != null && outputClone != null && inputArrayOriginal.size() > 0)
		{
			for (int c=0; c < inputArrayOriginal.size(); c++)
			{
				FileChooserItem fileItemClone = new FileChooserItem();
				// Copies the six chooser fields, including the header flag, so header rows stay
				// headers in the clone.
				Utils.copyFileChooserItem(inputArrayOriginal.get(c), fileItemClone);
				outputClone.add(fileItemClone);
			}			
		}
	}
	/**
	 * Copies sixteen properties from one FileItem to another through their getters and setters; if
	 * either argument is null nothing happens and no error is raised. A property added to FileItem
	 * needs its own line here, or copyFileItemArray will drop it.
	 */
	public static void copyFileItem(FileItem fileItemOriginal, FileItem fileItemNew){
		// copies all fields to the new object
		if (fileItemOriginal != null && fileItemNew != null)
		{
			// Order of the setters does not matter as long as each setter only stores its value.
			fileItemNew.setFileStatus(fileItemOriginal.getFileStatus());
			fileItemNew.setUrl(fileItemOriginal.getUrl());
			fileItemNew.setConversionStatus(fileItemOriginal.getConversionStatus());
			fileItemNew.setFileUri(fileItemOriginal.getFileUri());
			fileItemNew.setFileDate(fileItemOriginal.getFileDate());
			fileItemNew.setFileSize(fileItemOriginal.getFileSize());
			fileItemNew.setJobID(fileItemOriginal.getJobID());
			fileItemNew.setFilename(fileItemOriginal.getFilename());
			fileItemNew.setDateInMillis(fileItemOriginal.getDateInMillis());
			fileItemNew.setUploadStartedAt(fileItemOriginal.getUploadStartedAt());
			fileItemNew.setConversionStartedAt(fileItemOriginal.getConversionStartedAt());
			fileItemNew.setDownloadStartedAt(fileItemOriginal.getDownloadStartedAt());
			fileItemNew.setMimeType(fileItemOriginal.getMimeType());
			fileItemNew.setInputExtension(fileItemOriginal.getInputExtension());
			fileItemNew.setConversionType(fileItemOriginal.getConversionType());
			fileItemNew.setLocalConversionType(fileItemOriginal.getLocalConversionType());
		}   	
	}

	/**
	 * Copies the six FileChooserItem properties used by the chooser; a null argument makes the
	 * call a no-op.
	 */
	public static void copyFileChooserItem(FileChooserItem fileChooserItemOriginal, FileChooserItem fileChooserItemClone)
	{
		if (fileChooserItemOriginal != null && fileChooserItemClone != null)
		{
			fileChooserItemClone.setInputExtension(fileChooserItemOriginal.getInputExtension());
			fileChooserItemClone.setFilename(fileChooserItemOriginal.getFilename());
			fileChooserItemClone.setFileDate(fileChooserItemOriginal.getFileDate());
			fileChooserItemClone.setSize(fileChooserItemOriginal.getSize());
			fileChooserItemClone.setShowAsDirectory(fileChooserItemOriginal.isShowAsDirectory());
			fileChooserItemClone.setDirectoryPath(fileChooserItemOriginal.getDirectoryPath());
		}
	}

	/**
	 * Linear scan that treats two items as the same job when their job IDs are equal strings.
	 * inputArray must be non-null, and every element before a match must have a non-null job ID,
	 * since equals is called on it.
	 */
	public static boolean isFileItemInArray(ArrayList<FileItem> inputArray, FileItem fileItemInput)
	{
		for (int i=0; i < inputArray.size(); i++){
			// fileItemInput's job ID may be null; equals with a null argument simply returns
			// false.
			if (inputArray.get(i).getJobID().equals(fileItemInput.getJobID())){
				return true;
			}
		}
		return false;
	}

	/** Checks if the network is available. */
	public static boolean isNetworkAvailableAndConnected(Context contextInput)
	{
		// Stays false on every path unless an active network reports itself connected.
		boolean result = false;
		// contextInput must be non-null; the null check below covers only the application context
		// it returns.
		Context context = contextInput.getApplicationContext();
		if (context != null)
		{

			ConnectivityManager connectivityManager = (ConnectivityManager)
					context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null){
				// Returns null when no network is active, for example in airplane mode.
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				// The short-circuit avoids calling isConnected on a null NetworkInfo; a network
				// that exists but is still connecting counts as not available.
				result = networkInfo != null && networkInfo.isConnected();

			} else {
				result = false;
			}

			return result;

		} else {
			return false;
		}
	}  

    /**
     * Finds a name for an output file that does not clash with any file already in the documents
     * folder. The input name must contain a dot, otherwise substring(0, -1) throws. With no clash
     * the input is returned unchanged; on a clash the part before the last dot gets "(n)" plus the
     * extension from SoapHelper.getOutputExtenstion. Returns null when the documents folder is
     * null.
     */
    public static String checkForNameCollision(String inputFilename, FileItem fileItem, Context contextApplicationContext)
    {
        //inputFilename include extension
        boolean collision = true;
        // Adds a breadcrumb to the Crashlytics log so a later crash report shows this call.
        Crashlytics.log("Utils: checkForNameCollision().");

        //we drop the extension as we'll change the name to something like test(1).ext
        String inputFilenameEdit = inputFilename;
        // The replacement extension comes from the conversion's output, not from inputFilename, so
        // "a.docx" with an output extension E becomes "a(1)" followed by E.
        String fileExtension = SoapHelper.getOutputExtenstion(fileItem);
        String inputShortname = "";
        inputShortname = inputFilename.substring(0, inputFilename.lastIndexOf('.'));
        int counter = 1;
        File sdDIr = null;
        // The folder is resolved through the application context, which contextApplicationContext
        // must be able to supply.
        sdDIr = SoapHelper.getDocumentsStorageDir(contextApplicationContext.getApplicationContext());

        // A null folder makes the method return null instead of a name, so callers must handle
        // both outcomes.
        if (sdDIr == null)
        {
            inputFilenameEdit = null;
        }else
        {

            File[] filesInDirSD = null;
            filesInDirSD = sdDIr.listFiles();

            // Names are collected once; files created in the folder while the loop runs are not
            // seen.
            ArrayList<String> fileNamesSD = new ArrayList<String>();

            // An unreadable or empty folder leaves the list empty, so the loop below runs one pass
            // and returns the input name.
            if (filesInDirSD != null && filesInDirSD.length != 0)
            {
                for (int i = 0; i < filesInDirSD.length; i++)
                {
                    fileNamesSD.add(filesInDirSD[i].getName());
                }
            }

            // repeat until a pass finds no collision
            while (collision)
            {
                // Each pass checks the current candidate against every name, and the candidate can
                // change mid-pass; passes repeat until one finds no match. With existing "a.E" and
                // "a(1).E" and input "a.E", the first pass moves to "a(1).E", a later comparison
                // or the next pass moves to "a(2).E", and the pass after that finds nothing.
                collision = false;
                for (int i = 0; i < fileNamesSD.size(); i++)
                {
                    // The comparison is case-sensitive, so "A.E" and "a.E" are not treated as a
                    // clash.
                    if (inputFilename.equals(fileNamesSD.get(i)))
                    {
                        collision = true;
                        // counter only grows, so candidates never repeat and the loop ends once
                        // the counter passes every "(n)" present in the folder.
                        inputFilenameEdit = inputShortname + "(" + counter + ")" + fileExtension;
                        inputFilename = inputFilenameEdit;
                        counter++;
                    }
                }
            }

        }
        // Holds either the unchanged input, the last renamed candidate, or null when the folder
        // was missing.
        return inputFilenameEdit;
    }


    /**
     * inputFilename is a name without extension; the method checks whether that name plus the
     * conversion's output extension exists in the documents folder, in the extension's original
     * case or fully upper-cased. A missing or unreadable folder counts as the file not existing.
     */
    public static boolean checkIfFilenameExists(String inputFilename, FileItem fileItem, Context contextApplicationContext)
    {
        //exact name with extension as returned
        String lowCaseFileName = inputFilename + SoapHelper.getOutputExtenstion(fileItem);
        //exact name with extension in uppercase
        String upperCaseFileName = inputFilename + SoapHelper.getOutputExtenstion(fileItem).toUpperCase();

        File sdDIr = null;
        // Uses the same folder as checkForNameCollision, so both methods agree on where output
        // files live.
        sdDIr = SoapHelper.getDocumentsStorageDir(contextApplicationContext.getApplicationContext());

        if (sdDIr != null){
        	File[] filesInDirSD = null;
        	filesInDirSD = sdDIr.listFiles();
        	if (filesInDirSD != null) {
        		for (int i = 0; i < filesInDirSD.length; i++) {
        			// Only the extension's case is varied; the base name must match exactly.
        			if (lowCaseFileName.equals(filesInDirSD[i].getName()) || upperCaseFileName.equals(filesInDirSD[i].getName())) {
        				return true;
        			}
        		}
        	}
        }
        // Also the result when the folder is null or listFiles fails.
        return false;
    }
    
    /**
     * Marks items whose source file is gone as NOT_FOUND, changing the list's items in place, and
     * reports whether any item was touched. A null list returns false.
     */
    public static boolean checkForMovedRenamedDeletedFiles (ArrayList<FileItem> fileItems)
    {
    	// default is false; returns true when at least one file has been moved, renamed, or deleted and its status changed
    	boolean statusChanged = false;
    	
    	if (fileItems == null){
    		statusChanged = false;
    	} else{
    		for (int i = 0; i < fileItems.size(); i++) {
    			// The URI string is used as a plain file path through new File; it is not parsed
    			// as a content URI.
    			if (fileItems.get(i).getFileUri() != null)
    			{
    				File tmpFile = new File(fileItems.get(i).getFileUri());
    				// Only items in READY state are checked against the disk; items still
    				// uploading, converting or failed keep their status even if the file is gone.
    				if (fileItems.get(i).getFileStatus() == FileItem.READY && !tmpFile.isFile())
    				{
            			// if the source file has been moved, renamed, or deleted, then mark it as "File not found"
    					fileItems.get(i).setFileStatus(FileItem.NOT_FOUND);
    					// Returning true tells the caller the list needs to be saved or redrawn.
    					statusChanged = true;
    				}
    			} else 
    			{
        			// no source file, mark it as "File not found"
    				fileItems.get(i).setFileStatus(FileItem.NOT_FOUND);    				
        			// Items with no URI are marked NOT_FOUND whatever their status and always
        			// count as a change, even when they already were NOT_FOUND, so a list holding
        			// such an item returns true on every call.
        			statusChanged = true;
    			}	
    		}
    	}   	
    	return statusChanged;
    }  

	/**
	 * Sorts the caller's list in place using the FileItem.FILENAME_ORDER comparator; the list must
	 * be non-null.
	 */
	public static void sortByName (ArrayList<FileItem> fileItems)
	{
		Collections.sort(fileItems, FileItem.FILENAME_ORDER);
	}

	/**
	 * Sorts in place with FileItem.FILEDATE_ORDER; Collections.sort is stable, so items that
	 * compare equal keep their order.
	 */
	public static void sortByDate (ArrayList<FileItem> fileItems)
	{
		Collections.sort(fileItems, FileItem.FILEDATE_ORDER);
	}

	/**
	 * Returns the first item whose job ID equals jobID, or null when there is no match or when
	 * jobID or the list is null or empty. Every element scanned before the match must have a
	 * non-null job ID.
	 */
	public static FileItem findFileItemByJobIdInArray(String jobID, ArrayList<FileItem> inputFileItems)
	{
		FileItem fileItemResult = null;

		// The empty branch leaves the result at null for these inputs.
		if (jobID==null || inputFileItems == null || inputFileItems.size() <= 0)
		{
		}
		else
		{
			for (int c=0; c < inputFileItems.size(); c++)
			{
				if (inputFileItems.get(c).getJobID().equals(jobID))
				{
					fileItemResult = inputFileItems.get(c);
					// Stops at the first match, so later items with a duplicate job ID are never
					// returned.
					break;
				}
			}
		}

		return fileItemResult;
	}

	 /**
	  * Builds a job ID from a random UUID, a hyphen and the first half of a second random UUID. A
	  * UUID string is 36 characters, so half is 18 and the result is 36 + 1 + 18 = 55 characters
	  * long.
	  */
	 public static String getExtendedJobID(){
	     //ExtendedJobID
		 	// include GUID generator
		    String stringJobID = UUID.randomUUID().toString();  
		     //add second GUID truncked to half
		    String stringGUID2truncated = UUID.randomUUID().toString().substring(0, UUID.randomUUID().toString().length()/2);
			// The third randomUUID call only supplies a length, which is always 36, so it does not
			// affect the ID.
			stringJobID = stringJobID + "-" + stringGUID2truncated;		
		    return stringJobID;
	 }
	 
    // status 1, 10 and 8 are uploading / upload failed, status 4 is ready
    public static int getIconResourceId(FileItem fileItem, Context context)
    {
    	// The starting value is never returned as is; each branch below assigns its own drawable.
    	int resourceId = R.drawable.input_file_icon_trans;

    	// Picks the list icon from the item's local conversion code and status. A null code, or
    	// one matching none of the exact, case-sensitive strings below, falls back to
    	// icon_file_txt. Every code returned by getLocalConversionFromInputExtension has a branch
    	// here, so a new code added there needs one here too.
    	if (fileItem.getLocalConversionType() != null)
    	{
    		// For conversions out of PDF the upload states (UPLOADING, UPLOADING_IN_PROGRESS,
    		// UPLOAD_FAILED) show input_file_icon_trans, READY shows the output type's icon, and
    		// every other status shows the output icon's processing or translucent form.
    		if (fileItem.getLocalConversionType().equals("PDF2JPEG"))
    		{
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.input_file_icon_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.output_1_file_icon;
    	           } 
    	           else {
    	            resourceId = R.drawable.output_1_file_icon_processing;
    	           }  
    		}
    		else if (fileItem.getLocalConversionType().equals("PDF2JPG2ZIP"))
    		{
    		
    	           // Archive outputs have no upload branch: any status other than READY, including
    	           // upload states, shows the processing archive icon.
    	           if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.output_1_file_archive_icon;
    	           } 
    	           else {
    	            resourceId = R.drawable.output_1_arhive_icon_processing;
    	            }  	           
   		     }
    		else if (fileItem.getLocalConversionType().equals("PDF2DWG"))
    		{
    			// Same three-way pattern as PDF2JPEG, with the DWG drawables.
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.input_file_icon_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.icon_file_dwg;
    	           } 
    	           else {
    	            resourceId = R.drawable.icon_file_dwg_trans;
    	           }  
    		}else if (fileItem.getLocalConversionType().equals("PDF2DWG2ZIP"))
    		{
    		
    	           // Like PDF2JPG2ZIP, any status other than READY shows the translucent archive
    	           // icon.
    	           if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.icon_file_dwg_zip;
    	           } 
    	           else {
    	            resourceId = R.drawable.icon_file_dwg_zip_trans;
    	            }  	           
   		     }
    		
    		else if (fileItem.getLocalConversionType().equals("PDF2PPTX"))
    		{
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.input_file_icon_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.icon_file_pptx;
    	           } 
    	           else {
    	            resourceId = R.drawable.icon_file_pptx_trans;
    	           }  
    		}
    		else if (fileItem.getLocalConversionType().equals("PDF2XLS"))
    		{
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.input_file_icon_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.icon_file_xls;
    	           } 
    	           else {
    	            resourceId = R.drawable.icon_file_xls_trans;
    	           }  
    		}
    		else if (fileItem.getLocalConversionType().equals("PDF2DOC"))
    		{
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.input_file_icon_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.icon_file_docx;
    	           } 
    	           else {
    	            resourceId = R.drawable.icon_file_docx_trans;
    	           }  
    		}
    		
            else if (fileItem.getLocalConversionType().equals("PDF2TXT"))
            {
                if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
                        (fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
                        (fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)) {
                    // Uploading
                    resourceId = R.drawable.input_file_icon_trans;
                }
                else if (fileItem.getFileStatus() == FileItem.READY) {
                    resourceId = R.drawable.icon_file_txt;
                }
                else {
                    resourceId = R.drawable.icon_file_txt_trans;
                }
            }

    		else if (fileItem.getLocalConversionType().equals("DOC2PDF"))
    		{
    			
    			// For conversions into PDF the pattern flips: upload states show the source type's
    			// translucent icon, READY shows input_file_icon, and any other status shows
    			// input_file_icon_trans.
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.icon_file_docx_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.input_file_icon;
    	           } 
    	           else {
    	            resourceId = R.drawable.input_file_icon_trans;
    	           }  
    		}
    		else if (fileItem.getLocalConversionType().equals("XLS2PDF"))
    		{   			
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS)||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.icon_file_xls_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.input_file_icon;
    	           } 
    	           else {
    	            resourceId = R.drawable.input_file_icon_trans;
    	           }  
    		}
    		else if (fileItem.getLocalConversionType().equals("PPTX2PDF"))
    		{
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.icon_file_pptx_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.input_file_icon;
    	           } 
    	           else {
    	            resourceId = R.drawable.input_file_icon_trans;
    	           }  
    		}
    		else if (fileItem.getLocalConversionType().equals("JPG2PDF"))
    		{
    			// Unlike the other X2PDF branches, image-to-PDF uploads show
    			// output_1_file_icon_processing.
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.output_1_file_icon_processing;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.input_file_icon;
    	           } 
    	           else {
    	            resourceId = R.drawable.input_file_icon_trans;
    	           }  
    		}

    		else if (fileItem.getLocalConversionType().equals("PUB2PDF"))
    		{
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.icon_file_pub_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.input_file_icon;
    	           } 
    	           else {
    	            resourceId = R.drawable.input_file_icon_trans;
    	           }  
    		}

    		else if (fileItem.getLocalConversionType().equals("CC-PUB2DOC"))
    		{
    			// Publisher-to-Word shows the Publisher icon while uploading and the Word icons
    			// afterwards.
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.icon_file_pub_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.icon_file_docx;
    	           } 
    	           else {
    	            resourceId = R.drawable.icon_file_docx_trans;
    	           }  
    		}
    		else if (fileItem.getLocalConversionType().equals("XPS2PDF"))
    		{
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.icon_file_xps_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.input_file_icon;
    	           } 
    	           else {
    	            resourceId = R.drawable.input_file_icon_trans;
    	           }  
    		}
    		else if (fileItem.getLocalConversionType().equals("XPS2DOC"))
    		{
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.icon_file_xps_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.icon_file_docx;
    	           } 
    	           else {
    	            resourceId = R.drawable.icon_file_docx_trans;
    	           }  
    		}
    		else if (fileItem.getLocalConversionType().equals("XPS2XLS"))
    		{
    			
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.icon_file_xps_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.icon_file_xls;
    	           } 
    	           else {
    	            resourceId = R.drawable.icon_file_xls_trans;
    	           }  
    		}
    		else if (fileItem.getLocalConversionType().equals("XPS2PPT"))
    		{
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.icon_file_xps_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.icon_file_pptx;
    	           } 
    	           else {
    	            resourceId = R.drawable.icon_file_pptx_trans;
    	           }  
    		}
    		else if (fileItem.getLocalConversionType().equals("TXT2PDF"))
    		{
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.icon_file_txt_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.input_file_icon;
    	           } 
    	           else {
    	            resourceId = R.drawable.input_file_icon_trans;
    	           }  
    		}
    		else if (fileItem.getLocalConversionType().equals("ODT2PDF"))
    		{
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.icon_odt_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.input_file_icon;
    	           } 
    	           else {
    	            resourceId = R.drawable.input_file_icon_trans;
    	           }  
    		}
    		else if (fileItem.getLocalConversionType().equals("ODS2PDF"))
    		{
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.icon_ods_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.input_file_icon;
    	           } 
    	           else {
    	            resourceId = R.drawable.input_file_icon_trans;
    	           }  
    		}
    		else if (fileItem.getLocalConversionType().equals("ODP2PDF"))
    		{
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.icon_odp_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.input_file_icon;
    	           } 
    	           else {
    	            resourceId = R.drawable.input_file_icon_trans;
    	           }  
    		}
    		else if (fileItem.getLocalConversionType().equals("LOG2PDF"))
    		{
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.icon_log_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.input_file_icon;
    	           } 
    	           else {
    	            resourceId = R.drawable.input_file_icon_trans;
    	           }  
    		}
    		else if (fileItem.getLocalConversionType().equals("RTF2PDF"))
    		{
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.icon_rtf_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.input_file_icon;
    	           } 
    	           else {
    	            resourceId = R.drawable.input_file_icon_trans;
    	           }  
    		}
    		else if (fileItem.getLocalConversionType().equals("MHT2PDF") || (fileItem.getLocalConversionType().equals("MHTML2PDF")))
    		{
    			// Both web-archive codes share one branch, although
    			// getLocalConversionFromInputExtension returns a different code for each
    			// extension.
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.icon_mhtml_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.input_file_icon;
    	           } 
    	           else {
    	            resourceId = R.drawable.input_file_icon_trans;
    	           }  
    		}
    		else if (fileItem.getLocalConversionType().equals("BMP2PDF"))
    		{
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.icon_bmp_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.input_file_icon;
    	           } 
    	           else {
    	            resourceId = R.drawable.input_file_icon_trans;
    	           }  
    		}
    		else if (fileItem.getLocalConversionType().equals("GIF2PDF"))
    		{
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.icon_gif_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.input_file_icon;
    	           } 
    	           else {
    	            resourceId = R.drawable.input_file_icon_trans;
    	           }  
    		}
    		else if (fileItem.getLocalConversionType().equals("PNG2PDF"))
    		{
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.icon_png_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.input_file_icon;
    	           } 
    	           else {
    	            resourceId = R.drawable.input_file_icon_trans;
    	           }  
    		}
    		else if (fileItem.getLocalConversionType().equals("TIFF2PDF"))
    		{
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.icon_tiff_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.input_file_icon;
    	           } 
    	           else {
    	            resourceId = R.drawable.input_file_icon_trans;
    	           }  
    		}
    		else if (fileItem.getLocalConversionType().equals("2PDF"))
    		{
    			// A generic to-PDF code, using only the input_file drawables for every status.
    			if ((fileItem.getFileStatus() == FileItem.UPLOADING) ||
    					(fileItem.getFileStatus() == FileItem.UPLOADING_IN_PROGRESS) ||
    					(fileItem.getFileStatus() == FileItem.UPLOAD_FAILED)){
    		       	// Uploading
    	            resourceId = R.drawable.input_file_icon_trans;
    	           } 
    	           else if (fileItem.getFileStatus() == FileItem.READY){
    	            resourceId = R.drawable.input_file_icon;
    	           } 
    	           else {
    	            resourceId = R.drawable.input_file_icon_trans;
    	           }  
    		}  	
    		else if (fileItem.getLocalConversionType().equals("ZIP"))
    		{   		
    	        // ZIP items ignore status and always show the same icon.
    	        resourceId = R.drawable.icon_output_zip;	           
   		     }
    		else
    		{
    	        // Unknown codes land here.
    	        resourceId = R.drawable.icon_file_txt;
    		}
    	} else{
    		// Null codes land here, with the same icon as unknown ones.
    		resourceId = R.drawable.icon_file_txt;
    	}
    	
    	return resourceId;
    }
    
    /**
     * Picks an icon from the item's stored extension, compared case-insensitively without a
     * leading dot, as findInputFiles stores it; "DOCX" becomes "docx" and gets icon_file_docx.
     * getInputExtension must be non-null. An extension not listed keeps icon_file_txt.
     */
    public static int getIconResourceIdFromInputExtension(FileItem fileItem){
        int resourceId = R.drawable.icon_file_txt;
            // The chain is checked top to bottom and each extension appears once, so the order
            // does not change the result.
            if (fileItem.getInputExtension().toLowerCase().equals("doc") || (fileItem.getInputExtension().toLowerCase().equals("docx"))){
            	resourceId = R.drawable.icon_file_docx;
            } else if ((fileItem.getInputExtension().toLowerCase().equals("xls")) || (fileItem.getInputExtension().toLowerCase().equals("xlsx"))){
            	resourceId = R.drawable.icon_file_xls;
            } else if ((fileItem.getInputExtension().toLowerCase().equals("ppt")) || 
            		(fileItem.getInputExtension().toLowerCase().equals("pptx")) ||
            		(fileItem.getInputExtension().toLowerCase().equals("pps"))) {
            	resourceId = R.drawable.icon_file_pptx;
            } else if (fileItem.getInputExtension().toLowerCase().equals("odt")){
            	resourceId = R.drawable.icon_file_odt;
            } else if (fileItem.getInputExtension().toLowerCase().equals("odp")){
            	resourceId = R.drawable.icon_file_odp;
            } else if (fileItem.getInputExtension().toLowerCase().equals("ods")){
            	resourceId = R.drawable.icon_file_ods;
            } else if (fileItem.getInputExtension().toLowerCase().equals("txt")){
            	resourceId = R.drawable.icon_file_txt;
            } else if (fileItem.getInputExtension().toLowerCase().equals("log")){
            	resourceId = R.drawable.icon_file_log;
            } else if (fileItem.getInputExtension().toLowerCase().equals("rtf")){
            	resourceId = R.drawable.icon_file_rtf;
            } else if (fileItem.getInputExtension().toLowerCase().equals("mht")){
            	resourceId = R.drawable.icon_file_mht;
            } else if (fileItem.getInputExtension().toLowerCase().equals("mhtml")){
            	resourceId = R.drawable.icon_file_mhtml;
            } else if (fileItem.getInputExtension().toLowerCase().equals("pub")){
            	resourceId = R.drawable.icon_file_pub;
            } else if (fileItem.getInputExtension().toLowerCase().equals("xps")){
            	resourceId = R.drawable.icon_file_xps;
            } else if (fileItem.getInputExtension().toLowerCase().equals("bmp")){
            	resourceId = R.drawable.icon_file_bmp;
            } else if (fileItem.getInputExtension().toLowerCase().equals("jpg") || (fileItem.getInputExtension().toLowerCase().equals("jpeg"))){
            	// JPEG inputs use output_1_file_icon rather than a dedicated input icon.
            	resourceId = R.drawable.output_1_file_icon;
            } else if (fileItem.getInputExtension().toLowerCase().equals("gif")){
            	resourceId = R.drawable.icon_file_gif;
            } else if (fileItem.getInputExtension().toLowerCase().equals("png")) {
            	resourceId = R.drawable.icon_file_png;
            } else if (fileItem.getInputExtension().toLowerCase().equals("tiff") || (fileItem.getInputExtension().toLowerCase().equals("tif"))) {
            	resourceId = R.drawable.icon_file_tiff;
            } else if (fileItem.getInputExtension().toLowerCase().equals("pdf")) {
            	// PDF is the only extension here that findInputFiles accepts but the conversion
            	// helpers below do not list; it gets input_file_icon.
            	resourceId = R.drawable.input_file_icon;
            }
            
            return resourceId;
    }
   
    /**
     * Same table as getIconResourceIdFromInputExtension but for a bare extension string; the two
     * must be kept in step. The string must be non-null and without a leading dot, since ".docx"
     * matches nothing and falls back to icon_file_txt.
     */
    public static int getIconResourceIdFromInputExtensionOnly(String extension){
        int resourceId = R.drawable.icon_file_txt;
            if (extension.toLowerCase().equals("doc") || (extension.toLowerCase().equals("docx"))){
            	resourceId = R.drawable.icon_file_docx;
            } else if ((extension.toLowerCase().equals("xls")) || (extension.toLowerCase().toLowerCase().equals("xlsx"))){
            	resourceId = R.drawable.icon_file_xls;
            } else if ((extension.toLowerCase().equals("ppt")) || 
            		(extension.toLowerCase().equals("pptx")) ||
            		(extension.toLowerCase().equals("pps"))) {
            	resourceId = R.drawable.icon_file_pptx;
            } else if (extension.toLowerCase().equals("odt")){
            	resourceId = R.drawable.icon_file_odt;
            } else if (extension.toLowerCase().equals("odp")){
            	resourceId = R.drawable.icon_file_odp;
            } else if (extension.toLowerCase().equals("ods")){
            	resourceId = R.drawable.icon_file_ods;
            } else if (extension.toLowerCase().equals("txt")){
            	resourceId = R.drawable.icon_file_txt;
            } else if (extension.toLowerCase().equals("log")){
            	resourceId = R.drawable.icon_file_log;
            } else if (extension.toLowerCase().equals("rtf")){
            	resourceId = R.drawable.icon_file_rtf;
            } else if (extension.toLowerCase().equals("mht")){
            	resourceId = R.drawable.icon_file_mht;
            } else if (extension.toLowerCase().equals("mhtml")){
            	resourceId = R.drawable.icon_file_mhtml;
            } else if (extension.toLowerCase().equals("pub")){
            	resourceId = R.drawable.icon_file_pub;
            } else if (extension.toLowerCase().equals("xps")){
            	resourceId = R.drawable.icon_file_xps;
            } else if (extension.toLowerCase().equals("bmp")){
            	resourceId = R.drawable.icon_file_bmp;
            } else if (extension.toLowerCase().equals("jpg") || (extension.toLowerCase().equals("jpeg"))){
            	resourceId = R.drawable.output_1_file_icon;
            } else if (extension.toLowerCase().equals("gif")){
            	resourceId = R.drawable.icon_file_gif;
            } else if (extension.toLowerCase().equals("png")) {
            	resourceId = R.drawable.icon_file_png;
            } else if (extension.toLowerCase().equals("tiff") || (extension.toLowerCase().equals("tif"))) {
            	resourceId = R.drawable.icon_file_tiff;
            } else if (extension.toLowerCase().equals("pdf")) {
            	resourceId = R.drawable.input_file_icon;
            }
            
            return resourceId;
    }
 
   /**
    * Returns the localized name of the to-PDF conversion for the item's extension, compared
    * case-insensitively. Any extension not listed, including "pdf", gets the same label as text
    * files, so the label alone cannot tell an unsupported type apart from a text file.
    */
   public static String getConversionNameFromInputExtension(FileItem fileItem, Context context){
    	 String result = "";
    	
         if ((fileItem.getInputExtension().toLowerCase().equals("doc")) || (fileItem.getInputExtension().toLowerCase().equals("docx"))){
         	result = context.getString(R.string.doc_to_pdf); 
         } else if ((fileItem.getInputExtension().toLowerCase().equals("xls")) || (fileItem.getInputExtension().toLowerCase().equals("xlsx"))){
         	result = context.getString(R.string.xls_to_pdf);   
         } else if ((fileItem.getInputExtension().toLowerCase().equals("ppt")) || (fileItem.getInputExtension().toLowerCase().equals("pptx")) ||
        		 (fileItem.getInputExtension().toLowerCase().equals("pps"))) {
         	result = context.getString(R.string.ppt_to_pdf);   
         } else if (fileItem.getInputExtension().toLowerCase().equals("odt")){
           	result = context.getString(R.string.writer_to_pdf);   
         } else if (fileItem.getInputExtension().toLowerCase().equals("odp")){
           	result = context.getString(R.string.impress_to_pdf);   
         } else if (fileItem.getInputExtension().toLowerCase().equals("ods")){
           	result = context.getString(R.string.calc_to_pdf);   
         } else if (fileItem.getInputExtension().toLowerCase().equals("txt")){
         	result = context.getString(R.string.text_to_pdf);   
         } else if (fileItem.getInputExtension().toLowerCase().equals("log")){
           	result = context.getString(R.string.log_to_pdf);   
         } else if (fileItem.getInputExtension().toLowerCase().equals("rtf")){
         	result = context.getString(R.string.rtf_to_pdf);   
         } else if (fileItem.getInputExtension().toLowerCase().equals("mht")){
         	result = context.getString(R.string.mth_to_pdf);   
         } else if (fileItem.getInputExtension().toLowerCase().equals("mhtml")){
           	result = context.getString(R.string.mthml_to_pdf);   
         } else if (fileItem.getInputExtension().toLowerCase().equals("pub")){
           	result = context.getString(R.string.pub_to_pdf);   
         } else if (fileItem.getInputExtension().toLowerCase().equals("xps")){
           	result = context.getString(R.string.xps_to_pdf);   
         } else if (fileItem.getInputExtension().toLowerCase().equals("bmp")){
         	result = context.getString(R.string.bmp_to_pdf);   
         } else if (fileItem.getInputExtension().toLowerCase().equals("jpg") || (fileItem.getInputExtension().toLowerCase().equals("jpeg"))){
         	result = context.getString(R.string.jpg_to_pdf);   
         } else if (fileItem.getInputExtension().toLowerCase().equals("gif")){
         	result = context.getString(R.string.gif_to_pdf);   
         } else if (fileItem.getInputExtension().toLowerCase().equals("png")) {
         	result = context.getString(R.string.png_to_pdf);   
         } else if (fileItem.getInputExtension().toLowerCase().equals("tiff") || (fileItem.getInputExtension().toLowerCase().equals("tif"))) {
         	result = context.getString(R.string.tiff_to_pdf);   
         }  else
         {
        	 // Same resource as the "txt" branch.
        	 result = context.getString(R.string.text_to_pdf);
         }

          return result;
   }
   
   /**
    * Maps the item's extension to the local conversion code that getIconResourceId branches on.
    * Upper- and lowercase extensions give the same code, and getInputExtension must be non-null.
    */
   public static String getLocalConversionFromInputExtension(FileItem fileItem){
  	 String result = "";
  	
       if ((fileItem.getInputExtension().toLowerCase().equals("doc")) || (fileItem.getInputExtension().toLowerCase().equals("docx"))){
        	result = "DOC2PDF"; 
       } else if ((fileItem.getInputExtension().toLowerCase().equals("xls")) || (fileItem.getInputExtension().toLowerCase().equals("xlsx"))){
        	result = "XLS2PDF";   
       } else if ((fileItem.getInputExtension().toLowerCase().equals("ppt")) || (fileItem.getInputExtension().toLowerCase().equals("pptx")) ||
       		(fileItem.getInputExtension().toLowerCase().equals("pps"))) {
        	// ppt, pptx and pps all map to one code, so their items share icons afterwards.
        	result = "PPTX2PDF";   
       } else if (fileItem.getInputExtension().toLowerCase().equals("odt")){
          	result = "ODT2PDF";   
       } else if (fileItem.getInputExtension().toLowerCase().equals("odp")){
          	result = "ODP2PDF";   
       } else if (fileItem.getInputExtension().toLowerCase().equals("ods")){
          	result = "ODS2PDF";   
       } else if (fileItem.getInputExtension().toLowerCase().equals("txt")){
        	result = "TXT2PDF";   
       } else if (fileItem.getInputExtension().toLowerCase().equals("log")){
          	result = "LOG2PDF";   
       } else if (fileItem.getInputExtension().toLowerCase().equals("rtf")){
        	result = "RTF2PDF";   
       } else if (fileItem.getInputExtension().toLowerCase().equals("mht")){
        	// mht and mhtml get separate codes here, although getIconResourceId handles both in
        	// one branch.
        	result = "MHT2PDF";   
       } else if (fileItem.getInputExtension().toLowerCase().equals("mhtml")){
          	result = "MHTML2PDF";   
       } else if (fileItem.getInputExtension().toLowerCase().equals("pub")){
          	result = "PUB2PDF";   
       } else if (fileItem.getInputExtension().toLowerCase().equals("xps")){
          	result = "XPS2PDF";   
       } else if (fileItem.getInputExtension().toLowerCase().equals("bmp")){
        	result = "BMP2PDF";   
       } else if (fileItem.getInputExtension().toLowerCase().equals("jpg") || (fileItem.getInputExtension().toLowerCase().equals("jpeg"))){
        	result = "JPG2PDF";   
       } else if (fileItem.getInputExtension().toLowerCase().equals("gif")){
        	result = "GIF2PDF";   
       } else if (fileItem.getInputExtension().toLowerCase().equals("png")) {
        	result = "PNG2PDF";   
       } else if (fileItem.getInputExtension().toLowerCase().equals("tiff") || (fileItem.getInputExtension().toLowerCase().equals("tif"))) {
        	result = "TIFF2PDF";   
       }  else
       {
      	 // Unlisted extensions, including "pdf", fall back to the text conversion code, matching
      	 // the label fallback in getConversionNameFromInputExtension.
      	 result = "TXT2PDF";
       }

        return result;
    }
    
    /**
     * Chooses the toast shown after a purchase by product ID; SKUItem must be non-null.
     */
    public static String getPurchaseToastTextFromSKU(String SKUItem, Context context)
    {
    	String toastText = "";
    	
		// Only this exact ID gets the pdf_to_word_purchase text; every other ID, including an
		// unrecognized one, gets the all-conversions text.
		if (SKUItem.equals("com.cyvetix.publishertopdf.lifetime"))
		{		  
			toastText = context.getString(R.string.pdf_to_word_purchase);
		}
		else
		{
			toastText = context.getString(R.string.all_conversinos_purchase);
		}	
    	
    	return toastText;	
    }

}
