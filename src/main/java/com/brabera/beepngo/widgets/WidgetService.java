package com.brabera.beepngo.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.brabera.beepngo.R;
import com.brabera.beepngo.cards.CardSortPreference;
import com.brabera.beepngo.cards.CardUtils;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.login.LoginPrefs;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.user.UserManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This class provides a factory to get {@link RemoteViews} for the requested stack item and position.
 * The onGetViewFactory method will return an instance of the interface
 * {@link RemoteViewsService.RemoteViewsFactory}
 */
public class WidgetService extends RemoteViewsService {

    private static final Logger logger =
        LoggerFactory.getLogger(WidgetService.class);

    /**
     * Returns an instance of the interface {@link RemoteViewsService.RemoteViewsFactory}
     * for the widget given in the intent.
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetStackFactory(getApplicationContext(), intent);
    }

    /**
     * This is a factory class that provides {@link RemoteViews} for a given position.
     * Read {@link RemoteViewsFactory}.getViewAt for more info.
     */
    class WidgetStackFactory implements RemoteViewsService.RemoteViewsFactory {
        // Application Context
        private Context context;
        // Widget Id
        private int widgetId;
        // Image dimension
        private int imageWidth;
        private int imageHeight;

        private List<CardItem> entries = new ArrayList<>();

        private Handler handler;

