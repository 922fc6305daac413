// Stands in for the videos and songs a user has on a device: makes real media files with Debian's ffmpeg for the tests.
package com.dallavan.videoeditorv2.host;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Media {
    private Media() {
    }

    /** A test-pattern video with a 440 Hz tone (H.264 and AAC), in the container the name's extension picks. */
    public static File video(File dir, String name, int seconds, int width, int height) throws IOException {
        return ffmpeg(new File(dir, name), "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=25",
                "-f", "lavfi", "-i", "sine=frequency=440", "-t", String.valueOf(seconds),
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
    }

    /** A 440 Hz tone, in the format the name's extension picks. */
    public static File audio(File dir, String name, int seconds) throws IOException {
        return ffmpeg(new File(dir, name), "-f", "lavfi", "-i", "sine=frequency=440", "-t", String.valueOf(seconds));
    }

    private static File ffmpeg(File out, String... args) throws IOException {
        out.getParentFile().mkdirs();
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        command.addAll(Arrays.asList(args));
        command.add(out.getAbsolutePath());
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        try {
            if (p.waitFor() != 0) {
                throw new IOException("ffmpeg failed on " + out + ": " + output);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return out;
    }
}
