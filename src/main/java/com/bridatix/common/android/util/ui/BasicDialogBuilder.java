/*
 * Collects dialog options in a Bundle and shows a BasicDialogFragment built from it. The
 * fragment's DialogCreator turns the bundle into an AlertDialog and, on dismissal, reports the
 * pressed button to a DialogListener chosen by flags in the same bundle. Button clicks only record
 * the button and dismiss, so every outcome, including a cancel, flows through onDismiss and
 * handleDismiss. Absent integer keys read as 0, meaning not set.
 */
package com.bridatix.common.android.util.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p/>
 * DialogBuilder to build and show an AlertDialog wrapped in a {@link DialogFragment}.
 * The result of the dialog is delivered to a {@link DialogListener}.
 */
public class BasicDialogBuilder {
	private static final Logger LOG = LoggerFactory.getLogger(BasicDialogBuilder.class);

	public interface FragmentFactory {
		BasicDialogFragment createFragment();
	}
	private FragmentFactory fragmentFactory;

	{
		// The only factory assigned in this class; it yields the platform-fragment variant that
		// show below needs.
		fragmentFactory = new FragmentFactory() {
			@Override
			public BasicDialogFragment createFragment() {
				return new BasicDialogFragment();
			}
		};
	}

	private final Bundle arguments = new Bundle();

	public BasicDialogBuilder setMessageId(int messageId) {
		arguments.putInt("ARG_MESSAGE_ID", messageId);
		// Removing the literal message leaves the id as the only message source; createDialog
		// prefers a nonzero id anyway.
		arguments.remove("ARG_MESSAGE");
		return this;
	}

