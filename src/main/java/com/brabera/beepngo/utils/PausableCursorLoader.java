/*
 * A CursorLoader that any number of holders can pause. Each pause() returns a token, and while any
 * token is outstanding, content-change notifications are skipped and remembered. When the last
 * token is released, one deferred refresh is issued if a change arrived in the meantime. Tokens
 * hold the loader weakly, and any token never released frees itself in finalize with a warning.
 * The pauseTokens list doubles as the lock for the token ids and the pending flag.
 */
package com.brabera.beepngo.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.CursorLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PausableCursorLoader extends CursorLoader {
    private static final Logger LOG = LoggerFactory.getLogger(PausableCursorLoader.class);

    /**
     * Public and mutable; toggles the debug logging of every instance at once.
     */
    public static boolean DEBUG = true;

    /**
     * Ids of outstanding tokens; its monitor also guards nextTokenId and refreshPending.
     */
    private ArrayList<Integer> pauseTokens;
    private int nextTokenId;
    private boolean refreshPending;

    public PausableCursorLoader(Context context, Uri uri,
            String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        pauseTokens = new ArrayList<Integer>();
        nextTokenId = 1;
    }

    @Override
    public void onContentChanged() {
        // The pause check runs under the lock, but the superclass is called after the lock is
        // released.
        boolean paused = false;
        synchronized (pauseTokens) {
            if (pauseTokens.size() > 0) {
                if (DEBUG) {
                    LOG.debug("Skipping refresh of cursor loader while paused.");
                }
                refreshPending = true;
                paused = true;
            }
        }
        if (!paused) {
            super.onContentChanged();
        }
    }

    /**
     * Ids start at 1 and only grow. The pause log fires only when the count goes from zero to one.
     */
    public PauseToken pause() {
        PauseToken token = null;
        synchronized(pauseTokens) {
            token = new PauseToken(nextTokenId++, this);
            pauseTokens.add(token.id);
            if (DEBUG && pauseTokens.size() == 1) {
                LOG.debug("Pausing cursor loader.");
            }
        }
        return token;
    }

    /**
     * Unknown or already removed ids are ignored, so a second release is harmless. E.g. with
     * tokens 1 and 2 outstanding and a change arriving, releasing 1 does nothing and releasing 2
     * triggers the refresh.
     */
    private void resume(int tokenId) {
        boolean refresh = false;
        synchronized (pauseTokens) {
            int index = pauseTokens.indexOf(tokenId);
            if (index >= 0) {
                pauseTokens.remove(index);
                if (pauseTokens.size() == 0) {
                    refresh = refreshPending;
                    refreshPending = false;
                    if (DEBUG) {
                        LOG.debug("Unpausing cursor loader.");
                    }
                }
            }
        }
        if (refresh) {
            if (DEBUG) {
                LOG.debug("Refreshing of cursor after unpause.");
            }
            // The deferred refresh is delivered only when the last token is released on the main
            // thread; refreshPending has already been cleared either way.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                super.onContentChanged();
            }
        }
    }

    protected Cursor loadCursorNow() {
        if (pauseTokens.size() > 0 && DEBUG) {
            LOG.debug("ERROR: Still loading while paused.");
        }
        return (Cursor) super.loadInBackground();
    }

    @Override
    public Cursor loadInBackground() {
        return loadCursorNow();
    }

    public static class PauseToken {
        final int id;
        final WeakReference<PausableCursorLoader> loader;
        boolean released = false;

        private PauseToken(int id, PausableCursorLoader loader) {
            this.id = id;
            this.loader = new WeakReference<PausableCursorLoader>(loader);
        }

        /**
         * Marks the token released even when the loader is already gone, so finalize will not try
         * again.
         */
        public void release() {
            PausableCursorLoader loader = this.loader.get();
            if (loader != null) {
                loader.resume(id);
            }
            released = true;
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            if (!released) {
                LOG.warn("PausableCursorLoader token was never unpaused. Doing so in finalizer...");
                PausableCursorLoader loader = this.loader.get();
                if (loader != null) {
                    loader.resume(id);
                }
            }
        }
    }
}
