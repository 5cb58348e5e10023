/*
 * Shows a scrollable list of offers in one filter mode fixed at creation (featured, recommended,
 * all, category, saved, saved to card, retailer, distance or MMC), loaded as cursors from the
 * content provider through the LoaderManager. The static factories pack the mode, an
 * OfferPathStruct and optional ids into the arguments Bundle. onCreate, onCreateView and
 * onActivityCreated read those arguments to build the adapters and start the loaders that mode
 * needs, and onCreateLoader builds each query and its sort clause. onLoadFinished routes each
 * loader's cursor to the offer list, the saved-retailer selector, the nearest-retailer strip or
 * the empty view. Offer clicks, saves and clip completion go to an OfferActionHandler, and sort or
 * category-filter changes restart the main loader.
 */
package com.brabera.beepngo.offers;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bridatix.common.android.util.database.CursorUtils;
import com.bridatix.common.android.util.prefs.StringPreference;
import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.bridatix.common.android.util.ui.SupportTaskWatcher;
import com.brabera.beepngo.R;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.cards.CardDetailsActivity;
import com.brabera.beepngo.favorites.FavoritesActivity;
import com.brabera.beepngo.fragments.BaseFragment;
import com.brabera.beepngo.home.GlobalSearchActivity;
import com.brabera.beepngo.http.sync.BraberaSyncService;
import com.brabera.beepngo.http.sync.SyncCompleteEvent;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.location.SelectLocationActivity;
import com.brabera.beepngo.main.BackPressHandler;
import com.brabera.beepngo.main.MainActivity;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.AnimatedCounter;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.CursorRecyclerAdapter;
import com.brabera.beepngo.utils.PausableCursorLoader;
import com.brabera.beepngo.utils.TimeoutCursorLoader;
import com.brabera.beepngo.utils.countly.OfferBrowsePath;
import com.brabera.beepngo.utils.countly.OfferPathStruct;
import com.brabera.beepngo.utils.flurry.FlurryHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fragment is itself the loader callback, refresh listener, click listener and header/footer
 * factory, so the adapters, the handler and the LoaderManager all call back into this one instance
 * rather than into separate listener objects.
 */
