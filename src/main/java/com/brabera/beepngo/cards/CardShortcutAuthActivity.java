/*
 * Runs sign-in and PIN checks before opening a card reached from a shortcut or geofence
 * notification, and then finishes itself. onResume drives a two-step state kept in authState,
 * which is saved across recreation. From STATE_I_STARTED it either launches SignInActivity and
 * moves to STATE_I_LOGGED_IN, or goes straight to the PIN screen or the card; onActivityResult
 * handles the sign-in and PIN results. With a card id, the card row is looked up and the checkout
 * screen opened; without one, MainActivity opens instead.
 */
package com.brabera.beepngo.cards;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;

import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.login.LoginPrefs;
import com.brabera.beepngo.login.SignInActivity;
import com.brabera.beepngo.main.MainActivity;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.showatcheckout.CardShowAtCheckoutActivity;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.flurry.FlurryHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardShortcutAuthActivity extends MaterialDesignToolbarActivity {

    private static final Logger LOG =
            LoggerFactory.getLogger(CardShortcutAuthActivity.class);

    private static final String SAVE_STATE_I_AUTH_STATE = "com.brabera.beepngo.cards.CardShortcutActivity.SAVE_STATE_I_AUTH_STATE";

    /**
     * STATE_I_LOGGED_IN means sign-in was already launched, so the next onResume checks its
     * outcome instead of launching it again.
     */
    private static final int STATE_I_STARTED = 0;
    private static final int STATE_I_LOGGED_IN = 1;

    private static final int REQ_USER_PIN = 106;
    private static final int REQ_LOGIN_FOR_CARD_VIEW = 111;


    private String cardId;
    private String shortcutName;
    private String shortcutType;
    private String cardUnavailableMessage = null;
    private boolean fromGeofence = false;

    private int authState = STATE_I_STARTED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring the state stops a recreated activity from launching sign-in a second time.
        if (savedInstanceState != null) {
            authState = savedInstanceState.getInt(SAVE_STATE_I_AUTH_STATE);
        }

        Intent intent = getIntent();
        // A null card id means no particular card; the later steps then open MainActivity instead.
        cardId = intent.getStringExtra("card_id");
        shortcutName = intent.getStringExtra("shortcut_name");
        shortcutType = intent.getStringExtra("shortcut_type");
        cardUnavailableMessage = intent.getStringExtra("card_not_available_message");
        fromGeofence = intent.getBooleanExtra("com.brabera.beepngo.geofence.GeofenceIntentService.IS_FROM_GEOFENCE_NOTIFICATION", false);

        LOG.debug("onCreate: {}", CommonUtils.describeIntent(intent));
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVE_STATE_I_AUTH_STATE, authState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        switch (authState) {
            case STATE_I_STARTED:
                if (!isSignedIn()) {
                    // user needs to sign-in
                    authState = STATE_I_LOGGED_IN;
                    Intent intent = new Intent(this, SignInActivity.class);
                    // The skip button is offered only to users who are not fresh.
                    intent.putExtra(SignInActivity.EXTRA_ENABLE_SKIP_BUTTON,
                            !UserManager.getInstance(this).isFreshUser());
                    startActivityForResult(intent, REQ_LOGIN_FOR_CARD_VIEW);
                } else {
                    // already signed in
                    if(isPinLockEnabled()) {
                        startPasscode("com.brabera.beepngo.ACTION_UNLOCK_PIN", true);
                    } else {
                        openCardShortcut();
                    }
                }
                break;
            case STATE_I_LOGGED_IN:
                // continue
                if (isSignedIn()) {
                    if(isPinLockEnabled()) {
                        startPasscode("com.brabera.beepngo.ACTION_UNLOCK_PIN", true);
                    }else if (cardId == null) {
                        // Here a missing card id opens MainActivity without the FAB menu extra,
                        // unlike the already-signed-in path through openCardShortcut.
                        openMainAndFinish();
                    } else {
                        openCardShortcut();
                    }
                } else {
                    // sign-in did not complete
                    finish();
                }
                break;
        }
    }

    /**
     * True only when the login-complete flag is set and the user is either not fresh or holds an
     * auth token; a fresh user without a token is never signed in.
     */
    private boolean isSignedIn() {
        boolean result = false;
        UserManager userManager = UserManager.getInstance(this);
        if(!userManager.isFreshUser() || userManager.hasAuthToken()) {
            result = LoginPrefs.getInstance(this).isLoginComplete();
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_LOGIN_FOR_CARD_VIEW:
                // Any result other than RESULT_OK cancels the shortcut.
                if (resultCode != RESULT_OK) {
                    // cancel this activity
                    finish();
                } else {
                    // login completed, so store this as 'login complete' flag
                    LoginPrefs loginPrefs = LoginPrefs.getInstance(this);
                    // onActivityResult runs before onResume, so the following isSignedIn()
                    // check sees this flag.
                    loginPrefs.setLoginComplete(true);
                }
                break;
            case REQ_USER_PIN:
                // Only result code 201 from the PIN screen continues; any other result closes this
                // activity.
                if (resultCode == 201) {
                    if (cardId == null) {
                        openMainAndFinish();
                    } else {
                        openCardShortcut();
                    }
                } else {
                    finish();
                }
        }
    }

    private boolean isPinLockEnabled() {
        return UserManager.getInstance(this).hasPin();
    }

    /**
     * NEW_TASK with CLEAR_TOP brings MainActivity forward and clears activities above it in its
     * task.
     */
    private void openMainAndFinish () {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    private void openCardShortcut() {
        if (cardId == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(MainActivity.showFabMenuExtra, true);
            startActivity(intent);
            finish();
        } else {
            // Looks up the card by server_id; only the first matching row is used.
            Cursor c = getContentResolver().query(BeepNGoProviderContract.CardRetailerView.CONTENT_URI, null, "server_id=?",
                    new String[]{cardId}, null);

            // A found card opens the checkout screen and is logged as a shortcut beam, or through
            // reportSmartAutoBeam when launched from a geofence notification.
            if (c.moveToFirst()) {
                launchCheckoutCard(c);
                if (!fromGeofence)
                    FlurryHelper.getInstance(this).logEventWithPairs("shortcut_beam", "retailer_name", shortcutName,
                        "type", shortcutType);
                else
                    FlurryHelper.getInstance(this).reportSmartAutoBeam(shortcutName, "quick_beam");
            } else {
                // With no matching row, the message passed in the intent is shown if given, else a
                // default string.
                if(cardUnavailableMessage == null) {
                    showToast(R.string.card_not_available_remove_shortcut, true);
                } else {
                    showToast(cardUnavailableMessage, true);
                }
            }

            // The cursor is closed and the activity finished whether or not the card was found.
            c.close();
            finish();

        }
    }

    /**
     * Builds the checkout intent from the cursor's current row, so the cursor must be open and
     * positioned. The flags reuse a checkout screen already on top and clear activities above it.
     * The custom animation slides the new screen in from the top, with no exit animation.
     */
    private void launchCheckoutCard(Cursor c) {
        CardShowAtCheckoutActivity.CardShowAtCheckoutBuilder bld = CardUtils
                .buildCheckoutModel(this, c);
        bld.setShowMoreInfo(true);

        Intent in = bld.build();
        in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        Bundle options = ActivityOptionsCompat.makeCustomAnimation(CardShortcutAuthActivity.this,
                R.anim.abc_slide_in_top, 0).toBundle();
        startActivity(in, options);
    }
}
