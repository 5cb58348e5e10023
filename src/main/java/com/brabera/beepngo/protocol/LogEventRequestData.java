/*
 * Turns one logged event row from a cursor into a JSON request body. The constructor encodes it to
 * UTF-8 bytes once, so length and writeTo both use the same bytes.
 */
package com.brabera.beepngo.protocol;

import android.database.Cursor;
import android.text.TextUtils;

import com.bridatix.common.android.util.database.CursorUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.mime.TypedOutput;

public class LogEventRequestData implements TypedOutput {
    private final JSONObject body;
    private final byte[] generatedOutput;

    /**
     * Reads the cursor's current row, so the caller must position the cursor first. Malformed
     * params or items text throws JSONException here.
     */
    public LogEventRequestData(Cursor c) throws JSONException {
        final long timestamp = CursorUtils.getLong(c, "timestamp");
        body = new JSONObject();
        body.put("timestamp", timestamp);
        body.put("action", CursorUtils.getString(c, "action"));
        body.put("category", CursorUtils.getString(c, "category"));
        String updatedParams = CursorUtils.getString(c, "params");
        // In org.json, putting null removes the key, so an empty params column leaves "parameters"
        // out of the body; an empty items column does the same for "itemIds".
        body.put("parameters", !TextUtils.isEmpty(updatedParams) ? new JSONObject(updatedParams)
                : null);
        String itemIds = CursorUtils.getString(c, "items");
        body.put("itemIds", !TextUtils.isEmpty(itemIds) ? new JSONArray(itemIds) : null);
        // Encoding here makes length a byte count, not a char count: é is one char but two UTF-8
        // bytes.
        generatedOutput = body.toString().getBytes(Charset.forName("UTF-8"));
    }

    @Override
    public String toString() {
        return "LogEventRequestData(body=" + body + ")";
    }

    @Override
    public String fileName() {
        return null;
    }

    @Override
    public String mimeType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public long length() {
        return generatedOutput != null ? generatedOutput.length : 0;
    }

    @Override
    public void writeTo(OutputStream stream) throws IOException {
        if (generatedOutput != null && generatedOutput.length > 0) {
            stream.write(generatedOutput);
        }
    }
}
