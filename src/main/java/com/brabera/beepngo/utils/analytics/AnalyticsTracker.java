/*
 * Records analytics events as rows in the app's event content provider and then starts
 * BraberaSyncService to upload them. One shared instance holds the application context. Each
 * logEvent call turns optional items into a JSON array and params into a JSON object, inserts the
 * row with a seconds timestamp and an immediate flag, then sends the sync intent. startSession and
 * logPushReceived are fixed-shape wrappers around logEvent.
 */
package com.brabera.beepngo.utils.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.brabera.beepngo.http.sync.BraberaSyncService;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

import lombok.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsTracker {

	private static final Logger log = LoggerFactory.getLogger(AnalyticsTracker.class);
	private static AnalyticsTracker instance;
	private static final Object lock = new Object[0];

	private final Context context;

	/**
	 * The first caller's context fixes the instance. Later contexts are only null-checked, and a
	 * null one throws NullPointerException.
	 */
	public static AnalyticsTracker getInstance(@NonNull Context context) {
		synchronized (lock) {
			if (context == null) {
				throw new NullPointerException("context");
			}

			if (instance == null) {
				instance = new AnalyticsTracker(context);
			}

			return instance;
		}

	}

	private AnalyticsTracker(Context context) {
		// Keeps the application context so the singleton does not hold on to an activity.
		this.context = context.getApplicationContext();
	}

	public synchronized void startSession() {
		logEvent("session", "start", null, null, true);

	}

	/**
	 * Empty lists and maps are treated like null, so the items and params columns are left out of
	 * the row. A null map key fails in put, and that entry is skipped after its stack trace is
	 * printed.
	 */
	public synchronized void logEvent(String category, String action, ArrayList<String> items, HashMap<String, String> params,
			boolean immediate) {

		JSONArray ja = null;
		if (items != null && items.size() > 0) {
			ja = new JSONArray();

			for (String item : items) {
				ja.put(item);
			}
		}

		JSONObject jo = null;
		if (params != null && params.size() > 0) {
			jo = new JSONObject();

			for (String s : params.keySet()) {
				String val = params.get(s);

				try {
					jo.put(s, val);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		ContentValues values = new ContentValues();
		values.put("category", category);
		values.put("action", action);
		values.put("timestamp", Long.valueOf(CommonUtils.currentTimeSeconds()));

		if (ja != null) {
			values.put("items", ja.toString());
		}

		if (jo != null) {
			values.put("params", jo.toString());
		}

		// type stores 1 for immediate and 0 otherwise, and the same flag picks the sync action in
		// startSyncService.
		values.put("type", immediate ? 1 : 0);

		context.getContentResolver().insert(BeepNGoProviderContract.EventTable.CONTENT_URI, values);
		
		startSyncService(immediate);
	}
	
	public void startSyncService(boolean immediate) {
	    Intent intent = new Intent(context, BraberaSyncService.class);
        if (immediate) {
            intent.setAction("com.brabera.beepngo.ACTION_SYNC_LOG_EVENT_NOW");
        }

        else {
            intent.setAction("com.brabera.beepngo.ACTION_SYNC_LOG_EVENT");
        }

        context.startService(intent);
	}

	public synchronized void logPushReceived(String messageId, String displayError) {

		// A null messageId leaves items out. params always has display: Yes when displayError is
		// null, otherwise No plus the error as reason.
		ArrayList<String> i = null;
		if (messageId != null) {
			i = new ArrayList<String>();
			i.add(messageId);
		}

		HashMap<String, String> p = new HashMap<String, String>();
		if (displayError != null) {
			p.put("display", "No");
			p.put("reason", displayError);
		}
		else {
			p.put("display", "Yes");
		}

		logEvent("gcm", "received", i, p, true);
	}
}
