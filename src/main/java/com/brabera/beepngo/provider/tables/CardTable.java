/*
 * Manages the CARD table: its columns, indexes, version-gated data migrations and triggers, plus
 * card-specific handling around insert, update and delete. The triggers keep CARD_RETAILER_FTS in
 * step with each card's name and retailer name, and clear offer clip data when a card is deleted.
 * Insert and update first turn empty or "null" names into SQL NULL, then delegate to BaseTable.
 * Delete collects the local image files of the matched rows, deletes the rows through BaseTable,
 * and only then removes those files from disk.
 */
package com.brabera.beepngo.provider.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.brabera.beepngo.provider.BaseTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.FtsDefinition;
import com.brabera.beepngo.provider.NotifyContext;
import com.brabera.beepngo.utils.CurrencyHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;

public class CardTable extends BaseTable {
    private static final Logger LOG = LoggerFactory.getLogger(CardTable.class);

    private static final String[] serverIdProjection = new String[] { "server_id" };

    /**
     * Links CARD to CARD_RETAILER_FTS through CARD's _id column, which the FTS rows use as their
     * docid; getFullTextSearch hands this definition out.
     */
    private final FtsDefinition ftsTable = new FtsDefinition(
        "CARD_RETAILER_FTS", "CARD", "_id");

    private CardTable() {
        super("CARD",
              BeepNGoProviderContract.CardTable.CONTENT_URI,
              BeepNGoProviderContract.CardTable.CONTENT_TYPE,
              BeepNGoProviderContract.CardTable.CONTENT_ITEM_TYPE);
    }

    public static CardTable getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    protected Column[] getColumns() {
        // Each column's second argument is the schema version that introduced it; version 4 is the
        // table's original set.
        return new Column[]{
            new IdColumn(4),
            new IntegerColumn("synced_server", 6, 1L),
            new TextColumn("server_id", 4),
            new TextColumn("card_name", 4),
            new TextColumn("image_url", 4),
            new TextColumn("back_image_url", 12),
            new TextColumn("card_number", 4),
            new IntegerColumn("card_color", 4),
            new IntegerColumn("card_sync_status", 12, 0L),
            new IntegerColumn("card_type", 12),
            new IntegerColumn("is_giftcard", 4, 0L),
            new IntegerColumn("pin_code", 4),
            new IntegerColumn("expiry_month", 4),
            new IntegerColumn("expiry_year", 4),
            new IntegerColumn("expiry", 12),
            new RealColumn("amount", 4),
            new TextColumn("barcode_type", 4),
            new TextColumn("barcode_data", 4),
            new IntegerColumn("created", 4),
            new IntegerColumn("server_beam_count", 4),
            new IntegerColumn("server_beam_time", 4),
            new TextColumn("card_source", 4),
            new IntegerColumn("updated", 4),
            new IntegerColumn("retailer_id", 4),
            new TextColumn("retailer_name", 8),
            new IntegerColumn("retailer_verified", 4, 0L),
            new TextColumn("image_attrs", 4),
            new TextColumn("notes", 4),
            new IntegerColumn("has_custom_front_image", 55, 1L),
            new IntegerColumn("has_custom_back_image", 55, 1L),
            new TextColumn("currency_code", 78),
            new TextColumn("pin_text", 81),
            new IntegerColumn("skip_verification", 86, 0L),

            // Version 100 added geofencing
            new IntegerColumn("geofence_all_locations", 100, 0L),
        };
    }

    @Override
    protected FtsDefinition getFullTextSearch() {
        return ftsTable;
    }

    @Override
    public String[] getIndexes(int oldVersion, int newVersion) {
        ArrayList<String> statements = null;

        // Both indexes come with the original table at version 4. server_id is unique, while
        // retailer_id is not, because many cards can share one retailer.
        if (oldVersion < 4) {
            statements = new ArrayList<>();
            statements.add(BaseTable.createIndex(
                tableName, "card_server_id_idx", true, new String[] {"server_id"}));
            statements.add(BaseTable.createIndex(
                tableName, "card_retailer_id_idx", false, new String[] {"retailer_id"}));
        }

        return statementsOf(statements);
    }

