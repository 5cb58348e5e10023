/*
 * Records the schema's tables and views and the references between them, and uses that graph to
 * create, upgrade and drop the SQLite schema in a workable order. Tables are kept in registration
 * order, and views are indexed by name, by the base tables they read and by the views they read.
 * migrate runs each table's statement sets in fixed phases. It then queues every view that sits on
 * a changed table or supports the version range, drops the queued views dependents-first and
 * recreates them referenced-first. create is migrate from version 0, and execute is the one place
 * where SQL reaches the database.
 */
package com.brabera.beepngo.provider;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DependencyGraph {

    private static Logger log = LoggerFactory.getLogger("DependencyGraph");

    /**
     * Registration order matters: migrate walks this list forward and dropAll drops tables in
     * reverse.
     */
    ArrayList<BaseTable> tables = new ArrayList<BaseTable>();

    /**
     * Maps a base table name to the names of views built on it, so a change to that table can
     * queue those views for rebuild.
     */
    HashMap<String, ArrayList<String>> viewsByBaseTable = new HashMap<String, ArrayList<String>>();
    HashMap<String, SchemaView> views = new HashMap<String, SchemaView>();
    /**
     * Maps a view name to the views that select from it; addInDependencyOrder follows these edges
     * to put a view ahead of its dependents.
     */
    HashMap<String, ArrayList<String>> viewsByReferencedTable = new HashMap<String, ArrayList<String>>();

    private boolean logStatements = false;

    /**
     * Duplicates are detected with equals(), so registering the same table twice keeps its first
     * position.
     */
    public void addTable(BaseTable table) {
        if (!tables.contains(table)) {
            tables.add(table);
        }
    }

    /**
     * Ignores a view whose name is already registered, including its reference lists. Null name
     * arrays from the view are skipped, and each dependency list holds a view name at most once.
     */
    public void addView(SchemaView view) {
        String name = view.getName();
        if (!views.containsKey(name)) {
            views.put(name, view);
            String[] dependents = view.getTableNames();
            if (dependents != null) {
                for (String table : dependents) {
                    ArrayList<String> tableDependents = viewsByBaseTable.get(table);
                    if (tableDependents == null) {
                        tableDependents = new ArrayList<String>();
                        viewsByBaseTable.put(table, tableDependents);
                    }
                    if (!tableDependents.contains(name)) {
                        tableDependents.add(name);
                    }
                }
            }
            dependents = view.getViewNames();
            if (dependents != null) {
                for (String table : dependents) {
                    ArrayList<String> tableDependents = viewsByReferencedTable.get(table);
                    if (tableDependents == null) {
                        tableDependents = new ArrayList<String>();
                        viewsByReferencedTable.put(table, tableDependents);
                    }
                    if (!tableDependents.contains(name)) {
                        tableDependents.add(name);
                    }
                }
            }
        }
    }

    /**
     * Adds every view built on table to list in dependency order; a table with no views leaves
     * list unchanged.
     */
    public void appendDependents(String table, ArrayList<String> list) {
        ArrayList<String> deps = viewsByBaseTable.get(table);
        if (deps != null) {
            for (int i = 0; i < deps.size(); ++i) {
                addInDependencyOrder(deps.get(i), list);
            }
        }
    }

    /**
     * Inserts view before every view that references it and returns its index. It first places
     * each dependent recursively, then inserts view at the smallest index they received, or at the
     * end if there are none. Example with B reading A and an empty list: placing A first places B
     * at 0, then A goes to min(0) = 0, giving [A, B]. A view already in list keeps its place and
     * its index is returned. View references must not form a cycle, since the recursion follows
     * them without a visited set.
     */
    public int addInDependencyOrder(String view, ArrayList<String> list) {
        int index = list.indexOf(view);
        if (index < 0) {
            index = Integer.MAX_VALUE;
            ArrayList<String> dependents = viewsByReferencedTable.get(view);
            if (dependents != null) {
                for (int i = 0; i < dependents.size(); ++i) {
                    index = Math.min(index, addInDependencyOrder(dependents.get(i), list));
                }
            }
            // Turns the Integer.MAX_VALUE sentinel into an append when no dependent was placed.
            index = Math.min(list.size(), index);
            list.add(index, view);
        }
        return index;
    }

    public void create(SQLiteDatabase database, int newVersion) throws SQLiteException {
        migrate(database, 0, newVersion);
    }

    /**
     * Drops views before tables, walking the ordered list backwards so each view goes before the
     * one it reads from.
     */
    public void dropAll(SQLiteDatabase db) throws SQLiteException {
        final ArrayList<String> dropList = new ArrayList<String>();
        for (SchemaView v : views.values()) {
            addInDependencyOrder(v.getName(), dropList);
        }
        for (int i = dropList.size() - 1; i >= 0; --i) {
            execute(db, "DROP VIEW IF EXISTS " + dropList.get(i) + ";");
        }
        // Tables are dropped in reverse registration order.
        for (int i = tables.size() - 1; i >= 0; --i) {
            final String tableName = tables.get(i).getTableName();
            execute(db, "DROP TABLE IF EXISTS " + tableName + ";");
        }
    }

    /**
     * For each table the phases run in this order: upgrade statements, pre-upgrade, post-upgrade,
     * then rebuild only when oldVersion > 0, so a fresh create from 0 never runs rebuild
     * statements.
     */
    public void migrate(SQLiteDatabase database, int oldVersion, int newVersion)
            throws SQLiteException {
        ArrayList<String> buildList = new ArrayList<String>();
        for (int i = 0; i < tables.size(); ++i) {
            BaseTable table = tables.get(i);
            String[] statements = table.getUpgradeStatements(oldVersion, newVersion);
            if (statements != null && statements.length > 0) {
                // Queues views on this table before its statements run; only tables that return at
                // least one upgrade statement do this.
                appendDependents(table.getTableName(), buildList);
                for (String s : statements) {
                    execute(database, s);
                }
            }
        }
        for (int i = 0; i < tables.size(); ++i) {
            BaseTable table = tables.get(i);
            String[] statements = table.getPreUpgradeStatements(oldVersion, newVersion);
            if (statements != null) {
                for (String s : statements) {
                    execute(database, s);
                }
            }
        }
        for (int i = 0; i < tables.size(); ++i) {
            BaseTable table = tables.get(i);
            String[] statements = table.getPostUpgradeStatements(oldVersion, newVersion);
            if (statements != null) {
                for (String s : statements) {
                    execute(database, s);
                }
            }
        }
        if (oldVersion > 0) {
            for (int i = 0; i < tables.size(); ++i) {
                BaseTable table = tables.get(i);
                String[] statements = table.getRebuildStatements(oldVersion, newVersion, database);
                if (statements != null) {
                    for (String s : statements) {
                        execute(database, s);
                    }
                }
            }
        }
        // Views that support the version range are queued too; a name already queued keeps its
        // place.
        for (SchemaView v : views.values()) {
            if (v.supportsVersion(oldVersion, newVersion)) {
                addInDependencyOrder(v.getName(), buildList);
            }
        }
        if (buildList.size() > 0) {
            SchemaView[] v = new SchemaView[buildList.size()];
            // Drops run from the end of the list so dependents go first, and the same pass
            // collects the SchemaView objects for the create loop.
            for (int i = v.length - 1; i >= 0; --i) {
                execute(database, "DROP VIEW IF EXISTS " + buildList.get(i) + ";");
                v[i] = views.get(buildList.get(i));
            }
            // Creates run front to back, so each view exists before any view that selects from it.
            for (SchemaView view : v) {
                String createStatement = view.createViewSql(newVersion);
                execute(database, createStatement);
            }
        }
    }

    public SchemaView getView(String name) {
        return views.get(name);
    }

    public void setLogging(boolean logStatements) {
        this.logStatements = logStatements;
    }

    /**
     * Logs at info only after setLogging(true); execSQL errors propagate to the caller.
     */
    public void execute(SQLiteDatabase db, String statement) throws SQLiteException {
        if (logStatements) {
            log.info(statement);
        }
        db.execSQL(statement);
    }
}
