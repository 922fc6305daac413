/*
 * Robolectric end-to-end tests for the speed screen and the video-to-audio converter. Each UI test
 * starts MainActivity over generated media and drives the home tiles, list rows, popups, the
 * timeline and the save-name dialog. It then waits for the studio screen and checks the saved file
 * with the host ffprobe tool, along with the AudioDatabase records. The helpers keep no state of
 * their own: they find views through the top fragment, the latest dialog or the latest popup, so
 * each must run after the action that shows that UI. The last test calls FileUtils' ffmpeg-output
 * parsers directly, with no activity.
 */
package com.dallavan.videoeditorv2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.database.AudioDatabase;
import com.dallavan.videoeditorv2.fragment.AudioListFragment;
import com.dallavan.videoeditorv2.fragment.SpeedFragment;
import com.dallavan.videoeditorv2.fragment.StudioFragment;
import com.dallavan.videoeditorv2.fragment.VideoListFragment;
import com.dallavan.videoeditorv2.fragment.VideoListFragment2;
import com.dallavan.videoeditorv2.fragment.VideoToMp3Fragment;
import com.dallavan.videoeditorv2.host.Media;
import com.dallavan.videoeditorv2.model.MusicModel;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.dallavan.videoeditorv2.video.VideoTimelineView;
import com.editor.video.vishimi.std.R;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeedAndAudioTest {
    /**
     * Gives each test its own folder for the generated source media, deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void speedTileSavesTheVideoTwiceAsFastWithItsSound() throws Exception {
        // The avi source is only there to be refused by the speed list.
        MainActivity activity = Ui.start(Media.video(tmp.getRoot(), "clip.mp4", 4, 320, 240),
                Media.video(tmp.getRoot(), "old.avi", 2, 320, 240));
        Ui.click(Ui.top(activity), R.id.iv_speed);
        VideoListFragment list = Ui.top(activity);
        // The refused tap leaves the same list on top, so the same list reference is used for the
        // next tap.
        tapRow(list, "old");
        assertEquals(text(R.string.not_support_this_file), Ui.toast());
        tapRow(list, "clip");
        SpeedFragment speed = Ui.top(activity);
        RadioGroup speeds = speed.getView().findViewById(R.id.rg_speed);
        // The last radio button in the speed group is the choice this test expects to give the
        // twice-as-fast result.
        speeds.getChildAt(speeds.getChildCount() - 1).performClick();
        Ui.menu(activity, R.id.item_save);
        // Each save tap is followed by saveAs, which fills whichever dialog was shown last.
        saveAs("");
        assertEquals(text(R.string.name_file_can_not_empty), Ui.toast());
        Ui.menu(activity, R.id.item_save);
        // A colon is one of the characters the name check refuses.
        saveAs("a:b");
        assertEquals(text(R.string.name_file_can_not_contain_character), Ui.toast());
        Ui.menu(activity, R.id.item_save);
        saveAs("fast");
        // Saving runs ffmpeg, so up to two minutes are allowed for the studio screen to take the
        // top.
        Ui.waitFor(() -> Ui.top(activity) instanceof StudioFragment, 120000);

        // Exactly one video record shows that the two refused saves wrote nothing.
        List<VideoModel> saved = AudioDatabase.getInstance(activity).getAll();
        assertEquals(1, saved.size());
        String path = saved.get(0).getPath();
        // The saved file goes in the BsVideoEditor folder under the typed name, with an mp4
        // extension.
        assertTrue(path, path.endsWith("/BsVideoEditor/fast.mp4"));
        String probe = probe(path);
        assertTrue(probe, probe.contains("codec_type=audio") && probe.contains("codec_type=video"));
        // A tolerance of 1.0 lets any length from 1 s to 3 s pass.
        assertEquals(2.0, duration(probe), 1.0);
        // After saving, the studio opens on its video page, and that page must list the new record
        // once it loads.
        Fragment page = ((StudioFragment) Ui.top(activity)).getChildFragmentManager().findFragmentById(R.id.fl_studio_container);
        assertTrue(page instanceof VideoListFragment2);
        RecyclerView rows = page.getView().findViewById(R.id.recycle_view);
        Ui.waitFor(() -> rows.getAdapter().getItemCount() == 1, 5000);
    }

    @Test
    public void videoToMp3SavesTheChosenPartAsMp3AtTheChosenBitrate() throws Exception {
        MainActivity activity = Ui.start(Media.video(tmp.getRoot(), "clip.mp4", 6, 320, 240));
        VideoToMp3Fragment screen = openMp3(activity, "clip");
        TextView format = screen.getView().findViewById(R.id.tv_show_format);
        TextView bitrate = screen.getView().findViewById(R.id.tv_show_bitrate);
        // These are the defaults before any pick: the format label reads AAC (Fast) and the
        // bitrate label is grey.
        assertEquals("AAC (Fast)", format.getText().toString());
        assertEquals(Color.GRAY, bitrate.getCurrentTextColor());
        // The format popup must hold five entries with MP3 among them, and the bitrate popup must
        // also hold five, with 192 picked.
        pick(screen, R.id.view_format, 5, R.id.item_mp3);
        pick(screen, R.id.view_bitrate, 5, R.id.item_192);
        // The left handle goes from 0 to 1/6 of the track and the right handle from the end to
        // 4/6; the saved length is then expected to be 3 s within 1 s.
        drag(screen, 0f, 1f / 6, 1f, 4f / 6);
        View play = ((ViewGroup) screen.getView().findViewById(R.id.foreground_video)).getChildAt(0);
        // The two clicks start the preview and then stop it again.
        play.performClick();
        play.performClick();
        assertFalse(((Handler) ReflectionHelpers.getField(screen, "progressHandler")).hasMessages(0)); // paused: no end poll
        Ui.menu(activity, R.id.item_save);
        saveAs("song");
        Ui.waitFor(() -> Ui.top(activity) instanceof StudioFragment, 120000);

        List<MusicModel> saved = AudioDatabase.getInstance(activity).getAllAudios();
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).getPath().endsWith("/BsVideoEditor/song.mp3"));
        String probe = probe(saved.get(0).getPath());
        // The file must hold an mp3 stream and no video stream.
        assertTrue(probe, probe.contains("codec_name=mp3") && !probe.contains("codec_type=video"));
        // ffprobe gives the stream bit_rate in bits per second, so 192k shows as 192000.
        assertTrue(probe, probe.contains("bit_rate=192000"));
        assertEquals(3.0, duration(probe), 1.0);
        // Only the leading "19" of the record's bitrate string is checked, so a measured 191.x or
        // 192.x passes.
        assertTrue(saved.get(0).getBitrate(), saved.get(0).getBitrate().startsWith("19"));
        Fragment page = ((StudioFragment) Ui.top(activity)).getChildFragmentManager().findFragmentById(R.id.fl_studio_container);
        assertTrue(page instanceof AudioListFragment);
    }

    /** Other container: AAC copy by default, then M4A before any bitrate pick (128k), M4A then AAC copy, WAV, encoded AAC; the bitrate lists. */
    @Test
    public void eachFormatSavesItsOwnCodecAndM4aOffersThreeBitrates() throws Exception {
        MainActivity activity = Ui.start(Media.video(tmp.getRoot(), "clip.mkv", 2, 320, 240));
        VideoToMp3Fragment screen = openMp3(activity, "clip");
        // A 0 entry saves with the default format without opening the popup. Each expected string
        // pairs the saved file's extension with the codec ffprobe must report.
        int[] formats = {0, R.id.item_m4a, R.id.item_aac_copy, R.id.item_wav, R.id.item_aac};
        String[] expected = {".aac codec_name=aac", ".m4a codec_name=aac", ".aac codec_name=aac", ".wav codec_name=pcm_s16le", ".aac codec_name=aac"};
        for (int i = 0; i < formats.length; i++) {
            // AAC copy is picked right after M4A, so the switch from M4A back to copy is covered.
            if (formats[i] == R.id.item_aac_copy) {
                pick(screen, R.id.view_format, 5, R.id.item_m4a);
            }
            if (formats[i] != 0) {
                pick(screen, R.id.view_format, 5, formats[i]);
            }
            Ui.menu(activity, R.id.item_save);
            saveAs("f" + i);
            Ui.waitFor(() -> Ui.top(activity) instanceof StudioFragment, 120000);
            // The path check on get(0) relies on the file just saved coming first in the default
            // order.
            MusicModel saved = AudioDatabase.getInstance(activity).getAllAudios().get(0);
            String probe = probe(saved.getPath());
            String[] want = expected[i].split(" ");
            assertTrue(saved.getPath(), saved.getPath().endsWith("/f" + i + want[0]));
            assertTrue(probe, probe.contains(want[1]) && !probe.contains("codec_type=video"));
            // Back leaves the studio, and the converter is then read from the top again instead of
            // reusing the old reference.
            activity.onBackPressed();
            Ui.idle();
            screen = Ui.top(activity);
            // After an M4A save the bitrate popup must list three choices, and after WAV five; the
            // pick also carries into the next save.
            if (formats[i] == R.id.item_m4a) {
                pick(screen, R.id.view_bitrate, 3, R.id.item_256);
            } else if (formats[i] == R.id.item_wav) {
                pick(screen, R.id.view_bitrate, 5, R.id.item_320);
            }
        }
    }

    /** Cancel stops ffmpeg and deletes the partial file; a lost source gives can_not_convert; under 1 s gives time_fail. */
    @Test
    public void cancelFailureAndShortRangeSaveNothing() throws Exception {
        // The long source keeps ffmpeg running while the test cancels.
        MainActivity activity = Ui.start(Media.video(tmp.getRoot(), "long.mp4", 60, 32, 32));
        VideoToMp3Fragment screen = openMp3(activity, "long");
        // Used only to ask whether an ffmpeg command is still running.
        FFmpeg ffmpeg = FFmpeg.getInstance(activity);
        pick(screen, R.id.view_format, 5, R.id.item_aac);
        Ui.menu(activity, R.id.item_save);
        saveAs("part");
        File part = new File(Environment.getExternalStorageDirectory(), "BsVideoEditor/part.aac");
        // Polls for up to 60 s until ffmpeg has created the output, so the cancel lands while a
        // partial file exists.
        for (long end = System.currentTimeMillis() + 60000; !part.exists() && System.currentTimeMillis() < end; ) {
            SystemClock.sleep(10);
        }
        assertTrue(part.exists() && ffmpeg.isFFmpegCommandRunning());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The cancel must end the command within 10 s, and the partial file must then be gone.
        Ui.waitFor(() -> !ffmpeg.isFFmpegCommandRunning(), 10000);
        assertFalse(part.exists());

        // Deleting the source named by the screen's path_video argument makes the next conversion
        // fail.
        new File(screen.getArguments().getString("path_video")).delete();
        Ui.menu(activity, R.id.item_save);
        saveAs("lost");
        Ui.waitFor(() -> text(R.string.can_not_convert).equals(Ui.toast()), 30000);

        // The right handle moves from the end to 0.5% of the track and the left handle is touched
        // in place, leaving a range that save refuses as too short.
        drag(screen, 1f, 0.005f, 0f, 0f);
        // The dialog is noted before the save tap, so the check below shows that no new name
        // dialog was opened.
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        Ui.menu(activity, R.id.item_save);
        assertEquals(text(R.string.time_fail), Ui.toast());
        assertSame(nameDialog, ShadowDialog.getLatestDialog());
        // The cancelled, failed and refused saves together left no audio record.
        assertTrue(AudioDatabase.getInstance(activity).getAllAudios().isEmpty());
        assertSame(screen, Ui.top(activity));
    }

    /** The record's bitrate is split out of findBitrate's "bitrate= N.Nkbits/s"; progress and duration come from the same output. */
    @Test
    public void ffmpegOutputGivesDurationProgressAndTheLastBitrate() {
        // Carriage returns separate progress updates the way ffmpeg prints them; only the last
        // update ends in a newline.
        String out = "  Duration: 00:01:02.50, start: 0.000000, bitrate: 83 kb/s\n"
                + "size=       1kB time=00:00:00.00 bitrate=N/A speed=   0x\r"
                + "size=      32kB time=00:00:02.01 bitrate=1411.2kbits/s speed=29x\r"
                + "size=      64kB time=00:01:01.50 bitrate= 131.9kbits/s speed=30x\n";
        // 00:01:02.50 is 62.5 s, which is returned as the millisecond string "62500".
        assertEquals("62500", FileUtils.getDuration(out));
        // Output with no Duration line gives an empty string.
        assertEquals("", FileUtils.getDuration("Press [q] to stop"));
        // time=00:01:01.50 gives 61.5.
        assertEquals(61.5f, FileUtils.parseProgress("size= 64kB time=00:01:01.50 bitrate= 131.9kbits/s", 62), 0.001f);
        // A line with no time= entry gives 0.
        assertEquals(0f, FileUtils.parseProgress("Press [q] to stop", 62), 0f);
        // With several bitrate= entries the last one is returned with its leading space kept, and
        // the N/A entry does not count.
        assertEquals("bitrate= 131.9kbits/s", FileUtils.findBitrate(out));
        assertEquals("bitrate= 1411.2kbits/s", FileUtils.findBitrate("time=00:00:02.01 bitrate=1411.2kbits/s"));
        // A bitrate of N/A gives an empty string.
        assertEquals("", FileUtils.findBitrate("time=00:00:00.00 bitrate=N/A"));
    }

    /**
     * Taps the converter tile on the top fragment and then the named row, so it must start from
     * the home screen.
     */
    private static VideoToMp3Fragment openMp3(MainActivity activity, String name) {
        Ui.click(Ui.top(activity), R.id.iv_mp3_convert);
        tapRow(Ui.top(activity), name);
        return Ui.top(activity);
    }

    /** Opens the popup behind the view, checks its size and taps the item as its listener would get it. */
    private static void pick(Fragment screen, int view, int size, int item) {
        Ui.click(screen, view);
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup content is either the list itself or a container whose first child is the
        // list.
        ListView items = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        ListAdapter adapter = items.getAdapter();
        assertEquals(size, adapter.getCount());
        for (int i = 0; i < size; i++) {
            // Adapter entries are menu items, so the wanted one is matched by id; its position is
            // passed as both the position and the row id.
            if (((MenuItem) adapter.getItem(i)).getItemId() == item) {
                items.performItemClick(adapter.getView(i, null, items), i, i);
                Ui.idle();
                return;
            }
        }
        throw new AssertionError("no item");
    }

    /**
     * Each pair moves one handle: touch down at the "from" fraction of the track, move to the "to"
     * fraction, then lift.
     */
    private static void drag(Fragment screen, float firstFrom, float firstTo, float secondFrom, float secondTo) {
        VideoTimelineView timeline = screen.getView().findViewById(R.id.video_timeline);
        float w = timeline.getWidth();
        // Handles are taken as 12 dp wide, so a fraction f maps to x = handle/2 + f × (width −
        // handle). For example, with width 400 px and density 1, f = 1/6 gives 6 + 388/6 ≈ 70.7.
        float handleWidth = 12 * timeline.getResources().getDisplayMetrics().density;
        float[][] moves = {{firstFrom, firstTo}, {secondFrom, secondTo}};
        for (float[] m : moves) {
            float x0 = handleWidth / 2 + m[0] * (w - handleWidth);
            float x1 = handleWidth / 2 + m[1] * (w - handleWidth);
            timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, 5, 0));
            timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x1, 5, 0));
            timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, 5, 0));
        }
        Ui.idle();
    }

    /**
     * Waits up to 5 s for the list to fill, then clicks the first row whose title equals name.
     */
    private static void tapRow(VideoListFragment list, String name) {
        RecyclerView recycler = list.getView().findViewById(R.id.recycle_view);
        Ui.waitFor(() -> recycler.getAdapter().getItemCount() > 0, 5000);
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            TextView title = recycler.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_name);
            if (title.getText().toString().equals(name)) {
                recycler.findViewHolderForAdapterPosition(i).itemView.performClick();
                Ui.idle();
                return;
            }
        }
        // Reached when no row in the list carries that title.
        throw new AssertionError("no row " + name);
    }

    /**
     * The name dialog must already be showing; its field is filled and OK is pressed.
     */
    private static void saveAs(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_name_file)).setText(name);
        dialog.findViewById(R.id.btn_local_ok).performClick();
        Ui.idle();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Runs ffprobe from the host PATH, printing one key=value line per entry. Stderr is merged in,
     * so any error text ends up in the returned string and in the assert messages.
     */
    private static String probe(String path) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_type,codec_name,bit_rate",
                "-of", "default=nw=1", path).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // The output is read to the end before waiting, so the process cannot stall on a full
        // pipe.
        p.waitFor();
        return out;
    }

    private static double duration(String probe) {
        // The greedy leading .* picks the last duration= value. With no match, replaceAll returns
        // the whole text and parseDouble throws.
        return Double.parseDouble(probe.replaceAll("(?s).*duration=([0-9.]+).*", "$1"));
    }
}
