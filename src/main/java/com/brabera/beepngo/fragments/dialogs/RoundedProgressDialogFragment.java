/*
 * A progress dialog whose layout, message and cancellability come from the arguments written by
 * configure. configure must be called before the fragment is shown, because onCreateView reads
 * those arguments unconditionally.
 */
package com.brabera.beepngo.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabera.beepngo.R;

public class RoundedProgressDialogFragment extends BaseDialogFragment {
	
	/**
	 * With no params, varargs passes an empty array and the message is shown without formatting.
	 */
	public void configure(int messageResource, boolean cancelable, String ... params) {

		Bundle args = new Bundle();
		args.putBoolean("cancellable", cancelable);
		setCancelable(cancelable);
		args.putInt("content_id", R.layout.layout_progress_dialog);
		args.putInt("message_id", messageResource);
		args.putStringArray("message_params", params);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Bundle args = getArguments();
		int contentId = args.getInt("content_id");

		View layout = inflater.inflate(contentId, container);

		TextView messageView = (TextView) layout.findViewById(R.id.dialog_message);
		int messageId = args.getInt("message_id");
		if ( messageId != 0 ) {
			String[] parameters = args.getStringArray("message_params");
			// Parameters are passed as format arguments. For example, "Saving %1$s" with {"Card"}
			// gives "Saving Card".
			if ( parameters != null && parameters.length > 0 ) {
				String message = getActivity().getString(messageId, (Object[]	) parameters);
				messageView.setText(message);
			} else
				messageView.setText(messageId);
		} else {
			// A message id of 0 hides the text view rather than showing empty text.
			messageView.setVisibility(View.GONE);
		}
		// Applied to the dialog once it exists; if the key is absent, the dialog defaults to
		// cancellable.
		getDialog().setCancelable(args.getBoolean("cancellable", true));
		
		return layout;
	}
	
}