public class OffersFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        SupportTaskWatcher,
        BackPressHandler,
        OfferListAdapter.ItemViewHolder.OfferActionListener,
        NearestRetailerAdapter.OnRetailerClickListener,
        CursorRecyclerAdapter.FooterViewCreator,
        CursorRecyclerAdapter.HeaderViewCreator {
    private static final Logger logger = LoggerFactory.getLogger(OffersFragment.class);

    /**
     * Argument key for the FilterType that getFilterType reads on almost every callback; every
     * public factory sets it through newInstance.
     */
    private static final String EXTRA_FILTER_TYPE = "EXTRA_FILTER_TYPE";

    /**
     * Optional long arguments; only the factories for the matching modes add them, so readers must
     * cope with a missing key.
     */
    private static final String EXTRA_CATEGORY_ID = "EXTRA_CATEGORY_ID";
    private static final String EXTRA_RETAILER_ID = "EXTRA_RETAILER_ID";
    private static final String EXTRA_CARD_ID = "EXTRA_CARD_ID";
    /**
     * Argument key for the OfferPathStruct parcel, which onCreate reads and later loads update in
     * place.
     */
    private static final String EXTRA_OFFER_PATH_STRUCT = "EXTRA_OFFER_PATH_STRUCT";

    /**
     * Event name and parameter key for the analytics event that onSortOptionClicked sends when a
     * sort option is picked.
     */
    private static final String FACEBOOK_EVENT_SORT = "offers_sort";
    private static final String FACEBOOK_PARAM_VALUE = "value";

    /**
     * Loader ids must be distinct within this fragment's LoaderManager; onCreateLoader and
     * onLoadFinished switch on exactly these five and throw for any other id.
     */
    private static final int LOADER_ALL_OFFERS = 1;
    private static final int LOADER_CATEGORY = 3;
    private static final int LOADER_SAVED_OFFERS = 51129;
    private static final int LOADER_NEAREST_RETAILERS = 51130;
    private static final int LOADER_MMC_OFFERS = 51131;

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is detached;
     * showSortPopup checks for that.
     */
    private Activity activity;

    /**
     * Built in onCreate and later given the recycler view, the details query and the main loader,
     * so it can open offer details and save offers on the fragment's behalf.
     */
    private OfferActionHandler offersController;

    /**
     * listAdapter is created in onCreateView for every mode, retailerAdapter in onCreate for the
     * saved-retailer selector, and featuredAdapter only in FEATURED mode in onActivityCreated.
     */
    private OfferListAdapter listAdapter;
    private AvailableRetailerListAdapter retailerAdapter;
    private NearestRetailerAdapter featuredAdapter;
    private RecyclerView recyclerView;
    /**
     * Sort order that the last main query was built with; onResume compares it with the stored
     * preference to detect a change made while this fragment was not resumed.
     */
    private OffersSortOrder sortOrder;

    /**
     * The three views below are null until onCreateView or the header is built; the retailer icon
     * and container exist only for the select-retailer header.
     */
    private SwipeRefreshLayout swipeRefresh;
    private ImageView retailerIcon;
    private LinearLayout retailerContainer;

    /**
     * True only in RECOMMENDED and FEATURED modes, set in onCreate before onCreateView passes it
     * to the adapter.
     */
    private boolean showRecommendsBanner;

    /**
     * Analytics browse path from the arguments; the category and main loaders fill in category or
     * retailer details once their rows arrive.
     */
    private OfferPathStruct offerPathStruct;
    private RetailerInfo retailerInfo;
    private View emptyView;
    private View selectRetailerView;

    /**
     * Only created for the RECOMMENDED header, so updateFavoritesCount does nothing in every other
     * mode.
     */
    private AnimatedCounter favoriteCountHeader = null;
    private View favoriteHeader;

    /**
     * Category ids that narrow the ALL query; replaced by stored preferences in
     * loadFilteredCategories or by a CategoryFilterChangedEvent.
     */
    private List<String> filteredCategoryIds = new ArrayList<>();

    /**
     * The clicked view's tag must hold the row's ItemViewHolder. A row with a direct-link type
     * other than NULL and a non-empty external URL shows its info through the handler; any other
     * row opens the details screen with the default launch action.
     */
    @Override
    public void onOfferClicked(View view) {
        OfferListAdapter.ItemViewHolder holder = (OfferListAdapter.ItemViewHolder) view.getTag();

        if ((holder.directLinkType != DirectLinkType.NULL) && !TextUtils.isEmpty(holder.extUrl)) {
            launchDirectLink(holder);
        } else {
            launchOffer(view, OfferDetailsActivity.OfferLaunchAction.DEFAULT);
        }
    }

    /**
     * Reuses onClick, which acts only when the view id is icon_clip, so save taps from other views
     * are ignored.
     */
    @Override
    public void onSaveClicked(View view) {
        onClick(view);
    }

    /**
     * Each FilterType has its own case and the result is always prefixed with "offers_"; an enum
     * value added without a case here throws at runtime.
     */
    @Override
    protected String getAnalyticsName() {
        String suffix = null;
        switch (getFilterType()) {
            case MMC:
                suffix = "";
                break;
            case ALL:
                suffix = "";
                break;
            case RETAILER:
                suffix = "";
                break;
            case SAVED_RETAILER:
                suffix = "";
                break;
            case CATEGORY:
                suffix = "";
                break;
            case FEATURED:
                suffix = "";
                break;
            case RECOMMENDED:
                suffix = "";
                break;
            case DISTANCE:
                suffix = "";
                break;
            case SAVED:
                suffix = "";
                break;
            case SAVED_TO_CARD:
                suffix = "";
                break;
            default:
                throw new RuntimeException("Unhandled filterType " + getFilterType());
        }
        return "offers_" + suffix;
    }

    /**
     * Keeps the host for later menu, popup and preference calls; onDetach drops it again so the
     * fragment never holds a detached activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    /**
     * All public factories go through here so every instance has the filter type and path struct
     * in its arguments; variant factories then add their extra ids to the same Bundle that
     * getArguments returns.
     */
    private static Fragment newInstance(Context context, FilterType filterType, OfferPathStruct
            offerPathStruct) {
        Fragment fragment = Fragment.instantiate(context, OffersFragment.class.getName());

        Bundle args = new Bundle();
        args.putSerializable(EXTRA_FILTER_TYPE, filterType);
        args.putParcelable(EXTRA_OFFER_PATH_STRUCT, offerPathStruct);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Featured mode records the hero browse path; the list shows the recommends banner, a footer
     * and a horizontal nearest-retailer header.
     */
    public static Fragment newFeaturedInstance(Context context) {
        return newInstance(context, FilterType.FEATURED, new OfferPathStruct(OfferBrowsePath
                .HERO));
    }

    public static Fragment newRecommendedInstance(Context context) {
        return newInstance(context, FilterType.RECOMMENDED, new OfferPathStruct(OfferBrowsePath
                .RECOMMENDED));
    }

    public static Fragment newAllInstance(Context context) {
        return newInstance(context, FilterType.ALL, new OfferPathStruct(OfferBrowsePath.ALL));
    }

    public static Fragment newSavedInstance(Context context) {
        return newInstance(context, FilterType.SAVED, new OfferPathStruct(OfferBrowsePath
                .SAVED_OFFERS));
    }

    /**
     * The category id is read back by getCategoryId for both the category-row loader and the main
     * offer query.
     */
    public static Fragment newCategoryInstance(Context context, long categoryId) {
        Fragment fragment = newInstance(context, FilterType.CATEGORY, new OfferPathStruct
                (OfferBrowsePath.CATEGORIES));

        Bundle args = fragment.getArguments();
        args.putLong(EXTRA_CATEGORY_ID, categoryId);

        return fragment;
    }

    public static Fragment newMmcInstance(Context context) {
        return newInstance(context, FilterType.MMC, new OfferPathStruct(OfferBrowsePath.MMC));
    }

    /**
     * Both ids are stored: the retailer id feeds the main query's selection argument, and the card
     * id is handed to OfferActionHandler in onCreate.
     */
    public static Fragment newRetailerInstance(
            Context context, long retailerId, long cardId) {
        Fragment fragment = newInstance(
                context, FilterType.RETAILER, new OfferPathStruct(OfferBrowsePath.RETAILER_OFFERS));

        Bundle args = fragment.getArguments();
        args.putLong(EXTRA_RETAILER_ID, retailerId);
        args.putLong(EXTRA_CARD_ID, cardId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Only the card id is added; getArguments().getLong(EXTRA_CATEGORY_ID) would fall back to 0
     * here, but this mode never reads it.
     */
    public static Fragment newSavedToCardInstance(Context context, long cardId) {
        Fragment fragment = newInstance(context, FilterType.SAVED_TO_CARD, new OfferPathStruct
                (OfferBrowsePath.RETAILER_SAVED));

        Bundle args = fragment.getArguments();
        args.putLong(EXTRA_CARD_ID, cardId);

        return fragment;
    }

    public static Fragment newDistanceInstance(Context context) {
        return newInstance(context, FilterType.DISTANCE, new OfferPathStruct(OfferBrowsePath
                .LOCAL_BY_DISTANCE));
    }

    /**
     * Everything built here survives view recreation: the path struct, the retailer info holder,
     * the saved-retailer adapter and the action handler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        offerPathStruct = getArguments().getParcelable(EXTRA_OFFER_PATH_STRUCT);
        retailerInfo = new RetailerInfo();
        retailerAdapter = new AvailableRetailerListAdapter(getActivity());

        // The handler gets the card id, or -1 when the factory did not add EXTRA_CARD_ID.
        offersController = new OfferActionHandler(getActivity(), this, offerPathStruct,
                getArguments().getLong(EXTRA_CARD_ID, -1));

        // Needed for onCreateOptionsMenu to be called, which adds sort, search, location and
        // distance-filter actions.
        setHasOptionsMenu(true);

        if (getFilterType() == FilterType.RECOMMENDED
                || getFilterType() == FilterType.FEATURED) {
            showRecommendsBanner = true;
        }
    }

    /**
     * Builds the recycler list and the empty view for the current mode. Loaders other than the MMC
     * count start later, in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_offers_no_fab, container, false);

        FilterType filterType = getFilterType();

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        CommonUtils.setBrandColorScheme(swipeRefresh);

        recyclerView = ButterKnife.findById(rootView, R.id.list_offers);
        // FEATURED uses the adapter constructor with an extra true flag and a final argument of 0
        // and is the only mode given a footer; every other mode passes 1 as the final argument.
        if (filterType == FilterType.FEATURED) {
            listAdapter = new OfferListAdapter(getActivity(), this, null, showRecommendsBanner, true, 0);
            listAdapter.setFooterViewCreator(this);
        } else {
            listAdapter = new OfferListAdapter(getActivity(), this, null, showRecommendsBanner, 1);
        }
        logger.debug("::onCreateView mListAdapter instantiated. mShowRecommendsBanner:{} filterType:{}", showRecommendsBanner, filterType);
        // Every mode gets a header; createView decides which header layout fits the mode.
        listAdapter.setHeaderViewCreator(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(listAdapter);
        // The handler keeps the recycler view so its later open and clip actions can work on the
        // rows on screen.
        offersController.setRecyclerView(recyclerView);

        emptyView = rootView.findViewById(R.id.empty_list);

        // The empty view's image and text are adjusted per mode here; DISTANCE mode gets its
        // message later in showEmptyState, because that text depends on the current radius.
        if (FilterType.SAVED.equals(filterType) || FilterType.SAVED_TO_CARD.equals(filterType)) {
            ((ImageView) emptyView.findViewById(R.id.image_logo)).setImageResource(R.drawable
                    .empty_saved);
            ((TextView) emptyView.findViewById(R.id.no_offer)).setText
                    (R.string.empty_saved_offer);
        } else if (FilterType.RECOMMENDED.equals(filterType)) {
            ((ImageView) emptyView.findViewById(R.id.image_logo)).setVisibility(View.GONE);
            // For RECOMMENDED the logo is hidden and a separate favorites image takes its place.
            emptyView.findViewById(R.id.image_empty_fav).setVisibility(View.VISIBLE);
            ((TextView) emptyView.findViewById(R.id.no_offer)).setText(R.string
                    .empty_for_me_offers_text);
        } else if (FilterType.MMC.equals(filterType)) {
            // In MMC mode the empty view has an action line that opens the saved-coupons screen;
            // onLoadFinished shows it with a count only when saved MMC offers exist.
            final TextView actionView = (TextView) emptyView.findViewById(R.id.no_offer_action);

            actionView.setClickable(true);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignores taps that arrive while the fragment is not resumed, so no activity
                    // is started from a paused screen.
                    if (!isResumed()) {
                        return;
                    }
                    Intent intent = new Intent(getActivity(), MySavedCouponsActivity.class);
                    startActivity(intent);
                }
            });

            // Started here, not in onActivityCreated, so the saved-offer count can fill the empty
            // view's action line.
            getLoaderManager().initLoader(LOADER_MMC_OFFERS, null, this);
        }

        // Snapshot of the stored order; onResume reloads if it changes before the next resume.
        sortOrder = UserManager.getInstance(activity).getOffersSortOrder();

        return rootView;
    }

    /**
     * Header factory called by the list adapter: RECOMMENDED gets a favorites counter header,
     * FEATURED a horizontal strip of nearest retailers, and every other mode the expandable
     * select-retailer header.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View view;
        if (getFilterType() == FilterType.RECOMMENDED) {
            view = inflater.inflate(R.layout.layout_bng_recommends_item, parent, false);

            favoriteHeader = view.findViewById(R.id.favorite_header);
            favoriteCountHeader = new AnimatedCounter((TextView) favoriteHeader.findViewById
                    (R.id.favorite_header_text), R.plurals.favorite_count_for_you, R.style
                    .CardHeaderOfferCount);

            // Sets the counter from the current totals straight away; later changes arrive through
            // onFavoritesCountUpdated.
            updateFavoritesCount();

            setupFavoritesHeader(view);
        } else if (getFilterType() == FilterType.FEATURED) {
            view = inflater.inflate(R.layout.layout_nearest_retailer_list, parent, false);

            RecyclerView list = (RecyclerView) view.findViewById(android.R.id.list);
            list.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager
                    .HORIZONTAL, false));
            // Binds the strip to featuredAdapter, which onActivityCreated creates and which
            // receives the nearest-retailer cursor.
            list.setAdapter(featuredAdapter);
        } else {
            view = inflater.inflate(R.layout.layout_bng_select_retailer_item, parent, false);
            // Keeps the selector header and the views that the selector click handler and
            // handleBackPress toggle.
            selectRetailerView = view;

            retailerIcon = (ImageView) view.findViewById(R.id.icon_store_or_cancel);
            retailerContainer = (LinearLayout) view.findViewById(R.id.available_retailer_container);

            setupRetailerSelector(view);
        }
        return view;
    }

    /**
     * Event-bus subscriber; it only receives events between onResume and onPause, when the
     * fragment is registered, and onStart refreshes the count to cover that gap.
     */
    @com.squareup.otto.Subscribe
    public void onFavoritesCountUpdated(BannerCountManager.CountChangedEvent event) {
        updateFavoritesCount();
    }

    /**
     * Shows favourite stores plus favourite categories, for example 3 stores and 2 categories
     * animate the header to 5; it does nothing unless the RECOMMENDED header exists.
     */
    private void updateFavoritesCount() {
        if (favoriteCountHeader != null) {
            BannerCountManager manager = BannerCountManager.getInstance(getActivity());
            favoriteCountHeader.animateTo(manager.getFavoriteStoreCount() + manager
                    .getFavoriteCategoryCount());
        }
    }

    /**
     * Only FEATURED mode registers this footer. Its click asks a MainActivity host to refresh the
     * offers tab, and any other host ignores the click.
     */
    @Override
    public View createFooterView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.layout_bng_browser_more_offers_item, parent, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.refreshOffersTab();
                }
            }
        });
        return view;
    }

    /**
     * Null-safe because the host may call it before onCreateView has set up the swipe layout.
     */
    public void setRefreshEnabled(boolean enabled) {
        if (swipeRefresh != null) {
            swipeRefresh.setEnabled(enabled);
        }
    }

    /**
     * Tapping the favorites header opens the favorites screen through the attached activity.
     */
    private void setupFavoritesHeader(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FavoritesActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Tapping the header toggles a list of saved retailers. When opening it rebuilds one row per
     * row of the saved-retailer cursor, swaps the icon to cancel and shows the container; when
     * closing it restores the store icon and hides the container. An empty or missing cursor still
     * opens the container, just with no rows.
     */
    private void setupRetailerSelector(View headerView) {
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retailerContainer.getVisibility() == View.GONE) {
                    retailerIcon.setImageResource(R.drawable.icn_cancel);
                    // Clears rows from a previous opening so each opening shows the current cursor
                    // once rather than stacking duplicates.
                    retailerContainer.removeAllViewsInLayout();

                    Cursor cursor = retailerAdapter.getCursor();
                    View view;
                    // This local variable hides the retailerIcon field, which is why the row click
                    // below reaches the header icon through OffersFragment.this.
                    ImageView retailerIcon;
                    TextView retailerName;
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            view = View.inflate(v.getContext(), R.layout
                                    .layout_available_retailer_item, null);
                            final String name = CursorUtils.getString(cursor, "name");
                            final String logoUrl = CursorUtils.getString(cursor, "logo_url");

                            // The tag holds the row's retailer id as a Long, which the row's click
                            // handler casts back.
                            view.setTag(CursorUtils.getLong(cursor, ""));
                            retailerIcon = (ImageView) view.findViewById(R.id.image_retailer);
                            retailerName = (TextView) view.findViewById(R.id.text_retailer_name);
                            retailerName.setText(name);

                            ImageLoader.getInstance(v.getContext()).loadWithListener(logoUrl,
                                    retailerIcon, 0);

                            // Rows are added in cursor order, which the saved-offers loader sorts
                            // by localized name.
                            retailerContainer.addView(view);
                            retailerContainer.invalidate();

                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Long id = (Long) v.getTag();

                                    // Opens the retailer's offers screen with the row's id, name
                                    // and logo, then collapses the selector so it is closed on
                                    // return.
                                    startActivity(OffersActivity.newIntent(getContext(), id,
                                            name, logoUrl, 0, false));

                                    OffersFragment.this.retailerIcon.setImageResource(R.drawable
                                            .icn_store);
                                    retailerContainer.setVisibility(View.GONE);
                                }
                            });

                        } while (cursor.moveToNext());
                    }

                    retailerContainer.setVisibility(View.VISIBLE);
                } else {
                    retailerIcon.setImageResource(R.drawable.icn_store);
                    retailerContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Consumes the back press only when the retailer list is open: it closes the list and returns
     * true. In any other state it returns false so the host handles back normally; the container
     * is null in modes without the selector header.
     */
    @Override
    public boolean handleBackPress() {
        boolean result = false;
        if (retailerContainer != null) {
            if (retailerContainer.getVisibility() == View.VISIBLE) {
                retailerIcon.setImageResource(R.drawable.icn_store);
                retailerContainer.setVisibility(View.GONE);
                result = true;
            }
        }
        return result;
    }

    /**
     * Every mode inflates the same menu; FEATURED hides sorting because its order is fixed, and
     * DISTANCE swaps the browse actions for a distance spinner.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_offers_list, menu);

        FilterType filterType = getFilterType();
        if (FilterType.FEATURED.equals(filterType)) {
            MenuItem sortMenu = menu.findItem(R.id.action_sort_by);
            if (sortMenu != null) {
                sortMenu.setVisible(false);
            }
        }

        // The distance filter item is only changed in DISTANCE mode.
        final MenuItem distanceFilterMenuItem = menu.findItem(R.id.action_filter_distance);
        if (FilterType.DISTANCE.equals(filterType)) {
            // DISTANCE mode hides the browse-tab group and the location action and shows the
            // spinner in their place.
            menu.setGroupVisible(R.id.group_hide_browse_tab, false);

            MenuItem locationActionItem = menu.findItem(R.id.action_location);
            if (locationActionItem != null) {
                locationActionItem.setVisible(false);
            }
            distanceFilterMenuItem.setVisible(true);

            final DistanceFilterUtil filterUtil = DistanceFilterUtil.getInstance(getActivity());

            // Expanding the item makes its action view, the spinner, visible in the action bar
            // instead of behind a menu entry.
            MenuItemCompat.expandActionView(distanceFilterMenuItem);
            Spinner distanceFilterActionView = (Spinner) MenuItemCompat.getActionView
                    (distanceFilterMenuItem);
            // Overriding getView gives the collapsed spinner its own layout, while the drop-down
            // rows keep the cell layout passed to the ArrayAdapter constructor; both show the
            // label at that position.
            distanceFilterActionView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout
                    .layout_distance_filter_spinner_cell, R.id.distance_text, filterUtil
                    .getFilterLabels()) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout
                                .layout_distance_filter_spinner, null);
                    }
                    TextView distanceTextView = (TextView) convertView.findViewById(R.id
                            .distance_text);
                    distanceTextView.setText(getItem(position).toString());
                    return convertView;
                }
            });

            // Selects the stored radius so the spinner matches the radius the query was built
            // with.
            distanceFilterActionView.setSelection(filterUtil.getCurrentFilterIndex());
            distanceFilterActionView.setOnItemSelectedListener(new AdapterView
                    .OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long
                        id) {
                    // The index is stored before the restart because onCreateLoader reads the
                    // current radius from DistanceFilterUtil when it rebuilds the query.
                    filterUtil.setFilterIndex(position);
                    getLoaderManager().restartLoader(LOADER_ALL_OFFERS, null, OffersFragment.this);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Puts the stored index back and reloads, so the list always matches the
                    // radius the spinner shows.
                    parent.setSelection(filterUtil.getCurrentFilterIndex());
                    getLoaderManager().restartLoader(LOADER_ALL_OFFERS, null, OffersFragment.this);
                }
            });
        }
    }

    /**
     * Returns true for the three actions handled here and leaves every other item to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_sort_by:
                showSortPopup();
                break;

            case R.id.action_search:
                Intent searchIntent = new Intent(activity, GlobalSearchActivity.class);
                searchIntent.setAction(Intent.ACTION_SEARCH);
                startActivity(searchIntent);
                break;

            case R.id.action_location:
                Intent intent = new Intent(getActivity(), SelectLocationActivity.class);
                startActivity(intent);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * The main offer loader runs in every mode. CATEGORY adds the category-row loader, SAVED the
     * saved-retailer loader that feeds the selector header, and FEATURED the nearest-retailer
     * loader.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getLoaderManager().initLoader(LOADER_ALL_OFFERS, null, this);
        if (isCategoryFilter()) {
            getLoaderManager().initLoader(LOADER_CATEGORY, null, this);
        }

        logger.debug("::onActivityCreated filterType:{}", getFilterType());
        if (getFilterType() == FilterType.SAVED) {
            getLoaderManager().initLoader(LOADER_SAVED_OFFERS, null, this);
        } else if (getFilterType() == FilterType.FEATURED) {
            // The adapter and its click listener are set before the loader starts, so
            // onLoadFinished always has an adapter to swap the cursor into.
            featuredAdapter = new NearestRetailerAdapter(getActivity());
            featuredAdapter.setOnRetailerClickListener(this);
            getLoaderManager().initLoader(LOADER_NEAREST_RETAILERS, null, this);
        }
    }

    /**
     * Registers for bus events while resumed. If the stored sort order differs from the one last
     * loaded, the list is reloaded as if a sort-change event had arrived.
     */
    @Override
    public void onResume() {
        super.onResume();

        BusProvider.getInstance().register(this);

        if (sortOrder != UserManager.getInstance(activity).getOffersSortOrder()) {
            onSortOrderChanged(null);
        }
    }

    /**
     * Stops the refresh spinner, because a sync-complete event posted while unregistered would
     * never stop it, then unregisters to match onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        swipeRefresh.setRefreshing(false);
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Hides the keyboard and cancels any clip the handler still has pending, so no save runs on
     * behalf of a stopped screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        CommonUtils.hideKeyboard(getActivity());

        offersController.cancelPendingClip();
    }

    /**
     * Refreshes the favorites total on start, since count events posted while the fragment was
     * unregistered were missed.
     */
    @Override
    public void onStart() {
        super.onStart();
        updateFavoritesCount();
    }

    /**
     * Every factory stores this value; without it the callers that switch on the result would
     * throw a NullPointerException.
     */
    private FilterType getFilterType() {
        return (FilterType) getArguments().getSerializable(EXTRA_FILTER_TYPE);
    }

    private boolean isCategoryFilter() {
        return getFilterType().equals(FilterType.CATEGORY);
    }

    /**
     * Builds the loader for each id. For the main loader each mode sets the offer URI, details
     * URI, selection, arguments and base sort clause, then the user's sort choice is applied on
     * top. The same query also goes to the action handler for its details URI.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        Loader<Cursor> loader = null;
        switch (loaderId) {
            case LOADER_ALL_OFFERS:
                // Besides all columns, the main query adds aggregates: distinct retailer and card
                // counts, retailer names joined by a one-byte separator given as a hex literal,
                // and the smallest squared distance, which the distance sort uses.
                final String[] projection = new String[]{
                        "*",
                        "COUNT(DISTINCT retailer_id) AS retailer_count",
                        "COUNT(DISTINCT card_server_id) AS card_count",
                        "GROUP_CONCAT(retailer_name, '' || x'1e') " +
                                "AS retailer_list",
                        "MIN(distance_meters_squared) AS min_distance_meters_squared",
                };

                // These are final and assigned in every case, so the compiler checks that each
                // mode sets all five or throws.
                final Uri offerUri;
                final Uri detailsUri;
                final String selection;
                final String[] selectionArgs;
                final String sortOrderClause;
                final FilterType filterType = getFilterType();
                switch (filterType) {
                    case MMC:
                        offerUri = BeepNGoProviderContract.OfferListView.CONTENT_URI;
                        detailsUri = BeepNGoProviderContract.OfferDetailsView.CONTENT_URI;
                        selection = "";
                        selectionArgs = new String[]{OfferType.OPENLOOP.getProtocolValue()};
                        sortOrderClause = "rank, last_update DESC ";
                        break;
                    case ALL:
                        offerUri = BeepNGoProviderContract.OfferByCategoryView.CONTENT_URI;
                        detailsUri = BeepNGoProviderContract.OfferDetailsView.CONTENT_URI;
                        // Preferences are re-read on each (re)creation of the loader; when they
                        // hold no ids, the list set by a category-filter event is kept.
                        loadFilteredCategories();
                        if (filteredCategoryIds.isEmpty()) {
                            selection = null;
                            selectionArgs = null;
                            sortOrderClause = "rank, last_update DESC ";
                        } else {
                            // Each chosen category id appears twice in the arguments, once for
                            // category_id and once for category_parent_id, for example ids 4 and 7
                            // give the arguments 4, 4, 7, 7.
                            List<String> selectedCategoryArgs =
                                    new ArrayList<String>();
                            final StringBuffer categorySelection = new StringBuffer();
                            for (String filteredCategoryId : filteredCategoryIds) {
                                if (selectedCategoryArgs.size() > 0) {
                                    categorySelection.append("");
                                }
                                categorySelection.append("(category_id");
                                categorySelection.append("");
                                categorySelection.append("category_parent_id=?)");
                                selectedCategoryArgs.add(filteredCategoryId);
                                selectedCategoryArgs.add(filteredCategoryId);
                            }
                            selection = categorySelection.toString();
                            selectionArgs = selectedCategoryArgs.toArray(new String[selectedCategoryArgs.size()]);
                            sortOrderClause = "rank, last_update DESC ";
                        }
                        break;
                    case RETAILER:
                        offerUri = BeepNGoProviderContract.OfferListView.CONTENT_URI;
                        detailsUri = BeepNGoProviderContract.OfferDetailsView.CONTENT_URI;
                        selection = "";
                        selectionArgs = new String[]{
                                String.valueOf(getArguments().getLong(EXTRA_RETAILER_ID))
                        };
                        sortOrderClause = "rank, last_update DESC ";
                        break;
                    case SAVED_RETAILER:
                        offerUri = BeepNGoProviderContract.SavedOfferListView.CONTENT_URI;
                        detailsUri = BeepNGoProviderContract.SavedOfferListView.CONTENT_URI;
                        selection = "";
                        selectionArgs = new String[]{
                                String.valueOf(getArguments().getLong(EXTRA_RETAILER_ID))
                        };
                        sortOrderClause = "rank, last_update DESC ";
                        break;
                    case CATEGORY:
                        // Category id -9999 gets a different query: the plain offer list view,
                        // with the LOCAL offer type as its only argument, instead of the category
                        // view.
                        if (getCategoryId() == -9999L) {
                            offerUri = BeepNGoProviderContract.OfferListView.CONTENT_URI;
                            detailsUri = BeepNGoProviderContract.OfferDetailsView.CONTENT_URI;
                            selection = "";
                            selectionArgs = new String[]{OfferType.LOCAL.getProtocolValue()};
                            sortOrderClause = "rank, last_update DESC ";
                        } else {
                            offerUri = BeepNGoProviderContract.OfferByCategoryView.CONTENT_URI;
                            detailsUri = BeepNGoProviderContract.OfferDetailsView.CONTENT_URI;
                            selection = "";
                            String catId = String.valueOf(getCategoryId());
                            // The category view query takes the category id twice, once for each
                            // of its two placeholders.
                            selectionArgs = new String[]{catId, catId};
                            sortOrderClause = "rank, last_update DESC ";
                        }
                        break;
                    case SAVED_TO_CARD:
                        offerUri = BeepNGoProviderContract.SavedOfferListView.CONTENT_URI;
                        detailsUri = BeepNGoProviderContract.SavedAllOfferDetailsView.CONTENT_URI;
                        selection = "";
                        selectionArgs = new String[]{
                                String.valueOf(getArguments().getLong(EXTRA_CARD_ID))
                        };
                        // Offers saved to a card are listed by clip time, newest first.
                        sortOrderClause = "user_clipped_time DESC";
                        break;
                    case SAVED:
                        offerUri = BeepNGoProviderContract.SavedOfferListView.CONTENT_URI;
                        detailsUri = BeepNGoProviderContract.SavedAllOfferDetailsView.CONTENT_URI;
                        selection = null;
                        selectionArgs = null;
                        // The saved list uses local_clipped_time when it is not null and
                        // user_clipped_time otherwise, newest first.
                        sortOrderClause =
                                "COALESCE(local_clipped_time,user_clipped_time) DESC";
                        break;
                    case FEATURED:
                        offerUri = BeepNGoProviderContract.OfferListView.CONTENT_URI;
                        detailsUri = BeepNGoProviderContract.OfferDetailsView.CONTENT_URI;
                        selection = "";
                        // FEATURED takes the LOCAL offer type and "0" as its two arguments and
                        // always orders hero offers first, then recommended ones, then by rank and
                        // recency.
                        selectionArgs = new String[]{
                                OfferType.LOCAL.getProtocolValue(),
                                "0"
                        };
                        sortOrderClause =
                                "is_hero DESC, is_recommended DESC, rank, last_update DESC";
                        break;
                    case RECOMMENDED:
                        offerUri = BeepNGoProviderContract.OfferListView.CONTENT_URI;
                        detailsUri = BeepNGoProviderContract.OfferDetailsView.CONTENT_URI;
                        selection = "";
                        selectionArgs = new String[]{
                                OfferType.LOCAL.getProtocolValue()
                        };
                        sortOrderClause = "rank,last_update DESC";
                        break;
                    case DISTANCE:
                        offerUri = BeepNGoProviderContract.OfferListView.CONTENT_URI;
                        detailsUri = BeepNGoProviderContract.OfferDetailsView.CONTENT_URI;

                        // The radius is squared so it can be compared with the squared-distance
                        // column without a square root in SQL, for example 500 m becomes 250000.
                        float distanceFilterMeters = DistanceFilterUtil.getInstance
                                (getActivity()).getCurrentFilterMeters();
                        float distanceFilterMetersSquared = distanceFilterMeters *
                                distanceFilterMeters;

                        StringBuilder sb = new StringBuilder();
                        sb.append("");
                        // Locale.US keeps the decimal point a '.' even on devices whose locale
                        // uses a comma, so the number in the SQL text parses.
                        sb.append(String.format(Locale.US, "",
                                distanceFilterMetersSquared));

                        selection = sb.toString();
                        selectionArgs = null;
                        sortOrderClause = "rank, last_update DESC ";
                        break;
                    default:
                        throw new RuntimeException("Invalid filter type " + filterType);
                }
                // The final ORDER BY is built here. FEATURED keeps its own clause, DISTANCE always
                // sorts by distance, and every other mode uses the stored choice.
                StringBuilder sb = new StringBuilder();

                if (filterType == FilterType.FEATURED) {
                    sb.append(sortOrderClause);
                } else {
                    OffersSortOrder offersSortOrder;
                    if (filterType == FilterType.DISTANCE) {
                        offersSortOrder = OffersSortOrder.SORT_DISTANCE;
                    } else {
                        offersSortOrder = UserManager.getInstance(getActivity()).getOffersSortOrder();
                        // Remembers the order the list was built with, which onResume compares
                        // against the stored preference.
                        sortOrder = offersSortOrder;
                    }
                    switch (offersSortOrder) {
                        case SORT_EXPIRATION:
                            sb.append("expiry");
                            break;
                        // Newest, and any unknown order, fall back to the mode's own base clause.
                        case SORT_NEWEST:
                        default:
                            sb.append(sortOrderClause);
                            break;
                        // Most up-votes first, then fewest down-votes among ties.
                        case SORT_POPULARITY:
                            sb.append("rated_up DESC ");
                            sb.append(", rated_down");
                            break;
                        // Three keys: percentage rewards by value descending, then fixed rewards
                        // by value descending, then cost rewards ascending. A 20 percent offer
                        // sorts by (20, 0, 99999) and a cost offer of 5 by (0, 0, 5), so
                        // percentage offers lead and cost offers follow by lowest cost.
                        case SORT_SAVINGS:
                            sb.append("CASE WHEN reward_type = 'percentage' THEN reward_value ELSE 0 END DESC, ");
                            sb.append("CASE WHEN reward_type = 'fixed' THEN reward_value ELSE 0 END DESC, ");
                            sb.append("CASE WHEN reward_type = 'cost' THEN reward_value ELSE 99999 END");
                            break;
                        case SORT_DISTANCE:
                            // The smallest squared distance is the first COALESCE argument; the
                            // mode's base clause is appended after it.
                            sb.append("COALESCE(")
                                    .append("min_distance_meters_squared")
                                    .append(',')
                                    .append("")
                                    .append(sortOrderClause);
                            break;
                    }
                    // Manufacturer name is appended as a last tie-breaker for every mode except
                    // FEATURED.
                    sb.append(", manufacturer_name");
                }

                PausableCursorLoader pausableCursorLoader = new
                        PausableCursorLoader(getActivity(), offerUri, projection, selection,
                        selectionArgs, sb.toString());

                loader = pausableCursorLoader;
                // Content changes reload the list at most once every 3500 ms, so bursts of
                // provider updates during a sync do not rebind it repeatedly.
                pausableCursorLoader.setUpdateThrottle(3500L);
                offersController.prepareDetails(detailsUri, selection, selectionArgs, sb.toString());
                break;
            // Saved retailers with at least one offer, sorted by name with the platform's
            // locale-aware collation; used by the selector header.
            case LOADER_SAVED_OFFERS:
                loader = new TimeoutCursorLoader(getActivity(), BeepNGoProviderContract
                        .RetailerSavedOfferView.CONTENT_URI, null, "offer_count > 0", null,
                        "name COLLATE LOCALIZED");
                break;
            case LOADER_CATEGORY:
                // Loads the single category row whose id is appended to the category table URI;
                // RetailerInfo binds it in onLoadFinished.
                loader = new TimeoutCursorLoader(
                        getActivity(),
                        ContentUris.withAppendedId(BeepNGoProviderContract.CategoryTable.CONTENT_URI, getCategoryId()),
                        null, null, null, null);
                break;
            case LOADER_NEAREST_RETAILERS: {
                // The limit query parameter asks the provider for 10 rows; the selection keeps
                // retailers within the squared-distance threshold, and the sort puts the nearest
                // first.
                Uri uri = BeepNGoProviderContract.NearestRetailerOfferView.CONTENT_URI
                        .buildUpon()
                        .appendQueryParameter("limit", "10")
                        .build();
                String nearestSelection = "distance_meters_squared<=?";
                String[] nearestSelectionArgs = new String[]{
                        String.format(Locale.US, "", 6.4E07F)};
                loader = new TimeoutCursorLoader(getActivity(), uri, null, nearestSelection,
                        nearestSelectionArgs,
                        "distance_meters_squared");
                break;
            }
            case LOADER_MMC_OFFERS:
                // A one-column count of distinct saved offers of the OPENLOOP type, read at index
                // 0 in onLoadFinished.
                loader = new TimeoutCursorLoader(getActivity(), BeepNGoProviderContract
                        .SavedOfferListView.CONTENT_URI, new String[]{"COUNT(DISTINCT _id)" +
                        " AS _count"}, "offer_type=?", new String[]{OfferType
                        .OPENLOOP.getProtocolValue()}, null);
                break;
            default:
                throw new RuntimeException("Invalid loader id " + loaderId);
        }
        return loader;
    }

    /**
     * Reads the FilteredCategory preferences, where a string holds a JSON object whose values are
     * category ids. Keys are ignored, and ids are added in the object's key iteration order. An
     * empty or missing value leaves the current list unchanged; on a JSONException the list keeps
     * whatever ids were added before the failure.
     */
    private void loadFilteredCategories() {
        Context appContext = getActivity().getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(
                "FilteredCategory",
                Context.MODE_PRIVATE);
        StringPreference strPrefValue = new
                StringPreference(prefs, "", null);
        String categoryIds = strPrefValue.get();
        if (!TextUtils.isEmpty(categoryIds)) {
            try {
                filteredCategoryIds.clear();
                JSONObject jsonObj = new JSONObject(categoryIds);
                Iterator<String> itr = jsonObj.keys();
                while (itr.hasNext()) {
                    String key = itr.next();
                    filteredCategoryIds.add(jsonObj.getString(key));
                }
            } catch (JSONException exception) {
            }
        }
    }

    /**
     * Bundle.getLong returns 0 when the key is missing, which is the case for every mode except
     * CATEGORY.
     */
    private long getCategoryId() {
        return getArguments().getLong(EXTRA_CATEGORY_ID);
    }

    /**
     * Routes each finished cursor to its consumer. It is also called with a null cursor from
     * onLoaderReset, so every branch must accept null.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            // The list header is shown only when the saved-retailer cursor has rows, so the
            // selector is hidden when nothing is saved.
            case LOADER_SAVED_OFFERS:
                retailerAdapter.swapCursor(cursor);
                listAdapter.setShowHeader(cursor != null && cursor.getCount() > 0);
                break;
            case LOADER_NEAREST_RETAILERS:
                featuredAdapter.swapCursor(cursor);
                listAdapter.setShowHeader(cursor != null && cursor.getCount() > 0);
                break;
            // After binding the category row, the path struct records the category's default name
            // and server id, or browse-all for category id -9999.
            case LOADER_CATEGORY:
                retailerInfo.bind(cursor);
                if (getCategoryId() != -9999L) {
                    offerPathStruct.setCategory(retailerInfo.defaultName, retailerInfo.serverId);
                } else {
                    offerPathStruct.setBrowseAll();
                }
                break;
            case LOADER_ALL_OFFERS:
                // A reset (null cursor) hides the empty view rather than showing it.
                if (cursor != null && cursor.getCount() <= 0) {
                    showEmptyState(true);
                } else {
                    showEmptyState(false);
                }
                FilterType filterType = getFilterType();
                // In retailer and saved-to-card modes the first offer row supplies the retailer
                // name and server id for the browse path.
                if (((filterType == FilterType.RETAILER) || (filterType == FilterType.SAVED_TO_CARD)) && cursor != null) {
                    if (cursor.moveToFirst()) {
                        String retailerName = CursorUtils.getString(cursor, "retailer_name");
                        String retailerServerId = CursorUtils.getString(cursor, "retailer_server_id");
                        if (filterType == FilterType.RETAILER) {
                            offerPathStruct.setRetailerOffers(retailerName, retailerServerId);
                        } else {
                            offerPathStruct.setSavedRetailer(retailerName, retailerServerId);
                        }
                    }
                }

                // Distances are shown in DISTANCE mode or whenever the stored sort order is
                // distance.
                boolean showDistance = (filterType == FilterType.DISTANCE) ||
                        OffersSortOrder.SORT_DISTANCE.equals(
                                UserManager.getInstance(getActivity()).getOffersSortOrder());
                listAdapter.setUseDistance(showDistance);

                // The main loader is always the PausableCursorLoader built in onCreateLoader, so
                // this cast holds; the handler uses it for clipping.
                offersController.setClipper((PausableCursorLoader) loader);
                // The distance flag is set before the swap so the new rows bind with it.
                listAdapter.swapCursor(cursor);
                break;
            case LOADER_MMC_OFFERS:
                TextView actionView = ButterKnife.findById(emptyView, R.id
                        .no_offer_action);
                int count = 0;
                // The count is 0 when the cursor is null or has no row; for example a count of 3
                // shows the plural text for three saved coupons, and 0 hides the action line.
                if (cursor != null && cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
                if (count <= 0) {
                    actionView.setVisibility(View.GONE);
                } else {
                    actionView.setVisibility(View.VISIBLE);
                    String loaderMessage = getResources().getQuantityString(R.plurals
                            .plural_n_saved_coupons, count, count);
                    actionView.setText(loaderMessage);
                }
                break;
            default:
                throw new RuntimeException("Invalid loader id " + loader.getId());
        }
    }

    /**
     * Shows either the empty view or the list, never both. In DISTANCE mode the message names the
     * current radius and, when a chosen location is in use, that location's name.
     */
    private void showEmptyState(boolean isVisible) {
        if (isVisible) {
            emptyView.setVisibility(View.VISIBLE);

            if (getFilterType() == FilterType.DISTANCE) {
                TextView messageView = (TextView) emptyView.findViewById(R.id.no_offer);

                DistanceFilterUtil filterUtil = DistanceFilterUtil.getInstance(getContext());
                String distanceText = filterUtil.formatDistance(filterUtil.getCurrentFilterMeters());

                OfferLocationManager offerLocationManager = OfferLocationManager.getInstance
                        (getContext());
                if (offerLocationManager.getLocationType() == OfferLocationManager.LocationType
                        .OTHER_LOCATION) {
                    messageView.setText(getContext().getString(R.string
                            .empty_local_offers_other_location, distanceText, offerLocationManager
                            .getOtherLocationName()));
                } else {
                    messageView.setText(getContext().getString(R.string
                            .empty_local_offers_current_location, distanceText));
                }
            }

            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes a null cursor so adapters let go of the old cursor and each view returns to its
     * no-data state.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        onLoadFinished(loader, null);
    }

    /**
     * The same choice between direct link and details as onOfferClicked, applied only to clicks
     * from the offer list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.list_offers) {
            OfferListAdapter.ItemViewHolder holder = (OfferListAdapter.ItemViewHolder) view.getTag();

            if ((holder.directLinkType != DirectLinkType.NULL) && !TextUtils.isEmpty(holder
                    .extUrl)) {
                launchDirectLink(holder);
            } else {
                launchOffer(view, OfferDetailsActivity.OfferLaunchAction.DEFAULT);
            }
        }
    }

    private void launchOffer(View view, OfferDetailsActivity.OfferLaunchAction action) {
        offersController.openDetails(view, action);
    }

    private void launchDirectLink(OfferListAdapter.ItemViewHolder holder) {
        offersController.showOfferInfo(holder);
    }

    /**
     * Only the clip icon is handled; the handler's onOfferClick does the save.
     */
    @Override
    public void onClick(View v) {
        if (R.id.icon_clip == v.getId()) {
            offersController.onOfferClick(v);
        }
    }

    /**
     * Pull-to-refresh starts an offer sync in the sync service. The spinner stops when
     * onSyncComplete sees the same action string, or in onPause.
     */
    @Override
    public void onRefresh() {
        Intent intent = new Intent(getActivity(), BraberaSyncService.class);
        intent.setAction("com.brabera.beepngo.ACTION_SYNC_OFFERS");
        getActivity().startService(intent);
    }

    /**
     * Matches the action string sent by onRefresh, so sync events for other actions leave the
     * spinner running.
     */
    @com.squareup.otto.Subscribe
    public void onSyncComplete(SyncCompleteEvent event) {
        if ("com.brabera.beepngo.ACTION_SYNC_OFFERS".equals(event.getAction())) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Builds and shows the sort popup. The ids and label arrays are parallel, and every row is set
     * to the width of the widest label so the check marks line up. The row for the stored order
     * gets a visible check mark, and a tap outside dismisses the popup.
     */
    private void showSortPopup() {
        if (activity == null) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View canvas = inflater.inflate(R.layout.popup_offers_sort_by, null);

        final PopupWindow popup = new PopupWindow(canvas,
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int[] ids = new int[] {
                R.id.sort_by_newest,
                R.id.sort_by_expiration,
                R.id.sort_by_savings,
                R.id.sort_by_popularity,
                R.id.sort_by_distance,
        };
        int[] idStrs = new int[] {
                R.string.action_sort_by_newest,
                R.string.action_sort_by_expiration,
                R.string.action_sort_by_savings,
                R.string.action_sort_by_popularity,
                R.string.action_sort_by_distance,
        };
        // The expiration row's text view only supplies the text style used to measure all five
        // labels.
        TextView tv = (TextView) canvas.findViewById(R.id.sort_by_expiration)
                .findViewById(R.id.sortby_text);
        int maxTextWidth = CommonUtils.maxTextWidth(activity, tv, idStrs);

        // Binding order does not matter, since each row is bound independently.
        for (int i = ids.length - 1; i >= 0; i--) {
            bindSortOption(popup, canvas.findViewById(ids[i]), idStrs[i], maxTextWidth);
        }
        View activeItem;
        switch (UserManager.getInstance(activity).getOffersSortOrder()) {
            case SORT_EXPIRATION:
                activeItem = canvas.findViewById(R.id.sort_by_expiration);
                break;
            case SORT_SAVINGS:
                activeItem = canvas.findViewById(R.id.sort_by_savings);
                break;
            case SORT_POPULARITY:
                activeItem = canvas.findViewById(R.id.sort_by_popularity);
                break;
            case SORT_DISTANCE:
                activeItem = canvas.findViewById(R.id.sort_by_distance);
                break;
            case SORT_NEWEST:
            default:
                activeItem = canvas.findViewById(R.id.sort_by_newest);
                break;
        }
        if (activeItem != null) {
            View checkbox = activeItem.findViewById(R.id.sortby_checkbox);
            checkbox.setVisibility(View.VISIBLE);
        }

        popup.setFocusable(true);
        // A non-null background is what lets a PopupWindow react to outside touches and the back
        // key on older platform versions.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setOutsideTouchable(true);
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Masking the action allows for pointer bits in the event action, so an outside
                // touch always dismisses the popup.
                if ((event.getAction() & MotionEvent.ACTION_MASK)
                        == MotionEvent.ACTION_OUTSIDE) {
                    popup.dismiss();
                    return true;
                }

                return false;
            }
        });

        // Shown at the top-right corner of the window that holds the swipe layout.
        popup.showAtLocation(swipeRefresh, Gravity.TOP | Gravity.RIGHT, 0, 0);
    }

    /**
     * Sets one row's label and shared width. A tap applies the option and then dismisses the
     * popup.
     */
    private void bindSortOption(
            final PopupWindow popup,
            final View sortByItem,
            final int textId,
            final int textWidth) {
        TextView textView = (TextView) sortByItem.findViewById(R.id.sortby_text);
        textView.setText(textId);
        textView.setWidth(textWidth);

        sortByItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSortOptionClicked(v);
                popup.dismiss();
            }
        });
    }

    /**
     * Maps the row id to a sort order, logs it to analytics and stores it; an unknown id sets
     * neither, so nothing is logged or stored. The loader is not restarted here: the list reloads
     * in onSortOrderChanged or, if resumed later, in onResume's comparison.
     */
    public void onSortOptionClicked(View item) {
        String sortMethodStr = null;
        OffersSortOrder sortMethod = null;
        switch (item.getId()) {
            case R.id.sort_by_newest:
                sortMethodStr = "";
                sortMethod = OffersSortOrder.SORT_NEWEST;
                break;

            case R.id.sort_by_expiration:
                sortMethodStr = "";
                sortMethod = OffersSortOrder.SORT_EXPIRATION;
                break;

            case R.id.sort_by_savings:
                sortMethodStr = "";
                sortMethod = OffersSortOrder.SORT_SAVINGS;
                break;

            case R.id.sort_by_popularity:
                sortMethodStr = "";
                sortMethod = OffersSortOrder.SORT_POPULARITY;
                break;

            case R.id.sort_by_distance:
                sortMethodStr = "";
                sortMethod = OffersSortOrder.SORT_DISTANCE;
                break;
        }

        if (sortMethodStr != null) {
            FlurryHelper.getInstance(getActivity()).logEventWithPairs(
                    FACEBOOK_EVENT_SORT, FACEBOOK_PARAM_VALUE, sortMethodStr);
        }

        if (sortMethod != null) {
            logger.trace("onClickSortByItem: sort by: {}", sortMethod);
            UserManager.getInstance(activity).setOffersSortOrder(sortMethod);
        }
    }

    /**
     * Called when a clip task fragment becomes ready; the handler finishes the save.
     */
    @Override
    public void onSupportTaskFragmentReady(AsyncTaskSupportFragment fragment) {
        offersController.onClipFinished(fragment);
    }

    /**
     * Each factory picks one of these values, and getAnalyticsName and onCreateLoader both handle
     * every value.
     */
    private enum FilterType {
        FEATURED,
        RECOMMENDED,
        ALL,
        CATEGORY,
        SAVED,
        SAVED_TO_CARD,
        RETAILER,
        SAVED_RETAILER,
        DISTANCE,
        MMC
    }

    /**
     * Holds fields of the category row from the category loader. Only defaultName and serverId are
     * read here, by onLoadFinished for the browse path.
     */
    private class RetailerInfo {
        private String name;
        private String defaultName;
        private Long retailerId;
        private Boolean favorite;
        private String serverId;

        public void bind(Cursor cursor) {
            if (cursor != null && cursor.moveToFirst()) {
                serverId = CursorUtils.getString(cursor, "server_id");
                retailerId = CursorUtils.getLong(cursor, "");

                // The "<local>" server id gets a fixed default name and a localized display name
                // instead of the row's name columns.
                if ("<local>".equals(serverId)) {
                    defaultName = "Local";
                    name = getString(R.string.text_local);
                } else {
                    name = CursorUtils.getString(cursor, "name");
                    defaultName = CursorUtils.getString(cursor, "default_name");
                }

                int clientOnlyFavorite = CursorUtils.getInt(cursor, "is_favorite_client_only");
                boolean serverFavorite = CursorUtils.getBoolean(cursor, "is_favorite");

                // A non-zero client-only flag wins over the server flag: 1 gives true, -1 gives
                // false, and 0 falls back to is_favorite.
                favorite = clientOnlyFavorite != 0 ? clientOnlyFavorite > 0 : serverFavorite;
            } else {
                // A null or empty cursor, as from onLoaderReset, clears these fields.
                name = null;
                retailerId = null;
                favorite = null;
                serverId = null;
            }
            // Rebuilds the options menu after each bind, including a reset.
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Bus subscriber also called directly by onResume with a null event. FEATURED ignores sort
     * changes because its order is fixed; other modes reload and jump to the top so the new first
     * items are visible.
     */
    @com.squareup.otto.Subscribe
    public void onSortOrderChanged(UserManager.SortOrderChangedEvent event) {
        if (!FilterType.FEATURED.equals(getFilterType())) {
            getLoaderManager().restartLoader(LOADER_ALL_OFFERS, null, this);
            recyclerView.scrollToPosition(0);
        }
    }

    @com.squareup.otto.Subscribe
    public void onCategoryFilterChanged(CategoryFilterChangedEvent event) {
        // The event's list replaces the current one, though onCreateLoader still replaces it with
        // the stored ids when the preferences hold any.
        filteredCategoryIds = event.getSelectedFilters();
        getLoaderManager().restartLoader(LOADER_ALL_OFFERS, null, this);
        recyclerView.scrollToPosition(0);
    }

    /**
     * Opens the card details screen for a tapped nearest retailer, but only while attached and
     * resumed.
     */
    @Override
    public void onRetailerClick(NearestRetailerAdapter adapter, NearestRetailerAdapter.RetailerViewHolder holder) {
        Activity activity = getActivity();
        if (activity != null && isResumed()) {
            activity.startActivity(CardDetailsActivity.createRetailerCardIntent(activity,
                    holder.retailerId, holder.serverId, holder.logoUrl, holder.retailerName));
        }
    }
}
