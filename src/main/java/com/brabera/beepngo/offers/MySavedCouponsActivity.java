/*
 * Lists the retailers that have saved coupons, showing each retailer's logo, name and pluralised
 * coupon count, and opens that retailer's basket in OffersActivity when a row is tapped. onCreate
 * binds views, sets up the toolbar and adapter, and starts a cursor loader over the saved-coupon
 * view. onLoadFinished either feeds the cursor to CouponAdapter or, when the first load finds
 * exactly one retailer, opens that basket at once and finishes. firstLoad is saved across
 * recreation so the automatic open can happen at most once. ViewHolder objects kept as view tags
 * carry each row's data from bindView to the click listener.
 */
package com.brabera.beepngo.offers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.utils.Measured;
import com.brabera.beepngo.utils.TimeoutCursorLoader;

@Measured(openEnterAnim = R.anim.slide_in_from_bottom, openExitAnim = R.anim.activity_scale_out,
        closeEnterAnim = R.anim.activity_scale_in, closeExitAnim = R.anim.slide_out_to_bottom)
public class MySavedCouponsActivity extends MaterialDesignToolbarActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Id of the single loader this activity runs.
     */
    private static final int LOADER_RETAILERS = 0;
    private static final String SAVE_STATE_IS_FIRST_LOAD = "com.brabera.beepngo.offers.MySavedCouponsActivity.SAVE_STATE_IS_FIRST_LOAD";

    @Bind(android.R.id.list)
    ListView mListView;

    @Bind(R.id.empty_list)
    View mEmptyView;

    private CouponAdapter couponAdapter;
    /**
     * Stays true through onLoadFinished only when the result has exactly one row; once false, it
     * never becomes true again.
     */
    private boolean firstLoad = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_saved_coupons);
        ButterKnife.bind(this);
        // If there is no saved value, firstLoad defaults to true, so the single-retailer shortcut
        // is still allowed.
        if(savedInstanceState!=null){
            firstLoad = savedInstanceState.getBoolean(SAVE_STATE_IS_FIRST_LOAD,true);
        }

        setupToolbar(getString(R.string.title_my_saved_coupons), R.drawable.ic_basket_white);

        // setup the adapter
        couponAdapter = new CouponAdapter();
        mListView.setAdapter(couponAdapter);
        // The holder comes from the tag set in newView; its offerId holds the row's _id from the
        // retailer view, which is the same value onLoadFinished passes for a single retailer.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                ViewHolder holder = (ViewHolder) view.getTag();
                startActivity(OffersActivity.newMmcBasketIntent(MySavedCouponsActivity.this, holder.offerId, holder.mTitle.getText().toString(), holder.logoUrl));
            }
        });

        ((ImageView) mEmptyView.findViewById(R.id.image_logo)).setImageResource(R.drawable.empty_saved);
        ((TextView) mEmptyView.findViewById(R.id.no_offer)).setText(R.string.empty_saved_coupons);


        // After recreation, initLoader reconnects to the existing loader and redelivers its last
        // cursor instead of querying again.
        getSupportLoaderManager().initLoader(LOADER_RETAILERS, null, this);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    /**
     * Title and logo are each optional: an empty title or a non-positive logo id leaves that
     * toolbar view as it was.
     */
    private void setupToolbar(String title, int logoId) {
        if (!TextUtils.isEmpty(title)) {
            TextView toolbarTitle = ButterKnife.findById(toolbar, R.id.toolbar_title);
            toolbarTitle.setVisibility(View.VISIBLE);
            toolbarTitle.setText(title);
            // Blanks the standard action bar title while the custom title view shows the text.
            setActionBarTitle("");
        }

        if (logoId > 0) {
            ImageView toolbarLogo = ButterKnife.findById(toolbar, R.id.toolbar_logo);
            toolbarLogo.setMaxWidth(getResources().getDimensionPixelSize(R.dimen.action_bar_small_icon_size));
            toolbarLogo.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.action_bar_small_icon_size));
            toolbarLogo.setImageResource(logoId);
            toolbarLogo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // all retailers with saved coupons
        final Uri uri = BeepNGoProviderContract.RetailerSavedCouponView.CONTENT_URI;
        // Keeps only retailers with at least one saved coupon, ordered by name with locale-aware
        // collation.
        return new TimeoutCursorLoader(this, uri, null, "offer_count > 0", null, "name COLLATE LOCALIZED");
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // With exactly one retailer, the list is skipped and that retailer's basket opens
        // directly. This happens only on the first load, honouring any restored value.
        firstLoad = firstLoad && cursor!=null && cursor.getCount()==1;
        // Example: a first load with one row opens the basket and finishes; a later reload with
        // one row finds firstLoad false and just shows the list.
        if(firstLoad && cursor.moveToFirst()){
            startActivity(OffersActivity.newMmcBasketIntent(MySavedCouponsActivity.this,
                    CursorUtils.getLong(cursor, "_id"),
                    CursorUtils.getString(cursor, "name"),
                    CursorUtils.getString(cursor, "logo_url")));
            // Finishing removes this list, so going back from the basket skips it.
            this.finish();
        } else {
            // Clearing the flag here stops any later reload from triggering the automatic open.
            firstLoad = false;
            couponAdapter.swapCursor(cursor);
            // The empty view shows for a null cursor or zero rows and is hidden otherwise.
            mEmptyView.setVisibility(cursor==null || cursor.getCount() <= 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Drops the adapter's cursor so the list holds no reference to a cursor the loader is
        // releasing.
        couponAdapter.swapCursor(null);
    }

    /**
     * Starts without a cursor and with flags 0, so there is no automatic requery; the loader
     * supplies each cursor through swapCursor.
     */
    private class CouponAdapter extends CursorAdapter {

        public CouponAdapter() {
            super(MySavedCouponsActivity.this, null, 0);
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.layout_browse_offer_by_retailer_item, parent, false);
            ViewHolder holder = new ViewHolder(view);
            // The tag lets bindView and the click listener reuse this holder without looking up
            // the views again.
            view.setTag(holder);

            return view;
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.offerId = CursorUtils.getLong(cursor, "_id");
            holder.serverId = CursorUtils.getString(cursor, "server_id");
            holder.logoUrl = CursorUtils.getString(cursor, "logo_url");

            // When there is no logo, the image is made invisible rather than gone, so it still
            // takes up its space and rows keep the same layout.
            if (!TextUtils.isEmpty(holder.logoUrl)) {
                ImageLoader.getInstance(context)
                        .getPicasso()
                        .load(holder.logoUrl)
                        .into(holder.mImage);
                holder.mImage.setVisibility(View.VISIBLE);
            } else {
                holder.mImage.setVisibility(View.INVISIBLE);
            }

            final String name = CursorUtils.getString(cursor, "name");
            holder.mTitle.setText(name);
            int rawCount = CursorUtils.getInt(cursor, "offer_count");

            // set text for the number of saved coupons
            String relevantOfferText = context.getResources().getQuantityString(R.plurals.plural_n_saved_coupons, rawCount, rawCount);
            holder.mSubtitle.setText(relevantOfferText);
        }
    }


    /**
     * Per-row holder whose views are bound in the constructor; bindView refreshes its data fields
     * each time the row is reused.
     */
    public static class ViewHolder {

        @Bind(R.id.icon)
        public ImageView mImage;

        @Bind(R.id.text1)
        public TextView mTitle;

        @Bind(R.id.text2)
        public TextView mSubtitle;

        public long offerId;

        public String serverId;

        /**
         * Passed with the title to OffersActivity when the row is tapped.
         */
        public String logoUrl;

        public ViewHolder(final View view) {
            ButterKnife.bind(this, view);
        }
    }


    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVE_STATE_IS_FIRST_LOAD, firstLoad);
    }
}
