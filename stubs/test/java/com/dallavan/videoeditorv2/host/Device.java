// Stands in for what a device gives the app around its media: the media store (MediaStoreProvider), the media
// scanner and decoders (files measured with ffprobe, their duration and size given to Robolectric's MediaPlayer and
// MediaMetadataRetriever shadows), mounted external storage, and the ffmpeg binary FFmpegAndroid runs (Debian's).
package com.dallavan.videoeditorv2.host;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class Device {
    private static final List<String> IMAGES = Arrays.asList("gif", "jpg", "jpeg", "png", "webp", "bmp");
    private static final List<String> AUDIO = Arrays.asList("mp3", "wav", "m4a", "aac", "ogg", "flac", "amr", "opus", "wma", "ac3", "ape");
    private static final Uri[] URIS = {MediaStore.Files.getContentUri("external"), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
    private static final String[] FOLDERS = {"Download", "Pictures", "Music", "Movies"};

    private Device() {
    }

    /**
     * Registers the media store, mounts external storage, lets MediaPlayer open any media file that exists,
     * and links Debian's ffmpeg to {@code <files dir>/ffmpeg}.
     */
    public static void install(Context context) throws IOException {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = Uri.parse(ReflectionHelpers.getField(source, "dataSource")).getPath();
            return path != null && new File(path).isFile() ? new ShadowMediaPlayer.MediaInfo((int) register(path)[0], 0) : null;
        });
        // FFmpeg.getInstance keeps the first context it is given; a new device (one per test) starts without it.
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        // FFmpegAndroid's debug check writes into the app's ApplicationInfo flags; on a device that is the app's own
        // copy, so the package manager's record is given its own copy here too.
        Object loadedApk = ReflectionHelpers.getField(((ContextWrapper) context.getApplicationContext()).getBaseContext(), "mPackageInfo");
        ReflectionHelpers.setField(loadedApk, "mApplicationInfo", new ApplicationInfo(context.getApplicationInfo()));
        Path link = new File(context.getFilesDir(), "ffmpeg").toPath();
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, which("ffmpeg"));
        link.toFile().setExecutable(true);
    }

    /**
     * Copies the file under external storage (Movies, Music or Pictures by its extension), adds its media-store row
     * (the store measures it) and returns the copy.
     */
    public static File put(Context context, File source) throws IOException {
        int kind = kindOf(source.getName());
        File folder = new File(Environment.getExternalStorageDirectory(), FOLDERS[kind]);
        folder.mkdirs();
        File copy = new File(folder, source.getName());
        Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
        context.getContentResolver().insert(URIS[kind], values);
        return copy;
    }

    /**
     * Measures the file with ffprobe and gives its duration (and size in pixels, for a video) to the
     * MediaMetadataRetriever and MediaPlayer shadows, under its path and its file:// Uri.
     * Returns {duration in ms, width, height} (0 where unknown).
     */
    public static long[] register(String path) {
        long[] measured = measure(path);
        for (String source : new String[]{path, Uri.fromFile(new File(path)).toString()}) {
            // Only duration, width and height are set, so other keys such as the mime type or
            // rotation give null here, where a device's MediaMetadataRetriever reports them for a
            // real video.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(measured[0]));
            if (measured[1] > 0) {
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(measured[1]));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(measured[2]));
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo((int) measured[0], 0));
        }
        return measured;
    }

    /** The media-store kind of a file name: 1 image, 2 audio, 3 video (anything else). */
    static int kindOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        return IMAGES.contains(ext) ? MediaStoreProvider.IMAGES : AUDIO.contains(ext) ? MediaStoreProvider.AUDIO : MediaStoreProvider.VIDEO;
    }

    /** {duration in ms, width, height} of the first video stream, as ffprobe reports them; 0 where it reports none. */
    private static long[] measure(String path) {
        long[] measured = new long[3];
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=width,height",
                    "-of", "default=nw=1", path).redirectErrorStream(true).start();
            try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    String value = line.substring(line.indexOf('=') + 1);
                    if (line.startsWith("duration=") && value.matches("[0-9.]+")) {
                        measured[0] = Math.round(Double.parseDouble(value) * 1000);
                    } else if (line.startsWith("width=") && measured[1] == 0 && value.matches("[0-9]+")) {
                        measured[1] = Long.parseLong(value);
                    } else if (line.startsWith("height=") && measured[2] == 0 && value.matches("[0-9]+")) {
                        measured[2] = Long.parseLong(value);
                    }
                }
            }
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("ffprobe " + path, e);
        }
        return measured;
    }

    private static Path which(String program) {
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            File file = new File(dir, program);
            if (file.canExecute()) {
                return file.toPath();
            }
        }
        return new File("/usr/bin", program).toPath();
    }
}
