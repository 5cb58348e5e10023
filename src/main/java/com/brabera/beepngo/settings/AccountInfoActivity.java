/*
 * Shows the account screen: a demographics form saved by the update button, a bottom action whose
 * text and behaviour depend on how the user signed in, and a sign-out button. The bottom action is
 * recomputed on every resume. Reset password goes through a confirmation dialog, then a task
 * fragment that sends the request for the user's email. When that fragment reports ready with a
 * result, it is removed and a success or error dialog is shown.
 */
package com.brabera.beepngo.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.bridatix.common.android.util.ui.SupportTaskWatcher;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.fragments.dialogs.BaseDialogFragment;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.login.SignInActivity;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.DialogHelper;
import com.brabera.beepngo.utils.flurry.FlurryHelper;

/**
 * Activity to display and manage the user's account information.
 */
public class AccountInfoActivity extends MaterialDesignToolbarActivity implements SupportTaskWatcher,
    BaseDialogFragment.DialogResultListener {
  private UserManager userManager;
  /**
   * Looked up by id in onCreate; the update button saves its form.
   */
  private DemographicsFragment demographicsFragment;

  @Bind(R.id.bottom_action)
  protected TextView mBottomActionTextView;
  @Bind(R.id.sign_out_button)
  protected TextView mSignOutButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    setContentView(R.layout.account_info_activity);
    // Binding must come after setContentView so the bound views already exist.
    ButterKnife.bind(this);

    setActionBarTitleRes(R.string.pref_account_info);

    userManager = UserManager.getInstance(this);

    demographicsFragment = (DemographicsFragment) getSupportFragmentManager().findFragmentById(R.id.demographics_fragment);

    ((TextView) findViewById(R.id.button_update)).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The screen closes only when saveForm returns true; otherwise it stays open on the form.
        if (demographicsFragment.saveForm()) {
          finish();
        }
      }
    });
  }

  @Override
  protected boolean isHomeAsUpEnabled() {
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Recomputed on each resume so the action matches the sign-in state whenever the screen
    // returns to the foreground.
    updateAccountAction();
  }

  private void updateAccountAction() {
    int actionTextRes;
    final Action action;
    // Registered users of the two named login methods get a label with no action, other registered
    // users get reset password, and unregistered users get sign-in.
    if (userManager.isRegistered()) {
      switch (userManager.getLoginMethod()) {
        case FACEBOOK:
          actionTextRes = R.string.account_info_facebook;
          action = Action.NONE;
          break;
        case GOOGLE:
          actionTextRes = R.string.account_info_google;
          action = Action.NONE;
          break;
        default:
          actionTextRes = R.string.account_info_reset_password;
          action = Action.RESET_PASSWORD;
          break;
      }
    } else {
      actionTextRes = R.string.pref_sign_in_or_register;
      action = Action.SIGN_IN;
    }

    mBottomActionTextView.setText(actionTextRes);
    // A new listener replaces the previous one on each resume and captures the action chosen
    // above.
    mBottomActionTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        switch (action) {
          case RESET_PASSWORD:
            BasicDialog fragment = new BasicDialog();
            fragment.setButtonType(BasicDialog.DialogButtonType.OK_CANCEL);
            fragment.setTitleAndMessage(R.string.text_reset_password, R.string.account_info_reset_password_dialog_message);
            fragment.show(getSupportFragmentManager(), "ResetPasswordDialog");
            break;
          case SIGN_IN:
            startActivity(new Intent(getApplicationContext(), SignInActivity.class));
            break;
          case NONE:
            break;
          default:
            throw new RuntimeException("Unhandled action " + action);
        }
      }
    });

    // Sign-out is visible for every registered user and hidden only when the action is sign-in.
    mSignOutButton.setVisibility(action != Action.SIGN_IN ? View.VISIBLE : View.GONE);
    if (action != Action.SIGN_IN) {
      mSignOutButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Logs out, sets result code 2 and finishes, then logs the sign-out analytics event.
          AccountInfoActivity.this.logout(false, false);
          setResult(2);
          finish();

          FlurryHelper.getInstance(AccountInfoActivity.this).logSimpleEvent("sign_out");
        }
      });
    }
  }

  @Override
  public void onDialogResult(DialogInterface dialog, int which, String tag, Bundle data) {

    // Only a positive answer on the reset prompt starts the request; any other result, including
    // cancel, goes to the superclass.
    if ("ResetPasswordDialog".equals(tag) && which == DialogInterface.BUTTON_POSITIVE) {
      ResetPasswordAsyncTaskFragment.newInstance(userManager.getEmail()).show(
          getSupportFragmentManager(), this, "reset_password_async_task_fragment");
    } else {
      super.onDialogResult(dialog, which, tag, data);
    }
  }

  @Override
  public void onSupportTaskFragmentReady(AsyncTaskSupportFragment asyncTaskSupportFragment) {
    if (asyncTaskSupportFragment instanceof ResetPasswordAsyncTaskFragment) {
      ResetPasswordAsyncTaskFragment fragment = (ResetPasswordAsyncTaskFragment) asyncTaskSupportFragment;

      // getSucceeded is null while the request is still running, and nothing is done then.
      if (fragment.getSucceeded() != null) {
        fragment.remove(getSupportFragmentManager());

        if (fragment.getSucceeded()) {
          DialogHelper.showAddCardSuccessDialog(getSupportFragmentManager(),
              "password_reset_email_sent_success_dialog", R.string.account_info_reset_password_email_sent, userManager
                  .getEmail());
        } else {
          String message = fragment.getResultMessage();
          // A null or empty message falls back to the network error text.
          if (TextUtils.isEmpty(message)) {
            message = getString(R.string.network_error);
          }

          BasicDialog basicDialog = new BasicDialog();
          basicDialog.setTitleAndMessageText(R.string.text_reset_password, message);
          basicDialog.showDialog(getSupportFragmentManager());
        }
      }
    }
  }

  @Override
  protected String getScreenName() {
    return "account_info";
  }

  /**
   * Chosen in updateAccountAction and used by the bottom action's click listener and the sign-out
   * visibility.
   */
  private enum Action {
    NONE,
    RESET_PASSWORD,
    SIGN_IN,
  }
}
