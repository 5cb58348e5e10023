/*
 * Read-only brand record with name, logos, manufacturer and favorite flags, exposed through
 * getters only.
 */
package com.brabera.beepngo.protocol;

public class BrandData {
    @KeepGson private String name;
    @KeepGson private String logoUrl;
    @KeepGson private String id;
    @KeepGson private String manufacturerName;
    @KeepGson private String manufacturerLogoUrl;
    /**
     * These flags are boxed Booleans, so a missing flag reads as null, and unboxing it straight
     * into a boolean throws NullPointerException.
     */
    @KeepGson private Boolean allowFavorite;
    @KeepGson private Boolean isFavorite;

    @Override
    public String toString() {
        // Only name and id appear here.
        return "BrandData(name=" + getName() + ", id=" + getId() + ")";
    }

    public String getName() {
        return name;
    }
    
    public String getLogoUrl() {
        return logoUrl;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public String getManufacturerLogoUrl() {
        return manufacturerLogoUrl;
    }

    public String getId() {
        return id;
    }

    public Boolean getAllowFavorite() {
        return allowFavorite;
    }

    public Boolean getIsFavorite() {
        return isFavorite;
    }
}
