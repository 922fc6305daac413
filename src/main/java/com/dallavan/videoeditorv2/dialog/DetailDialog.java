/*
 * Shows a detail dialog from a fixed layout as soon as it is built, because the constructor itself
 * runs setupViews and then showDialog.
 */
package com.dallavan.videoeditorv2.dialog;

import android.content.Context;
import android.view.View;

import com.editor.video.vishimi.std.R;

public class DetailDialog extends BaseDialog {

    public DetailDialog(Context context) {
        super(context);
        setupViews();
        showDialog();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_detail;
    }

    /**
     * Can only be called after construction, by which point the dialog is already showing.
     */
    public void setDetailListener(View.OnClickListener listener) {
        getContentView().findViewById(R.id.btn_yes_detail).setOnClickListener(listener);
    }

}
