package com.dallavan.videoeditorv2.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.dallavan.videoeditorv2.model.AbsModel;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Records saved, deleted and renamed files in the media store through the ContentResolver, in the
 * video, audio or image table.
 */
public class MediaScanner {
    /**
     * Lowercased with the dot, as getExtension returns it. Any other extension goes to the video
     * table.
     */
    private static final List<String> AUDIO = Arrays.asList(".mp3", ".wav", ".m4a", ".aac", ".ogg", ".flac");
    private static final List<String> IMAGES = Arrays.asList(".gif", ".jpg", ".jpeg", ".png");

    /**
     * A file that exists gets its row added or updated, in the table its extension belongs to, with
     * its name less the extension as title; the rows of a file that no longer exists are removed.
     */
    public static void scanFile(Context context, String path) {
        File file = new File(path);
        // For a missing file, its rows are removed from all three tables.
        if (!file.exists()) {
            FileUtils.removeFromMediaStore(context, path);
            return;
        }
        String name = file.getName();
        String ext = FileUtils.getExtension(name);
        // The title keeps the name's case; only the lookup extension is lowercased. "Clip.MP4" →
        // title "Clip", ext ".mp4".
        String title = name.substring(0, name.length() - ext.length());
        ext = ext.toLowerCase(Locale.US);
        // Every image extension goes here, not only ".gif".
        if (IMAGES.contains(ext)) {
            scanGif(context, path, title);
        } else if (AUDIO.contains(ext)) {
            scanAudio(context, path, title);
        } else {
            scanVideo(context, path, title);
        }
    }

    public static void scanVideo(Context context, String path, String name) {
        save(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path, name, "video/");
    }

    public static void scanAudio(Context context, String path, String name) {
        save(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, path, name, "audio/");
    }

    public static void scanGif(Context context, String path, String name) {
        save(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path, name, "image/");
    }

    /**
     * Moves the file to the new path and, when that worked, gives the model's row the new name
     * and path. Returns whether the file moved.
     */
    public static boolean rename(String newName, String ext, AbsModel model, Context context, String newPath) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, newName);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, newName + ext);
        values.put(MediaStore.MediaColumns.DATA, newPath);
        // The row is matched by the old path, in the table picked from the old extension. If no
        // row matches, nothing is updated and this still returns true.
        if (!new File(model.getPath()).renameTo(new File(newPath))) {
            return false;
        }
        context.getContentResolver().update(uriOf(model.getPath()), values,
                MediaStore.MediaColumns.DATA + " = ?", new String[]{model.getPath()});
        return true;
    }

    private static void save(Context context, Uri uri, String path, String name, String mimePrefix) {
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        // Example: "clip.MP4" with "video/" → "video/mp4"; "song.mp3" → "audio/mp3".
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimePrefix + FileUtils.getExtension(path).replace(".", "").toLowerCase(Locale.US));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // In seconds, as getVideoList expects when it multiplies by 1000.
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        if (!mimePrefix.equals("image/")) {
            values.put(MediaStore.Video.Media.DURATION, FileUtils.getMediaDuration(path));
        }
        ContentResolver resolver = context.getContentResolver();
        // Update first, so scanning a file again does not add a second row. DATE_ADDED is set only
        // on insert and keeps the time of the first scan.
        if (resolver.update(uri, values, MediaStore.MediaColumns.DATA + " = ?", new String[]{path}) == 0) {
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            resolver.insert(uri, values);
        }
    }

    /**
     * Uses the same extension rules as scanFile.
     */
    private static Uri uriOf(String path) {
        String ext = FileUtils.getExtension(path).toLowerCase(Locale.US);
        if (IMAGES.contains(ext)) {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (AUDIO.contains(ext)) {
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }
}
