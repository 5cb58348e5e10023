/*
 * Keeps one-card shortcut widgets on the home screen. For each widget id, the card id, name, image
 * URL and custom-image flag saved by WidgetShortcutConfigurationActivity are passed to
 * updateWidget. updateWidget picks a configure prompt, a sign-in placeholder or the card, sets the
 * tap PendingIntent and sends the views. When there is an image URL, ShortcutImageTask downloads
 * it in the background and sends a second update with the bitmap.
 */
package com.brabera.beepngo.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.brabera.beepngo.R;
import com.brabera.beepngo.cards.CardShortcutAuthActivity;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.login.LoginPrefs;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.flurry.FlurryHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Arrays;

public class WidgetProviderShortcut extends AppWidgetProvider {

    // Log
    private static final Logger logger =
        LoggerFactory.getLogger(WidgetProviderShortcut.class);


    /**
     * Resets every shortcut showing the given card: its saved state is cleared and it is redrawn
     * with no card, which shows the configure prompt or, when sign-in is needed, the sign-in
     * placeholder.
     */
    public static void deleteWidgetsForCard(Context pContext, String cardId) {
        logger.debug("deleteWidget: cardId:{}", cardId);
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(pContext);
            ComponentName widget = new ComponentName(pContext, WidgetProviderShortcut.class);
            int[] widgetIds = manager.getAppWidgetIds(widget);
            if (widgetIds != null) {
                for (int id : widgetIds) {
                    String savedCardId = WidgetShortcutConfigurationActivity.getSavedCardId(pContext, id);
                    // A null cardId throws here on the first widget; the exception is caught below
                    // and only logged, so no widget is changed.
                    if (cardId.equals(savedCardId)) {
                        logger.debug("updateWidget: DELETE: cardId:{}, widgetId:{}", savedCardId, id);
                        WidgetShortcutConfigurationActivity.clearSavedCardState(pContext, id);
                        updateWidget(pContext, manager, id, null, null, null, false);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("deleteWidget: An error occurred : {}", e.getMessage());
        }
    }

    /**
     * An exception stops the loop and is only logged, so the widgets after it keep their old
     * views.
     */
    public static void refreshWidgets(Context pContext) {
        try {
            //Update all widgets at once.
            AppWidgetManager manager = AppWidgetManager.getInstance(pContext);
            ComponentName widget = new ComponentName(pContext, WidgetProviderShortcut.class);
            int[] widgetIds = manager.getAppWidgetIds(widget);
            if (widgetIds != null && widgetIds.length > 0) {
                logger.debug("updateWidget: ids:{}", Arrays.toString(widgetIds));
                for (int id : widgetIds) {
                    String cardId = WidgetShortcutConfigurationActivity.getSavedCardId(pContext, id);
                    String cardName = WidgetShortcutConfigurationActivity.getSavedCardName(pContext, id);
                    String imageUrl = WidgetShortcutConfigurationActivity.getSavedCardUrl(pContext, id);
                    boolean hasCustomBg = WidgetShortcutConfigurationActivity.hasSavedCustomImage(pContext, id);
                    updateWidget(pContext, manager, id, cardId,
                        cardName, imageUrl, hasCustomBg);

                }
            }
        } catch (Exception e) {
            logger.error("updateWidget: An error occurred : {}", e.getMessage());
        }
    }

    @Override
    public void onUpdate(Context pContext, AppWidgetManager pAppWidgetManager, int[] pAppWidgetIds) {
        super.onUpdate(pContext, pAppWidgetManager, pAppWidgetIds);

        // Same redraw as refreshWidgets, but only for the ids the system passes, and with no try,
        // so exceptions reach the caller.
        if (pAppWidgetIds != null && pAppWidgetIds.length > 0) {
            logger.debug("onUpdate: ids:{}", Arrays.toString(pAppWidgetIds));
            for (int id : pAppWidgetIds) {
                String cardId = WidgetShortcutConfigurationActivity.getSavedCardId(pContext, id);
                String imageUrl = WidgetShortcutConfigurationActivity.getSavedCardUrl(pContext, id);
                String cardName = WidgetShortcutConfigurationActivity.getSavedCardName(pContext, id);
                boolean hasCustomBg = WidgetShortcutConfigurationActivity.hasSavedCustomImage(pContext, id);
                updateWidget(pContext, pAppWidgetManager, id, cardId, cardName, imageUrl, hasCustomBg);
            }
        }
    }

    @Override
    public void onDeleted(Context pContext, int[] pAppWidgetIds) {
        // The name is read before clearSavedCardState so the delete event still carries it.
        for (int id : pAppWidgetIds) {
            String cardName = WidgetShortcutConfigurationActivity.getSavedCardName(pContext, id);
            logger.debug("onDeleted: widget:{}, name:{}", id, cardName);
            FlurryHelper.getInstance(pContext)
            .logEventWithPairs("shortcut_delete",
                "retailer_name", cardName,
                "type", "widget_1by1");
            WidgetShortcutConfigurationActivity.clearSavedCardState(pContext, id);
        }
    }

    /**
     * Carries the widget's RemoteViews from the background download to the main-thread update; it
     * is the same object updateWidget already sent, so the second update keeps its visibility and
     * title settings.
     */
    private static final class ShortcutImageTask extends AsyncTask<String, Object, Bitmap> {

        private int widgetId;
        private RemoteViews views;
        private Context context;
        private AppWidgetManager manager;

        public ShortcutImageTask(Context pContext,  AppWidgetManager pManager, int pWidgetId,
            RemoteViews pViews) {
            context = pContext;
            views = pViews;
            manager = pManager;
            widgetId = pWidgetId;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            return loadImage(strings);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showImage(bitmap);
        }

        /**
         * Expects the URL as the first argument; Picasso's get() blocks, hence doInBackground, and
         * any failure is logged and yields null.
         */
        protected Bitmap loadImage(String... strings) {
            String imgUrl = strings[0];
            Bitmap bmp = null;
            logger.debug("GetImageFromURLAsyncTask: loading image:{}", imgUrl);
            try {
                // Height comes from the widget dimension resource, and width is passed as 0.
                int height = context.getResources().getDimensionPixelSize(R.dimen.widget_1cols_image_height);
                int width = 0;
                bmp = ImageLoader.getInstance(context).getPicasso()
                    .load(imgUrl)
                    .resize(width, height)
                    .get();
            } catch (Exception e) {
                logger.error("GetImageFromURLAsyncTask: Could not load image: " + e.getMessage());
            }
            return bmp;
        }

        /**
         * A null bitmap sends nothing, leaving the widget as the first update left it.
         */
        protected void showImage(Bitmap bitmap) {
            if (bitmap != null) {
                views.setImageViewBitmap(R.id.image_card_front, bitmap);
                manager.updateAppWidget(widgetId, views);
            }
        }
    }

    // Full update of widget
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
        String cardId, String cardName, String imageUrl, boolean hasCustomBg) {
        logger.debug("updateWidget: id:{}, cardId:{}, name:{}, img:{}, hasCustomImg:{}",
            appWidgetId, cardId, cardName, imageUrl, hasCustomBg);

        RemoteViews views = new RemoteViews(context.getPackageName(),
            R.layout.widget_layout_shortcut);

        int defaultImg = 0;
        Intent intent;
        boolean needsSignIn = needsSignIn(context);
        // With no card and no sign-in needed, taps open this widget's configuration; when sign-in
        // is needed, the image is dropped and taps open the auth activity even without a card;
        // otherwise taps open the saved card.
        if (!StringUtils.isNotEmpty(cardId) && !needsSignIn) {
            imageUrl = null;
            // no card selected
            defaultImg = R.drawable.widget_1x1_missing_card;
            intent = new Intent(context, WidgetShortcutConfigurationActivity.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        } else {
            if (needsSignIn) {
                imageUrl = null;
                defaultImg = R.drawable.widget_1x1_no_card;
            }
            intent = new Intent(context, CardShortcutAuthActivity.class);
            intent.putExtra("shortcut", true);
            intent.putExtra("card_id", cardId);
            intent.putExtra("shortcut_name", cardName);
            intent.putExtra("shortcut_type", "widget_1by1");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction("com.brabera.beepngo.ACTION_SHORTCUT");
        }
        // The request code hashes id, card id and name, e.g. widget 7, card "abc", name "Cafe"
        // gives "7-abc-Cafe".hashCode(); with flags 0 an existing PendingIntent with the same code
        // and an equal intent is reused unchanged, so a different card needs a different code to
        // carry its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
            (appWidgetId + "-" + cardId + "-" + cardName).hashCode(), intent, 0);

        // Attach an on-click listener to the root layout
        views.setOnClickPendingIntent(R.id.widgetRootLayout, pendingIntent);

        // A custom front image hides the background and the title; the launcher icon is shown only
        // when there is an image URL.
        boolean hasImage = StringUtils.isNotEmpty(imageUrl);
        views.setViewVisibility(R.id.image_card_front_background, hasCustomBg ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_card_title, hasCustomBg ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.app_launcher_icon_view, hasImage ? View.VISIBLE : View.GONE);

        if (hasImage) {
            // The task starts before the final updateAppWidget below; until its second update
            // arrives, this code does not set image_card_front.
            new ShortcutImageTask(context, appWidgetManager, appWidgetId, views).execute(imageUrl);
        } else {
            // Shows the placeholder chosen above; for a saved card with no image URL, defaultImg
            // is still 0.
            views.setImageViewResource(R.id.image_card_front, defaultImg);
        }

        if (!hasCustomBg) {
            views.setTextViewText(R.id.widget_card_title, cardName);
        }
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * True when the user registered before but is not registered now, or has not yet seen the
     * sign-in screen; updateWidget then drops the card image and sends taps to the auth activity.
     */
    public static boolean needsSignIn(Context pContext) {
        final UserManager userManager = UserManager.getInstance(pContext);
        return (userManager.hasEverRegistered() &&
            !userManager.isRegistered()) ||
            !LoginPrefs.getInstance(pContext).getHasSeenSignInScreen();
    }
}
