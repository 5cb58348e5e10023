/*
 * Callback through which an AsyncTaskSupportFragment hands itself back on the main thread.
 */
package com.bridatix.common.android.util.ui;

public interface SupportTaskWatcher {
	void onSupportTaskFragmentReady(AsyncTaskSupportFragment fragment);
}
