/*
 * Reads and renames songs through the device's MediaStore audio table, sharing one lazily created
 * instance. getAudioList returns the audio rows longer than one second whose path avoids three
 * excluded extensions, sorted by title; searchAudio instead keeps rows whose path contains a given
 * substring, lets the caller pick one of four orders, and also fills in size and a millisecond
 * modification time. renameAudio moves the file on disk and then rewrites the matching row, so the
 * two stay in step. Each method opens its own cursor and closes it before returning.
 */
package com.dallavan.videoeditorv2.repository;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.dallavan.videoeditorv2.utils.Logger;
import com.dallavan.videoeditorv2.utils.toast.ToastUtils;
import com.dallavan.videoeditorv2.model.AbsModel;
import com.dallavan.videoeditorv2.model.MusicModel;
import com.editor.video.vishimi.std.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioRepository {
    private static AudioRepository instance = null;

    /**
     * Created on first call; synchronized so two threads calling at once still get the same
     * instance.
     */
    public static synchronized AudioRepository getInstance() {
        if (instance == null) {
            instance = new AudioRepository();
        }
        return instance;
    }

    /**
     * Renames a song in two steps. First it moves the file on disk. Then, only if that worked, it
     * updates the MediaStore row whose DATA equals the song's old path to the new title and path.
     * Returns whether the song was renamed.
     */
    public boolean renameAudio(String audioName, String extension, AbsModel song, Context context, String path) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + " = ?", new String[]{song.getPath()}, null);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, audioName);
        values.put(MediaStore.Audio.Media.DATA, path);
        // f keeps the old path throughout, so after a successful move f.exists() is false, which
        // the catch relies on to tell whether the file needs moving back.
        File f = new File(song.getPath());
        boolean renamed = false;
        try {
            // A move that fails leaves the row as it was and shows the failure toast.
            boolean moved = f.renameTo(new File(path));
            Log.e("xxx ", " frename    " + moved);
            if (!moved) {
                throw new IOException("Can not rename " + f);
            }
            // The row is matched by exact absolute path. A result of 0 matched rows still shows
            // the success toast, since the file itself was renamed.
            int result = cr.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                    MediaStore.Audio.Media.DATA + " = ?", new String[]{f.getAbsolutePath()});
            ToastUtils.makeText(context, context.getString(R.string.success_rename), ToastUtils.LENGTH_SHORT_FLAG,
                    1).show();
            Logger.log("xxxx      ______" + result + "______" + path);
            renamed = true;
        } catch (Exception e) {
            // An update that threw after the move puts the file back, so file and row still agree.
            if (!f.exists()) {
                new File(path).renameTo(f);
            }
            ToastUtils.makeText(context, context.getString(R.string.fail_rename), ToastUtils.LENGTH_SHORT_FLAG,
                    3).show();
        }
        if (c != null) {
            c.close();
        }
        // True only when the move succeeded and the update did not throw; a failed move or a
        // thrown update returns false after the failure toast.
        return renamed;
    }

    /**
     * Results come back ordered by title ascending, as the query's sort clause asks; a null cursor
     * from the provider yields an empty list.
     */
    public List<MusicModel> getAudioList(Context context) {
        List<MusicModel> musicList = new ArrayList<>();

        Uri MEDIA_PATH = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Images.Media.DATE_MODIFIED
        };

        Cursor cursor = context.getContentResolver().query(
                MEDIA_PATH,
                projection,
                null,
                null,
                MediaStore.Audio.Media.TITLE + " ASC");
        if (cursor != null) {
            // moveToNext on a fresh cursor lands on the first row, so an empty result skips the
            // loop entirely.
            if (cursor.moveToNext()) {
                do {
                    // Columns are looked up by name on every row; the projection above makes sure
                    // each one is present.
                    String ID = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    String duration = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    int albumID = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    String modified = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));

                    Uri musicUri = ContentUris.withAppendedId(sArtworkUri, albumID);
                    String albumUri = musicUri.toString();

                    // DURATION is in milliseconds, so the 1000 threshold drops anything up to one
                    // second; for example a value of "800" is skipped and "1500" is kept. A
                    // non-numeric duration throws NumberFormatException and only that row is
                    // skipped.
                    if (duration != null) {
                        long durationMax = 1000;
                        try {
                            if ((Long.parseLong(duration) > durationMax)
                                    && filePath != null
                                    && !filePath.contains(".flac")
                                    && !filePath.contains(".ac3")
                                    && !filePath.contains(".ape")) {
                                // The duration string is parsed a second time here, and the model
                                // stores it as a long.
                                musicList.add(new MusicModel(ID, name, filePath, Long.parseLong(duration)));
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
                while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return musicList;
    }

    /**
     * sortBy picks the order: 0 title ascending, 1 title descending, 2 date added oldest first, 3
     * newest first; any other value falls back to the title default set above. paths is a plain
     * substring test on each file path.
     */
    public List<MusicModel> searchAudio(Context context, String paths, int sortBy) {
        String sort = MediaStore.Audio.Media.TITLE;
        switch (sortBy) {
            case 0:
                sort = MediaStore.Audio.Media.TITLE;
                break;
            case 1:
                sort = MediaStore.Audio.Media.TITLE + " DESC";
                break;
            case 2:
                sort = MediaStore.Audio.Media.DATE_ADDED + " ASC";
                break;
            case 3:
                sort = MediaStore.Audio.Media.DATE_ADDED + " DESC";
                break;
        }
        List<MusicModel> musicList = new ArrayList<>();

        Uri MEDIA_PATH = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Audio.AudioColumns.SIZE
        };

        Cursor cursor = context.getContentResolver().query(
                MEDIA_PATH,
                projection,
                null,
                null,
                sort);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                do {
                    // SIZE is in this projection so each model can carry its byte size.
                    long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE));
                    String ID = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    String duration = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    int albumID = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    String modified = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));

                    Uri musicUri = ContentUris.withAppendedId(sArtworkUri, albumID);
                    String albumUri = musicUri.toString();
                    Logger.log("audioo       " + filePath);
                    // The path filter runs in Java after the whole table is read, not in the
                    // query's selection.
                    if (filePath != null && filePath.contains(paths)) {
                        try {
                            // Long.parseLong also throws NumberFormatException for a null
                            // duration, so such rows are dropped by the catch below rather than
                            // added.
                            MusicModel musicModel = new MusicModel(ID, name, filePath, Long.parseLong(duration));
                            // pad a seconds timestamp to milliseconds
                            if (modified.length() < 13) {
                                modified = modified + "000";
                            }
                            // The padded string is stored unparsed, so consumers read a 13-digit
                            // millisecond value as text.
                            musicModel.setDateModified(modified);
                            musicModel.setSize(size);
                            musicList.add(musicModel);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
                while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return musicList;
    }
}
