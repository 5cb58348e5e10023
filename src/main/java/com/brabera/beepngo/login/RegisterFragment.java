/*
 * Email registration form. When its view is created it hands its Facebook and Google buttons to a
 * BaseSignInActivity host, so that activity's social sign-in flow handles them. Create account
 * validates the three fields. If they are valid and the host is a SignInActivity, it passes the
 * email and password to signInWithDeviceInfo.
 */
package com.brabera.beepngo.login;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brabera.beepngo.R;
import com.brabera.beepngo.fragments.BaseFragment;
import com.brabera.beepngo.utils.FieldValidator;
import com.brabera.beepngo.utils.flurry.FlurryHelper;

public class RegisterFragment extends BaseFragment {
	@Bind(R.id.edit_text_email) EditText mEmailEditText;
	@Bind(R.id.edit_text_password) EditText mPasswordEditText;
	@Bind(R.id.edit_text_confirm_password) EditText mPasswordConfirmEditText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register, container, false);
		ButterKnife.bind(this, view);

		if (savedInstanceState == null) {
			FlurryHelper.getInstance(getContext()).logSimpleEvent("show_register_page");
		}

		FragmentActivity activity = getActivity();
		if (activity instanceof BaseSignInActivity) {
			((BaseSignInActivity) activity).setFaceBookButton(view.findViewById(R.id.button_facebook_log_in));
			((BaseSignInActivity) activity).setGoogleLoginButton(view.findViewById(R.id.button_google_log_in));
		}

		return view;
	}

	/**
	 * One validator is reused across fields through setEditText. The results are combined with &=
	 * so every field is checked and shows its own error even after an earlier one fails. The email
	 * must be non-empty and match EMAIL_ADDRESS, the password must have at least 6 characters, and
	 * the confirmation must equal the password text. For example, password "abc" fails on length
	 * and the confirmation is still compared.
	 */
	private boolean validateInput() {
		FieldValidator fieldValidator = new FieldValidator(mEmailEditText);
		boolean valid = fieldValidator
			.requireMinLength(1, R.string.error_required, R.string.error_invalid_length, 1)
			.requirePattern(Patterns.EMAIL_ADDRESS, R.string.error_invalid_email).isValid();

		fieldValidator.setEditText(mPasswordEditText);

		valid &= fieldValidator
			.requireMinLength(6, R.string.error_required, R.string.error_invalid_length, 6)
			.isValid();

		fieldValidator.setEditText(mPasswordConfirmEditText);
		valid &= fieldValidator
			.requireEquals(mPasswordEditText.getText().toString(), R.string.error_passwords_do_not_match)
			.isValid();

		// Released once, after the last field.
		fieldValidator.release();
		return valid;
	}

	@OnClick(R.id.button_create_account)
	void onCreateAccount() {
		// Logged on every tap, even when validation then fails.
		FlurryHelper.getInstance(getContext()).logEventWithPairs("sign_in_email", "type", "sign_in_email");

		hideKeyboard();
		if(validateInput()) {
			FragmentActivity activity = getActivity();
			if(activity instanceof SignInActivity) {
				((SignInActivity)activity).signInWithDeviceInfo(mEmailEditText.getText().toString(), mPasswordEditText.getText().toString());
			}
		}
	}

	@Override
	protected String getAnalyticsName() {
		return "register";
	}
}
