/*
 * Configuration screen for the stack widget. It pre-checks the cards from the set saved for this
 * widget. On confirm it saves that set, or deletes it if the selection is empty, then refreshes
 * the widgets and returns the widget id with RESULT_OK. Static helpers read or clear the saved set
 * by widget id.
 */
package com.brabera.beepngo.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.brabera.beepngo.utils.flurry.FlurryHelper;

import java.util.Set;

public class WidgetStackConfigurationActivity extends WidgetConfigurationActivity {
  private static final org.slf4j.Logger logger =
      org.slf4j.LoggerFactory.getLogger(WidgetStackConfigurationActivity.class);

  @Override
  public WidgetType getWidgetType() {
    return WidgetType.TYPE_STACK;
  }

  @Override
  public String getWidgetTag() {
    return  "stack";
  }

  @Override
  protected void loadSelection() {
    Set<String> selectedCards = getSavedCardList(this, appWidgetId);
    // Marks the previously saved cards as checked in the list before the user edits the selection.
    cardsAdapter.setCheckedCards(selectedCards);
  }

  @Override
  protected void onCardSelected(String id, String cardName, String cardImageUrl, boolean hasCustomImage) {
    // do nothing
  }

  @Override
  protected void onSelectionConfirmed(Set<String> cardIds) {
    // A null or empty selection deletes the key instead of saving an empty set.
    if(cardIds == null || cardIds.size() == 0) {
      // clear saved card list if it's empty
      removeSavedValue(this, appWidgetId, "stack", "CARD_LIST");
    } else {
      saveStringSet("CARD_LIST", cardIds);
    }

    // Refreshes the widgets so the new selection shows.
    WidgetProvider.refreshWidgets(this);

    FlurryHelper.getInstance(this).logEventWithPairs("shortcut_create",
        "type", "widget_stack");

    // Return RESULT_OK and the widget Id to the main ui of the Configuration Activity.
    final Intent resultVal = new Intent();
    // Returning RESULT_OK with the widget id confirms setup to the host.
    resultVal.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    setResult(RESULT_OK, resultVal);
    finish();
  }

  // stack type related methods

  public static Set<String> getSavedCardList(Context context, int appWidgetId) {
    // "stack" matches getWidgetTag(), and "CARD_LIST" matches the key written in onSelectionConfirmed.
    return getSavedStringSet(context, appWidgetId, "stack", "CARD_LIST");
  }

  /**
   * Deletes the saved set and also logs a shortcut_delete event for the stack widget.
   */
  public static void clearSavedCardList(Context context, int appWidgetId) {
    removeSavedValue(context, appWidgetId, "stack", "CARD_LIST");
    FlurryHelper.getInstance(context).logEventWithPairs("shortcut_delete",
        "type", "widget_stack");
  }
}
