/*
 * Shows the demographics form locked to portrait. The Done button asks the embedded
 * DemographicsFragment to save, and only when that succeeds does the activity finish with
 * RESULT_OK. The result intent carries the extras of the intent that launched it. The start and
 * completion events go to both analytics helpers, and the start event is skipped when the activity
 * is recreated.
 */
package com.brabera.beepngo.login;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.BaseActivity;
import com.brabera.beepngo.settings.DemographicsFragment;
import com.brabera.beepngo.utils.countly.OfferAnalytics;
import com.brabera.beepngo.utils.flurry.FlurryHelper;

public class DemographicsFormActivity extends BaseActivity {

	private DemographicsFragment demographicsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lock the orientation to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.demographics_form_activity);

		FragmentManager fm = getSupportFragmentManager();

		// The fragment is declared in the layout, so it is found by id rather than added here.
		demographicsFragment = (DemographicsFragment) fm.findFragmentById(R.id.demographics_fragment);

		Button doneButton = (Button) findViewById(R.id.done_button);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveFormAndFinish();
			}
		});
		if (savedInstanceState == null) {
			FlurryHelper.getInstance(this).logSimpleEvent("demographics_start");
			OfferAnalytics.getInstance(this).reportDemographicsStart();
		}
	}

	private void saveFormAndFinish() {
		// If saveForm returns false the activity stays open and nothing is logged.
		if(demographicsFragment.saveForm()) {
			Intent intent = new Intent();
			// Copies the launching intent's extras into the result intent.
			intent.putExtras(getIntent());
			setResult(RESULT_OK, intent);
			finish();

			FlurryHelper.getInstance(this).logSimpleEvent("demographics_complete");
			OfferAnalytics.getInstance(this).reportDemographicsComplete();
		}
	}
}
