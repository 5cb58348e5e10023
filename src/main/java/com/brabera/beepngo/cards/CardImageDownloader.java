/*
 * Serves images for Picasso, keeping a file copy of each URI flagged with the bngCardImage query
 * parameter and passing every other URI straight to the wrapped downloader. For a flagged URI it
 * looks up the file the cache derives from that URI. On a miss it downloads through the delegate
 * and saves the stream. In both cases it then answers with a stream over the saved file.
 */
package com.brabera.beepngo.cards;

import android.net.Uri;

import com.squareup.picasso.Downloader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import lombok.NonNull;

public class CardImageDownloader implements Downloader {

    private static final Logger logger = LoggerFactory.getLogger(CardImageDownloader.class);

    @NonNull
    private final CardImageFileCache cache;
    @NonNull
    private final Downloader delegate;

    public CardImageDownloader(@NonNull CardImageFileCache cardImageFileCache,
                               @NonNull Downloader baseDownloader) {
        if (cardImageFileCache == null) {
            throw new NullPointerException("mCardImageFileCache");
        }
        if (baseDownloader == null) {
            throw new NullPointerException("mBaseDownloader");
        }
        cache = cardImageFileCache;
        delegate = baseDownloader;
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        Response response;
        // The flag counts as set unless it is absent, "false" or "0", so an unflagged URI is never
        // cached.
        boolean bngCardImage = uri.getBooleanQueryParameter("bngCardImage", false);

        if (!bngCardImage) {
            // Not our URI -- pass on through
            response = delegate.load(uri, networkPolicy);
        } else {
            // Otherwise, check our cache
            File cacheFile = cache.getCacheFile(uri);
            boolean cacheMiss = !cacheFile.exists();
            if (cacheMiss) {
                logger.debug("Cache miss for {}", uri);
                response = delegate.load(uri, networkPolicy);
                // A response without a stream is returned as it came, and nothing is written to
                // the cache.
                if (response.getInputStream() == null) {
                    return response;
                }
                try {
                    cacheFile = cache.saveToCache(uri, response.getInputStream());
                } finally {
                    // The delegate's stream is closed whether or not saving succeeds; a failed
                    // save rethrows its IOException to Picasso.
                    response.getInputStream().close();
                }
            } else {
                logger.debug("Cache hit for {}", uri);
            }

            // Even right after a download the answer is reported as from cache, with the saved
            // file's length, because its bytes now come from that file.
            boolean fromCache = true;
            response = new Response(new FileInputStream(cacheFile), fromCache, cacheFile.length());
        }

        return response;
    }

    @Override
    public void shutdown() {
        // Shutdown is only forwarded; cached files are kept.
        delegate.shutdown();
    }
}
