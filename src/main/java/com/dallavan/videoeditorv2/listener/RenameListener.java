package com.dallavan.videoeditorv2.listener;

/**
 * What the name dialogs report: a valid name (and, for a new folder, its full path), a cancel, an
 * empty name or a name with characters a file name cannot hold.
 */
public interface RenameListener {
    /**
     * SaveVideoFragment uses only name. path matters only for a new folder.
     */
    void onSubmit(String name, String path);

    void onCancel();

    void onEmptyName();

    void onInvalidName();
}
