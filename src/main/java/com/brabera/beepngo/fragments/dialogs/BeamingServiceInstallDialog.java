/*
 * Prompts for the beaming service app and records the outcome in two boolean flags in its own
 * preferences file, both false until set. Callers can read the flags through the static helpers
 * before deciding whether to show the dialog. A click is first reported to analytics, then sets
 * pending and opens the store, or disables the prompt, and finally passes to the base click
 * handling. Nothing in this class clears the pending flag; setPromptPending(false) is left to its
 * callers.
 */
package com.brabera.beepngo.fragments.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.bridatix.common.android.util.prefs.BooleanPreference;
import com.brabera.beepngo.R;
import com.brabera.beepngo.utils.flurry.FlurryHelper;

/**
 * Asks the user to install the barcode beaming service app. Install opens its store page and marks
 * the prompt pending, so the connection error seen on return does not prompt again; the negative
 * button disables the prompt for good.
 */
public class BeamingServiceInstallDialog extends BasicDialog {

    private static final String PREFS_NAME = "BeamingServiceInstallDialog";
    private static final String SERVICE_PACKAGE = "com.brabera.barcodeService";

    public BeamingServiceInstallDialog() {
        setTitleAndMessage(R.string.beaming_service_install_title, R.string.beaming_service_install_message);
        setButtons(R.string.text_install, R.string.text_do_not_ask_again);
    }

    private static BooleanPreference preference(Context context, String key) {
        // Every call wraps the same preferences file under the given key, defaulting to false, so
        // all helpers share one store.
        return new BooleanPreference(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), key, false);
    }

    public static boolean isPromptPending(Context context) {
        return preference(context, "promptPending").get();
    }

    public static void setPromptPending(Context context, boolean pending) {
        preference(context, "promptPending").set(pending);
    }

    public static boolean isPromptDisabled(Context context) {
        return preference(context, "promptDisabled").get();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Context context = getActivity();
        boolean install = which == DialogInterface.BUTTON_POSITIVE;
        // Reported before either branch, so both choices are counted.
        FlurryHelper.getInstance(context).reportBsaMissing(install);
        if (install) {
            // Set before leaving for the store, so the flag is already written when the user comes
            // back.
            setPromptPending(context, true);
            try {
                // The market scheme needs a store app. Without one, ActivityNotFoundException is
                // thrown and the web store page is opened instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SERVICE_PACKAGE)));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + SERVICE_PACKAGE)));
            }
        } else {
            // Disabling is only ever set to true here; no method in this class turns it back off.
            preference(context, "promptDisabled").set(true);
        }
        // The click still reaches the base handling after the preference is written.
        super.onClick(dialog, which);
    }
}
