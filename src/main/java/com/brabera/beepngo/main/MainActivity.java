/*
 * Hosts the main screen: it swaps the cards and offers tab fragments in the content container and
 * routes launch intents, drawer choices and sub-activity results to them. onCreate restores saved
 * flags and starts syncs when a user id exists. On a fresh start it handles the launch intent;
 * after recreation it restores the current fragment. Launch actions that open another activity
 * park it in delayedStartIntent, which starts after the passcode result, or right away when no
 * passcode prompt is shown. Tab changes go through switchTab, which can detour through the
 * demographics form, whose result onResumeFragments replays. Bus events arrive only between
 * onResumeFragments and onPause.
 */
package com.brabera.beepngo.main;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bridatix.common.android.util.prefs.PersistedPreference;
import com.brabera.barcodeService.client.BarcodeServiceException;
import com.brabera.barcodeService.service.BraberaErrorCode;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.activities.PasscodeActivity;
import com.brabera.beepngo.activities.WebViewActivity;
import com.brabera.beepngo.beaming.BeamingServiceManager;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.campaigntracking.CampaignTrackingInformerService;
import com.brabera.beepngo.cards.CardListFragment;
import com.brabera.beepngo.favorites.FavoritesActivity;
import com.brabera.beepngo.fragments.BaseFragment;
import com.brabera.beepngo.fragments.CardFlipPreDrawListener;
import com.brabera.beepngo.fragments.dialogs.BeamingServiceInstallDialog;
import com.brabera.beepngo.fragments.dialogs.ImportLegacyCardsDialogFragment;
import com.brabera.beepngo.fragments.dialogs.InvalidCardsDetectedDialogFragment;
import com.brabera.beepngo.history.HistoryActivity;
import com.brabera.beepngo.http.sync.BraberaSyncService;
import com.brabera.beepngo.http.sync.SyncManager;
import com.brabera.beepngo.login.DemographicsFormActivity;
import com.brabera.beepngo.login.LoginPrefs;
import com.brabera.beepngo.login.SignInActivity;
import com.brabera.beepngo.login.SignInService;
import com.brabera.beepngo.main.NavigationDrawerFragment.DrawerMenuItem;
import com.brabera.beepngo.offers.DirectLinkType;
import com.brabera.beepngo.offers.MySavedCouponsActivity;
import com.brabera.beepngo.offers.OfferDetailsActivity;
import com.brabera.beepngo.offers.OfferUtils;
import com.brabera.beepngo.offers.OffersTabFragment;
import com.brabera.beepngo.settings.SettingsActivity;
import com.brabera.beepngo.sync.FavoritesSyncService;
import com.brabera.beepngo.sync.OfferVotingSyncService;
import com.brabera.beepngo.sync.OfflineOfferClippingSyncService;
import com.brabera.beepngo.tutorial.TutorialManager;
import com.brabera.beepngo.update.UpdateDialog;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.GooglePlayClientHelper;
import com.brabera.beepngo.utils.HelpshiftManager;
import com.brabera.beepngo.utils.LegacyCardImporter;
import com.brabera.beepngo.utils.countly.OfferPathStruct;
import com.brabera.beepngo.utils.flurry.FlurryHelper;
import com.squareup.otto.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Receives the invalid-cards dialog result through onResult, and drawer selections and profile
 * updates through the drawer callbacks.
 */
