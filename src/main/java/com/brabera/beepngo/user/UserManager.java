/*
 * Keeps the user's identity, profile, settings and sync flags in one private SharedPreferences
 * file, one typed preference wrapper per value, behind a lazily created process-wide instance. On
 * first creation it resets an interrupted card sync, copies older values out of the default
 * preferences once, starts a reverse-geocode lookup for suggested demographics, and registers on
 * the event bus. Server profile data arrives through updateFromServer, which applies a response
 * only if its token matches the latest nextToken value, while clear wipes the session. Local
 * profile edits are counted in changeCount, and state changes are announced as bus events for
 * other components to react to.
 */
package com.brabera.beepngo.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bridatix.common.android.util.prefs.BooleanPreference;
import com.bridatix.common.android.util.prefs.EnumPreference;
import com.bridatix.common.android.util.prefs.LongPreference;
import com.bridatix.common.android.util.prefs.StringPreference;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.geofence.GeofenceTransitionReceiver;
import com.brabera.beepngo.geofence.LocationServiceConnectionManager;
import com.brabera.beepngo.login.LoginPrefs;
import com.brabera.beepngo.offers.OffersSortOrder;
import com.brabera.beepngo.protocol.UserData;
import com.brabera.beepngo.utils.HelpshiftManager;
import com.brabera.beepngo.utils.analytics.AnalyticsTracker;
import com.brabera.beepngo.utils.countly.OfferAnalytics;
import com.brabera.beepngo.utils.flurry.FlurryHelper;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.NonNull;

public class UserManager {
    private static final Logger LOG = LoggerFactory.getLogger(UserManager.class);
    /**
     * Monitor guarding the lazy creation of the single instance in getInstance.
     */
    private static final Object LOCK = new Object[0];
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static UserManager instance;

    public static UserManager getInstance(@NonNull Context context) {
        synchronized (LOCK) {
            // Checked inside the lock so a null context fails at once with a NullPointerException
            // naming the argument.
            if (context == null) {
                throw new NullPointerException("context");
            } else {
                // Only the first caller's context is used; later calls return the same object
                // whatever context they pass.
                if (instance == null) {
                    instance = new UserManager(context);
                }

                return instance;
            }
        }
    }

    private final Semaphore semaphore = new Semaphore(1, true);
    /**
     * Counts server requests; updateFromServer accepts only the latest value handed out by
     * nextToken. It lives in memory only, so it restarts at 0 in each process.
     */
    private final AtomicInteger tokenCounter = new AtomicInteger(0);

    private final Context appContext;
    private final BooleanPreference upgraded;
    /**
     * Number of local profile edits, bumped only when a profile setter reports that the stored
     * value changed.
     */
    private final LongPreference changeCount;
    private final StringPreference authToken;
    private final StringPreference userId;
    private final BooleanPreference isRegistered;
    /**
     * Only setRegistered(true) and the one-time migration write this, and clear leaves it alone,
     * so a past registration survives a logout.
     */
    private final BooleanPreference hasEverRegistered;
    private final BooleanPreference hasOffers;
    private final StringPreference countryCode;
    private final StringPreference firstName;
    private final StringPreference lastName;
    private final StringPreference phoneNumber;
    private final StringPreference postalCode;
    private final StringPreference email;
    private final StringPreference appShareUrl;
    private final EnumPreference<LoginMethod> loginMethod;
    private final EnumPreference<AgeRange> ageRange;
    private final EnumPreference<Gender> gender;
    private final BooleanPreference allowNotifications;
    private final BooleanPreference showLocalOffers;
    private final BooleanPreference cardReminders;
    private final BooleanPreference quickScan;
    private final BooleanPreference vibrateOnBeam;
    private final StringPreference pin;
    private final EnumPreference<SyncStatus> cardsSyncStatus;
    /**
     * Filled in by reverseGeocodeLocation; once suggestedDemographicsComplete is true no further
     * lookups start.
     */
    private final StringPreference suggestedPostalCode;
    private final StringPreference suggestedCountryCode;
    private final BooleanPreference suggestedDemographicsComplete;
    private final StringPreference profileImageUri;
    private final BooleanPreference hasOpenloopOffersInDb;
    private final BooleanPreference brightenScreenWhenShowingBarcode;
    private final BooleanPreference showSatelliteOnGeofenceMap;
    private final EnumPreference<OffersSortOrder> offersSortOrder;
    private final BooleanPreference upgradedOffersSortOrder;
    private final BooleanPreference shouldUpdateUser;

