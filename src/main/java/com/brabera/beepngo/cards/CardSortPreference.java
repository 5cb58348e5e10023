/*
 * Keeps the user's card sort choice in a private SharedPreferences file and turns it into an SQL
 * ORDER BY clause. The first construction copies the older sort setting from the default shared
 * preferences, then sets an upgraded flag so the copy is done only once. One instance is reached
 * through getInstance.
 */
package com.brabera.beepngo.cards;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bridatix.common.android.util.prefs.BooleanPreference;
import com.bridatix.common.android.util.prefs.EnumPreference;

import lombok.NonNull;

public class CardSortPreference {
    private static CardSortPreference instance;
    private static final Object LOCK = new Object[0];

    /**
     * Reads as ALPHA when no value is stored.
     */
    private final EnumPreference<CardSort> sortPref;

    public static CardSortPreference getInstance(@NonNull Context context) {
        synchronized (LOCK) {
            if (context == null) {
                throw new NullPointerException("context");
            }
            if (instance == null) {
                instance = new CardSortPreference(context.getApplicationContext());
            }
            return instance;
        }
    }

    private CardSortPreference(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("CardSortManager", Context.MODE_PRIVATE);
        BooleanPreference upgradeCheckPref = new BooleanPreference(sharedPreferences, "upgraded", false);
        sortPref = new EnumPreference<>(sharedPreferences, "cardSort", CardSort.ALPHA, CardSort.class);

        // Check for upgrade from old version
        if (!upgradeCheckPref.get()) {
            SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            String oldSortValue = oldPrefs.getString("preferred_sort_order_my_items_30", "");
            CardSort newSortValue;
            switch (oldSortValue) {
                case "server_beam_time":
                    newSortValue = CardSort.LAST_USED;
                    break;
                case "server_beam_count":
                    newSortValue = CardSort.FREQUENCY;
                    break;
                case "card_type":
                    newSortValue = CardSort.TYPE;
                    break;
                // A missing old key reads as "" and any value not listed also becomes ALPHA.
                case "":
                default:
                    newSortValue = CardSort.ALPHA;
                    break;
            }
            sortPref.set(newSortValue);
            upgradeCheckPref.set(true);
        }
    }

    public CardSort getSort() {
        return sortPref.get();
    }

    public void setSort(@NonNull CardSort cardSort) {
        if (cardSort == null) {
            throw new NullPointerException("cardSort");
        }
        sortPref.set(cardSort);
    }

    /**
     * ALPHA sorts case-insensitively by card name, or by retailer name when the card name is null;
     * TYPE groups by card_type first. LAST_USED and FREQUENCY put the highest values first.
     */
    public String getSortOrderClause() {
        String sortOrder;
        switch (getSort()) {
            case ALPHA:
                sortOrder = "COALESCE(card_name,retailer_name) COLLATE NOCASE";
                break;
            case TYPE:
                sortOrder = "card_type,COALESCE(card_name,retailer_name) COLLATE NOCASE";
                break;
            case LAST_USED:
                sortOrder = "server_beam_time DESC";
                break;
            case FREQUENCY:
                sortOrder = "server_beam_count DESC";
                break;
            // Reached only by a CardSort constant that has no case above.
            default:
                throw new RuntimeException("Unhandled CardSort " + getSort());
        }
        return sortOrder;
    }

    public void reset() {
        sortPref.clear();
    }
}
