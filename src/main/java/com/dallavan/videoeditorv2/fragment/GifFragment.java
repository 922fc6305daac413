/*
 * Shows the GIF records saved in the app database as a list, and lets the user preview, open,
 * share, rename, inspect or delete them. Single items are handled through an options sheet, and
 * several at once through a contextual action mode. Records flow from AudioDatabase through
 * LoadGifsTask into allGifs and the shown gifs list that the adapter draws, and each delete,
 * rename or sort broadcast ends in reloadGifs. currentPosition is the shared index that the option
 * callbacks read back from gifs. A receiver registered in setupViews and removed in onDestroyView
 * lets other screens end the action mode or ask for a reload.
 */
package com.dallavan.videoeditorv2.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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

import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.adapter.GifAdapter;
import com.dallavan.videoeditorv2.custom.LayoutMangager;
import com.dallavan.videoeditorv2.database.AudioDatabase;
import com.dallavan.videoeditorv2.dialog.DetailDialog;
import com.dallavan.videoeditorv2.dialog.OptionDialog;
import com.dallavan.videoeditorv2.dialog.RenameFileDialog;
import com.dallavan.videoeditorv2.listener.RenameListener;
import com.dallavan.videoeditorv2.model.GifModel;
import com.dallavan.videoeditorv2.repository.GifRepository;
import com.dallavan.videoeditorv2.utils.AppPreferences;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.dallavan.videoeditorv2.utils.Logger;
import com.dallavan.videoeditorv2.utils.MediaScanner;
import com.dallavan.videoeditorv2.utils.toast.ToastUtils;
import com.editor.video.vishimi.std.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the listener for three sources: item events from the adapter, choices from the options
 * sheet and results from the rename dialog.
 */
public class GifFragment extends BaseFragment implements GifAdapter.GifItemListener, OptionDialog.OptionCallback, RenameListener {
    /**
     * Non-null only while the contextual bar is shown. It is set in onCreateActionMode and cleared
     * in onDestroyActionMode.
     */
    private ActionMode actionMode = null;
    private MainActivity activity;
    private GifAdapter adapter;
    /**
     * Decides whether the next select-all press selects every item or clears them all.
     */
    public boolean allSelected = false;
    private AudioDatabase database;
    private TextView emptyText;
    private String folderPath = null;
    /**
     * The list the adapter shows and the one every position indexes. After filterGifs it may hold
     * only a subset of allGifs.
     */
    private List<GifModel> gifs = new ArrayList<>();
    private BottomSheetDialog bottomSheet;
    /**
     * Index into gifs of the item last clicked or whose more button was tapped. The rename,
     * delete, open, share and detail callbacks all read it, so it must still point at that item
     * when they run.
     */
    private int currentPosition = 0;
    /**
     * Number shown as the action mode title. toggleCheck and toggleSelectAll keep it in step with
     * selectedGifs.
     */
    public int selectedCount = 0;
    public boolean isInActionMode = false;
    private ProgressBar progressBar;
    private RecyclerView recycleView;
    private BroadcastReceiver receiver = new ActionReceiver();
    OptionDialog optionsDialog;
    private RenameFileDialog renameDialog;
    /**
     * Full, unfiltered result of the last database load; filterGifs searches this list.
     */
    private List<GifModel> allGifs = new ArrayList<>();
    private StudioFragment.KeyboardCallback listener;
    private List<GifModel> selectedGifs = new ArrayList<>();
    /**
     * Defaults to 3, the same fallback used for the stored preference and for the broadcast extra.
     */
    private int sortOrder = 3;

