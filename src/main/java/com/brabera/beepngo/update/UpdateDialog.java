/*
 * Decides in checkForUpdate whether to prompt. If so, it shows an alert with the server-supplied
 * message, whose buttons either open the app's store page or postpone the prompt through
 * UpdateManager.
 */
package com.brabera.beepngo.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.brabera.beepngo.R;

/**
 * Asks the user to update. Only "not now" postpones it; choosing update or cancelling with back
 * lets it show again on the next checkForUpdate call.
 */
public class UpdateDialog extends DialogFragment {

    /**
     * Shows nothing while UpdateManager has no stored update or the postpone time has not yet
     * passed.
     */
    public static void checkForUpdate(FragmentActivity activity) {
        UpdateManager updateManager = UpdateManager.getInstance(activity);
        if (updateManager.shouldShowDialog()) {
            new UpdateDialog().show(activity.getSupportFragmentManager(), "UpdateDialog");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final UpdateManager updateManager = UpdateManager.getInstance(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(updateManager.getDialogMessage());

        builder.setPositiveButton(R.string.update_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                final String appPackageName = getActivity().getPackageName();
                try {
                    // The market scheme opens the store app; when no activity handles it, the
                    // catch retries with the web address of the same listing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                }
                catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        builder.setNegativeButton(R.string.not_now_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Pushes the next allowed showing one day ahead.
                updateManager.postponeDialog();
            }
        });

        AlertDialog dialog = builder.create();
        // A touch outside the dialog does not dismiss it; the user must pick a button or press
        // back.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
