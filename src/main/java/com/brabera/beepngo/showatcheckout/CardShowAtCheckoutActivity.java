/*
 * Presents a card's code at checkout on top of ShowAtCheckoutActivity and supplies the
 * card-specific report text, beam logging and an optional "more info" panel. Launch options are
 * written as intent extras by the nested builder and read back from the intent. When more info is
 * requested for a positive retailer id, a saved-offer count query runs first. If that gives no
 * positive count, an available-offer query runs, and if that also gives none, default text is
 * shown. Each beam result bumps the card row's beam count and time on a worker thread, may refresh
 * widgets, and then enqueues the result with BeamResultService.
 */
package com.brabera.beepngo.showatcheckout;

import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;
import com.brabera.beepngo.beaming.BeamResultService;
import com.brabera.beepngo.cards.CardDetailsActivity;
import com.brabera.beepngo.cards.CardSort;
import com.brabera.beepngo.cards.CardSortPreference;
import com.brabera.beepngo.device.DeviceManager;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.countly.OfferAnalytics;
import com.brabera.beepngo.utils.countly.Status;
import com.brabera.beepngo.widgets.WidgetProvider;
import com.brabera.beepngo.widgets.WidgetProviderGrid;

import org.apache.commons.lang3.StringUtils;

public class CardShowAtCheckoutActivity extends ShowAtCheckoutActivity implements LoaderManager.LoaderCallbacks {
    /**
     * Keys are prefixed with the fully qualified class name so they stay distinct from other extra
     * keys carried by the same intent.
     */
    private static final String EXTRA_RETAILER_ID = CardShowAtCheckoutActivity.class.getName()
            + "_EXTRA_RETAILER_ID";

    private static final String EXTRA_MANUAL_SCAN = CardShowAtCheckoutActivity.class.getName()
            + "_EXTRA_MANUAL_SCAN";

    private static final String EXTRA_SHOW_MORE_INFO = CardShowAtCheckoutActivity.class.getName()
            + "_EXTRA_SHOW_MORE_INFO";

    /**
     * Loader ids; onCreateLoader and handleLoaderResult handle only these two and throw on any
     * other id.
     */
    private static final int LOADER_RETAILER_SAVED_OFFERS = 1;
    private static final int LOADER_RETAILER_AVAILABLE_OFFERS = 2;

    /**
     * The background is set only when the base layout provides the item container. The more-info
     * chain starts only when EXTRA_SHOW_MORE_INFO is true. A retailer id of 0, which is the value
     * when the extra is absent, skips the queries and shows the default text at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mItemContainer != null) {
            mItemContainer.setBackgroundResource(R.drawable.show_at_checkout_card_bg);
        }
        if (getIntent().getBooleanExtra(EXTRA_SHOW_MORE_INFO, false)) {
            if (getRetailerId() > 0) {
                getLoaderManager().initLoader(LOADER_RETAILER_SAVED_OFFERS, null, this);
            }
            else {
                showDefaultMoreInfo();
            }
        }
    }

    /**
     * Returns 0 when the builder never set a retailer id, which onCreate treats as "no retailer".
     */
    private long getRetailerId() {
        return getIntent().getLongExtra(EXTRA_RETAILER_ID, 0L);
    }

    @Override
    protected String getScreenName() {
        return "card_beam";
    }

    /**
     * Option1 and option2 map to their own reasons, and every other id falls back to
     * scanner-failed. For example, option2 with title "X" after a manual scan formats the
     * barcode-invalid reason, "X (manual)" and the device location string into the card report
     * template.
     */
    @Override
    protected String getReportReason(final int option) {
        final int reasonStringId;
        switch (option) {
            case R.id.scan_failed_report_option1:
                reasonStringId = R.string.text_submit_report_refused_scan;
                break;

            case R.id.scan_failed_report_option2:
                reasonStringId = R.string.text_submit_report_barcode_invalid;
                break;

            default:
                reasonStringId = R.string.text_submit_report_scanner_failed;
                break;
        }
        final String reason = getResources().getString(reasonStringId);
        // A null title becomes an empty string, so the card part of the message is just "
        // (manual)" or " (scanned)" rather than starting with "null".
        final String cardName = StringUtils.defaultString(getTitleText());
        final boolean manualScan = getIntent().getBooleanExtra(EXTRA_MANUAL_SCAN, false);
        return getString(R.string.text_submit_report_hs_card_message, reason,
                cardName + (manualScan ? " (manual)" : " (scanned)"),
                DeviceManager.getInstance(this).getLocationString());
    }

