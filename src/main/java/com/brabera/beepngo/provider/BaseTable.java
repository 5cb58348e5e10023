/*
 * Base for the provider's tables. Subclasses list their columns, each tagged with the schema
 * version that added it, and may override hooks. The upgrade methods turn that list into CREATE
 * TABLE or ALTER TABLE statements for any old and new version pair, and the pre- and post-upgrade
 * methods wrap the index, trigger and seed hooks. At run time the TableHandler methods act
 * directly on ctx.database. Each after-callback adds this table's URI plus those of the views
 * DependencyGraph reports as dependent, so observers of a view hear about base-table changes.
 * commit and rollback do nothing here.
 */
package com.brabera.beepngo.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.Set;

/**
 * A table of the provider: its columns carry the schema version that added them, and the schema
 * phases DependencyGraph runs are built from them and from the subclass hooks (indexes, triggers,
 * seed rows, data migration). Writes go straight to the table; an insert whose URI carries
 * insertOrUpdate=true updates the row that matches the key columns instead, and a query whose URI
 * carries ftsfilter=term keeps the rows the full-text table matches.
 */
public abstract class BaseTable implements TableHandler {

    /**
     * Not final, so a subclass can reassign it. Every statement builder and query reads it at call
     * time.
     */
    protected String tableName;
    private final Uri contentUri;
    private final String dirType;
    private final String itemType;

    protected BaseTable(String tableName, Uri contentUri, String dirType, String itemType) {
        this.tableName = tableName;
        this.contentUri = contentUri;
        this.dirType = dirType;
        this.itemType = itemType;
    }

    /** A column definition and the schema version that added it. */
    public abstract static class Column {
        public final String name;
        public final int version;

        protected Column(String name, int version) {
            this.name = name;
            this.version = version;
        }

        public abstract String getDefinition();
    }

    public static class IdColumn extends Column {
        public IdColumn(int version) {
            this("_id", version);
        }

        public IdColumn(String name, int version) {
            super(name, version);
        }

        @Override
        public String getDefinition() {
            // With AUTOINCREMENT, SQLite never reuses the id of a deleted row.
            return name + " INTEGER PRIMARY KEY AUTOINCREMENT";
        }
    }

    public static class TextColumn extends Column {
        public TextColumn(String name, int version) {
            super(name, version);
        }

        @Override
        public String getDefinition() {
            return name + " TEXT";
        }
    }

    public static class IntegerColumn extends Column {
        private final Long defaultValue;

        public IntegerColumn(String name, int version) {
            super(name, version);
            this.defaultValue = null;
        }

        public IntegerColumn(String name, int version, long defaultValue) {
            super(name, version);
            this.defaultValue = defaultValue;
        }

        @Override
        public String getDefinition() {
            // IntegerColumn("count", 3, 0) gives "count INTEGER DEFAULT 0"; without a default, the
            // DEFAULT clause is left off.
            return name + " INTEGER" + (defaultValue != null ? " DEFAULT " + defaultValue : "");
        }
    }

    public static class RealColumn extends Column {
        private final Double defaultValue;

        public RealColumn(String name, int version) {
            super(name, version);
            this.defaultValue = null;
        }

        public RealColumn(String name, int version, double defaultValue) {
            super(name, version);
            this.defaultValue = defaultValue;
        }

        @Override
        public String getDefinition() {
            // The Double prints in Java form: RealColumn("rate", 2, 1) gives "rate REAL DEFAULT
            // 1.0".
            return name + " REAL" + (defaultValue != null ? " DEFAULT " + defaultValue : "");
        }
    }

    // ---- hooks ----

    protected abstract Column[] getColumns();

    /**
     * The hooks receive both versions so a subclass can return only what this step needs. Null
     * means nothing to run.
     */
    public String[] getIndexes(int oldVersion, int newVersion) {
        return null;
    }

    public String[] getTriggers(int oldVersion, int newVersion) {
        return null;
    }

    public String[] getSeedStatements(int oldVersion, int newVersion) {
        return null;
    }

    /** Data migration of existing rows; DependencyGraph asks for it only on a real upgrade. */
    public String[] getRebuildStatements(int oldVersion, int newVersion, SQLiteDatabase db) {
        return null;
    }

    /** The columns that identify a row for insertOrUpdate; null means every insert adds a row. */
    protected String[] getKeyColumns(NotifyContext context) {
        // Asked on each insert with the current context, so the key may differ by request.
        return null;
    }

    protected FtsDefinition getFullTextSearch() {
        // Returning null turns off ftsfilter handling in query.
        return null;
    }

    // ---- schema phases ----

