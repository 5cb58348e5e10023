/*
 * Builds the launcher broadcasts that add or remove a home-screen shortcut that opens
 * CardShortcutAuthActivity for one card. addShortcut saves its arguments in fields and then calls
 * loadShortcutIcon. loadShortcutIcon either installs the default icon at once or runs
 * ShortcutIconTask, which downloads the image in the background, crops it to a rounded rectangle
 * under the overlay and passes the bitmap to installShortcut. installShortcut reads the saved
 * fields, so calling addShortcut again on the same instance before the task finishes changes the
 * card that the pending install uses. When a listener is set, it receives the install intent
 * instead of the intent being broadcast.
 */
package com.brabera.beepngo.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.brabera.beepngo.R;
import com.brabera.beepngo.cards.CardShortcutAuthActivity;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.utils.flurry.FlurryHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"unchecked", "rawtypes"})
public class ShortcutHelper {
    private static final Logger LOG = LoggerFactory.getLogger(ShortcutHelper.class);

    // Set by addShortcut and read later by installShortcut and the icon task, possibly after
    // addShortcut has returned.
    private Context context;
    private String cardId;
    private String shortcutName;
    private ShortcutIntentListener callback;

    // When a URL is given, this returns before the shortcut exists. A null callback means the
    // install intent is broadcast directly.
    public void addShortcut(Context context, String id, String name, String iconUrl, ShortcutIntentListener callback) {
        try {
            this.context = context;
            cardId = id;
            shortcutName = name;
            this.callback = callback;

            loadShortcutIcon(iconUrl);

        } catch (Exception ex) {
            LOG.info("addShortcut() : An error occurred : " + ex.getMessage());
        }
    }
    
    

    // Runs either on the caller's thread with the default icon or from onPostExecute. shortcutIcon
    // is null if the download or drawing failed.
    private void installShortcut(Bitmap shortcutIcon) {
        Intent shortcutIntent = new Intent(context, CardShortcutAuthActivity.class);
        shortcutIntent.putExtra("shortcut", true);
        shortcutIntent.putExtra("card_id", cardId);
        shortcutIntent.putExtra("shortcut_name", shortcutName);
        shortcutIntent.putExtra("shortcut_type", "shortcut");
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        shortcutIntent.setAction("com.brabera.beepngo.ACTION_SHORTCUT");

        // The launcher intent that installs the shortcut
        final Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, shortcutIcon);

        // Setting duplicate to false asks the launcher not to add a second copy of the same
        // shortcut.
        intent.putExtra("duplicate", false);

        LOG.info("addShortcut : shortcut name = " + shortcutName);
        
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        if (callback != null) {
            callback.onShortcutIntentReady(intent);
        } else {
            context.sendBroadcast(intent);
        }

