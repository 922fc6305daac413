/*
 * Robolectric tests that start MainActivity on a device holding generated media, open
 * VideoEditorFragment through a bundle as its caller would, and drive its three pages with tab
 * taps, toolbar menu items, clicks and touch events. Real ffmpeg work runs on background threads,
 * so the tests poll the main looper through Ui.waitFor until the top fragment or FFmpeg's running
 * flag settles. Saved files are then checked by running the host's ffprobe and parsing its
 * key=value output. Reflection reads each page's private handler to check that pausing or leaving
 * a page leaves no pending message with what 0.
 */
package com.dallavan.videoeditorv2;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.database.AudioDatabase;
import com.dallavan.videoeditorv2.fragment.GifFragment;
import com.dallavan.videoeditorv2.fragment.HomeFragment;
import com.dallavan.videoeditorv2.fragment.MusicFragment;
import com.dallavan.videoeditorv2.fragment.StudioFragment;
import com.dallavan.videoeditorv2.fragment.TrimGifFragment;
import com.dallavan.videoeditorv2.fragment.TrimVideoFragment;
import com.dallavan.videoeditorv2.fragment.VideoEditorFragment;
import com.dallavan.videoeditorv2.host.Media;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.dallavan.videoeditorv2.video.MyVideoView_Old;
import com.dallavan.videoeditorv2.video.VideoTimelineView;
import com.editor.video.vishimi.std.R;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoEditorTest {
    /**
     * Gives each test a fresh folder for the generated clip and song, removed when the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Opens the editor as its caller would, on the video the model names. */
    private static VideoEditorFragment open(MainActivity activity, VideoModel video) {
        // The video is passed as a Parcelable under "video_model", together with a fixed
        // resolution string and open_fragment 0; these are the only arguments the editor is given
        // here.
        Bundle bundle = new Bundle();
        bundle.putParcelable("video_model", video);
        bundle.putString("video_resolution", "320x240");
        bundle.putInt("open_fragment", 0);
        VideoEditorFragment editor = VideoEditorFragment.newInstance(bundle);
        // addToBackStack lets a back press return to the previous screen; commit is asynchronous,
        // so Ui.idle below runs it before the fragment is returned.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.view_container, editor).addToBackStack(null).commit();
        Ui.idle();
        return editor;
    }

    /** Taps the editor's own tab (the pages hold tab bars of their own) and returns the page shown. */
    private static Fragment tab(Fragment editor, int position) {
        // Child 1 of the editor's root is taken as its own TabLayout, and child 0 as the view
        // holding the pages; a findViewById could instead reach a tab bar inside one of the pages.
        TabLayout tabs = (TabLayout) ((ViewGroup) editor.getView()).getChildAt(1);
        ((View) tabs.getTabAt(position).view).performClick();
        Ui.idle();
        // Pages are looked up by position in the child fragment manager, so this relies on them
        // having been added in tab order.
        return editor.getChildFragmentManager().getFragments().get(position);
    }

    /** ffprobe's stream codecs and widths of the file hold each part, and its duration is the given seconds. */
    private static void probe(String path, double seconds, String... parts) throws Exception {
        // Needs ffprobe on the host PATH; "-v error" keeps log lines out, and "default=nw=1"
        // prints bare key=value lines for each stream's codec and width and for the format's
        // duration.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width:format=duration",
                "-of", "default=nw=1", path).start();
        // Reads all of stdout, so this blocks until ffprobe closes its output.
        String out = new String(p.getInputStream().readAllBytes());
        for (String part : parts) {
            // The whole ffprobe output is the failure message, so a missing part shows what was
            // actually printed.
            assertTrue(out, out.contains(part));
        }
        // (?s) lets . span newlines, so only the number after "duration=" is kept:
        // "duration=4.010000" gives 4.01, within 0.3 of 4. With no duration line the whole text is
        // left in place and parseDouble throws.
        assertEquals(seconds, Double.parseDouble(out.replaceAll("(?s).*duration=([0-9.]+).*", "$1")), 0.3);
    }

    @Test
    public void editorPagesSwitchByTabAndTheMusicPageSavesTheVideoWithMusic() throws Exception {
        // A 4 s 320x240 clip and a 3 s song; the clip is the only video on the device.
        MainActivity activity = Ui.start(Media.video(tmp.getRoot(), "clip.mp4", 4, 320, 240), Media.audio(tmp.getRoot(), "song.mp3", 3));
        // With one video on the device, the first entry of the video list is clip.mp4.
        VideoEditorFragment editor = open(activity, FileUtils.getVideoList(activity, 3, null, false).get(0));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ViewGroup root = (ViewGroup) editor.getView();
        for (int i = 0; i < 3; i++) {
            assertNotNull(((TabLayout) root.getChildAt(1)).getTabAt(i).getIcon());
        }
        // A down event at (100, 100) that the page holder neither handles nor intercepts shows
        // swipes do not change pages, so only the tabs switch them.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0);
        assertFalse(root.getChildAt(0).onTouchEvent(down) || ((ViewGroup) root.getChildAt(0)).onInterceptTouchEvent(down));

        Fragment trim = editor.getChildFragmentManager().getFragments().get(0);
        assertEquals(TrimVideoFragment.class, trim.getClass());
        MyVideoView_Old video = trim.getView().findViewById(R.id.video_view);
        View play = ((ViewGroup) trim.getView().findViewById(R.id.foreground_video)).getChildAt(0);
        // The first two taps start and then pause playback; the third starts it again so the test
        // can check that a tab switch stops it.
        play.performClick();
        play.performClick();
        assertFalse(((Handler) ReflectionHelpers.getField(trim, "handler")).hasMessages(0)); // paused: no end poll left
        play.performClick();
        assertTrue(video.isPlaying());
        // Moving to the GIF page must both stop playback and drop the trim page's pending what-0
        // message.
        assertTrue(tab(editor, 1) instanceof TrimGifFragment);
        assertFalse(video.isPlaying());
        assertFalse(((Handler) ReflectionHelpers.getField(trim, "handler")).hasMessages(0));
        assertEquals("Convert to GIF", toolbar.getTitle());
        assertEquals(0, toolbar.getMenu().size());
        tab(editor, 0);
        assertEquals("Video Editor", toolbar.getTitle());

        Fragment music = tab(editor, 2);
        assertTrue(music instanceof MusicFragment);
        assertEquals("Add music", toolbar.getTitle());
        // Saving before any song is picked only shows a toast.
        Ui.menu(activity, R.id.item_save);
        assertEquals("You have not added music", Ui.toast());

        // The picker opens on top; tapping the first song closes it, and the wait lasts until the
        // editor is back on top and no ffmpeg command is still running.
        Ui.click(music, R.id.view_choose_music);
        RecyclerView songs = Ui.top(activity).getView().findViewById(R.id.recycle_view);
        songs.findViewHolderForAdapterPosition(0).itemView.performClick();
        Ui.waitFor(() -> Ui.top(activity) == editor && !FFmpeg.getInstance(activity).isFFmpegCommandRunning(), 20000);
        Ui.menu(activity, R.id.item_save);
        // OK in the latest dialog starts the save; its end is seen when StudioFragment becomes the
        // top screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_local_ok).performClick();
        Ui.waitFor(() -> Ui.top(activity) instanceof StudioFragment, 30000);
        // The expected 4 s is the clip's length, not the 3 s song's, and the file must hold both
        // an h264 video and an aac audio stream.
        probe(AudioDatabase.getInstance(activity).getAll().get(0).getPath(), 4, "codec_name=h264", "codec_name=aac");
    }

    @Test
    public void gifPageSavesOneToTwentySecondsAsAGif() throws Exception {
        // At 25 s the full range is over the GIF limit, so the first trim tap gets the toast
        // below.
        MainActivity activity = Ui.start(Media.video(tmp.getRoot(), "clip.mp4", 25, 320, 240));
        Fragment gif = tab(open(activity, FileUtils.getVideoList(activity, 3, null, false).get(0)), 1);
        Ui.click(gif, R.id.tv_trim);
        assertEquals("A GIF must be between 1 and 20 seconds long", Ui.toast());

        // drags the right handle to a fifth of the video: 5 s
        VideoTimelineView timeline = gif.getView().findViewById(R.id.video_timeline);
        // Handles sit half = 6 dp in from each edge; end is the right handle's x. With a 25 s
        // video, 0.2 of the span between the insets is 5 s, which probe expects at the end.
        float half = 6 * timeline.getResources().getDisplayMetrics().density, end = timeline.getWidth() - half;
        float to = half + 0.2f * (timeline.getWidth() - 2 * half);
        long t = SystemClock.uptimeMillis();
        // Down on the right handle, move to the fifth, then up, all with the same event time.
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, end, 10, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to, 10, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to, 10, 0));
        View play = ((ViewGroup) gif.getView().findViewById(R.id.foreground_video)).getChildAt(0);
        play.performClick();
        play.performClick();
        assertFalse(((Handler) ReflectionHelpers.getField(gif, "handler")).hasMessages(0));
        Ui.click(gif, R.id.tv_trim);
        // Lets any ffmpeg command started by the tap finish before OK is pressed in the latest
        // dialog.
        Ui.waitFor(() -> !FFmpeg.getInstance(activity).isFFmpegCommandRunning(), 10000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_local_ok).performClick();
        Ui.waitFor(() -> Ui.top(activity) instanceof StudioFragment, 30000);
        assertTrue(Ui.top(activity).getChildFragmentManager().findFragmentById(R.id.fl_studio_container) instanceof GifFragment);
        String path = AudioDatabase.getInstance(activity).getAllGifs().get(0).getPath();
        // The GIF is written directly into BsVideoEditor under external storage.
        assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), "BsVideoEditor"), new File(path).getParentFile());
        // 5 s long and 300 wide, though the source is 320 wide.
        probe(path, 5, "codec_name=gif", "width=300");
    }

    @Test
    public void anUnreadableVideoClosesTheEditor() throws Exception {
        // No media is placed on the device; the test makes its own file.
        MainActivity activity = Ui.start();
        File bad = tmp.newFile("bad.mp4");
        Files.write(bad.toPath(), "not a video".getBytes());
        // The model is built by hand, as the text file is never put on the device.
        open(activity, new VideoModel("1", "bad", bad.getPath(), "0", bad.length(), "0"));
        Ui.idle();
        // The editor closes back to HomeFragment and the toast names the file as unsupported.
        assertTrue(Ui.top(activity) instanceof HomeFragment);
        assertEquals("This file is not supported", Ui.toast());
    }
}
