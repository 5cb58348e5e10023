/*
 * Runs Facebook and Google sign-in for its subclasses. A button click checks connectivity and asks
 * the matching social helper to log in. The helper reports back through the SocialNetworkCallback
 * methods, and onSignedIn passes the access token to SignInService, keeping the returned request
 * id. onSignInResult acts only on a result whose token equals that id: it closes the progress
 * dialog, unlocks the buttons, and then either starts syncing and finishes or shows an error
 * dialog. loginInProgress, signInRequestId and the progress dialog are saved in the instance
 * bundle so that a recreated activity still matches its pending result.
 */
package com.brabera.beepngo.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.facebook.FacebookOperationCanceledException;
import com.google.android.gms.auth.GoogleAuthException;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.BaseActivity;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.geofence.GeofenceManager;
import com.brabera.beepngo.http.sync.SyncManager;
import com.brabera.beepngo.protocol.BraberaErrorCode;
import com.brabera.beepngo.protocol.BraberaServerErrorException;
import com.brabera.beepngo.social.FacebookSocialNetworkManager;
import com.brabera.beepngo.social.GooglePlusSocialNetworkManager;
import com.brabera.beepngo.social.SocialNetworkCallback;
import com.brabera.beepngo.user.LoginMethod;
import com.brabera.beepngo.user.SyncStatus;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.DialogHelper;
import com.brabera.beepngo.utils.NetworkUtils;
import com.brabera.beepngo.utils.flurry.FlurryHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseSignInActivity extends BaseActivity
		implements View.OnClickListener, SocialNetworkCallback {
	private static final Logger logger = LoggerFactory.getLogger(BaseSignInActivity.class);

	/**
	 * Id returned by the latest SignInService call. A result carrying any other token is ignored.
	 * It is 0 before the first request and after a restore that has no saved value.
	 */
	protected long signInRequestId = 0;

	/**
	 * A matching result that arrived while isSafeToCommit was false. onPostResume replays it once.
	 */
	private SignInService.SignInResult pendingSignInResult;

	protected View facebookButton;
	protected View googleButton;

	private FacebookSocialNetworkManager facebookHelper;
	private GooglePlusSocialNetworkManager googleHelper;

	/**
	 * True from the start of a server sign-in until its result is handled or a social error
	 * arrives. While true, back navigation only shows a toast.
	 */
	protected boolean loginInProgress;
	protected DialogFragment progressDialog;

	protected UserManager userSession;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restoring these lets a sign-in that was running before recreation still match its
		// result. The old progress dialog is reattached instead of being left on screen with no
		// reference.
		if (savedInstanceState != null) {
			loginInProgress = savedInstanceState.getBoolean("is_login_happening", false);
			signInRequestId = savedInstanceState.getLong("sign_in_request_id", 0);
			if (savedInstanceState.containsKey("progress_dialog")) {
				progressDialog = (DialogFragment) getSupportFragmentManager().getFragment(savedInstanceState, "progress_dialog");
			}
		}
		// Both helpers get this activity as their context and as their callback.
		facebookHelper = new FacebookSocialNetworkManager(this, this);
		googleHelper = new GooglePlusSocialNetworkManager(this, this);
		userSession = UserManager.getInstance(this);
	}

	/**
	 * Passing null clears the field and sets no listener. setButtonsEnabled and
	 * setButtonsClickable do nothing unless both buttons are set.
	 */
	public void setFaceBookButton(View facebookButton) {
		this.facebookButton = facebookButton;
		if (this.facebookButton != null) {
			this.facebookButton.setOnClickListener(this);
		}
	}

	public void setGoogleLoginButton(View googleButton) {
		this.googleButton = googleButton;
		if (this.googleButton != null) {
			this.googleButton.setOnClickListener(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("is_login_happening", loginInProgress);
		outState.putLong("sign_in_request_id", signInRequestId);
		// The dialog is stored only while it is added, so onCreate restores it only when the key
		// is present.
		if (progressDialog != null && progressDialog.isAdded()) {
			getSupportFragmentManager().putFragment(outState, "progress_dialog", progressDialog);
		}
	}

	@Override
	public void onClick(View view) {
		// The social login starts only if checkConnectivity passes. Otherwise checkConnectivity
		// has already shown the offline dialog.
		switch (view.getId()) {
			case R.id.button_facebook_log_in:
				FlurryHelper.getInstance(this).logEventWithPairs("sign_in", "type", "signIn_facebook");
				hideKeyboard();
				if (checkConnectivity()) {
					facebookHelper.login();
				}
				break;
			case R.id.button_google_log_in:
				FlurryHelper.getInstance(this).logEventWithPairs("sign_in", "type", "signIn_google");
				hideKeyboard();
				if (checkConnectivity()) {
					googleHelper.login();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Airplane mode is checked first so that it gets its own message, even though it also means
	 * the device is not connected.
	 */
	private boolean checkConnectivity() {
		boolean validInput = false;
		if (NetworkUtils.isAirplaneModeOn(this)) {
			showNetworkOfflineDialog(R.string.text_airplane_mode_enabled);
		} else if (!NetworkUtils.isConnected(this)) {
			showNetworkOfflineDialog(R.string.text_not_connected);
		} else {
			validInput = true;
		}
		return validInput;
	}

	/**
	 * The flag is inverted: true disables both buttons and false enables them, which matches the
	 * calls made when a sign-in starts and ends.
	 */
	protected void setButtonsEnabled(boolean buttonsEnabled) {
		if (facebookButton != null && googleButton != null) {
			facebookButton.setEnabled(!buttonsEnabled);
			googleButton.setEnabled(!buttonsEnabled);
		}
	}

	/**
	 * Also inverted: true makes both buttons unclickable.
	 */
	protected void setButtonsClickable(boolean clickable) {
		if (facebookButton != null && googleButton != null) {
			facebookButton.setClickable(!clickable);
			googleButton.setClickable(!clickable);
		}
	}

	/**
	 * Shows progress, marks the sign-in as running and locks the buttons, then keeps the request
	 * id. The result of this call is later matched against that id.
	 */
	private void startFacebookSignIn(String token) {
		progressDialog = DialogHelper.showProgressDialog(getSupportFragmentManager(), R.string.text_signing_in_with_fb);
		loginInProgress = true;
		setButtonsClickable(true);
		setButtonsEnabled(true);

		signInRequestId = SignInService.signInWithFacebook(this, token);
	}

	private void startGoogleSignIn(String token) {
		progressDialog = DialogHelper.showProgressDialog(getSupportFragmentManager(), R.string.text_signing_in_with_google);
		loginInProgress = true;
		setButtonsClickable(true);
		setButtonsEnabled(true);

		signInRequestId = SignInService.signInWithGoogle(this, token);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			processed = true;
		} else {
			processed = super.onOptionsItemSelected(item);
		}
		return processed;
	}

	/**
	 * Leaving is refused while a sign-in runs. Otherwise the activity finishes with
	 * RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		if (loginInProgress) {
			showToast(R.string.please_wait,false);
		} else {
			setResult(Activity.RESULT_CANCELED);
			super.onBackPressed();
		}
	}

	protected void onSignInResult(SignInService.SignInResult res) {
		// Stale results are dropped without touching the dialog or the buttons. A current result
		// arriving while isSafeToCommit is false is kept and handled in onPostResume.
		if (res.token == signInRequestId && !isSafeToCommit()) {
			pendingSignInResult = res;
			return;
		}
		// Undoes what startFacebookSignIn and startGoogleSignIn set: it dismisses the dialog,
		// clears loginInProgress and re-enables the buttons.
		if (res.token == signInRequestId && isSafeToCommit()) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			loginInProgress = false;
			setButtonsEnabled(false);
			setButtonsClickable(false);

			// After each Google result, whether it succeeded or failed, the Google session is
			// logged out.
			if (res.method == LoginMethod.GOOGLE) {
				googleHelper.logout(true);
			}

			// On success the user is flagged for update and card sync is marked started. The code
			// queues the user upload and the offer, retailer, brand and category syncs, then
			// returns RESULT_OK to the caller.
			if (res.success) {
				// The returned instance is discarded; the call is made only for its effects.
				GeofenceManager.getInstance(this);
				UserManager userManager = UserManager.getInstance(this);
				userManager.setShouldUpdateUser(true);
				userManager.setCardsSyncStatus(SyncStatus.SYNC_STARTED);

				SyncManager syncManager = SyncManager.getInstance(this);
				syncManager.sync("com.brabera.beepngo.ACTION_SYNC_UPLOAD_USER");
				syncManager.syncOffers(true);
				syncManager.syncRetailers(true);
				syncManager.syncBrands(true);
				syncManager.syncCategories(true);

				setResult(Activity.RESULT_OK);
				finish();
				logger.debug("Signin completed");

				// The form is started even though finish() has already been called. The intent is
				// built from the application context.
				LoginPrefs loginPrefs = LoginPrefs.getInstance(this);
				if (loginPrefs.needsDemographics()) {
					Intent intent = new Intent(getApplicationContext(), DemographicsFormActivity.class);
					startActivity(intent);
				}

			} else {
				// On failure the user is marked unregistered. A server error becomes a BasicDialog
				// that begins with the server's message. Any other error shows the not-connected
				// dialog.
				userSession.setRegistered(false);
				if (res.error instanceof BraberaServerErrorException) {
					BraberaServerErrorException serverException = (BraberaServerErrorException) res.error;
					BasicDialog invalidSignInDialog = new BasicDialog();
					invalidSignInDialog.setMessage(0, serverException.errorMessage);
					// This is the same tag that showErrorDialog uses.
					String DIALOG_TAG = "error_dialog";
					// Email failures other than USER_AUTH_FAILURE_NOACCOUNT get Reset and Try
					// again buttons, plus a credentials message when the server sent none. Every
					// other server error with an empty message uses getDefaultErrorMessageRes().
					if (res.method == LoginMethod.EMAIL && (serverException.errorCode != BraberaErrorCode.USER_AUTH_FAILURE_NOACCOUNT.code)) {
						DIALOG_TAG = "incorrect_credentials_dialog";
						invalidSignInDialog.setButtons(R.string.text_reset, R.string.text_try_again);
						if (TextUtils.isEmpty(serverException.errorMessage)) {
							invalidSignInDialog.setMessage(0, R.string.username_password_do_not_match);
						}
					} else {
						if (TextUtils.isEmpty(serverException.errorMessage)) {
							invalidSignInDialog.setMessage(0, getDefaultErrorMessageRes());
						}
					}
					invalidSignInDialog.show(getSupportFragmentManager(), DIALOG_TAG);
				} else {
					showNetworkOfflineDialog(R.string.text_not_connected);
				}
			}
		}
	}

	/**
	 * Message for server errors that arrive without text, except email credential failures.
	 * Subclasses may override it.
	 */
	protected int getDefaultErrorMessageRes() {
		return R.string.sign_in_default_error_message;
	}

	/**
	 * The token is read from the helper that reported the sign-in. Other networks are ignored.
	 */
	@Override
	public final void onSignedIn(SocialNetwork network) {
		if (network == SocialNetwork.FACEBOOK) {
			startFacebookSignIn(facebookHelper.getAccessToken());
		} else if (network == SocialNetwork.GOOGLE_PLUS) {
			startGoogleSignIn(googleHelper.getAccessToken());
		}
	}

	@Override
	public void onSignedOut(SocialNetwork network) {
		logger.debug("Logged Out:" + network);
	}

	@Override
	public void onError(SocialNetwork network, Exception e) {
		logger.warn("Trouble logging in to social network {}", network, e);
		boolean errorDialogShown = false;

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		loginInProgress = false;

		setButtonsEnabled(false);
		setButtonsClickable(false);

		if (network == SocialNetwork.GOOGLE_PLUS) {
			if (e instanceof GoogleAuthException) {
				errorDialogShown = true;
				showToast(e.getLocalizedMessage(), true);
			}
		} else if (network == SocialNetwork.FACEBOOK && e != null) {
			if (e instanceof FacebookOperationCanceledException) {
				FacebookOperationCanceledException foce = (FacebookOperationCanceledException) e;
				String foceMessage = foce.getMessage();
				if (foceMessage != null && foceMessage.contains("user changed the password")) {
					errorDialogShown = true;
					showErrorDialog(R.string.text_fb_login_session_error);
				}
			} else {
				errorDialogShown = true;
				showToast(e.getLocalizedMessage(), true);
			}
		}

		if (!errorDialogShown) {
			showErrorDialog(R.string.sign_in_default_error_message);
		}
	}

	private void showErrorDialog(int errorMessageResource) {
		BasicDialog basicDialog = new BasicDialog();
		basicDialog.setMessage(0, errorMessageResource);
		basicDialog.show(getSupportFragmentManager(), "error_dialog");
	}

	/**
	 * Registration on the bus is paired with the unregister in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		googleHelper.onResume();
		facebookHelper.onResume();
		BusProvider.getInstance().register(this);
	}

	/**
	 * A user who is already registered, however that happened, finishes at once with RESULT_OK.
	 * The helpers' onStart runs only otherwise.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (userSession.isRegistered()) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			googleHelper.onStart();
			facebookHelper.onStart();
		}
	}

	/**
	 * The field is cleared before the replay, so onSignInResult can park the result again if
	 * committing is still not safe.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (pendingSignInResult != null) {
			SignInService.SignInResult res = pendingSignInResult;
			pendingSignInResult = null;
			onSignInResult(res);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		googleHelper.onPause();
		facebookHelper.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		googleHelper.onDestroy();
		facebookHelper.onDestroy();
		BusProvider.getInstance().unregister(this);
	}

	/**
	 * The Google helper gets the result first. The Facebook helper sees it only if Google returns
	 * false.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (!googleHelper.onActivityResult(requestCode, resultCode, data)) {
			facebookHelper.onActivityResult(requestCode, resultCode, data);
		}
	}
}
