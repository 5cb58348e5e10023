/*
 * Holds one boxed Long for each of currencies, countries, retailers, categories and brands; all
 * are read-only, and any value missing from the payload reads as null.
 */
package com.brabera.beepngo.protocol;

public class TimestampsData {
    @KeepGson
    private Long currencies;
    @KeepGson
    private Long countries;
    @KeepGson
    private Long retailers;
    @KeepGson
    private Long categories;
    @KeepGson
    private Long brands;

    public TimestampsData() {
    }

    public Long getCurrencies() {
        return this.currencies;
    }

    public Long getCountries() {
        return this.countries;
    }

    public Long getRetailers() {
        return this.retailers;
    }

    public Long getCategories() {
        return this.categories;
    }

    public Long getBrands() {
        return this.brands;
    }
}
