/*
 * Settings screen that shows each stored preference as the activated state of a check icon and
 * flips it when its row is tapped. A tap writes the new value to UserManager first and then
 * updates the icon. The PIN and beam-related rows are recomputed in onResume, because
 * registration, PIN and beaming connection can change while other screens are open. Account-info
 * and about screens are started for a result, and a result of 2 closes this screen with its own
 * result code.
 */
package com.brabera.beepngo.settings;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.activities.PasscodeActivity;
import com.brabera.beepngo.beaming.BeamingServiceManager;
import com.brabera.beepngo.device.DeviceManager;
import com.brabera.beepngo.showatcheckout.ShowAtCheckoutActivity;
import com.brabera.beepngo.tutorial.TutorialManager;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.HelpshiftManager;
import com.brabera.beepngo.utils.Measured;
import com.brabera.beepngo.utils.flurry.FlurryHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Measured(openEnterAnim = R.anim.slide_in_from_bottom, openExitAnim = R.anim.activity_scale_out,
		closeEnterAnim = R.anim.activity_scale_in, closeExitAnim = R.anim.slide_out_to_bottom)
public class SettingsActivity extends MaterialDesignToolbarActivity
{
	private static final Logger logger = LoggerFactory.getLogger(SettingsActivity.class);
	private UserManager userPrefs;

	@Bind(R.id.pref_pin)
	View mPinLayout;

	@Bind(R.id.pref_pin_text)
	View mPinTextView;

	@Bind(R.id.pref_pin_checkbox)
	ImageView mPinCheckbox;

	@Bind(R.id.pref_vibrate_on_beam_checkbox)
	ImageView mVibrateOnBeamCheckbox;

	@Bind(R.id.pref_vibrate_on_beam)
	View mVibrateOnBeamLayout;

	@Bind(R.id.pref_quick_scan_checkbox)
	ImageView mQuickScanCheckbox;

	@Bind(R.id.pref_quick_scan)
	View mQuickScanLayout;

	@Bind(R.id.pref_brighten_screen_on_barcode)
	View mBrightenScreenOnBarcodeLayout;

	@Bind(R.id.pref_brighten_screen_on_barcode_checkbox)
	ImageView mBrightenScreenOnBarcodeCheckbox;

	@Bind(R.id.pref_bitmap_barcodes)
	View mBitmapBarcodeLayout;

	@Bind(R.id.pref_bitmap_barcodes_checkbox)
	ImageView mBitmapBarcodeCheckbox;

