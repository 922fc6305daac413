package com.dallavan.videoeditorv2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video file. The duration is in milliseconds and the date in milliseconds, both as Strings.
 * setChecked and isChecked use the same flag as setSelected and isSelected.
 */
public class VideoModel extends AbsModel implements Parcelable {
    /**
     * SpeedFragment parses this with Long.parseLong, so it must hold whole milliseconds as digits
     * only.
     */
    private String duration;

    public VideoModel(String id, String name, String path, String duration, long size, String date) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.duration = duration;
        this.size = size;
        this.date = date;
    }

    /**
     * Fields must be read in the order writeToParcel writes them. A change to one needs the same
     * change to the other.
     */
    protected VideoModel(Parcel in) {
        id = in.readString();
        name = in.readString();
        path = in.readString();
        duration = in.readString();
        size = in.readLong();
        date = in.readString();
        selected = in.readByte() != 0;
    }

    public static final Creator<VideoModel> CREATOR = new Creator<VideoModel>() {
        @Override
        public VideoModel createFromParcel(Parcel in) {
            return new VideoModel(in);
        }

        @Override
        public VideoModel[] newArray(int size) {
            return new VideoModel[size];
        }
    };

    public String getDuration() {
        return duration;
    }

    public boolean isChecked() {
        return selected;
    }

    public void setChecked(boolean checked) {
        selected = checked;
    }

    /**
     * The value sent in an Intent extra to name this video: its id.
     */
    public String toExtra() {
        // A receiver has to look the video up by this id, since no other field is sent.
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(duration);
        dest.writeLong(size);
        dest.writeString(date);
        dest.writeByte((byte) (selected ? 1 : 0));
    }
}
