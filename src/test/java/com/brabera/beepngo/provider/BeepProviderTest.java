/*
 * Exercises the app's content provider end to end under Robolectric through the application's
 * ContentResolver, so each call goes through URI matching, the schema and change notification.
 * Small helpers upsert retailers, cards and offers, and each offer also gets a location-map row
 * and a full-text row keyed by its id; the tests then read the rows back through views. Other
 * tests write an old database file straight to disk and set its version, so the next resolver
 * query opens and upgrades it. Each test starts from the fresh application and database that
 * Robolectric gives it.
 */
package com.brabera.beepngo.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.brabera.beepngo.provider.BeepNGoProviderContract.AllOffersListView;
import com.brabera.beepngo.provider.BeepNGoProviderContract.CardRetailerView;
import com.brabera.beepngo.provider.BeepNGoProviderContract.CardTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.OfferFtsTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.OfferRetailerLocationMap;
import com.brabera.beepngo.provider.BeepNGoProviderContract.OfferTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.RetailerTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BeepProviderTest {

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    /**
     * Acquires a client only to reach the in-process provider object. The client is closed at
     * once, but the returned provider is still used to read its schema graph.
     */
    private BeepProvider provider() {
        ContentProviderClient client = resolver.acquireContentProviderClient(BeepNGoProviderContract.AUTHORITY);
        client.close();
        return (BeepProvider) client.getLocalContentProvider();
    }

    /**
     * Sends values to the insert-or-update form of the URI and parses the row id from the last
     * path segment of the returned URI. A second call with the same server key returns the same
     * id, which is how the tests tell an update from a new row.
     */
    private long upsert(Uri uri, ContentValues values) {
        return ContentUris.parseId(resolver.insert(BeepNGoProviderContract.withInsertOrUpdate(uri), values));
    }

    private long insertRetailer(String serverId, String name) {
        ContentValues v = new ContentValues();
        v.put("server_id", serverId);
        v.put("name", name);
        return upsert(RetailerTable.CONTENT_URI, v);
    }

    private long insertCard(String serverId, String name, long retailerId) {
        ContentValues v = new ContentValues();
        v.put("server_id", serverId);
        v.put("card_name", name);
        v.put("retailer_id", retailerId);
        return upsert(CardTable.CONTENT_URI, v);
    }

    /**
     * Makes the offer visible from one day before now to one day after, in epoch seconds: if now
     * is 1000000, the window is 913600 to 1086400. The map row ties the offer to a retailer, and
     * the FTS row uses the offer's row id as its docid, so full-text matches join back to the
     * offer.
     */
    private long insertOffer(String offerId, String title, long retailerId) {
        long now = System.currentTimeMillis() / 1000;
        ContentValues v = new ContentValues();
        v.put("offer_id", offerId);
        v.put("title", title);
        v.put("display_begin", now - 86400);
        v.put("display_expiry", now + 86400);
        long id = upsert(OfferTable.CONTENT_URI, v);
        ContentValues map = new ContentValues();
        map.put("offer_id", id);
        map.put("retailer_id", retailerId);
        upsert(OfferRetailerLocationMap.CONTENT_URI, map);
        ContentValues fts = new ContentValues();
        fts.put("docid", id);
        fts.put("fts_title", title);
        upsert(OfferFtsTable.CONTENT_URI, fts);
        return id;
    }

    /**
     * Returns the number of rows the query finds, closing the cursor even when getCount throws.
     */
    private int count(Uri uri, String selection, String... args) {
        Cursor c = resolver.query(uri, null, selection, args, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Reads the first row's single requested column and fails the test if the query finds no rows.
     */
    private String readString(Uri uri, String column) {
        Cursor c = resolver.query(uri, new String[] {column}, null, null, null);
        try {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void freshDatabaseCreatesEveryTableAndView() {
        // This first query makes the provider create and open the database file, so the raw
        // read-only open below finds it.
        count(CardTable.CONTENT_URI, null);
        DependencyGraph schema = provider().getSchema();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                context.getDatabasePath("beepProvider.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Set<String> names = new HashSet<>();
        // sqlite_master lists every table and view, so each name in the schema graph can be
        // checked against what SQLite actually created.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type IN ('table','view')", null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        db.close();
        for (BaseTable table : schema.tables) {
            assertTrue(table.getTableName(), names.contains(table.getTableName()));
            // Only CURRENT_LOCATION starts with a row, its seed.
            assertEquals(table.getTableName(), "CURRENT_LOCATION".equals(table.getTableName()) ? 1 : 0,
                    count(table.getContentUri(), null));
        }
        for (SchemaView view : schema.views.values()) {
            assertTrue(view.getName(), names.contains(view.getName()));
        }
        // Every registered view answers a query.
        for (String path : new String[] {"offer_details_view", "offer_list_view", "offer_by_category_view",
                "root_category", "retailer_card", "offer_retailer_cards_view", "offer_clipped_card_retailer_view",
                "card_retailer_view", "saved_offer_list_view", "available_offer_view", "saved_offer_view",
                "offer_retailer_location_view", "orphan_retailer_location_view", "history_details_view",
                "all_offers_list_view", "all_offer_details_view", "saved_all_offer_details_view",
                "geofence_card_retailer_view", "retailer_available_offer_view", "retailer_saved_offer_view",
                "retailer_saved_coupon_view", "retailer_location_geo_distance_view", "nearest_retailer_offer_view",
                "nearest_card_retailer_locations_view", "nearest_card_retailer_offers_view"}) {
            // Each view path must be routed by the provider and return zero rows on an empty
            // database; an unknown path would make the query fail instead.
            assertEquals(path, 0, count(Uri.parse("content://com.brabera.beepngo/" + path), null));
        }
    }

    @Test
    public void insertOrUpdateKeepsOneRowAndViewsReadThemBack() {
        long retailerId = insertRetailer("r1", "Corner Shop");
        // The second upsert with server key r1 must return the first row id, and it replaces the
        // name, which the view checks below read back.
        assertEquals(retailerId, insertRetailer("r1", "Corner Store"));
        long cardId = insertCard("c1", "Loyalty", retailerId);
        assertEquals(cardId, insertCard("c1", "Loyalty Plus", retailerId));
        long offerId = insertOffer("o1", "Fresh milk deal", retailerId);
        // Upserting the same offer again also re-upserts its map and FTS rows, and the offer id
        // must not change.
        assertEquals(offerId, insertOffer("o1", "Fresh milk deal", retailerId));

        assertEquals(1, count(CardTable.CONTENT_URI, null));
        Uri cardInView = ContentUris.withAppendedId(CardRetailerView.CONTENT_URI, cardId);
        assertEquals("Loyalty Plus", readString(cardInView, "card_name"));
        assertEquals("Corner Store", readString(cardInView, "retailer_rec_name"));
        Uri offerInView = ContentUris.withAppendedId(AllOffersListView.CONTENT_URI, offerId);
        assertEquals("Fresh milk deal", readString(offerInView, "title"));
        assertEquals("Corner Store", readString(offerInView, "retailer_name"));
        // One offer yields exactly one row in the list view, so the re-sent map row did not
        // duplicate the join.
        assertEquals(1, count(BeepNGoProviderContract.OfferListView.CONTENT_URI, null));
    }

    @Test
    public void ftsFilterFindsOfferByTitleWord() {
        long retailerId = insertRetailer("r1", "Corner Shop");
        long offerId = insertOffer("o1", "Fresh milk deal", retailerId);
        insertOffer("o2", "Bread basket", retailerId);

        // The prefix term mil* matches the word milk in the first title and nothing in Bread
        // basket, so exactly one row with the first offer's id is expected.
        Uri milk = AllOffersListView.CONTENT_URI.buildUpon().appendQueryParameter("ftsfilter", "mil*").build();
        Cursor c = resolver.query(milk, new String[] {"_id"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(offerId, c.getLong(0));
        c.close();
    }

    @Test
    public void cardChangeNotifiesViewBuiltOnIt() {
        long retailerId = insertRetailer("r1", "Corner Shop");
        long cardId = insertCard("c1", "Loyalty", retailerId);
        final ArrayList<Boolean> changes = new ArrayList<>();
        // The observer is registered on the view URI with descendants off, so it only fires if a
        // write to the card table also notifies this view.
        resolver.registerContentObserver(CardRetailerView.CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes.add(selfChange);
            }
        });

        ContentValues v = new ContentValues();
        v.put("card_name", "Renamed");
        assertEquals(1, resolver.update(ContentUris.withAppendedId(CardTable.CONTENT_URI, cardId), v, null, null));
        // Exactly one change is expected: a missing notification or a repeated one both fail.
        assertEquals(1, changes.size());
    }

    @Test
    public void upgradeFromMigratedVersionKeepsCards() {
        DependencyGraph schema = provider().getSchema();
        File path = context.getDatabasePath("beepProvider.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Builds the schema as it stood at version 104 into a raw connection. The card and its
        // location are linked only by card_server_id, and setting version 104 makes the next
        // provider open run every later upgrade step.
        schema.create(old, 104);
        ContentValues card = new ContentValues();
        card.put("server_id", "c1");
        card.put("card_name", "Loyalty");
        long cardId = old.insert("CARD", null, card);
        ContentValues location = new ContentValues();
        location.put("server_id", "l1");
        location.put("card_server_id", "c1");
        old.insert("RETAILER_LOCATION", null, location);
        old.setVersion(104);
        old.close();

        Uri cardInView = ContentUris.withAppendedId(CardRetailerView.CONTENT_URI, cardId);
        // This query reopens the file through the provider, which upgrades it before it reads the
        // migrated card back.
        assertEquals("Loyalty", readString(cardInView, "card_name"));
        // The 107 migration marks cards whose locations are synced.
        assertEquals("1", readString(cardInView, "geofence_all_locations"));
        // After the upgrade the do-not-geofence offer table must exist and be empty.
        assertEquals(0, count(BeepNGoProviderContract.DoNotGeofenceOfferTable.CONTENT_URI, null));
    }

    /**
     * Counts the rows of a view filtered by a full-text term passed as the ftsfilter query
     * parameter.
     */
    private int countMatches(Uri uri, String term) {
        return count(uri.buildUpon().appendQueryParameter("ftsfilter", term).build(), null);
    }

    @Test
    public void cardSearchFollowsRetailerRename() {
        long retailerId = insertRetailer("r1", "Corner Shop");
        insertCard("c1", "Loyalty", retailerId);
        assertEquals(1, countMatches(CardRetailerView.CONTENT_URI, "corn*"));

        // Re-upserting retailer r1 under a new name must refresh the card's searchable text: the
        // old prefix stops matching and the new one matches.
        insertRetailer("r1", "Market Hall");
        assertEquals(0, countMatches(CardRetailerView.CONTENT_URI, "corn*"));
        assertEquals(1, countMatches(CardRetailerView.CONTENT_URI, "mark*"));
    }

    @Test
    public void bulkInsertReturnsRowCount() {
        ContentValues a = new ContentValues();
        a.put("name", "Home");
        ContentValues b = new ContentValues();
        b.put("name", "Work");
        Uri uri = BeepNGoProviderContract.RecentLocationSearchTable.CONTENT_URI;
        // bulkInsert must report how many rows it wrote, here 2 for two value sets.
        assertEquals(2, resolver.bulkInsert(uri, new ContentValues[] {a, b}));
        assertEquals(2, count(uri, null));
    }

    @Test
    public void failedBatchWritesAndNotifiesNothing() throws Exception {
        final ArrayList<Boolean> changes = new ArrayList<>();
        resolver.registerContentObserver(RetailerTable.CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes.add(selfChange);
            }
        });
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RetailerTable.CONTENT_URI).withValue("name", "Shop").build());
        // The update expects 5 rows, but at most one retailer exists, so the batch fails on this
        // step after the insert has already run.
        ops.add(ContentProviderOperation.newUpdate(RetailerTable.CONTENT_URI).withValue("name", "Shop")
                .withExpectedCount(5).build());
        try {
            BeepNGoProviderContract.applyBatch(resolver, ops, LoggerFactory.getLogger("test"));
            fail();
        } catch (OperationApplicationException expected) {
        }
        // The insert made earlier in the batch must have been rolled back, and no change
        // notification may have gone out for it.
        assertEquals(0, count(RetailerTable.CONTENT_URI, null));
        assertTrue(changes.isEmpty());
    }

    @Test
    public void upgradeFromBefore32ResetsTheDatabase() {
        File path = context.getDatabasePath("beepProvider.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Creates a version-31 database by hand with one card row and no other tables.
        old.execSQL("CREATE TABLE CARD (_id INTEGER PRIMARY KEY, server_id TEXT)");
        ContentValues card = new ContentValues();
        card.put("server_id", "c1");
        old.insert("CARD", null, card);
        old.setVersion(31);
        old.close();

        // Opening this file through the provider must drop the old data and rebuild, leaving no
        // cards.
        assertEquals(0, count(CardTable.CONTENT_URI, null));
    }
}
