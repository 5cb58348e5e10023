package com.brabera.beepngo.cards;

import android.database.Cursor;

import com.bridatix.common.android.util.database.CursorUtils;

/**
 * Both overloads build the same key, e.g. "cardImage_42" for id 42, so callers holding a cursor or
 * an id agree.
 */
public class CardImageKeys {

    /** Create a key to tag the card image. */
    public static String cardImageKey(Cursor cursor) {
        return "cardImage_" + CursorUtils.getLong(cursor, "_id");
    }

    public static String cardImageKey(long cardId) {
        return "cardImage_" + cardId;
    }
}
