package com.dallavan.videoeditorv2.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A dialog whose content is the layout from getLayoutId(). setupViews() builds it; subclasses
 * extend setupViews() to look up and wire their views.
 */
public abstract class BaseDialog {
    private final Context baseContext;
    private View contentView;
    private AlertDialog dialog;

    public BaseDialog(Context context) {
        baseContext = context;
    }

    public abstract int getLayoutId();

    /**
     * Subclasses call super.setupViews() first and then look up views in getContentView(). Before
     * that, both getters return null.
     */
    public void setupViews() {
        // No parent is given, because the dialog window supplies one once it is shown.
        contentView = LayoutInflater.from(baseContext).inflate(getLayoutId(), null);
        dialog = new AlertDialog.Builder(baseContext).setView(contentView).create();
    }

    public View getContentView() {
        return contentView;
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    /**
     * Builds the dialog first (through setupViews) when that has not been done yet.
     */
    public void showDialog() {
        if (dialog == null) {
            setupViews();
        }
        dialog.show();
    }

    /**
     * Only valid after showDialog or setupViews; the dialog is null before either.
     */
    public void dismissDialog() {
        dialog.dismiss();
    }
}
