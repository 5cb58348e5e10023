/*
 * Turns a parsed response of type T into content provider writes through processResponse.
 * Subclasses also get two helpers: one maps keys to the row ids returned by an applied batch, and
 * one logs heap figures.
 */
package com.brabera.beepngo.protocol.responsehandler;

import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseGsonResponseHandler<T> {

    private static final Logger logger = LoggerFactory.getLogger(BaseGsonResponseHandler.class);

    public abstract void processResponse(Context context, T items)
            throws RemoteException, OperationApplicationException;

    /**
     * Each index in backReferenceIndexes must point into results, and the id is parsed from that
     * result's uri, so only results that carry a row uri fit. The map is cleared afterwards so
     * that indexes from this batch cannot be read against a later batch.
     */
    protected void updateMapWithResults(ContentProviderResult[] results, HashMap<String, Long> mapping,
                                        HashMap<String, Integer> backReferenceIndexes) {
        for (Map.Entry<String, Integer> entry : backReferenceIndexes.entrySet()) {
            Uri uri = results[ entry.getValue() ].uri;
            Long itemId = ContentUris.parseId( uri );
            mapping.put( entry.getKey(), itemId );
        }

        backReferenceIndexes.clear();
    }

    protected void reportMemoryUsage(Logger logger) {
        Runtime rt = Runtime.getRuntime();

        double mb = 1024.0*1024.0;
        double availMemory = rt.totalMemory() / mb;
        double maxMemory = rt.maxMemory() / mb;

        logger.info( String.format( Locale.US, "Memory %.2f / %.2f MB", availMemory, maxMemory ) );
    }

}
