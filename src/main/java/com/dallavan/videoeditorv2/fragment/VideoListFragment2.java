/*
 * Lists saved video records from the database and lets the user open, share, rename, delete or
 * inspect them, either one at a time through an options dialog or in bulk through a support action
 * mode. loadVideos starts LoadVideosTask, which reads all records off the main thread and refills
 * allVideos and videos, the list the adapter draws. selectedIndex is set by item and "more"
 * clicks, and every single-item action reads it. A receiver registered in setupViews finishes the
 * action mode or reloads after a sort-order broadcast.
 */
package com.dallavan.videoeditorv2.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dallavan.videoeditorv2.utils.AppPreferences;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.dallavan.videoeditorv2.utils.Logger;
import com.dallavan.videoeditorv2.utils.MediaScanner;
import com.dallavan.videoeditorv2.utils.toast.ToastUtils;
import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.adapter.StudioVideoAdapter;
import com.dallavan.videoeditorv2.database.AudioDatabase;
import com.dallavan.videoeditorv2.custom.LayoutMangager;
import com.dallavan.videoeditorv2.dialog.DetailDialog;
import com.dallavan.videoeditorv2.dialog.OptionDialog;
import com.dallavan.videoeditorv2.dialog.RenameFileDialog;
import com.dallavan.videoeditorv2.listener.RenameListener;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.editor.video.vishimi.std.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoListFragment2 extends BaseFragment implements StudioVideoAdapter.OnStudioVideoActionListener, OptionDialog.OptionCallback, RenameListener {
    private RecyclerView recyclerView;
    OptionDialog optionsDialog;
    private StudioVideoAdapter adapter;
    private TextView emptyView;
    /**
     * videos is the list the adapter shows and that click positions index; allVideos keeps the
     * full load so filterVideos can always filter from it.
     */
    private List<VideoModel> videos = new ArrayList<>();
    private List<VideoModel> allVideos = new ArrayList<>();
    public boolean selectionMode = false;
    private MainActivity activity;
    private ProgressBar progressBar;
    private RenameFileDialog renameDialog;
    private AudioDatabase videoDatabase;
    private StudioFragment.KeyboardCallback keyboardListener;
    public boolean allSelected = false;
    /**
     * Kept equal to the number of entries in selectedVideos by onItemCheckChanged and
     * toggleSelectAll, and shown as the action-mode title.
     */
    public int selectedCount = 0;
    private String folderPath = null;
    private List<VideoModel> selectedVideos = new ArrayList<>();
    /**
     * Index into videos of the row that the options dialog and its callbacks act on.
     */
    private int selectedIndex = 0;
    private ActionMode actionMode = null;
    private BottomSheetDialog bottomSheet;
    /**
     * 3 is the same fallback used when reading the preference and the sort-order broadcast extra.
     */
    private int sortOrder = 3;


    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            switch (intent.getAction()) {
                case "clear_action_mode":
                    // With no action mode active, a clear request is ignored.
                    if (actionMode == null) return;
                    actionMode.finish();
                    break;
                case "update_choose_sort_order":
                    sortOrder = intent.getIntExtra("current_sort_order", 3);
                    // reloadVideos reloads the list and also closes any open options dialog.
                    reloadVideos();
                    break;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity or this cast throws; the reference is later used to
        // start the action mode and inflate its menu.
        activity = (MainActivity) context;
    }


    @Override
    public void setupViews() {

        // Order matters: loadVideos needs progressBar and LoadVideosTask needs videoDatabase and
        // adapter, all set in initViews. The receiver is registered before the first load.
        initViews();
        registerActionReceiver();
        loadVideos();
    }

    private void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("clear_action_mode");
        intentFilter.addAction("update_choose_sort_order");
        getContext().registerReceiver(actionReceiver, intentFilter);
    }

    @Override
    public void onDestroyView() {
        // Pairs with registerActionReceiver in setupViews, so broadcasts stop when the view is
        // torn down.
        getContext().unregisterReceiver(actionReceiver);
        super.onDestroyView();
    }

    private void initViews() {
        videoDatabase = AudioDatabase.getInstance(getContext());
        sortOrder = AppPreferences.getInstance().get("current_sort_order", Integer.class, 3);
        folderPath = "/BsVideoEditor/Video";
        // The adapter gets the same list instance as videos, so LoadVideosTask clearing and
        // refilling videos changes what it draws once notifyDataSetChanged runs.
        adapter = new StudioVideoAdapter(videos, this, this, true);
        progressBar = findView(R.id.progressbar);
        emptyView = findView(R.id.tv_no_video);
        recyclerView = findView(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LayoutMangager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    private void reloadVideos() {
        loadVideos();
        dismissOptionsDialog();
    }

    private void dismissOptionsDialog() {
        if (optionsDialog != null) {
            optionsDialog.dismissDialog();
        }
    }

    private void loadVideos() {
        // Shown here and hidden in the task's onPostExecute; each call starts a new task, so
        // overlapping reloads each refill the lists in turn.
        progressBar.setVisibility(View.VISIBLE);
        new LoadVideosTask().execute();
    }

    public void setKeyboardCallback(StudioFragment.KeyboardCallback keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    @Override
    public void onItemClick(int position) {
        selectedIndex = position;
        if (keyboardListener != null) {
            keyboardListener.onHideKeyboard();
        }
        openVideoEditor();
    }

    private void openVideoEditor() {
        Bundle bundle = new Bundle();

        // The row at selectedIndex goes to VideoPlayFragment as "video_model"; the transaction
        // replaces view_container1 and joins the back stack, so Back returns to this list.
        bundle.putParcelable("video_model", videos.get(selectedIndex));

        getActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.animation_left_to_right, R.anim.animation_right_to_left, R.anim.animation_left_to_right, R.anim.animation_right_to_left)
                .replace(R.id.view_container1, VideoPlayFragment.newInstance(bundle))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public boolean onItemLongClick(int position) {
        // A long click while already selecting changes nothing but still returns true, so the
        // click is consumed.
        if (!selectionMode) {
            FileUtils.hideKeyboard(getActivity());
            startActionMode();
            // startSupportActionMode runs onCreateActionMode first, which unchecks every row, so
            // the pressed row is checked only after that reset.
            videos.get(position).setChecked(true);
            adapter.notifyDataSetChanged();
        }
        return true;
    }

    public void startActionMode() {
        activity.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                selectionMode = true;

                for (VideoModel videoModel : videos) {
                    videoModel.setChecked(false);
                }

                adapter.notifyDataSetChanged();
                actionMode = mode;
                // The title shows the selection count and starts at "0".
                actionMode.setTitle("0");
                activity.getMenuInflater().inflate(R.menu.menu_delete, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false means the menu inflated at creation is not updated.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.item_delete:
                        confirmDeleteSelected(actionMode);
                        break;

                    case R.id.item_check_all:
                        toggleSelectAll();
                        break;
                }

                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Resets all selection state and unchecks every row, however the mode ends: Back,
                // a finished delete, or deselect-all.
                selectionMode = false;
                allSelected = false;
                selectedCount = 0;

                if (selectedVideos != null) {
                    selectedVideos.clear();
                }

                for (VideoModel videoModel : videos) {
                    videoModel.setChecked(false);
                }

                adapter.notifyDataSetChanged();
                VideoListFragment2.this.actionMode.finish();

                VideoListFragment2.this.actionMode = null;
            }
        });
    }

    /**
     * The first call checks every shown video and copies all of them into selectedVideos; for
     * example, with 5 rows the count and title become 5. The second call unchecks them, clears the
     * selection and ends the mode.
     */
    private void toggleSelectAll() {
        if (!allSelected) {
            selectedCount = videos.size();
            allSelected = true;

            for (VideoModel videoModel : videos) {
                videoModel.setChecked(true);
            }

            adapter.notifyDataSetChanged();
            actionMode.setTitle("" + selectedCount);
            selectedVideos.clear();
            selectedVideos.addAll(videos);
        } else {
            allSelected = false;

            for (VideoModel videoModel : videos) {
                videoModel.setChecked(false);
            }

            selectedVideos.clear();
            selectedCount = 0;
            actionMode.setTitle("" + selectedCount + " ");
            // Ending the mode triggers onDestroyActionMode, which resets the remaining flags and
            // redraws the list.
            actionMode.finish();
        }
    }

    @Override
    public void onMoreClick(int position) {
        Logger.log("xxxxxxxxxxxxxxx   " + position);
        // Set before the dialog opens so that its rename, delete, open, share and detail callbacks
        // all act on this row.
        selectedIndex = position;
        showItemMenu(videos.get(position));
    }

    public void showItemMenu(VideoModel videoModel) {
        optionsDialog = new OptionDialog(getContext(), videoModel, this, true);
        optionsDialog.showDialog();
    }

    @Override
    public void onRename(String fileName) {
        showRenameDialog(fileName);
    }

    @Override
    public void onDelete() {
        showDeleteConfirm();
    }

    private void showRenameDialog(String fileName) {
        renameDialog = new RenameFileDialog(getContext(), this, fileName, getString(R.string.rename));
        renameDialog.showDialog();
        dismissOptionsDialog();
    }

    private void showDeleteConfirm() {
        // The model is captured when the dialog is built, so Yes deletes this record even if
        // selectedIndex changes while the dialog is open.
        final VideoModel videoModel = videos.get(selectedIndex);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.delete_this_record));
        builder.setNegativeButton(android.R.string.no, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
            ToastUtils.makeText(getContext(), getString(R.string.delete_video_success), ToastUtils.LENGTH_SHORT_FLAG, 1).show();

            // Order: remove the file, rescan its path so the media index drops it, delete the row
            // by its id parsed as an int, then reload the list.
            new File(videoModel.getPath()).delete();
            MediaScanner.scanFile(getContext(), videoModel.getPath());
            videoDatabase.delete(Integer.parseInt(videoModel.getId()));
            reloadVideos();
        });
        builder.create().show();
        optionsDialog.showDialog();
    }

    @Override
    public void onOpenFile() {
        final VideoModel videoModel = videos.get(selectedIndex);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // On API 24 and later the file is exposed through a FileProvider content URI for this
        // authority, and older versions use a plain file URI; the read flag lets the viewer open
        // it.
        Uri uri = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(getContext(), "com.editor.video.videomaker.std.provider", new File(videoModel.getPath())) : Uri.fromFile(new File(videoModel.getPath()));
        intent.setDataAndType(uri, "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);

        optionsDialog.dismissDialog();
    }

    @Override
    public void onShare() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        // Built the same way as in onOpenFile, then sent as EXTRA_STREAM through a chooser.
        Uri uri = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(getContext(), "com.editor.video.videomaker.std.provider", new File(videos.get(selectedIndex).getPath())) : Uri.fromFile(new File(videos.get(selectedIndex).getPath()));

        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));

        optionsDialog.dismissDialog();
    }

    @Override
    public void onDetail() {
        final VideoModel videoModel = videos.get(selectedIndex);
        DetailDialog detailDialog = new DetailDialog(getContext());
        detailDialog.setDetailListener(view -> detailDialog.dismissDialog());

        View rootView = detailDialog.getContentView();
        TextView tvSize = rootView.findViewById(R.id.tvSize);
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        TextView tvFilepath = rootView.findViewById(R.id.tvFilePath);
        TextView tvDuaration = rootView.findViewById(R.id.tvDuaration);
        TextView tvDatetime = rootView.findViewById(R.id.tvDateTime);

        tvTitle.setText(getResources().getString(R.string.title_audio) + ": " + videoModel.getTitle());
        tvSize.setText(getString(R.string.size) + ": " + FileUtils.formatSize(videoModel.getSize()));
        tvFilepath.setText(getResources().getString(R.string.path) + ": " + videoModel.getPath());
        // The duration is stored as a string and parsed as a long, so a non-numeric value throws
        // here.
        tvDuaration.setText(getResources().getString(R.string.duration) + ": " + FileUtils.formatDuration(Long.parseLong(videoModel.getDuration())));
        // The date is turned into a string and formatted with a day-month-year, 24-hour pattern.
        tvDatetime.setText(getString(R.string.date_time) + ": " + FileUtils.formatDate(String.valueOf(videoModel.getDate()), "dd/MM/yyyy HH:mm:ss"));

        optionsDialog.dismissDialog();
    }

    private void renameVideo(String newName) {
        final VideoModel videoModel = videos.get(selectedIndex);

        // Removes the title plus extension from the old path and appends the new name and the same
        // extension; for example, if getExtension returns ".mp4", "/a/clip.mp4" with title "clip"
        // and new name "trip" becomes "/a/trip.mp4". replace removes every match in the path, not
        // only the last one.
        String newPath = videoModel.getPath().replace(videoModel.getTitle() + FileUtils.getExtension(videoModel.getPath()), "") + newName + FileUtils.getExtension(videoModel.getPath());
        File newFile = new File(newPath);

        // An existing target stops the rename and leaves the rename dialog open, so another name
        // can be tried.
        if (newFile.exists()) {
            ToastUtils.makeText(getContext(), getString(R.string.name_file_exist), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
        } else {
            // The database row, found by the numeric id parsed from the model, gets the new
            // absolute path and name once the file has moved.
            if (MediaScanner.rename(newName, FileUtils.getExtension(videoModel.getPath()), videoModel, getContext(), newFile.getAbsolutePath())) {
                AudioDatabase.getInstance(getContext())
                        .update(newFile.getAbsolutePath(), newName, Integer.parseInt(videoModel.getId()));
            }

            // The list reloads and the dialog closes whether or not MediaScanner.rename returned
            // true; only on true does the database row change.
            reloadVideos();
            dismissRenameDialog();
        }
    }

    private void dismissRenameDialog() {
        if (renameDialog != null) {
            renameDialog.dismissDialog();
        }
    }

    private boolean renameFile(File oldFile, File newFile) {
        // Returns false if the parent folder or the old file is missing; otherwise returns
        // renameTo's result.
        if (oldFile.getParentFile().exists()) {
            if (oldFile.exists()) {
                return oldFile.renameTo(newFile);
            }
        }
        return false;
    }

    @Override
    public void onSubmit(String newName, String path) {
        // The dialog's path argument is not used; the target comes from selectedIndex.
        renameVideo(newName);
    }

    @Override
    public void onCancel() {
        if (renameDialog != null) {
            renameDialog.dismissDialog();
        }
    }

    @Override
    public void onEmptyName() {
        ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_empty), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
    }

    @Override
    public void onInvalidName() {
        ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_contain_character), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
    }

    private void refreshList() {
        adapter.notifyDataSetChanged();
    }

    private void updateEmptyView() {
        // updateEmptyView is only called after a load, so it reflects the freshly loaded list
        // rather than a later filter.
        if (videos.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void confirmDeleteSelected(ActionMode actionMode) {
        // With nothing selected, no confirmation dialog is shown.
        if (selectedVideos.size() == 0) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.delete_this_record));
        builder.setNegativeButton(android.R.string.no, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
            // Deletes first, then clears the mode flags and ends the action mode, whose destroy
            // callback clears selectedVideos.
            deleteSelectedVideos();
            selectionMode = false;
            allSelected = false;
            adapter.notifyDataSetChanged();
            actionMode.finish();
        });
        builder.create().show();

    }

    private void deleteSelectedVideos() {
        if (selectedVideos.size() == 0) {
            return;
        }

        // Each selected record lowers the count by one before its file, media entry and database
        // row are removed; for example, 3 selected leaves the count at 0 and the title at "0".
        for (VideoModel videoModel : selectedVideos) {
            selectedCount--;
            new File(videoModel.getPath()).delete();
            MediaScanner.scanFile(getContext(), videoModel.getPath());
            videoDatabase.delete(Integer.parseInt(videoModel.getId()));
        }

        reloadVideos();
        updateSelectionTitle();
        refreshList();
        // Tells other registered components that videos were deleted.
        getContext().sendBroadcast(new Intent("update_delete_video"));
    }

    public void updateSelectionTitle() {
        if (selectedCount == 0) {
            actionMode.setTitle("0");
        } else {
            actionMode.setTitle("" + selectedCount);
        }
    }

    public void onItemCheckChanged(View v, int position) {
        // v must be a CheckBox. The contains tests keep duplicates out, so the count changes only
        // when the selection really changes.
        if (((CheckBox) v).isChecked()) {
            if (!selectedVideos.contains(videos.get(position))) {
                selectedVideos.add(videos.get(position));
                selectedCount++;
                updateSelectionTitle();
            }
        } else {
            if (selectedVideos.contains(videos.get(position))) {
                selectedVideos.remove(videos.get(position));
                selectedCount--;
                updateSelectionTitle();
            }
        }
    }

    public void filterVideos(String text) {
        // Replaces the videos reference with the filtered result from allVideos, so later
        // positions index into the filtered list; allVideos itself is untouched.
        videos = FileUtils.filterByName(allVideos, text);
        adapter.setData(videos);
    }

    /**
     * doInBackground reads the records from the database. onPostExecute, on the main thread,
     * refills allVideos, then videos, hides the progress bar, updates the empty view and redraws.
     */
    private class LoadVideosTask extends AsyncTask<Void, Void, List<VideoModel>> {
        protected List<VideoModel> loadInBackground(Void... params) {
            // Runs on a background thread, so the database read stays off the main thread.
            return videoDatabase.getAll();
        }

        protected void finishLoading(List<VideoModel> result) {
            super.onPostExecute(result);
            // allVideos is refilled first and videos is copied from it, so a reload drops any
            // filter applied through filterVideos.
            allVideos.clear();
            allVideos.addAll(result);
            videos.clear();
            videos.addAll(allVideos);

            progressBar.setVisibility(View.GONE);
            updateEmptyView();
            adapter.notifyDataSetChanged();
        }


        @Override
        protected List<VideoModel> doInBackground(Void... voids) {
            return loadInBackground(voids);
        }

        @Override
        protected void onPostExecute(List<VideoModel> o) {
            finishLoading(o);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_studio_video;
    }

    public static VideoListFragment2 newInstance() {
        // Sets an empty bundle as arguments; this fragment reads nothing from it.
        Bundle bundle = new Bundle();
        VideoListFragment2 videoListFragment = new VideoListFragment2();
        videoListFragment.setArguments(bundle);
        return videoListFragment;
    }

    @Override
    public void onSetRingtone() {

    }
}
