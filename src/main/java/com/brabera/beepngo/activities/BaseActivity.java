/*
 * Base screen for the app: it keeps lifecycle flags (alive, started, resumed, safeToCommit) that
 * callers can query before showing dialogs or handling back presses. It also ties each visible
 * screen to the beaming service, the location connection and offer analytics, registering in
 * onStart and unregistering in onStop. Open and close animations come from a Measured annotation
 * on the concrete subclass, applied in onCreate and in finish. Logout clears the user, the session
 * state, the social sign-in and the provider tables, then refreshes the widgets. Dialog results
 * with known tags open sign-in or the system settings.
 */
package com.brabera.beepngo.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.brabera.beepngo.R;
import com.brabera.beepngo.beaming.BeamingServiceManager;
import com.brabera.beepngo.beaming.BeamingStatus;
import com.brabera.beepngo.cards.CardSortPreference;
import com.brabera.beepngo.fragments.dialogs.BaseDialogFragment;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.fragments.dialogs.NetworkOfflineDialog;
import com.brabera.beepngo.geofence.GeofenceManager;
import com.brabera.beepngo.geofence.LocationServiceConnectionManager;
import com.brabera.beepngo.http.sync.SyncManager;
import com.brabera.beepngo.login.SignInActivity;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.social.FacebookSocialNetworkManager;
import com.brabera.beepngo.social.GooglePlusSocialNetworkManager;
import com.brabera.beepngo.social.SocialNetworkCallback;
import com.brabera.beepngo.user.LoginMethod;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.Measured;
import com.brabera.beepngo.utils.SessionUtils;
import com.brabera.beepngo.utils.analytics.AnalyticsTracker;
import com.brabera.beepngo.utils.countly.OfferAnalytics;
import com.brabera.beepngo.utils.flurry.FlurryHelper;
import com.brabera.beepngo.widgets.WidgetProvider;
import com.brabera.beepngo.widgets.WidgetProviderGrid;
import com.brabera.beepngo.widgets.WidgetProviderShortcut;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseActivity extends AppCompatActivity implements
                                   BeamingServiceManager.BeamingClient,
                                   BaseDialogFragment.DialogResultListener,
                                   LocationServiceConnectionManager.LocationListener {

    private final static Logger logger = LoggerFactory.getLogger(BaseActivity.class);

    /**
     * True from onCreate, and again after onNewIntent, until onDestroy.
     */
    private boolean alive;

    protected final BeamingStatus beamingStatus = new BeamingStatus();
    /**
     * False after onSaveInstanceState and onStop, and true again after onStart, onResume,
     * onNewIntent or onActivityResult. While it is false, onBackPressed does nothing.
     */
    private boolean safeToCommit = true;
    protected AnalyticsTracker analyticsTracker;
    /**
     * Annotation read from the runtime subclass; null when the subclass has none, and then no
     * custom open or close animation is applied.
     */
    private Measured transition;

    /**
     * True between onResume and onPause; it gates the offline dialog and the connection-error
     * resolution, both of which show UI.
     */
    private boolean resumed;

    /**
     * True between onStart and onStop.
     */
    private boolean started;

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle saved) {
        // Window features must be requested before any content is added, so this runs ahead of
        // super.onCreate and any subclass setContentView.
        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(saved);
        this.alive = true;
        this.safeToCommit = true;
        analyticsTracker = AnalyticsTracker.getInstance(this);

        // Subclasses opt into custom transitions with this annotation; 0 means no animation.
        this.transition = getClass().getAnnotation(Measured.class);
        // The open animation plays only on a fresh launch: it is skipped when the activity is
        // restored from saved state and when the launching intent carries
        // FLAG_ACTIVITY_NO_ANIMATION. For PasscodeActivity this means a fade-in on open and no
        // exit animation for the screen below.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) == 0  && saved == null && transition != null) {
            overridePendingTransition(transition.openEnterAnim(),
                    transition.openExitAnim());
        }
        // The returned instance is discarded; only the call's side effects matter here.
        GeofenceManager.getInstance(this);
        // Starts each instance from a reset status; onStart then marks it connecting, and the
        // beaming callbacks below move it to connected, beamed or error.
        beamingStatus.reset();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.alive = false;
    }

    /**
     * Calls super.finish directly because the overridden finish delegates here; going through it
     * would recurse. The close animation is set after finishing and only when an annotation exists
     * and noAnimation is false.
     */
    public void finishWithTransition(boolean noAnimation) {
        super.finish();
        if (transition != null
                && !noAnimation) {
            overridePendingTransition(transition.closeEnterAnim(),
                    transition.closeExitAnim());
        }
    }

    public boolean isSafeToCommit() {
        return this.safeToCommit;
    }

    public boolean isActivityResumed() {
        return this.resumed;
    }

    public boolean isStarted() {
        return this.started;
    }

    public boolean isAlive() {
        return this.alive;
    }

    @Override
    public void finish() {
        // Routes every plain finish, including those from subclasses, through the close animation.
        finishWithTransition(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.safeToCommit = true;
        this.started = true;
        // Registration order here is mirrored in reverse by onStop.
        OfferAnalytics.getInstance(this).startSession();
        beamingStatus.setConnecting();
        BeamingServiceManager.getInstance(this).registerClient(this);
        LocationServiceConnectionManager.getInstance(this).register(this);

        String screenName = getScreenName();
        // Subclasses that return a non-blank name from getScreenName get a Flurry view log on each
        // start; the default null skips it.
        if (StringUtils.isNotBlank(screenName)) {
            FlurryHelper.getInstance(this).logView(screenName);
        }
    }

    @Override
    public void onBackPressed() {
        // Once state has been saved, the back press is swallowed rather than passed on.
        if (isSafeToCommit()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.started = false;
        // Cleared on stop, so back presses and callers checking isSafeToCommit see an unsafe state
        // until the next onStart.
        this.safeToCommit = false;
        LocationServiceConnectionManager.getInstance(this).unregister(this);
        BeamingServiceManager.getInstance(this).unregisterClient(this);
        OfferAnalytics.getInstance(this).endSession();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance receiving a new intent is live and usable again, so both flags are set
        // back.
        this.safeToCommit = true;
        this.alive = true;
    }

    @Override
    public void onConnected(BeamingServiceManager beamingServiceManager) {
        this.beamingStatus.setConnected();
    }

    @Override
    public void onConnectionError(BeamingServiceManager beamingServiceManager, Exception e) {
        this.beamingStatus.setError(e);
    }

    @Override
    public void onBeamingStarted(BeamingServiceManager beamingServiceManager, long offerId) {
        // Only the start of beaming changes the status; the stopped and restarting callbacks leave
        // it as it is.
        this.beamingStatus.setBeamedSuccess();
    }

    @Override
    public void onBeamingStopped(BeamingServiceManager beamingServiceManager, long offerId, boolean isError) {
    }

    @Override
    public void onBeamingError(BeamingServiceManager beamingServiceManager, long offerId, Exception e) {
        this.beamingStatus.setError(e);
    }

    @Override
    public void onBeamingRestarting(BeamingServiceManager beamingServiceManager,
            long l) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After this point the saved state is final, so changes are reported as unsafe until the
        // next resume or start.
        this.safeToCommit = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumed = true;
        this.safeToCommit = true;
    }

    @SuppressWarnings("deprecation")
    protected void setActionBarTitle(String title) {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(StringUtils.defaultString(title, ""));
        }
    }

    protected void setActionBarTitleRes(int titleRes) {
        setActionBarTitle(getString(titleRes));
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.resumed = false;
        // Hides the soft keyboard whenever the screen loses the foreground.
        hideKeyboard();
    }

    protected final void restartLoader(int id, Bundle args,
            LoaderManager.LoaderCallbacks<Cursor> callback) {
        getSupportLoaderManager().restartLoader(id, args, callback);
    }

    public final boolean hasSignedIn() {
        // Signed in means a non-empty auth token; both null and "" count as signed out.
        return !TextUtils.isEmpty(UserManager.getInstance(this).getAuthToken());
    }

    public final void hideKeyboard() {
        // Both the focused view and its window token are needed for the hide request; with no
        // focus there is nothing to hide.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns true in every case. The login method is read before user.clear() so that the social
     * sign-out below still knows which provider was used. The widgets are refreshed last, after
     * the provider rows are deleted, so they redraw from the emptied data.
     */
    public final boolean logout(SocialNetworkCallback callback, boolean showToasts, boolean showViaShop) {
        UserManager user = UserManager.getInstance(this);
        LoginMethod loginMethod = user.getLoginMethod();
        user.clear();
        resetSessionState();
        signOutSocial(loginMethod, callback);
        clearUserData();

        WidgetProvider.broadcastUpdate(this);
        WidgetProviderGrid.requestUpdate(this);
        WidgetProviderShortcut.refreshWidgets(this);
        return true;
    }

    private void signOutSocial(LoginMethod loginMethod, SocialNetworkCallback callback) {
        // A null method, or any method other than Facebook or Google, skips the social sign-out.
        // The callback may be null when called from the two-argument logout.
        if (loginMethod != null) {
            if (loginMethod.equals(LoginMethod.FACEBOOK)) {
                FacebookSocialNetworkManager facebookSocialNetworkManager =
                        new FacebookSocialNetworkManager(this, callback);
                facebookSocialNetworkManager.logout(false);
            } else if (loginMethod.equals(LoginMethod.GOOGLE)) {
                GooglePlusSocialNetworkManager googlePlusSocialNetworkManager =
                        new GooglePlusSocialNetworkManager(this, callback);
                googlePlusSocialNetworkManager.logout(false);
            }
        }
    }

    private void clearUserData() {
        ContentResolver cr = getContentResolver();
        // Null selection arguments delete every row of each of the five tables.
        cr.delete(BeepNGoProviderContract.OfferTable.CONTENT_URI, null, null);
        cr.delete(BeepNGoProviderContract.CategoryTable.CONTENT_URI, null, null);
        cr.delete(BeepNGoProviderContract.CardTable.CONTENT_URI, null, null);
        cr.delete(BeepNGoProviderContract.BeamCountTable.CONTENT_URI, null, null);
        cr.delete(BeepNGoProviderContract.HistoryTable.CONTENT_URI, null, null);
    }

    private void resetSessionState() {
        CardSortPreference.getInstance(this).reset();
        SessionUtils.clearSession(this);
    }

    public final boolean logout(boolean showToasts, boolean showViaShop) {
        // Same logout with no social sign-out callback.
        return logout(null, showToasts, showViaShop);
    }

    public final void showToast(int message, final boolean longDuration) {
        Toast.makeText(this, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public final void showToast(String message, final boolean longDuration) {
        Toast.makeText(this, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    protected void sendEmail(String[] recipients, String subject, String body) {
        Intent i = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that accept email messages. If no app
        // can handle it, a short toast is shown instead of a crash.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, recipients);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, body);
        try {
            startActivity(Intent.createChooser(i, getString(R.string.text_send_email)));
        } catch (ActivityNotFoundException ex) {
            showToast(R.string.no_app_found, false);
        }
    }

    public void showNetworkOfflineDialog(int messageResId) {
        // Shown only while resumed. Its tag "enable_network_dialog" is matched in onDialogResult,
        // where the positive button opens the system settings.
        if (resumed) {
            BasicDialog dialog = new NetworkOfflineDialog();
            dialog.setButtonType(BasicDialog.DialogButtonType.YES_NO);
            dialog.setTitleAndMessage(0, messageResId, new String[0]);
            dialog.show(getSupportFragmentManager(), "enable_network_dialog");
        }
    }

    protected void startPasscode(String action, boolean insecure) {
        Intent passcodeIntent = new Intent(this, PasscodeActivity.class);
        passcodeIntent.setAction(action);
        if (insecure) {
            // The request code tells a subclass's onActivityResult which variant was launched: 106
            // when insecure is true, 107 otherwise.
            startActivityForResult(passcodeIntent, 106);
        } else {
            startActivityForResult(passcodeIntent, 107);
        }
    }

    protected String getScreenName() {
        // Default of no name, which turns off the view logging in onStart.
        return null;
    }

    public void requestSync(String extra) {
        SyncManager.getInstance(this).sync(extra);
    }

    @Override
    public void onDialogResult(DialogInterface dialog, int which, String tag, Bundle args) {
        // Only the positive button of these two tagged dialogs acts here. Subclasses that override
        // this method call super first so these tags keep working, as PasscodeActivity does.
        if ("signin_to_save_or_beam_offers_dialog".equals(tag)
                && which == DialogInterface.BUTTON_POSITIVE) {
            startActivity(new Intent(this, SignInActivity.class));
        } else if ("enable_network_dialog".equals(tag) &&
                which == DialogInterface.BUTTON_POSITIVE) {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    @Override
    public void onDialogDismiss(DialogInterface dialog, String tag, Bundle args) {
    }

    @Override
    public void onConnected(LocationServiceConnectionManager locationServiceConnectionManager) {

    }

    @Override
    public boolean wantsLocationUpdates() {
        // Every BaseActivity asks for location updates unless a subclass overrides this.
        return true;
    }

    @Override
    public void onLocationChanged(LocationServiceConnectionManager locationServiceConnectionManager,
            Location location) {

    }

    @Override
    public void onDisconnected(
            LocationServiceConnectionManager locationServiceConnectionManager) {
        // A resolution is attempted only while resumed, because it starts another screen. Its
        // result comes back to onActivityResult under request code 124.
        if (resumed && locationServiceConnectionManager.hasResolution()) {
            locationServiceConnectionManager.resolveConnectionError(this, 124);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful resolution under code 124 triggers a reconnect attempt.
        if (requestCode == 124
                && resultCode == Activity.RESULT_OK) {
            LocationServiceConnectionManager.getInstance(this).ensureConnected();
        }
        super.onActivityResult(requestCode, resultCode, data);
        // onActivityResult runs before onResume, so the flag is set here to let result handlers
        // act right away.
        this.safeToCommit = true;
    }

    @Override
    public void onSuspended(LocationServiceConnectionManager locationServiceConnectionManager) {

    }
}
