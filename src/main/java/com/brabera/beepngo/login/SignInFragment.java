/*
 * Email and password sign-in form. The login button validates both fields and then asks the host
 * SignInActivity to sign in, or shows the offline dialog when airplane mode is on. Clicks on the
 * forgot-password and sign-up views are handed to the activity's onClick, which swaps screens. At
 * creation it underlines the forgot-password text and gives the social login buttons to
 * BaseSignInActivity. The activity later locks the form through setFormEnabled and
 * setLoginClickable, and both of those take inverted flags.
 */
package com.brabera.beepngo.login;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brabera.beepngo.R;
import com.brabera.beepngo.fragments.BaseFragment;
import com.brabera.beepngo.utils.FieldValidator;
import com.brabera.beepngo.utils.NetworkUtils;
import com.brabera.beepngo.utils.flurry.FlurryHelper;

public class SignInFragment extends BaseFragment
        implements View.OnClickListener, TextView.OnEditorActionListener {
    @Bind(R.id.edit_text_email)
    EditText mEmailEditText;
    @Bind(R.id.edit_text_password)
    EditText mPasswordEditText;
    @Bind(R.id.button_log_in)
    Button mLoginButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sign_in, container, false);
        ButterKnife.bind(this, rootView);

        // Any editor action on the password field presses the login button; see onEditorAction.
        mPasswordEditText.setOnEditorActionListener(this);
        mLoginButton.setOnClickListener(this);

        TextView forgotPasswordText = (TextView) rootView.findViewById(R.id.forgot_password_text_view);
        String forgotPasswordTextString = getResources().getString(R.string.sign_in_form_forgot_password);
        StringBuffer sb = new StringBuffer();
        // The text is wrapped in <u> tags and parsed with Html.fromHtml to draw it underlined.
        sb.append("<u>").append(forgotPasswordTextString).append("</u>");
        Spanned makeUnderline = Html.fromHtml(sb.toString());
        forgotPasswordText.setText(makeUnderline, TextView.BufferType.SPANNABLE);

        // These views fall to the default branch of onClick and go on to the activity.
        rootView.findViewById(R.id.forgot_password).setOnClickListener(this);
        rootView.findViewById(R.id.sign_up_view).setOnClickListener(this);
        // The "sign_in" event is logged only on a fresh creation, not when the fragment is
        // recreated from saved state.
        if (null == savedInstanceState) {
            FlurryHelper.getInstance(getContext()).logEventWithPairs("sign_in", "type",
                    "cancel");
        }

        FragmentActivity activity = getActivity();

        // Only a BaseSignInActivity host receives the Facebook and Google buttons.
        if (activity instanceof BaseSignInActivity) {
            ((BaseSignInActivity) activity).setFaceBookButton(rootView.findViewById(R.id.button_facebook_log_in));
            ((BaseSignInActivity) activity).setGoogleLoginButton(rootView.findViewById(R.id.button_google_log_in));
        }

        return rootView;
    }

    @Override
    protected String getAnalyticsName() {
        return "sign_in";
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both branches need the host to be SignInActivity; any other host fails on this cast.
        final SignInActivity activity = (SignInActivity) getActivity();
        switch (id) {
            case R.id.button_log_in:
                FlurryHelper.getInstance(activity).logEventWithPairs("sign_in", "type",
                        "sign_in_email");

                //hide keyboard first
                hideKeyboard();

                // A valid form returns after starting sign-in or showing the offline dialog; an
                // invalid form only breaks out of the switch.
                if (isFormValid()) {
                    if (!NetworkUtils.isAirplaneModeOn(activity)) {
                        activity.signIn(mEmailEditText.getText().toString(), mPasswordEditText.getText().toString());
                    } else {
                        activity.showNetworkOfflineDialog(R.string.text_airplane_mode_enabled);
                    }
                    return;
                }
                break;
            default:
                activity.onClick(v);
                break;
        }
    }

    /**
     * One validator is reused, first on the email field and then on the password field. The
     * non-short-circuit &= checks the password even when the email already failed, so both fields
     * are always evaluated before the validator is released.
     */
    private boolean isFormValid() {
        final FieldValidator validator = new FieldValidator(mEmailEditText);
        boolean valid = validator
                .requireMinLength(1,
                        R.string.error_required, R.string.error_invalid_length, new Object[]{Integer.valueOf(1)})
                .requirePattern(Patterns.EMAIL_ADDRESS, R.string.error_invalid_email)
                .isValid();
        validator.setEditText(mPasswordEditText);
        valid &= validator.requireMinLength(1,
                R.string.error_required, R.string.error_invalid_length, new Object[]{Integer.valueOf(1)})
                .isValid();
        validator.release();
        return valid;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (v.getId()) {
            case R.id.edit_text_password:
                mLoginButton.performClick();
                break;
        }
        return false;
    }

    /**
     * The flag is inverted: true, as SignInActivity.signIn passes, disables the button and both
     * fields.
     */
    void setFormEnabled(boolean enabled) {
        mLoginButton.setEnabled(!enabled);
        mPasswordEditText.setEnabled(!enabled);
        mEmailEditText.setEnabled(!enabled);
    }

    /**
     * Also inverted: true makes the login button unclickable.
     */
    void setLoginClickable(boolean clickable) {
        mLoginButton.setClickable(!clickable);
    }
}
