package com.dallavan.videoeditorv2.custom.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Shows an array of strings in a Spinner, each in the given layout (a TextView).
 */
public class SpinnerArrayAdapter extends ArrayAdapter<String> {

    public SpinnerArrayAdapter(Context context, int layout, String[] items) {
        // The layout must be a TextView alone. ArrayAdapter's three-argument constructor needs
        // this, and it throws otherwise when a row is built.
        super(context, layout, items);
    }
}
