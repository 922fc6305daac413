/*
 * Lists the saved audio clips from the local audio database and lets the user play, rename,
 * delete, open, share, inspect or set one as the ringtone, or pick several for bulk deletion. The
 * per-item option dialog reports the chosen action through callback methods that act on the item
 * at selectedPosition, so onMoreClick must set that index before any option runs. A long press
 * starts a support action mode, and its callbacks, toggleSelection and toggleSelectAll keep
 * selectedItems, selectedCount and allSelected in step with the mode title. A broadcast receiver,
 * registered in setupViews and removed in onDestroyView, lets other screens end the action mode or
 * change the sort order. Each reload queries the database on a background task, then refills the
 * shared lists on the main thread.
 */
package com.dallavan.videoeditorv2.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.adapter.StudioAudioAdapter;
import com.dallavan.videoeditorv2.database.AudioDatabase;
import com.dallavan.videoeditorv2.dialog.DetailDialog;
import com.dallavan.videoeditorv2.dialog.OptionDialog;
import com.dallavan.videoeditorv2.dialog.RenameFileDialog;
import com.dallavan.videoeditorv2.listener.RenameListener;
import com.dallavan.videoeditorv2.repository.AudioRepository;
import com.dallavan.videoeditorv2.utils.AppPreferences;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.dallavan.videoeditorv2.utils.MediaScanner;
import com.dallavan.videoeditorv2.utils.toast.ToastUtils;
import com.dallavan.videoeditorv2.model.MusicModel;
import com.editor.video.vishimi.std.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements three listener interfaces: item taps from the adapter, choices from the option dialog
 * and results from the rename dialog.
 */
