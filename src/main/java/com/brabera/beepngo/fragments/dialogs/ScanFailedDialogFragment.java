/*
 * A non-cancellable dialog shown after a failed scan, with a title, either one image or three
 * captioned images, up to three radio options, and positive and negative buttons. One of the two
 * configure methods must run first to pick the layout and store the resource ids; a resource id of
 * 0 hides the matching view. The positive button starts disabled and is enabled by a click on an
 * option. Button clicks are forwarded to onClick(dialog, which), and then the dialog is dismissed.
 * rootLayout, set in onCreateView, is shared with onClick.
 */
package com.brabera.beepngo.fragments.dialogs;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brabera.beepngo.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanFailedDialogFragment extends BaseDialogFragment implements View.OnClickListener {
	
	private static final Logger log = LoggerFactory.getLogger(ScanFailedDialogFragment.class);
	
	/**
	 * Assigned in onCreateView; onClick finds the positive button and radio group through it.
	 */
	LinearLayout rootLayout;

	/**
	 * Uses the single-image layout. The opt values are string resource ids, and 0 hides that
	 * option.
	 */
	public void configure(int title, int imageResource, int positiveButtonTextResource, int negativeButtonTextResource,
			int opt1, int opt2, int opt3) {
		Bundle args = new Bundle();
		setCancelable(false);
		args.putInt("content_id", R.layout.layout_scan_failed_dialog);
		args.putInt("title_id", title);
		args.putInt("icon_id", imageResource);
		args.putInt("positive_label_id", positiveButtonTextResource);
		args.putInt("negative_label_id", negativeButtonTextResource);
		args.putInt("OPT1", opt1);
		args.putInt("OPT2", opt2);
		args.putInt("OPT3", opt3);
		setArguments(args);
	}

	/**
	 * Uses the three-image layout. The arrays are expected to have exactly three entries, paired
	 * by index.
	 */
	public void configureWithImages(int title, int[] descriptionId, int[] imageResources,
			int positiveButtonTextResource, int negativeButtonTextResource, int opt1, int opt2, int opt3) {
		Bundle args = new Bundle();
		setCancelable(false);
		args.putInt("content_id", R.layout.layout_scan_failed_w_multiple_images_dialog);
		args.putInt("title_id", title);
		args.putIntArray("icon_ids", imageResources);
		args.putIntArray("icon_description_ids", descriptionId);
		args.putInt("positive_label_id", positiveButtonTextResource);
		args.putInt("negative_label_id", negativeButtonTextResource);
		args.putInt("OPT1", opt1);
		args.putInt("OPT2", opt2);
		args.putInt("OPT3", opt3);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Bundle args = getArguments();
		int contentId = args.getInt("content_id");

		View layout = inflater.inflate(contentId, container);
		
        rootLayout = (LinearLayout) layout.findViewById(R.id.scan_failed_dialog_root);

		TextView titleView = (TextView) layout.findViewById(R.id.scan_failed_dialog_top);
		int titleId = args.getInt("title_id");
		if ( titleId != 0 ) {
			titleView.setText(titleId);
		} else {
			titleView.setVisibility(View.GONE);
		}

        final TextView learnMoreView = (TextView) layout.findViewById(R.id.learn_more_link);
        learnMoreView.setOnClickListener(this);

		// Branches on the layout that configure chose.
		if ( contentId == R.layout.layout_scan_failed_dialog ) {
			ImageView imageView = (ImageView) layout.findViewById(R.id.scan_failed_dialog_image);
			int iconResourceId = args.getInt("icon_id");
			if ( iconResourceId != 0 ) {
				imageView.setImageResource(iconResourceId);
			} else {
				imageView.setVisibility(View.GONE);
			}
		} else { // multiple images
			if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
				View scrollView = rootLayout.findViewById(R.id.scan_failed_dialog_content);
				ViewGroup.LayoutParams params = scrollView.getLayoutParams();
				// In landscape, the content height is the screen height minus 80 dp. For example,
				// at density 2.0 on a 720 px tall screen: 720 − 160 = 560 px.
				float height = 80 * getResources().getDisplayMetrics().density;
				height = getResources().getDisplayMetrics().heightPixels - height;
				params.height = (int) height;
				scrollView.setLayoutParams(params);
			}

			ImageView[] imageViews = { 
					(ImageView) layout.findViewById(R.id.scan_failed_dialog_image1),
					(ImageView) layout.findViewById(R.id.scan_failed_dialog_image2),
					(ImageView) layout.findViewById(R.id.scan_failed_dialog_image3) };
			
			TextView[] tvs = { 
					(TextView) layout.findViewById(R.id.scan_failed_icon_description1),
					(TextView) layout.findViewById(R.id.scan_failed_icon_description2),
					(TextView) layout.findViewById(R.id.scan_failed_icon_description3) };

			int[] iconResourceIds = args.getIntArray("icon_ids");
			int[] iconDescriptionIds = args.getIntArray("icon_description_ids");
			// With exactly three icon ids, each positive description and image id is applied, and
			// 0 keeps the layout's default. Otherwise the pairs are hidden, one per given id.
			if (iconResourceIds != null && iconResourceIds.length == 3) {
				for (int i=0; i<iconResourceIds.length; i++) {
					if ( iconDescriptionIds[i] > 0 ) tvs[i].setText(iconDescriptionIds[i]);
					if ( iconResourceIds[i] > 0 ) imageViews[i].setImageResource(iconResourceIds[i]);
				}
			} else {
				for (int i=0; i<iconResourceIds.length; i++) {
					tvs[i].setVisibility(View.GONE);
					imageViews[i].setVisibility(View.GONE);
				}
			}
		}
		
	    // Set up the radio group options
        final int firstOptionTextResourceId = args.getInt("OPT1");
        final int secondOptionTextResourceId = args.getInt("OPT2");
        final int thirdOptionTextResourceId = args.getInt("OPT3");
        
        final RadioButton radioOption1 = (RadioButton) layout.findViewById(R.id.scan_failed_report_option1);
        final RadioButton radioOption2 = (RadioButton) layout.findViewById(R.id.scan_failed_report_option2);
        final RadioButton radioOption3 = (RadioButton) layout.findViewById(R.id.scan_failed_report_option3);
        
        // A non-zero option id shows the option and listens for its click; 0 hides it and removes
        // the listener so it cannot enable the positive button.
        if ( firstOptionTextResourceId != 0 ) {
            radioOption1.setText(firstOptionTextResourceId);
            radioOption1.setVisibility(View.VISIBLE);
            radioOption1.setOnClickListener(this);
        } else {
            radioOption1.setVisibility(View.GONE);
            radioOption1.setOnClickListener(null);
        }
        
        if ( secondOptionTextResourceId != 0 ) {
            radioOption2.setText(secondOptionTextResourceId);
            radioOption2.setVisibility(View.VISIBLE);
            radioOption2.setOnClickListener(this);
        } else {
            radioOption2.setVisibility(View.GONE);
            radioOption2.setOnClickListener(null);
        }
        
        if ( thirdOptionTextResourceId != 0 ) {
            radioOption3.setText(thirdOptionTextResourceId);
            radioOption3.setVisibility(View.VISIBLE);
            radioOption3.setOnClickListener(this);
        } else {
            radioOption3.setVisibility(View.GONE);
            radioOption3.setOnClickListener(null);
        }
        
        // clear the selected state cached from view state saving
        // it is essential to not have a selected option!
        RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.scan_failed_report_options);
        radioGroup.clearCheck();
        
		// Check the arguments to decide if we show the negative button or not
		int negativeButtonTextResourceId = args.getInt("negative_label_id");
		int positiveButtonTextResourceId = args.getInt("positive_label_id");
		
		TextView tv = (TextView) layout.findViewById(R.id.negative_button);
		// The null checks let layouts without one of the buttons still work.
		if ( tv != null ) {
			if ( negativeButtonTextResourceId != 0 ) {
				tv.setOnClickListener(this);
				tv.setText(negativeButtonTextResourceId);
			} else {
				tv.setVisibility(View.GONE);
			}
		}

		tv = (TextView) layout.findViewById(R.id.positive_button);
		if ( tv != null ) {
			if ( positiveButtonTextResourceId != 0 ) {
				tv.setOnClickListener(this);
				tv.setText(positiveButtonTextResourceId);
				// Starts disabled; only a click on an option enables it, so the positive button
				// cannot be pressed with no selection.
				tv.setEnabled(false);
			} else {
				tv.setVisibility(View.GONE);
			}
		}

		getDialog().setCancelable(false);
		
		return layout;
	}

	@Override
	public void onClick(View v) {

		// Ignores clicks while isStateReady returns false; nothing is forwarded or dismissed.
		if (!isStateReady())
			return;

		switch(v.getId()) {
            case R.id.scan_failed_report_option1:
            case R.id.scan_failed_report_option2:
            case R.id.scan_failed_report_option3:

                // Selecting an option enables the positive button; the dialog stays open
                rootLayout.findViewById(R.id.positive_button).setEnabled(true);

                // Returns before dismiss, so choosing an option keeps the dialog open.
                return;
			case R.id.negative_button:
				// Forwards BUTTON_NEGATIVE and then falls through to dismiss.
				onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
                break;
			case R.id.positive_button:
				final RadioGroup options = (RadioGroup) rootLayout.findViewById(R.id.scan_failed_report_options);
				int checkedRadioButtonId = options.getCheckedRadioButtonId();
                if (checkedRadioButtonId < -1) { // fall back to the group id for an invalid selection id
                    checkedRadioButtonId = R.id.scan_failed_report_options;
                }
				// The selected radio button's view id is passed as the "which" value, so the
				// receiver tells options apart by view id.
				onClick(getDialog(), checkedRadioButtonId);
				break;
			default:
                // Other clicks, such as the learn-more link, are forwarded with their own view id
                // and also dismiss the dialog.
                onClick(getDialog(), v.getId());
				break;
		}
		
		// Reached by every handled click except option selection.
		dismiss();
	}
	
	@Override
	protected String getFlurryScreenName() {
		// Fixed screen name, independent of the arguments.
		return "scan_failed_dialog";
	}
}
