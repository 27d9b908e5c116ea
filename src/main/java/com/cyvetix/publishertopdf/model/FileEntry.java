package com.cyvetix.publishertopdf.model;

/**
 * Holds the metadata of a single file entry
 */
public class FileEntry {

    private String title;
    private String name;
    private String type;
    private String status;
    private String path;
    private boolean selected;

    public void setSelected(boolean selected) { this.selected = selected; }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public boolean getSelected() {
        return selected;
    }

    public String getPath() {
        return path;
    }

    public void setTitle(String title) { this.title = title; }

    public void setName(String name) { this.name = name; }

    public void setType(String type) {this.type = type;}

    public void setStatus(String status) { this.status = status; }

    public void setPath(String path) { this.path = path; }

}