public class MainActivity extends MaterialDesignToolbarActivity implements
        InvalidCardsDetectedDialogFragment.ResultListener, NavigationDrawerFragment.NavigationDrawerCallbacks {
    private static final Logger logger = LoggerFactory.getLogger(MainActivity.class);

    /**
     * Values are matched by exact constant name against the launchActionExtra string or, when that
     * extra is absent, against the intent action. handleLaunchAction falls back to the cards tab
     * on a name it does not know.
     */
    public enum LaunchAction {
        CARDS,
        OFFERS,
        SIGN_IN,
        OFFER_DETAIL,
        FAVORITES_TAB,
        CARD_DETAIL,
        CARD_SAVED_OFFERS,
        CARD_OFFERS,
        RETAILER_DETAIL,
        LAUNCH_OFFER_EXT_URL,
        DIRECT_LINK,
        MANUFACTURERS_COUPONS
    }

    /**
     * Keys are the class name plus a suffix with no separator, for example
     * "com.brabera.beepngo.main.MainActivityEXTRA_LAUNCH_ACTION".
     */
    public static final String launchActionExtra = MainActivity.class.getName() + "EXTRA_LAUNCH_ACTION";
    /**
     * Read as a long. Its presence alone makes the offers launch force a fresh fragment, since
     * hasExtra is checked before the default of 0L could be used.
     */
    public static final String launchCategoryIdExtra = MainActivity.class.getName() + "EXTRA_LAUNCH_CATEGORY_ID";
    /**
     * Read as an int and passed on as ARG_TAB_POSITION. Like the category id, its presence forces
     * a fresh offers fragment.
     */
    public static final String launchOfferTabExtra = MainActivity.class.getName() + "EXTRA_LAUNCH_OFFER_TAB";
    public static final String launchOfferIdExtra = MainActivity.class.getName() + "EXTRA_LAUNCH_OFFER_ID";
    public static final String launchOfferViewPathExtra = MainActivity.class.getName() + "EXTRA_LAUNCH_OFFER_VIEW_PATH";
    /**
     * Holds a nested Intent that is started later only if ownActivityIntent accepts it.
     */
    public static final String launchCardDetailIntentExtra = MainActivity.class.getName() + "EXTRA_LAUNCH_CARD_DETAIL_ACTIIVTY_INTENT";
    /**
     * Holds a HashMap of string event parameters. handleLaunchAction adds the hour of day under
     * time and logs the map as notification_clicked.
     */
    public static final String launchFlurryMapExtra = MainActivity.class.getName() + "EXTRA_LAUNCH_FLURRY_MAP";
    public static final String launchOfferDirectLinkTypeExtra = MainActivity.class.getName() + "EXTRA_LAUNCH_OFFER_DIRECT_LINK_TYPE";
    public static final String launchOfferExtUrlExtra = MainActivity.class.getName() + "EXTRA_LAUNCH_OFFER_EXT_URL";
    public static final String launchOfferTitleExtra = MainActivity.class.getName() + "EXTRA_LAUNCH_OFFER_TITLE";
    public static final String launchDirectLinkUrlExtra = MainActivity.class.getName() + "EXTRA_LAUNCH_DIRECT_LINK_URL";
    public static final String launchDirectLinkExternalExtra = MainActivity.class.getName() + "EXTRA_LAUNCH_DIRECT_LINK_IS_EXTERNAL";
    public static final String launchDirectLinkTitleExtra = MainActivity.class.getName() + "EXTRA_LAUNCH_DIRECT_LINK_TITLE";
    private static final String tabToActivateKey = MainActivity.class.getName() + "_tabToActivate";
    private static final String lastLoadedFavoritesTagKey = MainActivity.class.getName() + "_LAST_LOADED_FAVORITES_TAG";

    private String lastFavoritesTag = null;  // favorites tag that was last loaded

    private LoginPrefs signInState;
    private UserManager userState;

    /**
     * On a CARDS launch, a true value is removed from the intent as soon as it is read, so the FAB
     * menu argument is applied once per intent.
     */
    public static final String showFabMenuExtra = MainActivity.class.getName() + "EXTRA_SHOW_FAB_MENU";
    /**
     * Returned in the sign-in result data. When it is set and cards is the current tab, the card
     * list is told to wait for sync.
     */
    public static final String firstTimeUserExtra = MainActivity.class.getName() + "EXTRA_FIRST_TIME_USER";

    /**
     * Filled from the demographics form result (request 3). onResumeFragments consumes it, replays
     * the tab switch it describes and then clears it.
     */
    private Bundle returnArgs;
    /**
     * Activity intent parked by a card or retailer launch action. It is cleared right after being
     * started, so it fires at most once.
     */
    private Intent delayedStartIntent;

    /**
     * Used when launching the app via a geofence notification.
     */
    private LaunchAction launchAction;

    private GooglePlayClientHelper googlePlayClientHelper;

    /**
     * Set when the beaming install prompt is shown or its pending flag is consumed. It is saved
     * across recreation, so the prompt is not offered again after a rotation.
     */
    private boolean installBeamingPromptShown =false;
    /**
     * Set once the invalid-cards dialog is shown. onStart and onResult check it so the dialog is
     * not shown twice.
     */
    private boolean invalidCardsPromptShown = false;
    /**
     * Lets onPause unregister only when onResumeFragments has registered.
     */
    private boolean busRegistered = false;
    /**
     * True after showOffersFromCards. Back, or the next showCardsTab, then returns to cards with
     * the reverse animation instead of leaving or using the default transition.
     */
    private boolean backToCardsPending = false;
    private NavigationDrawerFragment navigationDrawerFragment;

    /**
     * Tag of an outgoing fragment kept attached during a card-flip transition. It is saved across
     * recreation and detached later in removeTransitionFragment.
     */
    private String transitioningAwayFragmentTag;

    /**
     * The fragment switchTab last attached in the content container. Its tag is saved so onCreate
     * can find it again after recreation.
     */
    private Fragment currentFragment;

    @Bind(R.id.content)
    View mFragmentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        signInState = LoginPrefs.getInstance(this);
        userState = UserManager.getInstance(this);

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // Runs before the drawer and any tab are set up.
        ensureUserSession();

        // The drawer fragment comes from the framework fragment manager, while the tab fragments
        // live in the support fragment manager.
        navigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Set up the drawer.
        navigationDrawerFragment.setUp(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);

        // A fresh start clears the prompt flags. A recreation restores them using the same keys
        // that onSaveInstanceState writes.
        if (savedInstanceState == null) {
            installBeamingPromptShown =false;
            invalidCardsPromptShown = false;
            transitioningAwayFragmentTag = null;
        } else {
            installBeamingPromptShown = savedInstanceState.getBoolean(
                    "com.brabera.beepngo.main.MainActivity.SHOWN_INSTALL_BEAMING_SVC");
            invalidCardsPromptShown = savedInstanceState.getBoolean(
                    "com.brabera.beepngo.main.MainActivity.SHOWN_INVALID_CARDS_DETECTED_PROMPT");
            transitioningAwayFragmentTag = savedInstanceState.getString("com.brabera.beepngo.main.MainActivity.TRANSTIONING_AWAY_FRAGMENT_TAG");
        }

        this.googlePlayClientHelper = new GooglePlayClientHelper(this);

        // The analytics session and all background syncs start only when a user id is known; an
        // empty or null id skips every one of them.
        if (!TextUtils.isEmpty(userState.getUserId())) {
            this.analyticsTracker.startSession();
            SyncManager.getInstance(this).syncAll();
            OfflineOfferClippingSyncService.startSync(this);
            OfferVotingSyncService.startSync(this);
            FavoritesSyncService.startSync(this);
        }

        // Launch intents are handled only on a fresh start. After recreation the previous tab
        // fragment is looked up by its saved tag, and if it is not found currentFragment stays
        // null.
        if (savedInstanceState == null) {
            handleLaunchAction(getIntent());
            // The sign-in screen opens over whatever tab the launch action chose, with its skip
            // button enabled.
            if (needsSignIn()) startSignIn(true);
        } else {
            String tag = savedInstanceState.getString("com.brabera.beepngo.main.MainActivity.CURRENT_FRAGMENT_TAG", null);
            if (!TextUtils.isEmpty(tag)) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                logger.debug("Restoring current Fragment assignment. tag:{}, fragment:{}", tag, fragment);
                if (fragment != null) currentFragment = fragment;
            }
        }

        TutorialManager.getInstance(this).showTutorial(this);

        // The passcode screen (request 4) appears only on a fresh start for a user with a PIN. In
        // that case the parked intent waits for the passcode result in onActivityResult instead of
        // starting here.
        if (savedInstanceState == null && userState.hasPin()) {
            Intent intent = new Intent(this, PasscodeActivity.class);
            intent.setAction("com.brabera.beepngo.ACTION_UNLOCK_PIN");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 4);
        } else if(delayedStartIntent != null) {
            sendLaunchFlurryEvent();
            logger.info("Launching delayed start intent. Extras:{}", delayedStartIntent.getExtras());
            startActivity(delayedStartIntent);
            delayedStartIntent = null;
        }

        startCampaignTrackingService();

        incrementAppStartCount();

        userState.updateGeofences(false);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return false;
    }

    /**
     * Sign-in is needed when there is no auth token, or when the user is unregistered and has
     * either registered before or never seen the sign-in screen. Example: with a token,
     * unregistered, never registered and the screen already seen, the result is false.
     */
    private boolean needsSignIn() {
        return !userState.hasAuthToken()
                || (!userState.isRegistered()
                && (userState.hasEverRegistered() || !signInState.getHasSeenSignInScreen()));
    }

    /**
     * Reads appStartCount from the RecommendsBannerManager preferences, with -1 given as the
     * default, adds one and writes the new value back.
     */
    private void incrementAppStartCount() {
        SharedPreferences sp = getApplicationContext().getSharedPreferences("RecommendsBannerManager", MODE_PRIVATE);
        PersistedPreference<Integer> appStartCount = new PersistedPreference<Integer>(sp, "appStartCount", -1);
        appStartCount.set(1 + appStartCount.get());
    }

    /**
     * Reports only the saved-offers, offers and retailer actions, and only when launchAction was
     * set by a geofence notification and a delayed intent is pending. CARD_DETAIL reports nothing.
     * The retailer name is read from the delayed intent's key_retailer_name extra, and
     * launchAction is cleared once past the early return.
     */
    private void sendLaunchFlurryEvent() {
        if(launchAction == null || delayedStartIntent == null) return;

        String flurryEventName = null;
        if(LaunchAction.CARD_SAVED_OFFERS.equals(launchAction)) {
            flurryEventName = "show_saved";
        } else if(LaunchAction.CARD_OFFERS.equals(launchAction)) {
            flurryEventName = "show_offers";
        } else if(LaunchAction.RETAILER_DETAIL.equals(launchAction)) {
            flurryEventName = "show_retailer";
        }

        if(flurryEventName != null) {
            String retailerName = delayedStartIntent.getStringExtra("key_retailer_name");
            FlurryHelper.getInstance(this).reportSmartAutoBeam(retailerName, flurryEventName);
        }

        launchAction = null;
    }

    /**
     * Only BarcodeServiceException is handled. A pending prompt flag is consumed by marking the
     * prompt as shown, without showing a dialog. Otherwise the install dialog opens only for
     * not-installed or not-compatible codes, when the prompt is not disabled and has not been
     * shown yet.
     */
    @Override
    public void onConnectionError(BeamingServiceManager beamingServiceManager, Exception e) {
        super.onConnectionError(beamingServiceManager, e);

        if (e instanceof BarcodeServiceException) {
            BraberaErrorCode code = ((BarcodeServiceException) e).getCode();
            if (BeamingServiceInstallDialog.isPromptPending(this)) {
                installBeamingPromptShown = true;
                BeamingServiceInstallDialog.setPromptPending(this, false);
            } else if ((code == BraberaErrorCode.SERVICE_NOT_COMPATIBLE ||
                        code == BraberaErrorCode.SERVICE_NOT_INSTALLED
                        ) && !BeamingServiceInstallDialog.isPromptDisabled(this) &&
                    !installBeamingPromptShown) {
                installBeamingPromptShown = true;
                new BeamingServiceInstallDialog().show(getSupportFragmentManager(), "PROMPT_INSTALL_BEAMING_SERVICE");


            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logger.debug("onNewIntent: {}", CommonUtils.describeIntent(intent));

        // A search query goes to the content fragment only if that fragment implements
        // ValueListener; any other fragment leaves the query unused.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

            // Even if we would match the intent, we will still treat
            // it as a search query.
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.content);
            if (f != null && f instanceof ValueListener) {
                ValueListener searchable = (ValueListener) f;
                searchable.onValueSelected(query);
            }
        } else if(resolveLaunchAction(intent) != null){
            setIntent(intent);
            handleLaunchAction(intent);

            // Unlike in onCreate, no passcode prompt holds back the parked intent here.
            if (delayedStartIntent != null) {
                sendLaunchFlurryEvent();
                logger.info("Launching delayed start intent. Extras:{}", delayedStartIntent.getExtras());
                startActivity(delayedStartIntent);
                delayedStartIntent = null;
            }
        }
    }

    private void startCampaignTrackingService() {
        Intent serviceIntent = new Intent(this, CampaignTrackingInformerService.class);
        startService(serviceIntent);
    }


    /**
     * Does the same lookup as handleLaunchAction but with no side effects: the explicit extra wins
     * over the intent action, and an absent or unknown name yields null.
     */
    private LaunchAction resolveLaunchAction(Intent intent) {
        LaunchAction action = null;
        String tabStr = intent.getStringExtra(launchActionExtra);
        if (tabStr == null) tabStr = intent.getAction();
        if (tabStr != null) {
            try {
                action = LaunchAction.valueOf(tabStr);
            } catch (IllegalArgumentException e) {
            }
        }
        return action;
    }

    /**
     * Shows the Cards fragment and also checks if an update dialog should be shown.
     */
    private void showCardsWithUpdateDialog() {
        showCards(false);
        UpdateDialog.checkForUpdate(this);
    }

    /**
     * Picks the screen for a launch intent. Most actions end on the cards or offers tab, and some
     * also start or park another activity. Any action that needs offers falls back to cards when
     * the user has none. Unless the method returns early, it finally logs the notification event
     * map, if there is one.
     */
    private void handleLaunchAction(final Intent intent) {
        logger.debug("handleLaunchAction: {}", CommonUtils.describeIntent(intent));

        // With neither the extra nor an action, this is a default launch and it shows cards.
        String tabStr = intent.getStringExtra(launchActionExtra);
        if (tabStr == null) {
            tabStr = intent.getAction();
            if (tabStr == null) {
                showCardsWithUpdateDialog();
                return;
            }
        }

        if (Intent.ACTION_MAIN.equals(tabStr)) {
            // Do not handle a plain main intent but leave the
            // existing state.
            return;
        }

        LaunchAction tabToActivate = null;
        try {
            tabToActivate = LaunchAction.valueOf(tabStr);
        } catch (IllegalArgumentException e) {
            // We don't know what to do with this action/launchAction
            // so we show the Cards fragment.
            showCardsWithUpdateDialog();
            return;
        }

        // If the user has no offers, we can only show the card tab.
        boolean hasOffers = (UserManager.getInstance(this)).hasOffers();

        switch (tabToActivate) {
            case CARDS:
            {
                Bundle args = null;
                if (intent.getBooleanExtra(showFabMenuExtra, false)) {
                    intent.removeExtra(showFabMenuExtra);
                    args = new Bundle();
                    args.putBoolean("ARG_SHOW_FAB_MENU", true);
                }
                showCardsTab(args, false);
                break;
            }
            case OFFERS:
            {
                if (hasOffers) {
                    boolean showTab = false;
                    Bundle newArgs = new Bundle();
                    // Either extra sets showTab, which reaches switchTab as forceSelection and
                    // replaces any existing offers fragment instead of reusing it.
                    if (intent.hasExtra(launchCategoryIdExtra)) {
                        newArgs.putLong("selectedCategoryId",
                                intent.getLongExtra(launchCategoryIdExtra, 0L));
                        showTab = true;
                    }
                    if (intent.hasExtra(launchOfferTabExtra)) {
                        newArgs.putInt("ARG_TAB_POSITION",
                                intent.getIntExtra(launchOfferTabExtra, 0));
                        showTab = true;
                    }
                    showOffersTab(newArgs, false, false, showTab);
                } else {
                    showCardsWithUpdateDialog();
                }
                break;
            }
            case SIGN_IN:
            {
                startSignIn(false);
                break;
            }
            // Opens the offers tab as a fresh fragment, with an argument that sends it to
            // manufacturer coupons.
            case MANUFACTURERS_COUPONS:
            {
                if (hasOffers) {
                    Bundle newArgs = new Bundle();
                    newArgs.putBoolean("gotoManufacturerCoupons", true);
                    showOffersTab(newArgs, false, false, true);
                } else {
                    showCardsWithUpdateDialog();
                }
                break;
            }
            case LAUNCH_OFFER_EXT_URL:
            {
                if (hasOffers) {
                    // The offers tab is put in place beneath the link before the link itself is
                    // opened.
                    showOffers(true);
                    long offerId = intent.getLongExtra(launchOfferIdExtra, 0);
                    String url = intent.getStringExtra(launchOfferExtUrlExtra);
                    String title = intent.getStringExtra(launchOfferTitleExtra);
                    OfferPathStruct offerPath = intent.getParcelableExtra(launchOfferViewPathExtra);
                    DirectLinkType directLinkType = DirectLinkType.fromProtocolValue(intent.getStringExtra(launchOfferDirectLinkTypeExtra));


                    // The link opens only with a positive offer id, a link type other than NULL
                    // and a non-empty url. An EXTERNAL link also finishes this activity.
                    if (offerId > 0 && directLinkType != DirectLinkType.NULL && !TextUtils.isEmpty(url)) {
                        OfferUtils.openDirectLink(this, url,
                                directLinkType, offerId, title, offerPath);
                        if (directLinkType == DirectLinkType.EXTERNAL) {
                            finish();
                        }
                    }
                } else {
                    showCardsWithUpdateDialog();
                }
                break;
            }
            case OFFER_DETAIL:
            {
                if (hasOffers) {
                    showOffers(true);
                    // A missing offer id reads as 0 and shows only the offers tab. A positive id
                    // also cancels notification 0 and opens the offer details screen.
                    long offerId = intent.getLongExtra(launchOfferIdExtra, 0);
                    if (offerId > 0) {
                        CommonUtils.cancelNotification(this, 0);
                        OfferPathStruct offerPath = intent.getParcelableExtra(launchOfferViewPathExtra);
                        Intent newOfferIntent = OfferDetailsActivity.newIntent(this, null, offerId,0,
                                OfferDetailsActivity.OfferLaunchAction.DEFAULT,
                                offerPath, null);
                        startActivity(newOfferIntent);
                    }
                } else {
                    showCardsWithUpdateDialog();
                }
                break;
            }
            case FAVORITES_TAB:
            {
                openFavorites();
                break;
            }

            // Cards is shown underneath. The nested intent is parked only if ownActivityIntent
            // accepts it, and it is tagged with the action name under launchActionExtra.
            // launchAction is recorded only for geofence notifications, which is what enables the
            // later report.
            case CARD_DETAIL:
            case CARD_OFFERS:
            case CARD_SAVED_OFFERS:
            case RETAILER_DETAIL:
            {
                showCardsWithUpdateDialog();
                delayedStartIntent = ownActivityIntent(
                        (Intent) intent.getParcelableExtra(launchCardDetailIntentExtra));
                if (delayedStartIntent == null) {
                    break;
                }
                delayedStartIntent.putExtra(launchActionExtra, tabStr);
                logger.info("Received delayed start intent. Extras:{}", delayedStartIntent.getExtras());

                if(intent.getBooleanExtra("com.brabera.beepngo.geofence.GeofenceIntentService.IS_FROM_GEOFENCE_NOTIFICATION", false)) {
                    launchAction = tabToActivate;
                }
                break;
            }

            // An external link goes to any ACTION_VIEW handler and then this activity finishes. An
            // internal link opens in the web view on top of the cards tab.
            case DIRECT_LINK:
                String url = intent.getStringExtra(launchDirectLinkUrlExtra);
                if (intent.getBooleanExtra(launchDirectLinkExternalExtra, false)) {
                    Intent launchSyncIntent = new Intent(Intent.ACTION_VIEW);
                    launchSyncIntent.setData(Uri.parse(url));
                    startActivity(launchSyncIntent);
                    finish();
                } else {
                    showCardsWithUpdateDialog();
                    Intent i = WebViewActivity.createIntent(this, url, intent.getStringExtra(launchDirectLinkTitleExtra), null);
                    startActivity(i);
                    break;
                }
                break;
            // Every enum value has a case above, so this is reached only if a value is added
            // without one.
            default:
                throw new RuntimeException("Unhandled launch tab " + tabToActivate);
        }

        // The map gets the hour of day, 0 to 23, under time; a tap at 14:05, for example, adds
        // "14". Actions that returned early never reach this point.
        @SuppressWarnings("unchecked")
        HashMap<String, String> flurryEventMap =
                (HashMap<String, String>) intent.getSerializableExtra(launchFlurryMapExtra);
        if (flurryEventMap != null) {
            Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            flurryEventMap.put("time", Integer.toString(hour));
            FlurryHelper.getInstance(this).logEvent(
                    "notification_clicked", flurryEventMap);
        }
    }


    /**
     * Returns null unless the nested intent resolves to an activity in this app's own package. An
     * accepted intent is pinned to that component, and its read and write URI grant flags are
     * cleared before it is returned.
     */
    private Intent ownActivityIntent(Intent nested) {
        if (nested == null) return null;
        ComponentName component = nested.resolveActivity(getPackageManager());
        if (component == null || !getPackageName().equals(component.getPackageName())) {
            return null;
        }
        nested.setComponent(component);
        nested.setFlags(nested.getFlags()
                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        return nested;
    }

    /**
     * Cards and offers switch tabs in place. Every other item starts a separate activity or
     * screen; settings uses request 2 so that its result can trigger sign-in or an exit.
     */
    @Override
    public void onNavigationDrawerItemSelected(DrawerMenuItem item) {

        switch (item) {
            case ITEM_CARDS:
                showCards(false);
                break;
            case ITEM_OFFERS:
                showOffers(false);
                break;
            case ITEM_SAVED_COUPONS:
                openSavedCoupons();
                break;
            case ITEM_HISTORY:
                onTabHistoryClicked(null);
                break;
            case ITEM_SETTINGS:
                openSettings(null);
                break;
            case ITEM_HELP:
                openHelp(null);
                break;
            case ITEM_SHARE:
                shareApp();
                break;
        }
    }

    /**
     * Reopens sign-in without the skip button.
     */
    @Override
    public void onProfileUpdated() {
        startSignIn(false);
    }

    /**
     * Starts the sign in activity for a result.
     *
     * @param enableSkip - passed to the sign in screen as its skip button option
     */
    private void startSignIn(boolean enableSkip)  {
        Intent intent = new Intent(getApplicationContext(), SignInActivity.class);

        // CLEAR_TOP together with SINGLE_TOP reuses an existing sign-in instance instead of
        // stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(SignInActivity.EXTRA_ENABLE_SKIP_BUTTON, enableSkip);

        // Request code 1; the result is handled in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(lastLoadedFavoritesTagKey, lastFavoritesTag);
        outState.putBoolean("com.brabera.beepngo.main.MainActivity.SHOWN_INSTALL_BEAMING_SVC", installBeamingPromptShown);
        outState.putBoolean("com.brabera.beepngo.main.MainActivity.SHOWN_INVALID_CARDS_DETECTED_PROMPT", invalidCardsPromptShown);
        outState.putString("com.brabera.beepngo.main.MainActivity.TRANSTIONING_AWAY_FRAGMENT_TAG", transitioningAwayFragmentTag);

        // The tag is written only when a current fragment exists. onCreate treats a missing or
        // empty tag as nothing to restore.
        if (this.currentFragment != null) {
            outState.putString("com.brabera.beepngo.main.MainActivity.CURRENT_FRAGMENT_TAG", this.currentFragment.getTag());
        }
    }

    /**
     * Detaches the fragment left over from a card-flip transition. While commits are not allowed
     * it does nothing and keeps the tag, so the next onStart tries again.
     */
    private void removeTransitionFragment() {
        if(isSafeToCommit() && transitioningAwayFragmentTag != null) {
            Fragment tabTransitionFragment = getSupportFragmentManager().findFragmentByTag(transitioningAwayFragmentTag);
            if(tabTransitionFragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.detach(tabTransitionFragment);
                transaction.commit();
            }
            transitioningAwayFragmentTag = null;
        }
    }

    /**
     * On every start it clears any leftover transition fragment, starts the Play client helper,
     * and asks the invalid-cards dialog to check whether it is needed, unless it was already
     * shown.
     */
    @Override
    protected void onStart() {
        super.onStart();
        removeTransitionFragment();
        googlePlayClientHelper.start();
        if (!invalidCardsPromptShown) {
            new InvalidCardsDetectedDialogFragment().showIfNeeded(this, this);
        }
    }

    /**
     * Callback from the dialog's check. The dialog is shown only when userDismissible is true,
     * commits are allowed, the prompt has not been shown, and no dialog with the same tag exists
     * yet.
     */
    @Override
    public void onResult(InvalidCardsDetectedDialogFragment dialogFragment, boolean userDismissible) {
        if (userDismissible && isSafeToCommit() && !invalidCardsPromptShown) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment dialog = fragmentManager.findFragmentByTag("invalid_cards_detected_dialog");
            if (dialog == null) {
                dialogFragment.show(fragmentManager, "invalid_cards_detected_dialog");
                invalidCardsPromptShown = true;
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (googlePlayClientHelper != null) {
            googlePlayClientHelper.stop();
        }
        super.onDestroy();
    }

    /**
     * Events are not delivered while paused. onResumeFragments registers again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (busRegistered) {
            BusProvider.getInstance().unregister(this);
            busRegistered = false;
        }
    }

    /**
     * Shows the upgrade dialog at most once: the manager's flag is cleared right after showing,
     * and an existing dialog under the same tag prevents a duplicate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        UpgradeVersionManager zupgradeManager = UpgradeVersionManager.getInstance(this);
        if(zupgradeManager.shouldShowUpgradeDialog()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment dialog = fragmentManager.findFragmentByTag("OnUpgradeDialogFragment");
            if(dialog == null) {
                dialog = new OnUpgradeDialogFragment();
                ((OnUpgradeDialogFragment) dialog).show(fragmentManager, "OnUpgradeDialogFragment");
                zupgradeManager.setShouldShowUpgradeDialog(false);
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Replays a tab switch that the demographics form deferred, with all animation and
        // selection flags false. returnArgs is cleared before switching, so a second resume does
        // not repeat it. An unknown class name throws.
        if (returnArgs != null) {
            String fragmentClassName = returnArgs.getString("fragmentClassName");
            Class<?> fragmentClass = null;
            try {
                fragmentClass = Class.forName(fragmentClassName);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Unable to switch tabs", e);
            }
            String tag = returnArgs.getString("tag");
            returnArgs.getInt("tabToActivate");
            Bundle args = returnArgs.getBundle("args");
            returnArgs = null;
            switchTab(fragmentClass, tag, args, false, false, false);
        }

        // The legacy import dialog is offered without a cursor when no import is running, the user
        // has not declined, and legacy cards exist.
        if (!LegacyCardImporter.isImporting(this)
                && !LegacyCardImporter.isImportDeclined(this)
                && LegacyCardImporter.hasLegacyCards(this)) {
            showImportLegacyCardsDialog(null);
        }

        // Registers last, after fragments have resumed; onPause undoes this.
        BusProvider.getInstance().register(this);
        busRegistered = true;
    }

    /**
     * Runs the same three checks as onResumeFragments, but hands the event's cursor to the dialog.
     */
    @Subscribe
    public void onHasLegacyCardsToImport(LegacyCardImporter.CursorHolder cursorHolder) {
        if (!LegacyCardImporter.isImporting(this)
                && !LegacyCardImporter.isImportDeclined(this)
                && LegacyCardImporter.hasLegacyCards(this)) {
            showImportLegacyCardsDialog(cursorHolder.getCursor());
        }
    }

    /**
     * A dialog already present under the tag keeps its own cursor. Only a new dialog gets the
     * given cursor, which may be null.
     */
    private void showImportLegacyCardsDialog(Cursor cursor) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment dialog = fragmentManager.findFragmentByTag("import_legacy_cards_dialog");
        if (dialog == null) {
            dialog = new ImportLegacyCardsDialogFragment();
            ((ImportLegacyCardsDialogFragment) dialog).setCursor(cursor);
            ((ImportLegacyCardsDialogFragment) dialog).show(fragmentManager, "import_legacy_cards_dialog");
        }
    }

    /**
     * Starts an anonymous sign-in when needed for an unregistered user, and refetches user info
     * whenever an auth token exists.
     */
    private void ensureUserSession() {
        if (!userState.isRegistered()) {
            startSignInIfNeeded();
        }
        if (userState.hasAuthToken()) {
            refetchUserInfo();
        }
    }

    /**
     * Asks the sync service to refresh user data in the background.
     */
    private void refetchUserInfo() {
        logger.debug("Refetch user info.");
        Intent i = new Intent(this, BraberaSyncService.class);
        i.setAction("com.brabera.beepngo.ACTION_SYNC_USER");
        startService(i);
    }

    /**
     * Anonymous sign-in starts only for users who have neither a token nor any earlier
     * registration.
     */
    private void startSignInIfNeeded() {
        if (!userState.hasAuthToken() && !userState.hasEverRegistered()) {
            SignInService.signInAnonymously(this);
        }
    }

    /**
     * With forceSelection true, the cards fragment is recreated even if it is already showing.
     */
    public void showCards(boolean forceSelection) {
        showCardsTab(null, forceSelection);
    }

    /**
     * After showOffersFromCards, the switch uses forceAnimation so the Offers-to-Cards animation
     * plays. The flag is then reset.
     */
    public void showCardsTab(Bundle args, boolean forceSelection) {
        // Example: after showOffersFromCards the flag is true, so switchTab gets
        // enableTabAnimation false and forceAnimation true and uses the scale-in and
        // slide-out-right pair.
        boolean showTabTransition = !this.backToCardsPending;
        switchTab(CardListFragment.class, "tab_main_cards",
                args, showTabTransition, this.backToCardsPending, forceSelection);
        this.backToCardsPending = false;
        // The drawer highlight changes even when switchTab returned early or deferred the switch
        // to the demographics form.
        if (navigationDrawerFragment != null)
            navigationDrawerFragment.setSelectedItem(DrawerMenuItem.ITEM_CARDS);
    }


    /**
     * The flag is set only after the switch, which itself passes forceAnimation true so the
     * slide-in-right and scale-out pair plays.
     */
    public void showOffersFromCards() {
        showOffersTab(null, false, true, false);
        this.backToCardsPending = true;
    }

    /**
     * Clears any pending return to cards, so Back leaves the offers tab in the normal way.
     */
    public void showOffers(boolean forceSelection) {
        this.backToCardsPending = false;
        showOffersTab(null, true, false, false);
    }

    /**
     * Does nothing at all, not even updating the drawer, when the user has no offers.
     */
    public void showOffersTab(Bundle args, boolean enableTabAnimation, boolean forceAnimation, boolean forceSelection) {
        if (UserManager.getInstance(this).hasOffers()) {
            switchTab(OffersTabFragment.class, "tab_main_offers", args, enableTabAnimation, forceAnimation, forceSelection);
            if (navigationDrawerFragment != null)
                navigationDrawerFragment.setSelectedItem(DrawerMenuItem.ITEM_OFFERS);
        }
    }

    public void openSavedCoupons() {
        startActivity(new Intent(this, MySavedCouponsActivity.class));
    }

    public void onTabHistoryClicked(View v) {
        startActivity(new Intent(this, HistoryActivity.class));
    }

    public void openFavorites() {
        startActivity(FavoritesActivity.createIntent(this, 0));
    }

    /**
     * Request code 2 lets onActivityResult react to the settings result.
     */
    public void openSettings(MenuItem item) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, 2);
    }

    /**
     * Logs the share, then builds a plain-text message with the user's share URL and lets the user
     * pick a target app through a chooser.
     */
    public void shareApp() {
        FlurryHelper.getInstance(this).logAppShared();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name_beepngo));
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.text_share_message, UserManager.getInstance(this).getAppShareUrl()));
        startActivity(Intent.createChooser(sendIntent, getString(R.string.pref_share_beepngo)));
    }

    public void openHelp(MenuItem item) {
        HelpshiftManager.getInstance(this)
                .showFaqs(this);
    }

    /**
     * Returns at once when state is already saved. If demographics are needed, the class name, tag
     * and args go to the form (request 3), and the switch happens later from returnArgs. Otherwise
     * the switch is skipped when the tagged fragment is already current, unless forceSelection is
     * set.
     */
    private void switchTab(final Class<?> fragmentClass, final String tag, final Bundle args,
                           boolean enableTabAnimation, boolean forceAnimation,
                           boolean forceSelection) {
        if (!isSafeToCommit()) return;

        if (signInState.needsDemographics()) {
            Bundle b = new Bundle();
            b.putString("fragmentClassName", fragmentClass.getName());
            b.putString("tag", tag);
            b.putBundle("args", args);

            Intent intent = new Intent(getApplicationContext(), DemographicsFormActivity.class);
            intent.putExtra("returnArgs", b);

            startActivityForResult(intent, 3);
        } else {
            final FragmentManager fm = getSupportFragmentManager();
            Fragment newFragment = fm.findFragmentByTag(tag);
            // Example: while on cards, a request for tab_main_cards with forceSelection false
            // finds newFragment equal to currentFragment and changes nothing.
            if (forceSelection
                    || this.currentFragment == null
                    || newFragment == null
                    || !this.currentFragment.equals(newFragment)) {
                Integer transitionIn = null;
                Integer transitionOut = null;
                // The card flip transition is not in use, so the current fragment is always detached directly.
                Integer cardFlipTransitionOut = null;


                // Custom animations are set only for cards-to-offers or offers-to-cards with
                // forceAnimation; every other switch commits with no custom animation.
                if (currentFragment instanceof OffersTabFragment && fragmentClass == CardListFragment.class) {
                    if (forceAnimation) {
                        transitionIn = R.anim.activity_scale_in;
                        transitionOut = R.anim.activity_slide_out_right;
                    }
                } else if (currentFragment instanceof CardListFragment && fragmentClass == OffersTabFragment.class) {
                    if (forceAnimation) {
                        transitionIn = R.anim.activity_slide_in_right;
                        transitionOut = R.anim.activity_scale_out;
                    }
                }

                final FragmentTransaction ft = fm.beginTransaction();


                // detach inactive tab's fragment
                if (this.currentFragment != null) {
                    // The outgoing fragment's visible hint goes false and the incoming one's goes
                    // true.
                    this.currentFragment.setUserVisibleHint(false);

                    if (cardFlipTransitionOut == null) {
                        if (transitionIn != null)
                            ft.setCustomAnimations(transitionIn,
                                    transitionOut);
                        ft.detach(this.currentFragment);
                    } else {
                        // fragment will set preDrawListener which will call 'removeTransitionFragment' via runnable
                        transitioningAwayFragmentTag = this.currentFragment.getTag();
                    }
                }

                // Missing args become an empty bundle, so putAll and instantiate always receive a
                // bundle.
                Bundle fragmentArgs = args != null ? args : new Bundle();

                // A fragment already known under the tag is reused: its view is reset to fully
                // opaque and the new args are merged into its arguments before it is attached.
                // With forceSelection, any old instance is removed and a new one is added under
                // the same tag.
                if (newFragment != null && !forceSelection) {
                    if (newFragment.getView() != null) {
                        newFragment.getView().setAlpha(1);
                    }
                    newFragment.getArguments().putAll(fragmentArgs);
                    ft.attach(newFragment);
                } else {
                    if (newFragment != null)
                        ft.remove(newFragment);
                    newFragment = Fragment
                            .instantiate(this,
                                    fragmentClass.getName(), fragmentArgs);
                    ft.add(R.id.content, newFragment, tag);
                }

                if (cardFlipTransitionOut != null) {
                    Fragment finalNewFragment = newFragment;
                    Integer finalTransitionOut = cardFlipTransitionOut;
                    ((BaseFragment) newFragment).setPreDrawListener(
                            new CardFlipPreDrawListener(finalNewFragment, currentFragment.getView(),
                                    finalTransitionOut, new Runnable() {
                                @Override
                                public void run() {
                                    removeTransitionFragment();
                                }
                            }));
                }

                // currentFragment points to the new fragment before the commit, while the
                // transaction is still pending.
                this.currentFragment = newFragment;
                this.currentFragment.setUserVisibleHint(true);

                ft.commit();
            }
        }
    }

    /**
     * Acts only when offers is the current tab.
     */
    public void refreshOffersTab() {
        if (currentFragment instanceof OffersTabFragment) {
            ((OffersTabFragment) currentFragment).selectBrowseTab();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Sign-in: any result other than 2 or cancel counts as done and marks the screen as
            // seen. Otherwise the activity finishes if sign-in is still needed.
            case 1:
                if (resultCode != 2
                        && resultCode != Activity.RESULT_CANCELED) {
                    if (data != null && data.getBooleanExtra(firstTimeUserExtra, false)
                            && currentFragment instanceof CardListFragment) {
                        ((CardListFragment) currentFragment).setWaitingForSync(true);
                    }
                    signInState.setHasSeenSignInScreen(true);
                } else if (needsSignIn()) {
                    finish();
                }
                break;
            // Settings: result 4 reopens sign-in, and result 3 finishes the activity and ends the
            // process with System.exit.
            case 2:
                if (resultCode == 4) {
                    startSignIn(false);
                } else if (resultCode == 3) {
                    finish();
                    System.exit(0);
                }
                break;
            // Demographics: on OK the bundle is stored, and onResumeFragments, which runs after
            // this callback, replays the switch.
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    returnArgs = data.getBundleExtra("returnArgs");
                }
                break;
            // Passcode: any result other than 201 closes the activity; 201 lets the parked intent
            // start.
            case 4:
                if (resultCode != 201) {
                    finish();
                } else if(delayedStartIntent != null) {
                    sendLaunchFlurryEvent();
                    logger.info("Launching delayed start intent. Extras:{}", delayedStartIntent.getExtras());
                    startActivity(delayedStartIntent);
                    delayedStartIntent = null;
                }
                break;
            // Result 2 finishes the activity and ends the process.
            case 5:
                if (resultCode == 2) {
                    finish();
                    System.exit(0);
                }
                break;
            // On OK, the cards fragment, if it exists, restarts its card loader.
            case 6:
                if (resultCode == Activity.RESULT_OK) {
                    CardListFragment fragment = (CardListFragment)getSupportFragmentManager().findFragmentByTag("tab_main_cards");
                    if (fragment != null)
                        fragment.restartCardLoader();
                }
                break;
        }
    }

    /**
     * Back goes to the drawer first, then to a BackPressHandler fragment. Next it returns to Cards
     * when Offers was opened through showOffersFromCards, and only then leaves.
     */
    @Override
    public void onBackPressed() {
        // If the navigation drawer is open & handles back press, we do nothing and run
        // the drawer's code.
        if (navigationDrawerFragment.handleBackPress()) {
            return;
        }

        // Only the fragment now in the content container gets a turn, and only if it implements
        // BackPressHandler.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content);
        if (f instanceof BackPressHandler) {
            if (((BackPressHandler) f).handleBackPress()) {
                return;
            }
        }

        if (backToCardsPending) {
            showCards(false);
            backToCardsPending = false;
            return;
        }
        super.onBackPressed();
    }

    /**
     * On any change, cards refreshes its offer header. The offers tab is replaced by cards only
     * when the user no longer has offers.
     */
    @Subscribe
    public void onHasOffersChanged(UserManager.HasOffersChangedEvent event) {
        boolean hasOffers = userState.hasOffers();
        logger.debug("::onHasOffersChanged hasOffers:{}", hasOffers);
        if(currentFragment instanceof CardListFragment) {
            ((CardListFragment)currentFragment).updateOfferHeader();
        } else {
            if(!hasOffers && currentFragment instanceof OffersTabFragment) {
                logger.debug("::onHasOffersChanged Currently on OffersTabFragment when in no offer mode. Switching to Cards.");
                showCards(false);
            }
        }
    }
}
