/*
 * Asks for a new file name, prefilled with the current one, and reports it through a
 * RenameListener. The constructor only stores its arguments. setupViews binds the views, wires OK
 * and Cancel, asks for the keyboard and shows the dialog. On OK the dialog closes first, then the
 * trimmed name is checked for emptiness and with FileUtils.isInvalidName before onSubmit receives
 * it.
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

public class RenameFileDialog extends BaseDialog {
    private RenameListener callback;
    private TextView saveButton;
    private AlertDialog.Builder builder;
    private EditText nameInput;
    private String initialName = null;
    private String title = null;
    private AlertDialog dialog;
    private Context context;
    private int type;

    public RenameFileDialog(Context context, RenameListener callback, String name, String title) {
        super(context);
        this.context = context;
        this.callback = callback;
        initialName = name;
        // Shown as the save button text in setupViews.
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
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        nameInput.setText(initialName);
        // Moves the cursor to the end of the prefilled name; for "clip.mp4" it sits after the
        // eighth character.
        nameInput.setSelection(nameInput.getText().length());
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
        // The dialog is dismissed before validation, so an empty or invalid name closes it. Only
        // onEmptyName or onInvalidName follows in that case.
        dismissDialog();
        String newName = nameInput.getText().toString().trim();
        if (newName.isEmpty()) {
            callback.onEmptyName();
            return;
        } else if (FileUtils.isInvalidName(newName)) {
            callback.onInvalidName();
            return;
        }
        // Both arguments are the same trimmed text; "  new " becomes onSubmit("new", "new").
        callback.onSubmit(nameInput.getText().toString().trim(), nameInput.getText().toString().trim());
    }

    private void cancel() {
        // Only notifies the listener; this method does not dismiss the dialog.
        callback.onCancel();
    }


}
