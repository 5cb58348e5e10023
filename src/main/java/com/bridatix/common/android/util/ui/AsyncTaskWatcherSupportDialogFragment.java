/*
 * Support-library version of AsyncTaskWatcherDialogFragment. It finds or creates an
 * AsyncTaskSupportFragment under its own tag plus "_asyncTaskFragment" and shows it with itself as
 * the target watcher. It removes that fragment when the dialog is cancelled or dismissed.
 */
package com.bridatix.common.android.util.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AsyncTaskWatcherSupportDialogFragment extends DialogFragment implements SupportTaskWatcher {
	private static final Logger LOG = LoggerFactory.getLogger(AsyncTaskWatcherDialogFragment.class);

	private AsyncTaskSupportFragment taskFragment;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LOG.trace("onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		final FragmentManager fragmentManager = getFragmentManager();
		final String tag = getTag() + "_asyncTaskFragment";
		taskFragment = (AsyncTaskSupportFragment) fragmentManager.findFragmentByTag(tag);
		if (taskFragment == null) {
			taskFragment = createTaskFragment();
			LOG.trace("starting AsyncTaskFragment {}", taskFragment);
			// Passing this makes the dialog the task fragment's target, so results come back here
			// rather than to the activity.
			taskFragment.show(this, tag);
		}
	}

	protected abstract AsyncTaskSupportFragment createTaskFragment();

	@Override
	public void onCancel(DialogInterface dialog) {
		LOG.trace("onCancel");
		if (taskFragment != null) {
			LOG.trace("removing AsyncTaskFragment {} because the Dialog is canceled", taskFragment);
			taskFragment.remove(getFragmentManager());
			// Nulling the field prevents a second removal if both onCancel and dismiss run.
			taskFragment = null;
		}
	}

	@Override
	public void dismiss() {
		LOG.trace("dismiss");
		if (taskFragment != null) {
			LOG.trace("removing AsyncTaskFragment {} because the DialogFragment is dismissed", taskFragment);
			taskFragment.remove(getFragmentManager());
			// Same guard as in onCancel, so the task fragment is removed at most once before the
			// dialog itself is dismissed.
			taskFragment = null;
		}
		super.dismiss();
	}
}
