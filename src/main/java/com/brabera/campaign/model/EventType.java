/*
 * Kinds of Event; State.updateState changes only on the card, account and PIN kinds.
 */
package com.brabera.campaign.model;

public enum EventType {
    SESSION_START, BEAM, LOYALTY_CARD_ADDED, LOYALTY_CARD_REMOVED, GIFT_CARD_ADDED, GIFT_CARD_REMOVED,
    ACCOUNT_CREATED, ACCOUNT_CLOSED, PIN_SET, PIN_CLEARED, CLICKED_RATE_APP, SHARED,
    POP_OPEN, POP_DISMISSED, POP_ACTION
}
