/*
 * Collects a folder name, shows a live preview of the full path (parentPath followed by the typed
 * name) and reports the result through a RenameListener. The constructors only store their
 * arguments. setupViews finds the views, wires the text watcher and the OK and Cancel buttons,
 * asks for the keyboard and then shows the dialog. On OK the trimmed name is checked for emptiness
 * and then with FileUtils.isInvalidName. Only a name that passes both checks is joined to
 * parentPath and sent to onSubmit, after which the dialog is dismissed.
 */
package com.dallavan.videoeditorv2.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dallavan.videoeditorv2.listener.RenameListener;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.editor.video.vishimi.std.R;

public class CreateFolderDialog extends BaseDialog {
    private RenameListener callback;
    private TextView confirmButton;
    private AlertDialog.Builder builder;
    private EditText nameInput;
    private String initialName = null;
    private String unusedText = null;
    private AlertDialog dialog;
    private Context context;
    private TextView previewText;
    private String parentPath;
    private int type;

    public CreateFolderDialog(Context context) {
        super(context);
    }

    /**
     * Only this constructor sets context, callback and parentPath. The one-argument constructor
     * leaves them null, yet setupViews and submit read all three.
     */
    public CreateFolderDialog(Context context, RenameListener callback, String name, String unusedText, String parentPath) {
        super(context);
        this.context = context;
        this.callback = callback;
        initialName = name;
        this.unusedText = unusedText;
        this.parentPath = parentPath;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_save_create_folder;
    }

    @Override
    public void setupViews() {
        super.setupViews();
        previewText = getContentView().findViewById(R.id.tv_preview);
        // The first preview shows initialName, the name the field starts with. No separator is
        // inserted, so parentPath must end with one: "/sdcard/" gives "/sdcard/BsVideoEditor".
        previewText.setText(context.getString(R.string.foler_will_be_create) + ": " + parentPath + initialName);
        confirmButton = getContentView().findViewById(R.id.save);
        confirmButton.setText(context.getString(R.string.create_new_folder));
        nameInput = getContentView().findViewById(R.id.edt_name_file);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        nameInput.setText(initialName);
        // Puts the cursor after the prefilled name, so typing appends to it rather than replacing
        // it.
        nameInput.setSelection(nameInput.getText().length());
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Rebuilds the preview on every edit from the current text. For example,
                // parentPath "/sdcard/" and the text "Clips" end the preview with ":
                // /sdcard/Clips".
                previewText.setText(context.getString(R.string.foler_will_be_create) + ": " + parentPath + charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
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
        // Trimming means "  Clips " is validated and submitted as "Clips", and a name made only of
        // spaces counts as empty.
        String newName = nameInput.getText().toString().trim();
        // Validation runs before dismissDialog, so on an empty or invalid name the dialog stays
        // open for another try.
        if (newName.isEmpty()) {
            callback.onEmptyName();
            return;
        } else if (FileUtils.isInvalidName(newName)) {
            callback.onInvalidName();
            return;
        }
        // Overwrites parentPath itself with the full folder path, e.g. "/sdcard/" + "Clips" =
        // "/sdcard/Clips". onSubmit then receives that path as its second argument.
        parentPath = parentPath + newName;
        callback.onSubmit(newName, parentPath);
        dismissDialog();
    }

    private void cancel() {
        // Only notifies the listener; this method does not dismiss the dialog.
        callback.onCancel();
    }
}
