/*
 * Moves cards from an older on-device SQLite database into the current content-provider tables.
 * checkForImport scans the legacy table once, records in private preferences whether importable
 * rows exist, and posts the resulting cursor on the event bus. importLegacyCards later re-reads
 * the same rows and writes them, with any new retailers, in one batch, then asks the sync service
 * to upload. Both first build an ImportSession, which snapshots current cards and retailers so
 * queryLegacyCards can drop rows that already exist and decrypt the encrypted fields. The two
 * methods are synchronized on the class, and an integer flag equal to 2 marks each step as done.
 */
package com.brabera.beepngo.utils;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.http.sync.BraberaSyncService;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.utils.security.CryptoManager;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;

/**
 * Older versions stored cards in a different schema. This class checks whether those cards
 * can be imported, and imports them into the current schema on request.
 */
public class LegacyCardImporter {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(LegacyCardImporter.class);
    /**
     * Name of the private preferences file that holds the four import flags read and written
     * below.
     */
    private static final String PREF_NAME = "com.brabera.beepngo.utils.LegacyCardImporter.prefs";
    /**
     * Set to true by checkForImport only when the legacy query returned at least one row.
     */
    private static final String PREF_KEY_B_HAS_CARDS_TO_IMPORT =
        "com.brabera.beepngo.utils.LegacyCardImporter.PREF_KEY_B_HAS_CARDS_TO_IMPORT";
    /**
     * Integer flag set to 2 after importLegacyCards gets through its batch without an exception;
     * while it is 2, importLegacyCards does nothing.
     */
    private static final String PREF_KEY_I_PERFORMED_IMPORT =
        "com.brabera.beepngo.utils.LegacyCardImporter.PREF_KEY_I_PERFORMED_IMPORT";
    /**
     * Integer flag set to 2 after the first checkForImport, whether or not the legacy database
     * existed, so the scan runs once.
     */
    private static final String PREF_KEY_I_CHECKED_IMPORT =
        "com.brabera.beepngo.utils.LegacyCardImporter.PREF_KEY_I_CHECKED_IMPORT";

    /**
     * Written by declineImport; the import methods here don't read it before importing.
     */
    private static final String PREF_KEY_B_USER_DECLINED_IMPORT =
        "com.brabera.beepngo.utils.LegacyCardImport.PREF_KEY_B_USER_DECLINED_IMPORT";