    @Override
    public String[] getRebuildStatements(
        int oldVersion, int newVersion, SQLiteDatabase db) {

        ArrayList<String> upgrades = null;

        // Applies only to databases that already had CARD (version 4 on) but predate currency_code
        // (version 78). The code is copied from the CURRENCY row named by currency_id, and stays
        // NULL where no row matches.
        if (oldVersion < 78 && oldVersion >= 4) {
            upgrades = new ArrayList<>();
            upgrades.add(
                "UPDATE CARD SET currency_code="
                    + "(SELECT CURRENCY.code FROM CURRENCY "
                    + "WHERE CURRENCY._id=CARD.currency_id);");
            final Currency defaultCurrency = CurrencyHelper.getDefaultCurrency();

            // Cards of type 2 without a currency get the default currency
            if (defaultCurrency != null) {
                // The currency code is spliced into the SQL as a literal. When getDefaultCurrency
                // returns null, this step is skipped and those cards keep a NULL code.
                upgrades.add(
                    "UPDATE CARD SET currency_code='"
                        + defaultCurrency.getCurrencyCode()
                        + "' WHERE currency_code IS NULL AND card_type=2;");
            }
        }

        // Steps accumulate in one list, so an old database receives every later step in order. For
        // example, from version 70 the list holds the two currency steps, then the 79, 81 and 107
        // steps.
        if (oldVersion < 79) {
            if (upgrades == null) {
                upgrades = new ArrayList<>();
            }

            // The conversion must run before the delete: type-1 cards with no retailer first
            // become type 3, then every card still of type 0 is removed.
            upgrades.add("UPDATE CARD SET card_type=3 WHERE card_type=1 AND retailer_id IS NULL;");
            upgrades.add("DELETE FROM CARD WHERE card_type=0;");
        }

        if (oldVersion < 81) {
            if (upgrades == null) {
                upgrades = new ArrayList<>();
            }
            // Copies each card's old pin_code value into pin_text, the column added at version 81.
            upgrades.add("UPDATE CARD SET pin_text=pin_code;");
        }

        if (oldVersion < 107) {
            if (upgrades == null) {
                upgrades = new ArrayList<>();
            }

            // Mark cards with synced locations; which table holds them depends on the old version
            if (oldVersion >= 62 && oldVersion < 100) {
                upgrades.add("UPDATE CARD SET geofence_all_locations=1 "
                    + "WHERE server_id IN (SELECT DISTINCT base_id FROM GEOFENCE "
                    + "WHERE base_id IS NOT NULL);");
            } else {
                upgrades.add("UPDATE CARD SET geofence_all_locations=1 "
                    + "WHERE server_id IN (SELECT DISTINCT card_server_id FROM RETAILER_LOCATION "
                    + "WHERE card_server_id IS NOT NULL);");
            }
        }

        return statementsOf(upgrades);
    }

    @Override
    public String[] getTriggers(int oldVersion, int newVersion) {
        ArrayList<String> triggers = null;
        // Below version 75 the delete trigger is dropped and recreated under the same name. On
        // each card delete it clears every clip field of offers clipped with that card and removes
        // the card's row from CARD_RETAILER_FTS.
        if (oldVersion < 75) {
            triggers = new ArrayList<>();
            triggers.add(dropTrigger("card_delete_trigger"));
            triggers.add(
                createDeleteTrigger(
                    tableName, "card_delete_trigger",
                    "UPDATE OFFER SET user_clipped_card_id= NULL,"
                        + "user_clipped=0,user_clipped_time= NULL,"
                        + "local_user_clipped= NULL,local_clipped_time=NULL "
                        + "WHERE user_clipped_card_id=OLD._id;",
                    "DELETE FROM CARD_RETAILER_FTS WHERE docid=OLD._id;"));
        }
        // The FTS triggers date from version 52, when the FTS columns appeared. A card insert adds
        // an FTS row whose docid is the new _id, built with the same join as
        // CardRetailerFtsTable's populate statement.
        if (oldVersion < 52) {
            if (triggers == null) {
                triggers = new ArrayList<>();
            }
            triggers.add(dropTrigger("card_insert_trigger"));
            triggers.add(
                createInsertTrigger(
                    tableName, "card_insert_trigger",
                    new String[] {
                        "INSERT INTO CARD_RETAILER_FTS(docid,fts_card_name,fts_retailer_name) "
                            + "SELECT CARD._id,CARD.card_name,"
                            + "COALESCE(RETAILER.name,CARD.retailer_name) "
                            + "FROM CARD LEFT JOIN RETAILER "
                            + "ON CARD.retailer_id=RETAILER._id "
                            + "WHERE CARD._id=NEW._id;"
                    }
                )
            );

            triggers.add(dropTrigger("card_update_fts_trigger"));
            // The listed columns are the ones that can change the indexed text. The retailer name
            // is re-read through the join for NEW._id, so changing only retailer_id also refreshes
            // fts_retailer_name.
            triggers.add(
                createUpdateTrigger(
                    tableName,
                    new String[] {"card_name", "retailer_name", "retailer_id"},
                    "card_update_fts_trigger",
                    "UPDATE CARD_RETAILER_FTS SET "
                        + "fts_card_name=NEW.card_name,"
                        + "fts_retailer_name="
                        + "(SELECT COALESCE(RETAILER.name,CARD.retailer_name) "
                        + "FROM CARD LEFT JOIN RETAILER "
                        + "ON CARD.retailer_id=RETAILER._id "
                        + "WHERE CARD._id=NEW._id)"
                        + " WHERE CARD_RETAILER_FTS.docid=NEW._id;"
                )
            );
        }

        return statementsOf(triggers);
    }

