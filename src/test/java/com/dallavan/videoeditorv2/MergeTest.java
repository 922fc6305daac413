/*
 * End-to-end Robolectric tests of the video merger. A test picks videos on a two-list selection
 * screen, sometimes through search, and then opens the merge screen. There it reorders or swipes
 * rows through the ItemTouchHelper, either by real touch events or by calling its callback, and
 * saves through the name dialog. After saving, the stored record is read from AudioDatabase. Its
 * file is checked by running the external ffprobe and ffmpeg commands, so both must be on the
 * PATH. Most steps idle or advance the paused main looper, because list updates, the delayed row
 * taps and saving all finish through posted work.
 */
package com.dallavan.videoeditorv2;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.database.AudioDatabase;
import com.dallavan.videoeditorv2.fragment.MergeFragment;
import com.dallavan.videoeditorv2.fragment.StudioFragment;
import com.dallavan.videoeditorv2.fragment.VideoSearchFragment;
import com.dallavan.videoeditorv2.fragment.VideoSelectFragment;
import com.dallavan.videoeditorv2.host.Media;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.editor.video.vishimi.std.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MergeTest {
    /**
     * Holds the generated source videos; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** a 2 s and b 3 s at 320x240, c 1 s at 640x360, then the merger tile. */
    private MainActivity startOnMerger() throws Exception {
        File dir = tmp.getRoot();
        MainActivity activity = Ui.start(Media.video(dir, "a.mp4", 2, 320, 240), Media.video(dir, "b.mp4", 3, 320, 240),
                Media.video(dir, "c.mp4", 1, 640, 360));
        Ui.click(Ui.top(activity), R.id.iv_merger);
        return activity;
    }

    /** The device's videos (0) and the selection (1) of the multi-selection screen. */
    private static RecyclerView list(MainActivity activity, int side) {
        // The mount is expected to hold one container whose children 0 and 1 are the gallery and
        // selection lists.
        ViewGroup mount = Ui.top(activity).getView().findViewById(R.id.viewDetailsSelectFolder);
        return (RecyclerView) ((ViewGroup) mount.getChildAt(0)).getChildAt(side);
    }

    /** Taps a row; the gallery rows answer when the press is released, 200 ms later. */
    private static void tap(RecyclerView list, int row) {
        // Idles first so the row's view holder exists, then moves the looper clock 250 ms, past
        // the 200 ms release delay.
        Ui.idle();
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        later(250);
    }

    private static void later(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String name(RecyclerView list, int row, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    /** Saves through the name dialog with the given name. */
    private static void save(MainActivity activity, String name) {
        Ui.menu(activity, R.id.item_save);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_name_file)).setText(name);
        dialog.findViewById(R.id.btn_local_ok).performClick();
        Ui.idle();
    }

    private static String run(String... command) throws Exception {
        // Reads the command's whole standard output until the process closes it, decodes it with
        // the platform charset and trims the ends.
        return new String(new ProcessBuilder(command).start().getInputStream().readAllBytes()).trim();
    }

    /** Brightest pixel of the top rows of the frame at the given second (0: the black bars of a padded part). */
    private static int topOfFrame(String path, double second) throws Exception {
        // ffmpeg seeks to the given second, decodes one frame, keeps its top 4 rows at full width
        // and writes them to standard output as raw 8-bit gray bytes.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", String.valueOf(second), "-i", path, "-frames:v", "1",
                "-vf", "crop=iw:4:0:0", "-f", "rawvideo", "-pix_fmt", "gray", "-").start();
        int max = 0;
        for (byte b : p.getInputStream().readAllBytes()) {
            // Java bytes are signed, so the mask turns, for example, -56 into 200 before taking
            // the maximum.
            max = Math.max(max, b & 0xff);
        }
        return max;
    }

    /** The saved record's file as ffprobe sees it: "W,H" and the length in seconds. */
    private static String[] probe(MainActivity activity) throws Exception {
        List<VideoModel> saved = AudioDatabase.getInstance(activity).getAll();
        // Each test saves once, so exactly one record is expected.
        assertEquals(1, saved.size());
        String path = saved.get(0).getPath();
        // With csv=p=0, the first output line is the stream's "W,H" and the second is the
        // container duration. The record's own duration string and path are returned alongside
        // them.
        String[] out = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height:format=duration",
                "-of", "csv=p=0", path).split("\n");
        return new String[]{out[0], out[1], saved.get(0).getDuration(), path};
    }

    @Test
    public void mergerJoinsTheChosenVideosInTheChosenOrder() throws Exception {
        MainActivity activity = startOnMerger();
        RecyclerView gallery = list(activity, 0);
        RecyclerView chosen = list(activity, 1);
        tap(gallery, 0);
        assertEquals("a", name(chosen, 0, R.id.name));
        // a is 2 s long, so its size line must end with "00:02".
        assertTrue(name(chosen, 0, R.id.size).endsWith("00:02"));

        Ui.menu(activity, R.id.item_search);
        Fragment search = Ui.top(activity);
        assertTrue(search instanceof VideoSearchFragment);
        RecyclerView found = search.getView().findViewById(R.id.rv_audio);
        // With a already chosen, search lists two videos; the query "c" narrows that to one.
        assertEquals(2, found.getAdapter().getItemCount());
        Toolbar toolbar = search.getView().findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.item_search).getActionView()).setQuery("c", false);
        Ui.idle();
        assertEquals(1, found.getAdapter().getItemCount());
        found.findViewHolderForAdapterPosition(0).itemView.performClick();
        Ui.idle();
        assertTrue(Ui.top(activity) instanceof VideoSelectFragment);
        tap(gallery, 0);
        // Picking the search result adds c and returns to the selection screen, then the gallery
        // tap adds b, so the merge list starts as a, c, b.
        assertEquals(3, chosen.getAdapter().getItemCount());

        Ui.menu(activity, R.id.action_select_file);
        Fragment merge = Ui.top(activity);
        RecyclerView rows = merge.getView().findViewById(R.id.rv_merge);
        Ui.idle();
        assertEquals("c", name(rows, 1, R.id.name_song));
        // Drags b's handle up one row: a, b, c.
        View item = rows.findViewHolderForAdapterPosition(2).itemView;
        View handle = item.findViewById(R.id.iv_sort);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = item.getTop() + handle.getTop() + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Sends 18 events 16 ms apart: a down, 16 moves each a tenth of a row higher (1.6 rows in
        // all), and an up at the last height. The looper advances 16 ms per event so the
        // ItemTouchHelper sees time pass between events.
        for (int i = 0; i <= 17; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 17 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, action, x, y - Math.min(i, 16) * item.getHeight() / 10f, 0));
            later(16);
        }
        // Gives the drop animation time to finish before the row text is read.
        later(1000);
        assertEquals("b", name(rows, 1, R.id.name_song));

        save(activity, "joined");
        Ui.waitFor(() -> Ui.top(activity) instanceof StudioFragment, 60000);
        assertEquals(activity.getString(R.string.save_video_success), Ui.toast());
        String[] out = probe(activity);
        // The output takes the first video's 320x240 frame. Its length is 2+3+1 = 6 s, checked
        // within 1 s by ffprobe and exactly as "6000" ms in the record.
        assertEquals("320,240", out[0]);
        assertEquals(6.0, Double.parseDouble(out[1]), 1.0);
        assertEquals("6000", out[2]);
        assertTrue(out[3].endsWith("BsVideoEditor/joined.mp4"));
        // c, padded to the first one's 4:3 frame, comes last: from 5 s on.
        assertTrue(topOfFrame(out[3], 2.5) > 100 && topOfFrame(out[3], 4.5) > 100);
        assertEquals(0, topOfFrame(out[3], 5.5));
        Fragment studio = Ui.top(activity);
        // The studio's first child fragment must list the single saved video.
        RecyclerView studioList = studio.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.recycle_view);
        assertEquals(1, studioList.getAdapter().getItemCount());
    }

    @Test
    public void mergingNeedsTwoChosenVideosAndSumsTheirLengths() throws Exception {
        MainActivity activity = startOnMerger();
        RecyclerView gallery = list(activity, 0);
        String needTwo = activity.getString(R.string.you_need_to_have);
        Ui.menu(activity, R.id.action_select_file);
        // With nothing chosen, the select action only shows the need-two toast.
        assertEquals(needTwo, Ui.toast());
        tap(gallery, 0);
        Ui.menu(activity, R.id.action_select_file);
        // With one chosen, the select action still stays on the selection screen.
        assertTrue(Ui.top(activity) instanceof VideoSelectFragment);
        // Tapping the chosen video puts it back in its place.
        tap(list(activity, 1), 0);
        // Chosen videos leave the gallery; once a is removed from the selection, the gallery is
        // back to 3 rows with a first.
        assertEquals(3, gallery.getAdapter().getItemCount());
        assertEquals("a", name(gallery, 0, R.id.name));

        // The gallery reads a, b, c, so the first tap picks b. c then moves up to row 1, and the
        // second tap picks c.
        tap(gallery, 1);
        tap(gallery, 1);
        Ui.menu(activity, R.id.action_select_file);
        Fragment merge = Ui.top(activity);
        assertTrue(merge instanceof MergeFragment);
        // Lengths are summed in ms: b 3000 + c 1000 = 4000.
        assertEquals(4000, merge.getArguments().getLong("duration_video_merger"));
        List<VideoModel> videos = merge.getArguments().getParcelableArrayList("list_video");
        assertEquals("b", videos.get(0).getName());
        assertEquals("c", videos.get(1).getName());

        // Swiping one away leaves one: saving asks for two and opens no name dialog.
        RecyclerView rows = merge.getView().findViewById(R.id.rv_merge);
        Ui.idle();
        callback(rows).onSwiped(rows.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        Ui.idle();
        // Clears the last recorded dialog, so the null check below proves that saving opened none.
        ShadowDialog.reset();
        Ui.menu(activity, R.id.item_save);
        assertEquals(needTwo, Ui.toast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static ItemTouchHelper.Callback callback(RecyclerView rows) {
        // ItemTouchHelper attaches itself as an item decoration, so decoration 0 is expected to be
        // the helper; its callback is read from the private field.
        return ReflectionHelpers.getField(rows.getItemDecorationAt(0), "mCallback");
    }

    @Test
    public void movesAndSwipesKeepTheOrderAndLengthThatAreSaved() throws Exception {
        MainActivity activity = startOnMerger();
        RecyclerView gallery = list(activity, 0);
        for (int i = 0; i < 3; i++) {
            // Row 0 is picked each time because every pick shifts the rest of the gallery up,
            // which gives a, b, c.
            tap(gallery, 0);
        }
        Ui.menu(activity, R.id.action_select_file);
        RecyclerView rows = Ui.top(activity).getView().findViewById(R.id.rv_merge);
        Ui.idle();
        // c up two rows, one step at a time as ItemTouchHelper moves it, then a swiped away: c, b.
        ItemTouchHelper.Callback callback = callback(rows);
        // Swaps adjacent rows the way ItemTouchHelper would: a,b,c becomes a,c,b and then c,a,b.
        // Swiping row 1 then removes a and leaves c, b.
        callback.onMove(rows, rows.findViewHolderForAdapterPosition(2), rows.findViewHolderForAdapterPosition(1));
        Ui.idle();
        callback.onMove(rows, rows.findViewHolderForAdapterPosition(1), rows.findViewHolderForAdapterPosition(0));
        Ui.idle();
        callback.onSwiped(rows.findViewHolderForAdapterPosition(1), ItemTouchHelper.RIGHT);
        Ui.idle();
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("c", name(rows, 0, R.id.name_song));
        assertEquals("b", name(rows, 1, R.id.name_song));

        // Empty and colon-bearing names are refused with their own toasts before "cb" is accepted.
        save(activity, "");
        assertEquals(activity.getString(R.string.name_file_can_not_empty), Ui.toast());
        save(activity, "c:b");
        assertEquals(activity.getString(R.string.name_file_can_not_contain_character), Ui.toast());
        save(activity, "cb");
        Ui.waitFor(() -> Ui.top(activity) instanceof StudioFragment, 60000);
        String[] out = probe(activity);
        // c now comes first, so the output takes its 640x360 frame; the length is 1+3 = 4 s,
        // stored as "4000".
        assertEquals("640,360", out[0]);
        assertEquals(4.0, Double.parseDouble(out[1]), 1.0);
        assertEquals("4000", out[2]);
    }

    @Test
    public void withNoVideosTheMergerShowsTheEmptyMessage() throws Exception {
        MainActivity activity = Ui.start();
        Ui.click(Ui.top(activity), R.id.iv_merger);
        View screen = Ui.top(activity).getView();
        // With no device videos, the empty message is shown in place of the selection lists.
        assertTrue(screen.findViewById(R.id.tv_no_audio).isShown());
        assertFalse(screen.findViewById(R.id.viewDetailsSelectFolder).isShown());
    }
}
