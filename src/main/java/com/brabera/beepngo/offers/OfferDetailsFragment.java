/*
 * Shows one offer's details read from the local content provider and lets the user save or remove,
 * star, redeem, play its video or open its coupon. An OfferChangeObserver queries the offer row by
 * rowId, bindOfferCursor copies its columns into fields, and bindOfferViews picks the header,
 * image, tutorial, redeem and save controls from those fields. A second loader lists store
 * locations and computes the nearest distance. The visibleToUser and started flags together gate
 * view reporting, marking the offer opened and loading the view-report HTML. Clip and unclip run
 * in task fragments that report back through onSupportTaskFragmentReady, which shows the outcome
 * dialog.
 */
package com.brabera.beepngo.offers;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.maps.model.LatLng;
import com.bridatix.common.android.util.database.CursorUtils;
import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.bridatix.common.android.util.ui.SupportTaskWatcher;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.StreamVideoActivity;
import com.brabera.beepngo.activities.WebViewActivity;
import com.brabera.beepngo.bsa.BsaEvents;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.cards.CardDetailsActivity;
import com.brabera.beepngo.cards.CardUtils;
import com.brabera.beepngo.fragments.BaseFragment;
import com.brabera.beepngo.fragments.MemberOfferClippingAsyncTaskFragment;
import com.brabera.beepngo.fragments.dialogs.BaseDialogFragment;
import com.brabera.beepngo.fragments.dialogs.RoundedProgressDialogFragment;
import com.brabera.beepngo.geofence.GeoUtils;
import com.brabera.beepngo.geofence.LocationServiceConnectionManager;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.main.BackPressHandler;
import com.brabera.beepngo.protocol.Code;
import com.brabera.beepngo.protocol.BraberaServerErrorException;
import com.brabera.beepngo.protocol.OfferData;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.CurrencyHelper;
import com.brabera.beepngo.utils.DialogHelper;
import com.brabera.beepngo.utils.NonMemberOfferClippingAsyncTaskFragment;
import com.brabera.beepngo.utils.UpdateRatingTask;
import com.brabera.beepngo.utils.countly.OfferAnalytics;
import com.brabera.beepngo.utils.countly.OfferPathStruct;
import com.brabera.beepngo.utils.flurry.FlurryHelper;
import com.brabera.beepngo.widgets.OfferCropImageView;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Currency;
import java.util.concurrent.TimeUnit;

/**
 * Serves as loader callbacks for the retailer-location list, as watcher of the clipping task
 * fragments, as dialog listener and as back handler whose handleBackPress always returns false.
 */
