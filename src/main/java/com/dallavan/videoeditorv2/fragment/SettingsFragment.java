/*
 * Runs the settings screen: it shows the folder where files are saved and opens a folder picker,
 * an about dialog, the app's store page and a feedback email. The shown path comes first from the
 * "local_save_file" preference and is then replaced whenever a broadcast with action
 * "action_choose_folder" arrives. setupViews registers the receiver and onDestroy unregisters it,
 * so setup must run before destroy.
 */
package com.dallavan.videoeditorv2.fragment;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dallavan.videoeditorv2.utils.Logger;
import com.dallavan.videoeditorv2.utils.AppPreferences;
import com.editor.video.vishimi.std.R;

public class SettingsFragment extends BaseFragment {
    private TextView pathText;
    // Receives the save folder chosen in the folder picker
    private BroadcastReceiver folderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            // Only one action is handled, and the filter lets in no other, so any unexpected
            // action falls through and is ignored.
            switch (action) {
                case "action_choose_folder":
                    Logger.log("xxx    " + intent.getStringExtra("path_save_file"));
                    pathText.setText(intent.getStringExtra("path_save_file"));
                    break;
            }
        }
    };

    /**
     * The fragment takes no arguments, so the bundle stays empty.
     */
    public static SettingsFragment newInstance() {

        Bundle args = new Bundle();

        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        // Clearing the menu leaves the settings toolbar with just its title and back icon.
        getToolbar().getMenu().clear();
        getToolbar().setTitle(getString(R.string.setting));
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(this::goBack);
    }

    private void goBack(View view) {
        // Pops the top back-stack entry, which returns to whatever screen opened settings.
        getFragmentManager().popBackStack();
    }

    @Override
    public void setupViews() {
        // Views must be bound before the receiver is registered, because onReceive writes to
        // pathText and would fail on a null field.
        this.bindViews();
        registerFolderReceiver();
        loadSavedPath();
    }

    private void loadSavedPath() {
        // A missing preference and an empty one both come back as "", so both show the default
        // folder under external storage.
        String path = AppPreferences.getInstance().get("local_save_file", String.class, "");
        if (TextUtils.isEmpty(path)) {
            pathText.setText(Environment.getExternalStorageDirectory().getAbsolutePath() + "/BsVideoEditor/");
        } else {
            pathText.setText(path);
        }
    }

    private void registerFolderReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_choose_folder");
        getContext().registerReceiver(folderReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in setupViews and releases the receiver held by the context.
        getContext().unregisterReceiver(folderReceiver);
        super.onDestroy();
    }

    private void bindViews() {
        pathText = findView(R.id.tv_show_path);
        // The path row opens the picker, and the version row opens the about dialog.
        findView(R.id.view_path).setOnClickListener(this::onPathClicked);
        findView(R.id.view_version).setOnClickListener(this::onVersionClicked);
        // The share row opens the store listing, and the rate row writes a feedback email.
        findView(R.id.view_share).setOnClickListener(this::onShareClicked);
        findView(R.id.view_rate).setOnClickListener(this::onRateClicked);
    }

    private void onPathClicked(View view) {
        openFolderPage();
    }

    private void onVersionClicked(View view) {
        showAboutDialog();
    }

    private void onShareClicked(View view) {
        openStoreListing();
    }

    private void onRateClicked(View view) {
        sendFeedbackEmail();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_setting;
    }

    private void showAboutDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            View view = getLayoutInflater().inflate(R.layout.dialog_about, null);
            builder.setView(view);
            AlertDialog dialog = builder.create();
            // The dialog is shown before its listener and text are set, so an error reading the
            // version still leaves it open.
            dialog.show();
            view.findViewById(R.id.tv_ok).setOnClickListener(v -> dialog.dismiss());
            ((TextView) view.findViewById(R.id.tv_version)).setText(getString(R.string.version) + ": " + getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0).versionName);
        } catch (Exception e) {
            // Any error, such as a failed package lookup, is only printed.
            e.printStackTrace();
        }
    }

    private void openStoreListing() {
        Uri marketUri = Uri.parse("market://details?id=" + getContext().getPackageName());
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            getContext().startActivity(marketIntent);
        } catch (ActivityNotFoundException anfe) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
        }
    }

    private void sendFeedbackEmail() {
        Uri emailUri = Uri.fromParts("mailto", "support@mail.example", null);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, emailUri);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + ": " + getString(R.string.feedback));
        // ACTION_SENDTO with a mailto URI limits the choices to email apps, and the chooser lets
        // the user pick one.
        startActivity(Intent.createChooser(emailIntent, getString(R.string.feedback)));
    }

    private void openFolderPage() {
        // Replaces this screen with the picker.
        replaceFragmentCommit(FolderPickerFragment.newInstance());
    }
}
