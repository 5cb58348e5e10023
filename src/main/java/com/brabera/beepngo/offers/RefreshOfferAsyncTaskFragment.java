/*
 * Runs a background task that starts GetOfferDetailsService for the offer id in its arguments. It
 * then blocks until a RefreshOfferCompleteEvent arrives on the bus and hands that event's offer
 * back on the main thread. The fragment is registered with the bus only for the wait, and
 * onRefreshOfferComplete feeds the queue that the task reads. The result is stored with offerReady
 * set before deliverResult is called.
 */
package com.brabera.beepngo.offers;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;

import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.protocol.OfferData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.LinkedBlockingQueue;

public class RefreshOfferAsyncTaskFragment extends AsyncTaskSupportFragment {
	private static final Logger logger = LoggerFactory.getLogger(RefreshOfferAsyncTaskFragment.class);

	private final LinkedBlockingQueue<OfferData> offerQueue;
	private boolean offerReady;
	private OfferData refreshedOffer;

	public RefreshOfferAsyncTaskFragment() {
		// The queue keeps an event that arrives before the task reaches take.
		this.offerQueue = new LinkedBlockingQueue<>();
		this.offerReady = false;
	}

	@Override
	protected AsyncTask<Bundle, ?, ?> createTask() {
		return new AsyncTask<Bundle, Void, OfferData>() {
			@Override
			protected OfferData doInBackground(Bundle... serverIdBundles) {
				return loadOfferInBackground(serverIdBundles);
			}

			@Override
			protected void onPostExecute(OfferData offerData) {
				applyLoadedOffer(offerData);
			}

			protected OfferData loadOfferInBackground(Bundle... serverIdBundles) {
				final long now = SystemClock.elapsedRealtime();

				// Registration comes before the service starts, so the completion event cannot be
				// missed.
				BusProvider.getInstance().register(RefreshOfferAsyncTaskFragment.this);
				GetOfferDetailsService.start(getActivity(), getArguments().getLong("offer_id"), true);
				final OfferData offerData;
				try {
					// take waits without a timeout until the subscriber queues an offer or the
					// thread is interrupted.
					offerData = offerQueue.take();
				} catch (InterruptedException e) {
					logger.warn("Interrupted while waiting for offerData", e);
					// nothing to do, we're ditching out
					return null;
				} finally {
					// Unregistering in finally runs on both the normal and the interrupted path.
					BusProvider.getInstance().unregister(RefreshOfferAsyncTaskFragment.this);
				}
				final long elapsed = SystemClock.elapsedRealtime() - now;
				logger.debug("Got offerData {} in {} ms", offerData, elapsed);
				// Pads short waits to one second: a result after 300 ms sleeps 700 ms more.
				if (elapsed < 1000) {
					try {
						Thread.sleep(1000-elapsed);
					} catch (InterruptedException e) {
						// return what we have
					}
				}
				return offerData;
			}

			protected void applyLoadedOffer(OfferData offerData) {
				refreshedOffer = offerData;
				offerReady = true;
				deliverResult();
			}
		};
	}

	@com.squareup.otto.Subscribe
	public void onRefreshOfferComplete(RefreshOfferCompleteEvent event) {
		logger.debug("onRefreshOfferComplete {}", event);
		// offer does not block the main thread; an event posted before take is kept in the queue.
		offerQueue.offer(event.getOfferData());
	}
}
