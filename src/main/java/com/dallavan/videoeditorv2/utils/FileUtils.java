package com.dallavan.videoeditorv2.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dallavan.videoeditorv2.config.AppConstants;
import com.dallavan.videoeditorv2.model.AbsModel;
import com.dallavan.videoeditorv2.model.VideoModel;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File names, sizes, times and dates as text, the device's videos from the media store, and the
 * values read from ffmpeg's output.
 */
public class FileUtils {
    private static final String INVALID_CHARS = "\\/:*?\"<>|";
    /**
     * Groups: hours, minutes, seconds, fraction. toMillis depends on this order; TIME uses the
     * same.
     */
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d{2}):(\\d{2})\\.(\\d+)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d{2}):(\\d{2})\\.(\\d+)");
    // ", 640x360" in a "Stream #0:0: Video: ..." line. The leading ", " is part of the result
    // (VideoListFragment drops those two characters); it also keeps "0x31637661" codec tags out.
    private static final Pattern RESOLUTION = Pattern.compile(", \\d{2,5}x\\d{2,5}");
    /**
     * The value must have a decimal point, so "bitrate=N/A" never matches.
     */
    private static final Pattern BITRATE = Pattern.compile("bitrate=\\s*(\\d+\\.\\d+)kbits/s");

    /**
     * An empty name has none of these characters, so it counts as valid.
     */
    public static boolean isInvalidName(String name) {
        for (char c : INVALID_CHARS.toCharArray()) {
            if (name.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: 1536 → "1.5 KB", 1048576 → "1 MB". Anything past the TB range stays in TB.
     * DecimalFormat uses the default locale, so the decimal separator can be a comma.
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("#.##").format(value) + " " + units[unit];
    }

    /**
     * "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(long millis) {
        // The fraction of a second is dropped. 3723000 → "1:02:03", 65000 → "01:05".
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatDate(String millis, String pattern) {
        // millis must be parseable as a long; otherwise this throws NumberFormatException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(Long.parseLong(millis)));
    }

    /**
     * The file's extension in capitals, e.g. "MP4".
     */
    public static String getFileInfo(String path) {
        return getExtension(path).replace(".", "").toUpperCase(Locale.US);
    }

    /**
     * The extension with its dot, e.g. ".mp4", or "" when the name has none.
     */
    public static String getExtension(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(dot);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The items whose name contains query, ignoring case.
     */
    public static <T extends AbsModel> List<T> filterByName(List<T> list, String query) {
        List<T> result = new ArrayList<>();
        // Both sides are lowercased with the same locale. An empty query keeps every item.
        String q = query.toLowerCase(Locale.getDefault());
        for (T item : list) {
            if (item.getName().toLowerCase(Locale.getDefault()).contains(q)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The media store's videos. sortOrder: 0 title A-Z, 1 title Z-A, 2 date added ascending,
     * 3 date added descending. With a folder given, exclude true drops the videos whose path
     * contains it and exclude false keeps only those; a null folder keeps all. Rows without a
     * duration are skipped. The date is date_modified in milliseconds.
     */
    public static ArrayList<VideoModel> getVideoList(Context context, int sortOrder, String folder, boolean exclude) {
        // sortOrder indexes this array, so a value outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        String[] sorts = {
                MediaStore.Video.Media.TITLE + " ASC",
                MediaStore.Video.Media.TITLE + " DESC",
                MediaStore.Video.Media.DATE_ADDED + " ASC",
                MediaStore.Video.Media.DATE_ADDED + " DESC"};
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_MODIFIED};
        ArrayList<VideoModel> videos = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, sorts[sortOrder]);
        // The query can return null; that gives an empty list.
        if (cursor == null) {
            return videos;
        }
        while (cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
            String duration = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
            // Example: with exclude true, "/x/folder/a.mp4" is skipped; with exclude false, it is
            // the only kind kept.
            if (path == null || duration == null || (folder != null && path.contains(folder) == exclude)) {
                continue;
            }
            videos.add(new VideoModel(
                    cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID)),
                    cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE)),
                    path,
                    duration,
                    cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)),
                    String.valueOf(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED)) * 1000)));
        }
        cursor.close();
        return videos;
    }

    /**
     * From ffmpeg's output, the first video stream's size with the ", " before it, e.g.
     * ", 640x360"; "" when there is none.
     */
    public static String getResolution(String ffmpegOutput) {
        for (String line : ffmpegOutput.split("\n")) {
            // Requiring "Video:" on the line skips the audio stream lines.
            if (line.contains("Stream #") && line.contains("Video:")) {
                Matcher m = RESOLUTION.matcher(line);
                if (m.find()) {
                    return m.group();
                }
            }
        }
        return "";
    }

    /**
     * ffmpeg's "Duration: hh:mm:ss.xx" in milliseconds, as a String; "" when there is none.
     */
    public static String getDuration(String ffmpegOutput) {
        // Only the first match counts. "Duration: 00:01:05.50" → "65500".
        Matcher m = DURATION.matcher(ffmpegOutput);
        if (!m.find()) {
            return "";
        }
        return String.valueOf(toMillis(m));
    }

    /**
     * A media file's duration in milliseconds, as a String (null when it cannot be read).
     */
    public static String getMediaDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // release is declared to throw IOException. The duration has already been read, so a
        // failure is only logged.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return duration;
    }

    /**
     * The seconds done so far, from the "time=hh:mm:ss.xx" of an ffmpeg progress line; 0 for a
     * line without one. Callers divide it by their own total.
     */
    public static float parseProgress(String ffmpegLine, long total) {
        Matcher m = TIME.matcher(ffmpegLine);
        if (!m.find()) {
            return 0;
        }
        // "time=00:00:12.34" → 12.34.
        return toMillis(m) / 1000f;
    }

    /**
     * The output's bitrate from ffmpeg's last progress line, in the form "bitrate= 128.0kbits/s"
     * (VideoToMp3Fragment splits it at the space and the dot); "" when there is none.
     */
    public static String findBitrate(String ffmpegOutput) {
        Matcher m = BITRATE.matcher(ffmpegOutput);
        String bitrate = "";
        // Progress lines repeat, and the last match is the final bitrate.
        while (m.find()) {
            bitrate = "bitrate= " + m.group(1) + "kbits/s";
        }
        return bitrate;
    }

    /**
     * Brings the media store up to date with the files in the save folder.
     */
    public static void refreshMediaStore(Activity activity) {
        // Needs AppPreferences.init to have run, or getInstance is null.
        String folder = AppPreferences.getInstance().get("local_save_file", String.class, AppConstants.SAVE_FOLDER_PATH);
        File[] files = new File(folder).listFiles();
        // listFiles returns null when the folder is missing or cannot be read.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Subfolders are not scanned.
            if (file.isFile()) {
                MediaScanner.scanFile(activity, file.getAbsolutePath());
            }
        }
    }

    /**
     * Deletes the media-store rows (video, audio and image) of the file at path.
     */
    public static void removeFromMediaStore(Context context, String path) {
        ContentResolver resolver = context.getContentResolver();
        // The file's kind is not checked, so all three tables are tried. A table with no matching
        // row is left unchanged.
        Uri[] uris = {MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI};
        for (Uri uri : uris) {
            resolver.delete(uri, MediaStore.MediaColumns.DATA + " = ?", new String[]{path});
        }
    }

    /**
     * The fraction can have any number of digits. 01:02:03.45 → 3723 s → 3723450 ms; ".5" and
     * ".50" both add 500.
     */
    private static long toMillis(Matcher m) {
        long seconds = Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3));
        return seconds * 1000 + Math.round(Float.parseFloat("0." + m.group(4)) * 1000);
    }
}
