package com.brabera.campaign;

import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brabera.campaign.impl.CachedDB;
import com.brabera.campaign.impl.Compute;
import com.brabera.campaign.json.OperationDeserializer;
import com.brabera.campaign.model.Campaign;
import com.brabera.campaign.model.Event;
import com.brabera.campaign.model.EventType;
import com.brabera.campaign.model.Operation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Campaign Manager
 * 
 */
public class CampaignMgr  {
	
	/** called when a campaign is to be show or hidden */
	CampaignListener listener;

	/** DB of events and campaigns to talk to */
	final DB db;
	
	/** state for conditions to write value to */
	private com.brabera.campaign.model.State state;
	
	/** last show campaign */
	private String lastShownCampaign;
	
	/** serial executor */
	ExecutorService executor;
	/** handler to post to main thread */
	final Handler handler;

	/**
	 * Constructor
	 * 
	 * @param state State to save variable
	 * @param db Compign DB implementation
	 * @param listener When a campaign needs to be shown/hidden
	 */
	public CampaignMgr(com.brabera.campaign.model.State state, DB db, CampaignListener listener) {
		// new Handler() binds to the calling thread's Looper, so call this from a thread that has
		// one.
		this(state, db, listener, new Handler());
	}

	/**
	 * Constructor
	 * 
	 * @param state State to save variable
	 * @param db Compign DB implementation
	 * @param listener When a campaign needs to be shown/hidden
	 */
	public CampaignMgr(com.brabera.campaign.model.State state, DB db, CampaignListener listener, Handler handler) {
		this.state = state;
		// Events must be saved through this wrapper so its cached counts and times get cleared;
		// saving events to the given db directly would leave them stale.
		this.db = new CachedDB(db);
		this.listener = listener;
		this.handler = handler;
		// One worker thread runs queued events one at a time, in the order they were logged.
		executor = Executors.newSingleThreadExecutor();
	}
	
	/**
	 * Shutdown the executor (needs to be awaited!)
	 */
	public void shutdown() {
		executor.shutdown();
	}

