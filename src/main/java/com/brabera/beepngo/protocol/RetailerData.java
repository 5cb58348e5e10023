/*
 * Read-only description of a retailer as delivered by the server: identity, logo and card images,
 * card name and color, favorite and manual-entry flags, store locations and offer barcode
 * settings. Values can only arrive through deserialization, since the class has getters but no
 * setters, and toString prints just the id and name.
 */
package com.brabera.beepngo.protocol;

public class RetailerData {
    /**
     * Flags here are boxed Booleans, so a key absent from the payload leaves null rather than
     * false, and unboxing a null getter result throws NullPointerException.
     */
    @KeepGson
    private Boolean allowFavorite;
    @KeepGson
    private Boolean allowManualEntry;
    @KeepGson
    private String cardBackImageUrl;
    /**
     * Boxed Integer so a missing color stays null instead of reading as 0.
     */
    @KeepGson
    private Integer cardColor;
    @KeepGson
    private String cardName;
    @KeepGson
    private String cardImageUrl;
    @KeepGson
    private Boolean hasCards;
    @KeepGson
    private Boolean isFavorite;
    @KeepGson
    private RetailerLocationData[] locations;
    @KeepGson
    private String name;
    @KeepGson
    private String logoUrl;
    @KeepGson
    private String id;
    @KeepGson
    private String giftCardImageUrl;
    @KeepGson
    private String giftCardBackImageUrl;
    @KeepGson
    private String offerBarcodeType;
    @KeepGson
    private String offerBarcodeData;

    public RetailerData() {
    }

    @Override
    public String toString() {
        return "RetailerData(id=" + this.getId() + ", name=" + this.getName() + ")";
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getLogoUrl() {
        return this.logoUrl;
    }

    public String getCardName() {
        return this.cardName;
    }

    public Integer getCardColor() {
        return this.cardColor;
    }

    /**
     * Returns the array itself, not a copy, so a caller's changes are seen by every holder of this
     * object; null when the payload had no locations.
     */
    public RetailerLocationData[] getLocations() {
        return this.locations;
    }

    public Boolean getHasCards() {
        return this.hasCards;
    }

    public Boolean getAllowFavorite() {
        return this.allowFavorite;
    }

    public Boolean getIsFavorite() {
        return this.isFavorite;
    }

    public String getCardImageUrl() {
        return cardImageUrl;
    }

    public String getCardBackImageUrl() {
        return cardBackImageUrl;
    }

    public String getGiftCardImageUrl() {
        return giftCardImageUrl;
    }

    public String getGiftCardBackImageUrl() {
        return giftCardBackImageUrl;
    }

    public Boolean getAllowManualEntry() {
        return allowManualEntry;
    }

    public String getOfferBarcodeType() {
        return offerBarcodeType;
    }

    public String getOfferBarcodeData() {
        return offerBarcodeData;
    }
}
