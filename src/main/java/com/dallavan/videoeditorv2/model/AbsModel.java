package com.dallavan.videoeditorv2.model;

/**
 * What the video, audio and GIF models share: an id, a name (shown as the title), a path, a size
 * in bytes, a date in milliseconds kept as a String, and a selection flag for the lists.
 */
public abstract class AbsModel {
    protected String id;
    protected String name;
    protected String path;
    protected long size;
    /**
     * Holds milliseconds as a String, so compare it as a number, not as text.
     */
    protected String date;
    protected boolean selected;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The title is the same field as the name, so renaming changes both.
     */
    public String getTitle() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public String getDate() {
        return date;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
