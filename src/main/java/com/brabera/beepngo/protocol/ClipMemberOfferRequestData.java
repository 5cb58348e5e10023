/*
 * Request body for clipping an offer to a card, holding an id, card id, retailer id and clip time.
 * It is filled through setters and read through getters.
 */
package com.brabera.beepngo.protocol;

public class ClipMemberOfferRequestData {
    /**
     * id and clippedAt are protected, so subclasses can set them without the setters.
     */
    @KeepGson protected String id;
    @KeepGson private String cardId;
    @KeepGson private String retailerId;
    @KeepGson protected Long clippedAt;
    
    public void setCardId(String cardId) {
        this.cardId = cardId;
    }
    
    public void setClippedAt(Long clippedAt) {
        this.clippedAt = clippedAt;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public void setRetailerId(String retailerId) {
        this.retailerId = retailerId;
    }

    @Override
    public String toString() {
        // Unlike most classes here, prints every field.
        return "ClipMemberOfferRequestData(id=" + getId() + ", clippedAt=" + getClippedAt() +
                ", cardId=" + getCardId() + ", retailerId=" + getRetailerId() + ")";
    }

    public String getId() {
        return id;
    }

    public Long getClippedAt() {
        return clippedAt;
    }

    public String getCardId() {
        return cardId;
    }

    public String getRetailerId() {
        return retailerId;
    }
}
