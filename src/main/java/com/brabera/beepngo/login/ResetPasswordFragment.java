/*
 * Lets the user request a password-reset email. The form is prefilled with the stored email and
 * validated on send, and then a ResetPasswordAsyncTaskFragment is started under the tag
 * "ResetPasswordAsyncTaskFragment". Its outcome comes back through onSupportTaskFragmentReady,
 * which shows a toast. On success the activity finishes with result 201; on failure the result is
 * 203 and the task fragment is removed so the user can try again. While that tagged fragment
 * exists, further send clicks are ignored.
 */
package com.brabera.beepngo.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.bridatix.common.android.util.ui.SupportTaskWatcher;
import com.brabera.beepngo.R;
import com.brabera.beepngo.fragments.BaseFragment;
import com.brabera.beepngo.settings.ResetPasswordAsyncTaskFragment;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.FieldValidator;

public class ResetPasswordFragment extends BaseFragment
        implements SupportTaskWatcher {

    @Bind(R.id.edit_text_email)
    EditText mEmailEditText;
    @Bind(R.id.button_send)
    View mSendButton;
    @Bind(R.id.sign_up_view)
    View mSignUpView;
    @Bind(R.id.progress_bar)
    View mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reset_password, container, false);
        ButterKnife.bind(this, rootView);

        // The stored email, which SignInActivity.signIn saves, is put in the field with the cursor
        // at its end; an empty or absent value leaves the field blank.
        String previousEmail = UserManager.getInstance(getContext()).getEmail();
        if (!TextUtils.isEmpty(previousEmail)) {
            mEmailEditText.setText(previousEmail);
            mEmailEditText.setSelection(previousEmail.length());
        }
        return rootView;
    }

    @Override
    protected String getAnalyticsName() {
        return "reset_password";
    }

    @OnClick(R.id.button_send)
    void onClickSendButton(View view) {
        if (!isFormValid()) {
            return;
        }

        // A task fragment still present under this tag means a request is running or its result
        // has not been handled, so a second request is not started.
        if (getFragmentManager().findFragmentByTag("ResetPasswordAsyncTaskFragment") != null) {
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);
        // The argument is inverted: true disables the sign-up view and the send button while the
        // request runs.
        setInputsEnabled(true);

        ResetPasswordAsyncTaskFragment.newInstance(mEmailEditText.getText().toString())
                .show(getFragmentManager(), this, "ResetPasswordAsyncTaskFragment");
    }

    /**
     * Hands the click to SignInActivity, whose onClick swaps in RegisterFragment for this id; the
     * cast requires that host activity.
     */
    @OnClick(R.id.sign_up_view)
    void onClickSignUpView(View view) {
        ((SignInActivity)getActivity()).onClick(view);
    }

    @Override
    public void onSupportTaskFragmentReady(AsyncTaskSupportFragment fragment) {
        if (fragment instanceof ResetPasswordAsyncTaskFragment) {
            ResetPasswordAsyncTaskFragment resetPasswordAsyncTaskFragment =
                    (ResetPasswordAsyncTaskFragment) fragment;

            // A null result means the task has not finished yet, so nothing changes.
            if (resetPasswordAsyncTaskFragment.getSucceeded() != null) {
                String resultMessage = resetPasswordAsyncTaskFragment.getResultMessage();
                Activity activity = getActivity();

                mProgressBar.setVisibility(View.GONE);
                // Passing false re-enables both inputs.
                setInputsEnabled(false);

                // A message from the task takes precedence; only when it is empty does the code
                // fall back to the sent-email text or the network error text.
                if (TextUtils.isEmpty(resultMessage)) {
                    if (resetPasswordAsyncTaskFragment.getSucceeded()) {
                        //success
                        resultMessage = getString(R.string.account_info_reset_password_email_sent,
                                resetPasswordAsyncTaskFragment.getEmailAddress());
                    } else {
                        //failed
                        resultMessage = getString(R.string.network_error);
                    }
                }

                Toast.makeText(activity, resultMessage, Toast.LENGTH_LONG).show();

                // On failure the activity stays open, and removing the task fragment clears the
                // tag check in onClickSendButton so Send works again.
                if (resetPasswordAsyncTaskFragment.getSucceeded()) {
                    activity.setResult(201);
                    activity.finish();
                } else {
                    activity.setResult(203);
                    resetPasswordAsyncTaskFragment.remove(getFragmentManager());
                }
            }
        }

    }

    ///////////////////////////////////////////// private stuff ////////////////////////////////////
    private boolean isFormValid() {
        // The email must have at least one character and match Patterns.EMAIL_ADDRESS; isValid
        // reports the combined result.
        FieldValidator validator = new FieldValidator(mEmailEditText);
        return validator
                .requireMinLength(1,
                          R.string.error_required,
                                   R.string.error_invalid_length, new Object[]{Integer.valueOf(1)})
                .requirePattern(Patterns.EMAIL_ADDRESS, R.string.error_invalid_email)
                .isValid();
    }

    /**
     * The flag means "request in progress", so true disables both views and false enables them.
     */
    private void setInputsEnabled(boolean inProgress) {
        mSignUpView.setEnabled(!inProgress);
        mSendButton.setEnabled(!inProgress);
    }
}
