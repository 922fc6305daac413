/*
 * Robolectric tests that use the video list, the tabbed trim editor, the save dialogs and Studio
 * as a user would, plus plain unit checks of FileUtils' ffmpeg-output parsing and ResolutionUtil's
 * size choices. Each UI test puts generated media on the device with Ui.start, opens the list from
 * the home screen, taps a row to reach TrimVideoFragment and switches its tabs with select. Saves
 * run real ffmpeg on background threads, so studio polls with Ui.waitFor until Studio lists the
 * expected number of files; ffprobe on the host then checks the written file in BsVideoEditor.
 * Rows are read by their tv_name text, and timeline drags are placed by handle fraction.
 */
package com.dallavan.videoeditorv2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.adapter2.ResolutionUtil;
import com.dallavan.videoeditorv2.database.AudioDatabase;
import com.dallavan.videoeditorv2.fragment.MusicPickerFragment;
import com.dallavan.videoeditorv2.fragment.StudioFragment;
import com.dallavan.videoeditorv2.fragment.TrimVideoFragment;
import com.dallavan.videoeditorv2.fragment.VideoListFragment;
import com.dallavan.videoeditorv2.host.Media;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.dallavan.videoeditorv2.video.VideoTimelineView;
import com.editor.video.vishimi.std.R;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoListAndEditorTest {
    /**
     * A fresh folder for each test's generated media.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void deviceVideosAreListedSearchedSortedAndOpenedInTheEditor() throws Exception {
        MainActivity activity = Ui.start(Media.video(tmp.getRoot(), "alpha.mp4", 3, 320, 240),
                Media.video(tmp.getRoot(), "beta.mkv", 5, 640, 360));
        ContentValues older = new ContentValues();
        older.put(MediaStore.Video.Media.DATE_ADDED, 1000); // beta was added long before alpha
        // The selection matches on the _data path's end, so only beta's MediaStore row gets the
        // older date, and the first listing shows alpha before beta.
        activity.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, older, "_data LIKE '%beta.mkv'", null);
        RecyclerView rows = openList(activity, 2);
        assertEquals(Arrays.asList("alpha", "beta"), names(rows));
        RecyclerView.ViewHolder beta = rows.findViewHolderForAdapterPosition(1);
        // The 5 s mkv shows as "00:05"; its size is given in KB.
        assertEquals("00:05", text(beta.itemView, R.id.tv_duration));
        assertTrue(text(beta.itemView, R.id.tv_size).endsWith("KB"));
        // Thumbnails load asynchronously, so the wait lasts until the image view gets a drawable.
        Ui.waitFor(() -> ((ImageView) beta.itemView.findViewById(R.id.iv_thumb)).getDrawable() != null, 10000);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.item_search).getActionView();
        // "BET" still matches "beta", so the search ignores case; filtering is asynchronous, hence
        // the wait.
        search.setQuery("BET", false);
        Ui.waitFor(() -> names(rows).equals(Arrays.asList("beta")), 5000);
        search.setQuery("", false);
        int[] sorts = {R.id.item_date_ascending, R.id.item_a_z, R.id.item_z_a, R.id.item_date_descending, R.id.item_z_a};
        for (int i = 0; i < sorts.length; i++) {
            Ui.menu(activity, sorts[i]);
            // Even steps put beta first: 0 date ascending (beta is older), 2 Z-A, 4 Z-A again; odd
            // steps, 1 A-Z and 3 date descending, put alpha first.
            List<String> expected = i % 2 == 0 ? Arrays.asList("beta", "alpha") : Arrays.asList("alpha", "beta");
            Ui.waitFor(() -> names(rows).equals(expected), 5000);
        }
        // the shown list changes on the main thread only, with the adapter told
        Ui.assertListKeptByBackgroundPart(() -> Ui.menu(activity, R.id.item_a_z), Ui.top(activity), "videos");
        // Once the held background part has run, A-Z reaches the rows.
        Ui.waitFor(() -> names(rows).equals(Arrays.asList("alpha", "beta")), 5000);
        // Z-A is left as the last choice so the reopened list can be checked to keep it.
        Ui.menu(activity, R.id.item_z_a);
        Ui.waitFor(() -> names(rows).equals(Arrays.asList("beta", "alpha")), 5000);

        activity.onBackPressed();
        Ui.idle();
        RecyclerView reopened = openList(activity, 2);
        // After back and reopen, the order and the checked menu item both stay at Z-A.
        assertEquals(Arrays.asList("beta", "alpha"), names(reopened));
        assertTrue(toolbar.getMenu().findItem(R.id.item_z_a).isChecked());
        TrimVideoFragment editor = tapRow(activity, reopened, 0);
        // Row 0 is now beta, so the editor's arguments carry its 640x360 size and a "video_scope"
        // of about 5000, within 100.
        assertEquals("640x360", editor.getArguments().getString("video_resolution"));
        assertEquals(5000, Long.parseLong(editor.getArguments().getString("video_scope")), 100);
    }

    @Test
    public void editorTrimsMakesAGifAndAddsMusicEachSavedIntoStudio() throws Exception {
        MainActivity activity = Ui.start(Media.video(tmp.getRoot(), "clip.mp4", 6, 640, 360), Media.audio(tmp.getRoot(), "song.mp3", 8));
        TrimVideoFragment editor = editor(activity);
        VideoTimelineView timeline = editor.getView().findViewById(R.id.video_timeline);
        // Handles at 0.25 and 0.75 of the 6 s clip keep 1.5 s to 4.5 s, which gives the 3 s that
        // probe expects.
        drag(timeline, 0, 0.25f);
        drag(timeline, 1, 0.75f);
        Ui.click(editor, R.id.tv_trim);
        Dialog save = ShadowDialog.getLatestDialog();
        save.findViewById(R.id.view_slow_convert).performClick();
        ((Spinner) save.findViewById(R.id.spinner)).setSelection(2);
        Ui.idle();
        // getResolutions(360, 640) gives "640x360 426x240 256x144", so spinner position 2 previews
        // 256x144.
        assertEquals("256x144", text(save.getWindow().getDecorView(), R.id.tv_preview_resolution));
        ok(save, R.id.edt_file_name, "cut", R.id.tv_ok);
        studio(activity, 1);
        assertEquals(activity.getString(R.string.save_video_success), Ui.toast());
        // Stream lines are joined by "|", followed by the rounded seconds.
        assertEquals("h264,video,256,144|aac,audio|3", probe("cut.mp4"));
        assertEquals("cut", AudioDatabase.getInstance(activity).getAll().get(0).getName());

        activity.onBackPressed();
        Ui.idle();
        select(activity, 1);
        Ui.click(Ui.top(activity), R.id.tv_trim);
        // The GIF dialog uses edt_name_file and btn_local_ok, while the trim dialog uses
        // edt_file_name and tv_ok.
        ok(ShadowDialog.getLatestDialog(), R.id.edt_name_file, "anim", R.id.btn_local_ok);
        studio(activity, 1);
        // The whole 6 s clip, saved as a 480x270 GIF from the 640x360 source.
        assertEquals("gif,video,480,270|6", probe("anim.gif"));
        assertEquals("anim", AudioDatabase.getInstance(activity).getAllGifs().get(0).getName());

        activity.onBackPressed();
        Ui.idle();
        editor = select(activity, 2);
        Ui.menu(activity, R.id.item_save);
        assertEquals(activity.getString(R.string.you_not_add_music), Ui.toast());
        Ui.click(editor, R.id.view_choose_music);
        // The picker lists the one audio file on the device, by its name without extension.
        RecyclerView songs = ((MusicPickerFragment) Ui.top(activity)).getView().findViewById(R.id.recycle_view);
        assertEquals(Arrays.asList("song"), names(songs));
        songs.findViewHolderForAdapterPosition(0).itemView.performClick();
        Ui.idle();
        TrimVideoFragment mixer = Ui.top(activity);
        BetterVideoPlayer preview = mixer.getView().findViewById(R.id.bvp);
        // Polls the preview player's m until it returns true, for up to 20 s.
        Ui.waitFor(preview::m, 20000);
        ((SeekBar) mixer.getView().findViewById(R.id.seekbar_music)).setProgress(40);
        assertEquals("40%", text(mixer.getView(), R.id.tv_music_pecent));
        Ui.menu(activity, R.id.item_save);
        ok(ShadowDialog.getLatestDialog(), R.id.edt_name_file, "mixed", R.id.btn_local_ok);
        studio(activity, 2);
        // The mixed file keeps the clip's 6 s, not the 8 s song's length.
        assertEquals("h264,video,640,360|aac,audio|6", probe("mixed.mp4"));
    }

    @Test
    public void ffmpegOutputGivesResolutionDurationAndProgress() {
        String probe = "  Duration: 00:01:02.50, start: 0.000000\n  Stream #0:0: Audio: aac (mp4a / 0x6134706D), 44100 Hz\n"
                + "  Stream #0:1[0x2]: Video: h264 (avc1 / 0x31637661), yuv420p(tv, progressive), 640x360 [SAR 1:1 DAR 16:9]\n";
        // The first two characters of getResolution's result come before the size and are dropped
        // here.
        assertEquals("640x360", FileUtils.getResolution(probe).substring(2));
        // 00:01:02.50 is 62 s plus 0.5 s, returned as the string "62500".
        assertEquals("62500", FileUtils.getDuration(probe));
        // Without a Video stream line, and below for input ffmpeg cannot read, the result is an
        // empty string rather than null.
        assertEquals("", FileUtils.getResolution(probe.replace("Video", "Data")));
        assertEquals("", FileUtils.getDuration("a.mp4: Invalid data found when processing input"));
        // time=00:01:02.50 gives 62.5 here; a line with no time= gives 0.
        assertEquals(62.5f, FileUtils.parseProgress("frame=  74 size=  59kB time=00:01:02.50 bitrate= 163.7kbits/s", 70), 0.001);
        assertEquals(0f, FileUtils.parseProgress("Press [q] to stop", 70), 0);
    }

    @Test
    public void resolutionChoicesStartWithTheVideosOwnSizeSoTheListIsNeverEmpty() {
        // The height is passed first: a landscape 640 by 360 lists its own size and then smaller
        // steps, while the swapped arguments list the same sizes as portrait.
        assertEquals("640x360 426x240 256x144", ResolutionUtil.getResolutions(360, 640));
        assertEquals("360x640 240x426 144x256", ResolutionUtil.getResolutions(640, 360));
        // A 160x120 video lists only its own size.
        assertEquals("160x120", ResolutionUtil.getResolutions(120, 160));
    }

    @Test
    public void trimNeedsOneSecondAndAGifOneToTwentySeconds() throws Exception {
        MainActivity activity = Ui.start(Media.video(tmp.getRoot(), "long.mp4", 22, 160, 120));
        TrimVideoFragment editor = editor(activity);
        VideoTimelineView timeline = editor.getView().findViewById(R.id.video_timeline);
        // The right handle at 0.01 of 22 s keeps about 0.22 s, under the 1 s trim minimum.
        drag(timeline, 1, 0.01f);
        Ui.click(editor, R.id.tv_trim);
        assertEquals(activity.getString(R.string.time_fail), Ui.toast());
        select(activity, 1);
        Ui.click(editor, R.id.tv_trim);
        // The GIF page shares that short range and rejects it too.
        assertEquals(activity.getString(R.string.not_convert_to_gif), Ui.toast());
        // Dragging the handle at 0.01 back to the end selects all 22 s, over the 20 s GIF limit.
        drag(timeline, 0.01f, 1);
        Ui.click(editor, R.id.tv_trim);
        assertEquals(activity.getString(R.string.not_convert_to_gif), Ui.toast());
        // None of the rejected taps opened a dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // 20/22 of 22 s is exactly 20 s, the largest length the GIF page accepts.
        drag(timeline, 1, 20 / 22f);
        Ui.click(editor, R.id.tv_trim);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void badNamesWriteNothingAndAFreeOneSavesAtTheOriginalSize() throws Exception {
        MainActivity activity = Ui.start(Media.video(tmp.getRoot(), "clip.mp4", 6, 320, 240));
        File folder = new File(Environment.getExternalStorageDirectory(), "BsVideoEditor");
        folder.mkdirs();
        // A one-byte taken.mp4 in the save folder makes the name "taken" collide.
        Files.write(new File(folder, "taken.mp4").toPath(), new byte[]{1});
        TrimVideoFragment editor = editor(activity);
        Ui.click(editor, R.id.tv_trim);
        Dialog save = ShadowDialog.getLatestDialog();
        String[] names = {"  ", "a:b", "taken"};
        // Names and toasts pair by index: blank, a colon, an existing file.
        int[] toasts = {R.string.name_file_can_not_empty, R.string.name_file_can_not_contain_character, R.string.name_file_exist};
        for (int i = 0; i < names.length; i++) {
            // All three names go through the same trim dialog, which is never reopened.
            ok(save, R.id.edt_file_name, names[i], R.id.tv_ok);
            assertEquals(activity.getString(toasts[i]), Ui.toast());
        }
        select(activity, 1);
        // Only the blank and colon names are tried on the GIF dialog.
        for (int i = 0; i < 2; i++) {
            Ui.click(editor, R.id.tv_trim);
            ok(ShadowDialog.getLatestDialog(), R.id.edt_name_file, names[i], R.id.btn_local_ok);
            assertEquals(activity.getString(toasts[i]), Ui.toast());
        }
        // After every rejection the folder holds only taken.mp4, the editor is still on top and
        // the database is empty.
        assertEquals(Arrays.asList("taken.mp4"), Arrays.asList(folder.list()));
        assertSame(editor, Ui.top(activity));
        assertTrue(AudioDatabase.getInstance(activity).getAll().isEmpty());
        select(activity, 0);
        VideoTimelineView timeline = editor.getView().findViewById(R.id.video_timeline);
        drag(timeline, 0, 1 / 6f);
        // 1/6 to 5/6 of the 6 s clip keeps 1 s to 5 s, 4 s, saved at 320x240 because no size was
        // picked.
        drag(timeline, 1, 5 / 6f);
        Ui.click(editor, R.id.tv_trim);
        ok(ShadowDialog.getLatestDialog(), R.id.edt_file_name, "free", R.id.tv_ok);
        studio(activity, 1);
        assertEquals("h264,video,320,240|aac,audio|4", probe("free.mp4"));
    }

    @Test
    public void cancelStopsFfmpegMidProgressAndDeletesThePartialFile() throws Exception {
        // A 20 s 640x360 clip takes long enough that progress can be caught between 0 and 100.
        MainActivity activity = Ui.start(Media.video(tmp.getRoot(), "long.mp4", 20, 640, 360));
        TrimVideoFragment editor = editor(activity);
        Ui.click(editor, R.id.tv_trim);
        Dialog save = ShadowDialog.getLatestDialog();
        save.findViewById(R.id.view_slow_convert).performClick();
        ok(save, R.id.edt_file_name, "part", R.id.tv_ok);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        long end = System.currentTimeMillis() + 20000;
        // Runs one main-looper task at a time, not idle(), so the loop can stop at the first
        // nonzero progress before the save ends; when the looper is idle it sleeps 5 ms so
        // ffmpeg's thread can post.
        while (progress.getProgress() == 0 && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertTrue(progress.getProgress() > 0 && progress.getProgress() < 100);
        File part = new File(Environment.getExternalStorageDirectory(), "BsVideoEditor/part.mp4");
        assertTrue(part.exists());
        // Cancelling must stop ffmpeg, close the dialog, delete the partial file and leave the
        // editor and database as they were.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Ui.waitFor(() -> !FFmpeg.getInstance(activity).isFFmpegCommandRunning(), 10000);
        assertFalse(progress.isShowing());
        assertFalse(part.exists());
        assertSame(editor, Ui.top(activity));
        assertTrue(AudioDatabase.getInstance(activity).getAll().isEmpty());
    }

    @Test
    public void aVideoFfmpegCannotReadIsNotOpened() throws Exception {
        MainActivity activity = Ui.start(Media.video(tmp.getRoot(), "clip.mp4", 2, 320, 240));
        // Overwrites, after startup, the copy listed under Movies, so the list still shows it
        // while ffmpeg cannot read it.
        Files.write(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4").toPath(), "not a video".getBytes());
        openList(activity, 1).findViewHolderForAdapterPosition(0).itemView.performClick();
        Fragment list = Ui.top(activity);
        // The toast comes from asynchronous work, so the test waits for any toast first.
        Ui.waitFor(() -> Ui.toast() != null, 10000);
        assertEquals(activity.getString(R.string.not_support_this_file), Ui.toast());
        assertSame(list, Ui.top(activity));
    }

    private static RecyclerView openList(MainActivity activity, int count) {
        // The home screen's iv_video_editor button opens the list; the wait lasts until count rows
        // exist.
        Ui.click(Ui.top(activity), R.id.iv_video_editor);
        VideoListFragment list = Ui.top(activity);
        RecyclerView rows = list.getView().findViewById(R.id.recycle_view);
        Ui.waitFor(() -> names(rows).size() == count, 5000);
        return rows;
    }

    private static TrimVideoFragment tapRow(MainActivity activity, RecyclerView rows, int position) {
        Fragment list = Ui.top(activity);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The next screen appears only after asynchronous work, so the wait lasts until the top
        // fragment changes.
        Ui.waitFor(() -> Ui.top(activity) != list, 10000);
        return Ui.top(activity);
    }

    private static TrimVideoFragment editor(MainActivity activity) {
        return tapRow(activity, openList(activity, 1), 0);
    }

    private static TrimVideoFragment select(MainActivity activity, int tab) {
        TrimVideoFragment editor = Ui.top(activity);
        ((TabLayout) editor.getView().findViewById(R.id.tabLayout)).getTabAt(tab).select();
        Ui.idle();
        return editor;
    }

    private static void ok(Dialog dialog, int field, String name, int button) {
        ((TextView) dialog.findViewById(field)).setText(name);
        // Ui.idle after the click lets the dialog's checks and any toast run before the caller
        // asserts.
        dialog.findViewById(button).performClick();
        Ui.idle();
    }

    /** Waits for the save to open Studio with count files in its list. */
    private static void studio(MainActivity activity, int count) {
        Ui.waitFor(() -> {
            // While the save runs the top may be another screen, so list stays null until Studio
            // is shown.
            RecyclerView list = Ui.top(activity) instanceof StudioFragment ? Ui.top(activity).getView().findViewById(R.id.recycle_view) : null;
            return list != null && list.getAdapter().getItemCount() == count;
        }, 60000);
    }

    /** A finger moves the handle at fraction from to fraction to. */
    private static void drag(VideoTimelineView timeline, float from, float to) {
        // x = half + fraction * span; at density 1 and width 312, half is 6, span 300, and
        // fraction 0.25 gives x = 81. DOWN goes at from, MOVE and UP at to.
        float half = 6 * timeline.getResources().getDisplayMetrics().density;
        float span = timeline.getWidth() - 2 * half;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            float x = half + (action == MotionEvent.ACTION_DOWN ? from : to) * span;
            timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5, 0));
        }
    }

    private static List<String> names(RecyclerView rows) {
        Ui.idle();
        List<String> names = new ArrayList<>();
        // Rows not laid out add null, so the size always equals the adapter's item count.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(i);
            names.add(row == null ? null : text(row.itemView, R.id.tv_name));
        }
        return names;
    }

    private static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** ffprobe's streams (codec, type, size) and whole seconds of a file in the save folder. */
    private static String probe(String name) throws Exception {
        // "csv=p=0" prints each stream as "codec,type,width,height" and the format's duration
        // alone on the last line.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,codec_type,width,height:format=duration",
                "-of", "csv=p=0", Environment.getExternalStorageDirectory() + "/BsVideoEditor/" + name).start();
        // ",*\n" removes trailing empty fields and joins the lines with "|", and the split is
        // taken at the last "|" before a bare number: "h264,video,256,144\naac,audio,,\n3.01"
        // becomes "h264,video,256,144|aac,audio" and "3.01", then rounds to "|3".
        String[] out = new String(p.getInputStream().readAllBytes()).trim().replaceAll(",*\n", "|").split("\\|(?=[0-9.]+$)");
        return out[0] + "|" + Math.round(Double.parseDouble(out[1]));
    }
}
