/*
 * A basic dialog that dismisses itself when a NetworkConnectedEvent is posted on the Otto bus. It
 * is registered only between onResume and onPause, so events posted while it is paused are not
 * delivered and the dialog stays open.
 */
package com.brabera.beepngo.fragments.dialogs;

import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.http.NetworkReceiver;
import com.squareup.otto.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkOfflineDialog extends BasicDialog {
	
	private static final Logger log = LoggerFactory.getLogger(NetworkOfflineDialog.class);
	
	@Override
	public void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}


	/**
	 * Otto calls this on the posting thread for each registered instance.
	 */
	@Subscribe
	public void onNetworkConnected(NetworkReceiver.NetworkConnectedEvent e) {
		log.debug("onNetworkConnected: auto close on network connected");
		// automatically dismiss the dialog when network connectivity is restored
		dismiss();
	}
}
