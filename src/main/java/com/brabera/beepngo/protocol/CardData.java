/*
 * Read-only card record for loyalty and gift cards: display images, number, PIN, amount, expiry,
 * barcode, retailer link and beam statistics. Every field has a getter and none has a setter.
 */
package com.brabera.beepngo.protocol;

public class CardData {
    @KeepGson private String id;
    @KeepGson private String cardName;
    @KeepGson private String imageUrl;
    @KeepGson private String backImageUrl;
    @KeepGson private String cardNumber;
    /**
     * Integer, not int, like the other numeric fields here, so an absent value reads as null
     * instead of 0.
     */
    @KeepGson private Integer cardColor;
    @KeepGson private String pinCode;
    /**
     * Amount, to be read with currency; either can be null.
     */
    @KeepGson private Double amount;
    /**
     * Month and year are kept apart, and neither is range-checked here.
     */
    @KeepGson private Integer expiryMonth;
    @KeepGson private Integer expiryYear;
    @KeepGson private String currency;
    /**
     * Timestamps held as Long; the class does not fix their unit.
     */
    @KeepGson private Long created;
    @KeepGson private Long updated;
    @KeepGson private Boolean giftCard;
    @KeepGson private String barcodeType;
    @KeepGson private String barcodeData;
    @KeepGson private String retailerId;
    /**
     * Paired with lastBeamTime; both are stored values, and nothing here updates them.
     */
    @KeepGson private Integer beamCount;
    @KeepGson private Long lastBeamTime;
    @KeepGson private String cardSource;
    @KeepGson private String imageAttrs;
    @KeepGson private String notes;
    @KeepGson private String retailerName;
    @KeepGson private Boolean retailerVerified;

    /**
     * These start as true, so a new object reports custom images in use until a value replaces
     * them.
     */
    @KeepGson private Boolean useCustomCardImage = true;
    @KeepGson private Boolean useCustomCardBackImage = true;

    @Override
    public String toString() {
        // Number, PIN and barcode are left out of this string.
        return "CardData(id=" + getId() + ", cardName=" + getCardName() + ")";
    }
    /** The card ID. */
    public String getId() {
        return id;
    }
    /** The name of the card. */
    public String getCardName() {
        return cardName;
    }
    /** The image to display for this card. */
    public String getImageUrl() {
        return imageUrl;
    }
    /** The image to display on the card back. */
    public String getBackImageUrl() {
        return backImageUrl;
    }
    public String getCardNumber() {
        return cardNumber;
    }
    public Integer getCardColor() {
        return cardColor;
    }
    public String getPinCode() {
        return pinCode;
    }
    public Integer getExpiryMonth() {
        return expiryMonth;
    }
    public Integer getExpiryYear() {
        return expiryYear;
    }
    public Double getAmount() {
        return amount;
    }
    public String getCurrency() {
        return currency;
    }
    public String getBarcodeType() {
        return barcodeType;
    }
    /** Barcode data, if any. */
    public String getBarcodeData() {
        return barcodeData;
    }
    public Long getCreated() {
        return created;
    }
    public Long getUpdated() {
        return updated;
    }
    /** Set to true if this is a gift card, false otherwise. */
    public Boolean getGiftCard() {
        return giftCard;
    }
    public Integer getBeamCount() {
        return beamCount;
    }
    public Long getLastBeamTime() {
        return lastBeamTime;
    }
    public String getCardSource() {
        return cardSource;
    }
    public String getRetailerId() {
        return retailerId;
    }
    public String getImageAttrs() {
        return imageAttrs;
    }
    public String getNotes() {
    	return notes;
    }
    public String getRetailerName() {
        return retailerName;
    }
    public Boolean getRetailerVerified() {
        return retailerVerified;
    }
    
    /**
     * Can still return null if null was written into the field, despite the true default.
     */
    public Boolean getUseCustomCardImage() {
    	return useCustomCardImage;
    }
    public Boolean getUseCustomCardBackImage() {
    	return useCustomCardBackImage;
    }
}