        public WidgetStackFactory(Context ctx, Intent intent) {
            this.context = ctx;
            imageWidth = ctx.getResources().getDimensionPixelSize(R.dimen.widget_image_width);
            imageHeight = ctx.getResources().getDimensionPixelSize(R.dimen.widget_image_height);
            // Without the extra the id is INVALID_APPWIDGET_ID, and the saved card list is looked
            // up under that id.
            this.widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
            handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDestroy() {
            entries = new ArrayList<>();
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public int getCount() {
            // Returns at least 1 so that with no cards a single sign-in or add-card tile is shown.
            return Math.max(entries.size(), 1);
        }

        /**
         * Only one view type is used.
         */
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * Returns the row id of the card at the position, -2 when there are no cards and
         * sign-in is needed, or -1 when there are no cards.
         */
        @Override
        public long getItemId(int position) {
            // Placeholders use -2 and -1 so they never match a card row id. Because ids are
            // stable, switching between the two placeholder tiles is treated as a change of item.
            if (entries.size() > 0) {
                return position < entries.size() ? entries.get(position).getRowId() : 0;
            } else {
                // Maybe just sign in
                return needsSignIn() ? -2 : -1;
            }
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Reloads the cards shown by this widget.
         */
        @Override
        public void onDataSetChanged() {
            // onDataSetChanged is entered through a binder call from the widget host. The query
            // runs under this app's identity, and the caller's identity is restored in finally
            // even on error.
            final long token = Binder.clearCallingIdentity();
            try {
                // Create a temporary list here (so we don't mess with the actual list in case
                // an error occurs)
                ArrayList<CardItem> list = new ArrayList<>();
                Cursor cursor = queryCards();
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            list.add(new CardItem(cursor));
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                // The list is only swapped in after a full read, so a failed query keeps the
                // previous entries. A null cursor leaves an empty list, which shows the
                // placeholder tile.
                entries = list;
            } catch (Exception e) {
                logger.info("onDataSetChanged() : An error occurred.  " + e.getMessage());
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        }

        private Cursor queryCards() {
            Cursor c = null;
            String where;
            String[] selectionArgs;
            try {
                String sortOrder = CardSortPreference.getInstance(context).getSortOrderClause();
                // Skip cards whose sync status is 3
                final String[] projection = CardItem.PROJECTION;
                // The excluded status is passed as an argument. With two selected ids the clause
                // becomes "card_sync_status != ? AND server_id IN ( ?, ? )" with args ["3", id1,
                // id2].
                StringBuilder whereBuffer = new StringBuilder("card_sync_status != ? ");

                List<String> whereArgs = new ArrayList<>();
                whereArgs.add("3");

                // Get the cards selected for this widget
                Set<String> syncedCards = WidgetStackConfigurationActivity.getSavedCardList(context,
                    widgetId);

                // Restrict the query to the selected cards, if any
                if (syncedCards != null && syncedCards.size() > 0) {
                    int i = 0;
                    whereBuffer.append(" AND ")
                        .append("server_id")
                        .append(" IN ( ");
                    for (String serverId : syncedCards) {
                        if (i > 0) {
                            whereBuffer.append(", ");
                        }
                        whereBuffer.append("?");
                        whereArgs.add(serverId);
                        i++;
                    }
                    whereBuffer.append(" ) ");
                }
                where = whereBuffer.toString();
                selectionArgs = whereArgs.toArray(new String[whereArgs.size()]);

                c = context.getContentResolver().query(
                    BeepNGoProviderContract.CardRetailerView.CONTENT_URI,
                    projection,
                    where,
                    selectionArgs,
                    sortOrder);
            } catch (Exception e) {
                logger.info("An error occurred. {}", e.getMessage());
                throw new RuntimeException(e);
            }
            return c;
        }

        /**
         * These values match the launch_action cases in WidgetProviderGrid.onReceive. 0 opens
         * CardShortcutAuthActivity, 2 opens MainActivity on the cards screen, and any other value
         * opens the card in card_id.
         */
        private static final int OP_ADD_CARD = 0;
        private static final int OP_START_CARD = 1;
        private static final int OP_START_BEEPNGO = 2;

        @Override
        public RemoteViews getViewAt(int position) {
            String name = null;
            Bundle bundle = new Bundle();
            // Create a fill-in intent so the widget provider responsible for
            // the pending intent for the collection can create a unique
            // pending intent on an item specific basis.
            Intent fillInIntent = new Intent();
            RemoteViews rv = null;
            try {
                rv = new RemoteViews(context.getPackageName(), R.layout.widget_item_stack);
                Bitmap bmp = null;
                int defaultImg;
                if (entries.size() == 0) {
                    if (needsSignIn()) {
                        // The drawable must be a BitmapDrawable. Otherwise the cast throws, the
                        // error is logged, and the views are returned without an image.
                        bmp = ((BitmapDrawable)context.getResources()
                            .getDrawable(R.drawable.widget_sign_in)).getBitmap();
                        // The sign-in tile sends OP_ADD_CARD, which opens
                        // CardShortcutAuthActivity; the add-card tile sends OP_START_BEEPNGO.
                        bundle.putInt("op", OP_ADD_CARD);
                        fillInIntent.setAction("launch_action");
                        fillInIntent.putExtras(bundle);
                        defaultImg = R.drawable.widget_sign_in;
                    } else {
                        fillInIntent.setAction("launch_action");
                        bundle.putInt("op", OP_START_BEEPNGO);
                        fillInIntent.putExtras(bundle);
                        defaultImg = R.drawable.widget_add_card;
                    }
                } else { // Otherwise display the card entry
                    // entries may have been replaced by a shorter list after getCount was read.
                    // The loading view returned here has no click intent.
                    if (position >= entries.size()) {
                        // Double check that we are not out of bounds
                        return getLoadingView();
                    }

                    CardItem item;
                    String imageUrl;
                    item = entries.get(position);
                    logger.info("Getting image for card name " + item.getCardName());
                    defaultImg = CardUtils.defaultCardImage(item.getCardType());
                    imageUrl = item.getImageUrl();
                    bundle.putString("card_id", item.getCardId());
                    bundle.putString("shortcut_name", item.getCardName());
                    bundle.putInt("op", OP_START_CARD);
                    bundle.putInt("stack_position", position);
                    fillInIntent.setAction("launch_action");
                    fillInIntent.putExtras(bundle);
                    if (StringUtils.isNotBlank(imageUrl)) {
                        // Load the image on the main thread into the target
                        final String url = imageUrl;
                        // getViewAt runs off the main thread. The load is posted to the main
                        // looper while this thread blocks for up to 5000 ms. On timeout bmp is
                        // null and the card name is shown instead.
                        final WidgetBitmapTarget target = new WidgetBitmapTarget(context, widgetId, R.id.stack_view);
                        handler.post(new Runnable() {
                            @Override public void run() {
                                ImageLoader.getInstance(context).getPicasso()
                                    .load(url)
                .resize(512, 0)
                .into(target);
                            }
                        });
                        // Wait up to 5 seconds for the bitmap
                        bmp = target.waitForBitmap(5 * 1000);
                        if (null == bmp) {
                            logger.debug("Unable to load bmp for card: " + item.getCardName()
                                + " appWidgetId:" + widgetId);
                            name = item.getCardName();
                        } else {
                            // A custom front image hides the title; the name is only shown when
                            // there is no such image.
                            name = item.hasCustomFrontImage() ? null : item.getCardName();
                        }
                    } else {
                        name = item.getCardName();
                    }
                }
                // Display bitmap if it exists, or fall back to
                // the provided drawable id
                if (bmp != null) {
                    rv.setImageViewBitmap(R.id.image_card_front, bmp);
                } else if (defaultImg != -1) {
                    rv.setImageViewResource(R.id.image_card_front, defaultImg);
                }
                if (name != null) {
                    rv.setViewVisibility(R.id.widget_card_title, View.VISIBLE);
                    rv.setTextViewText(R.id.widget_card_title, name);
                } else {
                    rv.setViewVisibility(R.id.widget_card_title, View.GONE);
                }
            } catch (Exception e) {
                logger.info("getViewAt() : An error occurred. " + e.getMessage());
            }
            // Return the remote views object.
            rv.setOnClickFillInIntent(R.id.image_card_front, fillInIntent);
            return rv;
        }

        /**
         * Same rule as WidgetProviderShortcut.needsSignIn.
         */
        private boolean needsSignIn() {
            final UserManager userManager = UserManager.getInstance(context);
            return (userManager.hasEverRegistered() && !userManager.isRegistered())
                || !LoginPrefs.getInstance(context).getHasSeenSignInScreen();
        }

        @Override
        public RemoteViews getLoadingView() {
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_item_stack);
            rv.setImageViewResource(R.id.image_card_front, R.drawable.widget_default);
            rv.setViewVisibility(R.id.widget_card_title, View.GONE);
            return rv;
        }
    }
}
