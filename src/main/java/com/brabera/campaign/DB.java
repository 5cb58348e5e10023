package com.brabera.campaign;

import com.brabera.campaign.model.Campaign;
import com.brabera.campaign.model.Event;
import com.brabera.campaign.model.EventType;

import java.util.List;

/**
 * Interface to the data store
 *
 */
public interface DB {

	/**
	 * Save a campaign
	 * @param campaign Campaign to be saved
	 */
	public void saveCampaign(Campaign campaign);
	
	/** get a list of all campaigns */
	public List<Campaign> getCampaigns();

	/**
	 * Remove a campaign from the store
	 * @param id ID of the campaign
	 */
	public void deleteCampaign(String id);

	/**
	 * Save an event
	 * @param event Event to be saved
	 */
	public void saveEvent(Event event);

	/** get first time of an event of specific type */
	public long getFirstTimeOf(EventType event, String campId);

	/** get last time of an event of specific type */
	public long getLastTimeOf(EventType event, String campId);

	/** get the number of events of a specific type */
	public long getCount(EventType event, String capmId);
}
