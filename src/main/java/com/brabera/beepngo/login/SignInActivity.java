/*
 * Hosts the sign-in screens in R.id.content. At first creation it shows a landing fragment or the
 * sign-in fragment, and it later swaps in the register or reset-password fragment on clicks or
 * after the incorrect-credentials dialog. Email sign-in and registration requests go through
 * SignInService, which returns a request id. Results arrive as Otto events and are passed to the
 * base class's onSignInResult. The base class's button-state changes are forwarded to the current
 * SignInFragment, and back presses go to the current fragment first.
 */
package com.brabera.beepngo.login;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;

import com.brabera.beepngo.R;
import com.brabera.beepngo.main.BackPressHandler;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.DialogHelper;
import com.brabera.beepngo.utils.Measured;
import com.brabera.beepngo.utils.NetworkUtils;
import com.brabera.beepngo.widgets.FitBitmapDrawable;
import com.squareup.otto.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hosts the sign-in, registration and password reset screens.
 */
@Measured(openEnterAnim = R.anim.activity_slide_in_right, openExitAnim = R.anim.activity_scale_out,
        closeEnterAnim = R.anim.activity_scale_in, closeExitAnim = R.anim.activity_slide_out_right)
public class SignInActivity extends BaseSignInActivity
    implements DialogInterface.OnClickListener,
        View.OnClickListener {
    private static final Logger logger = LoggerFactory.getLogger(SignInActivity.class);
    /**
     * The key is prefixed with the class name; onCreate reads it, and it only has an effect for
     * users who have never registered.
     */
    public static final String EXTRA_ENABLE_SKIP_BUTTON = SignInActivity.class.getName() +
            "_EXTRA_ENABLE_SKIP_BUTTON";
    private UserManager userSession;
    /**
     * Set only by signInWithDeviceInfo. getDefaultErrorMessageRes compares it with signInRequestId
     * to tell a failed registration from other failures.
     */
    private long lastRequestId = 0;

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        // A translucent status bar is requested only from KitKat on, where the flag is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // kitkat and newer
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        View root = findViewById(R.id.sign_in_root);
        root.setBackground(new FitBitmapDrawable(getResources(),
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.intro_bg)));

        userSession = UserManager.getInstance(this);

        // Example: a user who never registered, with the extra set to true, sees
        // InitialLandingFragment; in every other case, SignInFragment is shown.
        boolean landingPage = !userSession.hasEverRegistered() &&
                getIntent().getBooleanExtra(EXTRA_ENABLE_SKIP_BUTTON, false);

        // After recreation the fragment manager restores the current fragment itself, so one is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            replaceFragment(landingPage ? Fragment.instantiate(this, InitialLandingFragment.class.getName()) :
                    Fragment.instantiate(this, SignInFragment.class.getName()));
        }
    }

    public void showSignInFragment() {
        replaceFragment(Fragment.instantiate(this, SignInFragment.class.getName()));
    }

    /**
     * Swaps the fragment in R.id.content. The first fragment has nothing to replace, so it is not
     * put on the back stack, and Back from it leaves the activity. Every later screen is pushed
     * with slide and fade animations, so Back returns to the previous one. The visibility hints
     * are moved from the old fragment to the new one.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
        Fragment lastFragment = getSupportFragmentManager().findFragmentById(R.id.content);

        if (null != lastFragment) {
            lastFragment.setUserVisibleHint(false);
            trx.setCustomAnimations(R.anim.activity_slide_in_right,
                            R.anim.activity_fade_out,
                            R.anim.activity_fade_in,
                            R.anim.activity_slide_out_right);
            trx.addToBackStack(null);
        }
        trx.replace(R.id.content, fragment);
        fragment.setUserVisibleHint(true);
        trx.commit();
    }

    /**
     * Otto delivers SignInResult events here only while this object is registered on the bus.
     */
    @Subscribe
    public void onSignInResultEvent(SignInService.SignInResult signInResultEvent) {
        onSignInResult(signInResultEvent);
    }

    /**
     * Both SignInFragment and ResetPasswordFragment send their sign-up and forgot-password clicks
     * here; any other id goes to the base class.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_up_view:
                // show sign-up
                replaceFragment(Fragment.instantiate(this, RegisterFragment.class.getName()));
                break;

            case R.id.forgot_password:
                replaceFragment(Fragment.instantiate(this, ResetPasswordFragment.class.getName()));
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * The flag reaches SignInFragment.setFormEnabled unchanged, and that method inverts it: signIn
     * passes true, which disables the email and password fields and the login button while the
     * request runs.
     */
    @Override
    protected void setButtonsEnabled(boolean enabled) {
        super.setButtonsEnabled(enabled);

        Fragment frag = this.getSupportFragmentManager().findFragmentById(R.id.content);

        if (frag instanceof SignInFragment) {
            ((SignInFragment)frag).setFormEnabled(enabled);
        }
    }

    /**
     * Also inverted in SignInFragment.setLoginClickable: true makes the login button unclickable.
     */
    @Override
    protected void setButtonsClickable(boolean clickable) {
        super.setButtonsClickable(clickable);

        Fragment frag = this.getSupportFragmentManager().findFragmentById(R.id.content);

        if (frag instanceof SignInFragment) {
            ((SignInFragment)frag).setLoginClickable(clickable);
        }
    }

    /**
     * Shows the progress dialog, marks a login in progress and locks the form. The email is saved
     * so the reset-password screen can prefill it. The returned id lets the result be matched to
     * this request. This path never touches lastRequestId.
     */
    public void signIn(String email, String password) {
        progressDialog = DialogHelper.showProgressDialog(getSupportFragmentManager(),
                R.string.text_signing_in);

        loginInProgress = true;

        setButtonsClickable(true);
        setButtonsEnabled(true);

        UserManager.getInstance(this).setEmail(email);
        signInRequestId = SignInService.signInWithEmail(this, email, password);
    }

    /**
     * Registration runs only when airplane mode is off. Unlike signIn, it changes only
     * clickability and leaves the form enabled.
     */
    public void signInWithDeviceInfo(String email, String password) {
        if (!NetworkUtils.isAirplaneModeOn(this)) {
            loginInProgress = true;
            progressDialog = DialogHelper.showProgressDialog(getSupportFragmentManager(),
                    R.string.text_signing_in);

            setButtonsClickable(true);

            final UserManager userSession = UserManager.getInstance(this);
            signInRequestId = SignInService.registerNewUser(this, email, password,
                    userSession.getFirstName(), userSession.getLastName(),
                    userSession.getCountryCode(), userSession.getPostalCode(),
                    userSession.getGender(), userSession.getAgeRange(), userSession.getPhoneNumber());

            // Remembered so that getDefaultErrorMessageRes can recognise a failed registration.
            lastRequestId = signInRequestId;
        } else {
            showNetworkOfflineDialog(R.string.text_airplane_mode_enabled);
        }
    }

    /**
     * Example: a registration returns id 7, so lastRequestId becomes 7. A failure while
     * signInRequestId is still 7 gets the registration message. A later email sign-in returning 8
     * falls back to the base class message.
     */
    @Override
    protected int getDefaultErrorMessageRes() {
        // a failed registration request gets its own default error message
        if (signInRequestId == lastRequestId) {
            return R.string.register_account_default_error_message;
        }
        return super.getDefaultErrorMessageRes();
    }

    /**
     * A result from request 106 other than 201 cancels and finishes this activity as well; 201
     * keeps it open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 106 && resultCode != 201) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     *  Override dialog result for switching to reset password screen
     */
    @Override
    public void onDialogResult(DialogInterface dialog, int whichButton, String tag, Bundle data) {
        // The positive button of the incorrect-credentials dialog opens the reset-password screen
        // on top of sign-in, so Back returns to it; every other dialog result goes to the base
        // class.
        if ("incorrect_credentials_dialog".equals(tag) &&
                whichButton == DialogInterface.BUTTON_POSITIVE) {
            // switch it to reset password UIs
            replaceFragment(Fragment.instantiate(this, ResetPasswordFragment.class.getName()));
        } else {
            super.onDialogResult(dialog, whichButton, tag, data);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                setResult(2);
                finish();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    /** Lets the current fragment handle the back press first. */
    @Override
    public void onBackPressed() {
        final Fragment frag = this.getSupportFragmentManager().findFragmentById(R.id.content);

        // When the fragment is not a BackPressHandler or does not consume the press, the default
        // handling pops the back stack or finishes the activity.
        if (!(frag instanceof BackPressHandler) || !((BackPressHandler) frag).handleBackPress()) {
            super.onBackPressed();
        }
    }
}
