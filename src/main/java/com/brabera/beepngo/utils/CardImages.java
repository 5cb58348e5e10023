package com.brabera.beepngo.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/**
 * URIs naming the app's packaged images by resource id, for Picasso and notifications.
 */
public class CardImages {

    private CardImages() {
    }

    /** The URI of a packaged card image, e.g. a card type's default drawable. */
    public static Uri getImageUri(Context context, int resId) {
        return getResourceUri(context, resId);
    }

    /** android.resource://package/id for the given resource. */
    public static Uri getResourceUri(Context context, int resId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resId);
    }
}
