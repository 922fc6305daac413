// Stands in for the device's media store (Android's MediaProvider, authority "media"): one SQLite "files" table,
// as on a device, seen through MediaStore's files, images, audio and video URIs (with or without a row id).
package com.dallavan.videoeditorv2.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    /** The kinds are MediaStore.Files.FileColumns.MEDIA_TYPE_* (0 none, 1 image, 2 audio, 3 video); ONE + kind is a single row. */
    static final int FILES = 0, IMAGES = 1, AUDIO = 2, VIDEO = 3, ONE = 10;
    private static final String[] PATHS = {"file", "images/media", "audio/media", "video/media"};
    private static final String[] MIME_PREFIXES = {"application/", "image/", "audio/", "video/"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int kind = FILES; kind <= VIDEO; kind++) {
            MATCHER.addURI("media", "*/" + PATHS[kind], kind);
            MATCHER.addURI("media", "*/" + PATHS[kind] + "/#", ONE + kind);
        }
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null database name makes SQLiteOpenHelper keep the files table in memory, so its rows
        // last only as long as this provider object, unlike the device's media store, which keeps
        // its rows in a database on disk.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER, _data TEXT,"
                        + " title TEXT, _display_name TEXT, mime_type TEXT, _size INTEGER, duration INTEGER,"
                        + " width INTEGER, height INTEGER, date_added INTEGER, date_modified INTEGER,"
                        + " artist TEXT, album TEXT, album_id INTEGER, is_ringtone INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("files", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    /** Like the device's scanner, a row whose file exists gets the file's name, type, dates, size and measures when not given. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int kind = code(uri) % ONE;
        ContentValues row = new ContentValues(values);
        String path = row.getAsString("_data");
        if (path != null && new File(path).isFile()) {
            File file = new File(path);
            String name = file.getName();
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
            String mime = URLConnection.guessContentTypeFromName(name);
            fill(row, "title", name.substring(0, name.length() - (ext.isEmpty() ? 0 : ext.length() + 1)));
            fill(row, "_display_name", name);
            fill(row, "mime_type", mime != null ? mime : MIME_PREFIXES[kind] + ext);
            fill(row, "date_modified", file.lastModified() / 1000);
            scan(row);
        }
        fill(row, "date_added", System.currentTimeMillis() / 1000);
        if (kind != FILES) {
            row.put("media_type", kind);
        }
        long id = db.insert("files", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues(values);
        String path = row.getAsString("_data");
        if (path != null && new File(path).isFile()) {
            scan(row);
        }
        return db.update("files", row, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", where(uri, selection), selectionArgs);
    }

    /** A single row's mime type (what RingtoneManager checks); null for a table. */
    @Override
    public String getType(Uri uri) {
        // A table URI gets null here, where the device's media provider answers a table URI such
        // as the images one with a vnd.android.cursor.dir type.
        if (code(uri) < ONE) {
            return null;
        }
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A single row's file, opened in the given mode. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        if (code(uri) >= ONE) {
            try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
                path = c.moveToFirst() ? c.getString(0) : null;
            }
        }
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /** Measures the row's file (registering it with the decoders) and fills size, duration, width and height when not given. */
    private static void scan(ContentValues row) {
        String path = row.getAsString("_data");
        long[] measured = Device.register(path);
        fill(row, "_size", new File(path).length());
        if (measured[0] > 0) {
            fill(row, "duration", measured[0]);
        }
        if (measured[1] > 0) {
            fill(row, "width", measured[1]);
            fill(row, "height", measured[2]);
        }
    }

    private static void fill(ContentValues row, String key, Object value) {
        if (row.get(key) == null) {
            row.put(key, String.valueOf(value));
        }
    }

    private static int code(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /** The caller's selection, narrowed to the URI's kind and row. */
    private static String where(Uri uri, String selection) {
        int code = code(uri);
        List<String> parts = new ArrayList<>();
        if (code % ONE != FILES) {
            parts.add("media_type = " + (code % ONE));
        }
        if (code >= ONE) {
            parts.add("_id = " + ContentUris.parseId(uri));
        }
        if (!TextUtils.isEmpty(selection)) {
            parts.add("(" + selection + ")");
        }
        return parts.isEmpty() ? null : TextUtils.join(" AND ", parts);
    }
}
