/*
 * Plain holder for one file-listing entry: date, name, type, size and path are free strings with
 * no checks, and the directoryHeader flag is false until setDirectoryHeader changes it.
 */
package com.cyvetix.publishertopdf.model;

/**
 * Holds the metadata of a single file entry
 */
public class FileEntry {

    /**
     * All string values stay null until their setters run.
     */
    private String date;
    private String name;
    private String type;
    private String size;
    private String path;
    private boolean directoryHeader;

    public void setDirectoryHeader(boolean directoryHeader) { this.directoryHeader = directoryHeader; }

    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getSize() {
        return size;
    }

    public boolean isDirectoryHeader() {
        return directoryHeader;
    }

    public String getPath() {
        return path;
    }

    public void setDate(String date) { this.date = date; }

    public void setName(String name) { this.name = name; }

    public void setType(String type) {this.type = type;}

    public void setSize(String size) { this.size = size; }

    public void setPath(String path) { this.path = path; }

}
