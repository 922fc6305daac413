/*
 * Lists the roots of the storage volumes and reports their total and available bytes through
 * StatFs.
 */
package com.dallavan.videoeditorv2.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;

/**
 * Storage volumes and their sizes.
 */
public class StorageUtils {

    /**
     * The external storage root first, then the root of every other volume that has an app folder.
     */
    public static ArrayList<String> getStoragePaths(Context context) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            // For an app folder such as /storage/X/Android/data/pkg/files, the root is the text
            // before /Android/data/. index > 0 rejects a path that starts with that text.
            int index = path.indexOf("/Android/data/");
            // contains keeps a root that is already listed, such as the primary one, from
            // appearing twice.
            if (index > 0 && !paths.contains(path.substring(0, index))) {
                paths.add(path.substring(0, index));
            }
        }
        return paths;
    }

    public static long getTotalSize(String path) {
        StatFs stat = new StatFs(path);
        // For example, 1000 blocks of 4096 bytes give 4096000 bytes.
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    public static long getFreeSize(String path) {
        StatFs stat = new StatFs(path);
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }
}
