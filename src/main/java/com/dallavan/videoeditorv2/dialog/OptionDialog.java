/*
 * Builds a bottom sheet of actions for one media item (share, delete, detail, rename, open and set
 * as ringtone) and forwards each tap to an OptionCallback. All views are inflated and wired in the
 * constructor, but the sheet appears only when showDialog is called. No handler closes the sheet,
 * so closing it after an action is left to the caller through dismissDialog. Rename is the only
 * callback that receives an argument: the item's name.
 */
package com.dallavan.videoeditorv2.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dallavan.videoeditorv2.model.AbsModel;
import com.dallavan.videoeditorv2.model.GifModel;
import com.dallavan.videoeditorv2.model.MusicModel;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.editor.video.vishimi.std.R;

public class OptionDialog {

    OptionCallback callback;
    BottomSheetDialog dialog;
    AbsModel model;
    TextView titleView;
    Context context;
    VideoModel videoModel;
    GifModel gifModel;
    MusicModel musicModel;
    /**
     * When true, the ringtone row is hidden with GONE so it takes no space; otherwise it is set
     * VISIBLE explicitly.
     */
    boolean hideRingtone = false;

    public interface OptionCallback {
        void onShare();

        void onDelete();

        void onDetail();

        void onRename(String nameOld);

        void onOpenFile();

        void onSetRingtone();
    }

    public OptionDialog(Context context, AbsModel model, OptionCallback callback, boolean hideRingtone) {
        this.callback = callback;
        this.model = model;
        this.context = context;
        this.hideRingtone = hideRingtone;
        // Inflated with no parent because it becomes the sheet's content through setContentView
        // below.
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_option_bottom, null);

        titleView = rootView.findViewById(R.id.btn_title);
        titleView.setText(model.getName());

        rootView.findViewById(R.id.btn_share).setOnClickListener(v -> {
            onShareClick(callback, v);
        });
        rootView.findViewById(R.id.btn_delete).setOnClickListener(v -> {
            onDeleteClick(callback, v);
        });
        rootView.findViewById(R.id.btn_detail).setOnClickListener(v -> {
            onDetailClick(callback, v);
        });
        rootView.findViewById(R.id.btn_rename).setOnClickListener(v -> {
            onRenameClick(callback, model, v);
        });
        rootView.findViewById(R.id.btn_open_file).setOnClickListener(v -> {
            onOpenFileClick(callback, v);
        });
        rootView.findViewById(R.id.btn_set_ringtone).setOnClickListener(v -> {
            onSetRingtoneClick(callback, v);
        });
        if (hideRingtone) {
            rootView.findViewById(R.id.btn_set_ringtone).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.btn_set_ringtone).setVisibility(View.VISIBLE);
        }
        // The sheet is created at the end of the constructor, so dialog is non-null once
        // construction returns.
        dialog = new BottomSheetDialog(context);
        dialog.setContentView(rootView);
    }

    /**
     * Each of these static handlers calls only the matching callback method. None of them
     * dismisses the sheet.
     */
    private static void onShareClick(OptionCallback callback, View v) {
        callback.onShare();

    }

    private static void onDeleteClick(OptionCallback callback, View v) {
        callback.onDelete();
    }

    private static void onDetailClick(OptionCallback callback, View v) {
        callback.onDetail();
    }

    private static void onRenameClick(OptionCallback callback, AbsModel model, View v) {
        // The name is read at tap time, so it reflects the model's current name rather than the
        // title text set when the sheet was built.
        callback.onRename(model.getName());
    }

    private static void onOpenFileClick(OptionCallback callback, View v) {
        callback.onOpenFile();
    }

    private static void onSetRingtoneClick(OptionCallback callback, View v) {
        callback.onSetRingtone();
    }

    public void dismissDialog() {
        if (dialog != null) dialog.dismiss();
    }

    public void showDialog() {
        if (dialog != null) dialog.show();
    }
}
