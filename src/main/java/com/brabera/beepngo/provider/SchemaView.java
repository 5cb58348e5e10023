package com.brabera.beepngo.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Set;

/**
 * A view of the provider. It names the tables it is built on (their changes notify its URI) and
 * the views it reads (they are created before it), says on which upgrades it is recreated and
 * gives its CREATE VIEW statement. It answers queries, with the ftsfilter=term URI parameter when
 * it has a full-text table; it takes no writes unless a subclass says how.
 */
public abstract class SchemaView implements TableHandler {

    protected final String name;
    private final String dirType;
    private final String itemType;
    private final Uri contentUri;

    protected SchemaView(String name, String dirType, String itemType, Uri contentUri) {
        this.name = name;
        this.dirType = dirType;
        this.itemType = itemType;
        this.contentUri = contentUri;
    }

    protected SchemaView(String name, Uri contentUri, String dirType, String itemType) {
        this(name, dirType, itemType, contentUri);
    }

    public String getName() {
        return name;
    }

    /** The tables this view is built on. */
    public String[] getTableNames() {
        return null;
    }

    /** The views this view reads. */
    public String[] getViewNames() {
        return null;
    }

    /** Whether an upgrade from oldVersion recreates this view. */
    public boolean supportsVersion(int oldVersion, int newVersion) {
        return false;
    }

    public abstract String createViewSql(int version);

    protected FtsDefinition getFullTextSearch() {
        return null;
    }

    @Override
    public Cursor query(NotifyContext ctx, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, String groupBy, String having, String limit) {
        FtsDefinition fts = getFullTextSearch();
        String term = ctx.uri != null ? ctx.uri.getQueryParameter("ftsfilter") : null;
        if (fts != null && term != null) {
            selection = DatabaseUtils.concatenateWhere(selection, fts.getSelection());
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {term});
        }
        return ctx.database.query(name, projection, selection, selectionArgs, groupBy, having,
                sortOrder, limit);
    }

    @Override
    public long insert(NotifyContext ctx, ContentValues values) {
        throw new UnsupportedOperationException("Insertion not allowed in view " + name);
    }

    @Override
    public int update(NotifyContext ctx, ContentValues values, String where, String[] args) {
        throw new UnsupportedOperationException("Update not allowed in view " + name);
    }

    @Override
    public int delete(NotifyContext ctx, String where, String[] args) {
        throw new UnsupportedOperationException("Deletion not allowed in view " + name);
    }

    @Override
    public void afterInsertUri(NotifyContext ctx, ContentValues values, Uri uri, Set<Uri> notifyUris) {
        notifyUris.add(contentUri);
    }

    @Override
    public void afterUpdate(NotifyContext ctx, ContentValues values, String where, String[] args,
            Set<Uri> notifyUris) {
        notifyUris.add(contentUri);
    }

    @Override
    public void afterInsert(NotifyContext ctx, ContentValues values, Set<Uri> notifyUris) {
        notifyUris.add(contentUri);
    }

    @Override
    public void afterDeleteWhere(NotifyContext ctx, Uri uri, String where, String[] args,
            Set<Uri> notifyUris) {
        notifyUris.add(contentUri);
    }

    @Override
    public void afterDelete(NotifyContext ctx, Uri uri, Set<Uri> notifyUris) {
        notifyUris.add(contentUri);
    }

    @Override
    public void commit(ContentProvider provider, SQLiteDatabase database, Object token) {
    }

    @Override
    public void rollback(ContentProvider provider, SQLiteDatabase database, Object token) {
    }

    @Override
    public String getRowIdColumn() {
        return "_id";
    }

    @Override
    public String getTableName() {
        return name;
    }

    @Override
    public String getDirMimeType() {
        return dirType;
    }

    @Override
    public String getItemMimeType() {
        return itemType;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }
}
