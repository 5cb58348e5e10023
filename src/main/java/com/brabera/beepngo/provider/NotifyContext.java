/*
 * Bundles the provider, database, request URI, transaction helper and URI set that a TableHandler
 * call needs into one immutable holder. notifyUris is stored by reference, so URIs added through
 * it reach the caller's set.
 */
package com.brabera.beepngo.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Set;

public class NotifyContext {
        public final StructuredContentProvider provider;
        public final Uri uri;
        public final SQLiteDatabase database;
        public final TransactionHelper transaction;
        public final Set<Uri> notifyUris;

        public NotifyContext(StructuredContentProvider provider, SQLiteDatabase database, Uri uri,
              TransactionHelper transaction, Set<Uri> notifyUris) {
            super();
            this.provider = provider;
            this.uri = uri;
            this.database = database;
            this.transaction = transaction;
            this.notifyUris = notifyUris;
        }

    }
