/*
 * Shows a retailer's saved offers in a swipe-refreshable list, and in basket mode lets the user
 * select several offers and redeem them one after another. The list comes from a single cursor
 * loader (id 1). Its query and sort order depend on the filter type in the arguments, the basket
 * flag and the user's chosen sort. The same query is kept for the details screen, so a tapped row
 * opens there at its position. Clip and unclip results arrive through task fragments in
 * onSupportTaskFragmentReady, which dismisses the progress dialog, flashes a saved or unsaved
 * banner on the visible row and settles the pending pause token. Multi-beam redemption runs from
 * the multiBeamSelections queue: the button fills it, a distance check and a warning dialog may
 * gate it, and redeemNextSelection pops one offer per redeem screen.
 */
package com.brabera.beepngo.offers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bridatix.common.android.util.database.CursorUtils;
import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.bridatix.common.android.util.ui.SupportTaskWatcher;
import com.brabera.beepngo.R;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.device.DeviceManager;
import com.brabera.beepngo.fragments.BaseFragment;
import com.brabera.beepngo.fragments.MemberOfferClippingAsyncTaskFragment;
import com.brabera.beepngo.fragments.dialogs.BaseDialogFragment;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.fragments.dialogs.RoundedProgressDialogFragment;
import com.brabera.beepngo.http.sync.BraberaSyncService;
import com.brabera.beepngo.http.sync.SyncCompleteEvent;
import com.brabera.beepngo.protocol.BraberaServerErrorException;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.DialogHelper;
import com.brabera.beepngo.utils.CursorRecyclerAdapter;
import com.brabera.beepngo.utils.NonMemberOfferClippingAsyncTaskFragment;
import com.brabera.beepngo.utils.PausableCursorLoader;
import com.brabera.beepngo.utils.countly.OfferBrowsePath;
import com.brabera.beepngo.utils.countly.OfferPathStruct;
import com.squareup.otto.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A Fragment that includes saved offers.
 */

