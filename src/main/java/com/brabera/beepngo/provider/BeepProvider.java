/*
 * Routes every URI under the authority "com.brabera.beepngo" to a TableHandler, giving each
 * registered name one collection pattern and one "/#" row pattern. query, insert, update and
 * delete match the URI, narrow row URIs by the handler's row id column, and run the handler's work
 * under a read/write lock shared by all calls on the instance. insert, update and delete collect
 * changed URIs in a set and notify the content resolver after the lock is released. While
 * applyBatch holds a transaction in activeBatch, those three calls reuse its database and pass
 * their changes to it. The nested DatabaseHelper builds a DependencyGraph schema once and uses it
 * to create, migrate or reset the database.
 */
package com.brabera.beepngo.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.brabera.beepngo.http.sync.SyncManager;
import com.brabera.beepngo.provider.tables.BeamCountTable;
import com.brabera.beepngo.provider.tables.BrandTable;
import com.brabera.beepngo.provider.tables.CardRetailerFtsTable;
import com.brabera.beepngo.provider.tables.CardTable;
import com.brabera.beepngo.provider.tables.CategoryTable;
import com.brabera.beepngo.provider.tables.CurrentLocationTable;
import com.brabera.beepngo.provider.tables.DoNotGeofenceOfferTable;
import com.brabera.beepngo.provider.tables.EventTable;
import com.brabera.beepngo.provider.tables.HistoryTable;
import com.brabera.beepngo.provider.tables.OfferCategoryMapTable;
import com.brabera.beepngo.provider.tables.OfferDetailTable;
import com.brabera.beepngo.provider.tables.OfferFtsTable;
import com.brabera.beepngo.provider.tables.OfferRetailerLocationMapTable;
import com.brabera.beepngo.provider.tables.OfferTable;
import com.brabera.beepngo.provider.tables.OfferVideoTable;
import com.brabera.beepngo.provider.tables.OfflineOfferActions;
import com.brabera.beepngo.provider.tables.RecentLocationSearch;
import com.brabera.beepngo.provider.tables.Retailer;
import com.brabera.beepngo.provider.tables.RetailerLocation;
import com.brabera.beepngo.provider.views.AllOfferDetailsView;
import com.brabera.beepngo.provider.views.AllOffersListView;
import com.brabera.beepngo.provider.views.AvailableOfferCategoryMapView;
import com.brabera.beepngo.provider.views.AvailableOfferView;
import com.brabera.beepngo.provider.views.CardRetailerView;
import com.brabera.beepngo.provider.views.CategoryWithParentView;
import com.brabera.beepngo.provider.views.GeofenceCardRetailerView;
import com.brabera.beepngo.provider.views.HistoryDetailsView;
import com.brabera.beepngo.provider.views.NearestCardRetailerLocationsView;
import com.brabera.beepngo.provider.views.NearestCardRetailerOffersView;
import com.brabera.beepngo.provider.views.NearestRetailerOfferView;
import com.brabera.beepngo.provider.views.OfferByCategoryView;
import com.brabera.beepngo.provider.views.OfferClippedCardRetailerView;
import com.brabera.beepngo.provider.views.OfferDetailsView;
import com.brabera.beepngo.provider.views.OfferListView;
import com.brabera.beepngo.provider.views.OfferRetailerCardsView;
import com.brabera.beepngo.provider.views.OfferRetailerLocationView;
import com.brabera.beepngo.provider.views.OrphanRetailerLocationView;
import com.brabera.beepngo.provider.views.RetailerAvailableOfferView;
import com.brabera.beepngo.provider.views.RetailerCardView;
import com.brabera.beepngo.provider.views.RetailerLocationGeoDistanceView;
import com.brabera.beepngo.provider.views.RetailerSavedCouponView;
import com.brabera.beepngo.provider.views.RetailerSavedOfferView;
import com.brabera.beepngo.provider.views.RootCategoryView;
import com.brabera.beepngo.provider.views.SavedOfferDetailsView;
import com.brabera.beepngo.provider.views.SavedOfferListView;
import com.brabera.beepngo.provider.views.SavedOfferView;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BeepProvider extends StructuredContentProvider {

    private static final Logger logger = LoggerFactory.getLogger(BeepProvider.class);

    private static final String DB_NAME = "beepProvider.db";
    /**
     * Passed to SQLiteOpenHelper; an installed database with a lower stored version goes through
     * DatabaseHelper.onUpgrade, and one with a higher version goes through onDowngrade.
     */
    private static final int DB_VERSION = 112;

    /**
     * Filled only by registerTable in the static initializer; paths that were never registered
     * match as NO_MATCH, which matchUri turns into an IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Counter that hands out two consecutive match codes per registered name; the codes exist only
     * inside this process.
     */
    private static int nextCode = 0;

    /**
     * Both codes of a name map to the same handler, so the handler never needs to know which URI
     * form was used.
     */
    private static final SparseArray<TableHandler> tableHandlers =
            new SparseArray<>();

    /**
     * Codes for the bare collection path; getType, insert and bulkInsert use this set to tell
     * collection URIs from row URIs.
     */
    private static final Set<Integer> baseUriCodes = new HashSet<>();
    private static final Set<Integer> itemUriCodes = new HashSet<>();

    /**
     * Created in onCreate, so it is null before the provider is created, which is why getSchema
     * checks it.
     */
    private DatabaseHelper dbHelper;
    /**
     * Queries take the read lock and may run together; every write path takes the write lock,
     * which excludes queries and other writes for its whole duration.
     */
    private ReadWriteLock dbLock;

    /**
     * Non-null only inside applyBatch while a batch containing a write runs; insert, update and
     * delete check it to join that transaction instead of using their own database handle and
     * change set.
     */
    private TransactionHelper activeBatch = null;

    /**
     * Example: "category" is registered first and gets code 0 for "category" and code 1 for
     * "category/#"; "retailer" then gets 2 and 3. The "#" wildcard matches only a numeric segment,
     * so "category/abc" matches nothing and is rejected.
     */
    private static void registerTable(String tableName,
                                      TableHandler handler) {
        int baseCode = nextCode++;
        int itemCode = nextCode++;

        tableHandlers.put(baseCode, handler);
        tableHandlers.put(itemCode, handler);

        uriMatcher.addURI("com.brabera.beepngo", tableName, baseCode);
        uriMatcher.addURI("com.brabera.beepngo", tableName + "/#", itemCode);

        baseUriCodes.add(baseCode);
        itemUriCodes.add(itemCode);
    }

    static {
        registerTable("category", CategoryTable.getInstance());
        registerTable("retailer", Retailer.getInstance());
        registerTable("retailer_location", RetailerLocation.getInstance());
        registerTable("card", CardTable.getInstance());
        registerTable("offer", OfferTable.getInstance());
        registerTable("offer_detail", OfferDetailTable.getInstance());
        registerTable("offer_category_map", OfferCategoryMapTable.getInstance());
        registerTable("offer_retailer_location_map", OfferRetailerLocationMapTable.getInstance());
        registerTable("offer_video", OfferVideoTable.getInstance());
        registerTable("history", HistoryTable.getInstance());
        registerTable("beam_count", BeamCountTable.getInstance());
        registerTable("offline_offer_acitons", OfflineOfferActions.getInstance());

        registerTable("offer_details_view", OfferDetailsView.getInstance());
        registerTable("offer_list_view", OfferListView.getInstance());
        registerTable("offer_by_category_view", OfferByCategoryView.getInstance());
        registerTable("root_category", RootCategoryView.getInstance());
        registerTable("retailer_card", RetailerCardView.getInstance());
        registerTable("event", EventTable.getInstance());
        registerTable("offer_retailer_cards_view", OfferRetailerCardsView.getInstance());
        registerTable("offer_clipped_card_retailer_view", OfferClippedCardRetailerView.getInstance());
        registerTable("card_retailer_view", CardRetailerView.getInstance());
        registerTable("saved_offer_list_view", SavedOfferListView.getInstance());
        registerTable("available_offer_view", AvailableOfferView.getInstance());
        registerTable("saved_offer_view", SavedOfferView.getInstance());
        registerTable("offer_retailer_location_view", OfferRetailerLocationView.getInstance());
        registerTable("orphan_retailer_location_view", OrphanRetailerLocationView.getInstance());
        registerTable("brand", BrandTable.getInstance());
        registerTable("offer_fts", OfferFtsTable.getInstance());
        registerTable("card_retailer_fts", CardRetailerFtsTable.getInstance());
        registerTable("history_details_view", HistoryDetailsView.getInstance());
        registerTable("all_offers_list_view", AllOffersListView.getInstance());
        registerTable("recentLocationSearch", RecentLocationSearch.getInstance());
        registerTable("all_offer_details_view", AllOfferDetailsView.getInstance());
        registerTable("saved_all_offer_details_view", SavedOfferDetailsView.getInstance());
        registerTable("geofence_card_retailer_view", GeofenceCardRetailerView.getInstance());
        registerTable("retailer_available_offer_view", RetailerAvailableOfferView.getInstance());
        registerTable("retailer_saved_offer_view", RetailerSavedOfferView.getInstance());
        registerTable("retailer_saved_coupon_view", RetailerSavedCouponView.getInstance());
        registerTable("current_location", CurrentLocationTable.getInstance());
        registerTable("retailer_location_geo_distance_view", RetailerLocationGeoDistanceView.getInstance());
        registerTable("nearest_retailer_offer_view", NearestRetailerOfferView.getInstance());
        registerTable("nearest_card_retailer_locations_view", NearestCardRetailerLocationsView.getInstance());
        registerTable("nearest_card_retailer_offers_view", NearestCardRetailerOffersView.getInstance());
        registerTable("do_not_geofence_offer", DoNotGeofenceOfferTable.getInstance());

    }


    @Override
    public boolean onCreate() {
        logger.info("onCreate");

        dbHelper = new DatabaseHelper(getContext());
        dbLock = new ReentrantReadWriteLock();

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // matchUri and getHandler throw IllegalArgumentException before any database work for an
        // unknown URI.
        int code = matchUri(uri);
        TableHandler handler = getHandler(code);
        String limit;
        String having;

        checkInitialized();

        // For a row URI such as "offer/42" with selection "x=?", the selection becomes "(x=?) AND
        // (<row id column>=?)" and "42" is appended to the arguments; a null selection becomes
        // just the row id clause.
        if (isItemUri(code)) {
            selection = DatabaseUtils.concatenateWhere(selection, handler.getRowIdColumn() + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uri.getLastPathSegment()
            });
        }

        // Both are raw query parameters, e.g. "offer?limit=10", handed to the handler unchanged;
        // grouping is always null here.
        limit = uri.getQueryParameter("limit");
        having = uri.getQueryParameter("having");

        // Queries get no transaction and no change set because they record no changes.
        NotifyContext context = new NotifyContext(this, dbHelper.getReadableDatabase(), uri, null, null);

        Cursor cursor;
        dbLock.readLock().lock();
        try {
            cursor = handler.query(context, projection, selection, selectionArgs, sortOrder, null, having, limit);
        } finally {
            dbLock.readLock().unlock();
        }

        if (cursor != null) {
            // The cursor watches the handler's content URI rather than the requested URI, so a
            // change notified for the table refreshes cursors from both its collection and row
            // URIs.
            cursor.setNotificationUri(getContext().getContentResolver(), handler.getContentUri());
        }
        return cursor;
    }

    private void checkInitialized() {
    }

    @Override
    public String getType(Uri uri) {
        // An unmatched URI throws in matchUri rather than yielding a null type.
        int code = matchUri(uri);
        TableHandler handler = getHandler(code);

        if (isBaseUri(code)) {
            return handler.getDirMimeType();
        } else if (isItemUri(code)) {
            return handler.getItemMimeType();
        } else {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = matchUri(uri);
        checkInitialized();

        // Rows can only be inserted through the collection URI; a row URI such as "offer/7" is
        // rejected.
        if (!isBaseUri(code))
            throw new IllegalArgumentException("Invalid uri " + uri);

        TableHandler handler = getHandler(code);

        HashSet<Uri> changed;
        Uri itemUri;

        dbLock.writeLock().lock();
        try {
            SQLiteDatabase db;

            // Inside a batch the insert writes through the batch's transaction and records its
            // changes in the batch's set.
            if (activeBatch != null) {
                changed = activeBatch.changedUris;
                db = activeBatch.database;
            } else {
                changed = new HashSet<>();
                db = dbHelper.getWritableDatabase();
            }

            NotifyContext context = new NotifyContext(this, db, uri, activeBatch, changed);
            long id = handler.insert(context, values);
            // A non-positive id counts as failure; inside applyBatch the exception leaves the loop
            // before markSuccessful is called.
            if (id <= 0) {
                throw new RuntimeException("Failed to insert new record into handler: " + handler.getTableName());
            }
            itemUri = ContentUris.withAppendedId(uri, id);
            // The hook receives the change set so it can add further URIs to be notified along
            // with this insert.
            handler.afterInsertUri(context, values, itemUri, changed);

            // within a batch, changes are collected in the batch's own set
            if (activeBatch != null) {
                changed = null;
            }
        } finally {
            dbLock.writeLock().unlock();
        }

        // Notification happens after the write lock is released, so the lock is not held while the
        // resolver dispatches to observers.
        if (changed != null) {
            notifyChanged(changed);
        }
        return itemUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = matchUri(uri);
        boolean itemUri = isItemUri(code);
        TableHandler handler = getHandler(code);

        if (itemUri) {
            selection = DatabaseUtils.concatenateWhere(selection, handler.getRowIdColumn() + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uri.getLastPathSegment()
            });
        }

        checkInitialized();

        // When the selection is empty, it becomes "1", a WHERE clause that matches
        // every row.
        if (StringUtils.isEmpty(selection)) {
            selection = "1";
        }

        // Starts empty; the hooks below are the only code here that fills it.
        HashSet<Uri> changed = new HashSet<>();
        int count;

        dbLock.writeLock().lock();
        try {
            SQLiteDatabase db;

            if (activeBatch != null) {
                db = activeBatch.database;
            } else {
                db = dbHelper.getWritableDatabase();
            }


            NotifyContext context = new NotifyContext(this, db, uri, activeBatch, changed);

            // Both hooks run before the handler deletes anything, so they see the rows that are
            // about to go and can record URIs for them.
            if (itemUri) {
                handler.afterDelete(context, uri, changed);
            } else {
                handler.afterDeleteWhere(context, uri, selection, selectionArgs, changed);
            }

            count = handler.delete(context, selection, selectionArgs);
            // When nothing was deleted, nothing is notified even if the hooks recorded URIs;
            // inside a batch the recorded URIs move to the batch's set instead of being notified
            // now.
            if (count > 0) {
                if (activeBatch != null) {
                    activeBatch.changedUris.addAll(changed);
                    changed = null;
                }
            } else {
                changed = null;
            }
        } finally {
            dbLock.writeLock().unlock();
        }

        if (changed != null) {
            notifyChanged(changed);
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {

        // One write operation is enough to switch the whole batch to the writable database and the
        // write lock.
        boolean hasWriteOperation = false;

        for (int i = 0; i < operations.size(); i++) {
            if (operations.get(i).isWriteOperation()) {
                hasWriteOperation = true;
                break;
            }
        }

        checkInitialized();

        ContentProviderResult[] ret = new ContentProviderResult[operations.size()];

        SQLiteDatabase db;
        Lock dbLockGuard;

        if (hasWriteOperation) {
            db = dbHelper.getWritableDatabase();
            dbLockGuard = dbLock.writeLock();
        } else {
            // A read-only batch runs only queries, which take the read lock again reentrantly; no
            // transaction is opened and activeBatch stays null.
            db = dbHelper.getReadableDatabase();
            dbLockGuard = dbLock.readLock();
        }

        dbLockGuard.lock();
        try {
            if (hasWriteOperation) {
                // activeBatch is set only while the write lock is held, so no other thread's write
                // can join this batch.
                activeBatch = new TransactionHelper(this, db);
                activeBatch.begin();
            }

            int i = 0;
            try {
                for (i = 0; i < operations.size(); i++) {
                    ContentProviderOperation op = operations.get(i);
                    // Passing the results array lets later operations resolve back-references to
                    // results of earlier ones, such as an id inserted at an earlier index.
                    ret[i] = op.apply(this, ret, i);
                }

                if (hasWriteOperation) {
                    activeBatch.markSuccessful();
                }
            } catch (OperationApplicationException ex) {
                // i is declared outside the loop, so it still holds the index of the operation
                // that threw.
                ContentProviderOperation failed = operations.get(i);
                logger.debug("Error applying batch. Failed : " + failed, ex);
                throw ex;
            } finally {
                // The transaction is ended and activeBatch cleared on success and failure alike,
                // so later calls never join a finished batch; after a failure markSuccessful has
                // not been called.
                if (hasWriteOperation) {
                    activeBatch.end();
                    activeBatch = null;
                }
            }
        } finally {
            dbLockGuard.unlock();
        }

        return ret;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int code = matchUri(uri);

        // Empty or null input returns 0 before the URI is checked, so even an unknown URI does not
        // throw here.
        if (values == null || values.length == 0)
            return 0;

        if (!isBaseUri(code))
            throw new IllegalArgumentException("Invalid uri " + uri);

        checkInitialized();

        TableHandler handler = getHandler(code);

        dbLock.writeLock().lock();
        try {
            // Uses its own transaction on the writable database whether or not a batch is active,
            // collecting changes in that helper's set.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            TransactionHelper helper = new TransactionHelper(this, db);
            NotifyContext context = new NotifyContext(this, helper.database, uri, helper, helper.changedUris);
            helper.begin();
            try {
                // All rows share one transaction; the first failed insert throws before
                // markSuccessful, so the count returned below is reached only after every row
                // succeeded.
                for (ContentValues v : values) {
                    long id = handler.insert(context, v);
                    if (id > 0) {
                        Uri itemUri = ContentUris.withAppendedId(uri, id);
                        handler.afterInsertUri(context, v, itemUri, helper.changedUris);
                    } else {
                        throw new RuntimeException("Failed to insert new record into handler: " + handler.getTableName());
                    }
                }
                helper.markSuccessful();
            } finally {
                helper.end();
            }
        } finally {
            dbLock.writeLock().unlock();
        }

        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = matchUri(uri);
        TableHandler handler = getHandler(code);

        checkInitialized();

        boolean itemUri = isItemUri(code);
        // Row URIs are narrowed by row id the same way as in query and delete.
        if (itemUri) {
            selection = DatabaseUtils.concatenateWhere(selection, handler.getRowIdColumn() + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uri.getLastPathSegment()
            });
        }

        HashSet<Uri> changed = new HashSet<>();
        int count;

        dbLock.writeLock().lock();
        try {
            SQLiteDatabase db;

            if (activeBatch != null) {
                db = activeBatch.database;
            } else {
                db = dbHelper.getWritableDatabase();
            }

            NotifyContext context = new NotifyContext(this, db, uri, activeBatch, changed);

            // Row URIs go through the handler's afterInsert hook with the new values, others
            // through afterUpdate with the selection; both run before the update itself.
            if (itemUri) {
                handler.afterInsert(context, values, changed);
            } else {
                handler.afterUpdate(context, values, selection, selectionArgs, changed);
            }

            count = handler.update(context, values, selection, selectionArgs);
            // Same rule as delete: no rows changed means no notification, and inside a batch the
            // recorded URIs move to the batch's set.
            if (count > 0) {
                if (activeBatch != null) {
                    activeBatch.changedUris.addAll(changed);
                    changed = null;
                }
            } else {
                changed = null;
            }
        } finally {
            dbLock.writeLock().unlock();
        }

        if (changed != null) {
            notifyChanged(changed);
        }

        return count;
    }

    /**
     * Each URI gets its own notifyChange call with no observer to exclude.
     */
    private void notifyChanged(Set<Uri> uris) {
        ContentResolver cr = getContext().getContentResolver();

        for (Uri uri : uris) {
            cr.notifyChange(uri, null);
        }
    }

    /**
     * Turns an unmatched URI into an IllegalArgumentException so callers never handle NO_MATCH
     * themselves.
     */
    private int matchUri(Uri uri) {
        int code = uriMatcher.match(uri);

        if (code == UriMatcher.NO_MATCH)
            throw new IllegalArgumentException("Invalid uri " + uri);

        return code;
    }

    private TableHandler getHandler(int code) {
        // Every code produced by registerTable has a handler, so this throws only for a code that
        // was never registered.
        TableHandler handler = tableHandlers.get(code);
        if (handler == null)
            throw new IllegalArgumentException("No table mapping found for pattern " + code);

        return handler;
    }

    private boolean isBaseUri(int code) {
        return baseUriCodes.contains(code);
    }

    private boolean isItemUri(int code) {
        return itemUriCodes.contains(code);
    }

    @Override
    public DependencyGraph getSchema() {
        return (dbHelper != null) ? dbHelper.buildSchema() : null;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context context;
        /**
         * Built on the first buildSchema call and reused by every later one.
         */
        private DependencyGraph cachedSchema = null;


        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            this.context = context;
        }

        /**
         * Every table is added before any view.
         */
        protected DependencyGraph buildSchema() {

            DependencyGraph ret = cachedSchema;

            if (ret == null) {
                ret = new DependencyGraph();
                ret.setLogging(false);

                // tables in order
                ret.addTable(CategoryTable.getInstance());
                ret.addTable(Retailer.getInstance());
                ret.addTable(RetailerLocation.getInstance());
                ret.addTable(CardTable.getInstance());
                ret.addTable(OfferVideoTable.getInstance());
                ret.addTable(OfferTable.getInstance());
                ret.addTable(OfferDetailTable.getInstance());
                ret.addTable(OfferCategoryMapTable.getInstance());
                ret.addTable(OfferRetailerLocationMapTable.getInstance());
                ret.addTable(HistoryTable.getInstance());
                ret.addTable(BeamCountTable.getInstance());
                ret.addTable(OfflineOfferActions.getInstance());
                ret.addTable(EventTable.getInstance());
                ret.addTable(BrandTable.getInstance());
                ret.addTable(OfferFtsTable.getInstance());
                ret.addTable(CardRetailerFtsTable.getInstance());
                ret.addTable(RecentLocationSearch.getInstance());
                ret.addTable(CurrentLocationTable.getInstance());
                ret.addTable(DoNotGeofenceOfferTable.getInstance());


                ret.addView(OfferDetailsView.getInstance());
                ret.addView(OfferListView.getInstance());
                ret.addView(OfferByCategoryView.getInstance());
                ret.addView(RootCategoryView.getInstance());
                ret.addView(RetailerCardView.getInstance());
                ret.addView(OfferRetailerCardsView.getInstance());
                ret.addView(OfferClippedCardRetailerView.getInstance());
                ret.addView(CardRetailerView.getInstance());
                ret.addView(AvailableOfferView.getInstance());
                // This view and the next are part of the schema but are not registered with the
                // URI matcher, so no URI queries them directly.
                ret.addView(AvailableOfferCategoryMapView.getInstance());
                ret.addView(CategoryWithParentView.getInstance());
                ret.addView(SavedOfferView.getInstance());
                ret.addView(SavedOfferListView.getInstance());
                ret.addView(OfferRetailerLocationView.getInstance());
                ret.addView(OrphanRetailerLocationView.getInstance());
                ret.addView(HistoryDetailsView.getInstance());
                ret.addView(AllOffersListView.getInstance());
                ret.addView(AllOfferDetailsView.getInstance());
                ret.addView(SavedOfferDetailsView.getInstance());
                ret.addView(GeofenceCardRetailerView.getInstance());
                ret.addView(RetailerAvailableOfferView.getInstance());
                ret.addView(RetailerSavedOfferView.getInstance());
                ret.addView(RetailerSavedCouponView.getInstance());
                ret.addView(RetailerLocationGeoDistanceView.getInstance());
                ret.addView(NearestRetailerOfferView.getInstance());
                ret.addView(NearestCardRetailerLocationsView.getInstance());
                ret.addView(NearestCardRetailerOffersView.getInstance());

                cachedSchema = ret;
            }

            return ret;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DependencyGraph g = buildSchema();
            g.create(db, DB_VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            logger.info("Upgrading database from version {} to version {}", oldVersion, newVersion);

            DependencyGraph graph = buildSchema();

            // Databases older than 32 are wiped and rebuilt, and the method returns before the
            // resync checks below.
            if (oldVersion < 32) {
                graph.dropAll(db);
                graph.create(db, newVersion);
                return;
            }

            boolean resyncOffers = false;

            try {
                graph.migrate(db, oldVersion, newVersion);

                if (oldVersion == 43) {
                    String dropExtendedHistory = "DROP VIEW IF EXISTS EXTENDED_HISTORY_VIEW;";
                    graph.execute(db, dropExtendedHistory);
                }

                if (oldVersion < 55) {
                    resyncOffers = true;
                }

                if (oldVersion >= 68 && oldVersion < 76) {
                    String drop = "DROP VIEW IF EXISTS OFFER_REAILER_LOCATION_VIEW;";
                    graph.execute(db, drop);
                }

                if (oldVersion >= 4 && oldVersion < 88) {
                    String drop = "DROP TABLE IF EXISTS COUNTRY;";
                    graph.execute(db, drop);
                }

                if (oldVersion >= 4 && oldVersion < 89) {
                    String drop = "DROP TABLE IF EXISTS CURRENCY;";
                    graph.execute(db, drop);
                }

                if (oldVersion >= 57 && oldVersion < 100) {
                    //Table geofence removed
                    String drop = "DROP TABLE IF EXISTS GEOFENCE;";
                    graph.execute(db, drop);
                }
            } catch (SQLiteException e) {
                logger.info("Upgrade of database failed! Resetting database...", e);
                graph.dropAll(db);
                graph.create(db, newVersion);
            }

            // Checked outside the try so the resync still happens when migration failed and the
            // database was reset.
            if (oldVersion < 87) {
                resyncOffers = true;
            }

            if (resyncOffers) {
                final Context appContext = context.getApplicationContext();
                Runnable task = new Runnable() {

                    @Override
                    public void run() {
                        if (oldVersion < 55) {
                            SyncManager.getInstance(appContext).clearCardsTimer();
                        }

                        if (oldVersion < 87) {
                            SyncManager.getInstance(context).syncOffers(true);
                        }
                    }
                };

                // Runs on the shared AsyncTask pool, so onUpgrade returns, and the database
                // finishes opening, without waiting for the sync.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            logger.info("Downgrading database from version {} to version {}", oldVersion, newVersion);

            DependencyGraph graph = buildSchema();
            graph.dropAll(db);
            graph.create(db, newVersion);
        }
    }
}
