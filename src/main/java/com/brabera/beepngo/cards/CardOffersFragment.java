/*
 * Shows one stored card or one retailer, with the retailer's offers, the retailer's other cards,
 * favorite and geofence toggles, custom locations and card images. Mode comes from the arguments:
 * a positive EXTRA_CARD_ID selects card mode, and otherwise the retailer extras are used. All data
 * arrives through loaders. In card mode the card loader fills the card fields, and loadCardDetails
 * then calls setRetailerInfo to start the retailer, offers, saved-offer and custom-location
 * loaders. In retailer mode onCreateView calls setRetailerInfo directly and starts the map loader.
 * onLoadFinished sends each cursor to a bind method by loader id and then recomputes whether the
 * options bar is shown. While resumed, a scroll listener slides that bar in and out, controlled by
 * the paused and optionsVisible flags.
 */
package com.brabera.beepngo.cards;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bridatix.common.android.util.database.CursorUtils;
import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.bridatix.common.android.util.ui.SupportTaskWatcher;
import com.brabera.beepngo.R;
import com.brabera.beepngo.favorites.FavoriteUpdater;
import com.brabera.beepngo.fragments.BaseFragment;
import com.brabera.beepngo.fragments.dialogs.BaseDialogFragment;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.geofence.AddCardGeofenceActivity;
import com.brabera.beepngo.geofence.GeofenceManager;
import com.brabera.beepngo.geofence.LocationServiceConnectionManager;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.offers.DirectLinkType;
import com.brabera.beepngo.offers.OfferActionHandler;
import com.brabera.beepngo.offers.OfferDetailsActivity;
import com.brabera.beepngo.offers.OfferListAdapter;
import com.brabera.beepngo.offers.OffersActivity;
import com.brabera.beepngo.offers.OffersSortOrder;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.BeepNGoProviderContract.CardRetailerView;
import com.brabera.beepngo.provider.BeepNGoProviderContract.CardTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.GeofenceCardRetailerView;
import com.brabera.beepngo.provider.BeepNGoProviderContract.NearestCardRetailerLocationsView;
import com.brabera.beepngo.provider.BeepNGoProviderContract.OfferDetailsView;
import com.brabera.beepngo.provider.BeepNGoProviderContract.OfferListView;
import com.brabera.beepngo.provider.BeepNGoProviderContract.RetailerTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.SavedOfferListView;
import com.brabera.beepngo.settings.GeofenceListActivity;
import com.brabera.beepngo.showatcheckout.ShowAtCheckoutActivity;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.CursorRecyclerAdapter;
import com.brabera.beepngo.utils.PausableCursorLoader;
import com.brabera.beepngo.utils.TimeoutCursorLoader;
import com.brabera.beepngo.utils.countly.OfferBrowsePath;
import com.brabera.beepngo.utils.countly.OfferPathStruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;

