/*
 * Provides one shared Picasso instance whose downloads go through the card image downloader and
 * its file cache, plus helpers that load a URL into an ImageView. Each load method ends in
 * loadImage. It turns blank URLs into null, adds an optional placeholder and transformation, then
 * scales the image to fit the view.
 */
package com.brabera.beepngo.image;

import android.content.Context;
import android.widget.ImageView;

import com.brabera.beepngo.cards.CardImageDownloader;
import com.brabera.beepngo.cards.CardImageFileCache;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Transformation;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public class ImageLoader {
    private static final Object instanceLock = new Object[0];
    private final Picasso picasso;

    private static ImageLoader instance;

    /**
     * Uses the application context so the singleton does not keep an Activity alive; the lock
     * makes concurrent first calls build only one instance.
     */
    public static ImageLoader getInstance(@NonNull Context context) {
        synchronized(instanceLock) {
            if (context == null) throw new NullPointerException("context");
            if (instance == null) {
                instance = new ImageLoader(context.getApplicationContext());
            }
            return instance;
        }
    }

    private ImageLoader(Context context) {
        CardImageDownloader downloader = new CardImageDownloader(CardImageFileCache.getInstance(context), new OkHttpDownloader(context));
        this.picasso = new Picasso.Builder(context).downloader(downloader).build();
    }

    public Picasso getPicasso() {
        return picasso;
    }

    public void load(String url, ImageView target) {
        loadWithPlaceholder(url, target, 0);
    }

    public void loadWithPlaceholder(String url, ImageView target, int placeholderRes) {
        loadImage(url, target, placeholderRes, null);
    }

    public void loadWithListener(String url, ImageView target, int placeholderRes) {
        loadImage(url, target, placeholderRes, new ImageTransform());
    }

    public void loadImage(String url, ImageView target, int placeholderRes, Transformation listener) {
        if(StringUtils.isBlank(url)) {
            // Picasso rejects an empty path, while a null one skips the request and shows only the
            // placeholder.
            url = null;
        }
        RequestCreator creator = picasso.load(url);
        // Zero, the value passed by load, means no placeholder.
        if (placeholderRes > 0) {
            creator.placeholder(placeholderRes);
        }
        if (listener != null) {
            creator.transform(listener);
        }
        // fit needs a target view to measure, and without a target the request is never started.
        if(target != null) {
            creator.fit();
            creator.centerInside();
            creator.into(target, null);
        }
    }
}