        FlurryHelper.getInstance(context).logEventWithPairs("shortcut_create", "retailer_name", shortcutName, "type",
                "shortcut");
    }
    
    // Uses only its arguments, not the fields. The inner intent repeats the install intent's
    // component, action and extras so the launcher can match the shortcut to remove.
    public void deleteShortcut(Context context, String id, String name){
        Intent shortcutIntent = new Intent(context, CardShortcutAuthActivity.class);
        shortcutIntent.putExtra("shortcut", true);
        shortcutIntent.putExtra("card_id", id);
        shortcutIntent.putExtra("shortcut_name", name);
        shortcutIntent.putExtra("shortcut_type", "shortcut");
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        shortcutIntent.setAction("com.brabera.beepngo.ACTION_SHORTCUT");
        
        
    	final Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
    	intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
    	
    	intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
    	
    	LOG.info("deleteShortcut : shortcut name = " + name);
    	context.sendBroadcast(intent);
    }

    // An empty URL counts as null, and both use the bundled default icon, which is installed right
    // away on the calling thread.
    private void loadShortcutIcon(final String url) {
        try {
            String _url = url;
            if (_url == null || _url.length() <= 0) {
                _url = null;
            }

            if (_url != null) {
                AsyncTask shortcutIconTask = new ShortcutIconTask();
                shortcutIconTask.execute(new String[]{_url});
            } else {
                // otherwise use the default icon
                Bitmap defaultIcon = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.default_shortcut_icon)).getBitmap();
                installShortcut(defaultIcon);
            }
        } catch (Exception ex) {
            LOG.info("An error occurred while trying to get an image for the shortcut. " + ex.getMessage());
        }
    }

    

    private final class ShortcutIconTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            return buildShortcutIcon((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onIconBuilt((Bitmap) result);
        }

        /**
         * Runs on the background thread, where Picasso's blocking get() is allowed. Only urls[0]
         * is used, and null is returned if loading or drawing throws.
         */
        protected Bitmap buildShortcutIcon(String... urls) {

            final Resources res = context.getResources();
            Drawable overlay = res.getDrawable(R.drawable.shortcut_overlay);
            Bitmap overlayBmp = ((BitmapDrawable) overlay).getBitmap();

            LOG.info("overlay width = " + overlay.getIntrinsicWidth() + ", height = " + overlay.getIntrinsicHeight());
            LOG.info("overlayBmp width " + overlayBmp.getWidth() + ", height = " + overlayBmp.getHeight());

            Bitmap result = null;
            try {
                LOG.info("url = " + urls[0]);
                // The result has the overlay's size. resize(0, height) makes Picasso match the
                // overlay height while keeping the image's aspect ratio.
                int iconSize = overlayBmp.getWidth();
                Bitmap icon1 = ImageLoader.getInstance(context).getPicasso().load(urls[0]).resize(0, overlayBmp.getHeight())
                        .get();

                if (icon1 != null) {

                    result = Bitmap.createBitmap(iconSize, overlayBmp.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas resultCanvas = new Canvas(result);

                    Matrix m = new Matrix();
                    float newWidth = icon1.getWidth();
                    // Example with a 96 by 96 overlay: a photo loaded as 144 by 96 already has
                    // height 96, so no scale is added and newWidth stays 144. The translate then
                    // shifts it left by (144 - 96) / 2 = 24, cropping 24 pixels from each side.
                    if (icon1.getHeight() != iconSize) {
                        float scaleRatio = (float) iconSize / icon1.getHeight();
                        m.postScale(scaleRatio, scaleRatio);
                        newWidth *= scaleRatio;
                    }

                    // Center the scaled image horizontally
                    if (newWidth != iconSize)
                        m.postTranslate(-((newWidth - iconSize) / 2), 0);

                    drawRoundedMask(resultCanvas ,icon1, m);
                    
                    // Draw the overlay on top
                    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                    resultCanvas.drawBitmap(overlayBmp, 0, 0, paint);
                }
            } catch (Exception ex) {
                LOG.debug("Could not get image for shortcut : " + ex.getMessage());
            }

            return result;
        }

        protected void onIconBuilt(Bitmap shortcutIcon) {
            installShortcut(shortcutIcon);
        }
    }

    /**
     * Draws the image clipped to a rounded rectangle that fills the canvas.
     */
    private void drawRoundedMask(Canvas canvas, Bitmap mask, Matrix matrix) {
        Paint paint = new Paint();
        
        // The radius is in pixels, so it stays the same whatever the overlay size.
        int cornerRadius = 25;
        final RectF frame = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);
        // Only this rectangle's alpha matters. With SRC_IN, the bitmap drawn next keeps its own
        // colors and shows only where the rectangle is opaque, so the grey never appears.
        canvas.drawRoundRect(frame, cornerRadius, cornerRadius, paint);

        // keep only the parts of the image inside the rounded rectangle
        paint.setXfermode(new PorterDuffXfermode(
                PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(mask, matrix, paint);
    }

    public interface ShortcutIntentListener {
    	void onShortcutIntentReady(Intent intent);
    }
}
