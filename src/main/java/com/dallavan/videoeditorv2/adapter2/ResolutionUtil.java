package com.dallavan.videoeditorv2.adapter2;

/**
 * A video's own resolution and the standard ones below it, keeping its aspect ratio.
 */
public class ResolutionUtil {
    private static final int[] STANDARD = {2160, 1440, 1080, 720, 480, 360, 240, 144};

    /**
     * A space-separated list of "WxH", largest first: the video's own size, then one for each
     * standard size (of the shorter side) below the video's shorter side. The other side is scaled
     * and rounded to an even number, e.g. 640x360 gives "640x360 426x240 256x144". The list is never
     * empty, since the save dialog selects its first item.
     */
    public static String getResolutions(int height, int width) {
        StringBuilder result = new StringBuilder(width + "x" + height);
        boolean landscape = width >= height;
        int shortSide = landscape ? height : width;
        int longSide = landscape ? width : height;
        for (int size : STANDARD) {
            // Sizes equal to or above the short side are skipped, so the list never scales up or
            // repeats the video's own size.
            if (size >= shortSide) {
                continue;
            }
            // For 1920x1080 at 720: 1920*720/1080 = 1280, /2 = 640, rounded then *2 gives 1280, so
            // "1280x720".
            int other = Math.round(longSide * size / (float) shortSide / 2) * 2;
            if (result.length() > 0) {
                result.append(" ");
            }
            result.append(landscape ? other + "x" + size : size + "x" + other);
        }
        return result.toString();
    }
}
