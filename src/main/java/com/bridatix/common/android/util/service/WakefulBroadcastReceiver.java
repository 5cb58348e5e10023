/*
 * Forwards each received broadcast to the service class a subclass returns, starting it through
 * the support library's startWakefulService, which holds a wake lock until completeWakefulIntent
 * is called with that intent, as WakefulIntentService does.
 */
package com.bridatix.common.android.util.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
	private static final Logger LOG = LoggerFactory
			.getLogger(WakefulBroadcastReceiver.class);

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		LOG.debug("onReceive {}", intent);
		// Rewriting the component turns the broadcast intent into an explicit intent for that
		// service.
		intent.setComponent(new ComponentName(context, getServiceClass()));
		android.support.v4.content.WakefulBroadcastReceiver.startWakefulService(context, intent);
	}

	protected abstract Class<? extends Service> getServiceClass();

}
