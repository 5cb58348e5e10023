/*
 * Keeps a running summary of two card counts and account and PIN flags, updated by feeding Events
 * to updateState one at a time; other event types leave it unchanged.
 */
package com.brabera.campaign.model;

public class State {

    public int loyaltyCardsCnt;
    public int giftCardsCnt;
    public boolean hasAccount;
    public boolean hasPin;

    public void updateState(Event event) {
        // Counts are not clamped, so a removal with no prior add takes a count below zero; a null
        // event or type throws NullPointerException.
        switch (event.type) {
            case LOYALTY_CARD_ADDED:
                loyaltyCardsCnt += 1;
                break;
            case LOYALTY_CARD_REMOVED:
                loyaltyCardsCnt -= 1;
                break;
            case GIFT_CARD_ADDED:
                giftCardsCnt += 1;
                break;
            case GIFT_CARD_REMOVED:
                giftCardsCnt -= 1;
                break;
            case ACCOUNT_CREATED:
                hasAccount = true;
                break;
            case ACCOUNT_CLOSED:
                hasAccount = false;
                break;
            case PIN_SET:
                hasPin = true;
                break;
            case PIN_CLEARED:
                hasPin = false;
                break;
            default:
                break;
        }
    }

}