    /**
     * Creates the table when oldVersion is below its first column's version, else adds every
     * column newer than oldVersion. Only columns up to newVersion are used.
     */
    public String[] getUpgradeStatements(int oldVersion, int newVersion) {
        Column[] columns = getColumns();
        // The creation version is the smallest column version. An empty column list gives
        // Integer.MAX_VALUE, so no statements come back.
        int minVersion = getCreationVersion();
        ArrayList<String> statements = new ArrayList<>();
        // Example with columns at versions 1, 1 and 4: old 0 to new 5 creates the table with all
        // three; old 2 to new 5 adds only the version-4 column; old 0 to new 0 yields nothing.
        if (oldVersion < minVersion && minVersion <= newVersion) {
            StringBuilder sb = new StringBuilder("CREATE TABLE ").append(tableName).append(" (");
            String sep = "";
            for (Column c : columns) {
                // Columns newer than newVersion are left out, so an intermediate schema is built
                // exactly.
                if (c.version <= newVersion) {
                    sb.append(sep).append(c.getDefinition());
                    sep = ",";
                }
            }
            statements.add(sb.append(");").toString());
        } else if (oldVersion >= minVersion) {
            for (Column c : columns) {
                if (c.version > oldVersion && c.version <= newVersion) {
                    // SQLite adds one column per ALTER TABLE, so each new column gets its own
                    // statement.
                    statements.add("ALTER TABLE " + tableName + " ADD COLUMN " + c.getDefinition() + ";");
                }
            }
        }
        // An empty list becomes null, the same "nothing" the hooks use.
        return statementsOf(statements);
    }

    /** Indexes; none for a table that newVersion does not have yet. */
    public String[] getPreUpgradeStatements(int oldVersion, int newVersion) {
        // Asked for any step where the table exists, even if it existed before, so index
        // statements must survive a rerun; createIndex's IF NOT EXISTS gives that.
        return getCreationVersion() <= newVersion ? getIndexes(oldVersion, newVersion) : null;
    }

    /** Triggers, then seed rows; none for a table that newVersion does not have yet. */
    public String[] getPostUpgradeStatements(int oldVersion, int newVersion) {
        // Triggers come before seed rows. ArrayUtils.addAll copes with either array being null and
        // returns null only when both are.
        return getCreationVersion() <= newVersion ? ArrayUtils.addAll(getTriggers(oldVersion, newVersion),
                getSeedStatements(oldVersion, newVersion)) : null;
    }

    /** The version of the table's first column, which created it. */
    private int getCreationVersion() {
        int minVersion = Integer.MAX_VALUE;
        for (Column c : getColumns()) {
            minVersion = Math.min(minVersion, c.version);
        }
        return minVersion;
    }

    // ---- SQL helpers ----

    public static String createIndex(String table, String index, boolean unique, String[] columns) {
        // createIndex("cards", "cards_num", true, {"number"}) gives "CREATE UNIQUE INDEX IF NOT
        // EXISTS cards_num ON cards (number);".
        return "CREATE " + (unique ? "UNIQUE " : "") + "INDEX IF NOT EXISTS " + index + " ON "
                + table + " (" + TextUtils.join(",", columns) + ");";
    }

    protected static String createDeleteTrigger(String table, String name, String... statements) {
        return createTrigger(name, "AFTER DELETE ON " + table, statements);
    }

    protected static String createInsertTrigger(String table, String name, String[] statements) {
        return createTrigger(name, "AFTER INSERT ON " + table, statements);
    }

    protected static String createUpdateTrigger(String table, String[] ofColumns, String name,
            String... statements) {
        return createTrigger(name, "AFTER UPDATE OF " + TextUtils.join(",", ofColumns) + " ON " + table,
                statements);
    }

    /**
     * Each statement must end with its own ";": a body "DELETE FROM b WHERE x=OLD._id;" on table a
     * gives "CREATE TRIGGER t AFTER DELETE ON a FOR EACH ROW BEGIN DELETE FROM b WHERE x=OLD._id;
     * END;". There is no IF NOT EXISTS, so re-creating a trigger needs dropTrigger first.
     */
    private static String createTrigger(String name, String event, String[] statements) {
        StringBuilder sb = new StringBuilder("CREATE TRIGGER ").append(name).append(' ')
                .append(event).append(" FOR EACH ROW BEGIN ");
        for (String s : statements) {
            sb.append(s).append(' ');
        }
        return sb.append("END;").toString();
    }

    protected static String dropTrigger(String name) {
        return "DROP TRIGGER IF EXISTS " + name + ";";
    }

    protected static String dropIndex(String name) {
        return "DROP INDEX IF EXISTS " + name + ";";
    }

    protected static String[] statementsOf(ArrayList<String> statements) {
        // Both a null list and an empty list give null.
        return (statements == null || statements.isEmpty())
                ? null : statements.toArray(new String[statements.size()]);
    }

    // ---- TableHandler ----

