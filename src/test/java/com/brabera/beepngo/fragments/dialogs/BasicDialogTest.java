package com.brabera.beepngo.fragments.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.brabera.beepngo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BasicDialogTest {

    /** A screen that takes dialog results, as the app's activities do. */
    public static class ListeningActivity extends FragmentActivity implements BaseDialogFragment.DialogResultListener {
        int which;
        String tag;

        @Override
        public void onDialogResult(DialogInterface dialog, int which, String tag, Bundle arguments) {
            this.which = which;
            this.tag = tag;
        }

        @Override
        public void onDialogDismiss(DialogInterface dialog, String tag, Bundle arguments) {
        }
    }

    @Test
    public void showsTitleAndMessageAndDeliversPositiveButton() {
        ListeningActivity activity = Robolectric.setupActivity(ListeningActivity.class);
        BasicDialog dialog = new BasicDialog();
        dialog.setButtonType(BasicDialog.DialogButtonType.YES_NO);
        dialog.setTitleAndMessage(R.string.import_legacy_cards_title, "Delete this card?");
        dialog.show(activity, "delete_card_dialog");
        ShadowLooper.idleMainLooper();

        View view = dialog.getView();
        assertEquals(activity.getString(R.string.import_legacy_cards_title),
                ((TextView) view.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("Delete this card?", ((TextView) view.findViewById(R.id.dialog_message)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.negative_button).getVisibility());

        view.findViewById(R.id.positive_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DialogInterface.BUTTON_POSITIVE, activity.which);
        assertEquals("delete_card_dialog", activity.tag);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void zeroTitleAndSingleButtonAreLeftOut() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        BasicDialog dialog = new BasicDialog();
        dialog.setContent(0, R.string.invalid_barcode_card_message);
        dialog.show(activity.getSupportFragmentManager());
        ShadowLooper.idleMainLooper();

        View view = dialog.getView();
        assertEquals(View.GONE, view.findViewById(R.id.dialog_title).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.negative_button).getVisibility());
        assertTrue(dialog.isAdded());
    }
}
