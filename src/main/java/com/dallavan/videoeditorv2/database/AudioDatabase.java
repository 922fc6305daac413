/*
 * Keeps one helper, built on the application context, that every caller shares. insert stamps the
 * row's date itself. The three list readers each run query(type) and map cursor columns by their
 * index in COLUMNS onto a model. delete and update address a row by its id. A version change in
 * onUpgrade drops the table, so the stored rows do not survive it.
 */
package com.dallavan.videoeditorv2.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dallavan.videoeditorv2.model.GifModel;
import com.dallavan.videoeditorv2.model.MusicModel;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.dallavan.videoeditorv2.utils.AppPreferences;

import java.util.ArrayList;

/**
 * The files this app saved, in one table: type 0 video, 1 audio, 2 GIF. Each row's date is the
 * time of its insert in milliseconds. The lists come in the order of the "current_sort_order"
 * preference: 0 name A-Z, 1 name Z-A, 2 date ascending, 3 date descending (the default).
 */
public class AudioDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "saved_files.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "saved_file";
    /**
     * The readers use these positions: 0 id, 1 name, 2 path, 3 duration, 4 size, 7 bitrate, 8
     * date. Reordering this array breaks that mapping.
     */
    private static final String[] COLUMNS = {"id", "name", "path", "duration", "size", "type", "resolution", "bitrate", "date"};
    /**
     * Indexed by the "current_sort_order" preference; a stored value outside 0-3 throws
     * ArrayIndexOutOfBoundsException in query.
     */
    private static final String[] ORDERS = {"name ASC", "name DESC", "date ASC", "date DESC"};
    private static AudioDatabase instance;

    private AudioDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * synchronized so two threads cannot each create an instance; the application context keeps
     * the helper from holding an Activity alive.
     */
    public static synchronized AudioDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AudioDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT, "
                + "duration INTEGER, size TEXT, type INTEGER, resolution TEXT, bitrate TEXT, date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every saved row is lost when DATABASE_VERSION is raised.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Returns the new row's id.
     */
    public long insert(String name, String path, long duration, String size, int type, String resolution, String bitrate) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("path", path);
        values.put("duration", duration);
        values.put("size", size);
        values.put("type", type);
        values.put("resolution", resolution);
        values.put("bitrate", bitrate);
        // Callers cannot supply the date; it is always the time of this insert.
        values.put("date", System.currentTimeMillis());
        // SQLiteDatabase.insert returns -1 when the row could not be written.
        return getWritableDatabase().insert(TABLE, null, values);
    }

    public void delete(int id) {
        // The id is bound as an argument; an id with no row deletes nothing.
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Only path and name change; type, size, date and the other columns keep their values.
     */
    public void update(String path, String name, int id) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("name", name);
        getWritableDatabase().update(TABLE, values, "id = ?", new String[]{String.valueOf(id)});
    }

    public ArrayList<VideoModel> getAll() {
        ArrayList<VideoModel> videos = new ArrayList<>();
        Cursor cursor = query(0);
        while (cursor.moveToNext()) {
            // Size is a TEXT column parsed to long, so a non-numeric size throws here. Duration
            // and date are read as longs and turned back into strings; for example, a size of
            // "1048576" becomes 1048576L.
            videos.add(new VideoModel(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    String.valueOf(cursor.getLong(3)), Long.parseLong(cursor.getString(4)), String.valueOf(cursor.getLong(8))));
        }
        cursor.close();
        return videos;
    }

    public ArrayList<MusicModel> getAllAudios() {
        ArrayList<MusicModel> audios = new ArrayList<>();
        Cursor cursor = query(1);
        while (cursor.moveToNext()) {
            // MusicModel takes its duration as a long, while VideoModel takes it as a string.
            MusicModel music = new MusicModel(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3));
            music.setSize(Long.parseLong(cursor.getString(4)));
            music.setBitrate(cursor.getString(7));
            music.setDateModified(String.valueOf(cursor.getLong(8)));
            audios.add(music);
        }
        cursor.close();
        return audios;
    }

    public ArrayList<GifModel> getAllGifs() {
        ArrayList<GifModel> gifs = new ArrayList<>();
        Cursor cursor = query(2);
        while (cursor.moveToNext()) {
            GifModel gif = new GifModel(cursor.getString(0), cursor.getString(1), cursor.getString(2));
            gif.setSize(Long.parseLong(cursor.getString(4)));
            gif.setDateModified(String.valueOf(cursor.getLong(8)));
            gifs.add(gif);
        }
        cursor.close();
        return gifs;
    }

    // The rows of one type, with the COLUMNS in their order
    private Cursor query(int type) {
        // Falls back to 3, newest first, when the preference is unset.
        int sortOrder = AppPreferences.getInstance().get("current_sort_order", Integer.class, 3);
        return getReadableDatabase().query(TABLE, COLUMNS, "type = ?", new String[]{String.valueOf(type)},
                null, null, ORDERS[sortOrder]);
    }
}
