// Stands in for launching the app on a device: the start command. Run it with
//   mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dmedia=/path/to/folder]
// It puts every file of the folder on the device, starts MainActivity and prints what the home screen shows.
package com.dallavan.videoeditorv2.host;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallavan.videoeditorv2.activity.MainActivity;
import com.editor.video.vishimi.std.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Device.install(context);
        String media = System.getProperty("media");
        File[] files = media == null ? null : new File(media).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile()) {
                    Device.put(context, file);
                }
            }
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric's main looper runs posted work only when it is idled, so this step does what
        // a device's looper does by itself; without it, work the activity posted during setup
        // would not yet have run when the views are read below.
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar title: " + toolbar.getTitle());
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Toolbar item: " + menu.getItem(i).getTitle());
        }
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.view_container);
        printTiles(home.getView());
        try (Cursor videos = count(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
             Cursor audio = count(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
             Cursor images = count(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            System.out.println("Media files on the device: " + (videos.getCount() + audio.getCount() + images.getCount())
                    + " (" + videos.getCount() + " videos, " + audio.getCount() + " audio, " + images.getCount() + " images)");
        }
    }

    private static Cursor count(Context context, Uri uri) {
        return context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns._ID}, null, null, null);
    }

    /** The text of every TextView in the home screen's view, in layout order. */
    private static void printTiles(View view) {
        if (view instanceof TextView) {
            System.out.println("Tile: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTiles(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
