package com.brabera.beepngo.image;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Scales an offer or logo image down so its longer side is at most MAX_SIDE pixels, keeping its
 * aspect ratio; smaller images pass unchanged.
 */
public class ImageTransform implements Transformation {

    static final int MAX_SIDE = 512;

    @Override
    public Bitmap transform(Bitmap source) {
        int longer = Math.max(source.getWidth(), source.getHeight());
        if (longer <= MAX_SIDE) {
            return source;
        }
        float scale = MAX_SIDE / (float) longer;
        Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
        if (scaled != source) {
            source.recycle();
        }
        return scaled;
    }

    @Override
    public String key() {
        return "ImageTransform(" + MAX_SIDE + ")";
    }
}
