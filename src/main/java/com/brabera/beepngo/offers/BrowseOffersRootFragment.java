/*
 * Shows the offers browse home: buttons for search, browsing by retailer, by category, nearby
 * offers and manufacturer coupons, plus a strip of up to three recently browsed retailers. The
 * strip is filled by a pausable cursor loader over the retailer-offer view, whose rows go to a
 * BaseRecentBrowseAdapter that builds item views inside a LinearLayout. While started, the
 * fragment is registered on the event bus, so a change in openloop offers updates the coupons
 * button's visibility. After view state is restored, one-shot arguments can forward the user
 * straight to a category or to coupons, and each argument is removed once read.
 */
package com.brabera.beepngo.offers;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.cards.CardDetailsActivity;
import com.brabera.beepngo.fragments.BaseFragment;
import com.brabera.beepngo.home.GlobalSearchActivity;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.location.SelectLocationActivity;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.PausableCursorLoader;
import com.squareup.otto.Subscribe;

public class BrowseOffersRootFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id for the recent strip; the callbacks ignore every other id.
     */
    private static final int LOADER_ID_RECENT_BROWSE_RETAILERS = 3812;

    @Bind(R.id.recent_retailer_container)
    public View mRecentBrowseRetailerContainer;

    @Bind(R.id.recent_retailer_list)
    public LinearLayout mRecentBrowseRetailers;

    private BaseRecentBrowseAdapter recentBrowseAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browse_offers_root,
                container, false);
        ButterKnife.bind(this, view);

        setHasOptionsMenu(true);

        // Created before initLoader below because onLoadFinished hands cursors to this adapter.
        recentBrowseAdapter = new BaseRecentBrowseAdapter(mRecentBrowseRetailers,
                R.layout.layout_recent_retailer_item) {
            @Override
            protected void bindItemView(View view, Cursor c, ViewHolder holder) {
                holder.mTitle.setText(
                        CursorUtils.getString(c, "name"));

                int offerCount = CursorUtils.getInt(c,
                        "offer_count");

                holder.mSubtitle.setText(getResources().getQuantityString(
                        R.plurals.plural_n_offers, offerCount, offerCount));

                String retailerLogoUrl = CursorUtils.getString(c,
                                "logo_url");
                // A missing logo hides the image but keeps its space, the same as in the retailer
                // list.
                if (TextUtils.isEmpty(retailerLogoUrl)) {
                    holder.mImageView.setVisibility(View.INVISIBLE);
                } else {
                    holder.mImageView.setVisibility(View.VISIBLE);
                    ImageLoader
                            .getInstance(view.getContext())
                            .getPicasso()
                            .load(retailerLogoUrl)
                            .into(holder.mImageView);
                }
            }

            // The adapter is given the retailer table URI, while the loader reads the
            // retailer-offer view.
            @Override
            protected Uri getContentUri() {
                return BeepNGoProviderContract.RetailerTable.CONTENT_URI;
            }

            @Override
            protected void onItemClicked(View view, Cursor c, ViewHolder holder) {
                // Values come from the clicked row's cursor; holder.id supplies the local id.
                final String retailerId =
                        CursorUtils.getString(c,
                                "server_id");
                final String retailerLogoUrl =
                        CursorUtils.getString(c,
                                "logo_url");
                String retailerName = CursorUtils.getString(c,
                        "name");

                startActivity(CardDetailsActivity.createRetailerCardIntent(getActivity(), holder.id,
                        retailerId, retailerLogoUrl, retailerName));
            }
        };

        // On recreation this reattaches to the existing loader and its data instead of querying
        // again.
        getLoaderManager().initLoader(LOADER_ID_RECENT_BROWSE_RETAILERS, null, this);

        return view;
    }

    @Subscribe
    public void onHasOpenloopOffersChangedEvent(UserManager.OpenloopOffersChangedEvent event) {
        updateCouponsButtonVisibility();
    }

    /**
     * Shows the coupons button only when UserManager reports openloop offers in the database. It
     * is called from onStart and from bus events, which arrive only between onStart and onStop, so
     * getView is set by then.
     */
    private void updateCouponsButtonVisibility() {
        UserManager mgr = UserManager.getInstance(getActivity());

        int visibility = View.GONE;
        if (mgr.isHasOpenloopOffersInDb()) {
            visibility = View.VISIBLE;
        }

        View v = getView();
        v.findViewById(R.id.browse_manufactures_coupons_button).setVisibility(visibility);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed before registering so a change made while stopped still shows.
        updateCouponsButtonVisibility();

        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        // Unregistered before super so no event reaches the fragment after it stops.
        BusProvider.getInstance().unregister(this);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_offers_list, menu);

        // hide the group that does not apply to the browse tab
        menu.setGroupVisible(R.id.group_hide_browse_tab, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the location item is handled here; every other id goes to super.
        boolean ret = true;
        switch (menuItem.getItemId()) {
            case R.id.action_location:
                startActivity(new Intent(getActivity(), SelectLocationActivity.class));
                break;

            default:
                ret = super.onOptionsItemSelected(menuItem);
        }
        return ret;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> recentLoader = null;
        if (id == LOADER_ID_RECENT_BROWSE_RETAILERS) {
            // Asks the provider for at most three rows through the limit query parameter.
            Uri uri = BeepNGoProviderContract.RetailerAvailableOfferView.CONTENT_URI
                            .buildUpon()
                            .appendQueryParameter(
                                    "limit",
                                    Integer.toString(3)).build();
            // Retailers never browsed (timestamp 0) are left out, and the rest are sorted newest
            // first; BrowseOffersByRetailerActivity sets the timestamp when a row is tapped.
            recentLoader = new PausableCursorLoader(getActivity(), uri, null,
                "browse_timestamp!=0", null,
                "browse_timestamp" + " DESC");

        }
        return recentLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LOADER_ID_RECENT_BROWSE_RETAILERS) {
            int visibility = View.GONE;
            // A null or empty result hides the whole strip, header included.
            if (cursor != null && cursor.getCount() > 0) {
                visibility = View.VISIBLE;
            }

            mRecentBrowseRetailerContainer.setVisibility(visibility);

            // The cast holds because onCreateLoader builds only a PausableCursorLoader for this
            // id.
            recentBrowseAdapter.changeCursor(cursor, (PausableCursorLoader) loader);
            // Asks for a new layout pass after the strip's rows and visibility change.
            getView().requestLayout();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == LOADER_ID_RECENT_BROWSE_RETAILERS) {
            // Guarded because the view field may be unset at reset; the adapter is detached in
            // either case.
            if (mRecentBrowseRetailerContainer != null) {
                mRecentBrowseRetailerContainer.setVisibility(View.GONE);
            }
            recentBrowseAdapter.changeCursor(null, null);
        }
    }

    @OnClick(R.id.browse_offer_search_button)
    public void onClickSearchButton(View v) {
        startActivity(GlobalSearchActivity.newIntent(v.getContext()));
    }

    @OnClick(R.id.browse_manufactures_coupons_button)
    public void onClickManufacturesCouponsButton(View v) {
        startActivity(OffersActivity.newCouponsIntent(v.getContext()));
    }

    @OnClick(R.id.browse_offer_retailer_button)
    public void onClickBrowseRetailerButton(View v) {
        startActivity(new Intent(v.getContext(), BrowseOffersByRetailerActivity.class));
    }

    @OnClick(R.id.browse_offer_category_button)
    public void onClickBrowseCategoryButton(View v) {
        startActivity(new Intent(v.getContext(), BrowseOffersByCategoryActivity.class));
    }

    @OnClick(R.id.browse_offer_local_button)
    public void onClickBrowseOfferLocalButton(View v) {
        startActivity(OffersActivity.newNearbyOffersIntent(v.getContext()));
    }

    @Override
    protected String getAnalyticsName() {
        return "browse_offers_root";
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // handle categoryId or goto manufacturer coupons
        UserManager mgr = UserManager.getInstance(getActivity());

        // A category takes priority; when one is present, the coupons flag is neither read nor
        // removed.
        Long selectedCategoryId = getSelectedCategoryId();
        if (selectedCategoryId != null) {
            startActivity(BrowseOffersByCategoryActivity.createIntent(getActivity(), selectedCategoryId));
        } else {
            Boolean gotoCoupons = consumeGotoManufacturerCouponsFlag();
            // Boolean.TRUE.equals treats a missing flag as false, and coupons open only when
            // openloop offers exist in the database.
            if (Boolean.TRUE.equals(gotoCoupons) && mgr.isHasOpenloopOffersInDb()) {
                startActivity(OffersActivity.newCouponsIntent(getActivity()));
            }
        }
    }

    private Long getSelectedCategoryId() {
        Long categoryId = null;
        Bundle args = getArguments();
        if (args != null) {
            // -1 means absent; any value of 0 or more counts as a category, so id 0 is accepted
            // while -1 is ignored.
            long temp = args.getLong("selectedCategoryId", -1L);
            if (temp >= 0) {
                // Removed so a later state restore does not open the category again.
                args.remove("selectedCategoryId");
                categoryId = temp;
            }
        }
        return categoryId;
    }

    private Boolean consumeGotoManufacturerCouponsFlag() {
        Boolean gotoCoupons = null;
        Bundle args = getArguments();
        // containsKey separates a missing flag (null) from an explicit false; the key is removed
        // so it acts only once.
        if (args != null && args.containsKey("gotoManufacturerCoupons")) {
            gotoCoupons = args.getBoolean("gotoManufacturerCoupons", false);
            args.remove("gotoManufacturerCoupons");
        }
        return gotoCoupons;
    }
}
