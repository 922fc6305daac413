/*
 * Checks that the home screen shows six tiles and that the editor tile opens the device video list
 * holding the one generated clip.
 */
package com.dallavan.videoeditorv2;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.fragment.HomeFragment;
import com.dallavan.videoeditorv2.fragment.VideoListFragment;
import com.dallavan.videoeditorv2.host.Media;
import com.editor.video.vishimi.std.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void homeShowsSixTilesAndTheEditorTileOpensTheDeviceVideos() throws Exception {
        MainActivity activity = Ui.start(Media.video(tmp.getRoot(), "clip.mp4", 2, 320, 240));
        Fragment home = Ui.top(activity);
        assertTrue(home instanceof HomeFragment);
        // Covers each home tile id: editor, studio, speed, merger, more apps and MP3 converter.
        int[] tiles = {R.id.iv_video_editor, R.id.iv_my_studio, R.id.iv_speed, R.id.iv_merger, R.id.iv_more_app, R.id.iv_mp3_convert};
        for (int id : tiles) {
            // isShown also needs each parent to be visible, not just the tile itself.
            assertTrue(home.getView().findViewById(id).isShown());
        }

        Ui.click(home, R.id.iv_video_editor);
        Fragment list = Ui.top(activity);
        assertTrue(list instanceof VideoListFragment);
        RecyclerView recycler = list.getView().findViewById(R.id.recycle_view);
        // The list loads asynchronously, so the test waits up to 5 s for the single clip.
        Ui.waitFor(() -> recycler.getAdapter().getItemCount() == 1, 5000);
    }
}