    /**
     * Receives the two actions added in registerActionReceiver and maps each to a small index
     * before acting on it.
     */
    class ActionReceiver extends BroadcastReceiver {
        ActionReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                // String switch: 0 = clear action mode, 1 = sort order changed
                int actionIndex = -1;
                int hashCode = action.hashCode();
                // The hash test is only a fast check; equals confirms the action, so a string with
                // a colliding hash still lands in default. Actions other than the two registered
                // ones leave actionIndex at -1 and are ignored.
                if (hashCode != -746787046) {
                    if (hashCode == 319655583 && action.equals("update_choose_sort_order")) {
                        actionIndex = 1;
                    }
                } else if (action.equals("clear_action_mode")) {
                    actionIndex = 0;
                }
                switch (actionIndex) {
                    case 0:
                        // Finishing the mode runs onDestroyActionMode, which resets all selection
                        // state. With no mode open, the broadcast does nothing.
                        if (actionMode != null) {
                            actionMode.finish();
                            return;
                        }
                        return;
                    case 1:
                        // A missing extra falls back to 3. The reload also closes any open options
                        // sheet and hides the keyboard.
                        sortOrder = intent.getIntExtra("current_sort_order", 3);
                        reloadGifs();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Replaces both lists from the database, so any active filter is dropped on every load. Only
     * the read runs in the background; the lists and views change in onPostExecute, which runs on
     * the main thread.
     */
    private class LoadGifsTask extends AsyncTask<Void, Void, List<GifModel>> {
        private LoadGifsTask() {
        }

        @Override
        protected List<GifModel> doInBackground(Void... voids) {
            // The only step that runs off the main thread; no list is touched here.
            return database.getAllGifs();
        }

        @Override
        protected void onPostExecute(List<GifModel> loaded) {
            super.onPostExecute(loaded);
            // allGifs is refilled first and gifs is then copied from it, so both hold the same
            // items after a load.
            allGifs.clear();
            allGifs.addAll(loaded);
            gifs.clear();
            gifs.addAll(allGifs);
            // The spinner shown in loadGifs is hidden once the list is filled.
            progressBar.setVisibility(View.GONE);
            updateEmptyView();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_studio_video;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, or the cast throws. The activity is kept for
        // startSupportActionMode and its menu inflater.
        this.activity = (MainActivity) context;
    }

    @Override
    public void setupViews() {
        // initViews must run first, because it creates the database, adapter and progress bar that
        // loadGifs and the task use.
        initViews();
        registerActionReceiver();
        loadGifs();
    }

    private void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("clear_action_mode");
        intentFilter.addAction("update_choose_sort_order");
        getContext().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration made in setupViews, so the receiver does not outlive the
        // view.
        getContext().unregisterReceiver(receiver);
        super.onDestroyView();
    }

    private void initViews() {
        this.database = AudioDatabase.getInstance(getContext());
        this.sortOrder = AppPreferences.getInstance().get("current_sort_order", Integer.class, 3);
        this.folderPath = "/DemoVideoEditor/Gif";
        // The adapter gets the gifs list object itself, so the clear and addAll in LoadGifsTask
        // reach it once notifyDataSetChanged is called.
        this.adapter = new GifAdapter(this.gifs, this, this, true);
        this.progressBar = findView(R.id.progressbar);
        this.emptyText = findView(R.id.tv_no_video);
        this.emptyText.setText(getString(R.string.dont_have_gif));
        this.recycleView = findView(R.id.recycle_view);
        this.recycleView.setHasFixedSize(true);
        this.recycleView.setLayoutManager(new LayoutMangager(getContext()));
        this.recycleView.setAdapter(this.adapter);
    }

    private void registerReceiverFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("clear_action_mode");
        intentFilter.addAction("update_choose_sort_order");
        getContext().registerReceiver(this.receiver, intentFilter);
    }

    /**
     * Common ending for every change: read the records again, close the options sheet if one
     * exists, and hide the keyboard.
     */
    private void reloadGifs() {
        loadGifs();
        dismissOptionsDialog();
        FileUtils.hideKeyboard(getActivity());
    }

    private void dismissOptionsDialog() {
        if (this.optionsDialog != null) {
            this.optionsDialog.dismissDialog();
        }
    }

    private void loadGifs() {
        // The spinner appears here and is hidden in onPostExecute. Each call starts a new task.
        this.progressBar.setVisibility(View.VISIBLE);
        new LoadGifsTask().execute();
    }

    @Override
    public void onItemClick(int position) {
        // Stored first because openPreview reads the item through currentPosition rather than
        // through the argument.
        this.currentPosition = position;
        if (this.listener != null) {
            this.listener.onHideKeyboard();
        }
        openPreview();
    }

    private void openPreview() {
        Bundle bundle = new Bundle();
        // The GifModel is passed as a Parcelable under the key action_show_gif for GifPlayFragment
        // to read.
        bundle.putParcelable("action_show_gif", this.gifs.get(this.currentPosition));
        // add keeps this list underneath, and addToBackStack lets back remove the preview. The
        // four animations are enter, exit, pop-enter and pop-exit.
        getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.animation_left_to_right, R.anim.animation_right_to_left, R.anim.animation_left_to_right, R.anim.animation_right_to_left).add(R.id.view_container1, GifPlayFragment.newInstance(bundle)).addToBackStack(null).commit();
    }