public class CardOffersFragment extends BaseFragment implements
    LoaderManager.LoaderCallbacks<Cursor>,
    SupportTaskWatcher,
    BaseDialogFragment.DialogResultListener, OfferListAdapter.ItemViewHolder.OfferActionListener {

    /**
     * Stores only the card id. The retailer fields stay 0 or null until the card loader delivers
     * its row and loadCardDetails fills them in.
     */
    public static CardOffersFragment newInstanceForCard(Context c, long cardId) {
        CardOffersFragment frag = (CardOffersFragment) Fragment.instantiate(c,
                CardOffersFragment.class.getName());
        final Bundle args = new Bundle();
        args.putLong("EXTRA_CARD_ID", cardId);
        frag.setArguments(args);
        return frag;
    }

    /**
     * No EXTRA_CARD_ID is stored, so getCardId returns Bundle.getLong's default of 0. Every
     * retailer getter then reads these extras instead of the fields.
     */
    public static CardOffersFragment newInstanceForRetailer(Context c,
            long retailerId,
            String serverId,
            String retailerIcon,
            String retailerName) {
        CardOffersFragment frag = (CardOffersFragment) Fragment.instantiate(c,
                CardOffersFragment.class.getName());
        final Bundle args = new Bundle();
        args.putLong("EXTRA_RETAILER_ID", retailerId);
        args.putString("EXTRA_RETAILER_SERVER_ID", serverId);
        args.putString("EXTRA_RETAILER_ICON", retailerIcon);
        args.putString("EXTRA_RETAILER_NAME", retailerName);
        frag.setArguments(args);
        return frag;
    }

    private static final Logger logger = LoggerFactory.getLogger(CardOffersFragment.class);
    /**
     * Tag given to the location-services prompt; onDialogResult matches on it to tell this
     * dialog's result from others.
     */
    private static final String PROMPT_ENABLE_LOCATION_SVCS = "com.brabera.beepngo.cards.CardOffersFragment.PROMPT_ENABLE_LOCATION_SVCS";
    private static final int REQ_ADD_FENCE_LINK = 3471;
    /**
     * Loader ids, each dispatched both in onCreateLoader (query) and onLoadFinished (binding); any
     * other id makes onCreateLoader throw.
     */
    private static final int LOADER_ID_SAVED_OFFERS = 1;
    private static final int LOADER_ID_OFFERS = 2;
    private static final int LOADER_ID_RETAILER_CARDS = 3;
    private static final int LOADER_ID_FAVORITE = 4;
    private static final int LOADER_ID_GEOFENCES = 5;
    private static final int LOADER_ID_CARD = 6;
    private static final int LOADER_ID_MAP = 7;
    /**
     * Set only when the cards adapter calls createSavedOffersView, so both are null before that
     * and every use checks for null.
     */
    View savedOffersLayout;
    TextView savedOffersTextView;
    private String notes;
    @Bind(R.id.favorite_layout)
    View mFavoriteLayout;
    @Bind(R.id.favorite_icon)
    View mFavoriteIcon;
    @Bind(R.id.favorite_text_view)
    TextView mFavoriteTextView;
    @Bind(R.id.geo_fence_layout)
    View mGeoFenceLayout;
    @Bind(R.id.geo_fence_icon)
    View mGeoFenceIcon;
    @Bind(R.id.geo_fence_text_view)
    TextView mGeoFenceTextView;
    @Bind(R.id.custom_location_layout)
    View mCustomLocationLayout;
    @Bind(R.id.custom_location_text_view)
    TextView mCustomLocationTextView;
    @Bind(R.id.text_more_options)
    TextView mMoreOptionsTextView;
    @Bind(R.id.card_image_layout)
    LinearLayout mCardImagesLayout;
    @Bind(R.id.card_front_image_view)
    ImageView mCardFrontImageView;
    @Bind(R.id.card_back_image_view)
    ImageView mCardBackImageView;
    @Bind(R.id.notes_linear_layout)
    LinearLayout mNotesLinearLayout;
    @Bind(R.id.notes_textview)
    TextView mNotesTextView;
    @Bind(R.id.card_offers_title_text_view)
    TextView mOffersTitleTextView;

    @Bind(R.id.text_balance)
    TextView mGiftCardBalance;
    @Bind(R.id.balance_layout)
    View mBalanceLayout;

    @Bind(R.id.expiry_linear_layout)
    View mExpiryLinearLayout;
    @Bind(R.id.expiry_text_view)
    TextView mExpiryTextView;
    @Bind(R.id.empty_list)
    View mEmptyOfferListView;

    private View headerView;

    private String cardName;
    private String retailerName;
    private long retailerId;
    private String retailerServerId;
    private String retailerIconUrl;
    private boolean retailerVerified;
    private String cardServerId;

    private boolean canFavorite;
    private boolean isFavorite;
    /**
     * Number of custom-location fences from the geofence count loader. It is null until a row
     * arrives; while null, the custom-location row stays hidden and clicks on it are ignored.
     */
    private Integer customLocationCount;
    private OfferActionHandler offersPresenter;
    /**
     * True between onPause and onResume. While set, the options bar is neither shown nor animated;
     * hideOptionsLayout does nothing and updateOptionsVisibility records the flag without making
     * the bar visible.
     */
    private boolean paused;
    private ScrollVisibilityListener scrollListener;

    private OffersViewHolder offersHolder;
    private OfferListAdapter offersAdapter;

    private ExternalAppsCardAdapter cardsAdapter;
    private View optionsLayout;
    private RecyclerView optionsRecyclerView;
    private Uri mapUri;
    /**
     * Whether the options bar should exist at all, as decided by updateOptionsVisibility.
     * showOptionsLayout checks it before sliding the bar back in.
     */
    private boolean optionsVisible;

    /**
     * Row count of the saved-offers loader. It decides whether the saved-offers tile is shown and
     * clickable, and whether the options bar is needed.
     */
    private int savedOffersCount = 0;

    private long getCardId() {
        return getArguments().getLong("EXTRA_CARD_ID");
    }

    /**
     * In card mode this returns the field set by setRetailerInfo, which is 0 until the card row
     * loads. In retailer mode it returns the argument. The server-id, name and icon getters below
     * follow the same rule.
     */
    private long getRetailerId() {
        return getCardId() > 0
                ? retailerId
                : getArguments().getLong("EXTRA_RETAILER_ID");
    }

    private String getRetailerServerId() {
        return getCardId() > 0
                ? retailerServerId
                : getArguments().getString("EXTRA_RETAILER_SERVER_ID");
    }

    private String getRetailerName() {
        return getCardId() > 0
                ? retailerName
                : getArguments().getString("EXTRA_RETAILER_NAME");
    }

    private String getRetailerIconUrl() {
        return getCardId() > 0
                ? retailerIconUrl
                : getArguments().getString("EXTRA_RETAILER_ICON");
    }

    /**
     * Always the field. In retailer mode setRetailerInfo is passed false, so this is false there.
     */
    private boolean isRetailerVerified() {
        return retailerVerified;
    }

    /**
     * Builds everything the loaders will bind into, before any loader is started: the offers list
     * and adapter, the cards strip, and the header. setRetailerInfo and the loader callbacks use
     * offersHolder, cardsAdapter and the bound header fields, so the order of steps here matters.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_card_offers, container, false);

        offersHolder = new OffersViewHolder(layout);
        // Starts with a null cursor; updateOffersList swaps the real one in when the offers loader
        // finishes.
        offersAdapter = new OfferListAdapter(getContext(), this, null, true, 1);
        // The list's header is the single headerView inflated below, so the card or retailer
        // details scroll together with the offers.
        offersAdapter.setHeaderViewCreator(new CursorRecyclerAdapter.HeaderViewCreator() {
            @Override
            public View createView(LayoutInflater inflater, ViewGroup container) {
                return getHeaderView(inflater, container);
            }
        });

        offersHolder.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        offersHolder.recyclerView.setAdapter(offersAdapter);
        // Slides the options bar away when the user scrolls down and back when they scroll up; see
        // ScrollVisibilityListener.
        scrollListener = new ScrollVisibilityListener(getResources());
        offersHolder.recyclerView.addOnScrollListener(scrollListener);

        // cards of the same retailer
        cardsAdapter = new ExternalAppsCardAdapter(getContext(), true);
        cardsAdapter.setViewType(CardListAdapter.ViewType.HorizontalListView);  // using horizontal layout
        // Gives the cards strip an extra view built by createSavedOffersView; that is the only
        // place savedOffersLayout and savedOffersTextView get assigned.
        cardsAdapter.setFilter(new CursorRecyclerAdapter.HeaderViewCreator() {
            @Override
            public View createView(LayoutInflater inflater, ViewGroup container) {
                return createSavedOffersView(inflater, container);
            }
        });

        // Tapping another card of the retailer launches that card's intent, using a shared-element
        // transition from the tapped view. The transition name comes from the intent.
        cardsAdapter.setListener(new CardListAdapter.ItemViewHolder.ItemClickListener() {
            @Override
            public void onItemClick(View v, long id, Intent intent) {
                final String transitionName = ShowAtCheckoutActivity.getImageTransitionName(intent);
                final ActivityOptionsCompat options =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), v, transitionName);
                ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
            }
        });

        // The bar holding the cards strip; updateOptionsVisibility, showOptionsLayout and
        // hideOptionsLayout all act on it.
        optionsLayout = layout.findViewById(R.id.card_detail_inside_options_layout);

        optionsRecyclerView = ButterKnife.findById(layout, R.id.card_detail_inside_options_recycler_view);
        optionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        optionsRecyclerView.setAdapter(cardsAdapter);

        // All @Bind fields live in this header, so it must be bound before mEmptyOfferListView is
        // used just below and before any loader delivers data.
        headerView = inflater.inflate(R.layout.card_detail_offers_header, container, false);
        ButterKnife.bind(this, headerView);

        // ui when there are no offers in list
        TextView noOffersTextView = ButterKnife.findById(mEmptyOfferListView, R.id.no_offer);
        // The empty-state view is inside the header; updateOffersList shows it only on a retailer
        // page with no offers.
        noOffersTextView.setText(R.string.text_empty_offers_retailer);

        // offers presenter and data load for offers list
        offersPresenter = new OfferActionHandler(getActivity(), this, new OfferPathStruct(OfferBrowsePath.RETAILER_OFFERS), getCardId());
        // The presenter receives the card id, which is 0 in retailer mode, and the offers list it
        // acts on.
        offersPresenter.setRecyclerView(offersHolder.recyclerView);

        if (getCardId() > 0) {
            // Card-based layout
            mGeoFenceLayout.setVisibility(View.VISIBLE);
            // The beam button works only when the host is CardDetailsActivity; with any other host
            // the click does nothing.
            layout.findViewById(R.id.beam_button_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof CardDetailsActivity) {
                        ((CardDetailsActivity) activity).openShowAtCheckout();
                    }
                }
            });
            // Only the card loader starts here; its result starts the retailer loaders and the map
            // loader.
            getLoaderManager().initLoader(LOADER_ID_CARD, null, this);
        } else {
            // Retailer-based layout
            layout.findViewById(R.id.beam_button_layout).setVisibility(View.GONE);
            // Retailer mode already has everything it needs from the arguments, so the retailer
            // loaders can start at once.
            setRetailerInfo(getRetailerId(), getRetailerServerId(), getRetailerIconUrl(), false);
            getLoaderManager().initLoader(LOADER_ID_MAP, null, this);
        }

        // Sets the initial bar state. In card mode the bar is always visible; in retailer mode it
        // is hidden until saved offers or other cards arrive.
        updateOptionsVisibility();

        return layout;
    }

    /**
     * Reverses hideOptionsLayout by animating translationY back to 0. If optionsVisible is false
     * the bar is hidden at once, even while paused.
     */
    private void showOptionsLayout() {
        if (optionsLayout != null) {
            if (optionsVisible) {
                if (!paused) {
                    optionsLayout.setVisibility(View.VISIBLE);
                    optionsLayout.animate()
                            .translationY(0.0f)
                            .setInterpolator(new DecelerateInterpolator(2.0f))
                            .setListener(null);
                }
            } else {
                optionsLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Slides the bar down by its own height and then marks it GONE. It does nothing while paused,
     * when the bar is not visible, or when its height is 0 because it has not been laid out yet.
     */
    private void hideOptionsLayout() {
        if (!paused && optionsLayout != null && optionsLayout.getVisibility() == View.VISIBLE) {
            final int height = optionsLayout.getHeight();
            if (height > 0) {
                optionsLayout.animate()
                        .translationY(height)
                        .setInterpolator(new AccelerateInterpolator(2.0f))
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // Leaves the bar offset by its height, so showOptionsLayout always
                                // animates it back up from below.
                                optionsLayout.setTranslationY(height);
                                optionsLayout.setVisibility(View.GONE);
                            }
                        });
            }
        }
    }

    @OnClick(R.id.favorite_layout)
    public void onClickFavoriteLayout(View v) {
        toggleFavorite();
    }

    @OnClick(R.id.geo_fence_layout)
    public void onClickGeoFence(View v) {
        toggleGeofence();
    }

    @OnClick(R.id.custom_location_layout)
    public void onClickCustomLocation(View v) {
        // Needs both a resumed fragment and a loaded count. A count of 0 opens the add-fence
        // screen for a result; any other count opens the fence list, titled by the retailer name,
        // or the card name when the retailer name is empty.
        if (isResumed() && customLocationCount != null) {
            if (customLocationCount == 0) {
                startActivityForResult(AddCardGeofenceActivity.createIntent(getActivity(), cardServerId, retailerServerId), REQ_ADD_FENCE_LINK);
            } else {
                startActivity(GeofenceListActivity.createIntent(
                        getActivity(),
                        cardServerId,
                        retailerServerId,
                        TextUtils.isEmpty(retailerName) ? cardName : retailerName));
            }
        }
    }

    @OnClick({R.id.card_front_image_view, R.id.card_back_image_view})
    public void onClickImage(View view) {
        // A tap on the back image asks the viewer to open on the back; any other tap opens on the
        // front.
        updateActivityImages(R.id.card_back_image_view == view.getId());
    }

    @OnClick(R.id.button_edit_balance)
    void onEditBalanceClicked(View view) {
        EditGiftCardBalanceDialogFragment fragment = new EditGiftCardBalanceDialogFragment();
        fragment.setCardId(getCardId()).showDialog(getFragmentManager());
    }

    /**
     * Requires a CardDetailsActivity host. Hidden images are passed as null, so the viewer only
     * gets the images that are shown.
     */
    private void updateActivityImages(boolean nextIsBack) {
        CardDetailsActivity activity = (CardDetailsActivity) getActivity();
        activity.openCardImageViewer(
                mCardFrontImageView.getVisibility() == View.VISIBLE ? mCardFrontImageView : null,
                mCardBackImageView.getVisibility() == View.VISIBLE ? mCardBackImageView : null,
                nextIsBack);
    }

    /**
     * The bar is needed in card mode, when there are saved offers, or when the cards adapter has
     * more than one item. Example: a retailer page with 0 saved offers and an adapter count of 1
     * hides the bar.
     */
    private void updateOptionsVisibility() {
        if (getCardId() > 0L || savedOffersCount > 0 || cardsAdapter.getItemCount() > 1) {
            optionsVisible = true;
            if (!paused) {
                // While paused, only the flag is set; onResume's scrollListener.show() makes the
                // bar visible later.
                optionsLayout.setVisibility(View.VISIBLE);
            }
        } else {
            optionsVisible = false;
            optionsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the retailer fields before starting loaders, because onCreateLoader reads them
     * through the getters. initLoader reuses a loader already registered under the same id, so
     * later calls do not re-run these queries.
     */
    public void setRetailerInfo(long id, String serverId, String icon, boolean verified) {
        retailerId = id;
        retailerServerId = serverId;
        retailerIconUrl = icon;
        retailerVerified = verified;

        LoaderManager loader = getLoaderManager();

        // Load the other cards of this retailer
        loader.initLoader(LOADER_ID_RETAILER_CARDS, null, this);
        // Load saved and available offers for this retailer
        loader.initLoader(LOADER_ID_SAVED_OFFERS, null, this);
        // This starts the offers loader; onCreateLoader also hands the same query to the presenter
        // for its details view.
        loader.initLoader(LOADER_ID_OFFERS, null, this);
        // Starts the custom-location count loader once a card server id or retailer id is known.
        loadSavedOffersCount();

        if (getCardId() <= 0) {
            // For a card, the favorite state comes from the card loader
            loader.initLoader(LOADER_ID_FAVORITE, null, this);
        }

        offersHolder.recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the first row of the retailer cursor. Favorite is true when the two flags add up to
     * more than 0; for example, is_favorite 0 plus is_favorite_client_only 1 gives 1, so the store
     * counts as favorite. A null or empty cursor clears both flags, which hides the favorite row.
     */
    private void bindFavoriteState(Cursor c) {
        if (c != null && c.moveToFirst()) {
            this.canFavorite = CursorUtils.getBoolean(c, "can_favorite");
            this.isFavorite = CursorUtils.getInt(c, "is_favorite")
                    + CursorUtils.getInt(c, "is_favorite_client_only") > 0;
            if (getCardId() <= 0) {
                // On a retailer page the geofence state comes from the retailer
                final boolean hasGeofence = CursorUtils.getBoolean(c, "geofence_offers");
                // Only on a retailer page does the retailer row drive the geofence icon; in card
                // mode loadCardDetails uses the card's own geofence flag.
                updateGeofenceView(hasGeofence);
            }
            offersPresenter.path.setRetailerOffers(getRetailerName(), retailerServerId);
        } else {
            this.canFavorite = false;
            this.isFavorite = false;
        }
        updateFavoriteView();
    }

    public void loadSavedOffersCount() {
        if (cardServerId != null || retailerId != 0) {
            getLoaderManager().initLoader(LOADER_ID_GEOFENCES, null, this);
        }
    }

    public void setGiftCardBalance(boolean isGiftCard, String currency, String amount) {
        if (isGiftCard) {
            // When isGiftCard is true, amount must be a decimal string, since Double.valueOf
            // throws on null or text it cannot parse.
            double cardAmt = Double.valueOf(amount);
            mGiftCardBalance.setText(CardUtils.formatPrice(currency, cardAmt));
            mBalanceLayout.setVisibility(View.VISIBLE);
        } else {
            mBalanceLayout.setVisibility(View.GONE);
        }
    }

    public void updateFavoriteView() {
        // The favorite row shows only when the retailer can be favorited and the user has offers.
        // The icon's activated state mirrors isFavorite, and toggleFavorite reads that state back.
        mFavoriteLayout.setVisibility(canFavorite && UserManager.getInstance(getContext()).hasOffers() ? View.VISIBLE : View.GONE);
        final boolean setFavorite = isFavorite;
        String desc = getString(setFavorite ? R.string.remove_favorite_store
                : R.string.add_favorite_store, getRetailerName());
        mFavoriteTextView.setText(desc);
        mFavoriteIcon.setActivated(setFavorite);
    }

    private void updateGeofenceView(boolean hasGeofence) {
        // Without high-accuracy location mode the whole geofence row is hidden. Otherwise the
        // label depends on the page: retailer pages get the nearby-offers wording and card pages
        // get the store-geofence wording.
        if (LocationServiceConnectionManager.isLocationModeHighAccuracy(getActivity())) {
            mGeoFenceLayout.setVisibility(View.VISIBLE);
            mGeoFenceIcon.setActivated(hasGeofence);
            if (getCardId() <= 0) {
                mGeoFenceTextView.setText(R.string.notify_nearby_offers);
            } else {
                mGeoFenceTextView.setText(R.string.add_store_geofence);
            }
        } else {
            mGeoFenceLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the custom front and back image URIs, the notes, and the expiry year (yy) and month
     * (mm). The images section is hidden when both URIs are null.
     */
    public void updateCardDetails(final Uri cardFront, final Uri cardBack, String notes, String yy, String mm) {
        if (cardFront == null && cardBack == null) {
            mMoreOptionsTextView.setVisibility(View.GONE);
            mCardImagesLayout.setVisibility(View.GONE);
        } else {
            // Only when neither the link nor the images are visible yet does this show the "more
            // options" link, whose tap reveals the images. A later reload that finds the images
            // already open leaves them open.
            if (mMoreOptionsTextView.getVisibility() != View.VISIBLE && mCardImagesLayout.getVisibility() != View.VISIBLE) {
                // Not displayed yet: show the "more options" link that reveals the images
                mMoreOptionsTextView.setVisibility(View.VISIBLE);
                mCardImagesLayout.setVisibility(View.GONE);
                mMoreOptionsTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMoreOptionsTextView.setVisibility(View.GONE);
                        mCardImagesLayout.setVisibility(View.VISIBLE);
                    }
                });
            }

            if (cardFront != null) {
                mCardFrontImageView.setVisibility(View.VISIBLE);
                // Picasso fits the image to the view and shows a placeholder until the file loads.
                ImageLoader.getInstance(getContext()).getPicasso()
                        .load(CommonUtils.withFileScheme(cardFront))
                        .fit()
                        .placeholder(R.drawable.default_membership_card)
                        .into(mCardFrontImageView);
            } else {
                mCardFrontImageView.setVisibility(View.GONE);
            }
            if (cardBack != null) {
                mCardBackImageView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance(getContext()).getPicasso()
                        .load(CommonUtils.withFileScheme(cardBack))
                        .fit()
                        .placeholder(R.drawable.default_card_back)
                        .into(mCardBackImageView);
            } else {
                mCardBackImageView.setVisibility(View.GONE);
            }
        }

        this.notes = notes;
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(this.notes)) {
            mNotesLinearLayout.setVisibility(View.VISIBLE);
            mNotesTextView.setText(this.notes);
        } else {
            mNotesLinearLayout.setVisibility(View.GONE);
        }

        // CardUtils writes the expiry text, and the row's visibility then depends on whether
        // anything was written.
        CardUtils.setExpiryText(mExpiryTextView, mm, yy);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(mExpiryTextView.getText())) {
            mExpiryLinearLayout.setVisibility(View.VISIBLE);
        } else {
            mExpiryLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The adapter's header creator ignores the inflater and container and always returns the
     * header built in onCreateView.
     */
    private View getHeaderView(LayoutInflater inflater, ViewGroup container) {
        return headerView;
    }

    private void toggleFavorite() {
        // Optimistic toggle: the new value is the opposite of what the icon shows, and the view
        // updates before the change is stored.
        this.isFavorite = !mFavoriteIcon.isActivated();
        updateFavoriteView();
        mFavoriteIcon.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.bounce));
        // After FavoriteUpdater finishes, the callback reloads the real state. It uses the card
        // loader in card mode and the favorite loader otherwise, and uses restartLoader so the
        // query runs again instead of reusing the old result. It skips the reload once the
        // fragment is detached.
        FavoriteUpdater.setStoreFavorite(getContext(), getRetailerId(), isFavorite, new Runnable() {
            @Override
            public void run() {
                if (isAttached()) { // Check if fragment is still attached to parent
                    final LoaderManager lm = getLoaderManager();
                    if (getCardId() > 0) {
                        lm.restartLoader(LOADER_ID_CARD, null, CardOffersFragment.this);
                    } else {
                        lm.restartLoader(LOADER_ID_FAVORITE, null, CardOffersFragment.this);
                    }
                }
            }
        });
    }

    private void toggleGeofence() {
        if (!isActive()){
            return;
        }

        // Without high-accuracy mode, the user gets an OK/Cancel prompt instead of a toggle;
        // onDialogResult opens location settings on OK.
        if (!LocationServiceConnectionManager.isLocationModeHighAccuracy(getContext())) {
            BasicDialog bd = new BasicDialog();
            bd.setButtonType(BasicDialog.DialogButtonType.OK_CANCEL);
            bd.setTitleAndMessage(0, R.string.enable_location_svcs_prompt);
            bd.showForResult(this, PROMPT_ENABLE_LOCATION_SVCS);
        } else {
            // Ids, the resolver and the application context are read here on the main thread, so
            // the background task does not call back into the fragment.
            final long cardId = getCardId();
            final long retailerId = getRetailerId();
            final boolean enable = !mGeoFenceIcon.isActivated();
            final ContentResolver resolver = getActivity().getContentResolver();
            final Context appContext = getActivity().getApplicationContext();

            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    Boolean result = false;

                    ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                    ContentProviderOperation.Builder op;
                    // On a card page, the card's all-locations geofence flag is set to the new
                    // value.
                    if (cardId > 0) {
                        // Card page: toggle the all-locations geofence of the card
                        op = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(CardTable.CONTENT_URI, cardId));
                        op.withValue("geofence_all_locations", enable ? 1 : 0);
                        ops.add(op.build());
                    }

                    // Enabling on a card page turns on the retailer's offer geofence as well,
                    // while disabling there leaves the retailer flag alone. On a retailer page
                    // (cardId 0) the retailer flag always follows the toggle.
                    if (retailerId > 0) {
                        // Toggle the retailer offers geofence when enabling, or always on a retailer page
                        if (enable || cardId == 0) {
                            op =
                                ContentProviderOperation.newUpdate(ContentUris.withAppendedId(RetailerTable.CONTENT_URI, retailerId));
                            op.withValue("geofence_offers", enable ? 1 : 0);
                            ops.add(op.build());
                        }
                    }

                    try {
                        // Both updates go in one batch. On either exception, result stays false
                        // and the geofence refresh below is skipped.
                        BeepNGoProviderContract.applyBatch(resolver, ops, logger);
                        result = true;
                    } catch (RemoteException e) {
                    } catch (OperationApplicationException e) {
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    refreshGeofences(success);
                }

                protected void refreshGeofences(Boolean success) {
                    if (success) {
                        // Schedule refresh of all geofences
                        GeofenceManager.getInstance(appContext).refresh();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // The icon flips right away, before the background batch finishes.
            mGeoFenceIcon.setActivated(enable);
            mGeoFenceIcon.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.bounce));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (offersPresenter != null) {
            // Cancels any clip still pending in the presenter once the fragment stops.
            offersPresenter.cancelPendingClip();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The bar is hidden before paused is set, because hideOptionsLayout does nothing once
        // paused is true. The step is skipped when the activity is finishing.
        if (!getActivity().isFinishing()) {
            hideOptionsLayout();
        }
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before show(), because showOptionsLayout only animates the bar when not paused;
        // show() also resets the scroll listener's distance.
        paused = false;
        if (scrollListener != null) {
            scrollListener.show();
        }
    }

    private View createSavedOffersView(LayoutInflater inflater, ViewGroup container) {

        View savedOffersView = inflater.inflate(R.layout.layout_card_saved_offers_item, container, false);
        savedOffersLayout = savedOffersView.findViewById(R.id.layout_saved_offers);
        // layout_saved_offers is the same view's own id, so this lookup returns savedOffersLayout
        // itself. A tap opens the offers screen only when there is at least one saved offer.
        savedOffersLayout.findViewById(R.id.layout_saved_offers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (savedOffersCount > 0) {
                    startActivity(OffersActivity.newIntent(
                            getContext(),
                            getRetailerId(),
                            getRetailerName(),
                            getRetailerIconUrl(),
                            getCardId(),
                            isRetailerVerified()));
                }
            }
        });
        savedOffersTextView = butterknife.ButterKnife.findById(savedOffersLayout, R.id.card_saved_offers_text_view);

        updateSavedOffersText();
        // With no saved offers yet the tile starts hidden; a later saved-offers result shows it
        // again through updateSavedOffersText.
        if (savedOffersCount > 0) {
            offersHolder.recyclerView.setVisibility(View.VISIBLE);
        } else {
            savedOffersLayout.setVisibility(View.GONE);
        }

        return savedOffersView;
    }

    private void bindCardList(Cursor c) {
        // After this swap, updateOptionsVisibility in onLoadFinished uses the new adapter count.
        if (c.getCount() > 0) {
            offersHolder.recyclerView.setVisibility(View.VISIBLE);
        }
        cardsAdapter.swapCursor(c);
    }

    private void updateSavedOffersText() {
        if (savedOffersLayout != null) {
            savedOffersLayout.setVisibility(View.VISIBLE);
        }
        if (savedOffersTextView != null) {
            // The count text is only updated once the tile exists; before that the count is
            // applied when createSavedOffersView builds it.
            savedOffersTextView.setText(getString(R.string.text_saved_offer_count, savedOffersCount));
        }
    }

    private void updateOffersList(Cursor c) {
        // Taken before the swap, so the code can tell when the list goes from having offers to
        // having none.
        final boolean hadMultipleOffers = offersAdapter.getItemCount() > 1;
        if (c != null && c.moveToFirst()) {
            // The title uses the first row's retailer_name; an empty cursor keeps the previous
            // title but hides it below.
            String offers = String.format(getString(R.string.text_offers_available), CursorUtils.getString(c, "retailer_name"));
            mOffersTitleTextView.setText(offers);
        }
        offersAdapter.swapCursor(c);

        // An adapter item count above 1 counts as having offers.
        boolean showOffers = offersAdapter.getItemCount() > 1;

        mOffersTitleTextView.setVisibility(showOffers ? View.VISIBLE : View.GONE);
        // With offers the list gets the offers background. Without them, a card page is
        // transparent and a retailer page uses the global background with the empty-state view.
        offersHolder.recyclerView.setBackgroundResource(showOffers ? R.color.offers_fragment_bg :
                getCardId() > 0 ? R.color.transparent : R.color.bg_global);
        mEmptyOfferListView.setVisibility(showOffers || getCardId() > 0 ? View.GONE : View.VISIBLE);

        // When the last offers disappear while the bar is slid away, nothing is left to scroll to
        // bring it back, so it is animated back into place.
        if (!showOffers && hadMultipleOffers && optionsLayout.getVisibility() == View.VISIBLE && optionsLayout.getTranslationY() != 0.0f) {
            optionsLayout.animate()
                    .translationY(0.0f)
                    .setInterpolator(new DecelerateInterpolator(2.0f));
        }
    }

    private void updateCustomLocations(Cursor c) {
        // The count query returns a single row whose first column is the count. Example: 0 shows
        // the add-custom-location label and the click opens the add screen; 3 shows the
        // view-custom-locations label formatted with 3.
        if (c.moveToFirst()) {
            customLocationCount = c.getInt(0);
        } else {
            customLocationCount = null;
        }
        if (customLocationCount != null) {
            mCustomLocationLayout.setVisibility(View.VISIBLE);
            mCustomLocationTextView.setText(getResources().getString(
                    customLocationCount > 0 ? R.string.view_custom_locations : R.string.add_custom_location,
                    customLocationCount));
        } else {
            mCustomLocationLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Figure out what we're loading for
        CursorLoader loader;
        // Holds the sort order. Only the offers and retailer-cards cases fill it; uri, selection
        // and selectionArgs are likewise reused from case to case.
        StringBuilder sb = new StringBuilder();
        switch (loaderId) {
            case LOADER_ID_OFFERS:
                Uri uri = OfferListView.CONTENT_URI;
                final String[] offerListProjection = {
                    "*", "COUNT(DISTINCT retailer_id) AS retailer_count",
                    "COUNT(DISTINCT card_server_id) AS card_count",
                    "GROUP_CONCAT(retailer_name, '' || x'1e') AS retailer_list" // Use a character uncommon in retailer names as a separator!
                };
                String selection = "retailer_id=?";
                // In card mode this is the retailer id set by setRetailerInfo, which runs before
                // these loaders start.
                String[] selectionArgs = {String.valueOf(getRetailerId())};

                // Uses the user's stored sort choice; any value other than the three listed falls
                // back to newest last_update first.
                OffersSortOrder sort = UserManager.getInstance(getContext()).getOffersSortOrder();
                switch (sort) {
                    case SORT_EXPIRATION:
                        // order by offer expiry
                        sb.append("expiry");
                        break;
                    case SORT_SAVINGS:
                        // order as following:
                        // 1. show highest amount of percent saving offers
                        // 2. then by highest amount of fixed money saving offers
                        // 3. finally by lowest amount of cost offer
                        sb.append("CASE WHEN reward_type = 'percentage' THEN reward_value ELSE 0 END DESC, ");
                        // Sorts percentage offers by value, highest first; others count as 0 here
                        // and come after them. Then fixed offers by value, highest first. Last,
                        // cost offers by value, lowest first, with every other offer given 99999
                        // so it sorts after them. Example: 20% before 10% before a 5-unit fixed
                        // offer before a 2-unit one.
                        sb.append("CASE WHEN reward_type = 'fixed' THEN reward_value ELSE 0 END DESC, ");
                        sb.append("CASE WHEN reward_type = 'cost' THEN reward_value ELSE 99999 END");
                        break;
                    case SORT_POPULARITY:
                        // order as following:
                        // 1. show offers with highest up votes
                        // 2. show offers with lowest down votes
                        sb.append("rated_up DESC ");
                        sb.append(", rated_down");
                        break;
                    default:
                        // order by offer last update time latest
                        sb.append("last_update DESC ");
                        break;
                }

                // add linking of offers from the same manufacturer
                sb.append(", manufacturer_name");

                loader = new PausableCursorLoader(getActivity(),
                                        uri, offerListProjection,
                                                selection, selectionArgs, sb.toString());
                ((PausableCursorLoader) loader).setUpdateThrottle(3500L);

                // Offers presenter loader
                uri = OfferDetailsView.CONTENT_URI;
                // The presenter gets the same selection and sort as the list, so the offers in its
                // details view come in the same order.
                offersPresenter.prepareDetails(uri, selection, selectionArgs, sb.toString());
                break;
            case LOADER_ID_SAVED_OFFERS:
                uri = SavedOfferListView.CONTENT_URI;
                final String[] savedOfferLists = {
                    "_id"
                };
                selection = "retailer_id=?";
                selectionArgs = new String[]{String.valueOf(getRetailerId())};
                // Only _id is fetched; onLoadFinished uses the row count as the saved-offer count.
                loader = new PausableCursorLoader(getContext(),
                                        uri, savedOfferLists, selection, selectionArgs, null);
                ((PausableCursorLoader) loader).setUpdateThrottle(3500L);

                break;
            case LOADER_ID_RETAILER_CARDS:
                uri = CardRetailerView.CONTENT_URI;
                // With a retailer server id, lists that retailer's other cards that have a
                // non-empty barcode, leaving out the current card; in retailer mode the excluded
                // id is 0. Without a server id there is no filter.
                if (!TextUtils.isEmpty(getRetailerServerId())) {
                    selection = "retailer_server_id=? AND " +
                        "barcode_data is not null AND " +
                        "barcode_data !=? AND " +
                        "_id !=?";
                    selectionArgs = new String[] {getRetailerServerId(), "", String.valueOf(getCardId())};
                } else {
                    selection = null;
                    selectionArgs = null;
                }
                // Orders by card name, or by retailer name when the card name is null, ignoring
                // case.
                sb.append("COALESCE(card_name,retailer_name) COLLATE NOCASE");
                loader = new TimeoutCursorLoader(getContext(),
                        uri, null, selection, selectionArgs, sb.toString());
                break;
            case LOADER_ID_FAVORITE:
                // One retailer row, carrying the favorite and geofence flags read by
                // bindFavoriteState.
                Uri retailerLoaderId = Uri.withAppendedPath(RetailerTable.CONTENT_URI,
                        String.valueOf(getRetailerId()));

                // We need the updated Favorite status
                loader = new PausableCursorLoader(getContext(),
                        retailerLoaderId, null, null, null, null);
                ((PausableCursorLoader) loader).setUpdateThrottle(3500L);
                break;
            case LOADER_ID_GEOFENCES:
                uri = GeofenceCardRetailerView.CONTENT_URI;
                // Counts fences with no server_id; the code treats these as custom locations, for
                // the card in card mode and for the retailer otherwise.
                String[] projection = {"COUNT(_id) AS _count"};
                if (getCardId() > 0) {
                    // Custom location fences of the card
                    selection = "card_id=? AND server_id IS NULL";
                    selectionArgs = new String[]{Long.toString(getCardId())};
                } else {
                    // Load custom location count for associated retailer
                    selection = "retailer_id=? AND server_id IS NULL";
                    selectionArgs = new String[]{Long.toString(getRetailerId())};
                }
                loader = new PausableCursorLoader(getContext(), uri, projection, selection, selectionArgs, null);
                break;
            case LOADER_ID_CARD:
                uri = ContentUris.withAppendedId(CardRetailerView.CONTENT_URI, getCardId());
                loader = new TimeoutCursorLoader(getContext(),
                        uri, null, null, null, null);
                break;
            case LOADER_ID_MAP:
                uri = NearestCardRetailerLocationsView.CONTENT_URI;
                selectionArgs = new String[] {
                    String.valueOf(getRetailerId()),
                    String.valueOf(getCardId())
                };
                // Matches either id. In retailer mode the card id is 0; in card mode the retailer
                // id was filled by loadCardDetails just before this loader is started.
                selection = "retailer_id=? OR card_id=?";
                loader = new PausableCursorLoader(getContext(), uri, null, selection, selectionArgs, null);
                break;
            default:
                throw new RuntimeException("Invalid loaderId " + loaderId);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor is ignored entirely, including the visibility update.
        if (data != null) {
            switch (loader.getId()) {
                case LOADER_ID_SAVED_OFFERS:
                    savedOffersCount = data.getCount();
                    if (savedOffersCount > 0) {
                        updateSavedOffersText();
                    } else {
                        if (savedOffersLayout != null) {
                            savedOffersLayout.setVisibility(View.GONE);
                        }
                    }
                    break;
                case LOADER_ID_OFFERS:
                    updateOffersList(data);

                    // Pass the updated clipper to offers presenter
                    offersPresenter.setClipper((PausableCursorLoader) loader);
                    // The offers loader is always created as a PausableCursorLoader in
                    // onCreateLoader, so this cast holds.
                    break;
                case LOADER_ID_RETAILER_CARDS:
                    bindCardList(data);
                    break;
                case LOADER_ID_FAVORITE:
                    bindFavoriteState(data);
                    break;
                case LOADER_ID_GEOFENCES:
                    updateCustomLocations(data);
                    break;
                case LOADER_ID_CARD:
                    loadCardDetails(data);
                    // Started only after loadCardDetails has set the retailer id. initLoader
                    // leaves an existing map loader as it is when the card reloads.
                    getLoaderManager().initLoader(LOADER_ID_MAP, null, this);
                    break;
                case LOADER_ID_MAP:
                    updateMapUri(data);
                    break;
            }

            // Each delivered result can change saved offers, card count or mode data, so the bar's
            // visibility is recomputed every time.
            updateOptionsVisibility();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Nothing to do here
    }

    /**
     * Accumulates scroll distance only in the direction that would change the bar. While it is
     * shown only downward scrolls count, and while it is hidden only upward scrolls count.
     */
    class ScrollVisibilityListener extends RecyclerView.OnScrollListener {
        private int scrollDistance = 0;
        private boolean visible = true;
        private final int hideThreshold;
        private final int showThreshold;

        public ScrollVisibilityListener(Resources resources) {
            hideThreshold = resources.getDimensionPixelOffset(R.dimen.scroll_hide_threshhold);
            showThreshold = resources.getDimensionPixelOffset(R.dimen.scroll_show_threshhold);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // The threshold check runs before this event's dy is added, so crossing happens on the
            // next event. Example: with a hide threshold of 50, scrolling down by 30 and then 30
            // gives 60, and the third onScrolled hides the bar.
            if (scrollDistance > hideThreshold && visible) {
                hide();
            } else if (scrollDistance < -showThreshold && !visible) {
                show();
            }

            if (visible && dy > 0 || !visible && dy < 0) {
                scrollDistance += dy;
            }
        }

        /**
         * Both show and hide reset the distance, so the next threshold is measured from the point
         * of the change.
         */
        public void show() {
            showOptionsLayout();
            visible = true;
            scrollDistance = 0;
        }

        public void hide() {
            hideOptionsLayout();
            visible = false;
            scrollDistance = 0;
        }
    }

    static class OffersViewHolder {

        @Bind(R.id.offers_recycler_view)
        RecyclerView recyclerView;

        /**
         * Binds from the fragment's root layout, unlike the fragment's own fields, which are bound
         * from the header.
         */
        OffersViewHolder(View parent) {
            ButterKnife.bind(this, parent);
        }
    }

    @Override
    protected String getAnalyticsName() {
        return null;
    }

    private void updateMapUri(Cursor data) {
        // Casts the host to CardDetailsActivity in both modes, so that host is required for this
        // loader's result.
        final CardDetailsActivity activity = (CardDetailsActivity) getActivity();
        if (data != null && data.moveToFirst()) {
            final String query;

            // Rows without a server_id are queried by coordinates, with the retailer name in
            // parentheses when there is one; otherwise the stored address is used. Example:
            // latitude 1.5, longitude 2.5, retailer "Shop" gives q=1.5,2.5(Shop).
            if (TextUtils.isEmpty(CursorUtils.getString(data, "server_id"))) {
                query = CursorUtils.getDouble(data, "latitude") + "," + CursorUtils.getDouble(data, "longitude")
                        // add location name
                        + (TextUtils.isEmpty(CursorUtils.getString(data, "retailer_name")) ? "" :
                        "(" + CursorUtils.getString(data, "retailer_name") + ")");
            } else {
                query = CursorUtils.getString(data, "address");
            }

            final Uri.Builder b = new Uri.Builder();
            b.scheme("geo");
            b.path("0,0");
            // appendQueryParameter encodes the query text, so commas, spaces and parentheses in it
            // survive in the URI.
            b.appendQueryParameter("q", query);
            mapUri = b.build();
            activity.setMapButtonVisible(true);
        } else {
            mapUri = null;
            // With no matching location, the host hides its map button and getMapUri returns null.
            activity.setMapButtonVisible(false);
        }
    }

    public Uri getMapUri() {
        return mapUri;
    }

    @Override
    public void onOfferClicked(View view) {
        // Each offer view's tag holds its ItemViewHolder. A direct link with a non-empty external
        // URL shows the offer info; any other offer opens the details screen.
        final OfferListAdapter.ItemViewHolder holder = (OfferListAdapter.ItemViewHolder) view.getTag();
        if (holder.directLinkType != DirectLinkType.NULL && !TextUtils.isEmpty(holder.extUrl)) {
            offersPresenter.showOfferInfo(holder);
        } else {
            offersPresenter.openDetails(view, OfferDetailsActivity.OfferLaunchAction.DEFAULT);
        }
    }

    @Override
    public void onSaveClicked(View view) {
        offersPresenter.onOfferClick(view);
    }

    @Override
    public void onSupportTaskFragmentReady(AsyncTaskSupportFragment taskFragment) {
        offersPresenter.onClipFinished(taskFragment);
    }

    @Override
    public void onDialogResult(DialogInterface dialog, int which, String tag, Bundle args) {
        if (PROMPT_ENABLE_LOCATION_SVCS.equals(tag)) {
            // Only the location-services prompt is handled; pressing OK opens the system location
            // settings.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }
    }

    @Override
    public void onDialogDismiss(DialogInterface dialog, String tag, Bundle args) {
        // Nothing to do here
    }

    /**
     * The fields are filled first, because setRetailerInfo's loaders, updateFavoriteView and the
     * custom-location loader read them through the getters. A null or empty cursor changes
     * nothing.
     */
    private void loadCardDetails(Cursor data) {
        if (data != null && data.moveToFirst()) {
            cardName = CardUtils.getCardTitle(data);
            retailerName = CursorUtils.getString(data, "retailer_name");
            canFavorite = CursorUtils.getBoolean(data, "retailer_can_favorite");
            isFavorite = CursorUtils.getInt(data, "retailer_is_favorite")
                + CursorUtils.getInt(data, "retailer_is_favorite_client_only") > 0;
            cardServerId = CursorUtils.getString(data, "server_id");

            final String retailerServerId = CursorUtils.getString(data, "retailer_server_id");
            CardDetailsActivity activity = (CardDetailsActivity) getActivity();
            activity.bindCard(data);

            // Retailer loaders start only when the card has a retailer server id that is not
            // blank; otherwise retailerId stays 0 and the map query matches by card id alone.
            if (org.apache.commons.lang3.StringUtils.isNotBlank(retailerServerId)) {
                // Activate pending retailer loaders...
                setRetailerInfo(CursorUtils.getLong(data, "retailer_id"),
                        retailerServerId,
                        CursorUtils.getString(data, "retailer_logo_url"),
                        CursorUtils.getBoolean(data, "retailer_verified"));
                offersPresenter.path.setRetailerOffers(retailerName, retailerServerId);
            }

            updateFavoriteView();
            updateGeofenceView(CursorUtils.getBoolean(data, "geofence_all_locations"));
            // Runs after cardServerId is set, so the custom-location count can load even when the
            // card has no retailer.
            loadSavedOffersCount();

            // Front and back images are passed only when the card has a custom image on that side;
            // otherwise null hides that image.
            boolean hasCustomFront = CursorUtils.getBooleanOrDefault(data, "has_custom_front_image", false);
            boolean hasCustomBack = CursorUtils.getBooleanOrDefault(data, "has_custom_back_image", false);
            final Uri frontSizedUri = CardImageLoader.getInstance(activity).frontOrBackUri(data, true);
            final Uri backSizedUri = CardImageLoader.getInstance(activity).frontOrBackUri(data, false);

            updateCardDetails(
                    !hasCustomFront ? null : frontSizedUri,
                    !hasCustomBack ? null : backSizedUri,
                    CursorUtils.getString(data, "notes"),
                    CursorUtils.getString(data, "expiry_year"),
                    CursorUtils.getString(data, "expiry_month"));

            setGiftCardBalance(CursorUtils.getBoolean(data, "is_giftcard"),
                    CursorUtils.getString(data, "currency_code"),
                    CursorUtils.getString(data, "amount"));

        }
    }
}
