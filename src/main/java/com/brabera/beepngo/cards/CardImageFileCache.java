/*
 * Keeps downloaded card images as files in one directory under the app's files area, one file per
 * image URI. A single shared instance is created lazily under a lock. Creating it starts a
 * background thread that deletes every stored file no card row still references through its front
 * or back image URL. Paths are derived from the URI alone, so the downloader's lookup, the save
 * and the pruning all agree on a name without any index.
 */
package com.brabera.beepngo.cards;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import com.brabera.beepngo.provider.BeepNGoProviderContract;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.NonNull;

public class CardImageFileCache {

    private static CardImageFileCache instance;
    private static final Logger logger = LoggerFactory.getLogger(CardImageFileCache.class);

    /**
     * Monitor for the lazy creation below; the empty array serves only as a lock object.
     */
    private static final Object[] LOCK = new Object[0];
    private final Context appContext;
    private final File cacheDir;

    public static CardImageFileCache getInstance(
            @NonNull Context context) {

        synchronized (LOCK) {
            if (context == null) {
                throw new NullPointerException("context");
            }

            if (instance == null) {
                instance = new CardImageFileCache(context);
            }

            return instance;
        }
    }

    private CardImageFileCache(Context context) {
        // The application context is kept so the long-lived instance holds no reference to an
        // Activity.
        appContext = context.getApplicationContext();
        cacheDir = new File(appContext.getFilesDir(), "CardImageFileCache");

        // delete cached images no longer referenced by any card
        new Thread() {
            @Override
            public void run() {
                Set<File> files = new HashSet<>();
                File[] availableFiles = cacheDir.listFiles();

                if (null == availableFiles) {
                    return;
                }

                for (File file : availableFiles) {
                    if (file.exists() && file.isFile()) {
                        files.add(file);
                    }
                }

                // Pruning only runs when the directory exists and holds regular files; a missing
                // directory or a null cursor ends the thread with nothing deleted.
                if (!files.isEmpty()) {
                    Cursor cursor = appContext.getContentResolver().query(BeepNGoProviderContract.CardTable.CONTENT_URI, new String[]{"image_url", "back_image_url"}, null, null, null);

                    if (null == cursor) {
                        return;
                    }

                    try {
                        while (cursor.moveToNext()) {
                            removeUsedFile(cursor, 0, files);
                            removeUsedFile(cursor, 1, files);
                        }
                        // Whatever remains after every row has removed its two paths is
                        // unreferenced and gets deleted.
                        for (File file : files) {
                            logger.debug("Deleting {}", file);
                            file.delete();
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }

            private void removeUsedFile(Cursor cursor, int imageUrlColumn, Set<File> files) {
                String imageUrl = cursor.getString(imageUrlColumn);
                // Blank or null URLs are skipped. Any other URL is mapped through getCacheFile, so
                // the name matches what saveToCache produced for the same URI string.
                if (StringUtils.isNotBlank(imageUrl)) {
                    File cacheFile = getCacheFile(Uri.parse(imageUrl));
                    files.remove(cacheFile);
                }
            }
        }.start();
    }

    public File getCacheFile(Uri uri) {
        // The name is the URI string's bytes in URL-safe Base64 without padding or line breaks, so
        // it forms a single valid file name; e.g. a 3-byte string gives 4 characters and a 4-byte
        // one gives 6. Any change to the URI text, query included, gives a different file.
        String key = Base64.encodeToString(uri.toString().getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return new File(cacheDir, key);
    }


    public File saveToCache(Uri uri, InputStream data) throws IOException {
        // The directory is created on the first save, since getCacheFile never creates it.
        cacheDir.mkdirs();

        // Data is copied into a temporary file and renamed afterwards, so the final name only
        // appears once the copy has finished and the downloader's exists() check never picks up a
        // half-written image.
        File temp = File.createTempFile("tempimage", ".tmp", cacheDir);

        FileOutputStream outputStream = new FileOutputStream(temp);
        try {
            IOUtils.copy(data, outputStream);
            File cacheFile = getCacheFile(uri);
            temp.renameTo(cacheFile);
            return cacheFile;
        } finally {
            outputStream.close();
        }
    }

}
