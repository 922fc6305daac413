/*
 * Robolectric tests that drive small UI pieces directly, without navigating the app to them. The
 * first test feeds names into SaveFileDialog and ExportOptionsDialog and checks the callbacks they
 * make, in order, through one recording list. The second test checks TitleMenuAdapter rows and the
 * TrimOptionFragment label for each "actrion" value. It also checks how GifRepository filters and
 * orders MediaStore rows inserted into the shadow content provider, and where each AllIntentUntil
 * launcher leads.
 */
package com.dallavan.videoeditorv2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.adapter2.TitleMenuAdapter;
import com.dallavan.videoeditorv2.dialog.BaseDialog;
import com.dallavan.videoeditorv2.dialog.ExportOptionsDialog;
import com.dallavan.videoeditorv2.dialog.SaveFileDialog;
import com.dallavan.videoeditorv2.fragment.TrimOptionFragment;
import com.dallavan.videoeditorv2.listener.RenameListener;
import com.dallavan.videoeditorv2.model.GifModel;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.dallavan.videoeditorv2.repository.GifRepository;
import com.editor.video.vishimi.std.R;
import com.hq.adsdk.maindafa.AllIntentUntil;
import com.hq.adsdk.maindafa.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallerPartsTest {
    /** Records what a dialog tells its listener. */
    private static class Calls extends ArrayList<String> implements RenameListener, ExportOptionsDialog.ResolutionCallback {
        /**
         * Each callback appends one token, so a whole sequence can be compared as a single list
         * string. onSubmit joins name and path with a comma, so "my clip,my clip" is one entry,
         * while the list's toString separates entries with ", ".
         */
        public void onSubmit(String name, String path) { add(name + "," + path); }
        public void onCancel() { add("cancel"); }
        public void onEmptyName() { add("empty"); }
        public void onInvalidName() { add("invalid"); }
        public void onChooseResolution() { add("resolution"); }
    }

    /** Types each name into the shown dialog and taps OK; the dialog is shown again for the next name. */
    private static void submitNames(BaseDialog dialog, int nameId, int okId, String... names) {
        for (String name : names) {
            // Shown again on every pass, because each OK press closes the dialog.
            dialog.showDialog();
            ((EditText) dialog.getContentView().findViewById(nameId)).setText(name);
            dialog.getContentView().findViewById(okId).performClick();
            // This holds for every name passed in, including blank and invalid ones: the dialog
            // closes and reports through the listener instead of staying open.
            assertFalse(dialog.getDialog().isShowing());
        }
    }

    @Test
    public void nameDialogsSubmitTheTrimmedNameAndReportEmptyAndInvalidNames() throws Exception {
        MainActivity activity = Ui.start();
        Calls calls = new Calls();
        // "GIF_1" is expected to prefill the name field and "Save" to become the text of
        // R.id.save; setupViews alone is expected to show the dialog.
        SaveFileDialog save = new SaveFileDialog(activity, calls, "GIF_1", "Save");
        save.setupViews();
        assertTrue(save.getDialog().isShowing());
        assertEquals("Save", ((TextView) save.getContentView().findViewById(R.id.save)).getText().toString());
        assertEquals("GIF_1", ((EditText) save.getContentView().findViewById(R.id.edt_name_file)).getText().toString());
        // The three names cover one case each: surrounding spaces trimmed, blank reported as
        // empty, and a slash reported as invalid.
        submitNames(save, R.id.edt_name_file, R.id.btn_local_ok, "  my clip ", "   ", "a/b");
        save.getContentView().findViewById(R.id.btn_local_cancel).performClick();
        assertEquals("[my clip,my clip, empty, invalid, cancel]", calls.toString());

        calls.clear();
        // The recorder is passed twice, once as the rename listener and once as the resolution
        // callback, so both kinds of call land in one list.
        ExportOptionsDialog export = new ExportOptionsDialog(activity, calls, new VideoModel("1", "v", "/v.mp4", "1000", 1, "0"), calls);
        export.showDialog();
        TextView fast = export.getContentView().findViewById(R.id.tv_fast);
        assertEquals("Fast(recommended)", fast.getText().toString());
        ImageView fastIcon = export.getContentView().findViewById(R.id.iv_fast), slowIcon = export.getContentView().findViewById(R.id.iv_slow);
        // Clicks slow, then fast. Each click must flip isSlowSelected and swap the checked and
        // unchecked radio drawables, identified by the resource id the shadow records. The loop
        // leaves fast selected.
        for (int view : new int[]{R.id.view_slow_convert, R.id.view_fast_convert}) {
            export.getContentView().findViewById(view).performClick();
            boolean slow = view == R.id.view_slow_convert;
            assertEquals(slow, export.isSlowSelected());
            assertEquals(R.drawable.ic_radio_button_checked_black_24dp, shadowOf((slow ? slowIcon : fastIcon).getDrawable()).getCreatedFromResId());
            assertEquals(R.drawable.ic_radio_button_unchecked_black_24dp, shadowOf((slow ? fastIcon : slowIcon).getDrawable()).getCreatedFromResId());
        }
        // The "resolution" entry is recorded before any of the names that follow.
        export.getContentView().findViewById(R.id.view_choose_resolution).performClick();
        // A colon counts as invalid here, as the slash does in the save dialog.
        submitNames(export, R.id.edt_file_name, R.id.tv_ok, " out ", "", "a:b");
        assertEquals("[resolution, out,out, empty, invalid]", calls.toString());
    }

    @Test
    public void menuRowsTrimLabelsGifListAndLaunchersWork() throws Exception {
        MainActivity activity = Ui.start();
        TitleMenuAdapter menu = new TitleMenuAdapter();
        menu.addItem("Name");
        menu.addItem("Date");
        ListView parent = new ListView(activity);
        // Each row is expected to be a plain TextView with black text.
        for (int i = 0; i < 2; i++) {
            TextView row = (TextView) menu.getView(i, null, parent);
            assertEquals(i == 0 ? "Name" : "Date", row.getText().toString());
            assertEquals(Color.BLACK, row.getCurrentTextColor());
        }

        // "actrion" 0 must label the fragment "Trim video" and 1 "Convert to GIF". commitNow runs
        // the transaction at once, so getView is ready on the next line.
        for (int action = 0; action < 2; action++) {
            Bundle bundle = new Bundle();
            bundle.putInt("actrion", action);
            TrimOptionFragment option = TrimOptionFragment.newInstance(bundle);
            activity.getSupportFragmentManager().beginTransaction().add(R.id.view_container, option).commitNow();
            TextView label = option.getView().findViewById(R.id.tv_trim);
            assertEquals(action == 0 ? "Trim video" : "Convert to GIF", label.getText().toString());
        }

        // device images: a, b, c in the folder, added at 200, 300 and 100 s, and one elsewhere
        String[] images = {"GIFs/a.gif:200", "GIFs/b.gif:300", "GIFs/c.gif:100", "Pictures/d.png:400"};
        // Each entry is "relative path:seconds". For "GIFs/a.gif:200", DATA becomes
        // "/sdcard/GIFs/a.gif", TITLE becomes "a" (the text between the first '/' and the '.'),
        // and both dates become 200.
        for (String image : images) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, "/sdcard/" + image.split(":")[0]);
            values.put(MediaStore.Images.Media.TITLE, image.substring(image.indexOf('/') + 1, image.indexOf('.')));
            values.put(MediaStore.Images.Media.DATE_ADDED, image.split(":")[1]);
            values.put(MediaStore.Images.Media.DATE_MODIFIED, image.split(":")[1]);
            activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // Expected names for order codes 0 to 3. Names go a-z, then z-a. By date added (c 100, a
        // 200, b 300) they go oldest first as "cab", then newest first as "bac". d.png is outside
        // /GIFs/ and must not appear.
        String[] orders = {"abc", "cba", "cab", "bac"};
        for (int order = 0; order < 4; order++) {
            StringBuilder names = new StringBuilder();
            for (GifModel gif : GifRepository.getInstance().getGifList(activity, "/GIFs/", order)) {
                names.append(gif.getName());
            }
            assertEquals(orders[order], names.toString());
        }
        // The date is expected in milliseconds as text: a's 200 s becomes "200000".
        assertEquals("200000", GifRepository.getInstance().getGifList(activity, "/GIFs/", 0).get(0).getDate());

        AllIntentUntil.goMainActivity(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Intent-started activities are only recorded by the shadow, so the test resolves each
        // intent through the package manager to check its target.
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        // The register and login launchers are expected to open the same page with empty text.
        String[] urls = {"https://example.org/web", "https://example.org/xz", "", ""};
        Runnable[] launchers = {() -> AllIntentUntil.goHqMWeb(activity, urls[0]), () -> AllIntentUntil.goXiaoZhuHqMWeb(activity, urls[1]),
                () -> AllIntentUntil.goRegisterActivity(activity), () -> AllIntentUntil.goLoginActivity(activity)};
        for (int i = 0; i < 4; i++) {
            launchers[i].run();
            started = shadowOf(activity).getNextStartedActivity();
            // targetActivity is set when the intent resolves through an activity-alias; otherwise
            // the component's class name is the target.
            String target = activity.getPackageManager().resolveActivity(started, 0).activityInfo.targetActivity;
            assertEquals(WebViewActivity.class.getName(), target == null ? started.getComponent().getClassName() : target);
            // Starts the page with the recorded intent; the first child of its content view must
            // show the launcher's URL as text.
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
            assertEquals(urls[i], ((TextView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
        }
    }
}