	/**
	 * Await termination of the operation in progrss
	 * @param timeoutMillis
	 * @return
	 * @throws InterruptedException
	 */
	public boolean awaitTermination(long timeoutMillis) throws InterruptedException {
		return executor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS);
		
	}
	
	
	/**
	 * Log a simple (global) event
	 * 
	 * @param type
	 */
	public void logEventAsync(final EventType type) {
		logEventAsync(type, null);
	}
	
	/**
	 * Log a campaign related event
	 * 
	 * @param type
	 * @param campId
	 */
	public void logEventAsync(final EventType type, final String campId) {
		final Event event = new Event(type, campId);
		executor.execute(new Runnable() {

			@Override
			public void run() {
				logEvent(event);
			}
		});
	}

	/**
	 * Log an arbitrary event (can be run on calling thread)
	 * @param event
	 */
	public void logEvent(Event event) {
		db.saveEvent(event);
		
		// lastShownCampaign is set before evaluation so the opened campaign's hideOn can hide it
		// on this same event.
		if(event.type == EventType.POP_OPEN) {
			// only update the state and try to eval the campaigns
			// we need to fire the hide event if the shown campaign 
			// conditions are right, but don't fire any new show events.
			// (second value == false) is used for this
			lastShownCampaign = event.campId;
			updateStateEvalCampaigns(event, false);
		} else if(event.type == EventType.POP_DISMISSED) {
			// only update the state and try to eval the campaigns
			// we forget the shown campaign when the POP_DISMISSED
			// matches the popup that is been shown.
			//
			// (second value == false) is used for this
			if(lastShownCampaign != null 
					&& lastShownCampaign.equals(event.campId)) {
				lastShownCampaign = null;
			}
			updateStateEvalCampaigns(event, false);
		} else if(event.type == EventType.POP_ACTION) {
			// only update the state and try to eval the campaigns
			// we may fire the hide event for the current popup shown,
			// but don't fire any new show events.
			//
			// (second value == false) is used for this
			updateStateEvalCampaigns(event, false);
		} else {
			// for the rest of event types, we update the state and eval
			// the campaigns. If the conditions are right, we fire the
			// show event for the campaign just as we do the hide envent.
			// (second value == true) is used for this
			updateStateEvalCampaigns(event, true);
		}		
	}

	/**
	 * Update the state from the event being logged,
	 * eval the campaign to see whether we need to
	 * show/hide a campaign.
	 * 
	 * @param event
	 * @param canShow Can we show a campaign ?
	 */
	private void updateStateEvalCampaigns(Event event, boolean canShow) {
		// The state is updated first so getVar conditions see the effect of this event.
		state.updateState(event);
		Compute compute = new Compute(db, event, state);
		List<Campaign> campaigns = db.getCampaigns();
		for (final Campaign campaign : campaigns) {
			// Only the campaign currently shown is tested for hiding; nothing matches while
			// lastShownCampaign is null.
			if (campaign.id.equals(lastShownCampaign)) {
				if (compute.evalHide(campaign)) {
					lastShownCampaign = null;
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.hideCampaign(campaign.id);
						}
					});
				}
			}
			// Every campaign is tested for deletion, shown or not; one past its end time is always
			// deleted.
			if (compute.evalDelete(campaign)) {
				db.deleteCampaign(campaign.id);
			}
		}
		if(canShow) {
			for (final Campaign campaign : campaigns) {
				// The first campaign in list order whose condition holds wins, so at most one show
				// is posted per event.
				if (compute.evalShow(campaign)) {
					// pick the first returning true
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.showCampaign(campaign.id, campaign.view);
						}
					});
					break;
				}
			}
		}
	}

	/**
	 * Asynchronously get the campaigns
	 * @param url URL of the list of campaigns
	 */
	public void updateAsync(final String url) {
		// Uses a separate thread, not the executor, so a slow download never delays queued events.
		new Thread() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void run() {
				IOException failure = null;
				try {
					// Only IOException is routed to onUpdateFailed; any other exception from
					// parsing ends this thread with no callback.
					update(url);
				} catch (IOException e) {
					failure = e;
				}
				final IOException ioe = failure;
				handler.post(new Runnable() {
					@SuppressWarnings("synthetic-access")
					@Override
					public void run() {
						if(ioe == null) {
							listener.onUpdateComplete(url);
						} else {
							listener.onUpdateFailed(url, ioe);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Get the campagins from 'url'
	 * @param url
	 * @throws IOException
	 */
	public void update(String url) throws IOException {
		URL u = new URL(url);
		Reader reader = new BufferedReader(new InputStreamReader(u.openStream()));
		Campaign[] camps;
		try {
			camps = parseCampaignListJson(reader);
		} finally {
			reader.close();
		}
		if(camps == null) {
			return;
		}
		for (Campaign campaign : camps) {
			// A JSON null element in the array yields a null entry, which is skipped.
			if(campaign != null) {
				db.saveCampaign(campaign);
			}
		}
	}
	
	public void updateJson(String json) throws IOException {
		Campaign[] camps = parseCampaignListJson(json);
		if(camps == null) {
			return;
		}
		for (Campaign campaign : camps) {
			if(campaign != null) {
				db.saveCampaign(campaign);
			}
		}
		
	}

	/** parse JSON into campaigns */
	public Campaign[] parseCampaignListJson(Reader reader) {
		// Expects a top-level JSON array; Operation values are built by OperationDeserializer.
		return getGson().fromJson(reader, Campaign[].class);
	}
	
	/** parse JSON into campaigns */
	public Campaign[] parseCampaignListJson(String json) {
		return getGson().fromJson(json, Campaign[].class);
	}

	/** parse JSON in $ into a campaign */
	public Campaign parseCampaignJson(String json) {
		return getGson().fromJson(json, Campaign.class);
	}

	/** JSON flattening class*/
	private Gson gson;
	
	/** dump campaign as JSON */
	public String toJson(Campaign c) {
		return getGson().toJson(c);
	}
	
	/** get Gson reference */
	synchronized Gson getGson() {
		if(gson == null) {
			gson  = new GsonBuilder().registerTypeAdapter(Operation.class, new OperationDeserializer()).create();
		}
		return gson;
	}
}