	public BasicDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
		arguments.putBoolean("ARG_CANCELED_ON_TOUCH_OUTSIDE", canceledOnTouchOutside);
		return this;
	}

	public void show(FragmentManager fragmentManager, String tag) {
		final BasicDialogFragment fragment = fragmentFactory.createFragment();
		fragment.setArguments(arguments);
		fragment.show(fragmentManager, tag);
	}

	private static class DialogCreator implements DialogInterface.OnClickListener {

		/**
		 * Stays BUTTON_NEGATIVE unless a button is clicked, so a dialog cancelled by back or an
		 * outside touch reports the negative button.
		 */
		private int selectedButton = DialogInterface.BUTTON_NEGATIVE;

		public Dialog createDialog(Bundle savedInstanceState, Context context, Bundle arguments) {
			// Wraps the context only for a nonzero theme id; an absent key reads 0 and keeps the
			// given context.
			int theme = arguments.getInt("ARG_CUSTOM_THEME_ID");
			if(theme != 0)
				context = new ContextThemeWrapper(context, theme);

			final AlertDialog.Builder builder = new AlertDialog.Builder(context);

			int titleId = arguments.getInt("ARG_TITLE_ID");
			// A nonzero title resource id takes precedence over ARG_TITLE text.
			if (titleId != 0) {
				builder.setTitle(titleId);
			} else {
				builder.setTitle(arguments.getCharSequence("ARG_TITLE"));
			}

			int messageId = arguments.getInt("ARG_MESSAGE_ID");
			if (messageId != 0) {
				// Format arguments, when present, fill the message resource's placeholders through
				// getString(id, args).
				Object[] messageArgs = (Object[]) arguments.getSerializable("ARG_MESSAGE_ARGS");
				builder.setMessage(messageArgs != null ? context.getString(messageId, messageArgs) : context.getString(messageId));
			} else {
				builder.setMessage(arguments.getString("ARG_MESSAGE"));
			}

			int positiveButton = arguments.getInt("ARG_POSITIVE_BUTTON_ID");
			// Each button appears only if its label id is nonzero, and all share this click
			// listener.
			if (positiveButton != 0) {
				builder.setPositiveButton(positiveButton, this);
			}
			int negativeButton = arguments.getInt("ARG_NEGATIVE_BUTTON_ID");
			if (negativeButton != 0) {
				builder.setNegativeButton(negativeButton, this);
			}
			int neutralButton = arguments.getInt("ARG_NEUTRAL_BUTTON_ID");
			if (neutralButton != 0) {
				builder.setNeutralButton(neutralButton, this);
			}
			// Cancelable defaults to true, while canceled-on-touch-outside below defaults to false
			// when unset.
			builder.setCancelable(arguments.getBoolean("ARG_CANCELABLE", true));

			final Dialog dialog = builder.show();
			dialog.setCanceledOnTouchOutside(arguments.getBoolean("ARG_CANCELED_ON_TOUCH_OUTSIDE"));
			final int customViewId = arguments.getInt("ARG_CUSTOM_VIEW_ID");
			// Done after show, once the dialog's layout with the android.R.id.custom frame has
			// been built.
			if (customViewId != 0) {
				final View view = dialog.getLayoutInflater().inflate(customViewId, null);
				final FrameLayout custom = (FrameLayout) dialog.findViewById(android.R.id.custom);
				custom.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			return dialog;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * android.content.DialogInterface.OnClickListener#onClick(android.content
		 * .DialogInterface, int)
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			selectedButton = which;
			dialog.dismiss();
		}

		public void handleDismiss(DialogInterface dialog, Bundle arguments, Object targetFragment, int currentRequest, Activity activity) {
			// Without an activity nothing is reported and nothing is finished.
			if (activity == null) {
				LOG.warn("activity is null when dismissing dialog {}", dialog);
			} else {
				int requestCode;
				DialogListener listener;
				// The fragment flag wins over the activity flag. For example, with both set and a
				// null target fragment, a warning is logged and the method returns, so no listener
				// is called and the finish step is skipped.
				if (arguments.getBoolean("ARG_SEND_RESULT_TO_FRAGMENT")) {
					if (targetFragment == null) {
						LOG.warn("targetFragment is null when dismissing dialog {}", dialog);
						return;
					}
					listener = (DialogListener) targetFragment;
					requestCode = currentRequest;
				} else if (arguments.getBoolean("ARG_SEND_RESULT_TO_ACTIVITY")) {
					// An activity that does not implement DialogListener is a hard error rather
					// than a silent skip.
					if (!(activity instanceof DialogListener)) {
						throw new ClassCastException(activity + " is not a BasicDialogListener");
					}
					listener = (DialogListener) activity;
					requestCode = arguments.getInt("ARG_RESULT_ACTIVITY_REQUEST_CODE");
				} else {
					// With neither flag set, no listener is called but the finish step below still
					// runs.
					listener = null;
					requestCode = 0;
				}
				if(listener != null) {
					listener.onDialogResult(requestCode, selectedButton, arguments.getBundle("ARG_EXTRAS"));
				}

				// Finishes the host with the stored result code; an unset code reads 0, which
				// equals Activity.RESULT_CANCELED.
				if (arguments.getBoolean("ARG_FINISH_ACTIVITY_ON_DISMISS")) {
					activity.setResult(arguments.getInt("ARG_FINISH_ACTIVITY_ON_DISMISS_RESULT_CODE"));
					activity.finish();
				}
			}
		}
	}

	public static class BasicDialogFragment extends android.app.DialogFragment {
		/**
		 * Each fragment instance owns its creator, so the pressed button is tracked per dialog.
		 */
		private final DialogCreator dialogCreator;

		{
			dialogCreator = new DialogCreator();
		}

		@Override
		public void show(FragmentManager manager, String tag) {
			// Skips showing when the tag is already taken, so repeated calls with one tag leave a
			// single dialog.
			final android.app.Fragment fragment = manager.findFragmentByTag(tag);
			if(fragment != null)
				LOG.warn("Ignoring call to show dialog because a fragment with tag {} already exists", tag);
			else
				super.show(manager, tag);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return dialogCreator.createDialog(savedInstanceState, getActivity(), getArguments());
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.app.DialogFragment#onDismiss(android.content.DialogInterface)
		 */
		@Override
		public void onDismiss(DialogInterface dialog) {
			// super runs first, then the result is reported with this fragment's arguments, target
			// and request code.
			super.onDismiss(dialog);

			dialogCreator.handleDismiss(dialog, getArguments(), getTargetFragment(), getTargetRequestCode(), getActivity());
		}
	}

	/**
	 * Same creation and dismissal path as BasicDialogFragment, for hosts using the support-library
	 * FragmentManager.
	 */
	public static class BasicDialogFragmentSupportV4 extends android.support.v4.app.DialogFragment {
		private final DialogCreator dialogCreator;

		{
			dialogCreator = new DialogCreator();
		}

		@Override
		public void show(android.support.v4.app.FragmentManager manager, String tag) {
			final android.support.v4.app.Fragment fragment = manager.findFragmentByTag(tag);
			if(fragment != null)
				LOG.warn("Ignoring call to show dialog because a fragment with tag {} already exists", tag);
			else
				super.show(manager, tag);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return dialogCreator.createDialog(savedInstanceState, getActivity(), getArguments());
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.support.v4.app.DialogFragment#onDismiss(android.content.DialogInterface)
		 */
		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);

			// The target fragment and request code come from the support library, and
			// handleDismiss uses them when ARG_SEND_RESULT_TO_FRAGMENT is set.
			dialogCreator.handleDismiss(dialog, getArguments(), getTargetFragment(), getTargetRequestCode(), getActivity());
		}
	}
}
