package com.dallavan.videoeditorv2.config;

import android.os.Environment;

/**
 * Fixed values shared by the screens.
 */
public class AppConstants {
    // The default folder the edited files are saved in (the "local_save_file" preference overrides it)
    public static final String SAVE_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/BsVideoEditor";
}
