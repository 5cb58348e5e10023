/*
 * Shows the install prompt dialog twice in a bare FragmentActivity and checks what each button
 * does. The positive button must start an activity for a market URI, and it must leave the prompt
 * pending but not disabled. The negative button, on a second dialog instance, must leave the
 * prompt disabled. The static checks read state through the activity, so the second half runs on
 * top of what the first half left.
 */
package com.brabera.beepngo.fragments.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.brabera.beepngo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BeamingServiceInstallDialogTest {

    @Test
    public void installOpensStoreAndMarksPromptPendingWhileTheOtherButtonDisablesIt() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        BeamingServiceInstallDialog dialog = new BeamingServiceInstallDialog();
        dialog.show(activity.getSupportFragmentManager(), "PROMPT_INSTALL_BEAMING_SERVICE");
        // Idling commits the fragment transaction, so the dialog's view exists before getView is
        // called.
        ShadowLooper.idleMainLooper();
        dialog.getView().findViewById(R.id.positive_button).performClick();
        ShadowLooper.idleMainLooper();

        // The next started activity is the one the positive button opened; its data is the store
        // page for the barcode service package.
        assertEquals("market://details?id=com.brabera.barcodeService",
                Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(BeamingServiceInstallDialog.isPromptPending(activity));
        assertFalse(BeamingServiceInstallDialog.isPromptDisabled(activity));

        // A new instance is shown under the same tag for the negative path.
        dialog = new BeamingServiceInstallDialog();
        dialog.show(activity.getSupportFragmentManager(), "PROMPT_INSTALL_BEAMING_SERVICE");
        ShadowLooper.idleMainLooper();
        dialog.getView().findViewById(R.id.negative_button).performClick();
        // This is checked without idling the looper, so the flag must be set within the click
        // itself.
        assertTrue(BeamingServiceInstallDialog.isPromptDisabled(activity));
    }
}
