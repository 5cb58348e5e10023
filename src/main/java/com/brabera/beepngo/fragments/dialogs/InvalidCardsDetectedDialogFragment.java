/*
 * Shows a non-cancellable dialog that lists cards whose UPC barcode data is shorter than 12
 * characters, with a FAQ link, a "don't show again" checkbox and a close button. A cursor loader
 * feeds the rows into a CursorAdapter, and each load also resizes the list. Before the dialog is
 * shown, showIfNeeded runs its own background query on the card table and reports through
 * ResultListener whether the dialog should appear. doNotShowAgainPref is the state shared by these
 * paths: the checkbox and the background check set it, and showIfNeeded reads it. initPreferences
 * must run before that field is used, so both onCreate and showIfNeeded call it.
 */
package com.brabera.beepngo.fragments.dialogs;

import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatix.common.android.util.database.CursorUtils;
import com.bridatix.common.android.util.prefs.BooleanPreference;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.BaseActivity;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.utils.BarcodeTypes;
import com.brabera.beepngo.utils.HelpshiftManager;
import com.brabera.beepngo.utils.TimeoutCursorLoader;

import org.apache.commons.lang3.StringUtils;

/**
 * This dialog is used to display a list of cards that have barcodes that are too short for UPC-A.
 */
public class InvalidCardsDetectedDialogFragment extends BaseDialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener {

    /**
     * Receives the fragment and whether the dialog should be shown; showIfNeeded calls it either
     * at once or from its background query callback.
     */
    public static interface ResultListener {
        void onResult(InvalidCardsDetectedDialogFragment fragment, boolean shown);
    }

	/**
	 * Private preferences file that holds both the "don't show again" flag and the one-time
	 * migration marker.
	 */
	private static final String PREFERENCES_NAME = "InvalidCardsDetectedDialog";
    private static final String PREFS_KEY_B_DONT_SHOW_AGAIN = "doNotShowAgain";
	
	
	/**
	 * Null until initPreferences has run from onCreate or showIfNeeded.
	 */
	private BooleanPreference doNotShowAgainPref;
	