    @Override
    public long insert(NotifyContext ctx, ContentValues values) {
        String[] keys = getKeyColumns(ctx);
        // The update path needs all three: key columns, a URI, and insertOrUpdate parsing as true,
        // which Boolean.parseBoolean accepts in any letter case.
        if (keys != null && ctx.uri != null
                && Boolean.parseBoolean(ctx.uri.getQueryParameter("insertOrUpdate"))) {
            String where = null;
            ArrayList<String> args = new ArrayList<>();
            for (String key : keys) {
                // getAsString turns numbers into text, so every key is compared as a bound string.
                String value = values.getAsString(key);
                where = DatabaseUtils.concatenateWhere(where, key + (value == null ? " IS NULL" : "=?"));
                if (value != null) {
                    args.add(value);
                }
            }
            // Limit "1" means that if several rows match, only the first one found is updated.
            Cursor c = ctx.database.query(tableName, new String[] {getRowIdColumn()}, where,
                    args.toArray(new String[args.size()]), null, null, null, "1");
            try {
                if (c.moveToFirst()) {
                    long id = c.getLong(0);
                    // The full values, key columns included, overwrite the found row.
                    ctx.database.update(tableName, values, getRowIdColumn() + "=?",
                            new String[] {String.valueOf(id)});
                    // Returns the existing row id, just as an insert would return the new one.
                    return id;
                }
            } finally {
                c.close();
            }
        }
        // Plain insert when there is no key, no flag, or no matching row. SQLiteDatabase.insert
        // returns -1 if the row cannot be added.
        return ctx.database.insert(tableName, null, values);
    }

    @Override
    public int update(NotifyContext ctx, ContentValues values, String where, String[] args) {
        return ctx.database.update(tableName, values, where, args);
    }

    @Override
    public int delete(NotifyContext ctx, String where, String[] args) {
        return ctx.database.delete(tableName, where, args);
    }

    @Override
    public Cursor query(NotifyContext ctx, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, String groupBy, String having, String limit) {
        FtsDefinition fts = getFullTextSearch();
        // An "ftsfilter=" with no text gives "", which is non-null, so the filter still applies
        // with an empty term.
        String term = ctx.uri != null ? ctx.uri.getQueryParameter("ftsfilter") : null;
        if (fts != null && term != null) {
            selection = DatabaseUtils.concatenateWhere(selection, fts.getSelection());
            // The term is appended after the caller's own args, and concatenateWhere puts the FTS
            // clause last, so its placeholder must be the final one.
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {term});
        }
        // Note the order: SQLiteDatabase.query takes groupBy and having before the sort order,
        // unlike this method's parameters.
        return ctx.database.query(tableName, projection, selection, selectionArgs, groupBy, having,
                sortOrder, limit);
    }

    /** Adds this table's URI and the URI of every view built on it, directly or through views. */
    protected void addNotifyUris(NotifyContext ctx, Set<Uri> notifyUris) {
        notifyUris.add(contentUri);
        // Without a provider or schema, only the table's own URI is notified.
        DependencyGraph schema = ctx.provider != null ? ctx.provider.getSchema() : null;
        if (schema != null) {
            ArrayList<String> views = new ArrayList<>();
            schema.appendDependents(tableName, views);
            for (String view : views) {
                notifyUris.add(schema.getView(view).getContentUri());
            }
        }
    }

    /**
     * Every after-callback notifies the same URIs; the values, where clause and row URI passed in
     * are not used.
     */
    @Override
    public void afterInsertUri(NotifyContext ctx, ContentValues values, Uri uri, Set<Uri> notifyUris) {
        addNotifyUris(ctx, notifyUris);
    }

    @Override
    public void afterUpdate(NotifyContext ctx, ContentValues values, String where, String[] args,
            Set<Uri> notifyUris) {
        addNotifyUris(ctx, notifyUris);
    }

    @Override
    public void afterInsert(NotifyContext ctx, ContentValues values, Set<Uri> notifyUris) {
        addNotifyUris(ctx, notifyUris);
    }

    @Override
    public void afterDeleteWhere(NotifyContext ctx, Uri uri, String where, String[] args,
            Set<Uri> notifyUris) {
        addNotifyUris(ctx, notifyUris);
    }

    @Override
    public void afterDelete(NotifyContext ctx, Uri uri, Set<Uri> notifyUris) {
        addNotifyUris(ctx, notifyUris);
    }

    /**
     * A plain table has nothing to do at transaction end; subclasses override to act on commit or
     * rollback.
     */
    @Override
    public void commit(ContentProvider provider, SQLiteDatabase database, Object token) {
    }

    @Override
    public void rollback(ContentProvider provider, SQLiteDatabase database, Object token) {
    }

    @Override
    public String getRowIdColumn() {
        // Matches IdColumn's default name. The insertOrUpdate lookup and update use it, so a table
        // keyed on another column must override this.
        return "_id";
    }

    @Override
    public String getTableName() {
        return tableName;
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
