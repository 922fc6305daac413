/*
 * Robolectric tests of the studio screen, which lists saved videos, audio and GIFs. The save
 * helper writes real files into the BsVideoEditor folder, scans them and inserts AudioDatabase
 * records. The tests then open the studio and drive its rows, the per-row options dialog, the
 * action mode, the toolbar menus and search. They check files, media-store rows and the database.
 * Most helpers read the activity field, so each test sets it first; two tests use the adapters and
 * the database directly, without the UI.
 */
package com.dallavan.videoeditorv2;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.adapter.GifAdapter;
import com.dallavan.videoeditorv2.adapter.StudioAudioAdapter;
import com.dallavan.videoeditorv2.adapter.StudioVideoAdapter;
import com.dallavan.videoeditorv2.database.AudioDatabase;
import com.dallavan.videoeditorv2.fragment.BaseFragment;
import com.dallavan.videoeditorv2.fragment.GifFragment;
import com.dallavan.videoeditorv2.fragment.GifPlayFragment;
import com.dallavan.videoeditorv2.fragment.PlaybackDialogFragment;
import com.dallavan.videoeditorv2.fragment.StudioFragment;
import com.dallavan.videoeditorv2.fragment.VideoListFragment2;
import com.dallavan.videoeditorv2.host.Device;
import com.dallavan.videoeditorv2.host.Media;
import com.dallavan.videoeditorv2.model.GifModel;
import com.dallavan.videoeditorv2.model.MusicModel;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.dallavan.videoeditorv2.utils.AppPreferences;
import com.dallavan.videoeditorv2.utils.MediaScanner;
import com.editor.video.vishimi.std.R;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StudioTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by each test from Ui.start before any helper runs; helpers use it for the top fragment,
     * the content resolver and the window.
     */
    private MainActivity activity;

    @Test
    public void myStudioTileListsTheSavedFilesPlaysThemAndDeletesThem() throws Exception {
        activity = Ui.start();
        // Each batch returns its first file; later names are saved after it and so are listed
        // before it.
        File clip = save(0, "clip_one", "clip_two");
        File song = save(1, "song_one", "song_two");
        File gif = save(2, "gif_one", "gif_two");

        Ui.click(Ui.top(activity), R.id.iv_my_studio);
        assertTrue(list() instanceof VideoListFragment2);
        // The newest record comes first, so clip_two, saved second, heads the list.
        assertEquals(Arrays.asList("clip_two", "clip_one"), names());
        row(0).performClick();
        assertTrue(((BetterVideoPlayer) player().getView().findViewById(R.id.bvp)).m());
        // Back removes the player fragment from view_container1.
        back();
        assertNull(player());

        // Row 1 is clip_one, the file save returned.
        more(1, R.id.btn_detail);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvFilePath)).getText().toString().endsWith(clip.getPath()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes_detail).performClick();
        // Share and open must both hand out this content URI for the file, not its file path.
        Uri uri = Uri.parse("content://com.editor.video.videomaker.std.provider/external_files/BsVideoEditor/clip_one.mp4");
        more(1, R.id.btn_share);
        // The started intent wraps the share intent in EXTRA_INTENT, so the stream is read from
        // that inner intent.
        assertEquals(uri, shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM));
        more(1, R.id.btn_open_file);
        assertEquals(uri, shadowOf(activity).getNextStartedActivity().getData());
        more(1, R.id.btn_delete);
        confirm();
        assertEquals(Collections.singletonList("clip_two"), names());
        assertFalse(clip.exists());

        Ui.menu(activity, R.id.item_studio_audio);
        assertEquals(Arrays.asList("song_two", "song_one"), names());
        row(0).performClick();
        Ui.idle();
        // Tapping an audio row shows the playback dialog fragment under this tag, and it starts
        // playing at once.
        PlaybackDialogFragment playback = (PlaybackDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_playback");
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(playback, "mediaPlayer");
        assertTrue(mediaPlayer.isPlaying());
        playback.getDialog().findViewById(R.id.iv_playback_play).performClick();
        assertFalse(mediaPlayer.isPlaying());
        playback.dismiss();
        // Without the write-settings app op, the ringtone action opens the system screen for
        // granting it. With the op allowed, the ringtone setting must point at a media-store row
        // for song_one that is flagged as a ringtone.
        writeSettings(false);
        more(1, R.id.btn_set_ringtone);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        writeSettings(true);
        more(1, R.id.btn_set_ringtone);
        Uri ringtone = Uri.parse(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
        try (Cursor c = activity.getContentResolver().query(ringtone, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(song.getPath(), c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA)));
            assertEquals(1, c.getInt(c.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE)));
        }

        Ui.menu(activity, R.id.item_studio_gif);
        assertEquals(Arrays.asList("gif_two", "gif_one"), names());
        row(0).performClick();
        // A GIF row opens the GIF player and sets the full-screen window flag, which back clears.
        assertTrue(player() instanceof GifPlayFragment);
        assertTrue(fullScreen());
        back();
        assertFalse(fullScreen());
        // A long click starts action mode; check all followed by delete removes every GIF and
        // shows the empty-list text.
        row(0).performLongClick();
        mode().getMenu().performIdentifierAction(R.id.item_check_all, 0);
        mode().getMenu().performIdentifierAction(R.id.item_delete, 0);
        confirm();
        assertEquals(Collections.emptyList(), names());
        assertEquals(View.VISIBLE, list().getView().findViewById(R.id.tv_no_video).getVisibility());
        assertFalse(gif.exists());
    }

    @Test
    public void renameKeepsFolderAndExtensionAndRefusesTakenEmptyAndInvalidNames() throws Exception {
        activity = Ui.start();
        File clip = save(0, "clip");
        // "taken" exists only so that the duplicate-name refusal can be tried.
        File song = save(1, "song", "taken");
        File gif = save(2, "gif");
        Ui.click(Ui.top(activity), R.id.iv_my_studio);
        // Called here only to wait for the list to load before renaming.
        names();
        rename(0, "movie");
        assertRenamed(clip, "movie.mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // The database record takes the new name without its extension.
        assertEquals("movie", AudioDatabase.getInstance(activity).getAll().get(0).getName());

        Ui.menu(activity, R.id.item_studio_audio);
        assertEquals(Arrays.asList("taken", "song"), names());
        // A name already in use, a single space and a name with a colon are each refused with
        // their own toast, and the file stays in place.
        String[] refused = {"taken", " ", "a:b"};
        int[] messages = {R.string.name_file_exist, R.string.name_file_can_not_empty, R.string.name_file_can_not_contain_character};
        for (int i = 0; i < 3; i++) {
            rename(1, refused[i]);
            assertEquals(activity.getString(messages[i]), Ui.toast());
        }
        assertTrue(song.exists());
        rename(1, "tune");
        // tune stays after taken because taken was saved later.
        assertEquals(Arrays.asList("taken", "tune"), names());
        assertRenamed(song, "tune.mp3", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

        Ui.menu(activity, R.id.item_studio_gif);
        names();
        rename(0, "anim");
        assertRenamed(gif, "anim.gif", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        assertEquals(Collections.singletonList("anim"), names());
    }

    @Test
    public void actionModeTitleCountsCheckedRowsAndSwitchingListsEndsIt() throws Exception {
        activity = Ui.start();
        save(0, "clip_one", "clip_two");
        Ui.click(Ui.top(activity), R.id.iv_my_studio);
        names();
        row(0).performLongClick();
        // The title is the number of checked rows, as text.
        assertEquals("1", mode().getTitle());
        row(1).performClick();
        assertEquals("2", mode().getTitle());
        // In action mode a click on a checked row unchecks it.
        row(1).performClick();
        assertEquals("1", mode().getTitle());
        mode().getMenu().performIdentifierAction(R.id.item_check_all, 0);
        assertEquals("2", mode().getTitle());
        // Check all while every row is checked clears them and ends the mode.
        mode().getMenu().performIdentifierAction(R.id.item_check_all, 0);
        assertNull(mode());
        row(1).performLongClick();
        assertEquals("1", mode().getTitle());
        Fragment videos = list();
        Ui.menu(activity, R.id.item_studio_audio);
        // Switching to the audio list leaves the video fragment's actionMode at null.
        assertNull(ReflectionHelpers.getField(videos, "actionMode"));
    }

    @Test
    public void studioOpensTheListNamedByOpenFragmentWithSearchSortAndKeyboard() throws Exception {
        activity = Ui.start();
        save(2, "gif_a", "gif_b");
        StudioFragment studio = new StudioFragment();
        studio.setArguments(new Bundle());
        // open_fragment 2 opens the GIF page, the same type number save uses for GIFs.
        studio.getArguments().putInt("open_fragment", 2);
        ((BaseFragment) Ui.top(activity)).replaceFragment(studio);
        Ui.idle();
        assertTrue(list() instanceof GifFragment);
        assertEquals(Arrays.asList("gif_b", "gif_a"), names());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.item_studio_search).expandActionView();
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.item_studio_search).getActionView();
        // The query filters rows by name, so "_a" keeps only gif_a.
        search.setQuery("_a", false);
        assertEquals(Collections.singletonList("gif_a"), names());
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        keyboard.showSoftInput(search, 0);
        // Opening a row must hide the keyboard that the search had shown.
        row(0).performClick();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        back();

        Ui.menu(activity, R.id.item_a_z);
        // A–Z is stored as sort order 0 in current_sort_order; the 3 is only the fallback for this
        // read.
        assertEquals(0, (int) AppPreferences.getInstance().get("current_sort_order", Integer.class, 3));
        assertEquals(Arrays.asList("gif_a", "gif_b"), names());
    }

    @Test
    public void aReloadChangesEachListOnTheMainThreadOnly() throws Exception {
        activity = Ui.start();
        save(0, "clip_one", "clip_two");
        save(1, "song_one", "song_two");
        save(2, "gif_one", "gif_two");
        Ui.click(Ui.top(activity), R.id.iv_my_studio);
        int[] tabs = {R.id.item_studio_video, R.id.item_studio_audio, R.id.item_studio_gif};
        // Field names of each page's list, passed with the sort action to
        // Ui.assertListKeptByBackgroundPart.
        String[] fields = {"videos", "audioList", "gifs"};
        for (int i = 0; i < 3; i++) {
            Ui.menu(activity, tabs[i]);
            Ui.menu(activity, R.id.item_z_a);
            List<String> zToA = names();
            Ui.assertListKeptByBackgroundPart(() -> Ui.menu(activity, R.id.item_a_z), list(), fields[i]);
            // For these names, A–Z must be the exact reverse of Z–A.
            Collections.reverse(zToA);
            assertEquals(zToA, names());
        }
    }

    @Test
    public void recordsComeByTypeInTheSortOrderPreference() throws Exception {
        activity = Ui.start();
        AudioDatabase db = AudioDatabase.getInstance(activity);
        for (String record : new String[]{"b0", "c1", "a0", "e2", "d1"}) {
            // Each record string is a name letter plus a type digit: b0 is video b, c1 is audio c
            // and e2 is GIF e. Every record shares duration 1000 and bitrate "96".
            db.insert(record.substring(0, 1), "/s", 1000, "10", record.charAt(1) - '0', "", "96");
            // The pause keeps insert times apart, so the date orders are well defined.
            Thread.sleep(5);
        }
        // Each string lists the videos, then the audios, then the GIF. Order 0 is A–Z (ab cd), 1
        // is Z–A (ba dc), 2 is oldest first (b then a, c then d) and 3 is newest first (a then b,
        // d then c).
        String[] expected = {"ab cd e", "ba dc e", "ba cd e", "ab dc e"};
        for (int order = 0; order < 4; order++) {
            AppPreferences.getInstance().put("current_sort_order", order);
            StringBuilder names = new StringBuilder();
            db.getAll().forEach(v -> names.append(v.getName()));
            names.append(' ');
            db.getAllAudios().forEach(m -> names.append(m.getName()));
            assertEquals(expected[order], names.append(' ').append(db.getAllGifs().get(0).getName()).toString());
        }
        // Bitrate and duration come back as stored, 96 and 1000.
        assertEquals("96 1000", db.getAllAudios().get(0).getBitrate() + " " + db.getAllAudios().get(0).getDuration());
    }

    @Test
    public void dateHeadersMarkTheFirstRowOfEachDayInEitherOrder() {
        // Each date list holds two entries on day 3 and two on day 2, first running down and then
        // running up.
        long day = 86400000L;
        for (long[] dates : new long[][]{{3 * day + 9, 3 * day, 2 * day + 5, 2 * day}, {2 * day, 2 * day + 5, 3 * day, 3 * day + 9}}) {
            List<VideoModel> videos = new ArrayList<>();
            List<MusicModel> audios = new ArrayList<>();
            List<GifModel> gifs = new ArrayList<>();
            for (long date : dates) {
                videos.add(new VideoModel("1", "v", "/v", "0", 0, "" + date));
                audios.add(new MusicModel("1", "m", "/m", 0));
                gifs.add(new GifModel("1", "g", "/g"));
                audios.get(audios.size() - 1).setDateModified("" + date);
                gifs.get(gifs.size() - 1).setDateModified("" + date);
            }
            // All three adapters are built with the same trailing true flag and null for the other
            // two arguments.
            for (RecyclerView.Adapter<?> adapter : new RecyclerView.Adapter<?>[]{new StudioVideoAdapter(videos, null, null, true),
                    new StudioAudioAdapter(audios, null, null, true), new GifAdapter(gifs, null, null, true)}) {
                String types = "";
                for (int i = 0; i < 4; i++) {
                    types += adapter.getItemViewType(i);
                }
                // Rows 0 and 2 start a new day and get view type 0, while the rows that repeat the
                // day before them get 1, in both orders.
                assertEquals("0101", types);
            }
        }
    }

    // Puts files in the save folder, recorded as the tools do (type 0 video, 1 audio, 2 GIF); returns the first
    private File save(int type, String... names) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "BsVideoEditor");
        List<File> files = new ArrayList<>();
        for (String name : names) {
            // Audio is generated as mp3, while videos and GIFs both start from a small mp4.
            File file = type == 1 ? Media.audio(dir, name + ".mp3", 2) : Media.video(dir, name + ".mp4", 1, 160, 120);
            // The first value from Device.register becomes the record's duration for video and
            // audio; GIF records get 0.
            long ms = Device.register(file.getPath())[0];
            if (type == 2) {
                // The host ffmpeg makes a GIF 200 px wide with the height kept in proportion, and
                // the mp4 is then removed.
                new ProcessBuilder("ffmpeg", "-v", "error", "-i", file.getPath(), "-vf", "scale=200:-1", dir + "/" + name + ".gif").start().waitFor();
                file.delete();
                file = new File(dir, name + ".gif");
            }
            // Scanning puts the file in the media store, which the rename and ringtone checks
            // query.
            MediaScanner.scanFile(activity, file.getPath());
            // Every record gets bitrate "128" and the file length as its size.
            AudioDatabase.getInstance(activity).insert(name, file.getPath(), type == 2 ? 0 : ms, String.valueOf(file.length()), type, "", "128");
            files.add(file);
        }
        return files.get(0);
    }

    private Fragment list() {
        // The page the studio currently shows in its container.
        return Ui.top(activity).getChildFragmentManager().findFragmentById(R.id.fl_studio_container);
    }

    // The names the shown list holds once it has loaded
    private List<String> names() {
        // A hidden progress bar means the page has finished loading.
        Ui.waitFor(() -> list().getView().findViewById(R.id.progressbar).getVisibility() == View.GONE, 5000);
        RecyclerView recycler = list().getView().findViewById(R.id.recycle_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    private View row(int i) {
        // Idling first lets pending layout finish, so the row has a view holder.
        Ui.idle();
        return ((RecyclerView) list().getView().findViewById(R.id.recycle_view)).findViewHolderForAdapterPosition(i).itemView;
    }

    private ActionMode mode() {
        Ui.idle();
        // Reads the page's actionMode field, which is null when no mode is active.
        return ReflectionHelpers.getField(list(), "actionMode");
    }

    private void more(int row, int button) {
        // Opens the row's options dialog and taps the given button in it.
        row(row).findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Ui.idle();
    }

    private void rename(int row, String name) {
        more(row, R.id.btn_rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_name_file)).setText(name);
        dialog.findViewById(R.id.btn_local_ok).performClick();
        Ui.idle();
    }

    private void confirm() {
        // Keeps the last AlertDialog that is still showing, because earlier dialogs may already be
        // dismissed.
        AlertDialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown = dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : shown;
        }
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }

    // The file was moved within its folder and its media-store row follows it
    private void assertRenamed(File old, String name, Uri table) {
        File renamed = new File(old.getParentFile(), name);
        assertFalse(old.exists());
        assertTrue(renamed.exists());
        try (Cursor c = activity.getContentResolver().query(table, null, MediaStore.MediaColumns.DATA + " = ?", new String[]{renamed.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            // The media-store title is the new name without its extension.
            assertEquals(name.substring(0, name.indexOf('.')), c.getString(c.getColumnIndex(MediaStore.MediaColumns.TITLE)));
        }
    }

    private Fragment player() {
        Ui.idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.view_container1);
    }

    private void back() {
        activity.onBackPressed();
        Ui.idle();
    }

    private boolean fullScreen() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    private void writeSettings(boolean allowed) {
        // Sets the write-settings app op for this app, which decides which path the ringtone
        // action takes.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
