/*
 * Gives the import dialog a two-row cursor of legacy cards and checks four things. The dialog must
 * build one child view per row. It must title the second row by its retailer, because that row's
 * card name is null. It must close the cursor once it has read it. Clicking the negative button
 * must record a decline that LegacyCardImporter can read back.
 */
package com.brabera.beepngo.fragments.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.utils.LegacyCardImporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ImportLegacyCardsDialogFragmentTest {

    @Test
    public void listsTheLegacyCardsAndRecordsADecline() {
        // These are the column names the dialog reads. The second row's card_name is null, so its
        // title has to come from retailer_name.
        MatrixCursor cursor = new MatrixCursor(new String[] {"card_name", "retailer_name", "card_number"});
        cursor.addRow(new Object[] {"Gym", "Fit Club", "1234"});
        cursor.addRow(new Object[] {null, "Corner Store", "5678"});
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        ImportLegacyCardsDialogFragment dialog = new ImportLegacyCardsDialogFragment();
        // The cursor is handed over before show, so it is read while the view is built.
        dialog.setCursor(cursor);
        dialog.show(activity.getSupportFragmentManager(), "import_legacy_cards_dialog");
        ShadowLooper.idleMainLooper();

        ViewGroup list = (ViewGroup) dialog.getView().findViewById(R.id.import_card_list);
        // The container's children are counted directly: two cursor rows should give two children.
        assertEquals(2, list.getChildCount());
        assertEquals("Corner Store",
                ((TextView) list.getChildAt(1).findViewById(R.id.import_card_title)).getText().toString());
        // The dialog owns the cursor and must have closed it once the rows are built.
        assertTrue(cursor.isClosed());

        dialog.getView().findViewById(R.id.negative_button).performClick();
        assertTrue(LegacyCardImporter.isImportDeclined(activity));
    }
}
