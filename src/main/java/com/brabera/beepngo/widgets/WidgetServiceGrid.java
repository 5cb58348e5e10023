/*
 * Supplies the cells of a grid app widget. onDataSetChanged loads the cards selected for this
 * widget, leaving out those whose card_sync_status is "3", and getViewAt builds one RemoteViews
 * per card. For each card, getViewAt starts a Picasso load on the main thread and blocks up to
 * five seconds for the image. When there are no cards, a single cell asks the user to sign in or
 * to add a card, and the column count from the intent sets the image size.
 */
package com.brabera.beepngo.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class WidgetServiceGrid extends RemoteViewsService {
  private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(WidgetServiceGrid.class);

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    // The factory gets the application context, so it holds no reference to the service itself.
    return new GridRemoteViewsFactory(this.getApplicationContext(), intent);
  }

  class GridRemoteViewsFactory implements RemoteViewsFactory {
    private Context context;
    /**
     * The list is replaced as a whole on each refresh and never changed in place, so getViewAt and
     * getItemId see either the old list or the new one.
     */
    private List<CardItem> items = new ArrayList<CardItem>();

    /**
     * Every card bitmap is scaled to this pixel size before it is sent; the constructor picks the
     * size from the column count.
     */
    private int imageWidth;
    private int imageHeight;
    private int numColumns;
    private int appWidgetId;
    /**
     * Main-thread handler used to start Picasso loads, because Picasso's into() must be called on
     * the main thread while getViewAt blocks its own thread waiting.
     */
    private Handler handler;

    public GridRemoteViewsFactory(Context ctx, Intent intent) {
      context = ctx;
      appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
          AppWidgetManager.INVALID_APPWIDGET_ID);
      // Without these extras the grid assumes 2 columns and 1 row.
      numColumns = intent.getIntExtra("numColumns", 2);
      int numRows = intent.getIntExtra("numRows", 1);
      logger.debug("GridRemoteViewsFactory: cols:{}, rows:{}", appWidgetId, numColumns, numRows);

      // Two columns or fewer use the 2-column size and exactly 3 use the 3-column size; anything
      // larger uses the 4-column size, so numColumns 5 gets the 4-column dimensions.
      if (numColumns <= 2) {
        imageWidth = ctx.getResources().getDimensionPixelSize(R.dimen.widget_2cols_image_width);
        imageHeight = ctx.getResources().getDimensionPixelSize(R.dimen.widget_2cols_image_height);
      } else if (numColumns == 3) {
        imageWidth = ctx.getResources().getDimensionPixelSize(R.dimen.widget_3cols_image_width);
        imageHeight = ctx.getResources().getDimensionPixelSize(R.dimen.widget_3cols_image_height);
      } else {
        imageWidth = ctx.getResources().getDimensionPixelSize(R.dimen.widget_4cols_image_width);
        imageHeight = ctx.getResources().getDimensionPixelSize(R.dimen.widget_4cols_image_height);
      }

      handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onCreate() {

    }

    @Override
    public int getViewTypeCount() {
      return 3;
    }

    @Override
    public boolean hasStableIds() {
      // Stable ids come from getItemId: card row ids, or fixed negative ids for the empty-state
      // cells.
      return true;
    }

    @Override
    public void onDestroy() {
      // Only called when the last AppWidget pointing at the service is deleted.
      items = new ArrayList<CardItem>();
      // Drops any Picasso load requests still queued on the main thread.
      handler.removeCallbacksAndMessages(null);
    }

    @Override
    public int getCount() {
      // Returns 1 for an empty list so the single sign-in or add-card cell is shown.
      return Math.max(items.size(), 1);
    }

    @Override
    public void onDataSetChanged() {
      // Clears the caller's identity so the content provider query runs as this app, not as the
      // process that asked for the refresh; the finally block restores it even after an error.
      long callingId = Binder.clearCallingIdentity();
      try {
        // get all cards from the app database
        List<CardItem> itemList = new ArrayList<CardItem>();
        Cursor cardsCursor = queryCards();
        if(cardsCursor != null) {
          if (cardsCursor.moveToFirst()) {
            do {
              final CardItem card = new CardItem(cardsCursor);
              itemList.add(card);
            } while (cardsCursor.moveToNext());
          }
          cardsCursor.close();
        } else {
          logger.info("onDataSetChanged() : NULL cursor");
        }
        // Reached only when the query succeeds; on an exception the previous list stays in place.
        items = itemList;
      } catch (Exception ex) {
        logger.info("onDataSetChanged() : An error occurred. {}", ex.getMessage());
      } finally {
        Binder.restoreCallingIdentity(callingId);
      }
    }

    /**
     * Throws if building the query or the query itself throws.
     */
    private Cursor queryCards() {
      Cursor cardsCursor = null;
      try {
        final String sortOrder = CardSortPreference.getInstance(context).getSortOrderClause();

        final String[] cardProjection = CardItem.PROJECTION;
        final String cardFilter;

        // The selection is built with ? placeholders, so card ids go in as arguments and are never
        // written into the SQL text.
        StringBuilder cardFilterBuilder = new StringBuilder();
        cardFilterBuilder.append("card_sync_status")
            .append(" != ? ");

        List<String> cardFilterArgs = new ArrayList<String>();
        // This argument belongs to the card_sync_status placeholder, so it must stay first in the
        // list.
        cardFilterArgs.add("3");

        Set<String> widgetCardIdSet = WidgetGridConfigurationActivity.getSelectedCards(context, appWidgetId);

        // A null or empty set adds no id filter, so every card that passes the status test is
        // shown.
        if(widgetCardIdSet != null && widgetCardIdSet.size() > 0) {
          cardFilterBuilder.append(" AND ").append("server_id").append(" IN ( ");

          int i = 0;
          // Writes one ? per id, separated by commas, and adds the ids to the arguments in the
          // same order. For ids {a, b} the selection becomes "card_sync_status != ?  AND server_id
          // IN ( ?, ? ) " and the arguments are ["3", "a", "b"].
          for (String cardId : widgetCardIdSet) {
            if (i > 0) {
              cardFilterBuilder.append(", ");
            }
            cardFilterBuilder.append("?");
            cardFilterArgs.add(cardId);
            i++;
          }
          cardFilterBuilder.append(" ) ");
        }

        cardFilter = cardFilterBuilder.toString();
        final String[] cardFilterArgsStr = cardFilterArgs.toArray(new String[cardFilterArgs.size()]);

        cardsCursor = context.getContentResolver().query(
            BeepNGoProviderContract.CardRetailerView.CONTENT_URI,
            cardProjection,
            cardFilter,
            cardFilterArgsStr,
            sortOrder);

      } catch (Exception ex) {
        logger.info("An error occurred. {}", ex.getMessage());
        // The exception is wrapped and thrown again; onDataSetChanged catches it and keeps the old
        // list.
        throw new RuntimeException(ex);
      }
      return cardsCursor;
    }


    @Override
    public RemoteViews getViewAt(int position) {
      RemoteViews rv = null;
      final Bundle extras = new Bundle();
      Bitmap bitmap = null;
      String titleText = null;
      int defaultCardImage = 0;
      final Intent fillInIntent = new Intent();
      try {
        rv = new RemoteViews(context.getPackageName(), getItemLayoutId());
        // With no cards, the single cell shows either the sign-in image or the add-card image.
        if (items.size() == 0) {
          if (shouldShowSignIn()) {
            defaultCardImage = R.drawable.widget_grid_sign_in;
            bitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.widget_grid_sign_in)).getBitmap();
            // The op extra tells apart the three kinds of click set up here: 0 for the sign-in
            // cell, 2 for the add-card cell and 1 for a card.
            extras.putInt("op", 0);

            fillInIntent.setAction("launch_action");
            fillInIntent.putExtras(extras);
          } else {
            fillInIntent.setAction("launch_action");

            extras.putInt("op", 2);
            fillInIntent.putExtras(extras);

            defaultCardImage = R.drawable.widget_grid_add_card;
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_grid_add_card);
          }

        } else if (position < items.size()) {
          final CardItem item = items.get(position);
          logger.info("Getting image for card displayName {}", item.getCardName());

          defaultCardImage = CardUtils.defaultCardImage(item.getCardType());

          extras.putString("card_id", item.getCardId());
          extras.putString("shortcut_name", item.getCardName());
          extras.putInt("op", 1);
          // The card's position in the list goes with its id and name in the click intent.
          extras.putInt("stack_position", position);

          fillInIntent.setAction("launch_action");
          fillInIntent.putExtras(extras);

          final String imageUrl = item.getImageUrl();
          // A null or blank URL skips loading entirely, and the cell shows the card name over the
          // default image.
          if (org.apache.commons.lang3.StringUtils.isNotBlank(imageUrl)) {
            final WidgetBitmapTarget target = new WidgetBitmapTarget(context,
                appWidgetId, R.id.grid_view);
            handler.post(new Runnable() {
              @Override
              public void run() {
                ImageLoader il = ImageLoader.getInstance(context);
                il.getPicasso().load(imageUrl).resize(512, 0).into(target);
              }
            });

            // Blocks this thread for at most 5000 ms; a bitmap that arrives later triggers a data
            // refresh through the target.
            bitmap = target.waitForBitmap(5000);
            // The title is shown when no bitmap was loaded, or when one was loaded but the card
            // has no custom front image.
            if (bitmap == null) {
              logger.info("Unable to load bmp for card: {} appWidgetId:{}", item.getCardName(), appWidgetId);
              titleText = item.getCardName();
            } else if (!item.hasCustomFrontImage()) {
              titleText = item.getCardName();
            }
          } else {
            titleText = item.getCardName();
          }
        } else {
          // if item is out of range, send loading
          return getLoadingView();
        }

      // set card front
      if(bitmap != null) {
        // Every bitmap is stretched to this column count's fixed size; the false argument turns
        // off filtering.
        rv.setImageViewBitmap(R.id.image_card_front, Bitmap.createScaledBitmap(bitmap, imageWidth,
            imageHeight, false));
      } else {
        // Used only when no bitmap was loaded; defaultCardImage then comes from the card type.
        rv.setImageViewResource(R.id.image_card_front, defaultCardImage);
      }

      // set the title text if necessary
      if(titleText != null) {
        rv.setViewVisibility(R.id.widget_card_title, View.VISIBLE);
        rv.setTextViewText(R.id.widget_card_title, titleText);
      } else {
        rv.setViewVisibility(R.id.widget_card_title, View.GONE);
      }

      rv.setOnClickFillInIntent(R.id.image_card_front, fillInIntent);
    } catch (Exception ex) {
        // On any failure the error is logged and rv is returned as far as it was built; it is null
        // if the RemoteViews constructor itself threw.
        logger.info("getViewAt() : An error occurred. {}", ex.getMessage());
      }
      return rv;
    }

    private boolean shouldShowSignIn() {
      final UserManager mngr = UserManager.getInstance(context);
      // Sign-in is shown when the user registered before but has no auth token, or has never seen
      // the sign-in screen.
      return (mngr.hasEverRegistered() && !mngr.hasAuthToken()) ||
      (!LoginPrefs.getInstance(context).getHasSeenSignInScreen());

    }

    @Override
    public RemoteViews getLoadingView() {
      final RemoteViews rv = new RemoteViews(context.getPackageName(), getItemLayoutId());

      Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
          R.drawable.widget_grid_default);
      rv.setImageViewBitmap(R.id.image_card_front, Bitmap.createScaledBitmap(bitmap, imageWidth,
          imageHeight, false));
      rv.setViewVisibility(R.id.widget_card_title, View.GONE);
      return rv;
    }

    private int getItemLayoutId() {
      return R.layout.widget_item_grid;
    }

    @Override
    public long getItemId(int position) {
      long itemId;
      // Ids are card row ids, 0 for a position past the end, -2 for the sign-in cell and -1 for
      // the add-card cell; the negative ids keep the empty-state cells apart from real rows.
      if (items.size() > 0) {
        if (position < items.size()) {
          itemId = items.get(position).getRowId();
        } else {
          itemId = 0;
        }
      } else if (shouldShowSignIn()) {
        itemId = -2;
      } else {
        itemId = -1;
      }
      return itemId;
    }
  }
}
