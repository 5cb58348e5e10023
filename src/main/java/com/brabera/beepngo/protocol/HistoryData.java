/*
 * Read-only entry in an activity history: when an action happened and to what kind of item, with
 * title, image, reward and retailer details. It may point to an offer or a card by id.
 */
package com.brabera.beepngo.protocol;

public class HistoryData {
	@KeepGson private String id;
    /**
     * Long, so an entry without a time reads as null.
     */
    @KeepGson private Long timestamp;
    @KeepGson private String itemType;
    @KeepGson private String action;
	@KeepGson private String title;
	@KeepGson private String imageUrl;
	@KeepGson private String currency;
	/**
	 * rewardType and rewardValue go together with currency; rewardValue is a Double and may be
	 * null.
	 */
	@KeepGson private String rewardType;
	@KeepGson private Double rewardValue;
	@KeepGson private String shortDesc;
	@KeepGson private String retailerName;
	@KeepGson private String offerId;
    @KeepGson private String cardId;
	
	
	@Override
	public String toString() {
		// Shows id and title only.
		return "HistoryData(id=" + getId() + ", title=" + getTitle() + ")";
	}


	public String getId() {
		return id;
	}


    public Long getTimestamp() {
        return timestamp;
    }


    public String getItemType() {
        return itemType;
    }


    public String getAction() {
        return action;
    }


    public String getTitle() {
		return title;
	}


	public String getImageUrl() {
		return imageUrl;
	}


	public String getCurrency() {
		return currency;
	}


	public String getRewardType() {
		return rewardType;
	}


	public Double getRewardValue() {
		return rewardValue;
	}


	public String getShortDesc() {
		return shortDesc;
	}


	public String getRetailerName() {
		return retailerName;
	}


	public String getOfferId() {
		return offerId;
	}


    /**
     * @return The associated card's ID, or null if none.
     */
    public String getCardId() {
        return cardId;
    }
}