public class OfferDetailsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
    SupportTaskWatcher,
    BaseDialogFragment.DialogResultListener,
    BackPressHandler {
    private static final Logger LOG4 = LoggerFactory.getLogger(OfferDetailsFragment.class);
    private static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1L);
    /**
     * Prefixed with the class name so it stays apart from the other keys the caller puts into the
     * same argument bundle.
     */
    private static final String EXTRA_LAYOUT_TYPE = OfferDetailsFragment.class.getName() + "_EXTRA_LAYOUT_TYPE";
    /**
     * Found inside whichever header onCreateView leaves visible, so it points into the portrait,
     * thumbnail or normal header.
     */
    OfferCropImageView mOfferImage;
    private OfferDetailsActivity.OfferLaunchAction mLaunchAction;
    private OfferPathStruct mViewPath;
    private boolean finishOnDismiss;
    private OfferChangeObserver mContentObserver;
    private View mHeaderView;
    private ImageView mGotoCardView;
    @Bind(R.id.text_like_or_unlike)
    TextView mTextLikeOrUnlike;
    @Bind(R.id.text_save_or_remove)
    TextView mTextSaveOrRemove;
    @Bind(R.id.offer_vote_up)
    TextView mTextVoteUp;
    @Bind(R.id.offer_details)
    View mOfferDetailsView;
    @Bind(R.id.show_code_button)
    View mShowCodeButton;
    @Bind(R.id.show_coupon_button)
    View mShowCouponButton;
    @Bind(R.id.button_redeem)
    View mRedeemView;
    @Bind(R.id.label_offer_redeemed)
    View mOfferRedeemedView;
    @Bind(R.id.button_save_or_remove)
    View mSaveOrRemoveView;
    @Bind(R.id.button_play)
    View mPlayButton;
    @Bind(R.id.offer_actions)
    View mOfferActionsLayout;
    @Bind(R.id.details_scroll_view)
    ScrollView mDetailScrollLayout;
    private OfferType offerType;
    /**
     * Set only by bindOfferCursor. onCreateView binds views at once when it is true, which happens
     * when the view is rebuilt after data already arrived.
     */
    private boolean dataLoaded;
    private OfferData.ClipAction clipAction;
    private OfferData.RedeemAction redeemAction;
    private Code code;
    /**
     * Taken from local_user_clipped when that column is not null, otherwise from user_clipped.
     */
    private boolean userClipped;
    private long maxUse;
    /**
     * Both hold the larger of the server and local column values and feed isRedeemed.
     */
    private long userRedeemedTime;
    private long userRedeemed;
    private long expiry;
    private long displayExpiry;
    private int ratedUp;
    private int ratedDown;
    private int myRating;
    private String codeMethod;
    private String offerId;
    private int barcodeCount;
    private String barcodeData;
    private String barcodeType;
    private String offerCode;
    private String hdImageUrl;
    private String imageUrl;
    /**
     * -1 until a cursor is bound, so updatePlayButton and onPlayButtonClicked treat the offer as
     * having no video.
     */
    private long videoId = -1L;
    private String title;
    private String shortDesc;
    private String brandName;
    private String detail;
    private String viewHtml;
    private String couponLink;
    /**
     * HTML last loaded into the report WebView. It is saved with the instance state and cleared
     * when the page is hidden, so showing the page again loads it anew.
     */
    private String loadedViewUrl;
    private long rowId;
    private boolean paused;
    private boolean visibleToUser;
    private boolean started;
    /**
     * True only for a creation without saved state. logOfferViewed clears it, so a view is
     * reported at most once per fragment instance.
     */
    private boolean firstLoad;
    /**
     * Three states: null until the first cursor bind, then is_opened from that bind. Later binds
     * leave it, so the true set by loadOfferOpenedState is kept.
     */
    private Boolean opened;
    private String extUrl;
    /**
     * Distance in meters to the nearest listed store. It is null when there is no known location,
     * no rows or no cursor.
     */
    private Double mStoreDistance = null;
    private int locationCount;
    private long cardLocalId;
    private int retailerCount;
    private String retailerName;
    private String issuerImageUrl;
    private String retailerLogoUrl;
    private long retailerId;
    private long retailerLocationId;
    private Currency currency;
    private float rewardValue;
    private String rewardType;
    /**
     * Created lazily on the first layout of the action bar and removed in onDestroyView.
     */
    private ScrollVisibilityListener mScrollListener = null;
    /**
     * -1 until the host sets it. It survives recreation through the saved state.
     */
    private int mFragmentPosition = -1;
    /**
     * First set from the arguments in onCreateView to pick the header. bindOfferCursor then
     * overwrites it with the offer's layout_type column, and bindOfferViews branches on that
     * value.
     */
    private LayoutType mLayoutType;
    private long redeemTimeThreshold;

    /**
     * Writes the layout type into the caller's bundle itself and then uses that bundle as the
     * arguments. The bundle is expected to carry row_id and may carry EXTRA_L_CARD_LOCAL_ID.
     */
    public static OfferDetailsFragment newInstance(Bundle args, String layoutType) {
        OfferDetailsFragment f = new OfferDetailsFragment();
        args.putString(EXTRA_LAYOUT_TYPE, layoutType);
        f.setArguments(args);
        return f;
    }

    @Override
    protected String getAnalyticsName() {
        return "offer_details";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A restored fragment has already reported its view, so only a fresh creation may report
        // again.
        this.firstLoad = savedInstanceState == null;
        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState.
            this.mFragmentPosition = savedInstanceState
                .getInt("com.brabera.beepngo.offers.OfferDetailsFragment.SAVE_STATE_I_FRAGMENT_POSITION");
            this.loadedViewUrl = savedInstanceState
                .getString("com.brabera.beepngo.offers.OfferDetailsFragment.SAVE_STATE_S_LOADED_VIEW_URL");
        }

        this.dataLoaded = false;
        // Created here but registered only in onActivityCreated. Its Handler is bound to the
        // thread running onCreate, so onChange is delivered on the main thread.
        this.mContentObserver = new OfferChangeObserver();
        // -1 when absent. clipToCard saves straight to this card only when the value is positive,
        // otherwise it opens a card picker.
        this.cardLocalId = getArguments().getLong("EXTRA_L_CARD_LOCAL_ID", -1L);
        // Bundle.getLong yields 0 when row_id is missing, and logOfferViewed then skips reporting
        // because it requires a positive id.
        this.rowId = getArguments().getLong("row_id");
    }

    public int getFragmentPosition() {
        return this.mFragmentPosition;
    }

    public void setFragmentPosition(int position) {
        this.mFragmentPosition = position;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Register listener for data changes
        this.mContentObserver.register();

        // locationCount is positive only if this instance already bound a cursor, for example when
        // the view is rebuilt. Restarting the loader refills the store list in the new view.
        if (this.locationCount > 0) {
            getLoaderManager().restartLoader(R.id.loader_retailer_location, null, this);
        }
        // May be null when the launching intent carries no path. It is passed on to analytics and
        // the redeem and clip screens.
        this.mViewPath = getActivity().getIntent().getParcelableExtra("EXTRA_OFFER_VIEW_PATH");
        // Assumes the host is an AppCompatActivity with a support action bar. A null bar would
        // throw here.
        ActionBar bar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowCustomEnabled(false);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);

        // Runs the first query even though the observer is still paused. mHasChange stays true
        // until a query completes.
        this.mContentObserver.reloadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offer_details, container, false);
        ButterKnife.bind(this, view);
        // Waits for the first layout of the action bar before attaching the scroll listener. The
        // layout listener then removes itself, so it runs once per view.
        this.mOfferActionsLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // Guards against a second scroll listener when one already exists.
                if (OfferDetailsFragment.this.mScrollListener == null) {
                    OfferDetailsFragment.this.mScrollListener = new ScrollVisibilityListener(v.getContext());
                    OfferDetailsFragment.this.mDetailScrollLayout.getViewTreeObserver()
                        .addOnScrollChangedListener(OfferDetailsFragment.this.mScrollListener);
                }
                OfferDetailsFragment.this.mOfferActionsLayout.removeOnLayoutChangeListener(this);
            }
        });
        this.mLaunchAction = (OfferDetailsActivity.OfferLaunchAction)getArguments()
            .getSerializable("EXTRA_LAUNCH_ACTIONS");
        // The layout type from the arguments decides which of the three headers stays visible.
        // PORTRAIT and THUMBNAIL take the goto-card button from their own header. Any other result
        // uses the normal header and the button inside offer_header_top.
        this.mLayoutType = LayoutType.fromProtocolValue(getArguments().getString(EXTRA_LAYOUT_TYPE));
        if (this.mLayoutType == LayoutType.PORTRAIT) {
            view.findViewById(R.id.offer_details_header_normal).setVisibility(View.GONE);
            view.findViewById(R.id.offer_details_header_thumbnail).setVisibility(View.GONE);
            view.findViewById(R.id.offer_header_top).setVisibility(View.GONE);
            this.mHeaderView = view.findViewById(R.id.offer_details_header_portrait);
            this.mGotoCardView = (ImageView)view.findViewById(R.id.offer_details_header_portrait)
                .findViewById(R.id.button_goto_card);
        } else if (this.mLayoutType == LayoutType.THUMBNAIL) {
            view.findViewById(R.id.offer_details_header_normal).setVisibility(View.GONE);
            view.findViewById(R.id.offer_details_header_portrait).setVisibility(View.GONE);
            view.findViewById(R.id.offer_header_top).setVisibility(View.GONE);
            this.mHeaderView = view.findViewById(R.id.offer_details_header_thumbnail);
            this.mGotoCardView = (ImageView)view.findViewById(R.id.offer_details_header_thumbnail)
                .findViewById(R.id.button_goto_card);
        } else {
            view.findViewById(R.id.offer_details_header_thumbnail).setVisibility(View.GONE);
            view.findViewById(R.id.offer_details_header_portrait).setVisibility(View.GONE);
            view.findViewById(R.id.offer_header_top).setVisibility(View.VISIBLE);
            this.mHeaderView = view.findViewById(R.id.offer_details_header_normal);
            this.mGotoCardView = (ImageView)view.findViewById(R.id.offer_header_top)
                .findViewById(R.id.button_goto_card);
        }
        // The tag holds the card id string that loadCardImage sets. A missing or empty tag makes
        // the click do nothing. A non-numeric tag would make parseLong throw.
        this.mGotoCardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String cardId = (String)OfferDetailsFragment.this.mGotoCardView.getTag();
                if (!TextUtils.isEmpty(cardId)) {
                    startActivity(CardDetailsActivity.createCardIntent(OfferDetailsFragment.this.getActivity(),
                        Long.parseLong(cardId), false, null));
                }
            }
        });
        this.mHeaderView.setVisibility(View.VISIBLE);
        this.mOfferImage = (OfferCropImageView)this.mHeaderView.findViewById(R.id.image_offer_details);

        // When the view is rebuilt after data arrived, it is bound now rather than waiting for the
        // next query.
        if (this.dataLoaded) {
            bindOfferViews(view);
        }

        // Gives the offer image the shared-element name passed by the caller, so the activity
        // transition can match it.
        final String transitionName = getArguments().getString(OfferDetailsActivity.imageTransitionNameExtra);
        if (StringUtils.isNotEmpty(transitionName)) {
            ViewCompat.setTransitionName(this.mOfferImage, transitionName);
        }

        // Only from API 19 upward is the spacer view resized to the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setStatusBarHeight(view.findViewById(R.id.status_bar_view));
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // The listener is attached to the old view's tree observer, so it is removed there.
        // Nulling it lets the layout listener in the next onCreateView create a fresh one.
        if (this.mScrollListener != null && this.mDetailScrollLayout != null) {
            this.mDetailScrollLayout.getViewTreeObserver().removeOnScrollChangedListener(this.mScrollListener);
            this.mScrollListener = null;
        }

        super.onDestroyView();
    }

    private void setStatusBarHeight(final View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = CommonUtils.getStatusBarHeight(getActivity());
        view.setLayoutParams(params);
    }

    /**
     * Pops one back stack entry if any exists, shows a progress dialog and starts the member
     * clipping task tagged ASYNC_TASK_CLIP. onSupportTaskFragmentReady later dismisses the
     * progress fragment and reports the result.
     */
    public void saveMemberOffer(long offerId, long cardId) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
        DialogHelper.showProgressDialog(fragmentManager,
            R.string.text_save2card_progress_msg);

        MemberOfferClippingAsyncTaskFragment f = new MemberOfferClippingAsyncTaskFragment();
        f.setArguments(MemberOfferClippingAsyncTaskFragment.newClipArguments(offerId, cardId));
        f.show(this, "ASYNC_TASK_CLIP");
    }

    /**
     * Open-loop offers show a progress dialog and use the member clipping task with no card. Every
     * other type uses the non-member task without a progress dialog. Both are tagged
     * ASYNC_TASK_CLIP and watched by this fragment.
     */
    public void saveOffer(OfferType type, long offerId) {
        boolean isOpenLoop = (type == OfferType.OPENLOOP);
        AsyncTaskSupportFragment taskFragment;
        Bundle args;
        if (isOpenLoop) {
            DialogHelper.showProgressDialog(getFragmentManager(),
                R.string.text_save_openloop_progress_msg);
            args = MemberOfferClippingAsyncTaskFragment.newClipArguments(offerId);
            taskFragment = new MemberOfferClippingAsyncTaskFragment();
        } else {
            args = NonMemberOfferClippingAsyncTaskFragment.createArgs(offerId, true);
            taskFragment = new NonMemberOfferClippingAsyncTaskFragment();
        }
        taskFragment.setArguments(args);
        taskFragment.show(getFragmentManager(), this, /*this is the watcher*/"ASYNC_TASK_CLIP");
    }

    /**
     * With a card id from the arguments the offer is saved straight to that card. Otherwise
     * ClipToCardActivity is opened with the offer type and view path.
     */
    private void clipToCard(long offerId) {
        if (this.cardLocalId > 0L) {
            saveMemberOffer(offerId, this.cardLocalId);
        } else {
            Intent intent = ClipToCardActivity
                .createIntent(getActivity(), offerId, this.offerType, this.mViewPath);

            startActivity(intent);
        }
    }

    /**
     * Mirrors saveOffer with unclip arguments and the ASYNC_TASK_UNCLIP tag. Only the open-loop
     * branch shows a progress dialog.
     */
    private void unclipOffer(OfferType offerType, long offerId) {
        boolean isOpenLoop = (offerType == OfferType.OPENLOOP);
        AsyncTaskSupportFragment taskFragment;
        Bundle args;
        if (isOpenLoop) {
            DialogHelper.showProgressDialog(getFragmentManager(),
                R.string.text_unclip_openloop_progress_msg);
            args = MemberOfferClippingAsyncTaskFragment.newUnclipArguments(offerId);
            taskFragment = new MemberOfferClippingAsyncTaskFragment();
        } else {
            args = NonMemberOfferClippingAsyncTaskFragment.createArgs(offerId, false);
            taskFragment = new NonMemberOfferClippingAsyncTaskFragment();
        }
        taskFragment.setArguments(args);
        taskFragment.show(getFragmentManager(), this, "ASYNC_TASK_UNCLIP");
    }

    /**
     * Used for member offers, which always get a progress dialog before the unclip task starts.
     */
    private void unclipMemberOffer(long offerId) {
        DialogHelper.showProgressDialog(getFragmentManager(),
            R.string.text_unclip_progress_msg);

        MemberOfferClippingAsyncTaskFragment f = new MemberOfferClippingAsyncTaskFragment();
        f.setArguments(MemberOfferClippingAsyncTaskFragment.newUnclipArguments(offerId));
        f.show(this, "ASYNC_TASK_UNCLIP");
    }

    /**
     * Called by the host and acts only on a change. Becoming visible while started runs
     * refreshOfferState. Becoming hidden pauses the observer so changes are only flagged, and
     * clears loadedViewUrl so the next showing loads the report HTML again.
     */
    public void setVisibleToUser(boolean isVisibleToUser) {
        if (this.visibleToUser != isVisibleToUser) {
            this.visibleToUser = isVisibleToUser;
            if (this.started && isVisibleToUser) {
                refreshOfferState();
            }

            if (!isVisibleToUser && this.mContentObserver != null) {
                this.mContentObserver.pause();
            }

            if (!this.visibleToUser) {
                this.loadedViewUrl = null;
            }
        }
    }

    /**
     * Resumes the observer, which reloads if a change came in while paused, and loads the view
     * html. If the cursor has not been bound yet, opened is still null and view reporting waits
     * until the cursor is loaded.
     */
    private void refreshOfferState() {
        // The cast assumes the host is an OfferDetailsActivity.
        OfferDetailsActivity activity = (OfferDetailsActivity)getActivity();
        activity.resumeEnterTransition();

        this.mContentObserver.resume();
        loadWebView();

        if (this.opened != null) {
            logOfferViewed();
            if (!this.opened) {
                loadOfferOpenedState();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set before the visibility check because refreshOfferState and loadWebView both require
        // started.
        this.started = true;
        if (this.visibleToUser) {
            refreshOfferState();
        }
    }

    @Override
    public void onStop() {
        this.started = false;
        // While stopped, content changes are only flagged. The next resume reloads them once.
        this.mContentObserver.pause();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // onDestroy follows onStop, so the observer is already paused when it is unregistered.
        // Nulling it makes setVisibleToUser skip the pause afterwards.
        this.mContentObserver.unregister();
        this.mContentObserver = null;
        super.onDestroy();
    }

    private void logOfferViewed() {
        // Reports only once per fresh creation and only with a valid row id. It also starts
        // GetOfferDetailsService for the same row.
        if (this.firstLoad && this.rowId > 0) {
            this.firstLoad = false;

            OfferAnalytics offerAnalytics = OfferAnalytics.getInstance(getActivity());
            offerAnalytics.reportOfferView(this.rowId, this.mViewPath);
            GetOfferDetailsService.start(getActivity(), this.rowId, false);
        }
    }

    private void loadOfferOpenedState() {
        // opened is set to true before the background update, so a later refresh does not start a
        // second task.
        this.opened = true;
        MarkOpenedTask task = new MarkOpenedTask(getActivity().getContentResolver());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.rowId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so BSA events reach this fragment only while it
        // is resumed.
        BusProvider.getInstance().register(this);

        this.paused = false;

        // paused is cleared first because show() hides the bar instead of animating it while
        // paused.
        if (this.mScrollListener != null) {
            this.mScrollListener.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);

        // hide() runs before paused is set, so its paused guard still allows the animation. While
        // the activity is finishing, the bar is left as it is.
        if (!getActivity().isFinishing()) {
            if (this.mScrollListener != null) {
                this.mScrollListener.hide();
            }
        }
        this.paused = true;
    }

    private void updatePlayButton() {
        // Null before onCreateView binds the views.
        if (mPlayButton != null) {
            mPlayButton.setVisibility(this.videoId > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        if (id == R.id.loader_retailer_location) {
            Uri uri = ContentUris.withAppendedId(BeepNGoProviderContract.OfferRetailerLocationView.CONTENT_URI,
                this.rowId);
            cursorLoader = new CursorLoader(getActivity(), uri, null,
                "retailer_location_id IS NOT NULL",
                null, "retailer_name, distance_meters_squared");
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == R.id.loader_retailer_location) {
            Double smallestDistance = null;
            if (cursor != null) {
                // The label is singular for exactly one row, for example a single store gives
                // text_store_location.
                OfferDetailsDecorator.bindStoreLocations(getActivity(),
                    (LinearLayout)getView().findViewById(R.id.store_locations),
                    getString(cursor.getCount() == 1 ? R.string.text_store_location : R.string.text_store_locations),
                    cursor
                );

                Location latestLocation = LocationServiceConnectionManager.getInstance(getActivity())
                    .getLastKnownLocation();
                // Takes the minimum over all rows, measured with a scale built from the current
                // latitude. For example, distances of 850, 300 and 1200 m give 300.
                if (latestLocation != null && cursor.moveToFirst()) {
                    GeoUtils.GeoScale scale = GeoUtils.createScale(latestLocation.getLatitude());
                    LatLng currentPos = new LatLng(latestLocation.getLatitude(), latestLocation.getLongitude());
                    double smallestVal = Double.MAX_VALUE;
                    int latIndex = cursor.getColumnIndexOrThrow("retailer_location_latitude");
                    int lngIndex = cursor.getColumnIndexOrThrow("retailer_location_longitude");
                    do {
                        LatLng latLng = new LatLng(cursor.getDouble(latIndex), cursor.getDouble(lngIndex));
                        final double distance = GeoUtils.distanceMeters(scale, currentPos, latLng);
                        smallestVal = Math.min(smallestVal, distance);
                    } while (cursor.moveToNext());
                    smallestDistance = smallestVal;
                }
            }
            // Stays null when the cursor is null or there is no last known location.
            this.mStoreDistance = smallestDistance;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null clears mStoreDistance and skips rebinding the store list.
        onLoadFinished(loader, null);
    }

    /**
     * Expects the cursor already moved to the offer's row, as reloadData does with moveToFirst. It
     * only fills fields, and views are bound separately.
     */
    private void bindOfferCursor(Cursor c) {
        this.code = OfferCursorReader.buildCode(c);
        this.redeemAction = OfferCursorReader.buildRedeemAction(c, this.code);
        this.clipAction = OfferCursorReader.buildClipAction(c);
        this.retailerName = CursorUtils.getString(c, "retailer_name");
        this.retailerCount = CursorUtils.getInt(c, "retailer_count");
        this.videoId = CursorUtils.getLong(c, "video_id");

        this.offerId = CursorUtils.getString(c, "offer_id");
        // Brand comes from manufacturer_name, or brand_name when that is blank. If it is still
        // empty and exactly one retailer exists, the retailer name is used. For example, blank
        // names with retailer_count 1 give retailerName.
        this.brandName = StringUtils.defaultIfBlank(
            CursorUtils.getString(c, "manufacturer_name"),
            CursorUtils.getString(c, "brand_name"));
        if (StringUtils.isEmpty(this.brandName)) {
            if (this.retailerCount == 1) {
                this.brandName = this.retailerName;
            }
        }

        this.offerType = OfferType.fromProtocolValue(CursorUtils.getString(c, "offer_type"));
        // Overrides the layout type from the arguments. The headers hidden in onCreateView keep
        // that earlier choice, but image and decorator branches use this value.
        this.mLayoutType = LayoutType.fromProtocolValue(CursorUtils.getString(c, "layout_type"));
        // The local value wins whenever its column is not null, otherwise the server value is
        // used.
        this.userClipped = (CursorUtils.isNull(c, "local_user_clipped")) ?
            CursorUtils.getBoolean(c, "user_clipped") :
            CursorUtils.getBoolean(c, "local_user_clipped");
        // For LOCAL offers offerCode keeps its previous value, null on the first bind.
        if (this.offerType != OfferType.LOCAL) {
            this.offerCode = CursorUtils.getString(c, "offer_code");
        }
        this.barcodeCount = CursorUtils.getInt(c, "retailer_location_barcode_count");
        this.codeMethod = CursorUtils.getString(c, "code_method");
        this.locationCount = CursorUtils.getInt(c, "location_count");
        this.retailerLocationId = CursorUtils.getLong(c, "retailer_location_id");
        this.retailerId = CursorUtils.getLong(c, "retailer_id");
        this.currency = CurrencyHelper.getCurrencyOrDefault(CursorUtils.getString(c, "currency_code"));
        this.rewardType = CursorUtils.getString(c, "reward_type");
        this.rewardValue = CursorUtils.getFloat(c, "reward_value");

        // With at least one retailer-location barcode, that barcode is used, otherwise the
        // offer-level barcode.
        if (this.barcodeCount >= 1) {
            this.barcodeData = CursorUtils.getString(c, "retailer_location_offer_barcode_data");
            this.barcodeType = CursorUtils.getString(c, "retailer_location_offer_barcode_type");
        } else {
            this.barcodeType = CursorUtils.getString(c, "barcode_type");
            this.barcodeData = CursorUtils.getString(c, "barcode_data");
        }
        this.maxUse = CursorUtils.getLong(c, "max_use");
        this.expiry = CursorUtils.getLong(c, "expiry");
        this.displayExpiry = CursorUtils.getLong(c, "display_expiry");
        // Takes the larger of server and local values. For example, a server time of 0 and a local
        // time of 1500 give 1500.
        long last_redeem = Math.max(
            CursorUtils.getLong(c, "user_redeemed_time"),
            CursorUtils.getLong(c, "local_user_redeemed_time"));
        this.userRedeemedTime = last_redeem;
        this.userRedeemed = Math.max(
            CursorUtils.getLong(c, "user_redeemed"),
            CursorUtils.getLong(c, "local_user_redeemed"));
        this.redeemTimeThreshold = CursorUtils.getLong(c, "redeem_time_threshold");

        this.hdImageUrl = CursorUtils.getString(c, "hd_image_url");
        this.imageUrl = CursorUtils.getString(c, "image_url");

        this.ratedUp = CursorUtils.getInt(c, "rated_up");
        this.ratedDown = CursorUtils.getInt(c, "rated_down");
        // local_rating, when not null, overrides my_rating.
        if (!CursorUtils.isNull(c, "local_rating")) {
            this.myRating = CursorUtils.getInt(c, "local_rating");
        } else {
            this.myRating = CursorUtils.getInt(c, "my_rating");
        }

        this.title = CursorUtils.getString(c, "title");
        this.shortDesc = CursorUtils.getString(c, "short_desc");
        this.detail = CursorUtils.getString(c, "detail");
        this.viewHtml = CursorUtils.getString(c, "view_html");
        this.couponLink = CursorUtils.getString(c, "coupon_link");
        this.extUrl = CursorUtils.getString(c, "ext_url");
        this.issuerImageUrl = CursorUtils.getString(c, "issuer_image_url");
        this.retailerLogoUrl = CursorUtils.getString(c, "retailer_logo_url");
        // Read only on the first bind, so a later reload cannot reset a true set locally.
        if (this.opened == null) {
            this.opened = CursorUtils.getInt(c, "is_opened") != 0;
        }
        this.dataLoaded = true;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Must use the keys read back in onCreate.
        outState.putInt("com.brabera.beepngo.offers.OfferDetailsFragment.SAVE_STATE_I_FRAGMENT_POSITION",
            this.mFragmentPosition);
        outState.putString("com.brabera.beepngo.offers.OfferDetailsFragment.SAVE_STATE_S_LOADED_VIEW_URL",
            this.loadedViewUrl);
    }

    /**
     * Runs from the observer's query callback on the main thread. bindOfferViews skips binding
     * while getView() is null. initLoader reuses an existing loader on later reloads. opened is
     * non-null here because bindOfferCursor has just set it.
     */
    public void onOfferCursorLoaded(Cursor cursor) {
        bindOfferCursor(cursor);
        bindOfferViews(getView());
        updatePlayButton();
        if (this.locationCount > 0 && isAdded()) {
            getLoaderManager().initLoader(R.id.loader_retailer_location, null, this);
        }
        if (this.visibleToUser && this.started) {
            logOfferViewed();
            if (!this.opened) {
                loadOfferOpenedState();
            }
        }
    }

    private void bindOfferViews(View view) {
        if (view != null) {
            LOG4.trace("{} - {} ({})", this.brandName, this.title, this.offerType.toString());

            this.mOfferImage.setIsCropCenterAligned(true);

            // Offer Image
            String offerImage;
            // THUMBNAIL prefers image_url and the other layouts prefer hd_image_url, each falling
            // back to the other.
            if (this.mLayoutType == LayoutType.THUMBNAIL) {
                offerImage = StringUtils.defaultIfBlank(this.imageUrl, this.hdImageUrl);
            } else {
                offerImage = StringUtils.defaultIfBlank(this.hdImageUrl, this.imageUrl);
            }
            // Picasso rejects an empty path string but accepts null, so a blank URL becomes null.
            if (StringUtils.isBlank(offerImage)) {
                offerImage = null;
            }
            // A target height of 0 lets Picasso keep the aspect ratio while scaling to the screen
            // width.
            ImageLoader.getInstance(getActivity()).getPicasso().load(offerImage)
                .resize(getResources().getDisplayMetrics().widthPixels, 0).into(this.mOfferImage);

            // Like or unlike button (in sticky bottom)
            String voteUpString = OfferUtils.formatStarCount(view.getContext(), this.ratedUp);
            this.mTextVoteUp.setText(voteUpString);

            String formattedExpiryString = OfferUtils.getOfferStatusText(view.getContext(),
                this.offerType, this.expiry, this.displayExpiry, this.userClipped, isRedeemed());
            final View expirationLayout = view.findViewById(R.id.offer_expiration);
            expirationLayout.setBackgroundResource(R.color.white);
            // The expiration row is shown only when the status text is not blank.
            expirationLayout.setVisibility(StringUtils.isBlank(formattedExpiryString) ?
                View.GONE : View.VISIBLE);

            // Offer Icons
            OfferDetailsDecorator.bindOfferTypeIcon(
                view.findViewById(R.id.layout_offer_icons),
                getOfferIconRes(this.offerType),
                getOfferTypeLabel(this.offerType),
                this.myRating > 0,
                this.userClipped
            );

            // Tutorial
            View tutorialView = view.findViewById(R.id.offer_tutorial);
            TextView tutorialTitleView = (TextView)tutorialView.findViewById(R.id.offer_tutorial_title);
            TextView tutorialTextView = (TextView)tutorialView.findViewById(R.id.offer_tutorial_text);

            // Priority order: member, then open loop, then an unredeemed offer whose maxUse is 1;
            // otherwise the tutorial is hidden.
            if (this.offerType == OfferType.MEMBER) {
                // Card offers
                tutorialView.setVisibility(View.VISIBLE);
                tutorialTitleView.setText(R.string.text_save_to_card_offer);
                tutorialTextView.setText(R.string.text_save_to_card_description);
            } else if (this.offerType == OfferType.OPENLOOP) {
                // Open Loop Offers
                tutorialView.setVisibility(View.VISIBLE);
                tutorialTitleView.setText(R.string.text_type_mmc);
                tutorialTextView.setText(R.string.text_mmc_description);
            } else if (!isRedeemed() && this.maxUse == 1) {
                // One Time Use offer
                tutorialView.setVisibility(View.VISIBLE);
                tutorialTitleView.setText(R.string.text_one_time_offer);
                tutorialTextView.setText(R.string.text_one_time_use_description);
            } else {
                tutorialView.setVisibility(View.GONE);
            }


            // Bind online offer codes
            OfferDetailsDecorator.bindOnlineCode(view.findViewById(R.id.label_copy_code), this.redeemAction, this.code);

            // The portrait and thumbnail branches differ only in which header holds the brand
            // image. The normal layout binds the brand name into the top header and uses a
            // single-feature banner.
            if (this.mLayoutType == LayoutType.PORTRAIT) {
                // Bind brand image
                OfferDetailsDecorator.bindBrandImage(
                    view.findViewById(R.id.offer_details_header_portrait),
                    this.offerType, this.issuerImageUrl, this.retailerLogoUrl);

                // Bind offer features (title/value bar)
                OfferDetailsDecorator.bindOfferFeatures(
                    mHeaderView.findViewById(R.id.text_offer_title),
                    mHeaderView.findViewById(R.id.offer_banner),
                    this.title,
                    this.brandName,
                    this.currency,
                    this.rewardType,
                    this.rewardValue
                );
            } else if (this.mLayoutType == LayoutType.THUMBNAIL) {
                // Bind brand image
                OfferDetailsDecorator.bindBrandImage(
                    view.findViewById(R.id.offer_details_header_thumbnail),
                    this.offerType, this.issuerImageUrl, this.retailerLogoUrl);

                // Bind offer features (title/value bar)
                OfferDetailsDecorator.bindOfferFeatures(
                    mHeaderView.findViewById(R.id.text_offer_title),
                    mHeaderView.findViewById(R.id.offer_banner),
                    this.title,
                    this.brandName,
                    this.currency,
                    this.rewardType,
                    this.rewardValue
                );
            } else {
                // Bind brand image and title
                OfferDetailsDecorator.bindBrandImageAndFrom(
                    view.findViewById(R.id.offer_header_top),
                    this.offerType, this.issuerImageUrl, this.retailerLogoUrl, this.brandName);

                // Bind offer features (value bar)
                OfferDetailsDecorator.bindSingleOfferFeatures(
                    mHeaderView.findViewById(R.id.offer_banner),
                    this.title,
                    this.currency,
                    this.rewardType,
                    this.rewardValue
                );
            }


            // Bind expiration label
            OfferDetailsDecorator.bindValueText(
                view.findViewById(R.id.offer_header), formattedExpiryString,
                OfferUtils.hasExpiryText(view.getContext(), this.expiry), isRedeemed());

            // Bind sticky bottom save/remove
            ImageView saveOrRemoveIcon = (ImageView)mSaveOrRemoveView.findViewById(R.id.image_save_or_remove);
            // Shows the save-to-card icon when the clip action is saveToCard, otherwise the plain
            // save icon.
            saveOrRemoveIcon.setImageResource(clipAction.equals(OfferData.ClipAction.saveToCard) ?
                R.drawable.btn_save_to_card : R.drawable.btn_save);

            // A redeemed offer only shows the redeemed label here; updateSaveOrRemoveState later
            // hides the redeem view. With action none, a clipped member offer loads its clipped
            // card image, and any other offer hides the redeem view. A must-clip offer that is not
            // clipped hides it. The rest show the redeem button text.
            if (isRedeemed()) {
                this.mOfferRedeemedView.setVisibility(View.VISIBLE);
            } else if (redeemAction.getAction().equals(OfferData.RedeemAction.Action.none)) {
                if (this.offerType == OfferType.MEMBER && this.userClipped ) {
                    this.mRedeemView.setVisibility(View.VISIBLE);
                    this.mRedeemView.findViewById(R.id.text_redeem_button).setVisibility(View.GONE);
                    this.mRedeemView.findViewById(R.id.text_redeem).setVisibility(View.VISIBLE);
                    // loadRedeemCardImage hides the redeem view until its query finds the clipped
                    // card.
                    loadRedeemCardImage();
                } else {
                    this.mRedeemView.setVisibility(View.GONE);
                    loadCardImage();
                }
            } else if (this.redeemAction.isMustClip() && !this.userClipped) {
                this.mRedeemView.setVisibility(View.GONE);
            } else {
                this.mRedeemView.setVisibility(View.VISIBLE);
                this.mRedeemView.findViewById(R.id.image_redeem).setVisibility(View.GONE);
                this.mRedeemView.findViewById(R.id.text_redeem_button).setVisibility(View.VISIBLE);
                this.mRedeemView.findViewById(R.id.text_redeem).setVisibility(View.GONE);
                loadCardImage();
            }


            // A coupon link replaces the details section with the show-coupon button.
            if (StringUtils.isBlank(this.couponLink)) {
                this.mOfferDetailsView.setVisibility(View.VISIBLE);


                String headerText;
                String dataText;
                // Blank detail gives title over shortDesc. Blank shortDesc gives title over
                // detail. When both are present, shortDesc is the header over detail.
                if (StringUtils.isBlank(this.detail)) {
                    headerText = this.title;
                    dataText = this.shortDesc;
                } else if (StringUtils.isBlank(this.shortDesc)) {
                    headerText = this.title;
                    dataText = this.detail;
                } else {
                    headerText = this.shortDesc;
                    dataText = this.detail;
                }
                OfferDetailsDecorator.bindLabeledHtml(
                    this.mOfferDetailsView,
                    getString(R.string.text_offer_details),
                    headerText,
                    dataText);
            } else {
                this.mOfferDetailsView.setVisibility(View.GONE);
                this.mShowCouponButton.setVisibility(View.VISIBLE);
            }

            // Load view webview
            loadWebView();
            updateSaveOrRemoveState(view);

            // Store locations
            view.findViewById(R.id.store_locations).setVisibility(this.locationCount > 0 ? View.VISIBLE : View.GONE);

            // Redeemable at
            loadRedeemableAt(view);
        }
    }

    /**
     * A null type falls back to the store icon, as OPENLOOP and LOCAL do.
     */
    private int getOfferIconRes(OfferType type) {
        int iconRes;
        if (type == null) {
            iconRes = R.drawable.store_thin;
        } else {
            switch (type) {
                case ONLINE:
                    iconRes = R.drawable.online_thin;
                    break;
                case MEMBER:
                    iconRes = R.drawable.save2card_thin;
                    break;
                case OPENLOOP:
                case LOCAL:
                default:
                    iconRes = R.drawable.store_thin;
                    break;
            }
        }
        return iconRes;
    }

    /**
     * A null type yields an empty label instead of calling getString.
     */
    private String getOfferTypeLabel(OfferType type) {
        String offerLabel;
        if (type == null) {
            offerLabel = "";
        } else {
            switch (type) {
                case ONLINE:
                    offerLabel = getString(R.string.text_label_offer_type_online);
                    break;
                case MEMBER:
                    offerLabel = getString(R.string.text_label_offer_type_save2card);
                    break;
                case OPENLOOP:
                    offerLabel = getString(R.string.text_label_offer_type_mmc);
                    break;
                case LOCAL:
                default:
                    offerLabel = getString(R.string.text_label_offer_type_instore);
            }
        }
        return offerLabel;
    }

    /**
     * Loads only when the page is visible and started and the HTML is non-blank and differs from
     * the last load. Recording loadedViewUrl first means a reload with the same HTML is skipped.
     */
    private void loadWebView() {
        if (this.visibleToUser && this.started) {
            if (StringUtils.isNotBlank(this.viewHtml) && !StringUtils
                .equals(this.loadedViewUrl, this.viewHtml)) {
                this.loadedViewUrl = this.viewHtml;

                LOG4.trace("Loading View/Click Url into WebView:{}", this.viewHtml);
                WebView webView = (WebView)getView().findViewById(R.id.offer_view_report_web_view);
                CommonUtils.loadHtml(webView, this.viewHtml, "OfferDetails");
            }
        }
    }

    /**
     * Queries the cards linked to this offer's row id, sorted by localized retailer name, and uses
     * only the first row. The card image is resized to the icon size with the goto-card
     * placeholder. The card id goes into the tag for the click handler.
     */
    private void loadCardImage() {
        String[] selectionArgs = {Long.toString(this.rowId)};
        final Context context = this.mGotoCardView.getContext();
        new AsyncQueryHandler(getActivity().getContentResolver()) {

            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String cardId = CursorUtils.getString(cursor, "card_id");
                        Uri cardBackgroundUri = CardUtils.chooseFrontImageUriFromString(
                            context,
                            CursorUtils.getInt(cursor, "card_type"),
                            CursorUtils.getBoolean(cursor, "has_custom_front_image"),
                            CursorUtils.getString(cursor, "card_image_url"),
                            CursorUtils.getString(cursor, "retailer_card_image_url"),
                            CursorUtils.getString(cursor, "retailer_gift_card_image_url")
                        );
                        ImageLoader.getInstance(context).getPicasso().load(
                            CommonUtils.withFileScheme(cardBackgroundUri))
                            .resize(context.getResources().getDimensionPixelSize(R.dimen.card_image_icon_width),
                                context.getResources().getDimensionPixelSize(R.dimen.card_image_icon_height))
                            .placeholder(R.drawable.icn_goto_card)
                            .into(OfferDetailsFragment.this.mGotoCardView);
                        OfferDetailsFragment.this.mGotoCardView.setTag(cardId);
                        // The button is made visible only for a non-empty card id and is never
                        // hidden here.
                        if (!TextUtils.isEmpty(cardId)) {
                            OfferDetailsFragment.this.mGotoCardView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Closed whether or not a row was found.
                    cursor.close();
                }
            }
        }.startQuery(0, this.mGotoCardView, BeepNGoProviderContract.OfferRetailerCardsView.CONTENT_URI, null,
            "offer_id=? AND card_id IS NOT NULL",
            selectionArgs, "retailer_name COLLATE LOCALIZED");
    }

    private void loadRedeemCardImage() {

        // This condition holds only for a member offer the user has clipped. The redeem view stays
        // hidden unless the query finds a clipped card id for the offer_id string.
        if (this.offerType == OfferType.MEMBER && (
            this.offerType != OfferType.MEMBER || this.userClipped)) {
            this.mRedeemView.setVisibility(View.GONE);
            String[] selectionArgs = {this.offerId};
            new AsyncQueryHandler(getActivity().getContentResolver()) {

                @Override
                protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            Long clippedCardId = CursorUtils.getLong(cursor, "user_clipped_card_id");
                            if (clippedCardId != null) {
                                String cardImageUrl = CursorUtils.getString(cursor, "card_image_url");
                                ImageLoader.getInstance(OfferDetailsFragment.this.mRedeemView.getContext()).getPicasso()
                                    .load(cardImageUrl)
                                    .resize(getResources()
                                            .getDimensionPixelSize(R.dimen.redeem_card_image_icon_width),
                                        getResources()
                                            .getDimensionPixelSize(R.dimen.redeem_card_image_icon_height))
                                    .into((ImageView)OfferDetailsFragment.this.mRedeemView.findViewById(R.id.image_redeem));
                                // onRedeemButtonClicked reads this tag to open the clipped card.
                                OfferDetailsFragment.this.mRedeemView.setTag(clippedCardId);
                                OfferDetailsFragment.this.mRedeemView.setVisibility(View.VISIBLE);
                                OfferDetailsFragment.this.mRedeemView.findViewById(R.id.image_redeem)
                                    .setVisibility(View.VISIBLE);
                                OfferDetailsFragment.this.mRedeemView.findViewById(R.id.text_redeem_button)
                                    .setVisibility(View.GONE);
                                OfferDetailsFragment.this.mRedeemView.findViewById(R.id.text_redeem)
                                    .setVisibility(View.VISIBLE);
                                // The redeem button now leads to the card, so the separate
                                // goto-card button is hidden.
                                OfferDetailsFragment.this.mGotoCardView.setVisibility(View.GONE);
                            }
                        }
                        cursor.close();
                    }
                }
            }.startQuery(0, null, BeepNGoProviderContract.OfferClippedCardRetailerView.CONTENT_URI, null,
                "offer_id=?", selectionArgs,
                null);
        }
    }

    /**
     * Only member and open-loop offers list retailers. The root view goes in as the query cookie,
     * and the section is shown at once while its text fills in when the query completes.
     */
    private void loadRedeemableAt(final View view) {
        if (OfferType.MEMBER == this.offerType || OfferType.OPENLOOP == this.offerType) {
            String[] selectionArgs = {Long.toString(this.rowId)};
            new AsyncQueryHandler(getActivity().getContentResolver()) {

                @Override
                protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            if (cookie instanceof View) {
                                View rootView = (View)cookie;
                                StringBuilder sb = new StringBuilder();
                                do {
                                    sb.append(CursorUtils.getString(cursor, "retailer_name"));
                                    // Newlines go only between names. For example, rows A and B
                                    // give "A\nB".
                                    if (!cursor.isLast()) {
                                        sb.append("\n");
                                    }
                                } while (cursor.moveToNext());
                                if (StringUtils.isNotBlank(sb)) {
                                    View redeemableAtView = rootView.findViewById(R.id.offer_redeemable_at);
                                    OfferDetailsDecorator.bindLabeledText(redeemableAtView, rootView
                                        .getContext()
                                        .getString(R.string.text_offer_redeemable_at), sb.toString());
                                    ((TextView)redeemableAtView.findViewById(R.id.text_label))
                                        .setSingleLine(false);
                                    ((TextView)redeemableAtView.findViewById(R.id.text_label)).setAllCaps(true);
                                }
                            }

                        }
                        cursor.close();
                    }
                }
            }.startQuery(0, view, BeepNGoProviderContract.OfferRetailerCardsView.CONTENT_URI, null,
                "offer_id=?", selectionArgs,
                "retailer_name COLLATE LOCALIZED");
            view.findViewById(R.id.offer_redeemable_at).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.offer_redeemable_at).setVisibility(View.GONE);
        }
    }

    private void updateSaveOrRemoveState(View view) {
        // A redeemed offer shows neither the save nor the redeem control, and the labels are left
        // unchanged.
        if (isRedeemed()) {
            mSaveOrRemoveView.setVisibility(View.GONE);
            mRedeemView.setVisibility(View.GONE);
        } else {
            if (OfferType.MEMBER == this.offerType) {

                if (this.userClipped) {
                    this.mTextSaveOrRemove.setText(R.string.text_remove_from_card_lower);
                } else {
                    this.mTextSaveOrRemove.setText(R.string.text_save_to_card_lower);
                }
            } else if (isSavedOffer() && OfferType.VOUCHER != this.offerType) {
                if (this.userClipped) {
                    this.mTextSaveOrRemove.setText(R.string.text_remove_lower);
                } else {
                    this.mTextSaveOrRemove.setText(R.string.text_save_lower);
                }
            } else if (OfferType.OPENLOOP == this.offerType && !this.userClipped) {
                this.mTextSaveOrRemove.setText(R.string.text_save);
            } else {
                if (this.userClipped) {
                    this.mTextSaveOrRemove.setText(R.string.text_remove_lower);
                } else {
                    this.mTextSaveOrRemove.setText(R.string.text_save_lower);
                }
            }

            // Uses unstar once the user has rated above 0, otherwise star.
            this.mTextLikeOrUnlike.setText(this.myRating > 0 ? R.string.text_unstar :
                R.string.text_star);
        }

    }

    @OnClick(R.id.button_redeem)
    public void onRedeemButtonClicked() {
        // A clipped member offer opens its clipped card. A null tag, before loadRedeemCardImage
        // finishes, makes the click do nothing.
        if (this.offerType == OfferType.MEMBER && this.userClipped) {
            Long cardId = (Long)mRedeemView.getTag();
            if (cardId != null) {
                startActivity(CardDetailsActivity.createCardIntent(getActivity(), cardId, false, null));
            }
        } else {
            startRedeemActivity();
        }
    }

    @OnClick(R.id.show_coupon_button)
    public void showCouponButton() {
        startActivity(WebViewActivity.createIntent(
            getActivity(), this.couponLink, getString(R.string.show_coupon), null));
    }

    @OnClick(R.id.button_like)
    public void voteUp() {
        // Toggles between 1 and 0, so a rating of 1 becomes 0. myRating is not changed here; the
        // new value arrives with the next cursor bind.
        int rating = (this.myRating > 0) ? 0 : 1;

        new UpdateRatingTask(getActivity(), this.rowId, rating)
            .execute((Void)null);
    }

    @OnClick(R.id.button_save_or_remove)
    public void onSaveOrRemoveClicked() {
        // Routes by member type and clipped state to four actions, each passing rowId as the offer
        // id.
        if (this.offerType == OfferType.MEMBER) {
            if (this.userClipped) {
                unclipMemberOffer(this.rowId);
            } else {
                clipToCard(this.rowId);
            }
        } else {
            if (this.userClipped) {
                unclipOffer(this.offerType, this.rowId);
            } else {
                saveOffer(this.offerType, this.rowId);
            }
        }
    }

    @OnClick(R.id.button_play)
    public void onPlayButtonClicked() {
        // Opens the video and reports it only when a positive video id was bound.
        if (this.videoId > 0L) {
            FragmentActivity activity = getActivity();
            Intent intent = StreamVideoActivity.createIntent(activity, this.videoId);
            startActivity(intent);

            FlurryHelper.getInstance(activity).reportVideoView(this.rowId, this.videoId);
        }
    }

    private void startRedeemActivity() {
        Intent intent = RedeemOfferActivity
            .createIntent(getActivity(), this.rowId, this.mViewPath, null, false);
        startActivity(intent);
    }

    public void onClipStateChanged(boolean clipApplied) {}

    @Override
    public void onDialogResult(DialogInterface dialog, int which, String tag, Bundle data) {
        // Nothing to do
    }

    @Override
    public void onDialogDismiss(DialogInterface dialog, String tag, Bundle data) {
        if (this.finishOnDismiss) {
            getActivity().finish();
        }
    }

    @Subscribe
    public void onHasInitializedBsaChangedEvent(BsaEvents.BsaInitializedEvent event) {
        updateSaveOrRemoveState(getView());
    }

    private boolean isSavedOffer() {
        // Whether an offer code can be fetched, given the type, code method, offer code and
        // barcode data.
        return OfferUtils.canFetchOfferCode(this.offerType, this.codeMethod, this.offerCode, this.barcodeData);
    }

    private boolean isRedeemed() {
        // Uses the max-use count, redeemed count, last redeemed time and time threshold taken from
        // the cursor.
        return OfferUtils.isLimitReached(
            this.maxUse,
            this.userRedeemed,
            this.userRedeemedTime,
            this.redeemTimeThreshold
        );
    }

    @Override
    public boolean handleBackPress() {
        return false;
    }

    @Override
    public void onSupportTaskFragmentReady(final AsyncTaskSupportFragment task) {
        if (task instanceof MemberOfferClippingAsyncTaskFragment) {
            MemberOfferClippingAsyncTaskFragment f = (MemberOfferClippingAsyncTaskFragment)task;

            // A null result means the task has not finished, so the task and the progress dialog
            // stay as they are.
            Boolean result = f.getClipResult();
            boolean isClip = f.isClipRequest();
            String cardName = f.getCardName();
            if (result != null && isActive()) {
                Fragment progressFragment = getFragmentManager()
                    .findFragmentByTag("progress_dialog");
                if (progressFragment instanceof RoundedProgressDialogFragment) {
                    ((RoundedProgressDialogFragment)progressFragment)
                        .dismiss();
                }

                task.remove(getFragmentManager());

                String dialogTag;
                int messageResId;
                // True for a failed clip or a successful unclip. For example, an unclip request
                // with result true gives true.
                boolean clipChanged = (isClip != result);
                boolean isOpenLoop = (this.offerType == OfferType.OPENLOOP);
                if (result) {
                    if (isClip) {
                        dialogTag = "offer_saved_success_dialog";
                        String confirmationMessage = f.getConfirmationMessage();
                        if (TextUtils.isEmpty(confirmationMessage)) {
                            if (isOpenLoop) {
                                messageResId = R.string.text_offer_saved_success;
                            } else {
                                messageResId = R.string.text_save_save_to_card_offer;
                            }
                        } else {
                            // A server confirmation text replaces the card name and is passed as
                            // the argument of the param_fmt format.
                            messageResId = R.string.param_fmt;
                            cardName = confirmationMessage;
                        }
                    } else {
                        dialogTag = "offer_removed_success_dialog";
                        if (isOpenLoop) {
                            messageResId = R.string.text_offer_removed_success;
                        } else {
                            messageResId = R.string.text_remove_save_to_card_offer;
                        }
                    }

                    if (isOpenLoop && TextUtils.isEmpty(cardName)) {
                        // it could be possible to have empty card name in case of openloop offer
                        DialogHelper.showAddCardSuccessDialog(getFragmentManager(), dialogTag, messageResId);
                    } else {
                        DialogHelper.showAddCardSuccessDialog(getFragmentManager(), dialogTag, messageResId, cardName);
                    }
                } else {
                    // Uses the server's error text when present, otherwise a generic clip or
                    // unclip message for the offer type.
                    BraberaServerErrorException ex = f.getServerError();
                    String errorMessage = null;
                    if (ex != null && !TextUtils.isEmpty(ex.errorMessage)) {
                        errorMessage = ex.errorMessage;
                    }
                    if (errorMessage == null) {
                        errorMessage = OfferUtils.getClipMessage(
                            getActivity(), isClip, this.offerType);
                    }
                    DialogHelper.showSaveToCardFailedDialog(getFragmentManager(), errorMessage);
                }

                if (clipChanged) {
                    onClipStateChanged(true);
                }
            }
        } else if (task instanceof NonMemberOfferClippingAsyncTaskFragment) {
            NonMemberOfferClippingAsyncTaskFragment f = (NonMemberOfferClippingAsyncTaskFragment)task;
            Boolean result = f.getClipResult();
            // Non-member tasks show no progress dialog, so none is dismissed. Once a result
            // exists, the task is removed. On success a saved or removed dialog is shown according
            // to the request type; otherwise the failed dialog is shown.
            if (result != null) {
                int messageId;
                String dialogTag;
                task.remove(getFragmentManager());
                if (f.isClip()) {
                    messageId = R.string.text_offer_saved_success;
                    dialogTag = "offer_saved_success_dialog";
                } else {
                    messageId = R.string.text_offer_removed_success;
                    dialogTag = "offer_removed_success_dialog";
                }
                if (result) {
                    DialogHelper.showAddCardSuccessDialog(getFragmentManager(), dialogTag, messageId);
                } else {
                    DialogHelper.showSaveToCardFailedDialog(getFragmentManager(),
                        OfferUtils.getClipMessage(getActivity(), f.isClip(), this.offerType));
                }
            }
        }
    }

    /**
     * Hides the bottom action bar when one scroll event moves down by more than the hide
     * threshold. It shows the bar at the top of the scroll, or when one event moves up by more than
     * the show threshold while hidden. Example: with a hide threshold of 24 px, scrolling from 100 to 130
     * gives a deltaY of 30 and hides the bar.
     */
    private class ScrollVisibilityListener implements ViewTreeObserver.OnScrollChangedListener {

        private final int mHideThreshold;
        private final int mShowThreshold;
        private boolean mVisible = true;
        private int mLastScrollY = 0;

        public ScrollVisibilityListener(Context context) {
            this.mHideThreshold = context.getResources()
                .getDimensionPixelOffset(R.dimen.scroll_hide_threshhold);
            this.mShowThreshold = context.getResources()
                .getDimensionPixelOffset(R.dimen.scroll_show_threshhold);
        }

        @Override
        public void onScrollChanged() {
            // deltaY is taken before the last position is updated, so positive values mean the
            // content scrolled down since the previous event.
            int deltaY = OfferDetailsFragment.this.mDetailScrollLayout.getScrollY() - this.mLastScrollY;
            this.mLastScrollY = OfferDetailsFragment.this.mDetailScrollLayout.getScrollY();

            if (deltaY > this.mHideThreshold && this.mVisible) {
                hide();
            } else if (OfferDetailsFragment.this.mDetailScrollLayout.getScrollY() == 0
                || (deltaY < -this.mShowThreshold && !this.mVisible)) {
                show();
            }
        }

        public void hide() {
            // Animate action buttons
            if (!OfferDetailsFragment.this.paused
                && OfferDetailsFragment.this.mOfferActionsLayout.getVisibility() == View.VISIBLE) {
                // Before layout the height is 0, so no animation runs, but the bar is still marked
                // hidden.
                final int height = OfferDetailsFragment.this.mOfferActionsLayout.getHeight();
                if (height > 0) {
                    OfferDetailsFragment.this.mOfferActionsLayout.animate().translationY(height)
                        .setInterpolator(new AccelerateInterpolator(2)).withEndAction(new Runnable() {

                        @Override
                        public void run() {
                            // The end action fixes the final offset and sets GONE, so the hidden
                            // bar takes no space.
                            OfferDetailsFragment.this.mOfferActionsLayout.setTranslationY(height);
                            OfferDetailsFragment.this.mOfferActionsLayout.setVisibility(View.GONE);
                        }
                    });
                }
            }

            this.mVisible = false;
        }

        public void show() {
            if (!OfferDetailsFragment.this.paused) {
                OfferDetailsFragment.this.mOfferActionsLayout.setVisibility(View.VISIBLE);
                OfferDetailsFragment.this.mOfferActionsLayout.animate().translationY(0)
                    .setInterpolator(new DecelerateInterpolator(2));
            } else {
                // While paused the bar is set GONE without animation, yet mVisible still becomes
                // true.
                OfferDetailsFragment.this.mOfferActionsLayout.setVisibility(View.GONE);
            }

            this.mVisible = true;
        }
    }

    /**
     * Reloads the offer row on content changes. While paused it only records that a change came
     * in, and resume performs one reload. mHasChange starts true so the first resume reloads.
     */
    private class OfferChangeObserver extends ContentObserver {

        private boolean mPaused;
        private boolean mHasChange = true;
        private Context mContext;

        public OfferChangeObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (this.mPaused) {
                this.mHasChange = true;
                LOG4.debug("MyContentLoader::onChange Received change noti, but paused. Uri:{}", uri);
            } else {
                reloadData();
            }
        }

        public void register() {
            // The application context avoids holding the activity. Descendant URIs are observed as
            // well.
            this.mContext = OfferDetailsFragment.this.getActivity().getApplicationContext();
            this.mContext.getContentResolver().registerContentObserver(
                BeepNGoProviderContract.AllOfferDetailsView.CONTENT_URI, true, this);

            // Starts paused; onStart and setVisibleToUser resume it through refreshOfferState.
            this.mPaused = true;
        }

        public void unregister() {
            this.mContext.getContentResolver().unregisterContentObserver(this);
            this.mContext = null;
        }

        public void pause() {
            if (!this.mPaused) {
                this.mPaused = true;
                LOG4.debug("MyContentLoader::onStop");
            }

        }

        /**
         * Reloads only if a change arrived, or no query has completed yet, while paused.
         */
        public void resume() {
            if (this.mPaused) {
                LOG4.debug("MyContentLoader::onStart unpausing. mHasChange:{}", this.mHasChange);
                this.mPaused = false;
                if (this.mHasChange) {
                    reloadData();
                }
            }
        }

        public void reloadData() {
            // Does nothing before register or after unregister.
            if (this.mContext != null) {
                // Load Data async
                AsyncQueryHandler asyncQuery = new AsyncQueryHandler(this.mContext.getContentResolver()) {

                    @Override
                    protected void onQueryComplete(int token, Object cookie, Cursor c) {
                        // Cleared once any query completes, even one with no row, so resume does
                        // not repeat it without a new change.
                        OfferChangeObserver.this.mHasChange = false;
                        if (c != null) {
                            // An empty result leaves the previously bound data in place.
                            if (c.moveToFirst()) {
                                onOfferCursorLoaded(c);
                            }
                            c.close();
                        }
                    }
                };

                Uri uri = ContentUris
                    .withAppendedId(BeepNGoProviderContract.AllOfferDetailsView.CONTENT_URI,
                        OfferDetailsFragment.this.rowId);
                LOG4.debug("reloading data for offer uri: {}", uri);
                asyncQuery.startQuery(0, null, uri, null, null, null, null);
            }
        }
    }

    /**
     * Static, so the background update holds only the resolver and not the fragment.
     */
    private static class MarkOpenedTask extends AsyncTask<Long, Object, Integer> {

        private final ContentResolver mResolver;

        public MarkOpenedTask(ContentResolver resolver) {
            this.mResolver = resolver;
        }

        @Override
        protected Integer doInBackground(Long... params) {
            int result = 0;
            // Writes is_opened = 1 on the offer table row for the first id and returns the number
            // of rows changed, or 0 without an id.
            if (params.length >= 1) {
                ContentValues values = new ContentValues();
                values.put("is_opened", 1);
                Uri uri = ContentUris
                    .withAppendedId(
                        BeepNGoProviderContract.OfferTable.CONTENT_URI,
                        params[0]);
                result = this.mResolver.update(uri, values, null, null);
            }
            return result;
        }

    }
}