    /**
     * Created in onCreateView, so the loader callbacks check it for null.
     */
    private CursorAdapter adapter;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		initPreferences(getActivity());
    }

	/**
	 * Repeat calls are cheap: once the "upgraded" marker is true the migration block is skipped.
	 * The marker is set before the old value is copied, so the copy is attempted once per
	 * preferences file.
	 */
	private void initPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        doNotShowAgainPref = new BooleanPreference(prefs, PREFS_KEY_B_DONT_SHOW_AGAIN, false);
        BooleanPreference upgradedPref = new BooleanPreference(prefs, "upgraded", false);
        if (!upgradedPref.get()) {
        	upgradedPref.set(true);
        	// one-time migration of the flag from the default shared preferences
	        Boolean oldValue;
			SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// A missing old key reads as false, so the migrated flag defaults to showing the
			// dialog.
			oldValue = oldPrefs.getBoolean("com.brabera.beepngo.fragments.dialogs.InvalidCardsDetectedDialogFragment.PREFS_KEY_B_DONT_SHOW_AGAIN", false);
			doNotShowAgainPref.set(oldValue);
        }
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.layout_invalid_cards_detected_dialog, container);

        v.findViewById(R.id.faq_link).setOnClickListener(this);
        v.findViewById(R.id.positive_button).setOnClickListener(this);

        // Starts without a cursor; onLoadFinished supplies one.
        adapter = new CursorAdapter(getActivity(), null, 0) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                TextView cardNameView = (TextView) view.findViewById(R.id.import_card_title);
                // The title falls back from card_name to retailer_rec_name to retailer_name. For
                // example, an empty card_name and a null retailer_rec_name give retailer_name.
                String title = CursorUtils.getString(cursor, "card_name", null);
                if (TextUtils.isEmpty(title)) {
                    title = CursorUtils.getString(cursor, "retailer_rec_name", null);
                    if (TextUtils.isEmpty(title)) {
                        title = CursorUtils.getString(cursor, "retailer_name", null);
                    }
                }
                cardNameView.setText(title);

                TextView cardNumberView = (TextView) view.findViewById(R.id.import_card_number);
                cardNumberView.setText(CursorUtils.getString(cursor, "card_number", null));

                ImageView cardImageView = (ImageView) view.findViewById(R.id.import_card_image);
                String imageUrl = CursorUtils.getString(cursor, "image_url", null);
                // card type 2 is a gift card, anything else a membership card
                final int cardType = CursorUtils.getInt(cursor, "card_type", 1);
                // The same default drawable is used as the Picasso error image and as the direct
                // image when there is no URL.
                int defaultDrawable = (cardType == 2) ?
                        R.drawable.default_gift_card : R.drawable.default_membership_card;

                if (!TextUtils.isEmpty(imageUrl)) {
                    ImageLoader.getInstance(context).getPicasso().load(imageUrl).error(defaultDrawable).into(cardImageView);
                } else {
                    // Rows are recycled, so a load still pending from an earlier card could
                    // overwrite the default image; cancelling it prevents that.
                    ImageLoader.getInstance(context).getPicasso().cancelRequest(cardImageView);
                    cardImageView.setImageResource(defaultDrawable);
                }
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.legacy_card_list_item, null);
            }
        };

        // initLoader reuses an existing loader after recreation; results arrive in onLoadFinished.
        getLoaderManager().initLoader(R.id.loader_invalid_card_list, null, this);

        listView = (ListView) v.findViewById(android.R.id.list);
        listView.setAdapter(adapter);

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        // With no cancel, the positive button is the only way out.
        dlg.setCancelable(false);
        return dlg;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored entirely while isStateReady returns false.
        if (isStateReady()) {
            switch (v.getId()) {
                case R.id.faq_link:

                    final HelpshiftManager hsMgr =
                            HelpshiftManager.getInstance(getActivity().getApplication());
                    hsMgr.showSection((BaseActivity) getActivity(), "96");

                    break;
                case R.id.positive_button:

                    // Checking the box can only set the flag; leaving it unchecked never clears a
                    // flag already set.
                    boolean checked =
                        ((CheckBox) getView().findViewById(R.id.dont_show_again_check)).isChecked();
                    if (checked) {
                    	doNotShowAgainPref.set(true);
                    }
                    dismiss();

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Height is min(max, rows × rowHeight). For example, with a 60 px row and a 240 px max, 3 rows
     * give 180 px and 5 rows give 240 px. Zero rows give a height of 0.
     */
    private void resizeListView(Cursor c) {
        if (c == null || listView == null) {
            return;
        }

        int numRows = c.getCount();
        int maxHeight = getResources().getDimensionPixelSize(R.dimen.import_legacy_card_list_height);
        int rowHeight = getResources().getDimensionPixelSize(R.dimen.import_legacy_card_list_item_height);
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.height = Math.min(maxHeight, numRows * rowHeight);
        listView.setLayoutParams(layoutParams);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case R.id.loader_invalid_card_list:
                    // Cards with UPC barcode data that is shorter than 12 characters
                return new TimeoutCursorLoader(getActivity(),
                        BeepNGoProviderContract.CardRetailerView.CONTENT_URI,
                        null,
                        "barcode_type LIKE ? AND length(barcode_data) < 12",
                        new String[] { "UPC" },
                        null);
            default:
                break;
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (adapter != null) {
            // swapCursor does not close the previous cursor, which stays owned by the loader.
            adapter.swapCursor(data);
        }

        // Runs even when the adapter is null; a null cursor returns early.
        resizeListView(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            // Drops the adapter's reference before the loader closes its cursor.
            adapter.swapCursor(null);
        }
    }
    
    /**
     * Takes a context, so it can run before the fragment is attached. If the flag is already set,
     * it reports false synchronously and does not query.
     */
    public void showIfNeeded(Context context, final ResultListener listener) {
    	initPreferences(context);
    	if (doNotShowAgainPref.get()) {
    		listener.onResult(this, false);
    		return;
    	}
    	
    	class Query extends AsyncQueryHandler {
	    	
	    	private ResultListener listener;
	    	
	    	public Query(ContentResolver cr, ResultListener listener) {
				super(cr);
				this.listener = listener;
			}
	
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				boolean hasRows = false;
				boolean hasInvalidRow = false;
				
		    	if ( cursor != null ) {
		    		if ( cursor.moveToFirst() ) {
		    			hasRows = true;
		    			do {
		    				// Column indexes follow the projection passed to startQuery: 0 is
		    				// barcode_data and 1 is barcode_type.
		    				String barcodeType = cursor.getString(1);
		    				String barcodeData = cursor.getString(0);
		    	            // StringUtils.length treats null as 0, so a UPC card with no data
		    	            // counts as invalid. For example, a "UPC" card with 10 digits matches
		    	            // and stops the scan.
		    	            if (StringUtils.length(barcodeData) < 11 && "UPC".equalsIgnoreCase(BarcodeTypes.normalizeSymbology(barcodeType))) {
		    	                hasInvalidRow = true;
		    	                break;
		    	            }
		    			} while ( cursor.moveToNext() );
		    		}
		    		// The cursor is closed here after scanning, because no loader manages it.
		    		cursor.close();
				}
		    	
		    	// Note, that we only set the flag if rows were returned.
		    	if ( !hasInvalidRow && hasRows ) {
		    		// Once the flag is set, later calls skip the query. When there are no cards at
		    		// all it stays unset, so cards added later are still checked.
		    		doNotShowAgainPref.set(true);
		    	}
		    	
		    	// AsyncQueryHandler delivers this callback on the looper of the thread that
		    	// created the Query.
		    	listener.onResult(InvalidCardsDetectedDialogFragment.this, hasInvalidRow);
			}
    	}
		
		Query query = new Query(context.getContentResolver(), listener);
		// Rows with card_sync_status equal to 3 are excluded from the check.
		String selection = "card_sync_status!=3";
		// Token 0 and the null cookie are not read by onQueryComplete.
		query.startQuery(
				0, null, BeepNGoProviderContract.CardTable.CONTENT_URI, 
				new String[] { "barcode_data", "barcode_type" }, 
				selection, null, null);
    }
    
}
