/*
 * Builds a Toast whose view, for types 1 to 3, is a padded TextView with white text on the type's
 * colour; type 0 keeps the system look.
 */
package com.dallavan.videoeditorv2.utils.toast;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts whose look follows a type: 0 plain, 1 success (green), 2 warning (orange), 3 error (red).
 * The caller calls show().
 */
public class ToastUtils {
    public static final int LENGTH_SHORT_FLAG = Toast.LENGTH_SHORT;
    /**
     * ARGB colours indexed by type. Slot 0 is never read, and a type above 3 or below 0 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] COLORS = {0, 0xFF388E3C, 0xFFF57C00, 0xFFD32F2F};

    public static Toast makeText(Context context, String message, int duration, int type) {
        Toast toast = Toast.makeText(context, message, duration);
        if (type == 0) {
            return toast;
        }
        TextView textView = new TextView(context);
        textView.setText(message);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        // 12 dp in pixels; a density of 2.0 gives 24.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setBackgroundColor(COLORS[type]);
        toast.setView(textView);
        return toast;
    }
}
