/*
 * Shows a success dialog built from the arguments that configure writes, then dismisses itself
 * after two seconds. onCreateView inflates the given layout and paints the footer with a rounded
 * tiled bitmap: green by default, or gray with purple text when footer_color is 1. Where the
 * message goes depends on whether parameters were passed. configure must run before showing,
 * because the arguments are read without a null check and getFlurryScreenName also reads them.
 */
package com.brabera.beepngo.fragments.dialogs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.utils.RoundedBitmapDrawable;

public class RoundedSuccessFragment extends BaseDialogFragment {
	
	/**
	 * The contentId layout must contain dialog_message, footer_message and dialog_footer_layout. A
	 * footerColor of 1 selects the gray style; any other value gives green.
	 */
	public void configure(String flurryScreenName, int contentId, int messageResource, boolean cancelable, int footerColor, String ... params) {

		Bundle args = new Bundle();
		args.putBoolean("cancellable", cancelable);
		setCancelable(cancelable);
		args.putString("screenName", flurryScreenName);
		args.putInt("content_id", contentId);
		args.putInt("message_id", messageResource);
		args.putInt("dismiss_duration", 2000);
		args.putInt("footer_color", footerColor);
		args.putStringArray("message_params", params);
		setArguments(args);
	}

	@Override
	protected String getFlurryScreenName() {
		// Returns the screen name passed to configure.
		return getArguments().getString("screenName");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final Bundle args = getArguments();
		int contentId = args.getInt("content_id");

		// Dynamically change the layout footer color
		int color = args.getInt("footer_color");

		// Inflate the layout
		View layout = inflater.inflate(contentId, container);

		int messageId = args.getInt("message_id");
		TextView messageView = (TextView) layout.findViewById(R.id.dialog_message);
		TextView footerMessage = (TextView) layout.findViewById(R.id.footer_message);
		
		int footerResourceId = R.drawable.tile_pattern_green;
		
		if (color == 1){
			// Find the Alternate Color resources
			footerResourceId = R.drawable.tile_pattern_gray;
			
			// Change Font Color
			footerMessage.setTextColor(getResources().getColor(R.color.bng_purple));
		}
			
        // The chosen tile is decoded into a bitmap and wrapped in a RoundedBitmapDrawable for the
        // footer background.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),footerResourceId);
        layout.findViewById(R.id.dialog_footer_layout).setBackground(
                new RoundedBitmapDrawable(bitmap, 0));
		
		// Set up the text
		String[] parameters = args.getStringArray("message_params");
		// With parameters, the message goes in the body and only the first parameter in the
		// footer; any others are ignored. Without parameters, the body is hidden and the message
		// moves to the footer.
		if ( parameters != null && parameters.length > 0 ) {
			messageView.setText(messageId);
			footerMessage.setText(parameters[0]);
		} else {
			messageView.setVisibility(View.GONE);
			footerMessage.setText(messageId);
		}
		getDialog().setCancelable(args.getBoolean("cancellable", true));
		
		// Close dialog after time period
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				dismissAllowingStateLoss();
			}
		}, args.getInt("dismiss_duration", 2000));
		
		return layout;
	}


}
