/*
 * Lists the orderings an offer list can be sorted by.
 */
package com.brabera.beepngo.offers;

public enum OffersSortOrder {
    SORT_NEWEST,
    SORT_EXPIRATION,
    SORT_SAVINGS,
    SORT_POPULARITY,
    SORT_DISTANCE
}
