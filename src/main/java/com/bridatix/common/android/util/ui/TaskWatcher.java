/*
 * Callback through which an AsyncTaskFragment hands itself back on the main thread.
 */
package com.bridatix.common.android.util.ui;

public interface TaskWatcher {
	void onTaskFragmentReady(AsyncTaskFragment fragment);
}
