package com.dallavan.videoeditorv2;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.fragment.HomeFragment;
import com.dallavan.videoeditorv2.fragment.VideoListFragment;
import com.dallavan.videoeditorv2.host.Device;
import com.dallavan.videoeditorv2.host.Media;
import com.editor.video.vishimi.std.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void homeShowsSixTilesAndTheEditorTileOpensTheDeviceVideos() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Device.install(context);
        Device.put(context, Media.video(tmp.getRoot(), "clip.mp4", 2, 320, 240));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.view_container);
        assertTrue(home instanceof HomeFragment);
        int[] tiles = {R.id.iv_video_editor, R.id.iv_my_studio, R.id.iv_speed, R.id.iv_merger, R.id.iv_more_app, R.id.iv_mp3_convert};
        for (int id : tiles) {
            assertTrue(home.getView().findViewById(id).isShown());
        }

        home.getView().findViewById(R.id.iv_video_editor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.view_container);
        assertTrue(list instanceof VideoListFragment);
        RecyclerView recycler = list.getView().findViewById(R.id.recycle_view);
        assertEquals(1, recycler.getAdapter().getItemCount());
    }
}
