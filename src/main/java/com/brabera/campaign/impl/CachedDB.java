package com.brabera.campaign.impl;

import com.brabera.campaign.DB;
import com.brabera.campaign.model.Campaign;
import com.brabera.campaign.model.Event;
import com.brabera.campaign.model.EventType;

import java.util.Hashtable;
import java.util.List;

/**
 * Campaign DB implementation that wraps around other
 * {@linkplain DB} implementation and caches event retrieval
 * 
 * 
 */
public class CachedDB implements DB {
	/** backend data store to remember / retrieve from */
	final DB db;
	
	/** cache for the stored results */
	Hashtable<String, Long> cache = new Hashtable<String, Long>();
	
	/** 
	 * Constructor
	 * @param d
	 */
	public CachedDB(DB d) {
		db = d;
	}
	
	@Override
	public void saveCampaign(Campaign campaign) {
		db.saveCampaign(campaign);
	}

	@Override
	public List<Campaign> getCampaigns() {
		return db.getCampaigns();
	}

	@Override
	public void deleteCampaign(String id) {
		db.deleteCampaign(id);
	}

	@Override
	public void saveEvent(Event event) {
		db.saveEvent(event);
		
		// clear caches
		for(char c: "flc".toCharArray()) {
			// Saving an event clears the first, last and count lookups for its type, both global
			// and for its campaign; e.g. POP_OPEN for "c1" clears POP_OPEN-c and POP_OPEN-c-c1.
			cache.remove(name(event.type, c, null));
			if(event.campId != null) {
				cache.remove(name(event.type, c, event.campId));
			}
		}
	}

	/** create hashtable key for event type, campId, and variable */
	private String name(EventType type, char var, String campId) {
		// Keys look like "POP_OPEN-l" or "POP_OPEN-l-c1"; the char picks first, last or count.
		String key = type.toString() + "-" + var;
		if (campId != null) {
			key += "-" + campId;
		}
		return key;
	}

	@Override
	public long getFirstTimeOf(EventType event, String campId) {
		String key = name(event, 'f', campId);
		// A value read here stays cached until an event of the same type is saved through this
		// wrapper.
		Long t = cache.get(key);
		if(t == null) {
			t = db.getFirstTimeOf(event, campId);
			cache.put(key, t);
		}
		return t;
	}

	@Override
	public long getLastTimeOf(EventType event, String campId) {
		String key = name(event, 'l', campId);
		Long t = cache.get(key);
		if(t == null) {
			t = db.getLastTimeOf(event, campId);
			cache.put(key, t);
		}
		return t;
	}

	@Override
	public long getCount(EventType event, String campId) {
		String key = name(event, 'c', campId);
		Long t = cache.get(key);
		if(t == null) {
			t = db.getCount(event, campId);
			cache.put(key, t);
		}
		return t;
	}
}
