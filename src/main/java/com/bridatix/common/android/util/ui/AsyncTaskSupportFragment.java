/*
 * Support-library counterpart of AsyncTaskFragment: a retained headless fragment that runs one
 * AsyncTask from createTask with its arguments and hands itself to a SupportTaskWatcher on the
 * main thread. The active flag follows the same lifecycle, true after onActivityCreated and
 * onResume and false on pause, state saving, detach, destroy and remove, and it gates
 * deliverResult. onResume redelivers, so a watcher rebuilt after rotation is called again. The
 * task starts once, because the retained field survives recreation, and is cancelled in onDestroy.
 */
package com.bridatix.common.android.util.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AsyncTaskSupportFragment extends Fragment {
	private static final Logger LOG = LoggerFactory.getLogger(AsyncTaskFragment.class);

	/**
	 * A caller-supplied fragmentManager wins; when it is null the watcher's own manager is used. A
	 * Fragment watcher is made the target in both cases.
	 */
	public void show(FragmentManager fragmentManager, SupportTaskWatcher watcher, String tag) {
		if (watcher instanceof Fragment) {
			final Fragment watcherFragment = (Fragment) watcher;
			setTargetFragment(watcherFragment, 0);
			if(fragmentManager == null)
				fragmentManager = watcherFragment.getFragmentManager();
		} else if (watcher instanceof FragmentActivity) {
			if(fragmentManager == null)
				fragmentManager = ((FragmentActivity) watcher).getSupportFragmentManager();
		} else {
			throw new IllegalArgumentException("watcher must be a Fragment or an Activity");
		}
		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		final Fragment other = fragmentManager.findFragmentByTag(tag);
		// The old fragment with this tag leaves in the same transaction that adds this one, so
		// each tag names at most one fragment.
		if (other != null) {
			transaction.remove(other);
		}
		transaction.add(this, tag).commit();
	}

	public void show(SupportTaskWatcher watcher, String tag) {
		show(null, watcher, tag);
	}

	public void remove(FragmentManager fragmentManager) {
		setActive(false);
		fragmentManager.beginTransaction().remove(this).commit();
	}

	private AsyncTask<Bundle, ?, ?> task;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOG.trace("onCreate");
		super.onCreate(savedInstanceState);
		// Retained so that onActivityCreated on a recreated activity finds task already set and
		// does not start another.
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LOG.trace("onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		setActive(true);
		if (task == null) {
			task = createTask();
			LOG.trace("starting asyncTask {}", task);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getArguments());
		}
	}

	@Override
	public void onDetach() {
		LOG.trace("onDetach");
		setActive(false);
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		LOG.trace("onDestroy");
		setActive(false);
		LOG.trace("canceling asyncTask {}", task);
		task.cancel(true);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		LOG.trace("onSaveInstanceState");
		setActive(false);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		LOG.trace("onPause");
		setActive(false);
		super.onPause();
	}

	@Override
	public void onResume() {
		LOG.trace("onResume");
		setActive(true);
		super.onResume();
		deliverResult();
	}

	private volatile boolean active;
	private final Lock lock = new ReentrantLock();
	private final Condition condition = lock.newCondition();

	/**
	 * The lock orders flag writes with signalAll, which wakes threads awaiting condition only when
	 * the fragment becomes active.
	 */
	private void setActive(boolean active) {
		lock.lock();
		try {
			this.active = active;
			if (active)
				condition.signalAll();
		} finally {
			lock.unlock();
		}
	}

	protected boolean isActive() {
		return active;
	}

	protected abstract AsyncTask<Bundle, ?, ?> createTask();

	/**
	 * Off the main thread, it reposts itself through the activity; the repost checks active again,
	 * so a pause in between drops the delivery. The watcher is the target fragment if one is set,
	 * otherwise the activity, and it must implement SupportTaskWatcher.
	 */
	protected void deliverResult() {
		if (isActive()) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				Fragment target = getTargetFragment();
				final SupportTaskWatcher taskWatcher = target != null ? (SupportTaskWatcher) target : (SupportTaskWatcher) getActivity();
				taskWatcher.onSupportTaskFragmentReady(this);
			} else {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						deliverResult();
					}
				});
			}
		}
	}
}
