/*
 * Wraps one SQLite transaction and acts as its listener, so that work deferred during the
 * transaction is completed or undone when it ends. Callers run begin, then markSuccessful if the
 * work succeeded, then end, after which the database calls onCommit or onRollback. On commit, each
 * pending handler commits with its token, and every URI in changedUris is notified through the
 * provider's ContentResolver.
 */
package com.brabera.beepngo.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionHelper implements SQLiteTransactionListener {

    private static final Logger log = LoggerFactory.getLogger(TransactionHelper.class);

    public final SQLiteDatabase database;
        private final ContentProvider provider;
        private final ArrayList<Pair<TableHandler, Object>> pendingOps =
                new ArrayList<Pair<TableHandler, Object>>();

        public final HashSet<Uri> changedUris = new HashSet<Uri>();

        public TransactionHelper(ContentProvider provider, SQLiteDatabase database) {
            this.provider = provider;
            this.database = database;
        }

        public void begin() {
            database.beginTransactionWithListener(this);
        }

        public void markSuccessful() {
            database.setTransactionSuccessful();
        }

        public void end() {
            database.endTransaction();
        }

        /**
         * Called when the transaction starts; clearing here drops entries left over from an
         * earlier transaction on the same helper.
         */
        @Override
        public void onBegin() {
            pendingOps.clear();
            changedUris.clear();
        }

        @Override
        public void onCommit() {
            for (Pair<TableHandler, Object> p : pendingOps) {
                p.first.commit(provider, database, p.second);
            }
            // Notification comes after the handler commits, so observers see their results; a null
            // observer argument means no observer is excluded.
            ContentResolver cr = provider.getContext().getContentResolver();
            for (Uri u : changedUris) {
                cr.notifyChange(u, null);
            }
        }

        /**
         * changedUris is not notified on rollback.
         */
        @Override
        public void onRollback() {
            for (Pair<TableHandler, Object> p : pendingOps) {
                p.first.rollback(provider, database, p.second);
            }
        }
    }