    private UserManager(Context context) {
        // The application context is kept so the long-lived singleton holds no reference to a
        // shorter-lived caller context.
        this.appContext = context.getApplicationContext();
        // Every value below lives in this one private file, separate from the default preferences
        // that the migrations read.
        SharedPreferences prefs = this.appContext.getSharedPreferences("UserManager", Context.MODE_PRIVATE);
        this.upgraded = new BooleanPreference(prefs, "upgraded", false);
        this.changeCount = new LongPreference(prefs, "changeCount", Long.valueOf(0L));
        this.authToken = new StringPreference(prefs, "authToken", null);
        this.userId = new StringPreference(prefs, "userId", null);
        this.isRegistered = new BooleanPreference(prefs, "isRegistered", false);
        this.hasEverRegistered = new BooleanPreference(prefs, "hasEverRegistered", false);
        this.hasOffers = new BooleanPreference(prefs, "hasOffers", false);
        // The fallback country comes from the device locale at construction, e.g. a device set to
        // en_US yields US until a value is stored.
        this.countryCode = new StringPreference(prefs, "countryCode", Locale.getDefault().getCountry());
        this.firstName = new StringPreference(prefs, "firstName", null);
        this.lastName = new StringPreference(prefs, "lastName", null);
        this.phoneNumber = new StringPreference(prefs, "phoneNumber", null);
        this.postalCode = new StringPreference(prefs, "postalCode", null);
        this.email = new StringPreference(prefs, "email", null);
        this.appShareUrl = new StringPreference(prefs, "appShareUrl", null);
        this.loginMethod = new EnumPreference<>(prefs, "loginMethodEnum", LoginMethod.EMAIL, LoginMethod.class);
        this.ageRange = new EnumPreference<>(prefs, "ageRange", AgeRange.UNKNOWN, AgeRange.class);
        this.gender = new EnumPreference<>(prefs, "gender", Gender.UNKNOWN, Gender.class);
        // Notification, local-offer and reminder settings default to on; quick scan and vibration
        // default to off.
        this.allowNotifications = new BooleanPreference(prefs, "allowNotifications", Boolean.TRUE);
        this.showLocalOffers = new BooleanPreference(prefs, "showLocalOffers", Boolean.TRUE);
        this.cardReminders = new BooleanPreference(prefs, "cardReminders", Boolean.TRUE);
        this.quickScan = new BooleanPreference(prefs, "quickScan", Boolean.FALSE);
        this.vibrateOnBeam = new BooleanPreference(prefs, "vibrateOnBeam", Boolean.FALSE);
        this.pin = new StringPreference(prefs, "pin", null);
        this.cardsSyncStatus = new EnumPreference<>(prefs, "cardsSyncStatus", SyncStatus.UNKNOWN, SyncStatus.class);
        this.suggestedPostalCode = new StringPreference(prefs, "suggestedPostalCode", null);
        this.suggestedCountryCode = new StringPreference(prefs, "suggestedCountryCode", null);
        this.suggestedDemographicsComplete = new BooleanPreference(prefs, "suggestedDemographicsComplete", Boolean.FALSE);
        this.profileImageUri = new StringPreference(prefs, "profileImageUri", null);
        this.hasOpenloopOffersInDb = new BooleanPreference(prefs, "hasOpenloopOffersInDb", Boolean.FALSE);
        this.brightenScreenWhenShowingBarcode = new BooleanPreference(prefs, "brightenScreenWhenShowingBarcode", Boolean.FALSE);
        this.showSatelliteOnGeofenceMap = new BooleanPreference(prefs, "showSatelliteOnGeofenceMap", Boolean.TRUE);
        // A sync that was running when the process died is no longer running
        if (this.cardsSyncStatus.get() == SyncStatus.SYNC_STARTED) {
            this.cardsSyncStatus.set(SyncStatus.UNKNOWN);
        }

        // Created after the sync-status reset but before the migrations, which read
        // upgradedOffersSortOrder and write offersSortOrder.
        this.offersSortOrder = new EnumPreference<>(prefs, "offersSortOrder", OffersSortOrder.SORT_NEWEST, OffersSortOrder.class);
        this.upgradedOffersSortOrder = new BooleanPreference(prefs, "upgradedOffersSortOrder", false);
        this.shouldUpdateUser = new BooleanPreference(prefs, "shouldUpdateUser", false);
        // The migrations write into the wrappers, so they must run after every wrapper exists;
        // legacy user data goes first, then the sort order.
        this.migrateLegacyPreferences();
        this.migrateOffersSortOrder();
        // Starts a background lookup if a suitable last location already exists; later fixes retry
        // through onLocationUpdated.
        this.reverseGeocodeLocation();
        // Registering comes last because the event bus calls produceHasOffersChangedEvent for
        // existing subscribers at registration, so hasOffers must already hold its migrated value.
        BusProvider.getInstance().register(this);
    }

