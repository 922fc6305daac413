/*
 * Robolectric tests of the home screen and the settings screen. They cover toolbar items and
 * tiles, the About, share and rate rows, the folder-picker tree, the select and default buttons,
 * and the create-folder dialog. The chosen save folder is checked in three places: the
 * "local_save_file" preference, the last "action_choose_folder" broadcast and the settings
 * screen's path text. One test then saves a speed edit into the chosen folder. The helpers at the
 * bottom find tree rows by walking the picker's view hierarchy for R.id.tv_node_name.
 */
package com.dallavan.videoeditorv2;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallavan.core.InterstitialAdManager;
import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.fragment.SettingsFragment;
import com.dallavan.videoeditorv2.fragment.SpeedFragment;
import com.dallavan.videoeditorv2.fragment.StudioFragment;
import com.dallavan.videoeditorv2.fragment.VideoListFragment;
import com.dallavan.videoeditorv2.fragment.VideoSelectFragment;
import com.dallavan.videoeditorv2.host.Media;
import com.dallavan.videoeditorv2.utils.AppPreferences;
import com.editor.video.vishimi.std.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void homeToolbarItemsAndTilesOpenTheirScreens() throws Exception {
        MainActivity activity = Ui.start();
        // The ad manager is read from a private field so that the ads item's effect can be
        // counted.
        InterstitialAdManager ads = ReflectionHelpers.getField(activity, "adManager");
        toolbarItem(activity, R.id.item_ads);
        assertEquals(1, ads.getShownCount());
        toolbarItem(activity, R.id.item_setting);
        assertTrue(Ui.top(activity) instanceof SettingsFragment);
        activity.onBackPressed();
        Ui.idle();
        // Each entry is a tile id, the screen class it must open and the "actrion" argument it
        // must carry; -1 means the argument is absent, because getInt returns that default.
        Object[][] tiles = {{R.id.iv_my_studio, StudioFragment.class, -1}, {R.id.iv_merger, VideoSelectFragment.class, -1},
                {R.id.iv_video_editor, VideoListFragment.class, 0}, {R.id.iv_speed, VideoListFragment.class, 1},
                {R.id.iv_mp3_convert, VideoListFragment.class, 2}};
        for (Object[] tile : tiles) {
            Ui.click(Ui.top(activity), (int) tile[0]);
            Fragment screen = Ui.top(activity);
            assertEquals(tile[1], screen.getClass());
            assertEquals(tile[2], screen.getArguments().getInt("actrion", -1));
            // Goes back to home before the next tile.
            activity.onBackPressed();
            Ui.idle();
        }
        Ui.click(Ui.top(activity), R.id.iv_more_app);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsChoosesTheFolderThatSpeedThenSavesInto() throws Exception {
        MainActivity activity = Ui.start(Media.video(tmp.getRoot(), "clip.mp4", 2, 320, 240));
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        toolbarItem(activity, R.id.item_setting);
        // The default save folder is BsVideoEditor under external storage, with a trailing slash.
        assertEquals(storage + "/BsVideoEditor/", text(Ui.top(activity), R.id.tv_show_path));
        Fragment picker = openPicker(activity);
        // Tapping a node expands it. The match is by prefix because the storage row's text also
        // carries the sizes.
        node(picker, "Internal storage");
        node(picker, "Movies");
        assertEquals(storage + "/Movies/", text(picker, R.id.tv_preview_folder));
        Ui.click(picker, R.id.tv_select);
        assertEquals(storage + "/Movies/", text(Ui.top(activity), R.id.tv_show_path));

        activity.onBackPressed();
        Ui.idle();
        Ui.click(Ui.top(activity), R.id.iv_speed);
        RecyclerView list = Ui.top(activity).getView().findViewById(R.id.recycle_view);
        // The list fills asynchronously, so the test waits until it shows the one device video.
        Ui.waitFor(() -> list.getAdapter().getItemCount() == 1, 5000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Ui.waitFor(() -> Ui.top(activity) instanceof SpeedFragment, 20000);
        Ui.menu(activity, R.id.item_save);
        // Accepts the suggested name.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_local_ok).performClick();
        Ui.waitFor(() -> Ui.top(activity) instanceof StudioFragment, 30000);
        // The speed result, named with an "SP_" prefix, must land in the folder chosen above.
        assertEquals(1, new File(storage, "Movies").listFiles((dir, name) -> name.startsWith("SP_")).length);
    }

    @Test
    public void aboutShowsTheVersionShareOpensTheStoreAndFeedbackAMail() throws Exception {
        MainActivity activity = Ui.start();
        toolbarItem(activity, R.id.item_setting);
        Fragment settings = Ui.top(activity);
        Ui.click(settings, R.id.view_version);
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals("Version: " + version, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_version)).getText().toString());

        String id = "details?id=" + activity.getPackageName();
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + id));
        // While activities are checked, an intent that does not resolve fails to start. At first
        // only the web intent resolves, so share must start it; once the market intent also
        // resolves, share must start that instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        Ui.click(settings, R.id.view_share);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + id));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        Ui.click(settings, R.id.view_share);
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // Checking is turned off so the rate row can start its intent unresolved. That intent must
        // carry the mail intent as EXTRA_INTENT.
        shadowOf(activity.getApplication()).checkActivities(false);
        Ui.click(settings, R.id.view_rate);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(activity.getString(R.string.app_name)));
    }

    @Test
    public void treeShowsStorageSizesAndVisibleFoldersThreeLevelsDown() throws Exception {
        MainActivity activity = Ui.start();
        File storage = Environment.getExternalStorageDirectory();
        // 1000 blocks in total, 300 free and 250 available, so the label is expected to show
        // (1000-250)/1000 blocks, each of ShadowStatFs.BLOCK_SIZE bytes.
        ShadowStatFs.registerStats(storage, 1000, 300, 250);
        // d lies a fourth level down and must not appear. Neither must the dot-named folders or
        // the plain file.
        new File(storage, "a/b/c/d").mkdirs();
        new File(storage, ".hidden/x").mkdirs();
        new File(storage, "a/b/.hidden").mkdirs();
        new File(storage, "a/file.txt").createNewFile();
        toolbarItem(activity, R.id.item_setting);
        Fragment picker = openPicker(activity);
        for (String name : new String[]{"Internal storage", "a", "b", "c"}) {
            node(picker, name);
        }
        String sizes = "(" + Formatter.formatFileSize(activity, 750L * ShadowStatFs.BLOCK_SIZE) + "/"
                + Formatter.formatFileSize(activity, 1000L * ShadowStatFs.BLOCK_SIZE) + ")";
        // After tapping through to c, the tree holds exactly these four rows.
        assertEquals(Arrays.asList("Internal storage" + sizes, "a", "b", "c"), names(picker.getView(), new ArrayList<>()));
        // Tapping a node previews its path with a trailing slash.
        assertEquals(new File(storage, "a/b/c") + "/", text(picker, R.id.tv_preview_folder));
    }

    @Test
    public void selectAndDefaultStoreThePathAndBroadcastIt() throws Exception {
        MainActivity activity = Ui.start();
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        toolbarItem(activity, R.id.item_setting);
        // Nothing chosen: select stores the default folder
        Ui.click(openPicker(activity), R.id.tv_select);
        String stored = AppPreferences.getInstance().get("local_save_file", String.class, null);
        assertTrue(stored, stored.endsWith("/BsVideoEditor/") && !stored.contains("//"));
        assertEquals(stored, lastChoice(activity));

        // A stored Movies path is set first, so the default button's reset can be seen. The reset
        // must also create the folder.
        AppPreferences.getInstance().put("local_save_file", storage + "/Movies/");
        Ui.click(openPicker(activity), R.id.tv_default);
        assertEquals(storage + "/BsVideoEditor/", AppPreferences.getInstance().get("local_save_file", String.class, null));
        assertEquals(storage + "/BsVideoEditor/", lastChoice(activity));
        assertEquals(storage + "/BsVideoEditor/", text(Ui.top(activity), R.id.tv_show_path));
        assertTrue(new File(storage, "BsVideoEditor").isDirectory());
    }

    @Test
    public void createFolderChecksTheNameThenCreatesAndSelectsIt() throws Exception {
        MainActivity activity = Ui.start();
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        toolbarItem(activity, R.id.item_setting);
        Fragment picker = openPicker(activity);
        node(picker, "Internal storage");
        node(picker, "Movies");
        Ui.menu(activity, R.id.item_add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView name = dialog.findViewById(R.id.edt_name_file);
        // Each bad name is paired with the toast it must raise. The dialog stays open after each
        // one.
        String[][] bad = {{"  ", activity.getString(R.string.input_name_folder)},
                {"a:b", activity.getString(R.string.name_file_can_not_contain_character)}};
        for (String[] entry : bad) {
            name.setText(entry[0]);
            dialog.findViewById(R.id.btn_local_ok).performClick();
            Ui.idle();
            assertEquals(entry[1], Ui.toast());
            assertTrue(dialog.isShowing());
        }
        name.setText("Mine");
        // The preview follows the typed name under the folder picked in the tree.
        assertEquals("Folder will be created: " + movies + "/Mine", text(dialog.findViewById(R.id.tv_preview)));
        dialog.findViewById(R.id.btn_local_ok).performClick();
        Ui.idle();
        assertFalse(dialog.isShowing());
        assertTrue(new File(movies, "Mine").isDirectory());
        // Creating the folder also selects it; it is stored with a trailing slash and shown once
        // the settings screen is on top.
        assertEquals(movies + "/Mine/", AppPreferences.getInstance().get("local_save_file", String.class, null));
        assertEquals(movies + "/Mine/", text(Ui.top(activity), R.id.tv_show_path));
    }

    private static void toolbarItem(MainActivity activity, int id) {
        // Toolbar items are found inside the activity's toolbar and clicked directly, then the
        // looper is idled.
        activity.findViewById(R.id.toolbar).findViewById(id).performClick();
        Ui.idle();
    }

    private static Fragment openPicker(MainActivity activity) {
        Ui.click(Ui.top(activity), R.id.view_path);
        return Ui.top(activity);
    }

    private static String text(Fragment screen, int id) {
        return text(screen.getView().findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String lastChoice(MainActivity activity) {
        List<Intent> sent = shadowOf(activity).getBroadcastIntents();
        // The last broadcast must be the folder choice; its "path_save_file" extra is returned.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("action_choose_folder", last.getAction());
        return last.getStringExtra("path_save_file");
    }

    /** Taps the tree row whose name starts with the given text. */
    private static void node(Fragment picker, String name) {
        // Taps the first row in layout order that matches and idles; fails the test if no row
        // matches.
        for (View row : rows(picker.getView(), new ArrayList<>())) {
            if (text(row.findViewById(R.id.tv_node_name)).startsWith(name)) {
                row.performClick();
                Ui.idle();
                return;
            }
        }
        throw new AssertionError("no node " + name);
    }

    private static List<View> rows(View view, List<View> found) {
        // Walks the hierarchy depth first. The parent of each R.id.tv_node_name view counts as one
        // row.
        if (view.getId() == R.id.tv_node_name) {
            found.add((View) view.getParent());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static List<String> names(View view, List<String> found) {
        // Returns the row labels in the same order the rows are found.
        for (View row : rows(view, new ArrayList<>())) {
            found.add(text(row.findViewById(R.id.tv_node_name)));
        }
        return found;
    }
}
