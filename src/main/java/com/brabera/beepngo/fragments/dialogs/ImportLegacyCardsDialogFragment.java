/*
 * Gets a cursor either through setCursor or by opening one in onCreateView, renders one row per
 * card into the list, then closes it. Because the field is nulled after closing, a later
 * onCreateView opens a fresh cursor instead of touching a closed one. The positive button starts
 * the import on a new thread and does not wait for it. The negative button records the decline.
 * Both then report to the base click handling and dismiss.
 */
package com.brabera.beepngo.fragments.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.utils.LegacyCardImporter;

/**
 * Lists the cards found in the old app's database and offers to import them. Import runs
 * LegacyCardImporter on a worker thread; the negative button records that the user declined.
 */
public class ImportLegacyCardsDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Held only until the first onCreateView consumes it; it is not in the arguments, so a
     * re-created fragment takes the path that opens its own cursor.
     */
    private Cursor cursor;

    /** The cards to list; it is closed once read. Null makes the dialog open them itself. */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.layout_import_legacy_cards_dialog, container);
        if (cursor == null) {
            // The importer may still return null; the list is then left empty, but both buttons
            // still work.
            cursor = LegacyCardImporter.openImportCursor(getActivity());
        }
        ViewGroup list = (ViewGroup) layout.findViewById(R.id.import_card_list);
        if (cursor != null) {
            // Starting with moveToFirst means an empty cursor adds no rows.
            for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
                View row = inflater.inflate(R.layout.legacy_card_list_item, list, false);
                String title = CursorUtils.getString(cursor, LegacyCardImporter.LegacyColumns.CARD_NAME, null);
                if (TextUtils.isEmpty(title)) {
                    // Falls back to the retailer name when the card name is missing or empty.
                    title = CursorUtils.getString(cursor, LegacyCardImporter.LegacyColumns.RETAILER_NAME, null);
                }
                ((TextView) row.findViewById(R.id.import_card_title)).setText(title);
                ((TextView) row.findViewById(R.id.import_card_number))
                        .setText(CursorUtils.getString(cursor, LegacyCardImporter.LegacyColumns.CARD_NUMBER, null));
                list.addView(row);
            }
            // Closed and nulled right after reading, so no cursor outlives the view.
            cursor.close();
            cursor = null;
        }
        layout.findViewById(R.id.positive_button).setOnClickListener(this);
        layout.findViewById(R.id.negative_button).setOnClickListener(this);
        return layout;
    }

    @Override
    public void onClick(View v) {
        if (!isStateReady()) {
            return;
        }
        // The application context is captured so the worker thread does not hold the activity
        // after the dialog is dismissed.
        final Context context = getActivity().getApplicationContext();
        if (v.getId() == R.id.positive_button) {
            // A plain thread with no result callback; the dialog closes at once while the import
            // is still running.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LegacyCardImporter.importLegacyCards(context);
                }
            }).start();
            onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
        } else {
            LegacyCardImporter.declineImport(context);
            onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
        }
        dismiss();
    }
}