    // Moves the sort order from the default shared preferences into this store, once
    private void migrateOffersSortOrder() {
        // A one-time step: the flag is set even when the old key is absent, so later launches skip
        // the check.
        if (!this.upgradedOffersSortOrder.get()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.appContext);
            if (prefs.contains("preferred_sort_order_offers_30")) {
                String sortOrderStr = prefs.getString("preferred_sort_order_offers_30", null);
                // A stored null leaves the current order untouched, but the old key is still
                // removed below.
                if (sortOrderStr != null) {
                    switch (sortOrderStr) {
                        case "SORT_EXPIRATION":
                            this.offersSortOrder.set(OffersSortOrder.SORT_EXPIRATION);
                            break;
                        case "SORT_SAVINGS":
                            this.offersSortOrder.set(OffersSortOrder.SORT_SAVINGS);
                            break;
                        case "SORT_POPULARITY":
                            this.offersSortOrder.set(OffersSortOrder.SORT_POPULARITY);
                            break;
                        // Any unrecognised name falls back to SORT_NEWEST, e.g. an empty string
                        // becomes newest-first.
                        default:
                            this.offersSortOrder.set(OffersSortOrder.SORT_NEWEST);
                    }
                }

                SharedPreferences.Editor ed = prefs.edit();
                ed.remove("preferred_sort_order_offers_30");
                ed.apply();
            }

            this.upgradedOffersSortOrder.set(true);
        }

    }

    // Moves user data from the default shared preferences into this store, once
    private void migrateLegacyPreferences() {
        // Runs once; a legacy key that is missing copies its default, so a fresh install gets null
        // strings and false flags here.
        if (!this.upgraded.get()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.appContext);
            this.authToken.set(prefs.getString("auth_token", null));
            this.userId.set(prefs.getString("user_id", null));
            this.isRegistered.set(prefs.getBoolean("is_registered", false));
            // No older record of past registrations exists, so the current registration state
            // seeds hasEverRegistered.
            this.hasEverRegistered.set(this.isRegistered.get());
            this.hasOffers.set(prefs.getBoolean("has_offers", false));
            this.firstName.set(prefs.getString("first_name", null));
            this.lastName.set(prefs.getString("last_name", null));
            this.phoneNumber.set(prefs.getString("phone_number", null));
            this.postalCode.set(prefs.getString("zip_code", null));
            this.email.set(prefs.getString("email_id", null));
            this.appShareUrl.set(prefs.getString("app_share_url", null));
            // A missing login_method yields null, which fromString maps to EMAIL.
            this.loginMethod.set(LoginMethod.fromString(prefs.getString("login_method", null)));
            this.pin.set(prefs.getString("pin", null));
            // Legacy keys are removed after copying, including gcm_registration_id, which is
            // dropped without being copied.
            SharedPreferences.Editor ed = prefs.edit();
            ed.remove("auth_token");
            ed.remove("user_id");
            ed.remove("is_registered");
            ed.remove("has_offers");
            ed.remove("first_name");
            ed.remove("last_name");
            ed.remove("phone_number");
            ed.remove("zip_code");
            ed.remove("gcm_registration_id");
            ed.remove("email_id");
            ed.remove("app_share_url");
            ed.remove("login_method");
            ed.remove("pin");
            ed.apply();
            // Marking the migration done here means it does not repeat on later launches.
            this.upgraded.set(true);
            // A migrated user holding a token has already signed in, so the sign-in screen is
            // marked as seen.
            if (this.hasAuthToken()) {
                LoginPrefs.getInstance(this.appContext).setHasSeenSignInScreen(true);
            }

            // A pin is kept only for registered users; an unregistered user loses any migrated
            // pin.
            if (!this.isRegistered() && this.hasPin()) {
                this.setPin(null);
            }
        }

    }

    // Responses carrying a token older than the latest one from nextToken() are dropped
    public synchronized void updateFromServer(UserData response, int token) {
        // Example: requests tagged 1 and 2 go out; if response 1 arrives after nextToken has
        // returned 2, it is only logged, while response 2 is applied. The method is synchronized
        // so two accepted responses cannot interleave their writes.
        if (token != this.tokenCounter.get()) {
            LOG.debug("Ignoring server response {} because token {} is out of date", response, Integer.valueOf(token));
        } else {
            // Read before the token is overwritten, so the session start below fires only on a
            // switch from a blank token to a non-blank one.
            boolean isLoggedOut = StringUtils.isBlank(this.authToken.get());
            // Profile fields take the response values as given; country is the one field kept when
            // the response carries an empty value.
            this.authToken.set(response.getAuthToken());
            this.userId.set(response.getId());
            this.firstName.set(response.getFirstName());
            this.lastName.set(response.getLastName());
            this.email.set(response.getEmail());
            this.phoneNumber.set(response.getPhoneNumber());
            this.postalCode.set(response.getPostalCode());
            if (StringUtils.isNotEmpty(response.getCountry())) {
                this.countryCode.set(response.getCountry());
            }

            this.loginMethod.set(LoginMethod.fromString(response.getLoginMethod()));
            this.appShareUrl.set(response.getAppShareUrl());
            // Goes through setHasOffers so subscribers get HasOffersChangedEvent when the value
            // changes.
            this.setHasOffers(response.isHasOffers());
            // getEnum needs the exact constant name, e.g. RANGE_25_34; a null, differently cased
            // or unknown string yields null and so UNKNOWN.
            AgeRange ageRange = EnumUtils.getEnum(AgeRange.class, response.getAgeRange());
            if (ageRange == null) {
                ageRange = AgeRange.UNKNOWN;
            }

            Gender gender = EnumUtils.getEnum(Gender.class, response.getGender());
            if (gender == null) {
                gender = Gender.UNKNOWN;
            }

            // Written straight to the wrappers rather than through setAgeRange and setGender, so
            // server values are not counted as local edits in changeCount.
            this.ageRange.set(ageRange);
            this.gender.set(gender);
            if (isLoggedOut && StringUtils.isNotBlank(this.getAuthToken())) {
                AnalyticsTracker.getInstance(this.appContext).startSession();
            }

            // Demographics completion follows the server's profile-complete flag.
            LoginPrefs.getInstance(this.appContext).setHasCompletedDemographics(response.isProfileComplete());
            // The following calls pass the new identity on to analytics, support and
            // crash-reporting helpers, then tell subscribers that user data changed.
            OfferAnalytics.getInstance(this.appContext).reportUserProfile();
            HelpshiftManager.getInstance(this.appContext).updateUserInfo();
            com.crashlytics.android.Crashlytics.setUserIdentifier(this.userId.get());
            FlurryHelper.getInstance(this.appContext).reportUserDetails();
            this.postDataChanged();
        }
    }

    /**
     * Clears identity, profile fields and the listed settings; hasEverRegistered, pin, gender, age
     * range, hasOffers, sync status and the suggestions are not touched here.
     */
    public void clear() {
        this.authToken.clear();
        this.userId.clear();
        this.firstName.clear();
        this.lastName.clear();
        this.email.clear();
        this.phoneNumber.clear();
        this.postalCode.clear();
        this.countryCode.clear();
        this.loginMethod.clear();
        this.appShareUrl.clear();
        this.allowNotifications.clear();
        this.showLocalOffers.clear();
        this.cardReminders.clear();
        this.vibrateOnBeam.clear();
        this.quickScan.clear();
        this.isRegistered.clear();
        this.offersSortOrder.clear();
        this.profileImageUri.clear();
        // Posts the session change before the data change; the token counter is not reset, so a
        // later response still needs the latest token.
        BusProvider.getInstance().post(new UserManager.SessionChangedEvent());
        this.postDataChanged();
    }

    /**
     * Posted by clear and setRegistered; it carries nothing, so subscribers read the new state
     * back from this manager.
     */
    public static class SessionChangedEvent {
        public SessionChangedEvent() {
        }
    }

    public String getAuthToken() {
        return this.authToken.get();
    }

    public String getUserId() {
        return this.userId.get();
    }

    public Location getLastKnownLocation() {
        return LocationServiceConnectionManager.getInstance(this.appContext).getLastKnownLocation();
    }

    /**
     * Null and empty both count as no token; a whitespace-only token counts as present here,
     * whereas updateFromServer's blank check treats it as absent.
     */
    public boolean hasAuthToken() {
        return !TextUtils.isEmpty(this.getAuthToken());
    }

    public boolean isRegistered() {
        return this.isRegistered.get();
    }

    public void setRegistered(boolean registered) {
        this.isRegistered.set(registered);
        // Only a true value reaches hasEverRegistered, so unregistering keeps the history.
        if (registered) {
            this.hasEverRegistered.set(true);
        }

        // Posted on every call, even when the registered flag did not change.
        BusProvider.getInstance().post(new UserManager.SessionChangedEvent());
    }

    public boolean hasEverRegistered() {
        return this.hasEverRegistered.get();
    }

    /** A fresh user has no cards from the server yet: no card sync has finished. */
    public boolean isFreshUser() {
        return this.getCardsSyncStatus() != SyncStatus.SYNC_DONE;
    }

    /** Every setter writes through to the preferences, so there is nothing left to save. */
    public void save() {
    }

    public boolean hasOffers() {
        return this.hasOffers.get();
    }

    public void setHasOffers(boolean value) {
        // The event goes out only when set reports a change, so repeating the same value posts
        // nothing.
        if (this.hasOffers.set(value)) {
            UserManager.HasOffersChangedEvent event = new UserManager.HasOffersChangedEvent(value);
            BusProvider.getInstance().post(event);
        }

    }

    /**
     * When a HasOffersChangedEvent subscriber registers, the event bus calls this to hand it the
     * current value.
     */
    @Produce
    public UserManager.HasOffersChangedEvent produceHasOffersChangedEvent() {
        return new UserManager.HasOffersChangedEvent(this.hasOffers());
    }

    public String getCountryCode() {
        return this.countryCode.get();
    }

    public void setCountryCode(String countryCode) {
        // Profile setters bump changeCount only when set reports a change, e.g. storing the same
        // value twice counts once.
        if (this.countryCode.set(countryCode)) {
            this.bumpChangeCount();
        }

    }

    public String getFirstName() {
        return this.firstName.get();
    }

    public void setFirstName(String firstName) {
        if (this.firstName.set(firstName)) {
            this.bumpChangeCount();
        }

    }

    public boolean isShowSatelliteOnGeofenceMap() {
        return this.showSatelliteOnGeofenceMap.get();
    }

    public void setShowSatelliteOnGeofenceMap(boolean showSatelliteOnGeofenceMap) {
        this.showSatelliteOnGeofenceMap.set(showSatelliteOnGeofenceMap);
    }

    public String getLastName() {
        return this.lastName.get();
    }

    public void setLastName(String lastName) {
        if (this.lastName.set(lastName)) {
            this.bumpChangeCount();
        }

    }

    public String getPhoneNumber() {
        return this.phoneNumber.get();
    }

    public String getPostalCode() {
        return this.postalCode.get();
    }

    public void setPostalCode(String postalCode) {
        if (this.postalCode.set(postalCode)) {
            this.bumpChangeCount();
        }

    }

    public String getEmail() {
        return this.email.get();
    }

    public void setEmail(String email) {
        if (this.email.set(email)) {
            this.bumpChangeCount();
        }

    }

    public String getAppShareUrl() {
        return this.appShareUrl.get();
    }

    public LoginMethod getLoginMethod() {
        return this.loginMethod.get();
    }

    public Gender getGender() {
        return this.gender.get();
    }

    public void setGender(Gender gender) {
        if (this.gender.set(gender)) {
            this.bumpChangeCount();
        }

    }

    public AgeRange getAgeRange() {
        return this.ageRange.get();
    }

    public void setAgeRange(AgeRange ageRange) {
        if (this.ageRange.set(ageRange)) {
            this.bumpChangeCount();
        }

    }

    public boolean isAllowNotifications() {
        // Gated on hasOffers: with no offers this reports false whatever is stored, though the
        // setter still records the choice.
        return this.hasOffers() ? this.allowNotifications.get() : false;
    }

    public void setAllowNotifications(boolean allowNotifications) {
        this.allowNotifications.set(allowNotifications);
    }

    public boolean isShowLocalOffers() {
        // Same hasOffers gate as isAllowNotifications.
        return this.hasOffers() ? this.showLocalOffers.get() : false;
    }

    public void setShowLocalOffers(boolean showLocalOffers) {
        // Geofences are refreshed only on a real change, since this flag feeds the on-or-off
        // decision in updateGeofences.
        if (this.showLocalOffers.set(showLocalOffers)) {
            this.updateGeofences(true);
        }

    }

    public void updateGeofences(boolean createIfNeeded) {
        if (LocationServiceConnectionManager.isLocationAvailable(this.appContext)) {
            // Geofencing stays on while either local offers or card reminders is on, e.g. offers
            // off and reminders on still pass true; the stored flags are read directly, not the
            // hasOffers-gated getter, and nothing happens when location is unavailable.
            GeofenceTransitionReceiver.updateGeofences(this.appContext, this.showLocalOffers.get() || this.cardReminders.get(), createIfNeeded);
        }

    }

    public boolean isCardReminders() {
        return this.cardReminders.get();
    }

    public boolean isLocationOffersEnabled() {
        // Same either-flag rule as updateGeofences, but false whenever location is unavailable.
        return LocationServiceConnectionManager.isLocationAvailable(this.appContext) ? this.showLocalOffers.get() || this.cardReminders.get() : false;
    }

    public void setCardReminders(boolean cardReminders) {
        if (this.cardReminders.set(cardReminders)) {
            this.updateGeofences(true);
        }

    }

    public boolean isQuickScan() {
        return this.quickScan.get();
    }

    public void setQuickScan(boolean quickScan) {
        this.quickScan.set(quickScan);
    }

    public boolean isVibrateOnBeam() {
        return this.vibrateOnBeam.get();
    }

    public void setVibrateOnBeam(boolean vibrateOnBeam) {
        this.vibrateOnBeam.set(vibrateOnBeam);
    }

    public boolean isBrightenScreenWhenShowingBarcode() {
        return this.brightenScreenWhenShowingBarcode.get();
    }

    public void setBrightenScreenWhenShowingBarcode(boolean brighten) {
        this.brightenScreenWhenShowingBarcode.set(brighten);
    }

    public boolean hasPin() {
        // An empty string counts as no pin, just like null.
        return StringUtils.isNotEmpty(this.getPin());
    }

    public String getPin() {
        return this.pin.get();
    }

    public void setPin(String pin) {
        this.pin.set(pin);
    }

    private synchronized void bumpChangeCount() {
        // Synchronized so concurrent bumps do not lose an increment in the read-then-write, e.g.
        // two calls take 4 to 6, not to 5.
        this.changeCount.set(Long.valueOf(this.changeCount.get() + 1L));
    }

    public void setCardsSyncStatus(SyncStatus status) {
        this.cardsSyncStatus.set(status);
    }

    public SyncStatus getCardsSyncStatus() {
        return this.cardsSyncStatus.get();
    }

    public String getSuggestedPostalCode() {
        return this.suggestedPostalCode.get();
    }

    public String getSuggestedCountryCode() {
        return this.suggestedCountryCode.get();
    }

    public OffersSortOrder getOffersSortOrder() {
        return this.offersSortOrder.get();
    }

    public void setOffersSortOrder(OffersSortOrder order) {
        // Posted on every call, even if the order is unchanged.
        this.offersSortOrder.set(order);
        BusProvider.getInstance().post(new UserManager.SortOrderChangedEvent());
    }

    public boolean isShouldUpdateUser() {
        return this.shouldUpdateUser.get();
    }

    public void setShouldUpdateUser(boolean set) {
        this.shouldUpdateUser.set(set);
    }

    public String getProfileImageUri() {
        return this.profileImageUri.get();
    }

    public void setProfileImageUri(String profileImageUri) {
        this.profileImageUri.set(profileImageUri);
    }

    /**
     * Each location update from the event bus retries the lookup until suggestions are complete.
     */
    @Subscribe
    public void onLocationUpdated(LocationServiceConnectionManager.LocationUpdate event) {
        this.reverseGeocodeLocation();
    }

    // Looks up a suggested postal and country code for the last location, until one is found
    private void reverseGeocodeLocation() {
        // Nothing starts once a lookup has succeeded or when the platform has no geocoder.
        if (!this.suggestedDemographicsComplete.get() && Geocoder.isPresent()) {
            final Location location = this.getLastKnownLocation();
            // Only fixes reporting an accuracy of at most 1000 metres qualify, e.g. 1000.0 passes
            // and 1000.5 does not.
            if (location != null && location.hasAccuracy() && !(location.getAccuracy() > 1000.0F)) {
                (new Thread("ReverseGeocode") {
                    @Override
                    public void run() {
                        UserManager.LOG.debug("Reverse geocoding {}", location);
                        Geocoder geocoder = new Geocoder(UserManager.this.appContext);
                        List<Address> addresses = null;
                        try {
                            // Asks for at most one address.
                            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        } catch (IOException e) {
                            // On an I/O failure the complete flag stays false, so the next
                            // location update tries again.
                            UserManager.LOG.warn("Trouble getting reverse geolocation from {}", location, e);
                            return;
                        }

                        UserManager.LOG.debug("Got geocoder response {}", addresses);
                        // Only the first address is used; an empty or null list leaves the flag
                        // false for a retry, while a found address marks the lookup complete even
                        // if its postal or country code is null.
                        if (addresses != null && addresses.size() != 0) {
                            Address address = addresses.get(0);
                            UserManager.this.suggestedPostalCode.set(address.getPostalCode());
                            UserManager.this.suggestedCountryCode.set(address.getCountryCode());
                            UserManager.this.suggestedDemographicsComplete.set(true);
                        }

                    }
                }).start();
            }
        }

    }

    /**
     * addAndGet returns the new value, so the first token in a process is 1; take one before each
     * request and pass it with the response to updateFromServer.
     */
    public int nextToken() {
        return this.tokenCounter.addAndGet(1);
    }

    /**
     * Posted after accepted server updates and after clear.
     */
    public void postDataChanged() {
        BusProvider.getInstance().post(new UserManager.UserDataChangedEvent());
    }

    public boolean isHasOpenloopOffersInDb() {
        return this.hasOpenloopOffersInDb.get();
    }

    public void setHasOpenloopOffersInDb(boolean value) {
        // The event is posted only when the stored flag actually changes.
        if (this.hasOpenloopOffersInDb.set(value)) {
            UserManager.OpenloopOffersChangedEvent event = new UserManager.OpenloopOffersChangedEvent();
            BusProvider.getInstance().post(event);
        }

    }

    /**
     * Carries no data; subscribers read isHasOpenloopOffersInDb.
     */
    public static class OpenloopOffersChangedEvent {
        public OpenloopOffersChangedEvent() {
        }
    }

    public static class HasOffersChangedEvent {
        /**
         * The value at posting or producing time, so subscribers need not call hasOffers.
         */
        public final boolean hasOffers;

        public HasOffersChangedEvent(boolean hasOffers) {
            this.hasOffers = hasOffers;
        }
    }

    public static class UserDataChangedEvent {
        public UserDataChangedEvent() {
        }
    }

    /**
     * No payload; subscribers read the new order from getOffersSortOrder.
     */
    public static class SortOrderChangedEvent {
        public SortOrderChangedEvent() {
        }
    }
}
