/*
 * Contract for a per-table handler that runs inserts, updates, deletes and queries for the
 * provider, each given a NotifyContext. After a write, the matching after* hook receives a set to
 * which it can add URIs for change notification. TransactionHelper calls commit and rollback,
 * passing the token stored for that handler, when the enclosing transaction ends.
 */
package com.brabera.beepngo.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Set;

public interface TableHandler {
        long insert(NotifyContext ctx, ContentValues values);
        int update(NotifyContext ctx, ContentValues values, String where, String[] args);
        int delete(NotifyContext ctx, String where, String[] args);
        Cursor query(NotifyContext ctx, String[] projection, String selection, String[] selectionArgs,
              String sortOrder, String groupBy, String having, String limit);
        void afterInsertUri(NotifyContext ctx, ContentValues values, Uri uri, Set<Uri> notifyUris);
        void afterUpdate(NotifyContext ctx, ContentValues values, String where, String[] args,
              Set<Uri> notifyUris);
        void afterInsert(NotifyContext ctx, ContentValues values, Set<Uri> notifyUris);
        void afterDeleteWhere(NotifyContext ctx, Uri uri, String where, String[] args,
              Set<Uri> notifyUris);
        void afterDelete(NotifyContext ctx, Uri uri, Set<Uri> notifyUris);
        void commit(ContentProvider provider, SQLiteDatabase database, Object token);
        void rollback(ContentProvider provider, SQLiteDatabase database, Object token);
        String getRowIdColumn();
        String getTableName();
        String getDirMimeType();
        String getItemMimeType();
        Uri getContentUri();
    }
