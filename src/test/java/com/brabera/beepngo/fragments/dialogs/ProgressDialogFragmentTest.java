/*
 * Checks that ProgressDialogFragment, on its first show, takes its message from the message_id
 * argument and cannot be cancelled. The test puts a string resource id in the arguments before
 * showing the fragment. It then reads the text the built ProgressDialog displays and compares it
 * with the resolved string.
 */
package com.brabera.beepngo.fragments.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.brabera.beepngo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogFragmentTest {

    @Test
    public void firstShowTakesItsMessageFromTheArguments() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        // Only the resource id is passed, so the fragment has to resolve it to text itself.
        args.putInt("message_id", R.string.text_signing_in_with_google);
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), "progress");
        // Idling commits the show, so getDialog returns the built dialog.
        ShadowLooper.idleMainLooper();

        // The cast holds only if the fragment builds a ProgressDialog.
        ProgressDialog dialog = (ProgressDialog) fragment.getDialog();
        // The progress layout is the dialog's custom view; the message under it is the shown one.
        TextView message = dialog.findViewById(android.R.id.custom).findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.text_signing_in_with_google), message.getText().toString());
        assertFalse(fragment.isCancelable());
    }
}
