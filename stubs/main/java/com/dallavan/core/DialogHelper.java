// Stand-in for the ad library's dialog helper (com.dallavan.core.DialogHelper); the "more apps" dialog is a plain message.
package com.dallavan.core;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

public class DialogHelper {

    public static void showMoreAppsDialog(FragmentManager fragmentManager) {
        new MoreAppsDialog().show(fragmentManager, "more_apps");
    }

    public static class MoreAppsDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getContext())
                    .setTitle("More apps")
                    .setMessage("More apps from this developer are listed on the store.")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
