/*
 * Dialog that edits the stored balance of one gift card, identified by the "cardId" argument.
 * onCreateView binds the views, enables Save only while the text parses as a price, and starts a
 * loader. onLoadFinished then shows the card's name, its formatted current balance and its sync
 * status. Saving writes the parsed amount and an updated time to the card row through the content
 * resolver, sets the sync status to 2 unless it is 1, and asks SyncManager to run the card upload
 * sync.
 */
package com.brabera.beepngo.cards;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.fragments.dialogs.BaseDialogFragment;
import com.brabera.beepngo.http.sync.SyncManager;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.DecimalKeyListener;

import org.apache.commons.lang3.StringUtils;

import java.text.ParseException;

public class EditGiftCardBalanceDialogFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    @Bind(R.id.card_name) TextView mCardNameTextView;
    @Bind(R.id.balance_value) TextView mCardBalanceTextView;
    @Bind(R.id.new_balance_edit) EditText mNewBalanceEditText;


    /**
     * Exactly the columns read in onLoadFinished.
     */
    final private String[] projection = new String[] {
            "retailer_name",
            "card_name",
            "currency_code",
            "amount",
            "card_sync_status"
    };

    /**
     * Stays 0 until the loader delivers a row, so a save made before then takes the status-2
     * branch.
     */
    private int syncStatus;

    public EditGiftCardBalanceDialogFragment() {
        // An empty bundle must exist so setCardId can write into it; setCardId has to be called
        // before the dialog is shown.
        setArguments(new Bundle());
    }

    public EditGiftCardBalanceDialogFragment setCardId(long cardId) {
        // Returns this for chaining. Without a call, getLong reads 0 as the card id.
        getArguments().putLong("cardId", cardId);
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.edit_gift_card_balance_dialog, container);
        ButterKnife.bind(this, v);

        final View positiveButton = v.findViewById(R.id.positive_button);
        mNewBalanceEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButton(positiveButton, s);
            }
        });

        // Sets the initial state, disabled for an empty field, before any text change fires the
        // watcher.
        updateSaveButton(positiveButton, mNewBalanceEditText.getText());

        mNewBalanceEditText.setFilters(new InputFilter[] {new DecimalKeyListener()});

        // The text class is set first, then setRawInputType changes only the keyboard and keeps
        // the filter set above.
        mNewBalanceEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        // show a decimal number keyboard
        mNewBalanceEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        v.findViewById(R.id.negative_button).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When isStateReady is false the click does nothing and the dialog stays open.
                if (isStateReady()) {
                    try {
                        float amount = CardUtils.parsePrice(mNewBalanceEditText.getText().toString());

                        ContentValues cv = new ContentValues();
                        cv.put("amount", amount);
                        // A status of 1 is left as it is; any other value becomes 2.
                        if (syncStatus != 1) {
                            cv.put("card_sync_status", 2);
                        }
                        cv.put("updated", CommonUtils.currentTimeSeconds());
                        // The same cardId the loader uses, appended to the card table uri, so only
                        // that row is updated.
                        Uri updateUri = ContentUris.withAppendedId(BeepNGoProviderContract.CardTable.CONTENT_URI, getArguments().getLong("cardId"));
                        getActivity().getContentResolver().update(
                                updateUri,
                                cv,
                                null,
                                null);

                        SyncManager.getInstance(getActivity())
                                .sync("com.brabera.beepngo.ACTION_SYNC_UPLOAD_CARD");

                    } catch (ParseException e) {

                    }

                    // Runs whether or not parsing succeeded; a ParseException skips only the
                    // update and the sync.
                    dismiss();
                }
            }
        });

        // The back key still cancels the dialog, but touches outside it do not, and the soft
        // keyboard opens with it.
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Loader id 0 with this fragment as callbacks; the result arrives in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
        return v;
    }

    private void updateSaveButton(View button, Editable s) {
        boolean enable = false;

        // Blank text disables Save; other text enables it only if parsePrice accepts it.
        if (!StringUtils.isBlank(s.toString())) {
            try {
                CardUtils.parsePrice(s.toString());
                enable = true;
            } catch (ParseException e) {
                enable = false;
            }
        }

        button.setEnabled(enable);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Uri uri = BeepNGoProviderContract.CardRetailerView.CONTENT_URI;
        // Queries the card-retailer view rather than the card table, so the retailer name is
        // available as a fallback.
        uri = ContentUris.withAppendedId(uri, getArguments().getLong("cardId"));
        return new CursorLoader(getActivity(), uri, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor leaves the views and syncStatus untouched.
        if (cursor != null && cursor.moveToFirst()) {
            String cardName = CursorUtils.getString(cursor, "card_name");
            // Unlike the card grid, the card's own name wins here and the retailer name is used
            // only when it is blank.
            if (StringUtils.isBlank(cardName)) {
                cardName = CursorUtils.getString(cursor, "retailer_name");
            }
            mCardNameTextView.setText(cardName);

            String currencyCode = CursorUtils.getString(cursor, "currency_code");
            double amount = CursorUtils.getDouble(cursor, "amount");
            mCardBalanceTextView.setText(CardUtils.formatPrice(currencyCode, amount));

            syncStatus = CursorUtils.getInt(cursor, "card_sync_status");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
