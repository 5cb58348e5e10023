package com.brabera.campaign;

import com.brabera.campaign.model.CampaignView;

import java.io.IOException;

/**
 * CampaignMgr delivers every callback by posting to its Handler, so these run on that handler's
 * thread, not on worker threads.
 */
public interface CampaignListener {
	/**
	 * This method is invoked when we have a campaign to be shown
	 * 
	 * @param campaignId
	 * @param view
	 */
	void showCampaign(String campaignId, CampaignView view);
	
	/**
	 * This method is invoked when the campaign needs to be hidden
	 * 
	 * @param campaignId
	 */
	void hideCampaign(String campaignId);
	

	/**
	 * This method is called when the download of the campaigns is failed
	 * @param url
	 * @param cause
	 */
	void onUpdateFailed(String url, IOException cause);
	
	/**
	 * This method is called when the download of campaigns is successfull
	 * @param url
	 */
	void onUpdateComplete(String url);
}
