/*
 * Holds one entry for a file chooser list: a flag for directory entries, a directory path, and a
 * file's name, date, size and input extension. Date and size are kept as strings, and every setter
 * stores its value as given, with no parsing or checks.
 */
package com.cyvetix.publishertopdf;

public class FileChooserItem {
    /**
     * Setting this does not clear or change the other fields; readers decide which fields apply
     * from the flag.
     */
    private boolean mShowAsDirectory;
    private String mDirectoryPath;
    private String mFilename;
    private String mFileDate;
    private String mSize;
    private String mInputExtension;

    public boolean isShowAsDirectory() {
        return mShowAsDirectory;
    }

    public void setShowAsDirectory(boolean showAsDirectory) {
        mShowAsDirectory = showAsDirectory;
    }

    public String getDirectoryPath() {
        return mDirectoryPath;
    }

    public void setDirectoryPath(String directoryPath) {
        this.mDirectoryPath = directoryPath;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String filename) {
        this.mFilename = filename;
    }

    public String getFileDate() {
        return mFileDate;
    }

    public void setFileDate(String fileDate) {
        this.mFileDate = fileDate;
    }

    public String getSize() {
        return mSize;
    }

    public void setSize(String size) {
        this.mSize = size;
    }

    public String getInputExtension() {
        return mInputExtension;
    }

    public void setInputExtension(String inputExtension) {
        this.mInputExtension = inputExtension;
    }
}
