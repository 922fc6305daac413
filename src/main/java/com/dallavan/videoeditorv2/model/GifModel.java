/*
 * Holds one GIF file and lets it pass between screens as a Parcelable. The public constructor sets
 * only id, name and path, so size and date come from their setters. The Parcel constructor reads
 * the fields in exactly the order writeToParcel writes them.
 */
package com.dallavan.videoeditorv2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A GIF file. The modification date is in milliseconds as a String and is what getDate returns.
 */
public class GifModel extends AbsModel implements Parcelable {

    public GifModel(String id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;
    }

    /**
     * A Parcel carries no field names, so each read must match writeToParcel's order field by
     * field.
     */
    protected GifModel(Parcel in) {
        id = in.readString();
        name = in.readString();
        path = in.readString();
        size = in.readLong();
        date = in.readString();
        // The selection flag travels as one byte, 1 for selected and 0 otherwise.
        selected = in.readByte() != 0;
    }

    public static final Creator<GifModel> CREATOR = new Creator<GifModel>() {
        @Override
        public GifModel createFromParcel(Parcel in) {
            return new GifModel(in);
        }

        @Override
        public GifModel[] newArray(int size) {
            return new GifModel[size];
        }
    };

    public void setSize(long size) {
        this.size = size;
    }

    public void setDateModified(String dateModified) {
        this.date = dateModified;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeLong(size);
        dest.writeString(date);
        dest.writeByte((byte) (selected ? 1 : 0));
    }
}
