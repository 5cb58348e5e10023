/*
 * Streams a top-level JSON array, decoding one element at a time with the shared Gson instance
 * into the class from getGsonItemClass and passing each element to processResponse, so here T is a
 * single item rather than the whole response. Subclasses can hook onPreStreamParsing before the
 * array opens and onStreamParsingDone after it closes. The done hook does not run if parsing or
 * processing fails first.
 */
package com.brabera.beepngo.protocol.responsehandler;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.brabera.beepngo.sync.GsonHolder;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStreamReader;

public abstract class BaseGsonStreamingResponseHandler<T> extends BaseGsonResponseHandler<T> {

    protected final Context mContext;

    protected BaseGsonStreamingResponseHandler(Context context) {
        mContext = context;
    }

    protected abstract Class<T> getGsonItemClass();

    protected void onPreStreamParsing(Context context) throws RemoteException,
            OperationApplicationException {}

    protected void onStreamParsingDone(Context context) throws RemoteException,
            OperationApplicationException {}

    public void handleStreamingResponse(InputStreamReader isr)
            throws IOException, RemoteException, OperationApplicationException {
        Gson gson = GsonHolder.getGson();
        Class<T> gsonItemClass = getGsonItemClass();
        JsonReader reader = new JsonReader(isr);
        try {

            onPreStreamParsing( mContext );
            reader.beginArray();
            while (reader.hasNext()) {

                T item = gson.fromJson( reader, gsonItemClass);
                processResponse( mContext, item );
            }

            reader.endArray();
            onStreamParsingDone( mContext );
        } catch (RemoteException|OperationApplicationException|IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(e);
        } finally {
            // Closing the JsonReader also closes the wrapped InputStreamReader, so callers must
            // not reuse it.
            IOUtils.closeQuietly( reader );
        }
    }

}