    @Override
    protected String[] getKeyColumns(NotifyContext context) {
        // Cards are keyed by server_id, the column with the unique index.
        return serverIdProjection;
    }

    /**
     * Names are normalized in the caller's own ContentValues before BaseTable inserts the row.
     */
    @Override
    public long insert(NotifyContext context, ContentValues values) {
        normalizeValues(values);

        return super.insert(context, values);
    }

    @Override
    public int update(
        NotifyContext context, ContentValues values, String where, String[] args) {

        normalizeValues(values);

        return super.update(context, values, where, args);
    }

    /**
     * Turns an empty string or the literal text "null" into SQL NULL for card_name and
     * retailer_name, but only when the key is present; an absent key stays absent, so an update
     * leaves that column untouched. For example, a retailer_name of "null" is stored as NULL, so
     * the FTS COALESCE yields RETAILER.name or NULL rather than the word "null".
     */
    private void normalizeValues(ContentValues values) {
        if (values.containsKey("card_name")) {
            String cardName = values.getAsString("card_name");
            if (TextUtils.isEmpty(cardName) || "null".equals(cardName)) {
                values.putNull("card_name");
            }
        }

        if (values.containsKey("retailer_name")) {
            String retailerName = values.getAsString("retailer_name");
            if (TextUtils.isEmpty(retailerName) || "null".equals(retailerName)) {
                values.putNull("retailer_name");
            }
        }
    }

    @Override
    public int delete(NotifyContext context, String where, String[] args) {
        int deleted;

        // Delete any local card images that are associated to this card
        Cursor cur = context.database.query(getTableName(), new String[] {
            "image_url", "back_image_url"}, where, args, null, null, null);
        int cardsDeleted = 0;
        HashSet<File> imageFiles = new HashSet<File>();
        if (cur != null) {
            cardsDeleted = cur.getCount();
            if (cur.moveToFirst()) {
                do {
                    addLocalImageFile(imageFiles, cur.getString(0));
                    addLocalImageFile(imageFiles, cur.getString(1));
                } while (cur.moveToNext());
            }
            cur.close();
        }

        // Delete card record
        if (cardsDeleted > 0) {
            // BaseTable.delete is called only when the query matched at least one row; otherwise 0
            // is returned without touching the table.
            deleted = super.delete(context, where, args);
        } else {
            deleted = 0;
        }

        // Delete local image files only if they match the number of cards deleted
        if (cardsDeleted == deleted) {
            // Files are removed only after their rows are gone. If the two counts differ, every
            // file is left in place. With zero matches the set is empty and nothing happens.
            for (File imageFile : imageFiles) {
                if (imageFile.exists() && imageFile.isFile()) {
                    boolean isFileDeleted = imageFile.delete();
                    // Logs each attempt together with the boolean result of File.delete.
                    LOG.info("Deleted local card image {}: {}", imageFile, isFileDeleted);
                }
            }
        }

        return deleted;
    }

    private void addLocalImageFile(HashSet<File> files, String uriStr) {
        if (!TextUtils.isEmpty(uriStr)) {
            Uri uri = Uri.parse(uriStr);
            if (uri != null && !TextUtils.isEmpty(uri.getPath()) &&
                (TextUtils.isEmpty(uri.getScheme()) || "file".equals(uri.getScheme()))) {
                files.add(new File(uri.getPath()));
            }
        }
    }

    /**
     * Lazy holder: INSTANCE is built once, on the first getInstance call.
     */
    private static class InstanceHolder {
        public static final CardTable INSTANCE = new CardTable();
    }
}
