/*
 * Lets the user pick the folder where output is saved, from a tree of device storage folders or by
 * creating a new one. setupViews calls loadFolders and then loadChildNodes, which share the
 * childPaths/childNames lists, to build a tree under a root node labelled with storage usage.
 * Tapping a node sets currentPath. Creating a folder, or pressing the select or default button,
 * ends in saveSelectedFolder. That method stores currentPath in preferences, broadcasts it and
 * pops the back stack. While currentPath is null it falls back to AppConstants.SAVE_FOLDER_PATH
 * plus "/".
 */
package com.dallavan.videoeditorv2.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dallavan.videoeditorv2.dialog.CreateFolderDialog;
import com.dallavan.videoeditorv2.holder.FolderNodeHolder;
import com.dallavan.videoeditorv2.holder.FolderNodeHolder.FolderNodeValue;
import com.dallavan.videoeditorv2.listener.RenameListener;
import com.dallavan.videoeditorv2.config.AppConstants;
import com.dallavan.videoeditorv2.utils.AppPreferences;
import com.dallavan.videoeditorv2.utils.Logger;
import com.dallavan.videoeditorv2.utils.StorageUtils;
import com.dallavan.videoeditorv2.utils.toast.ToastUtils;
import com.dallavan.videoeditorv2.utils.ViewUtils;
import com.dallavan.videoeditorv2.treeview.model.TreeNode;
import com.dallavan.videoeditorv2.treeview.view.TreeView;
import com.editor.video.vishimi.std.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FolderPickerFragment extends BaseFragment implements View.OnClickListener, RenameListener, TreeNode.OnNodeClickListener {

    private static final String DEFAULT_FOLDER_NAME = "Very long name for folder";
    private TextView previewText;
    private TextView previewFolderText;
    private TextView defaultButton;
    private TextView selectButton;
    private TreeView treeView;
    /**
     * Absolute path of the external storage directory, used as the top of the folder tree.
     */
    String rootPath;
    /**
     * Selected folder, always kept with a trailing "/"; null until a node is tapped or a fallback
     * is applied.
     */
    String currentPath;
    TreeNode rootNode;
    /**
     * Ordering passed to Arrays.sort for every directory listing, so siblings appear in the tree
     * in this order.
     */
    Comparator<? super File> fileComparator;
    String pathKey;
    /**
     * Filled by loadFolders in step with childNames: index i in both lists describes the same
     * top-level folder.
     */
    List<String> childPaths = new ArrayList<>();
    List<String> subfolderPaths = new ArrayList<>();
    List<String> childNames = new ArrayList<>();
    List<String> nodeNames = new ArrayList<>();
    private CreateFolderDialog createFolderDialog;


    public static FolderPickerFragment newInstance() {

        Bundle args = new Bundle();
        FolderPickerFragment fragment = new FolderPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        return com.editor.video.vishimi.std.R.layout.fragment_select_folder;
    }

    private class FolderArrayAdapter extends ArrayAdapter<String> {

        public FolderArrayAdapter(Context context, List<String> mFolders) {
            super(context, android.R.layout.simple_list_item_1, mFolders);
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getToolbar().setNavigationOnClickListener((View view) -> onBackClicked(view));
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().inflateMenu(R.menu.menu_folder);
        getToolbar().getMenu().findItem(com.editor.video.vishimi.std.R.id.item_add).setOnMenuItemClickListener((MenuItem item) -> onAddFolderClicked(item));


    }

    private void onBackClicked(View view) {
        getFragmentManager().popBackStack();

    }

    /**
     * Returns the result of openCreateFolderDialog, which is always true, so the menu click counts
     * as handled.
     */
    private boolean onAddFolderClicked(MenuItem item) {
        return openCreateFolderDialog();

    }

    private boolean openCreateFolderDialog() {
        // Gives the dialog a parent path even when no node has been tapped yet.
        if (currentPath == null) {
            currentPath = AppConstants.SAVE_FOLDER_PATH + "/";
        }
        // The dialog reports back through this fragment's RenameListener methods: onSubmit,
        // onCancel, onEmptyName and onInvalidName.
        createFolderDialog = new CreateFolderDialog(getContext(),this, "BsVideoEditor", getString(com.editor.video.vishimi.std.R.string.create_folder), currentPath);
        createFolderDialog.setupViews();
        createFolderDialog.showDialog();
        return true;
    }

    /**
     * Does nothing if the create-folder menu item has never been used, because the dialog is only
     * built in openCreateFolderDialog.
     */
    public void showCreateDialog() {
        if (createFolderDialog != null) {
            createFolderDialog.showDialog();
        }
    }

    public void dismissCreateDialog() {
        if (createFolderDialog != null) {
            createFolderDialog.dismissDialog();
        }
    }

    @Override
    public void onNodeClick(TreeNode node, Object value) {
        FolderNodeValue item = (FolderNodeValue) value;
        currentPath = item.path + "/";
        previewFolderText.setText(item.path + "/");
    }

    @Override
    public void onSubmit(String folderName, String fullName) {
        Logger.log("xxx  " + fullName);
        // fullName is the complete path of the new folder as built by the dialog. mkdirs also
        // creates any missing parent folders.
        File dir = new File(fullName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        previewFolderText.setText(fullName);
        // Choosing a newly created folder saves it and closes the picker straight away, without
        // waiting for the select button.
        currentPath = fullName + "/";
        saveSelectedFolder();
    }


    public void saveSelectedFolder() {
        if (currentPath == null) {
            currentPath = AppConstants.SAVE_FOLDER_PATH + "/";
        }
        // Persists first, then broadcasts, then pops, so a listener reacting to the broadcast can
        // already read the new "local_save_file" preference.
        AppPreferences.getInstance().put("local_save_file", currentPath);
        getContext().sendBroadcast( new Intent("action_choose_folder").putExtra("path_save_file", currentPath));
        getFragmentManager().popBackStack();
    }

    @Override
    public void onCancel() {
        dismissCreateDialog();
    }

    @Override
    public void onEmptyName() {
        ToastUtils.makeText(getContext(), getString(com.editor.video.vishimi.std.R.string.input_name_folder), ToastUtils.LENGTH_SHORT_FLAG, 2).show();

    }

    @Override
    public void onInvalidName() {
        ToastUtils.makeText(getContext(), getString(com.editor.video.vishimi.std.R.string.name_file_can_not_contain_character), ToastUtils.LENGTH_SHORT_FLAG, 2).show();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.editor.video.vishimi.std.R.id.tv_default:
                // The default button ignores any tapped node and always uses a fixed folder under
                // external storage, creating it if needed before saving.
                currentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BsVideoEditor/";
                File file = new File(currentPath);
                if(!file.exists()) {
                    file.mkdirs();
                }
                saveSelectedFolder();
                break;
            case com.editor.video.vishimi.std.R.id.tv_select:
                // Saves whatever node was last tapped. With none tapped, saveSelectedFolder falls
                // back to the constant save folder.
                saveSelectedFolder();
                break;
        }
    }

    /**
     * Appends the allowed subdirectories of dirPath to the shared lists without clearing them.
     * loadChildNodes reads these lists, so this must run first. A null listing, e.g. an unreadable
     * directory, adds nothing.
     */
    private void loadFolders(String dirPath) {

        File file = new File(dirPath);
        File[] subFiles = file.listFiles();
        if (subFiles != null) {
            Arrays.sort(subFiles, fileComparator);

            for (File child : subFiles) {

                // Keep only visible directories that can be read and written
                if (!child.isHidden() && child.canRead() && child.canWrite() && !child.isFile()) {

                    if (child.isDirectory()) {
                        childPaths.add(child.getPath());
                        childNames.add(child.getName());
                    }

                }

            }

        }

    }

    /**
     * Builds three levels below root: one node per folder in childPaths, that folder's
     * subdirectories, and their subdirectories, all filtered like loadFolders. Deeper levels are
     * not loaded.
     */
    private void loadChildNodes(TreeNode root) {

        for (int i = 0; i < childNames.size(); i++) {

            // The node is created here but attached only at the end, and only if listing its
            // directory returned non-null.
            TreeNode childNode = new TreeNode(new FolderNodeValue(com.editor.video.vishimi.std.R.string.ic_folder, childNames.get(i), childPaths.get(i)));
            List<String> subpaths = new ArrayList<>();
            List<String> subnames = new ArrayList<>();

            File file = new File(childPaths.get(i));
            File[] subFiles = file.listFiles();
            if (subFiles != null) {
                Arrays.sort(subFiles, fileComparator);

                for (File child : subFiles) {

                    // Keep only visible directories that can be read and written
                    if (!child.isHidden() && child.canRead() && child.canWrite() && !child.isFile()) {

                        if (child.isDirectory()) {
                            subpaths.add(child.getPath());
                            subnames.add(child.getName());

                            TreeNode subChild = new TreeNode(new FolderNodeValue(com.editor.video.vishimi.std.R.string.ic_folder, child.getName(), child.getPath()));

                            File[] subFilesSub = child.listFiles();
                            if (subFilesSub != null) {
                                Arrays.sort(subFilesSub, fileComparator);
                                for (File grandchild : subFilesSub) {
                                    if (!grandchild.isHidden() && grandchild.canRead() && grandchild.canWrite() && !grandchild.isFile() && grandchild.isDirectory()) {
                                        TreeNode grandchildNode = new TreeNode(new FolderNodeValue(com.editor.video.vishimi.std.R.string.ic_folder, grandchild.getName(), grandchild.getPath()));
                                        subChild.addChild(grandchildNode);
                                    }
                                }

                                // A second-level node is attached only when its own listing
                                // succeeded. An empty but readable directory still yields a node
                                // with no children.
                                childNode.addChild(subChild);
                            }

                        }

                    }

                }

                // Wraps the single node in an array because addChildren takes an array.
                root.addChildren(new TreeNode[]{childNode});

            }

        }

    }


    @Override
    public void setupViews() {
        // bind views
        bindViews();

        // The tree view is added into this container at the end of setupViews.
        ViewGroup containerView = getView().findViewById(R.id.container);

        // init tree
        TreeNode root = TreeNode.createRoot();
        pathKey = "File_Path";
        rootPath = Environment.getExternalStorageDirectory().toString();

        loadFolders(rootPath);
        // Sizes come from the first storage path only. For example, total 64 GB with 20 GB free
        // gives used 44 GB, shown as "(44 GB/64 GB)" after the storage label.
        ArrayList<String> storagePaths = StorageUtils.getStoragePaths(getContext());
        long total = StorageUtils.getTotalSize(storagePaths.get(0));
        long usedBytes = total - StorageUtils.getFreeSize(storagePaths.get(0));

        String usedText = Formatter.formatFileSize(getContext(), usedBytes);
        String totalText = Formatter.formatFileSize(getContext(), total);
        String storage = getString(com.editor.video.vishimi.std.R.string.internal_storage) + "(" + usedText + "/" + totalText + ")";
        rootNode = new TreeNode(new FolderNodeValue(com.editor.video.vishimi.std.R.string.ic_phone2, storage, rootPath));


        loadChildNodes(rootNode);

        root.addChildren(new TreeNode[]{rootNode});
        treeView = new TreeView(getActivity(), root);
        treeView.setAnimationEnabled(true);
        treeView.setContainerStyle(com.editor.video.vishimi.std.R.style.TreeNodeStyleCustom);
        // FolderNodeHolder is given as a class, so TreeView builds each node's row view from it
        // together with its FolderNodeValue.
        treeView.setViewHolderClass(FolderNodeHolder.class);

        treeView.setNodeClickListener(this);


        containerView.addView(treeView.getView());


    }

    /**
     * previewText shows the save folder constant in square brackets, followed by a localised hint.
     */
    private void bindViews() {
        previewText = findView(com.editor.video.vishimi.std.R.id.tv_show);
        selectButton = findView(com.editor.video.vishimi.std.R.id.tv_select);
        defaultButton = findView(com.editor.video.vishimi.std.R.id.tv_default);

        previewFolderText = findView(com.editor.video.vishimi.std.R.id.tv_preview_folder);
        previewText.setText("[" + AppConstants.SAVE_FOLDER_PATH + ": " + getString(com.editor.video.vishimi.std.R.string.show_preview_folder) + "]");

        defaultButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        ViewUtils.styleTextView(previewText);
    }

}
