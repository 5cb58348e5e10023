/*
 * Fires impression URLs by loading each one as an image through the app's shared Picasso instance.
 * Each URL gets its own ImpressionTracker as the load target, and that target only logs the
 * outcome and discards the bitmap.
 */
package com.brabera.beepngo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.brabera.beepngo.image.ImageLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpressionTracker implements Target {
    private static final Logger LOG = LoggerFactory.getLogger(ImpressionTracker.class);

    /**
     * Expects a JSON array string of URLs; e.g. ["u1","u2"] starts two loads. A null or empty
     * string does nothing. Malformed JSON is logged, and loads started before the failing entry
     * still run.
     */
    public static void trackImpressions(Context context, String beepUrlList) {
        if (!TextUtils.isEmpty(beepUrlList)) {
            try {
                JSONArray beep_urls = new JSONArray(beepUrlList);
                Picasso picasso = ImageLoader.getInstance(context).getPicasso();
                for (int i = 0; i < beep_urls.length(); i++) {
                    String url = beep_urls.getString(i);
                    ImpressionTracker tracker = new ImpressionTracker(url);
                    picasso.load(url).into(tracker);
                }
            } catch (JSONException e) {
                LOG.error("Invalid JSONArray for impression URL list:{}", beepUrlList);
            }
        }
    }

    private final String url;

    public ImpressionTracker(String url) {
        this.url = url;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        // Only network loads are logged as loaded; loads served from a cache stay silent.
        if (loadedFrom == Picasso.LoadedFrom.NETWORK) {
            LOG.info("Loaded impression URL:{}", url);
        }
    }

    // Called when the load failed
    @Override
    public void onBitmapFailed(Drawable drawable) {
        LOG.error("Failed to get impression URL:{}", url);
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
    }
}
