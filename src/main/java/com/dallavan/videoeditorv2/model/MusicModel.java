package com.dallavan.videoeditorv2.model;

/**
 * An audio file. The duration is in milliseconds; the modification date is in milliseconds as a
 * String and is also what getDate returns. The bitrate is in kb/s, as a String.
 */
public class MusicModel extends AbsModel {
    private long duration;
    private String bitrate;

    /**
     * size stays 0, and the date and bitrate stay null, until their setters are called.
     */
    public MusicModel(String id, String name, String path, long duration) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * This reads the same field as getDate.
     */
    public String getDateModified() {
        return date;
    }

    public void setDateModified(String dateModified) {
        this.date = dateModified;
    }

    public String getBitrate() {
        return bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }
}