    @Override
    public boolean onItemLongClick(int position) {
        // A long press starts selection only when no action mode is open. onCreateActionMode
        // clears every item's flag first, and then the pressed item is marked.
        if (!this.isInActionMode) {
            FileUtils.hideKeyboard(getActivity());
            startActionMode();
            this.gifs.get(position).setSelected(true);
            this.adapter.notifyDataSetChanged();
        }
        // Returning true consumes the long press, so it is not also handled as a click.
        return true;
    }

    public void startActionMode() {
        this.activity.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                isInActionMode = true;
                for (GifModel gif : gifs) {
                    gif.setSelected(false);
                }
                adapter.notifyDataSetChanged();
                actionMode = mode;
                // The title always shows the selection count, starting at zero.
                actionMode.setTitle("0");
                activity.getMenuInflater().inflate(R.menu.actionmode_menu, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.item_check_all:
                        toggleSelectAll();
                        break;
                    case R.id.item_delete:
                        confirmDelete(mode);
                        break;
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                isInActionMode = false;
                allSelected = false;
                selectedCount = 0;
                if (selectedGifs != null) {
                    selectedGifs.clear();
                }
                for (GifModel gif : gifs) {
                    gif.setSelected(false);
                }
                adapter.notifyDataSetChanged();
                actionMode.finish();
                actionMode = null;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // false reports that the menu was not changed.
                return false;
            }
        });
    }

    /**
     * Works on gifs, so after a filter only the shown items are selected. For example, with 5
     * shown items the first press sets the count and title to 5 and copies all 5 into
     * selectedGifs. The next press clears them and closes the mode.
     */
    private void toggleSelectAll() {
        if (!this.allSelected) {
            this.selectedCount = this.gifs.size();
            this.allSelected = true;
            for (GifModel gif : this.gifs) {
                gif.setSelected(true);
            }
            this.adapter.notifyDataSetChanged();
            this.actionMode.setTitle(this.selectedCount + "");
            this.selectedGifs.clear();
            this.selectedGifs.addAll(this.gifs);
        } else {
            this.allSelected = false;
            for (GifModel gif : this.gifs) {
                gif.setSelected(false);
            }
            this.selectedGifs.clear();
            this.selectedCount = 0;
            this.actionMode.setTitle(this.selectedCount + " ");
            this.actionMode.finish();
        }
    }

    @Override
    public void onMoreClick(int position) {
        Logger.log("xxxxxxxxxxxxxxx   " + position);
        // Stored so that whichever option the sheet reports back acts on this item.
        this.currentPosition = position;
        showOptions(this.gifs.get(position));
    }

    public void showOptions(GifModel gif) {
        // Kept in a field so reloadGifs and the option callbacks can dismiss it later.
        this.optionsDialog = new OptionDialog(getContext(), gif, this, true);
        this.optionsDialog.showDialog();
    }

    private void showRenameDialog(String title) {
        // The rename dialog is built and shown here; the options sheet behind it is then closed.
        this.renameDialog = new RenameFileDialog(getContext(), this, title, getString(R.string.rename));
        this.renameDialog.setupViews();
        dismissOptionsDialog();
    }

    private void showDeleteConfirm() {
        // The item is captured before the dialog opens, so confirming deletes this item even if
        // currentPosition changes meanwhile.
        final GifModel gif = this.gifs.get(this.currentPosition);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.delete_this_record));
        builder.setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteGif(gif, dialog, which);
            }
        });
        builder.create().show();
        this.optionsDialog.showDialog();
    }

    /**
     * Steps in order: a success toast, removing the file, telling the media scanner about the
     * path, then deleting the database row. The row id is parsed from a String, so a non-numeric
     * id throws NumberFormatException before the reload.
     */
    private void deleteGif(GifModel gif, DialogInterface dialog, int which) {
        ToastUtils.makeText(getContext(), getString(R.string.delete_gif_success), ToastUtils.LENGTH_SHORT_FLAG, 1).show();
        new File(gif.getPath()).delete();
        MediaScanner.scanFile(getContext(), gif.getPath());
        AudioDatabase.getInstance(getContext()).delete(Integer.parseInt(gif.getId()));
        reloadGifs();
    }

    @Override
    public void onRename(String title) {
        showRenameDialog(title);
    }

    @Override
    public void onDelete() {
        showDeleteConfirm();
    }

    @Override
    public void onOpenFile() {
        GifModel gif = this.gifs.get(this.currentPosition);
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        // On API 24 and above a file Uri handed to another app throws, so a content Uri is built
        // through FileProvider with the app's provider authority. Older versions use a plain file
        // Uri.
        Uri photoURI = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(getContext(), "com.editor.video.videomaker.std.provider", new File(gif.getPath())) : Uri.fromFile(new File(gif.getPath()));
        intent.setDataAndType(photoURI, "image/*");
        // Lets the viewer read the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
        this.optionsDialog.dismissDialog();
    }

    public void setKeyboardListener(StudioFragment.KeyboardCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onShare() {
        Intent share = new Intent();
        share.setAction("android.intent.action.SEND");
        Uri photoURI = null;
        if (Build.VERSION.SDK_INT >= 24) {
            photoURI = FileProvider.getUriForFile(getContext(), "com.editor.video.videomaker.std.provider", new File(this.gifs.get(this.currentPosition).getPath()));
        } else {
            photoURI = Uri.fromFile(new File(this.gifs.get(this.currentPosition).getPath()));
        }
        share.setType("image/*");
        // The Uri travels as EXTRA_STREAM, and the chooser lets the user pick the app that
        // receives it.
        share.putExtra("android.intent.extra.STREAM", photoURI);
        startActivity(Intent.createChooser(share, getString(R.string.share)));
        this.optionsDialog.dismissDialog();
    }

    @Override
    public void onSetRingtone() {
    }

    @Override
    public void onDetail() {
        GifModel gif = this.gifs.get(this.currentPosition);
        DetailDialog detailDialog = new DetailDialog(getContext());
        // The dialog's own listener closes it.
        detailDialog.setDetailListener(v -> detailDialog.dismissDialog());
        View view = detailDialog.getContentView();
        TextView fileSize = view.findViewById(R.id.tvSize);
        TextView tvName = view.findViewById(R.id.tvTitle);
        TextView tvPath = view.findViewById(R.id.tvFilePath);
        // The duration row is hidden; only name, size, path and date are filled in.
        view.findViewById(R.id.tvDuaration).setVisibility(View.GONE);
        TextView dateTime = view.findViewById(R.id.tvDateTime);
        tvName.setText(getResources().getString(R.string.title_audio) + ": " + gif.getTitle());
        fileSize.setText(getString(R.string.size) + ": " + FileUtils.formatSize(gif.getSize()));
        tvPath.setText(getResources().getString(R.string.path) + ": " + gif.getPath());
        // The stored date is turned into a String and formatted as day/month/year with a 24-hour
        // time.
        dateTime.setText(getString(R.string.date_time) + ": " + FileUtils.formatDate(String.valueOf(gif.getDate()), "dd/MM/yyyy HH:mm:ss"));
        this.optionsDialog.dismissDialog();
    }

    @Override
    public void onSubmit(String newName, String path) {
        // The path argument is not used; the item comes from currentPosition.
        renameGif(newName);
    }

    /**
     * Returns false if the parent folder or the old file is missing, or if renameTo fails. A true
     * result means the file has already been renamed.
     */
    private boolean canRename(File oldFile, File newFile) {
        File parent = oldFile.getParentFile();
        if (!parent.exists() || !oldFile.exists() || !oldFile.renameTo(newFile)) {
            return false;
        }
        return true;
    }

    private void renameGif(String newName) {
        GifModel gif = this.gifs.get(this.currentPosition);
        // The new path removes the old title plus extension from the old path, then appends the
        // new name plus extension. If getExtension returns ".gif", then /a/Gif/cat.gif with title
        // cat and new name dog becomes /a/Gif/dog.gif.
        File newFile = new File(gif.getPath().replace(gif.getTitle() + FileUtils.getExtension(gif.getPath()), "") + newName + FileUtils.getExtension(gif.getPath()));
        // An existing target is refused with a toast and nothing is changed; the rename dialog
        // stays open.
        if (newFile.exists()) {
            ToastUtils.makeText(getContext(), getString(R.string.name_file_exist), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
            return;
        }
        // The database keeps the absolute path, so later lookups use the renamed file; a file that
        // could not be renamed keeps its record.
        if (GifRepository.renameImage(newName, FileUtils.getExtension(gif.getPath()), gif, getContext(), newFile.getAbsolutePath())) {
            AudioDatabase.getInstance(getContext()).update(newFile.getAbsolutePath(), newName, Integer.parseInt(gif.getId()));
        }
        // Runs whether or not the rename succeeded, so the list always reflects what is in the
        // database.
        reloadGifs();
        dismissRenameDialog();
    }

    private void dismissRenameDialog() {
        if (this.renameDialog != null) {
            this.renameDialog.dismissDialog();
        }
    }

    @Override
    public void onCancel() {
        if (this.renameDialog != null) {
            this.renameDialog.dismissDialog();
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

    private void notifyAdapter() {
        this.adapter.notifyDataSetChanged();
    }

    private void updateEmptyView() {
        // The empty message shows only when gifs has no items, including when a filter matched
        // nothing.
        if (this.gifs.size() > 0) {
            this.emptyText.setVisibility(View.GONE);
        } else {
            this.emptyText.setVisibility(View.VISIBLE);
        }
    }

    private void confirmDelete(final ActionMode mode) {
        // With nothing selected the delete action does nothing and no dialog appears.
        if (this.selectedGifs.size() != 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            alertDialog.setTitle(getResources().getString(R.string.delete_this_record));
            alertDialog.setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss());
            alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    deleteSelected(mode, dialog, which);
                }
            });
            alertDialog.create().show();
        }
    }

    /**
     * Finishing the mode afterwards runs onDestroyActionMode, which clears selectedGifs and the
     * count.
     */
    private void deleteSelected(ActionMode mode, DialogInterface dialog, int which) {
        deleteSelectedFiles();
        this.isInActionMode = false;
        this.allSelected = false;
        this.adapter.notifyDataSetChanged();
        mode.finish();
    }

    /**
     * Each selected item loses its file, media scan entry and database row, and the count drops by
     * one per item. For example, 3 selected gives a count of 0 and a title of 0. Only one reload
     * follows the loop, and update_delete_video is then broadcast for other listeners.
     */
    private void deleteSelectedFiles() {
        if (this.selectedGifs.size() != 0) {
            for (GifModel gif : this.selectedGifs) {
                this.selectedCount--;
                new File(gif.getPath()).delete();
                MediaScanner.scanFile(getContext(), gif.getPath());
                AudioDatabase.getInstance(getContext()).delete(Integer.parseInt(gif.getId()));
            }
            reloadGifs();
            updateTitle();
            notifyAdapter();
            getContext().sendBroadcast(new Intent("update_delete_video"));
        }
    }

    /**
     * Needs an open action mode, since actionMode is used without a null check.
     */
    public void updateTitle() {
        if (this.selectedCount == 0) {
            this.actionMode.setTitle("0");
            return;
        }
        this.actionMode.setTitle(this.selectedCount + "");
    }

    /**
     * view must be a CheckBox. Checking adds the item only if selectedGifs does not already
     * contain it, and unchecking removes it only if it does, so the count changes once per real
     * change. contains and remove rely on GifModel equality.
     */
    public void toggleCheck(View view, int position) {
        if (((CheckBox) view).isChecked()) {
            if (!this.selectedGifs.contains(this.gifs.get(position))) {
                this.selectedGifs.add(this.gifs.get(position));
                this.selectedCount++;
                updateTitle();
            }
        } else if (this.selectedGifs.contains(this.gifs.get(position))) {
            this.selectedGifs.remove(this.gifs.get(position));
            this.selectedCount--;
            updateTitle();
        }
    }

    /**
     * Replaces the gifs reference with the result filtered from allGifs and hands it to the
     * adapter. Later positions, currentPosition and toggleCheck then index this filtered list.
     */
    public void filterGifs(String search) {
        this.gifs = FileUtils.filterByName(this.allGifs, search);
        this.adapter.setGifList(this.gifs);
    }

    /**
     * The fragment is created with an empty arguments bundle.
     */
    public static GifFragment newInstance() {
        Bundle args = new Bundle();
        GifFragment gifFragment = new GifFragment();
        gifFragment.setArguments(args);
        return gifFragment;
    }
}
