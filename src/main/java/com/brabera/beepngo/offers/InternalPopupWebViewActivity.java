/*
 * Shows one offer's external web page in a popup, with an optional link to the retailer and, for
 * geofence offers, a "do not show again" toggle. onCreate binds views, reads the offer id and
 * view-path data from the intent, sets up the WebView and starts a cursor loader for that offer.
 * onLoadFinished then fills the server id, link and label fields that the click handlers depend
 * on, and loads the page. The toggle writes or removes a row in the do-not-geofence table on a
 * background thread. Until the loader has delivered a row, the link and the toggle do nothing.
 */
package com.brabera.beepngo.offers;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.BaseActivity;
import com.brabera.beepngo.main.ExternalLaunchActivity;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.BeepNGoProviderContract.AllOffersListView;
import com.brabera.beepngo.utils.TimeoutCursorLoader;
import com.brabera.beepngo.utils.countly.OfferPathStruct;
import com.brabera.beepngo.utils.countly.OfferViewPath;

public class InternalPopupWebViewActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Loader id used both to create and to recognize this activity's single offer loader.
     */
    private static final int LOADER_ID_OFFER_MANAGER = 8289345;
    @Bind(R.id.web_view)
    public WebView mWebView;
    @Bind(R.id.do_not_show_again_layout)
    public View mDoNotShowAgainLayout;
    @Bind(R.id.do_not_show_again_checkbox)
    public ImageView mDoNotShowAgainCheckbox;
    @Bind(R.id.do_not_show_again_spacer)
    public View mDoNotShowAgainSpacer;
    @Bind(R.id.goto_action_text_link)
    public TextView mActionTextLink;
    private OfferPathStruct offerPathStruct;
    private long offerId;
    /**
     * Last URL given to the WebView. It lets repeated loader deliveries skip reloading the same
     * page.
     */
    private String loadedUrl = null;
    private String offerServerId;
    private String promoLink;
    private String promoLinkLabel;

    /**
     * Create an {@link Intent} as an interface to start {@link InternalPopupWebViewActivity}.
     *
     * @param context that launched the intent
     * @param offerId show details of this offer
     * @param offerPathStruct the OfferPathStruct passed
     * @return an {@link Intent} that can launch an {@link InternalPopupWebViewActivity}
     */
    public static Intent createIntent(Context context, long offerId, OfferPathStruct offerPathStruct) {
        final Intent intent = new Intent(context, InternalPopupWebViewActivity.class);
        intent.putExtra("com.brabera.beepngo.offers.InternalPopupWebViewActivity.EXTRA_OFFER_ID", offerId);
        intent.putExtra("com.brabera.beepngo.offers.InternalPopupWebViewActivity.EXTRA_OFFER_PATH_STRUCT", offerPathStruct);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offer_internal_popup);
        // Views must be bound before configureWebView, which dereferences mWebView.
        ButterKnife.bind(this);
        // A missing extra yields 0, which the loader then uses as its _id filter, so no row is
        // found.
        offerId = getIntent().getLongExtra("com.brabera.beepngo.offers.InternalPopupWebViewActivity.EXTRA_OFFER_ID", 0L);
        offerPathStruct = (OfferPathStruct) getIntent()
                .getParcelableExtra("com.brabera.beepngo.offers.InternalPopupWebViewActivity.EXTRA_OFFER_PATH_STRUCT");

        loadedUrl = null;
        configureWebView();
        getSupportLoaderManager().initLoader(LOADER_ID_OFFER_MANAGER, null, this);
    }


    @OnClick(R.id.goto_action_text_link)
    public void onClickRetailerLink(View v) {
        openRetailerLink(promoLink);
    }

    private void openRetailerLink(String linkUrl) {
        if (!TextUtils.isEmpty(linkUrl)) {
            try {
                Uri uri = Uri.parse(linkUrl);
                // The intent has data but no action. If nothing can handle it, the failure is
                // caught below and a toast is shown instead.
                Intent viewIntent = new Intent();
                viewIntent.setData(uri);
                ExternalLaunchActivity.attachViewPath(this, viewIntent, offerPathStruct);
                startActivity(viewIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.text_get_no_offer_url_for_online_offer, Toast.LENGTH_LONG).show();
            }
        }
    }

    @OnClick(R.id.negative_button)
    public void onClickClose(View v) {
        finish();
    }

    @OnClick(R.id.do_not_show_again_layout)
    public void onClickDoNotShowAgain(View v) {

        // The checkbox's activated state stands for "suppressed", so each click flips it.
        final boolean suppress = !mDoNotShowAgainCheckbox.isActivated();

        final ContentResolver resolver = getContentResolver();
        // Captured into finals so the background runnable uses this click's values even if the
        // field changes later.
        final String serverId = offerServerId;

        // Before the loader supplies the server id, the click is ignored and the checkbox keeps
        // its state.
        if (!TextUtils.isEmpty(serverId)) {
            Runnable marker = new Runnable() {
                @Override
                public void run() {
                    if (suppress) {
                        ContentValues cvs = new ContentValues();
                        cvs.put("offer_server_id", serverId);
                        // Suppressing writes the offer's server id through the insert-or-update
                        // variant of the table URI. Un-suppressing deletes every row with that
                        // server id.
                        resolver.insert(BeepNGoProviderContract.withInsertOrUpdate(
                                BeepNGoProviderContract.DoNotGeofenceOfferTable.CONTENT_URI), cvs);
                    } else {
                        resolver.delete(BeepNGoProviderContract.DoNotGeofenceOfferTable.CONTENT_URI,
                                "offer_server_id=?",
                                new String[]{serverId});
                    }
                }
            };
            // The UI state changes at once on the main thread. The database write runs afterwards
            // on the shared AsyncTask pool, and its result is not checked.
            mDoNotShowAgainCheckbox.setActivated(suppress);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(marker);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection matches the local _id. Any other loader id gets null.
        return (LOADER_ID_OFFER_MANAGER == id) ? new TimeoutCursorLoader(this, AllOffersListView.CONTENT_URI,
                null, "_id=?", new String[] {Long.toString(offerId)}, null) : null;
    }

    private void loadWebUrl(String linkUrl) {
        // Reloads only when the URL is non-empty and differs from the last one loaded. For
        // example, a second delivery with the same ext_url leaves the current page alone.
        if ((loadedUrl == null || !loadedUrl.equals(linkUrl)) && !TextUtils.isEmpty(linkUrl)) {
            mWebView.loadUrl(linkUrl);
            loadedUrl = linkUrl;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (LOADER_ID_OFFER_MANAGER == loader.getId()) {
            if (cursor != null && cursor.moveToFirst()) {
                offerServerId = CursorUtils.getString(cursor, "offer_id");
                promoLink = CursorUtils.getString(cursor, "promo_link");
                promoLinkLabel = CursorUtils.getString(cursor, "promo_link_label");

                // With no promo link the action text is hidden. With no label it falls back to the
                // generic "more" string.
                mActionTextLink.setVisibility(TextUtils.isEmpty(promoLink) ? View.GONE: View.VISIBLE);
                mActionTextLink.setText(TextUtils.isEmpty(promoLinkLabel) ? getString(R.string.text_more) : promoLinkLabel);

                boolean isGeofence = CursorUtils.getBoolean(cursor, "geofence_offer");
                // The toggle is offered only for geofence offers opened from the geofence view
                // path. Its checked state comes from user_do_not_geofence.
                boolean isGeofenceButton = offerPathStruct != null && OfferViewPath.GEOFENCE.equals(offerPathStruct.getViewPath());

                if (isGeofence && isGeofenceButton) {
                    mDoNotShowAgainLayout.setVisibility(View.VISIBLE);
                    mDoNotShowAgainSpacer.setVisibility(View.VISIBLE);
                    mDoNotShowAgainCheckbox.setActivated(CursorUtils.getBoolean(cursor, "user_do_not_geofence"));
                } else {
                    mDoNotShowAgainLayout.setVisibility(View.GONE);
                    mDoNotShowAgainSpacer.setVisibility(View.GONE);
                }

                loadWebUrl(CursorUtils.getString(cursor, "ext_url"));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        // JavaScript is enabled for the loaded page. Zoom works by gestures, with the on-screen
        // zoom buttons hidden.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(false);
    }
}
