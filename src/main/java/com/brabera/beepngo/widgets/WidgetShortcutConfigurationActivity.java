/*
 * Configuration screen for one-card launcher shortcuts and single-card widgets. Without an app
 * widget id it builds a shortcut intent and returns it. With a widget id it saves the chosen
 * card's id, URL, name and custom-image flag under the "card" tag, draws the widget and returns
 * the widget id. Static helpers read those values back by widget id, and clearSavedCardState
 * removes them.
 */
package com.brabera.beepngo.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.brabera.beepngo.utils.ShortcutHelper;
import com.brabera.beepngo.utils.flurry.FlurryHelper;

import java.util.Set;

public class WidgetShortcutConfigurationActivity extends WidgetConfigurationActivity {
  private static final org.slf4j.Logger logger =
      org.slf4j.LoggerFactory.getLogger(WidgetShortcutConfigurationActivity.class);


  @Override
  public WidgetType getWidgetType() {
    // A missing widget id means the screen was opened to create a shortcut rather than to set up a
    // widget.
    return (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) ?
        WidgetType.TYPE_SHORTCUT : WidgetType.TYPE_CARD;
  }

  @Override
  public String getWidgetTag() {
    return  "card";
  }

  @Override
  protected void loadSelection() {
    // do nothing
  }

  @Override
  protected void onSelectionConfirmed(Set<String> cardIds) {
    // do nothing
  }

  @Override
  protected void onCardSelected(String cardId, String cardName, String cardImageUrl,
      boolean hasCustomImage) {
    logger.debug("onCardSelected: {}, name:{}, img:{}, hasCustomImg:{}", cardId,
        cardName, cardImageUrl, hasCustomImage);

    if(appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      ShortcutHelper helper = new ShortcutHelper();
      // The activity finishes only when the shortcut intent arrives through this callback, not
      // when addShortcut returns.
      helper.addShortcut(this, cardId, cardName, cardImageUrl, new ShortcutHelper.ShortcutIntentListener() {
        @Override
        public void onShortcutIntentReady(Intent intent) {
          setResult(Activity.RESULT_OK, intent);
          finish();
        }
      });
    } else {
      // save the selected card for this widget
      final Context context = getApplicationContext();
      // These keys must match the ones read by the static getters and removed by
      // clearSavedCardState below.
      saveString("CARD_ID", cardId);
      saveString("CARD_URL", cardImageUrl);
      saveString("CARD_NAME", cardName);
      saveBoolean("HAS_CUSTOM_IMG", hasCustomImage);
      // Draws the widget straight away from the chosen card's values.
      WidgetProviderShortcut.updateWidget(context,
          AppWidgetManager.getInstance(context), appWidgetId, cardId,  cardName,  cardImageUrl, hasCustomImage);

      FlurryHelper.getInstance(this).logEventWithPairs("shortcut_create",
          "retailer_name", cardName,
          "type", "widget_1by1");

      // finish the activity with the created widget id
      Intent resultValue = new Intent();
      // Returning RESULT_OK with the widget id tells the host that setup finished, so the widget
      // is kept.
      resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      setResult(RESULT_OK, resultValue);
      finish();
    }
  }

  // shortcut type related methods

  public static String getSavedCardId(Context context, int appWidgetId) {
    // "card" is the same value getWidgetTag() returns. The two must stay equal for the saved values
    // to be found.
    return getSavedString(context, appWidgetId, "card", "CARD_ID");
  }

  public static String getSavedCardUrl(Context context, int appWidgetId) {
    return getSavedString(context, appWidgetId, "card", "CARD_URL");
  }

  public static String getSavedCardName(Context context, int appWidgetId) {
    return getSavedString(context, appWidgetId, "card", "CARD_NAME");
  }

  /**
   * Reads the flag saved as HAS_CUSTOM_IMG in onCardSelected, under the same "card" tag.
   */
  public static boolean hasSavedCustomImage(Context context, int appWidgetId) {
    return getSavedBoolean(context, appWidgetId, "card", "HAS_CUSTOM_IMG");
  }

  /**
   * Removes all four keys that onCardSelected writes, using the same "card" tag.
   */
  public static void clearSavedCardState(Context context, int appWidgetId) {
    removeSavedValue(context, appWidgetId, "card", "CARD_ID");
    removeSavedValue(context, appWidgetId, "card", "CARD_URL");
    removeSavedValue(context, appWidgetId, "card", "CARD_NAME");
    removeSavedValue(context, appWidgetId, "card", "HAS_CUSTOM_IMG");
  }

}