	@Override
	protected String getScreenName()
	{
		return "settings";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The orientation is locked to portrait before the base onCreate runs.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
		// bind must follow setContentView, because the fields are looked up in the inflated layout
		// and stay null until then.
		ButterKnife.bind(this);
		userPrefs = UserManager.getInstance(this);

		findViewById(R.id.pref_account_info).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				FlurryHelper.getInstance(SettingsActivity.this).logSimpleEvent("edit_account_info");
				// Request code 2 marks the account-info screen in onActivityResult.
				startActivityForResult(new Intent(getApplicationContext(), AccountInfoActivity.class), 2);
			}
		});

		findViewById(R.id.pref_tutorial).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				TutorialManager.getInstance(SettingsActivity.this).showTutorial(SettingsActivity.this);
			}
		});

		findViewById(R.id.pref_faq).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				FlurryHelper.getInstance(SettingsActivity.this).logSimpleEvent("view_faq");
				HelpshiftManager.getInstance(SettingsActivity.this).showFaqs(SettingsActivity.this);
			}
		});

		findViewById(R.id.pref_about).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				// Request code 1 marks the about screen in onActivityResult.
				startActivityForResult(new Intent(getApplicationContext(), AboutUsActivity.class), 1);
			}
		});

		findViewById(R.id.pref_notifications).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				// This screen is started without a result, so it never triggers the finish paths
				// in onActivityResult.
				startActivity(new Intent(getApplicationContext(), NotificationSettingsActivity.class));
			}
		});

		mVibrateOnBeamCheckbox.setActivated(userPrefs.isVibrateOnBeam());
		mQuickScanCheckbox.setActivated(userPrefs.isQuickScan());
		mBrightenScreenOnBarcodeCheckbox.setActivated(userPrefs.isBrightenScreenWhenShowingBarcode());
		// The icon shows the inverse of a static flag on ShowAtCheckoutActivity rather than a
		// UserManager preference, so this choice lasts only as long as the process.
		mBitmapBarcodeCheckbox.setActivated(!ShowAtCheckoutActivity.force2DBarcode);

		// onResume runs after this and recomputes the row's visibility from the beaming connection
		// alone.
		if (!DeviceManager.getInstance(this).hasBeamingHardware())
		{
			mVibrateOnBeamLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected boolean isHomeAsUpEnabled()
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				break;

			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@OnClick(R.id.pref_pin)
	public void pinLayoutClicked()
	{
		// A disabled view does not fire clicks, so this runs only for registered users (see
		// updatePinState).
		if (userPrefs.hasPin()) // disabling PIN
		{
			FlurryHelper.getInstance(this).logEventWithPairs("enable_PIN", "value", "off");
			startPasscodeActivity("com.brabera.beepngo.ACTION_REMOVE_PIN");
		}
		else // enabling PIN
		{
			FlurryHelper.getInstance(this).logEventWithPairs("enable_PIN", "value", "on");
			startPasscodeActivity("com.brabera.beepngo.ACTION_CREATE_PIN");
		}
	}

	@OnClick(R.id.pref_vibrate_on_beam)
	public void vibrateOnBeamLayoutClicked()
	{
		// The new value comes from the icon rather than the preference. For example, an activated
		// icon gives false, which is stored and then shown as a cleared icon.
		boolean flag = !mVibrateOnBeamCheckbox.isActivated();
		userPrefs.setVibrateOnBeam(flag);
		mVibrateOnBeamCheckbox.setActivated(flag);
		FlurryHelper.getInstance(this).logVibrateOnBeamChanged(flag);
	}

	@OnClick(R.id.pref_brighten_screen_on_barcode)
	public void brightenScreenOnBarcodeClicked()
	{
		boolean flag = !mBrightenScreenOnBarcodeCheckbox.isActivated();
		userPrefs.setBrightenScreenWhenShowingBarcode(flag);
		mBrightenScreenOnBarcodeCheckbox.setActivated(flag);
	}

	@OnClick(R.id.pref_quick_scan)
	public void quickScanLayoutClicked()
	{
		boolean flag = !mQuickScanCheckbox.isActivated();
		userPrefs.setQuickScan(flag);
		mQuickScanCheckbox.setActivated(flag);
		FlurryHelper.getInstance(this).logQuickScanChanged(flag);
	}

	@OnClick(R.id.pref_bitmap_barcodes)
	public void switchBarcodeView()
	{
		// If the flag was false, it becomes true and the icon is deactivated, because the icon
		// means "bitmap barcodes", the opposite of forcing 2D.
		ShowAtCheckoutActivity.force2DBarcode = !ShowAtCheckoutActivity.force2DBarcode;
		mBitmapBarcodeCheckbox.setActivated(!ShowAtCheckoutActivity.force2DBarcode);
	}

	@Override protected void onResume()
	{
		super.onResume();
		// Running this on every resume makes the PIN icon reflect a PIN created or removed in
		// PasscodeActivity once that screen closes.
		updatePinState();
		updateBeamSettingsVisibility();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A child result of 2 is turned into 3 for the about screen or 4 for account info, so the
		// caller can tell which screen closed this one.
		if (requestCode == 1 && resultCode == 2)
		{
			setResult(3);
			finish();
		}
		else if (requestCode == 2 && resultCode == 2)
		{
			setResult(4);
			finish();
		}
	}


	/**
	 * For an unregistered user the whole PIN row is disabled and the icon is cleared even if a PIN
	 * is stored, so pinLayoutClicked cannot fire.
	 */
	private void updatePinState()
	{
		if (!userPrefs.isRegistered())
		{
			mPinLayout.setEnabled(false);
			mPinTextView.setEnabled(false);
			mPinCheckbox.setEnabled(false);
			mPinCheckbox.setActivated(false);
		}
		else
		{
			mPinLayout.setEnabled(true);
			mPinTextView.setEnabled(true);
			mPinCheckbox.setEnabled(true);
			mPinCheckbox.setActivated(userPrefs.hasPin());
		}
	}

	private void updateBeamSettingsVisibility()
	{
		BeamingServiceManager manager = BeamingServiceManager.getInstance(SettingsActivity.this);
		boolean notify;
		// Both conditions are needed. For example, a connected but unregistered service hides both
		// rows.
		if (manager.isConnected() && manager.isRegistered(this))
		{
			notify = true;
		}
		else
		{
			notify = false;
		}

		// The null checks let this run before the views are bound.
		if (mBrightenScreenOnBarcodeLayout != null)
		{
			mBrightenScreenOnBarcodeLayout.setVisibility(notify ? View.VISIBLE : View.GONE);
		}

		if (mVibrateOnBeamLayout != null)
		{
			mVibrateOnBeamLayout.setVisibility(notify ? View.VISIBLE : View.GONE);
		}
	}

	private void startPasscodeActivity(String action)
	{
		Intent intent = new Intent(this, PasscodeActivity.class);
		intent.setAction(action);
		// SINGLE_TOP reuses a PasscodeActivity already at the top of the task instead of stacking
		// a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * This shows both beam-related rows as soon as the connection is reported. The registration
	 * check is applied only on the next onResume.
	 */
	@Override public void onConnected(BeamingServiceManager manager)
	{
		super.onConnected(manager);
		if (mVibrateOnBeamLayout != null)
			mVibrateOnBeamLayout.setVisibility(View.VISIBLE);
		if (mBrightenScreenOnBarcodeLayout != null)
			mBrightenScreenOnBarcodeLayout.setVisibility(View.VISIBLE);
	}

}