public class SavedOffersFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,
                   AdapterView.OnItemClickListener,
                   SupportTaskWatcher, BaseDialogFragment.DialogResultListener,
                   SavedOfferListAdapter.ItemViewHolder.OnOfferClickListener, CursorRecyclerAdapter.FooterViewCreator {
    private static final Logger LOG = LoggerFactory.getLogger(SavedOffersFragment.class);

    /**
     * Queue of offers picked for multi-beam redemption, consumed from the front by
     * redeemNextSelection. It is written to the saved state only when non-empty and restored in
     * onCreate, so a half-finished redemption run survives recreation.
     */
    private final ArrayList<SavedOfferListAdapter.MultiBeamSelectionInfo> multiBeamSelections = new ArrayList<>();


    /**
     * The supported filter types for this fragment.
     */
    private enum FilterType {
        SAVED,
        SAVED_TO_CARD,
        MMC
    }

    /**
     * Bundle keys for the saved state: the multi-beam queue, and the adapter's own selection
     * state.
     */
    private static final String SAVE_STATE_OFFERS_MULTI_BEAM_LIST = "SAVE_STATE_OFFERS_MULTI_BEAM_LIST";
    private static final String SAVE_STATE_LIST_ADAPTER = "SAVE_STATE_LIST_ADAPTER";

    private SavedOfferListAdapter offersAdapter;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeContainer;
    private SwipeRefreshLayout emptySwipeContainer;

    /**
     * Set on each load result in onLoadFinished.
     */
    private PausableCursorLoader cursorLoader;

    /**
     * Read with getLong's default, so MMC basket instances, which never store a card id, see 0
     * here.
     */
    private long cardId;
    /**
     * Held only between onAttach and onDetach; null otherwise.
     */
    private Activity activity;
    /**
     * Loader arguments built in onCreateLoader and passed to every details launch, so a details
     * launch depends on the loader having been created first.
     */
    private Bundle detailsBundle;
    private OfferPathStruct offerPathStruct;
    private String retailerLogoUrl;

    /**
     * Number of clippable offers found in the last load. It is counted only outside basket mode.
     */
    private int barcodeOfferCount;
    /**
     * Public so the view binder can assign it directly.
     */
    @Bind(R.id.basket_indicator)
    public View mBasketIndicator;
    @Bind(R.id.multiple_beam_button)
    public Button mMultipleBeamButton;
    /**
     * True in both basket variants: rows then toggle selection instead of opening details, the
     * list shows a footer hint, and the query keeps only beamable barcode offers.
     */
    private boolean beamableOffersBasket;

    /**
     * Pause token that is still owed a release. onStop releases it, and a clip result either hands
     * it to the row's fade-out or releases it; it is nulled after each of these so it is never
     * released twice from here.
     */
    private PausableCursorLoader.PauseToken pendingCallback = null;
    private boolean hasPendingRequest = false;

    /**
     * In basket mode a tap toggles the row's selection. The beam button then shows only when
     * something is selected and the card is not verified. Outside basket mode, a row opens details
     * only when it has no direct-link type or an empty external URL. For example, a row with a
     * direct-link type and a non-empty URL does nothing here.
     */
    @Override
    public void onOfferClick(View view) {

        SavedOfferListAdapter.ItemViewHolder itemViewHolder =
                (SavedOfferListAdapter.ItemViewHolder) view.getTag();

        if (beamableOffersBasket) {
            offersAdapter.toggleSelection(itemViewHolder);
            // A verified card hides the button whatever the selection; missing arguments count as
            // unverified.
            boolean cardMember = getArguments().getBoolean("EXTRA_CARD_IS_VERIFIED", false);
            if (cardMember) {
                mMultipleBeamButton.setVisibility(View.GONE);
            } else if (offersAdapter.hasSelection()) {
                mMultipleBeamButton.setVisibility(View.VISIBLE);
            } else {
                mMultipleBeamButton.setVisibility(View.GONE);
            }
        } else {
            if (itemViewHolder.directLinkType == DirectLinkType.NULL
                    || TextUtils.isEmpty(itemViewHolder.extUrl)) {
                launchOfferDetails(view, OfferDetailsActivity.OfferLaunchAction.DEFAULT);
            }
        }
    }

    /**
     * Maps the filter type to an analytics tab name, e.g. MMC gives "offers_mmc_basket". A type
     * missing from the switch throws rather than reporting a wrong name.
     */
    @Override
    protected String getAnalyticsName() {
        String tabName;
        switch (getFilterType()) {
            case SAVED:
                tabName = "saved";
                break;

            case SAVED_TO_CARD:
                tabName = "saved_to_card";
                break;

            case MMC:
                tabName = "mmc_basket";
                break;

            default:
                throw new RuntimeException("Unhandled filterType " + getFilterType());
        }
        return "offers_" + tabName;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    /**
     * Stores the filter type and the browse path. The public factories then fetch this same
     * arguments bundle and add their retailer, card and basket extras to it.
     */
    private static Fragment newInstance(Context context, FilterType filterType,
            OfferPathStruct offerPathStruct) {

        Fragment instance = Fragment.instantiate(context, SavedOffersFragment.class.getName());
        Bundle args = new Bundle();
        args.putSerializable("EXTRA_FILTER_TYPE", filterType);
        args.putParcelable("EXTRA_OFFER_PATH_STRUCT", offerPathStruct);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Plain saved-offers list: SAVED filter, basket flag false.
     */
    public static Fragment newSavedOffersInstance(Context context, long retailerId,
            String retailerName, long cardId, boolean isCardActive) {
        Fragment instance =
                newInstance(context, FilterType.SAVED, new OfferPathStruct(OfferBrowsePath.SAVED_OFFERS));

        Bundle args = instance.getArguments();
        args.putLong("EXTRA_RETAILER_ID", retailerId);
        args.putString("EXTRA_RETAILER_NAME", retailerName);
        args.putLong("EXTRA_CARD_ID", cardId);
        args.putBoolean("EXTRA_CARD_IS_VERIFIED", isCardActive);
        args.putBoolean("EXTRA_BEAMABLE_OFFERS_BASKET", false);

        return instance;
    }

    /**
     * Same filter and browse path as newSavedOffersInstance; only the basket flag differs, which
     * switches on selection mode and the beamable-only query.
     */
    public static Fragment newBeamableBasketInstance(Context context, long retailerId,
            String retailerName, long cardId, boolean isCardActive) {
        Fragment instance =
                newInstance(context, FilterType.SAVED, new OfferPathStruct(OfferBrowsePath.SAVED_OFFERS));

        Bundle args = instance.getArguments();
        args.putLong("EXTRA_RETAILER_ID", retailerId);
        args.putString("EXTRA_RETAILER_NAME", retailerName);
        args.putLong("EXTRA_CARD_ID", cardId);
        args.putBoolean("EXTRA_CARD_IS_VERIFIED", isCardActive);
        args.putBoolean("EXTRA_BEAMABLE_OFFERS_BASKET", true);

        return instance;
    }

    /**
     * MMC basket. It stores no card id or verified flag, so cardId reads 0 and the beam button is
     * never hidden for a verified card.
     */
    public static Fragment newMmcBasketInstance(Context context, long retailerId,
            String retailerName) {
        Fragment instance = newInstance(context, FilterType.MMC,
                new OfferPathStruct(OfferBrowsePath.MMC_BEAM_BASKET));

        Bundle args = instance.getArguments();
        args.putLong("EXTRA_RETAILER_ID", retailerId);
        args.putString("EXTRA_RETAILER_NAME", retailerName);
        args.putBoolean("EXTRA_BEAMABLE_OFFERS_BASKET", true);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        offerPathStruct = getArguments().getParcelable("EXTRA_OFFER_PATH_STRUCT");
        cardId = getArguments().getLong("EXTRA_CARD_ID");

        beamableOffersBasket = getArguments().getBoolean("EXTRA_BEAMABLE_OFFERS_BASKET");

        // The queue is cleared before refilling so it matches the saved array exactly. A state
        // with no key, because the queue was empty at save time, leaves the queue as it is.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_STATE_OFFERS_MULTI_BEAM_LIST)) {
            Parcelable[] parcels = savedInstanceState.getParcelableArray(SAVE_STATE_OFFERS_MULTI_BEAM_LIST);
            multiBeamSelections.clear();
            if (parcels != null) {
                for (int i = 0; i < parcels.length; i++) {
                    multiBeamSelections.add((SavedOfferListAdapter.MultiBeamSelectionInfo) parcels[i]);
                }
            }
        }

        // Lets the fragment add its own entries to the host's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View config = inflater.inflate(R.layout.fragment_saved_offers, container, false);
        // Must follow inflation, because binding looks up the button and indicator in this view
        // tree.
        ButterKnife.bind(this, config);

        // One container wraps the list and the other wraps the empty state; setEmptyStateVisible
        // shows exactly one of them. Both get the refresh listener so a pull-to-sync works in
        // either state.
        swipeContainer = (SwipeRefreshLayout) config.findViewById(R.id.swipe_container);
        swipeContainer.setOnRefreshListener(this);
        CommonUtils.setBrandColorScheme(swipeContainer);

        emptySwipeContainer = (SwipeRefreshLayout) config.findViewById(R.id.empty_swipe_container);
        emptySwipeContainer.setOnRefreshListener(this);
        CommonUtils.setBrandColorScheme(emptySwipeContainer);

        // The adapter created next starts with no cursor; rows arrive through swapCursor in
        // onLoadFinished. Its selection state is restored from the saved bundle when there is one.
        recyclerView = ButterKnife.findById(config, R.id.list_offers);

        // Prepare the list adapter
        offersAdapter = new SavedOfferListAdapter(getActivity(), this, null, beamableOffersBasket,
                savedInstanceState == null ? null : savedInstanceState.getBundle(SAVE_STATE_LIST_ADAPTER));

        // The basket adds a footer hint row and turns off pull-to-refresh on the list container;
        // the empty-state container can still refresh.
        if (beamableOffersBasket ) {
            offersAdapter.setFooterViewCreator(this);
            swipeContainer.setEnabled(false);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(offersAdapter);


        // Only the saved filters replace the empty-state text; MMC keeps whatever the layout
        // supplies.
        if (FilterType.SAVED.equals(getFilterType()) || FilterType.SAVED_TO_CARD.equals(getFilterType())) {
            View emptyView = config.findViewById(R.id.empty_list);
            TextView textView = (TextView) emptyView.findViewById(R.id.no_offer);
            textView.setText(R.string.empty_saved_offer);
        }

        // Restores the beam button after recreation from the restored adapter selection, using the
        // same visibility rule as onOfferClick.
        if (beamableOffersBasket && offersAdapter.hasSelection()
                && !getArguments().getBoolean("EXTRA_CARD_IS_VERIFIED", false)) {
            mMultipleBeamButton.setVisibility(View.VISIBLE);
        }

        return config;
    }

    @Override
    public View createFooterView(LayoutInflater inflater, ViewGroup container) {
        // show press and hold info for operations on offer basket items
        return inflater.inflate(R.layout.layout_press_and_hold_info_item, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 1 is the only id that onCreateLoader and onLoadFinished accept; any other id
        // throws in both. initLoader reuses an existing loader with this id instead of querying
        // again.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so onSyncComplete can fire only in that window.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Spinners are stopped here because a sync-complete event posted while paused would not
        // reach this fragment.
        swipeContainer.setRefreshing(false);
        emptySwipeContainer.setRefreshing(false);

        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writing nothing for an empty queue is what makes onCreate's containsKey check skip
        // restoring.
        int size = multiBeamSelections.size();
        if (size > 0) {
            outState.putParcelableArray(SAVE_STATE_OFFERS_MULTI_BEAM_LIST, multiBeamSelections.toArray(new Parcelable[size]));
        }
        Bundle holderState = offersAdapter.saveSelectionState();
        if (holderState != null) {
            outState.putBundle(SAVE_STATE_LIST_ADAPTER, holderState);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        CommonUtils.hideKeyboard(getActivity());
        // Releases a pause token still held when the fragment stops, and clears it so a later clip
        // result does not release it again.
        if (pendingCallback != null) {
            pendingCallback.release();
            pendingCallback = null;
        }

    }

    /**
     * The filter type is kept in the arguments rather than a field, so it survives recreation
     * without extra saving.
     */
    private FilterType getFilterType() {
        return (FilterType) getArguments().getSerializable("EXTRA_FILTER_TYPE");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 1:
                // Every column plus three aggregates: the counts of distinct retailers and cards,
                // and the retailer names joined with a one-character separator.
                String[] projection = {
                        "*",
                        "COUNT(DISTINCT retailer_id) AS retailer_count",
                        "COUNT(DISTINCT card_server_id) AS card_count",
                        "GROUP_CONCAT(retailer_name, '' || x'1e') AS retailer_list"
                };

                Uri listUri;
                Uri detailUri;
                String selection;
                String[] selectionArgs;
                FilterType filterType = getFilterType();

                switch (filterType) {
                    case SAVED:
                        listUri = BeepNGoProviderContract.SavedOfferListView.CONTENT_URI;
                        detailUri = BeepNGoProviderContract.SavedAllOfferDetailsView.CONTENT_URI;
                        long retailerId =
                                getArguments().getLong("EXTRA_RETAILER_ID");
                        // A retailer id of 0, including when the argument is absent, drops the
                        // filter and lists every saved offer.
                        if (retailerId == 0) {
                            selection = null;
                            selectionArgs = null;
                        } else {
                            if (!beamableOffersBasket) {
                                selection = "retailer_id=?";
                                selectionArgs = new String[] {Long.toString(retailerId)};
                            } else {
                                // The basket keeps only offers that can be beamed. They need
                                // barcode data, one of three offer types, and a non-empty barcode
                                // type that is not PDF417 (matched by LIKE), QR_CODE, DATA_MATRIX
                                // or AZTEC. The eight arguments fill the placeholders in order:
                                // retailer id, the three offer types, the LIKE pattern, then the
                                // three excluded types.
                                selection = "retailer_id=? AND " +
                                        "(barcode_data IS NOT NULL AND barcode_data !='') AND " +
                                        "(offer_type=? OR offer_type=? OR offer_type=?) " +
                                        " AND (barcode_type !='' AND barcode_type IS NOT NULL AND " +
                                        "barcode_type NOT LIKE ? AND barcode_type !=? AND barcode_type !=? AND barcode_type !=?)";
                                selectionArgs = new String[] {Long.toString(retailerId),
                                    OfferType.RETAILER_BEAM.getProtocolValue(),
                                    OfferType.OPENLOOP.getProtocolValue(),
                                    OfferType.VOUCHER.getProtocolValue(),
                                    "%PDF417%",
                                    "QR_CODE", "DATA_MATRIX",
                                    "AZTEC"

                                };
                            }
                        }
                        break;

                    // MMC always filters by retailer, even when the id is 0, and keeps only
                    // OPENLOOP offers.
                    case MMC:
                        listUri = BeepNGoProviderContract.SavedOfferListView.CONTENT_URI;
                        detailUri = BeepNGoProviderContract.SavedAllOfferDetailsView.CONTENT_URI;
                        // retailerId was declared in the SAVED case; all cases share the switch
                        // block's scope, so it is only reassigned here.
                        retailerId =
                                getArguments().getLong("EXTRA_RETAILER_ID");

                        selection = "retailer_id=? AND offer_type=?";
                        selectionArgs = new String[] {Long.toString(retailerId),
                                OfferType.OPENLOOP.getProtocolValue()};
                        break;

                    default:
                        throw new RuntimeException("Invalid filter type " + filterType);
                }

                StringBuilder sortOrder = new StringBuilder();
                UserManager userManager = UserManager.getInstance(getActivity());

                // Default sort is newest clip first, with COALESCE preferring the local clip time
                // over the user clip time.
                OffersSortOrder sort = userManager.getOffersSortOrder();
                switch (sort) {
                    default:
                        sortOrder.append("COALESCE(local_clipped_time,user_clipped_time) DESC");
                        break;
                    case SORT_POPULARITY:
                        sortOrder.append( "rated_up DESC ");
                        break;
                    case SORT_EXPIRATION:
                        sortOrder.append( "expiry");
                        break;
                    case SORT_SAVINGS:
                        // Savings sort uses three keys. Percentage rewards come first, highest
                        // first, because every other row scores 0 on the first key. Fixed rewards
                        // follow, highest first. Cost rewards then sort ascending, with other rows
                        // given 99999 on that key. For example, a 20% row (20, 0, 99999) sorts
                        // before a fixed 5 row (0, 5, 99999).
                        sortOrder.append("CASE WHEN reward_type = 'percentage' THEN reward_value ELSE 0 END DESC, ");
                        sortOrder.append("CASE WHEN reward_type = 'fixed' THEN reward_value ELSE 0 END DESC, ");
                        sortOrder.append("CASE WHEN reward_type = 'cost' THEN reward_value ELSE 99999 END");
                        break;
                }
                // Manufacturer name is added as the final tiebreaker to every sort choice,
                // including the default.
                sortOrder.append(", manufacturer_name");


                PausableCursorLoader cursorLoader = new PausableCursorLoader(getActivity(), listUri, projection, selection, selectionArgs,
                        sortOrder.toString());

                // The same selection, arguments and sort order go to the details screen, so the
                // row position passed in launchOfferDetails indexes the same ordering.
                buildDetailsIntent(detailUri, selection, selectionArgs,
                        sortOrder.toString());

                return cursorLoader;

            default:
                throw new RuntimeException("Invalid loader id " + id);
        }
    }

    private void buildDetailsIntent(Uri detailUri, String selection,
            String[] selectionArgs, String sortOrder) {
        detailsBundle = OfferDetailsActivity.createLoaderArgs(detailUri, null, selection,
                selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 1:
                // moveToFirst both tests for at least one row and positions the cursor for reading
                // the first row's retailer fields and logo URL.
                if (cursor != null && cursor.moveToFirst()) {
                    FilterType filterType = getFilterType();
                    // Only SAVED_TO_CARD and MMC record the first row's retailer on the browse
                    // path.
                    if (filterType == FilterType.SAVED_TO_CARD || filterType == FilterType.MMC) {
                        String retailerName =
                                CursorUtils.getString(cursor, "retailer_name");
                        String retailerId = CursorUtils.getString(cursor, "retailer_id");
                        offerPathStruct.setSavedRetailer(retailerName, retailerId);
                    }
                    retailerLogoUrl = CursorUtils.getString(cursor, "retailer_logo_url");


                    setEmptyStateVisible(false);
                } else {
                    setEmptyStateVisible(true);
                }

                // outside the beamable basket, show the basket indicator when more than one offer is clippable

                if (!beamableOffersBasket) {
                    // Outside basket mode the indicator is hidden first, then shown again only if
                    // more than one row is clippable. For example, 3 rows with 2 clippable gives a
                    // count of 2 and shows it, while 1 clippable row keeps it hidden.
                    mBasketIndicator.setVisibility(View.GONE);
                    if (cursor != null && cursor.moveToFirst()) {
                        barcodeOfferCount = 0;
                        do {
                            OfferType offerType = OfferType.fromProtocolValue(CursorUtils.getString(cursor, "offer_type"));
                            String barcodeValue = CursorUtils.getString(cursor, "barcode_type");
                            String barcodeData = CursorUtils.getString(cursor, "barcode_data");
                            // enumerate all barcode  offers
                            if (OfferUtils.isClippable(offerType, barcodeValue, barcodeData)) {
                                // Clippability is decided from offer type, barcode type and
                                // barcode data, the same three columns the basket query filters
                                // on.
                                ++barcodeOfferCount;
                            }
                        } while (cursor.moveToNext());
                        if (barcodeOfferCount > 1) {
                            // Also requires the device check in showBasketIndicatorIfNeeded to
                            // pass.
                            showBasketIndicatorIfNeeded();
                        }
                    }
                }

                cursorLoader = (PausableCursorLoader) loader;

                // After the counting loop the cursor sits past its last row when it is handed to
                // the adapter.
                offersAdapter.swapCursor(cursor);
                break;


            default:
                throw new RuntimeException("Invalid loader id " + loader.getId());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // A reset is treated as an empty result: the empty state shows, the indicator is hidden
        // outside basket mode, and the adapter drops its cursor.
        onLoadFinished(loader, null);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Rows with a direct-link type and a non-empty external URL return without opening
        // details, matching the rule in onOfferClick.
        if (adapterView.getId() == R.id.list_offers) {
            SavedOfferListAdapter.ItemViewHolder itemViewHolder = (SavedOfferListAdapter.ItemViewHolder)view.getTag();

            // Offers with a direct link are not opened in the details screen.
            if (itemViewHolder.directLinkType != DirectLinkType.NULL) {
                if (!TextUtils.isEmpty(itemViewHolder.extUrl)) {

                    return;
                }
            }

            launchOfferDetails(view, OfferDetailsActivity.OfferLaunchAction.DEFAULT);
        }
    }

    /**
     * Shows exactly one of the two swipe containers: the empty one when true, the list one when
     * false.
     */
    private void setEmptyStateVisible(boolean setVisible) {
        if (setVisible) {
            swipeContainer.setVisibility(View.GONE);
            emptySwipeContainer.setVisibility(View.VISIBLE);
        } else {
            swipeContainer.setVisibility(View.VISIBLE);
            emptySwipeContainer.setVisibility(View.GONE);
        }
    }

    private void launchOfferDetails(View rowView, OfferDetailsActivity.OfferLaunchAction action) {

        FragmentActivity context = getActivity();
        final SavedOfferListAdapter.ItemViewHolder itemViewHolder =
                (SavedOfferListAdapter.ItemViewHolder) rowView.getTag();
        // The transition name includes the row id, so each row's coupon image gets its own
        // shared-element name.
        String transitionName = "imageTransition_" + itemViewHolder.rowId;
        final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(context,
                itemViewHolder.couponImageView, transitionName);
        // Opens details at the row's position within detailsBundle's query, together with the row
        // id, card id and browse path.
        Intent intent = OfferDetailsActivity.newIntentAtPosition(context,
                        detailsBundle, itemViewHolder.position, itemViewHolder.rowId, cardId, action,
                        offerPathStruct, transitionName);
        ActivityCompat.startActivity(context, intent, options.toBundle());
    }

    /**
     * Pull-to-refresh starts an offer sync in the sync service. The spinner is stopped by
     * onSyncComplete when a matching event arrives.
     */
    @Override
    public void onRefresh() {
        Intent syncOffersIntent = new Intent(getActivity(), BraberaSyncService.class);
        syncOffersIntent.setAction("com.brabera.beepngo.ACTION_SYNC_OFFERS");
        getActivity().startService(syncOffersIntent);
    }

    @Subscribe
    public void onSyncComplete(SyncCompleteEvent event) {
        final String action = event.getAction();

        // Events for other sync actions leave the spinners running.
        if ("com.brabera.beepngo.ACTION_SYNC_OFFERS".equals(action)) {
            swipeContainer.setRefreshing(false);
            emptySwipeContainer.setRefreshing(false);
        }
    }


    /**
     * Searches only the row views currently attached to the list, matching the holder's rowId. It
     * returns null when the list is absent or the offer's row is off screen.
     */
    private SavedOfferListAdapter.ItemViewHolder findHolderByOfferId(long offerId) {
        int childCount = recyclerView == null ? 0 : recyclerView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = recyclerView.getChildAt(i);
            if (child == null) {
                continue;
            }
            Object tag = child.getTag();
            if (tag instanceof SavedOfferListAdapter.ItemViewHolder && ((SavedOfferListAdapter.ItemViewHolder)tag).rowId == offerId) {
                return (SavedOfferListAdapter.ItemViewHolder)tag;
            }
        }
        return null;
    }

    @Override
    public void onSupportTaskFragmentReady(AsyncTaskSupportFragment taskFragment) {
        // Member clip result. A null result means the task has not finished, and nothing happens
        // until a later call brings one while the fragment is active.
        if (taskFragment instanceof MemberOfferClippingAsyncTaskFragment) {
            MemberOfferClippingAsyncTaskFragment memberFragment = (MemberOfferClippingAsyncTaskFragment) taskFragment;
            Boolean result = memberFragment.getClipResult();
            boolean clipping = memberFragment.isClipRequest();
            // now that the fragment is ready we remove the dialog and show the result
            if (result != null && isActive()) {
                // Dismisses the progress dialog and removes the task fragment before showing the
                // outcome.
                Fragment f = getFragmentManager().findFragmentByTag(
                        "progress_dialog");
                if (f instanceof RoundedProgressDialogFragment) {
                    ((RoundedProgressDialogFragment)f).dismiss();
                }
                taskFragment.remove(getActivity().getSupportFragmentManager());
                if (result) {
                    // On success the visible row shows a saved or unsaved banner, and the pause
                    // token goes to the row's fade-out. With no visible row, the token is released
                    // directly.
                    SavedOfferListAdapter.ItemViewHolder holder = findHolderByOfferId(memberFragment.getOfferLocalId());
                    if (holder != null) {
                        holder.savedView.setVisibility(View.VISIBLE);
                        int msgId = clipping ? R.string.text_offer_saved : R.string.text_offer_unsaved;
                        holder.savedViewText.setText(msgId);
                        holder.pendingAnimator = new OfferUtils.FadeOutRunnable(holder.rootLayout, pendingCallback);
                        holder.pendingAnimator.start();
                    } else {
                        if (pendingCallback != null) {
                            pendingCallback.release();
                        }
                    }
                } else {
                    // On failure the server's error message is preferred; an empty or missing one
                    // falls back to the generic clip message for this offer type and direction.
                    BraberaServerErrorException ex = memberFragment.getServerError();
                    String msg = ex != null && !TextUtils.isEmpty(ex.errorMessage) ? ex.errorMessage : null;
                    if (msg == null) {
                        msg = OfferUtils.getClipMessage(getActivity(), clipping, memberFragment.getOfferType());
                    }
                    DialogHelper.showSaveToCardFailedDialog(getActivity().getSupportFragmentManager(), new String[]{msg});
                    if (pendingCallback != null) {
                        pendingCallback.release();
                    }
                }
                // Cleared after every finished result so onStop does not release the token again.
                pendingCallback = null;
            }
        } else if (taskFragment instanceof NonMemberOfferClippingAsyncTaskFragment) {
            // Non-member clip result follows the same steps. A false result only dismisses the
            // dialog, removes the task fragment and clears the token.
            NonMemberOfferClippingAsyncTaskFragment nonMemberFragment = (NonMemberOfferClippingAsyncTaskFragment) taskFragment;
            Boolean result = nonMemberFragment.getClipResult();
            // now that the fragment is ready we remove the dialog and show the result
            if (result != null && isActive()) {
                Fragment f = getFragmentManager().findFragmentByTag("progress_dialog");
                if (f instanceof RoundedProgressDialogFragment) {
                    ((RoundedProgressDialogFragment)f).dismiss();
                }
                taskFragment.remove(getActivity().getSupportFragmentManager());
                if (result) {
                    SavedOfferListAdapter.ItemViewHolder holder = findHolderByOfferId(nonMemberFragment.getOfferId());
                    if (holder != null) {
                        if (nonMemberFragment.isClip()) {
                            holder.savedViewText.setText(R.string.text_offer_saved);
                        } else {
                            holder.savedViewText.setText(R.string.text_offer_unsaved);
                        }
                        holder.savedView.setVisibility(View.VISIBLE);
                        holder.pendingAnimator = new OfferUtils.FadeOutRunnable(holder.rootLayout, pendingCallback);
                        holder.pendingAnimator.start();
                    } else {
                        if (pendingCallback != null) {
                            pendingCallback.release();
                        }
                    }
                }
                pendingCallback = null;
            }
        } else if (taskFragment instanceof MultiBeamOfferDistanceAsyncTaskFragment) {
            // Distance check for limited-use offers. Once distances are loaded, offers are checked
            // in queue order, and the first one that yields an out-of-bounds dialog stops the
            // scan.
            MultiBeamOfferDistanceAsyncTaskFragment phaseFragment = (MultiBeamOfferDistanceAsyncTaskFragment)taskFragment;
            if (phaseFragment.isDistancesLoaded()) {
                phaseFragment.remove(getActivity().getSupportFragmentManager());
                if (multiBeamSelections.size() > 0) {
                    BasicDialog dlg = null;
                    Map<Long, Double> distances = phaseFragment.getDistances();
                    for (SavedOfferListAdapter.MultiBeamSelectionInfo info : multiBeamSelections) {
                        Double distance = distances.get(info.offerId);
                        dlg = OfferUtils.createOutOfBoundsDialog(info.maxUses, distance);
                        // we only need the first out-of-bounds offer
                        if (dlg != null) {
                            break;
                        }
                    }
                    if (dlg != null) {
                        // The warning result comes back through onDialogResult under this tag;
                        // with no warning, redemption starts at once.
                        dlg.showForResult(this, "LimitedUseWarningDialog");
                    } else {
                        redeemNextSelection();
                    }
                }
            }
        }
    }


    /**
     * Copies the adapter's selection into the redemption queue. If any offer has a non-zero
     * maxUses, a distance lookup for every queued offer runs first; otherwise redemption starts
     * right away. For example, selections with maxUses 0, 0 and 2 start a distance task with all
     * three offer ids.
     */
    @OnClick(R.id.multiple_beam_button)
    void onMultipleBeamButtonClicked(View v) {
        if (!offersAdapter.getSelectedOffers().isEmpty()) {
            List<SavedOfferListAdapter.MultiBeamSelectionInfo> list = offersAdapter.getSelectedOffers();
            multiBeamSelections.clear();
            boolean hasLimitedOffers = false;
            for (SavedOfferListAdapter.MultiBeamSelectionInfo info : list) {
                multiBeamSelections.add(info);
                hasLimitedOffers = hasLimitedOffers || info.maxUses != 0;
            }
            if (hasLimitedOffers && multiBeamSelections.size() > 0) {
                long[] offerIds = new long[multiBeamSelections.size()];
                for (int i = 0; i < multiBeamSelections.size(); i++) {
                    offerIds[i] = multiBeamSelections.get(i).offerId;
                }
                MultiBeamOfferDistanceAsyncTaskFragment phaseFragment = new MultiBeamOfferDistanceAsyncTaskFragment();
                phaseFragment.setArguments(
                        MultiBeamOfferDistanceAsyncTaskFragment.createArguments(
                                getArguments().getLong("EXTRA_RETAILER_ID"),
                                offerIds));
                phaseFragment.show(getActivity().getSupportFragmentManager(), this,
                    "MultiBeamOfferDistanceAsyncTaskFragment");
            } else {
                redeemNextSelection();
            }
        }
    }

    @Override
    public void onDialogResult(final DialogInterface d, final int which, final String tag,
            final Bundle extras) {
        // Confirming the limited-use warning continues redemption; any other button empties the
        // queue so nothing is redeemed.
        if ("LimitedUseWarningDialog".equals(tag)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                redeemNextSelection();
            } else {
                multiBeamSelections.clear();
            }
        }
    }

    @Override
    public void onDialogDismiss(final DialogInterface dialog, final String tag, final Bundle extras) {
    }

    /**
     * Pops the head of the queue and opens the redeem screen for it, passing the next offer's
     * title or null when it is the last one. For example, queue [A, B] opens A with B's title and
     * leaves [B].
     */
    private void redeemNextSelection() {
        if (!multiBeamSelections.isEmpty()) {
            SavedOfferListAdapter.MultiBeamSelectionInfo info = multiBeamSelections.remove(0);
            String nextOfferTitle = multiBeamSelections.isEmpty() ? null : multiBeamSelections.get(0).title;
            Intent intent = RedeemOfferActivity.createIntent(
                    getActivity(), info.offerId, offerPathStruct, nextOfferTitle, true);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_FIRST_USER from the redeem screen continues with the next offer. Any other
        // result leaves the rest of the queue in place.
        if (requestCode == 1 && resultCode == Activity.RESULT_FIRST_USER) {
            redeemNextSelection();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    private void showBasketIndicatorIfNeeded() {
        // The indicator appears only once the device manager reports its BSA setup done; otherwise
        // it stays as onLoadFinished left it.
        if (DeviceManager.getInstance(getContext()).isBsaInitialized()) {
            mBasketIndicator.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Opens the basket for the same retailer id and name taken from this fragment's arguments.
     */
    @OnClick(R.id.basket_indicator)
    void launchBasketActivity(View v) {
        startActivity(
        OffersActivity.newBasketIntent(getContext(),
            getArguments().getLong("EXTRA_RETAILER_ID"),
            getArguments().getString("EXTRA_RETAILER_NAME"), null,  0L , false));
    }
}
