/*
 * Passes each intent to the subclass's processIntent on the IntentService worker thread, then
 * releases the wake lock taken by startWakefulService in a finally block, so the lock is released
 * even when processIntent throws; null intents are skipped.
 */
package com.bridatix.common.android.util.service;

import android.app.IntentService;
import android.content.Intent;

public abstract class WakefulIntentService extends IntentService {

	public WakefulIntentService(String name) {
		super(name);
	}

	/**
	 * Do not override! {@link #processIntent(Intent)} instead.
	 */
	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			processIntent(intent);
		} finally {
			if(intent != null)
				android.support.v4.content.WakefulBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	protected abstract void processIntent(Intent intent);


}
