package com.brabera.beepngo.cards;

/**
 * Enum for items that determine how to sort cards.
 */
public enum CardSort {
    /**
     * Each constant needs a case in CardListFragment's sort switches.
     */
    TYPE,
    FREQUENCY,
    LAST_USED,
    ALPHA,
}
