/*
 * Asks for a file name to save under, with the field prefilled from name and the save button
 * labeled with title. The outcome is reported through a RenameListener. setupViews finds the
 * views, wires OK and Cancel, asks for the keyboard and shows the dialog, while the constructor
 * only stores its arguments. OK closes the dialog and then validates the trimmed name, so each tap
 * on OK is followed by exactly one of onEmptyName, onInvalidName or onSubmit.
 */
package com.dallavan.videoeditorv2.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dallavan.videoeditorv2.listener.RenameListener;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.editor.video.vishimi.std.R;

public class SaveFileDialog extends BaseDialog {
    private RenameListener callback;
    private TextView saveButton;
    private AlertDialog.Builder builder;
    private EditText nameInput;
    private String initialName = null;
    private String title = null;
    private AlertDialog dialog;
    private Context context;
    private int type;

    public SaveFileDialog(Context context, RenameListener callback, String name, String title) {
        super(context);
        this.context = context;
        this.callback = callback;
        initialName = name;
        this.title = title;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_save_file;
    }

    @Override
    public void setupViews() {
        super.setupViews();

        saveButton = getContentView().findViewById(R.id.save);
        saveButton.setText(title);
        nameInput = getContentView().findViewById(R.id.edt_name_file);


        // Prefills the field and places the cursor after the name, so the user edits from its end.
        nameInput.setText(initialName);
        nameInput.setSelection(nameInput.getText().length());
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        getContentView().findViewById(R.id.btn_local_ok).setOnClickListener(view -> onOkClick(view));
        getContentView().findViewById(R.id.btn_local_cancel).setOnClickListener(view -> onCancelClick(view));
        // Asks for the soft keyboard to open with the dialog. The request is skipped when the
        // dialog has no window.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        showDialog();
    }

    private void onOkClick(View view) {
        submit();
    }

    private void onCancelClick(View view) {
        cancel();
    }

    private void submit() {
        // Dismissed before validation, so an empty or invalid name also closes the dialog.
        dismissDialog();
        String newName = nameInput.getText().toString().trim();
        // A name made only of whitespace trims to nothing and is reported through onEmptyName.
        if (newName.isEmpty() || newName.matches("")) {
            callback.onEmptyName();
            return;
        } else if (FileUtils.isInvalidName(newName)) {
            callback.onInvalidName();
            return;
        }
        // Both onSubmit arguments are the same trimmed name; for example, " video " gives
        // onSubmit("video", "video").
        callback.onSubmit(nameInput.getText().toString().trim(), nameInput.getText().toString().trim());
    }

    private void cancel() {
        // Only notifies the listener; unlike submit, it does not dismiss the dialog.
        callback.onCancel();
    }


}
