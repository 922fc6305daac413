/*
 * Lets the user type an output file name, pick fast or slow conversion through a pair of radio
 * icons, and ask for a resolution choice. Each action is reported through one of two listeners.
 * The constructor stores the video and the listeners and runs setupViews, but it does not show the
 * dialog. The fast-or-slow choice is kept in slowSelected, which the caller reads back through
 * isSlowSelected. The typed name goes to the RenameListener on OK.
 */
package com.dallavan.videoeditorv2.dialog;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.videoeditorv2.listener.RenameListener;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.dallavan.videoeditorv2.utils.Logger;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.editor.video.vishimi.std.R;

/**
 * A dialog for naming the output file and choosing fast or slow conversion.
 */
public class ExportOptionsDialog extends BaseDialog {
    private EditText fileNameInput;
    private RenameListener callback;
    private View resolutionContainer;
    private TextView resolutionLabel, fastLabel;
    // true when the slow conversion option is chosen
    private boolean slowSelected;
    private ImageView fastIcon, slowIcon;
    private Context context;
    private int type = 1;

    private VideoModel video;
    private ResolutionCallback listener;

    /**
     * video must be non-null because setupViews reads its path. context is assigned before
     * setupViews runs because the fast label text is built from it.
     */
    public ExportOptionsDialog(Context context, RenameListener callback, VideoModel video, ResolutionCallback listener) {
        super(context);

        this.callback = callback;
        this.video = video;
        this.context = context;
        this.listener = listener;
        setupViews();

    }

    public interface ResolutionCallback {
        void onChooseResolution();
    }

    @Override
    public void setupViews() {
        super.setupViews();

        fastIcon = getContentView().findViewById(R.id.iv_fast);
        slowIcon = getContentView().findViewById(R.id.iv_slow);

        fastLabel = getContentView().findViewById(R.id.tv_fast);
        // The label reads as the fast string followed by the recommend string in parentheses.
        fastLabel.setText(context.getString(R.string.fast) + "(" + context.getString(R.string.recommend) + ")");
        fileNameInput = getContentView().findViewById(R.id.edt_file_name);
        fileNameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        video.getPath();

        Logger.log("xxx " + video.getPath());

        getContentView().findViewById(R.id.view_fast_convert).setOnClickListener(view -> onFastClick(view));
        getContentView().findViewById(R.id.view_slow_convert).setOnClickListener(view -> onSlowClick(view));
        getContentView().findViewById(R.id.tv_ok).setOnClickListener(view -> onOkClick(view));
        getContentView().findViewById(R.id.tv_cancel).setOnClickListener(view -> onCancelClick(view));
        // Resolution choice is not handled in this class; the click is passed straight to the
        // ResolutionCallback.
        getContentView().findViewById(R.id.view_choose_resolution).setOnClickListener(view -> onResolutionClick(view));
    }

    private void onFastClick(View view) {
        selectFast();
    }

    private void onSlowClick(View view) {
        selectSlow();
    }

    private void onOkClick(View view) {
        submit();
    }

    private void onCancelClick(View view) {
        cancel();
    }

    private void onResolutionClick(View v) {
        listener.onChooseResolution();
    }

    private void setResolutionText(String text) {
        resolutionLabel.setText(text);
    }


    public View getResolutionLabel() {
        return resolutionLabel;
    }

    /**
     * Returns false until the slow row is tapped, since the field starts at false. setupViews sets
     * neither icon, so the first radio state shown comes from the layout.
     */
    public boolean isSlowSelected() {
        return slowSelected;
    }

    private void reset() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_save;
    }

    private void submit() {
        // The dialog closes before the name is checked, so an empty or invalid name ends it. In
        // that case the listener hears only onEmptyName or onInvalidName.
        dismissDialog();
        String newName = fileNameInput.getText().toString().trim();
        if (newName.isEmpty()) {
            callback.onEmptyName();
            return;
        } else if (FileUtils.isInvalidName(newName)) {
            callback.onInvalidName();
            return;
        }
        // Both onSubmit arguments are the same trimmed name; no folder or path is added here.
        callback.onSubmit(fileNameInput.getText().toString().trim(), fileNameInput.getText().toString().trim());
    }

    private void cancel() {
        // Only notifies the listener; unlike submit, it does not dismiss the dialog.
        callback.onCancel();
    }

    /**
     * This method and selectFast each set the flag and both icons together, so after any tap the
     * flag matches the checked icon.
     */
    private void selectSlow() {
        slowSelected = true;
        slowIcon.setImageResource(R.drawable.ic_radio_button_checked_black_24dp);
        fastIcon.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
    }

    private void selectFast() {
        slowSelected = false;
        fastIcon.setImageResource(R.drawable.ic_radio_button_checked_black_24dp);
        slowIcon.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
    }
}
