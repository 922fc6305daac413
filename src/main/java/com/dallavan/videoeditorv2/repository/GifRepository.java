/*
 * Lists and renames image files through the MediaStore images table, sharing one lazily created
 * instance. getGifList reads every image row, keeps those whose path contains a given substring,
 * and builds models carrying id, title, path, size and a millisecond modification time in one of
 * four orders. renameImage is static, so callers use it without the instance; it moves the file
 * first and then rewrites the matching row.
 */
package com.dallavan.videoeditorv2.repository;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.dallavan.videoeditorv2.utils.Logger;
import com.dallavan.videoeditorv2.utils.toast.ToastUtils;
import com.dallavan.videoeditorv2.model.AbsModel;
import com.dallavan.videoeditorv2.model.GifModel;
import com.editor.video.vishimi.std.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GifRepository {
    private static GifRepository instance = null;

    /**
     * Lazily created and synchronized, so concurrent first calls share one instance.
     */
    public static synchronized GifRepository getInstance() {
        if (instance == null) {
            instance = new GifRepository();
        }
        return instance;
    }

    /**
     * Same two-step rename as the audio version (file first, then its row, and whether it worked
     * is returned), applied to the image table. The Audio TITLE and DATA constants name the same
     * columns as the Images ones, because both come from MediaColumns.
     */
    public static boolean renameImage(String photoName, String extension, AbsModel photo, Context context, String path) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DATA + " = ?", new String[]{photo.getPath()}, null);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, photoName);
        values.put(MediaStore.Audio.Media.DATA, path);
        // f stays on the old path, so a false f.exists() in the catch means the move happened and
        // can be reversed.
        File f = new File(photo.getPath());
        boolean renamed = false;
        try {
            // The file moves first; a move that fails leaves the row as it was.
            if (!f.renameTo(new File(path))) {
                throw new IOException("Can not rename " + f);
            }
            int result = cr.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
                    MediaStore.Images.Media.DATA + " = ?", new String[]{f.getAbsolutePath()});
            Logger.log("xxxx      ______" + result + "______" + path);
            // The success toast is shown even if the update matched no row, since the file itself
            // moved.
            ToastUtils.makeText(context, context.getString(R.string.success_rename), ToastUtils.LENGTH_SHORT_FLAG, 1).show();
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
        // True only when the move succeeded and the update did not throw.
        return renamed;
    }

    /**
     * sortBy works as in the audio search: 0 and 1 order by title ascending and descending, 2 and
     * 3 by date added ascending and descending, and any other value keeps title. The Audio
     * constants name the same shared columns here too.
     */
    public List<GifModel> getGifList(Context context, String paths, int sortBy) {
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
        List<GifModel> gifs = new ArrayList<>();
        // The rows come from the images table as a whole, so the path substring below is the only
        // filter applied.
        Uri MEDIA_PATH = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Audio.AudioColumns.SIZE
        };
        // A null cursor from the provider leaves the list empty.
        Cursor cursor = context.getContentResolver().query(
                MEDIA_PATH,
                projection,
                null,
                null,
                sort);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                do {
                    int size = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE));
                    String ID = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String modified = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));

                    Logger.log("audioo       " + filePath);
                    // Rows with no path are skipped before the substring test; the match can fall
                    // anywhere in the path, not just its folder prefix.
                    if (filePath != null && filePath.contains(paths)) {
                        try {
                            GifModel gif = new GifModel(ID, name, filePath);
                            // pad a seconds timestamp to milliseconds
                            if (modified.length() < 13) {
                                modified = modified + "000";
                            }
                            gif.setSize(size);
                            gif.setDateModified(modified);
                            gifs.add(gif);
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
        // Returns an empty list, never null, when nothing matches.
        return gifs;
    }
}