    @Override
    protected boolean isCard() {
        return true;
    }

    /**
     * The query and update on the card row run on a new thread, with the application context
     * captured for them. The resultCode and attemptCount are passed through to BeamResultService;
     * option is not read here.
     */
    @Override
    protected void logBeamResult(final int resultCode, final int option, final int attemptCount) {

        final Context context = getApplicationContext();
        final Uri cardUri = ContentUris.withAppendedId(BeepNGoProviderContract.CardTable.CONTENT_URI, getItemId());

        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor c = context.getContentResolver().query(cardUri, new String[] {
                        "server_beam_count"
                }, null, null, null);
                try {
                    // If the card row is missing, the method returns before the update and before
                    // the result is enqueued, so nothing is recorded, but the finally block still
                    // closes the cursor.
                    if (c == null || !c.moveToFirst()) {
                        return;
                    }

                    ContentValues values = new ContentValues();
                    values.put("server_beam_time", CommonUtils.currentTimeSeconds());
                    // The new count is derived from the value just read; for example, a stored 4
                    // is written back as 5, together with the current time in seconds.
                    values.put("server_beam_count", c.getInt(0) + 1);
                    context.getContentResolver().update(cardUri, values, null, null);

                    CardSort currentSort = CardSortPreference.getInstance(context).getSort();
                    // Widgets are refreshed only under the LAST_USED or FREQUENCY sort, the two
                    // modes whose order the beam time and count just written can change.
                    if (currentSort == CardSort.LAST_USED || currentSort == CardSort.FREQUENCY) {
                        WidgetProvider.broadcastUpdate(context);
                        WidgetProviderGrid.requestUpdate(context);
                    }

                    BeamResultService.enqueueResult(context, getItemId(), resultCode,
                            attemptCount, getCodeData(), getBarcodeFormat());
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }).start();
    }

    @Override
    protected void logBeamStatus(final Status status, final String reason) {
        OfferAnalytics.getInstance(this).reportCardBeam(getItemId(), status, reason);
    }

    /**
     * Both loaders select only "offer_count" from a retailer view, filtered by _id equal to the
     * retailer id, so column 0 of the returned cursor is the count read in handleLoaderResult.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
        Loader<Cursor> loader;
        Uri viewUri;

        switch (id) {
            case LOADER_RETAILER_SAVED_OFFERS:
                viewUri = BeepNGoProviderContract.RetailerSavedOfferView.CONTENT_URI;
                break;
            case LOADER_RETAILER_AVAILABLE_OFFERS:
                viewUri = BeepNGoProviderContract.RetailerAvailableOfferView.CONTENT_URI;
                break;
            default:
                throw new RuntimeException("Unhandled loader id "+id);
        }

        loader = new CursorLoader(this, viewUri,
                new String[]{"offer_count"},
                "_id=?",
                new String[]{String.valueOf(getRetailerId())},
                null);

        return loader;
    }

    /**
     * Chains the two loaders. For example, a saved count of 0 starts the available-offer loader;
     * if that returns 3, the plural available-offer text is shown with 3 and the subtitle. A
     * positive saved count stops the chain, and the available-offer query never runs.
     */
    public void handleLoaderResult(Loader<Cursor> loader, Cursor cursor) {
        boolean showAvailableOffers = false;
        Cursor countCursor = cursor;

        switch (loader.getId()) {
            case LOADER_RETAILER_SAVED_OFFERS:
                // A null cursor or an empty result is treated the same as a count of zero.
                if (countCursor != null && countCursor.moveToFirst()) {
                    int count = countCursor.getInt(0);
                    if (count > 0) {
                        showSavedOffersMoreInfo(count);
                    }
                    else {
                        showAvailableOffers = true;
                    }
                }
                else {
                    showAvailableOffers = true;
                }
                if(showAvailableOffers){
                    // Starting the second loader from inside the first loader's callback makes the
                    // two queries run one after the other, never both at once.
                    getLoaderManager().initLoader(LOADER_RETAILER_AVAILABLE_OFFERS, null, this);
                }
                break;
            case LOADER_RETAILER_AVAILABLE_OFFERS:
                if (countCursor != null && countCursor.moveToFirst()) {
                    int count = countCursor.getInt(0);
                    if (count > 0) {
                        showAvailableOffersMoreInfo(count);
                    }
                    else {
                        showDefaultMoreInfo();
                    }
                }
                else {
                    showDefaultMoreInfo();
                }
                break;
            default:
                throw new RuntimeException("Unhandled loader id " + loader.getId());
        }
    }

    /**
     * The activity implements the raw LoaderCallbacks type, so the result arrives as Object and is
     * cast back to a Cursor here.
     */
    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        handleLoaderResult(loader, (Cursor) cursor);
    }

    /**
     * Nothing is cleared here because the cursor is only read inside handleLoaderResult and never
     * stored in a field.
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Inflates only when the container exists and is still empty, so a second call leaves the
     * first text in place. Tapping the panel cancels beaming before it opens the card's details
     * screen.
     */
    private void showMoreInfo(final String moreInfoText) {
        if (mMoreInfoViewContainer != null && (mMoreInfoViewContainer.getChildCount() <= 0)) {
            View v = getLayoutInflater().inflate(
                    R.layout.checkout_more_info, mMoreInfoViewContainer);
            v.findViewById(R.id.more_info_root_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelBeaming();
                    startActivity(CardDetailsActivity.createCardIntent(CardShowAtCheckoutActivity.this,
                            getItemId(), false, null));
                }
            });
            ((TextView) ButterKnife.findById(v, R.id.more_info_text)).setText(moreInfoText);
        }
    }

    private void showDefaultMoreInfo() {
        showMoreInfo(getString(R.string.show_at_checkout_more_info));
    }

    private void showSavedOffersMoreInfo(int count) {
        // The plural form is chosen by count, and count is also passed as the format argument.
        showMoreInfo(getResources().getQuantityString(
                R.plurals.show_at_checkout_more_info_saved_offers, count, Integer.valueOf(count)));
    }

    private void showAvailableOffersMoreInfo(int count) {
        // Besides the count, the subtitle text is passed as a second format argument for the
        // available-offer wording.
        showMoreInfo(getResources().getQuantityString(
                R.plurals.show_at_checkout_more_info_available_offers, count,
                Integer.valueOf(count), getSubtitleText()));
    }

    /**
     * Each setter writes one extra onto the intent inherited from Builder and returns this so
     * calls can be chained. Leaving out setShowMoreInfo means no panel, and leaving out
     * setRetailerId means only the default panel text.
     */
    public static class CardShowAtCheckoutBuilder
            extends Builder<CardShowAtCheckoutBuilder> {

        public CardShowAtCheckoutBuilder(final Context context) {
            super(context, CardShowAtCheckoutActivity.class);
        }

        public CardShowAtCheckoutBuilder setManualScan(final boolean manualScan) {
            intent.putExtra(EXTRA_MANUAL_SCAN, manualScan);
            return this;
        }

        public CardShowAtCheckoutBuilder setRetailerId(final long retailerId) {
            intent.putExtra(EXTRA_RETAILER_ID, retailerId);
            return this;
        }

        public CardShowAtCheckoutBuilder setShowMoreInfo(final boolean showMoreInfo) {
            intent.putExtra(EXTRA_SHOW_MORE_INFO, showMoreInfo);
            return this;
        }
    }
}
