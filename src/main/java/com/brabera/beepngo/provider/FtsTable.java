/*
 * Base for tables stored as SQLite fts4 virtual tables. When any column's version is newer than
 * the old schema version, the upgrade phase drops and recreates the whole table and the rebuild
 * phase asks the subclass for statements to refill it; otherwise neither phase adds any
 * statements. Pre- and post-upgrade steps are fixed to null, and rows are keyed by docid.
 */
package com.brabera.beepngo.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

public abstract class FtsTable extends BaseTable {
        protected FtsTable(String name, Uri contentUri, String dirType,
                String itemType) {
            super(name, contentUri, dirType, itemType);
        }

        /**
         * A column counts as new when its version exceeds oldVersion: columns at versions 1 and 3
         * with oldVersion 2 trigger a recreate, while oldVersion 3 does not. With oldVersion 0,
         * any column of version 1 or higher triggers it.
         */
        @Override
        public String[] getUpgradeStatements(int oldVersion, int newVersion) {
            final Column[] columns = getColumns();
            boolean hasDifferentColumns = false;
            for (Column c : columns) {
                if (c.version > oldVersion) {
                    hasDifferentColumns = true;
                    break;
                }
            }
            ArrayList<String> statements = null;
            if (hasDifferentColumns) {
                statements = new ArrayList<String>();
                statements.add("DROP TABLE IF EXISTS " + tableName + ";");
                StringBuilder sb = new StringBuilder();
                sb.append("CREATE VIRTUAL TABLE ");
                sb.append(tableName);
                sb.append(" USING fts4(");
                // All column definitions are joined with commas inside fts4(...), since the table
                // is recreated whole rather than altered.
                for (int i = 0; i < columns.length; ++i) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append(columns[i].getDefinition());
                }
                sb.append(");");
                statements.add(sb.toString());
            }
            return statementsOf(statements);
        }

        @Override
        public final String[] getPreUpgradeStatements(int oldVersion, int newVersion) {
            return null;
        }

        @Override
        public final String[] getPostUpgradeStatements(int oldVersion, int newVersion) {
            return null;
        }

        /**
         * Applies the same version test as getUpgradeStatements, so populate statements come only
         * after the table was dropped and recreated empty.
         */
        @Override
        public String[] getRebuildStatements(int oldVersion, int newVersion,
                SQLiteDatabase db) {
            final Column[] columns = getColumns();
            boolean hasDifferentColumns = false;
            String[] statements = null;
            for (Column c : columns) {
                if (c.version > oldVersion) {
                    hasDifferentColumns = true;
                    break;
                }
            }
            return hasDifferentColumns ? getPopulateStatements(oldVersion, newVersion) : statements;
        }

        protected abstract String[] getPopulateStatements(int oldVersion, int newVersion);

        @Override
        public String getRowIdColumn() {
            return "docid";
        }

        /**
         * FTS rows are identified by docid, matching getRowIdColumn.
         */
        @Override
        protected String[] getKeyColumns(NotifyContext context) {
            return new String[]{ "docid" };
        }
    }
