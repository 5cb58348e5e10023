/*
 * Builds a non-touch-cancellable, indeterminate ProgressDialog from three values: message id,
 * cancellability and theme. These are read from saved state or the arguments, and
 * onSaveInstanceState stores them back under the same keys.
 */
package com.brabera.beepngo.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressDialogFragment extends BaseDialogFragment {

	private static final Logger log = LoggerFactory.getLogger(ProgressDialogFragment.class);
	
	private boolean cancellable;
	private int messageId;
	private int theme;

	/**
	 * Saves the three fields so onCreateDialog can rebuild the same dialog after recreation. On
	 * first creation they come from the arguments, under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("message_id", messageId);
        outState.putBoolean("cancellable", cancellable);
        outState.putInt("theme", theme);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Saved state takes precedence over the arguments. If both are null, the fields keep their
		// defaults, so messageId is 0 and the next check throws.
		Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
		if ( state != null ) {
			messageId = state.getInt("message_id"); 
			cancellable = state.getBoolean("cancellable");
			theme = state.getInt("theme");
		}
		
		// A theme of 0 lets the platform use the context's default dialog theme.
		ProgressDialog dlg = new ProgressDialog(getActivity(), theme);
		dlg.setIndeterminate(true);
		
		// A missing "message_id" reads as 0 and fails here, so callers must always supply a
		// message.
		if ( messageId == 0 )
			throw new IllegalArgumentException("This progress dialog has no message");
		if ( messageId != 0 ) {
			dlg.setMessage(getActivity().getString(messageId));
		}
		
		dlg.setCancelable(cancellable);
		dlg.setCanceledOnTouchOutside(false);
		// Cancellability is applied to both the dialog and the fragment so the two agree.
		setCancelable(cancellable);
		return dlg;
	}

}
