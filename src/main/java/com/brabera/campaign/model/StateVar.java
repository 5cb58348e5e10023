/*
 * Names four values that mirror State's two counts and two flags.
 */
package com.brabera.campaign.model;

public enum StateVar {HAS_PIN, HAS_ACCOUNT, COUNT_GIFT_CARDS, COUNT_LOYALTY_CARDS}