public class AudioListFragment extends BaseFragment implements StudioAudioAdapter.StudioItemListener, OptionDialog.OptionCallback, RenameListener {
    /**
     * Set true when the action mode is created and false when it is destroyed or a bulk delete
     * finishes; onItemLongClick checks it so a second long press does not start another mode.
     */
    public boolean actionModeActive = false;
    /**
     * Decides what the check-all menu item does: select every row, or clear every row and end the
     * mode.
     */
    public boolean allSelected = false;
    /**
     * Number shown as the action mode title; toggleSelection and toggleSelectAll change it, and
     * onDestroyActionMode resets it to 0.
     */
    public int selectedCount = 0;
    private StudioAudioAdapter adapter;
    /**
     * The list the adapter shows and the one that adapter positions index into; filter replaces it
     * with a filtered list.
     */
    private List<MusicModel> audioList = new ArrayList<>();
    private AudioDatabase audioDatabase;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private String folderPath = null;
    /**
     * Full result of the last database load, so a filter query always starts from every clip
     * rather than from the last filtered result.
     */
    private List<MusicModel> loadedAudios = new ArrayList<>();
    /**
     * Index into audioList of the item whose options were opened; the delete, open, share, detail,
     * ringtone and rename handlers all read it.
     */
    private int selectedPosition = 0;
    private ActionMode actionMode = null;
    /**
     * Models ticked during the action mode; contains checks keep each model in it at most once.
     */
    private List<MusicModel> selectedItems = new ArrayList<>();
    /**
     * Falls back to 3 when neither the preference nor the broadcast extra supplies a value.
     */
    private int sortOrder = 3;
    private RenameFileDialog renameDialog;
    private OptionDialog optionsDialog;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                int actionIndex = -1;
                // Each case confirms the exact action string with equals, so only a real match
                // sets actionIndex; anything else stays at -1 and hits default.
                switch ((intent.getAction()).hashCode()) {
                    case -746787046:
                        if ((intent.getAction()).equals("clear_action_mode")) {
                            actionIndex = 0;
                        }
                        break;
                    case 319655583:
                        if ((intent.getAction()).equals("update_choose_sort_order")) {
                            actionIndex = 1;
                        }
                        break;
                }
                switch (actionIndex) {
                    case 0:
                        // Finishing the mode runs onDestroyActionMode, which clears every
                        // selection; with no mode open there is nothing to clear.
                        if (actionMode == null) {
                            return;
                        }
                        actionMode.finish();
                        return;
                    case 1:
                        // Stores the new order, falling back to 3, then reloads the list and
                        // closes any open option dialog.
                        sortOrder = intent.getIntExtra("current_sort_order", 3);
                        refreshAudioList();
                        return;
                    default:
                        return;
                }
            }
        }
    };
    private ProgressBar progressBar;
    private MainActivity activity;
    private StudioFragment.KeyboardCallback keyboardCallback;

    /**
     * Tapping an item hides the keyboard through this callback before playback opens; while it is
     * null no hiding happens.
     */
    public void setKeyboardCallback(StudioFragment.KeyboardCallback keyboardCallback) {
        this.keyboardCallback = keyboardCallback;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity, or this cast throws; startActionMode and onSetRingtone
        // rely on that activity.
        activity = (MainActivity) context;
    }

    /**
     * FileUtils.filterByName searches loadedAudios, not audioList, so clearing the query brings
     * back every clip; the adapter is handed the new list.
     */
    public void filter(String query) {
        audioList = FileUtils.filterByName(loadedAudios, query);
        adapter.setMusicList(audioList);
    }

    /**
     * The reload finishes later on the background task, so the list changes after this method
     * returns; the option dialog is closed only if one was ever created.
     */
    private void refreshAudioList() {
        loadAudios();
        FileUtils.refreshMediaStore(getActivity());
        if (optionsDialog != null) {
            optionsDialog.dismissDialog();
        }
    }

    public static AudioListFragment newInstance() {
        Bundle bundle = new Bundle();
        AudioListFragment fragment = new AudioListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_studio_audio;
    }

    @Override
    public void setupViews() {
        initViews();
        registerActionReceiver();
        loadAudios();
    }

    private void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("clear_action_mode");
        intentFilter.addAction("update_choose_sort_order");
        // Paired with the unregister call in onDestroyView.
        getContext().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroyView() {
        // Stops the receiver before the views go away, so later broadcasts cannot touch views or
        // an action mode that no longer exist.
        getContext().unregisterReceiver(receiver);
        super.onDestroyView();
    }

    /**
     * Needs a live actionMode; for example, two selected rows set the title to "2".
     */
    public void updateTitle() {
        if (selectedCount == 0) {
            actionMode.setTitle("0");
            return;
        }
        actionMode.setTitle("" + selectedCount);
    }

    /**
     * view must be a CheckBox, and its state after the click decides add or remove; the contains
     * guards keep selectedCount equal to the list size, so checking an already selected row
     * changes nothing.
     */
    public void toggleSelection(View view, int position) {
        if (((CheckBox) view).isChecked()) {
            if (!selectedItems.contains(audioList.get(position))) {
                selectedItems.add(audioList.get(position));
                selectedCount++;
                updateTitle();
            }
        } else if (selectedItems.contains(audioList.get(position))) {
            selectedItems.remove(audioList.get(position));
            selectedCount--;
            updateTitle();
        }
    }

    private void initViews() {
        audioDatabase = AudioDatabase.getInstance(getContext());
        sortOrder = AppPreferences.getInstance().get("current_sort_order", Integer.class, 3);
        folderPath = "/BsVideoEditor/Audio";
        // First list, searched in the folder with the saved sort order; the database load started
        // by setupViews later clears it and refills it in place.
        audioList = AudioRepository.getInstance().searchAudio(getContext(), folderPath, sortOrder);
        // The adapter holds this same list object, so the in-place clear and addAll in
        // onPostExecute reach it without setMusicList.
        adapter = new StudioAudioAdapter(audioList, this, this, true);
        progressBar = findView(R.id.progressbar);
        emptyView = findView(R.id.tv_no_video);
        recyclerView = findView(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(int position) {
        if (keyboardCallback != null) {
            keyboardCallback.onHideKeyboard();
        }
        // Remembered so later option handlers act on the same item.
        selectedPosition = position;
        new PlaybackDialogFragment()
                .withMusic(audioList.get(selectedPosition))
                .show(((FragmentActivity) getContext()).getSupportFragmentManager().beginTransaction(), "dialog_playback");
    }

    @Override
    public boolean onItemLongClick(int position) {
        // Only the first long press starts the mode; later ones are consumed with no effect.
        if (!actionModeActive) {
            FileUtils.refreshMediaStore(getActivity());
            startActionMode();
            // Marked after startActionMode, whose onCreateActionMode clears every flag first, so
            // only the pressed row stays selected.
            audioList.get(position).setSelected(true);
            adapter.notifyDataSetChanged();
        }
        // Returning true consumes the long press so no normal click follows.
        return true;
    }

    @Override
    public void onMoreClick(int position) {
        selectedPosition = position;
        showOptions(audioList.get(selectedPosition));
    }

    public void showOptions(MusicModel musicModel) {
        // Kept in a field so each option handler can dismiss it afterwards.
        optionsDialog = new OptionDialog(getContext(), musicModel, this, false);
        optionsDialog.showDialog();
    }

    private void showRenameDialog(String fileName) {
        // The rename dialog reports back through onSubmit, onCancel, onEmptyName and
        // onInvalidName.
        renameDialog = new RenameFileDialog(getContext(), this, fileName, getString(R.string.rename));
        renameDialog.setupViews();
        optionsDialog.dismissDialog();
    }

    private void showDeleteDialog() {
        // Captured now, so the confirmed delete acts on this item even if selectedPosition changes
        // while the dialog is open.
        MusicModel model = audioList.get(selectedPosition);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.delete_this_record));
        builder.setNegativeButton(android.R.string.no, (dialogInterface, i) -> dismissDialog(dialogInterface, i));
        builder.setPositiveButton(android.R.string.yes, (dialogInterface, i) -> deleteAudio(model, dialogInterface, i));
        builder.create().show();
        optionsDialog.showDialog();
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void deleteAudio(MusicModel musicModel, DialogInterface dialogInterface, int i) {
        // Deletes the file, tells the media scanner about the path and removes the database row;
        // the id is parsed as an int, so a non-numeric id throws NumberFormatException.
        new File(musicModel.getPath()).delete();
        MediaScanner.scanFile(getContext(), musicModel.getPath());
        AudioDatabase.getInstance(getContext()).delete(Integer.parseInt(musicModel.getId()));
        refreshAudioList();
        ToastUtils.makeText(getContext(), getString(R.string.delete_audio_success), ToastUtils.LENGTH_SHORT_FLAG, 1).show();
    }

    @Override
    public void onRename(String fileName) {
        showRenameDialog(fileName);
    }

    @Override
    public void onDelete() {
        showDeleteDialog();
    }

    @Override
    public void onOpenFile() {
        MusicModel model = audioList.get(selectedPosition);
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setDataAndType(Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(getContext(), "com.editor.video.videomaker.std.provider", new File(model.getPath())) : Uri.fromFile(new File(model.getPath())), "audio/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
        optionsDialog.dismissDialog();
    }

    @Override
    public void onShare() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.SEND");
        // Same URI choice as onOpenFile; the stream extra carries it and a chooser lets the user
        // pick the target app.
        Uri uri = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(getContext(), "com.editor.video.videomaker.std.provider", new File(audioList.get(selectedPosition).getPath())) : Uri.fromFile(new File(audioList.get(selectedPosition).getPath()));
        intent.setType("audio/*");
        intent.putExtra("android.intent.extra.STREAM", uri);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
        optionsDialog.dismissDialog();
    }

    @Override
    public void onDetail() {
        MusicModel model = audioList.get(selectedPosition);
        DetailDialog detailDialog = new DetailDialog(getContext());
        // The dialog's listener just dismisses it.
        detailDialog.setDetailListener(view -> hideDetailDialog(detailDialog, view));
        View detailView = detailDialog.getContentView();
        TextView sizeView = detailView.findViewById(R.id.tvSize);
        TextView titleView = detailView.findViewById(R.id.tvTitle);
        TextView pathView = detailView.findViewById(R.id.tvFilePath);
        TextView durationView = detailView.findViewById(R.id.tvDuaration);
        TextView dateView = detailView.findViewById(R.id.tvDateTime);
        titleView.setText(getResources().getString(R.string.title_audio) + ": " + model.getTitle());
        sizeView.setText(getString(R.string.size) + ": " + FileUtils.formatSize(model.getSize()));
        pathView.setText(getResources().getString(R.string.path) + ": " + model.getPath());
        durationView.setText(getResources().getString(R.string.duration) + ": " + FileUtils.formatDuration(model.getDuration()));
        // The modification time is turned into a string and formatted with day, month, year and a
        // 24-hour time.
        dateView.setText(getString(R.string.date_time) + ": " + FileUtils.formatDate(String.valueOf(model.getDateModified()), "dd/MM/yyyy HH:mm:ss"));
        optionsDialog.dismissDialog();
    }

    private static void hideDetailDialog(DetailDialog detailDialog, View view) {
        detailDialog.dismissDialog();
    }

    @Override
    public void onSetRingtone() {
        MusicModel model = audioList.get(selectedPosition);
        // From API 23, WRITE_SETTINGS is a special permission granted on a settings screen, so
        // only Settings.System.canWrite reports it. Older versions use the normal check.
        boolean canWrite = Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(getContext()) : ContextCompat.checkSelfPermission(getContext(), "android.permission.WRITE_SETTINGS") == PackageManager.PERMISSION_GRANTED;
        if (canWrite) {
            File file = new File(model.getPath());
            ContentValues contentValues = new ContentValues();
            contentValues.put("duration", Long.valueOf(model.getDuration()));
            contentValues.put("title", model.getTitle());
            contentValues.put("mime_type", "audio/*");
            contentValues.put("_size", Long.valueOf(file.length()));
            contentValues.put("artist", "<unknow>");
            contentValues.put("_data", file.getAbsolutePath());
            contentValues.put("is_ringtone", Boolean.valueOf(true));
            contentValues.put("date_modified", model.getDateModified());
            contentValues.put("date_added", model.getDateModified());
            // Clears any media store row for this path before inserting the new one, which is
            // marked as a ringtone.
            FileUtils.removeFromMediaStore(requireContext(), model.getPath());
            Uri insert = requireContext().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
            // A null URI means the provider did not create the row, so only the error toast is
            // shown; otherwise the new row's URI becomes the default ringtone.
            if (insert != null) {
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE, insert);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ToastUtils.makeText(getContext(), getString(R.string.default_ringtone_success_message), ToastUtils.LENGTH_SHORT_FLAG, 1).show();
                ((MainActivity) getActivity()).showInterstitialAd(true);
            } else {
                ToastUtils.makeText(getContext(), getString(R.string.error), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
            }
        } else if (Build.VERSION.SDK_INT >= 23) {
            // Ask the user to grant the "modify system settings" permission
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            // Started from the activity, so the result of the settings screen goes to the
            // activity, not to this fragment.
            getActivity().startActivityForResult(intent, 323);
        } else {
            // Before API 23 the permission is requested through the normal runtime request.
            ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.WRITE_SETTINGS"}, 323);
        }
        // Runs on every branch, so the option dialog closes whether or not the ringtone was set.
        optionsDialog.dismissDialog();
    }

    @Override
    public void onSubmit(String newName, String path) {
        renameAudio(newName);
    }

    private void renameAudio(String newName) {
        MusicModel musicModel = audioList.get(selectedPosition);
        // Builds the new path by cutting title plus extension out of the old path. Example: if
        // getExtension returns ".mp3", "/x/Audio/song.mp3" with title "song" and new name "tune"
        // gives "/x/Audio/tune.mp3".
        File file = new File(musicModel.getPath().replace(musicModel.getTitle() + FileUtils.getExtension(musicModel.getPath()), "") + newName + FileUtils.getExtension(musicModel.getPath()));
        // An existing target stops the rename with a toast and leaves the dialogs open so the user
        // can pick another name.
        if (file.exists()) {
            ToastUtils.makeText(getContext(), getString(R.string.name_file_exist), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
            return;
        }
        // The database row gets the new path and name only when the repository reports success;
        // the list reloads either way.
        if (AudioRepository.getInstance().renameAudio(newName, FileUtils.getExtension(musicModel.getPath()), musicModel, getContext(), file.getAbsolutePath())) {
            AudioDatabase.getInstance(getContext()).update(file.getAbsolutePath(), newName, Integer.parseInt(musicModel.getId()));
        }
        refreshAudioList();
        optionsDialog.dismissDialog();
    }

    @Override
    public void onCancel() {
        // Guards the case where the rename dialog was never created.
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

    private void updateEmptyView() {
        // The label shows only when the reloaded list has no items.
        if (audioList.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the single-delete steps to each selected model, then reloads, updates the title and
     * broadcasts "update_delete_video" for any screen listening for deletions.
     */
    private void deleteSelected() {
        if (selectedItems.size() != 0) {
            for (MusicModel model : selectedItems) {
                selectedCount--;
                new File(model.getPath()).delete();
                MediaScanner.scanFile(getContext(), model.getPath());
                audioDatabase.delete(Integer.parseInt(model.getId()));
            }
            refreshAudioList();
            updateTitle();
            notifyDataChanged();
            getContext().sendBroadcast(new Intent("update_delete_video"));
        }
    }

    private void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    private void confirmBulkDelete(ActionMode mode) {
        // With nothing selected the delete menu item does nothing.
        if (selectedItems.size() != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getResources().getString(R.string.delete_this_record));
            builder.setNegativeButton(android.R.string.no, (dialogInterface, i) -> dismissBulkDialog(dialogInterface, i));
            builder.setPositiveButton(android.R.string.yes, (dialogInterface, i) -> deleteSelectedAndFinish(mode, dialogInterface, i));
            builder.create().show();
        }
    }

    private static void dismissBulkDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * After deleting, the flags are reset and the mode finished, which runs onDestroyActionMode to
     * clear the remaining selection.
     */
    private void deleteSelectedAndFinish(ActionMode actionMode, DialogInterface dialogInterface, int i) {
        deleteSelected();
        notifyDataChanged();
        actionModeActive = false;
        allSelected = false;
        actionMode.finish();
    }

    public void startActionMode() {
        // The callback stores the mode in actionMode on creation and clears it on destruction;
        // updateTitle and toggleSelectAll need it set.
        activity.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                actionModeActive = true;
                // Starts the mode with no rows selected and the title at "0".
                for (MusicModel musicModel : audioList) {
                    musicModel.setSelected(false);
                }
                notifyDataChanged();
                actionMode = mode;
                actionMode.setTitle("0");
                activity.getMenuInflater().inflate(R.menu.menu_delete, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                // Check-all toggles the selection; delete asks for confirmation first; any other
                // id is ignored but still reported as handled.
                if (itemId != R.id.item_check_all) {
                    if (itemId == R.id.item_delete) {
                        confirmBulkDelete(mode);
                    }
                } else {
                    toggleSelectAll();
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Resets every selection flag, count and list so the next mode starts empty.
                actionModeActive = false;
                allSelected = false;
                selectedCount = 0;
                if (selectedItems != null) {
                    selectedItems.clear();
                }
                for (MusicModel musicModel : audioList) {
                    musicModel.setSelected(false);
                }
                notifyDataChanged();
                actionMode.finish();
                actionMode = null;
            }
        });
    }

    private void loadAudios() {
        folderPath = "/BsVideoEditor/Audio";
        // Shown here and hidden in onPostExecute once the load ends.
        progressBar.setVisibility(View.VISIBLE);
        new AudioLoadTask().execute();
    }

    /**
     * An inner class, so it keeps a reference to this fragment until the query returns.
     */
    private class AudioLoadTask extends AsyncTask<Void, Void, List<MusicModel>> {
        private AudioLoadTask() {
        }

        @Override
        protected List<MusicModel> doInBackground(Void... voidArr) {
            // Runs off the main thread; the whole database list is read, whatever the current sort
            // order or filter.
            return AudioDatabase.getInstance(getContext()).getAllAudios();
        }

        @Override
        protected void onPostExecute(List<MusicModel> loaded) {
            super.onPostExecute(loaded);
            // Back on the main thread, the lists are cleared and refilled rather than reassigned,
            // so anything holding the same list objects sees the reload. Then the bar is hidden,
            // the empty label is toggled and the adapter is notified.
            loadedAudios.clear();
            loadedAudios.addAll(loaded);
            audioList.clear();
            audioList.addAll(loadedAudios);
            progressBar.setVisibility(View.GONE);
            updateEmptyView();
            notifyDataChanged();
        }
    }

    /**
     * Builds the same filter as registerActionReceiver for the same receiver.
     */
    private void registerActionFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("clear_action_mode");
        intentFilter.addAction("update_choose_sort_order");
        getContext().registerReceiver(receiver, intentFilter);
    }

    private void toggleSelectAll() {
        // First press selects every row: with 5 rows, selectedCount and the title become 5 and
        // selectedItems holds all 5 models.
        if (!allSelected) {
            for (MusicModel musicModel : audioList) {
                musicModel.setSelected(true);
            }
            notifyDataChanged();
            allSelected = true;
            selectedCount = audioList.size();
            actionMode.setTitle("" + selectedCount);
            selectedItems.clear();
            selectedItems.addAll(audioList);
            return;
        }
        // Second press clears every row, resets the count and ends the action mode.
        for (MusicModel musicModel : audioList) {
            musicModel.setSelected(false);
        }
        allSelected = false;
        selectedItems.clear();
        selectedCount = 0;
        actionMode.setTitle(selectedCount + " ");
        actionMode.finish();
    }
}
