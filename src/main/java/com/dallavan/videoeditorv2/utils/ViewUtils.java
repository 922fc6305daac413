package com.dallavan.videoeditorv2.utils;

import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.editor.video.vishimi.std.R;

/**
 * Small view helpers.
 */
public class ViewUtils {

    /**
     * Shows a hint line such as "[folder: preview]" in grey italics.
     */
    public static void styleTextView(TextView textView) {
        // Keeps the current typeface family and adds italic.
        textView.setTypeface(textView.getTypeface(), Typeface.ITALIC);
        textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.gray));
    }
}
