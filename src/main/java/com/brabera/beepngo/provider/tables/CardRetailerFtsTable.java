/*
 * Declares the full-text table that indexes each card's name together with a retailer name, and
 * the statement that fills it from existing rows. The docid of each FTS row is the CARD._id it
 * mirrors. CardTable's insert and update triggers use the same join to keep the table current
 * afterward.
 */
package com.brabera.beepngo.provider.tables;

import com.brabera.beepngo.provider.BaseTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.FtsTable;

public class CardRetailerFtsTable extends FtsTable {
    private CardRetailerFtsTable() {
        super("CARD_RETAILER_FTS",
              BeepNGoProviderContract.CardRetailerFtsTable.CONTENT_URI,
              BeepNGoProviderContract.CardRetailerFtsTable.CONTENT_TYPE,
              BeepNGoProviderContract.CardRetailerFtsTable.CONTENT_ITEM_TYPE);
    }

    public static CardRetailerFtsTable getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    protected String[] getPopulateStatements(int oldVersion, int newVersion) {
        // The LEFT JOIN keeps cards with no retailer. COALESCE then takes the linked retailer's
        // name when there is one and falls back to the card's own retailer_name text.
        return new String[] {
            "INSERT INTO " + getTableName() + " (docid,fts_card_name,fts_retailer_name) "
                + "SELECT CARD._id,CARD.card_name,COALESCE(RETAILER.name,CARD.retailer_name) "
                + "FROM CARD LEFT JOIN RETAILER "
                + "ON CARD.retailer_id=RETAILER._id;"
        };
    }

    @Override
    protected BaseTable.Column[] getColumns() {
        return new BaseTable.Column[] {
            new TextColumn("fts_card_name", 52),
            new TextColumn("fts_retailer_name", 52),
        };
    }

    private static class InstanceHolder {
        public static final CardRetailerFtsTable INSTANCE = new CardRetailerFtsTable();
    }
}