    /**
     * File name of the legacy database, resolved through the context's database path and opened
     * read-only.
     */
    private static final String DATABASE_NAME = "brabera.db";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static int readPrefInt(Context context, String prefName, int defValue) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getInt(prefName, defValue);
    }

    private static boolean readPrefBoolean(Context context, String prefName, boolean defValue) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean(prefName, defValue);
    }

    /**
     * Each call returns a fresh editor, so changes must be applied on the editor that received
     * them.
     */
    private static SharedPreferences.Editor getPrefsEditor(Context context) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.edit();
    }

    /**
     * Not instantiable; every member is static.
     */
    private LegacyCardImporter() {
    }

    /**
     * True once the performed-import flag equals 2, which importLegacyCards writes after a
     * completed pass, so it reports the finished state rather than a pass in progress.
     */
    public static boolean isImporting(Context context) {
        return readPrefInt(context, PREF_KEY_I_PERFORMED_IMPORT, 0) == 2;
    }

    /**
     * Needs both a completed check and a check that found rows; before checkForImport has run,
     * both defaults make this false.
     */
    public static boolean hasLegacyCards(Context context) {
        return
            readPrefBoolean(context, PREF_KEY_B_HAS_CARDS_TO_IMPORT, false) &&
            readPrefInt(context, PREF_KEY_I_CHECKED_IMPORT, 0) == 2;
    }

    /**
     * Reflects only the flag stored by declineImport, and defaults to false.
     */
    public static boolean isImportDeclined(Context context) {
        return readPrefBoolean(context, PREF_KEY_B_USER_DECLINED_IMPORT, false);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after this call sees true.
     */
    public static void declineImport(Context context) {
        getPrefsEditor(context).putBoolean(PREF_KEY_B_USER_DECLINED_IMPORT, true).apply();
    }

    /**
     * Runs the legacy scan at most once per install, as guarded by the checked flag; the class
     * monitor keeps it from overlapping importLegacyCards.
     */
    public static synchronized void checkForImport(Context context) {
        final int checkedFlag = readPrefInt(context, PREF_KEY_I_CHECKED_IMPORT, 0);
        if (checkedFlag != 2) {
            // Current cards must be loaded before the query, because queryLegacyCards filters out
            // legacy rows that match one of them.
            final ImportSession session = new ImportSession(context);
            session.loadExistingData();
            final MatrixCursor cursor = queryLegacyCards(session);
            final SharedPreferences.Editor editor = getPrefsEditor(context);
            // A null cursor means the legacy database is missing or unreadable, which counts as
            // nothing to import.
            boolean hasCardsToImport = cursor != null;
            if (hasCardsToImport) {
                if (cursor.getCount() > 0) {
                    editor.putBoolean(PREF_KEY_B_HAS_CARDS_TO_IMPORT, true);
                } else {
                    // An empty cursor is closed here because it is never posted to anyone.
                    hasCardsToImport = false;
                    cursor.close();
                }
            }
            // The checked flag is written whether or not a cursor came back, so later calls skip
            // the scan entirely.
            editor.putInt(PREF_KEY_I_CHECKED_IMPORT, 2);
            editor.apply();

            if (hasCardsToImport) {
                // The cursor stays open and passes to bus subscribers, which then own it; posting
                // after apply means they already see the updated flags.
                BusProvider.getInstance().post(new CursorHolder(cursor));
            }

        }
    }

    /**
     * Should not be called on the main thread.
     * @param context the context.
     */
    public static synchronized void importLegacyCards(final Context context) {
        // Once the performed flag is 2, later calls are no-ops; a failed batch leaves it unset, so
        // the import runs again on the next call.
        if (!isImporting(context)) {

            // Same order as in checkForImport: load the snapshot, then query, since both the
            // legacy filter and the duplicate checks below read it.
            final ImportSession session = new ImportSession(context);
            session.loadExistingData();
            int addedCount = 0;
            final ContentResolver resolver = session.context.getContentResolver();

            Cursor cursor = null;
            try {
                // Order in this list matters: a retailer insert has to sit before any card insert
                // that back-references its index.
                final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

                // Rows here were already filtered by queryLegacyCards and carry decrypted values,
                // so the checks below repeat that filter on plaintext.
                cursor = queryLegacyCards(session);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            // Import the card if no matching card is in the database, its sync status
                            // is not 3 and its card type is not 0.
                            final int syncStatus = CursorUtils.getInt(cursor,
                                LegacyColumns.CARD_SYNC_STATUS.toString(), 0);
                            // Card type uses 1 as the default here; rows with an explicit type 0
                            // were already dropped by the legacy query.
                            final int cardType = CursorUtils.getInt(cursor,
                                LegacyColumns.CARD_TYPE.toString(), 1);
                            final String serverId = CursorUtils.getString(cursor,
                                LegacyColumns.ID.toString(), null);

                            if (findCardIndex(session, serverId, CursorUtils.getString(cursor, LegacyColumns.CARD_NUMBER.toString(), null)) < 0) {
                                if ((syncStatus != 3) &&
                                    (cardType != 0)) {
                                    log.info("Adding legacy card to database. Old card server id:{}", serverId);
                                    final ContentProviderOperation.Builder builder =
                                        ContentProviderOperation.newInsert(BeepNGoProviderContract.CardTable.CONTENT_URI);
                                    // Seconds since the epoch, the same unit used to seed
                                    // nextServerId.
                                    final long currentTime = (System.currentTimeMillis() / 1000L);

                                    // Each inserted card takes the counter's current value and
                                    // advances it; with a session seeded at second 1000, three
                                    // cards get server ids 1000, 1001 and 1002.
                                    builder.withValue("server_id", Long.toString(session.nextServerId++));
                                    builder.withValue("updated", currentTime);
                                    builder.withValue("created", currentTime);
                                    // New rows get sync status 1; findCardIndex skips such rows in
                                    // its server-id pass, so on later runs they match by card
                                    // number only.
                                    builder.withValue("card_sync_status", 1);

                                    // May queue a retailer insert ahead of this card's insert, and
                                    // may download the card's images before returning.
                                    addCardOperation(builder, cursor, operations, session);

                                    addedCount++;
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                    // Closing and nulling here keeps the finally block from closing the cursor
                    // twice.
                    cursor.close();
                    cursor = null;
                }

                // All inserts go in one batch, so retailer back references resolve against results
                // of this same call.
                if (operations.size() > 0) {
                    BeepNGoProviderContract.applyBatch(resolver, operations, log);
                }

                // Success!
                getPrefsEditor(session.context).putInt(PREF_KEY_I_PERFORMED_IMPORT, 2).apply();

                log.info("Completed legacy import of cards. Added:{} Updated:{} Deleted:{}", addedCount, 0, 0);

                // The upload sync is started only when at least one card was queued.
                if (addedCount > 0) {
                    final Intent intent = new Intent();
                    intent.setAction("com.brabera.beepngo.ACTION_SYNC_UPLOAD_CARD");
                    intent.setComponent(new ComponentName(context, BraberaSyncService.class));
                    context.startService(intent);
                }
            } catch (final OperationApplicationException e) {
                // Either failure skips the performed-flag write, so the whole import is retried on
                // the next call.
                log.debug("Failed to import legacy cards.", e);
            } catch (final RemoteException e) {
                log.debug("Failed to import legacy cards.", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Unlike the two entry points above, this is not synchronized and sets no flags; the caller
     * owns the returned cursor and must handle null.
     */
    public static Cursor openImportCursor(final Context context) {
        final ImportSession session = new ImportSession(context);
        session.loadExistingData();
        return queryLegacyCards(session);
    }

    /**
     * Attempts to query all rows from the pre-existing, legacy database. If it succeeds, it returns a MatrixCursor
     * that contains all the data requested, plus a column {@link com.brabera.beepngo.utils.LegacyCardImporter.LegacyColumns#ACTION_TYPE}
     * that indicates if a card would be inserted.
     * Any encrypted fields will automatically be decrypted into plaintext in the resulting cursor. Rows whose
     * fields cannot be decrypted are skipped.
     *
     * @param session a session object that has refreshed data on the current state of the db.
     * @return a matrix cursor, or null if the legacy db does not exist or could not be read.
     */
    private static MatrixCursor queryLegacyCards(ImportSession session) {
        // Both handles start null so the finally block can tell what still needs closing after an
        // exception.
        Cursor cursor = null;
        MatrixCursor matrixCursor = null;

        SQLiteDatabase readableDb = null;
        try {
            // openDatabase throws SQLiteException when the file is absent; the catch then yields
            // null, or the rows gathered so far if the failure came later.
            readableDb = SQLiteDatabase.openDatabase(session.context.getDatabasePath(DATABASE_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);

            if (readableDb != null) {
                // A null projection reads every column, so the cursor's column set follows
                // whatever schema the legacy table has.
                cursor = readableDb.query("table_cards", null, null, null, null, null, null);

                if (cursor != null) {
                    // One slot more than the legacy column count: slot 0 holds the action type and
                    // slot i holds legacy column i - 1. For legacy columns card_id and
                    // card_number, the result has action_type, card_id and card_number and a
                    // three-slot row.
                    final Object[] values = new Object[cursor.getColumnCount() + 1];
                    final String[] cols = ArrayUtils.addAll(new String[] {
                        LegacyColumns.ACTION_TYPE.toString()
                    }, cursor.getColumnNames());
                    matrixCursor = new MatrixCursor(cols);

                    if (cursor.moveToFirst()) {
                        do {
                            try {
                                // A null card type keeps the row; only an explicit 0 drops it.
                                final Integer cardType = getIntegerOrNull(
                                        cursor, LegacyColumns.CARD_TYPE);

                                // Ignore cards of type 0
                                if (cardType == null || cardType != 0) {

                                    final int syncStatus = CursorUtils.getInt(cursor, LegacyColumns.CARD_SYNC_STATUS.toString(),
                                        0);
                                    final String serverId = CursorUtils.getString(cursor, LegacyColumns.ID.toString(), null);
                                    // Decrypted before matching so findCardIndex compares
                                    // plaintext numbers; a failure here skips the whole row
                                    // through the catch below.
                                    final String cardNumber = decryptField(session, cursor, LegacyColumns.CARD_NUMBER);
                                    final int index = findCardIndex(session, serverId, cardNumber);

                                    values[0] = null; // By default, ignore a card.
                                    // Only cards that we don't already have and whose sync status is not 3 are inserted.
                                    if (index < 0 && syncStatus != 3) {
                                        log.info("::openLegacyImportCursor: Legacy card not found in current DB. Old card server id:{}", serverId);

                                        values[0] = LegacyColumns.ActionType.INSERT.toString();
                                    }

                                    if (values[0] != null) {
                                        // Copy the row, decrypting the encrypted fields.
                                        for (int i=1; i < values.length; i++) {
                                            // Each value keeps its SQLite storage class, so
                                            // integers land in the matrix row as Long and floats
                                            // as Double.
                                            final int type = cursor.getType(i - 1);
                                            switch (type) {
                                                case Cursor.FIELD_TYPE_FLOAT:
                                                    values[i] = cursor.getDouble(i - 1);
                                                    break;
                                                case Cursor.FIELD_TYPE_INTEGER:
                                                    values[i] = cursor.getLong(i - 1);
                                                    break;
                                                case Cursor.FIELD_TYPE_NULL:
                                                    values[i] = null;
                                                    break;
                                                case Cursor.FIELD_TYPE_STRING:
                                                    String value = cursor.getString(i - 1);
                                                    // Only these four string columns are decrypted; a
                                                    // failure in any of them drops the row.
                                                    if (LegacyColumns.CARD_NUMBER.equals(cols[i]) ||
                                                        LegacyColumns.BARCODE_DATA.equals(cols[i]) ||
                                                        LegacyColumns.BARCODE_SYMBOLOGY.equals(cols[i]) ||
                                                        LegacyColumns.PIN_CODE.equals(cols[i])) {

                                                        // Reads the column by name from the legacy cursor,
                                                        // whose names match the matrix columns apart from
                                                        // action_type.
                                                        value = decryptField(session, cursor, cols[i]);
                                                    }
                                                    values[i] = value;
                                                    break;
                                                case Cursor.FIELD_TYPE_BLOB:
                                                    values[i] = cursor.getBlob(i - 1);
                                                    break;
                                            }
                                        }

                                        matrixCursor.addRow(values);
                                    }

                                }
                            } catch (BadEncryptionKeyException e) {
                                // A row with an unreadable encrypted field is dropped without
                                // stopping the scan of the remaining rows.
                                log.debug("Failed to decrypt required field. Skipping row.", e);
                            }

                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    cursor = null;
                }

                // Closed on the normal path and nulled so the finally block, which handles the
                // exception path, does not close it again.
                readableDb.close();
                readableDb = null;
            }

        } catch (SQLiteException e) {
            log.debug("Failed to import legacy cards.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (readableDb != null) {
                readableDb.close();
            }
        }
        return matrixCursor;
    }

    /**
     * Builds one card insert from a matrix-cursor row and appends it to operations, preceded where
     * needed by a retailer insert. The row's values are already decrypted, so card number, barcode
     * fields and PIN are copied as they are.
     */
    private static void addCardOperation(ContentProviderOperation.Builder builder, Cursor cursor, ArrayList<ContentProviderOperation> operations,
        ImportSession session) {

            final ContentValues values = new ContentValues();

            String value = CursorUtils.getString(cursor, LegacyColumns.CARD_NAME.toString(), null);
            values.put("card_name", value);

            value = CursorUtils.getString(cursor, LegacyColumns.CARD_NUMBER.toString(), null);
            values.put("card_number", value);

            Integer number = getIntegerOrNull(cursor, LegacyColumns.CARD_COLOR.toString());
            values.put("card_color", number);

            value = CursorUtils.getString(cursor, LegacyColumns.CARD_SOURCE.toString(), null);
            values.put("card_source", value);

            // Remote images are downloaded during the import; the column name serves as the
            // file-name prefix, so front and back images get different files.
            value = resolveImageUrl(session, cursor, LegacyColumns.IMAGE_URL.toString());
            values.put("image_url", value);

            value = resolveImageUrl(session, cursor, LegacyColumns.BACK_IMAGE_URL.toString());
            values.put("back_image_url", value);

            value = CursorUtils.getString(cursor, LegacyColumns.CARD_NOTE.toString(), null);
            values.put("notes", value);

            value = CursorUtils.getString(cursor, LegacyColumns.BARCODE_DATA.toString(), null);
            values.put("barcode_data", value);

            value = CursorUtils.getString(cursor, LegacyColumns.BARCODE_SYMBOLOGY.toString(), null);
            values.put("barcode_type", value);

            // The legacy last_beam_time value becomes the server beam time of the new card.
            Long longValue = getLongOrNull(cursor, LegacyColumns.LAST_BEEM_TIME.toString());
            values.put("server_beam_time", longValue);

            number = getIntegerOrNull(cursor, LegacyColumns.BEAM_COUNT.toString());
            values.put("server_beam_count", number);

            final int cardType = CursorUtils.getInt(cursor,
                LegacyColumns.CARD_TYPE.toString(), 1);

            // The mapped type is stored, while the raw legacy value still decides below whether
            // the gift-card columns are copied.
            values.put("card_type", CardTypeMapper.toCardType(cardType));

            // Additional gift card columns
            if(cardType == 2) {
                // Expiry, balance, PIN and currency are copied only for legacy type 2; other cards
                // leave these columns unset.
                number = getIntegerOrNull(cursor, LegacyColumns.EXPIRY.toString());
                values.put("expiry", number);
                number = getIntegerOrNull(cursor, LegacyColumns.EXPIRATION_MONTH.toString());
                values.put("expiry_month", number);
                number = getIntegerOrNull(cursor, LegacyColumns.EXPIRATION_YEAR.toString());
                values.put("expiry_year", number);

                Double amount = getDoubleOrNull(cursor, LegacyColumns.CURRENT_BALANCE.toString());
                values.put("amount", amount);

                value = CursorUtils.getString(cursor, LegacyColumns.PIN_CODE.toString(), null);
                values.put("pin_text", value);
                // When the legacy currency is missing, the session's default currency code is
                // passed as the fallback.
                value = CursorUtils.getString(cursor, LegacyColumns.CURRENCY.toString(), session.currency.getCurrencyCode());
                values.put("currency_code", value);
            }


            final String retailerName = CursorUtils.getString(cursor,
                LegacyColumns.RETAILER_NAME.toString(), null);
            final String retailerServerId = CursorUtils.getString(cursor,
                LegacyColumns.RETAILER_ID.toString(), null);

            // Three cases: a retailer already stored locally is linked by its local id and name;
            // one queued earlier in this session reuses its recorded batch index; otherwise a new
            // insert-or-update is queued. An empty retailer id skips linking.
            if (!TextUtils.isEmpty(retailerServerId)) {
                final Pair<Long, String> retailerPair = session.retailerPairs.get(retailerServerId);
                if (retailerPair == null) {
                    Integer backRef = session.retailerIds.get(retailerServerId);

                    if (backRef == null) {
                        final ContentProviderOperation.Builder retailerBuilder =
                            ContentProviderOperation.newInsert(BeepNGoProviderContract.withInsertOrUpdate(BeepNGoProviderContract.RetailerTable.CONTENT_URI));
                        retailerBuilder.withValue("server_id", retailerServerId);
                        retailerBuilder.withValue("name", retailerName);
                        // The size is read before the add, so it is the position the retailer
                        // insert takes. With an empty batch the retailer goes to index 0 and the
                        // card to index 1 with a reference to 0; a second card with the same
                        // retailer reuses 0 and queues no new retailer.
                        backRef = operations.size();
                        session.retailerIds.put(retailerServerId, backRef);
                        operations.add(retailerBuilder.build());
                    }
                    // At applyBatch time this is replaced by the id from the referenced retailer
                    // insert's result, which is why that insert must come earlier in the list.
                    builder.withValueBackReference("retailer_id", backRef);
                    values.put("retailer_name", retailerName);
                } else {
                    values.put("retailer_id", retailerPair.first);
                    values.put("retailer_name", retailerPair.second);
                }
                final Integer retailerVerified = getIntegerOrNull(cursor,
                    LegacyColumns.RETAILER_VERIFIED.toString());
                // The verified flag is copied only for cards that have a retailer server id.
                values.put("retailer_verified", retailerVerified);
            } else {
                // Without a retailer server id only the name is kept, and no retailer row is
                // created or linked.
                values.put("retailer_name", retailerName);
            }

            builder.withValues(values);
            operations.add(builder.build());

    }

    /**
     * Decrypts a field.
     * @param session the current import session.
     * @param cursor the cursor that contains the field data.
     * @param fieldName the field's name.
     * @return the plaintext version of the field, or null if the field is empty.
     * @throws com.brabera.beepngo.utils.LegacyCardImporter.BadEncryptionKeyException if decryption fails.
     */
    private static String decryptField(ImportSession session, Cursor cursor, String fieldName)
        throws BadEncryptionKeyException {

        String value = CursorUtils.getString(cursor, fieldName);
        // Null and empty both come back as null without calling the crypto manager; any throwable
        // from decryption, unchecked ones included, is wrapped.
        if (!TextUtils.isEmpty(value)) {
            try {
                value = CryptoManager.getInstance(session.context).decrypt(value);
            } catch (Throwable t) {
                throw new BadEncryptionKeyException("Unable to decode field: " + fieldName + " value:" + value, t);
            }
        } else {
            value = null;
        }
        return value;
    }

    /**
     * Resolves the image url from the legacy table.
     * @param session the current session.
     * @param cursor the cursor containing the current row's data.
     * @param columnName the name of the column that has the image url.
     * @return null if the url is a static image url or android asset url, a file path to an actual file if the url is a
     * standard http url.
     */
    private static String resolveImageUrl(ImportSession session, Cursor cursor, String columnName) {
        // Three outcomes: bundled asset URLs and the fixed static-image host give null, http and
        // https URLs are replaced by a downloaded file's path or null, and any other non-empty
        // value is returned unchanged.
        String url = CursorUtils.getString(cursor, columnName, null);
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("file:///android_asset/") ||
                url.startsWith("http://static.example/")) {
                url = null; // Built-in image. Ignore.
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                url = downloadImage(session, url, columnName);
            }
        } else {
            url = null;
        }
        return url;
    }

    /**
     * Downloads an image associated with a card.
     * @param session the import session.
     * @param urlString the url string to download.
     * @param prefix a prefix for the image file name (needed so the same image can be downloaded
     * multiple times within a session).
     * @return a String that represents the absolute path of the downloaded file, or null if the image could not
     * be downloaded.
     */
    private static String downloadImage(ImportSession session, String urlString, String prefix) {
        File outFile = null;
        FileOutputStream out = null;
        InputStream in = null;
        HttpURLConnection connection = null;
        // Images are stored in the app's private files directory.
        final File destDir = session.context.getFilesDir();
        String nextFileName;
        try {
            final URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            // The name is the prefix, an underscore, the counter's current value and an extension
            // from the content type: prefix front_image_url, counter 1001 and image/png give
            // front_image_url_1001.png. importLegacyCards advances the counter before each card,
            // so names differ between cards in one session.
            nextFileName = prefix + "_";
            nextFileName += Long.toString(session.nextServerId);
            // Any status other than 200, redirects included, becomes an IOException and the method
            // returns null.
            final int rCode = connection.getResponseCode();
            if (rCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Non-200 Response from server:" + rCode + " " + connection.getResponseMessage());
            }

            final String mime = connection.getContentType();
            // The extension comes from the response content type; unrecognised types get .dat.
            if ("image/png".equals(mime)) {
                nextFileName += ".png";
            } else if ("image/jpeg".equals(mime) || "image/jpg".equals(mime)) {
                nextFileName += ".jpg";
            } else if ("image/gif".equals(mime)) {
                nextFileName += ".gif";
            } else {
                nextFileName += ".dat";
            }

            outFile = new File(destDir, nextFileName);
            // An earlier file with the same name is replaced; if it can't be deleted the download
            // is abandoned.
            if (outFile.exists() && !outFile.delete()) {
                throw new IOException("Target file: " + nextFileName + " exists. Unable to delete.");
            }
            in = connection.getInputStream();
            out = new FileOutputStream(outFile);

            // Write.
            final long fileSize = IOUtils.copyLarge(in, out);

            log.info("Downloaded legacy card pic: {} -> {} {} bytes.", urlString, outFile, fileSize);
        } catch (IOException e) {
            log.error("Unable to import legacy card image for " + urlString, e);
            // Clearing outFile makes the method return null after any I/O failure, even one after
            // the file was opened.
            outFile = null;
        } finally {
            // Streams and the connection are released on success and on failure alike.
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
        return outFile == null ? null : outFile.getAbsolutePath();
    }

    /**
     * Returns null both when the column is absent from the cursor and when the cell is SQL NULL;
     * the three helpers differ only in the boxed type.
     */
    private static Double getDoubleOrNull(Cursor cursor, String name) {
        final int index = cursor.getColumnIndex(name);
        return index >= 0 && !cursor.isNull(index) ? cursor.getDouble(index) : null;
    }

    private static Integer getIntegerOrNull(Cursor cursor, String name) {
        final int index = cursor.getColumnIndex(name);
        return index >= 0 && !cursor.isNull(index) ? cursor.getInt(index) : null;
    }

    private static Long getLongOrNull(Cursor cursor, String name) {
        final int index = cursor.getColumnIndex(name);
        return index >= 0 && !cursor.isNull(index) ? cursor.getLong(index) : null;
    }

    /**
     * Finds a card in a list of current cards.
     * @param session current import session.
     * @param serverId the server id of the card (null cards will be ignored).
     * @param number the card number (null cards will be ignored).
     * @return the index of the card in the list passed, or -1 if the card cannot be found.
     */
    private static int findCardIndex(ImportSession session, String serverId, String number) {

        // Server-id pass first, skipping local rows with sync status 1 or an empty server id, then
        // a card-number pass. With rows {id 42, status 1, number A} and {id 7, status 0, number
        // B}, searching id 42 and number B skips row 0, misses row 1 on id, then matches row 1 by
        // number and returns 1.
        for (int i=0; i<session.cards.size(); i++) {
            final LegacyCardRow row = session.cards.get(i);

            if (row.syncStatus != 1 &&
                !TextUtils.isEmpty(row.serverId) && row.serverId.equals(serverId)) {
                return i;
            }
        }

        for (int i=0; i<session.cards.size(); i++) {
            final LegacyCardRow row = session.cards.get(i);

            if (!TextUtils.isEmpty(row.cardNumber) && row.cardNumber.equals(number)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Bus event posted by checkForImport; whoever receives it gets the open cursor and is
     * responsible for closing it.
     */
    public static class CursorHolder {
        private final MatrixCursor cursor;

        /* default */ CursorHolder(MatrixCursor cursor) {
            this.cursor = cursor;
        }

        public Cursor getCursor() {
            return this.cursor;
        }

    }

    /**
     * Snapshot of one current-schema card row, taken by loadExistingData for duplicate matching.
     */
    private static class LegacyCardRow {
        private final long id;
        private final String serverId;
        private final String cardNumber;
        private final int syncStatus;
        private final long created;
        private final long updated;

        public LegacyCardRow(Cursor cursor) {
            id = CursorUtils.getLong(cursor, "_id");
            serverId = CursorUtils.getString(cursor, "server_id");
            cardNumber = CursorUtils.getString(cursor, "card_number");
            Integer syncStatusInt = getIntegerOrNull(cursor, "card_sync_status");
            // A missing or null sync status becomes 0, which findCardIndex treats like any value
            // other than 1.
            syncStatus = syncStatusInt == null ? 0 : syncStatusInt;
            created = CursorUtils.getLong(cursor, "created");
            updated = CursorUtils.getLong(cursor, "updated");
        }
    }

    /**
     * Column names of the legacy table_cards table, plus the virtual action_type column that
     * queryLegacyCards puts first in its cursor.
     */
    public interface LegacyColumns {

        /**
         * Values for the action_type column; queryLegacyCards writes the name of INSERT for each
         * row it keeps.
         */
        public enum ActionType {
            INSERT,
            UPDATE,
            DELETE,
        }

        // Special column - virtual column actually returned by queryLegacyCards
        public static final String ACTION_TYPE = "action_type";

        // Column names of the legacy card table.

        /** The server-defined card ID */
        public static final String ID = "card_id";

        /** The user who owns this card. */
        public static final String USER_ID = "user_id";

        /** The name to display on the card */
        public static final String CARD_NAME = "card_name";

        /** The type of the card */
        public static final String CARD_TYPE = "card_type";

        /** The card source. */
        public static final String CARD_SOURCE = "card_source";

        /** The identifying card number */
        public static final String CARD_NUMBER = "card_number";

        /** The color to associate with the card */
        public static final String CARD_COLOR = "card_color";

        /** URL of card image */
        public static final String IMAGE_URL = "front_image_url";

        /** URL of back card image */
        public static final String BACK_IMAGE_URL = "back_image_url";

        /** Retailer name */
        public static final String RETAILER_NAME = "retailer_name";

        /** Retailer id */
        public static final String RETAILER_ID = "retailer_id";

        /** Retailer verification flag */
        public static final String RETAILER_VERIFIED = "retailerVerified";

        /** Card note */
        public static final String CARD_NOTE = "card_note";

        /** Number of times the card has been beamed */
        public static final String BEAM_COUNT = "beam_count";

        /** Last time this card was beamed */
        public static final String LAST_BEEM_TIME = "last_beam_time";

        /** Barcode data */
        public static final String BARCODE_DATA = "barcode_data";

        /** Barcode symbology */
        public static final String BARCODE_SYMBOLOGY = "barcode_symbology";

        /** Expiration date of the card */
        public static final String EXPIRY = "expiry";

        /** month of expiration for the card */
        public static final String EXPIRATION_MONTH = "expiration_month";

        /** year of expiration for the card */
        public static final String EXPIRATION_YEAR = "expiration_year";

        /** the current amount of money left on this card */
        public static final String CURRENT_BALANCE = "current_balance";

        /** Currency. */
        public static final String CURRENCY = "currency";

        /** PIN code */
        public static final String PIN_CODE = "pin_code";

        /** The card sync status of the card. */
        public static final String CARD_SYNC_STATUS = "card_sync_status";

    }

    /**
     * Per-call state: snapshots of current cards and retailers, the retailer inserts queued so far
     * by batch index, and the server-id counter. loadExistingData must run before any lookup, or
     * every legacy card looks new.
     */
    private static class ImportSession {
        private final ArrayList<LegacyCardRow> cards = new ArrayList<LegacyCardRow>();
        private final HashMap<String, Pair<Long, String>> retailerPairs =
            new HashMap<String, Pair<Long, String>>(); // server id -> (local id, retailer name)
        private final HashMap<String, Integer> retailerIds =
            new HashMap<String, Integer>(); // retailer server id -> batch index of its insert operation
        private final Context context;
        private long nextServerId;
        private final Currency currency;

        public ImportSession(Context context) {
            // Keeps the application context, so the session does not hold on to an activity.
            this.context = context.getApplicationContext();
            // The counter starts at the current second and only grows within the session.
            nextServerId = System.currentTimeMillis() / 1000L;
            // Fallback currency for type-2 cards whose legacy row has none.
            currency = CurrencyHelper.getDefaultCurrency();
        }

        public void loadExistingData() {
            final ContentResolver resolver = context.getContentResolver();
            final String[] cardProjection = {
                "_id",
                "server_id",
                "card_number",
                "card_sync_status",
                "created",
                "updated",
            };
            // No selection, so legacy rows are checked against every current card.
            Cursor cursor = resolver.query(BeepNGoProviderContract.CardTable.CONTENT_URI, cardProjection, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        cards.add(new LegacyCardRow(cursor));
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
            final String[] retailerProjection = new String[] {
                "server_id",
                "_id",
                "name",
            };

            cursor = resolver.query(BeepNGoProviderContract.RetailerTable.CONTENT_URI, retailerProjection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Columns are read by position, following retailerProjection: server id,
                        // local id, then name.
                        final String remoteId = cursor.getString(0);
                        final long id = cursor.getLong(1);
                        final String name = cursor.getString(2);
                        // If two rows share a server id, the last one read wins.
                        retailerPairs.put(remoteId, new Pair<Long, String>(Long.valueOf(id), name));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

        }

    }

    public static class CardTypeMapper {

        /**
         * Maps a legacy card type to the current one: 2 stays 2, and any other value, null
         * included, becomes 1, so 0 and 3 both give 1.
         */
        public static int toCardType(Integer cardTypeInt) {
            int card_type = 1;
            if(cardTypeInt != null) {
                switch (cardTypeInt) {
                    case 2:
                        card_type = 2;
                        break;
                }
            }
            return card_type;
        }
    }

    /**
     * Checked exception thrown by decryptField and caught in queryLegacyCards to drop rows whose
     * encrypted fields can't be read.
     */
    private static class BadEncryptionKeyException extends Exception {

        private static final long serialVersionUID = 4125571532852701374L;

        public BadEncryptionKeyException(String msg, Throwable cause) {
            super(msg, cause);
        }

    }

}
