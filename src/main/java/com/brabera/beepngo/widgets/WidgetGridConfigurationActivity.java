/*
 * Grid widget version of the card picker: TYPE_GRID puts it in multi-select mode, and the checked
 * card ids are saved under tag grid and key CARD_LIST for this widget id. On confirmation it
 * stores or clears the list, refreshes grid widgets, logs an analytics event and returns RESULT_OK
 * with the widget id. The static helpers let widget code read or delete the selection.
 */
package com.brabera.beepngo.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.brabera.beepngo.utils.flurry.FlurryHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Set;

public class WidgetGridConfigurationActivity extends WidgetConfigurationActivity {

    private static final Logger logger = LoggerFactory.getLogger(WidgetGridConfigurationActivity.class);

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.TYPE_GRID;
    }

    @Override
    public String getWidgetTag() {
        return "grid";
    }

    /*----------------------------------------------------------------------------------------------
     *  WIDGETCONFIGURATIONACTIVITY METHODS
     *--------------------------------------------------------------------------------------------*/
    @Override
    protected void onCardSelected(String serverId, String name, String uri, boolean hasCustomFrontImage) {
    }

    @Override
    protected void onSelectionConfirmed(Set<String> checkedCards) {
        // Null means every card was checked, so the key is removed instead of storing the full
        // list, and getSelectedCards then returns null.
        if (checkedCards == null || checkedCards.size() == 0) {
            removeSavedValue(this, appWidgetId, "grid", "CARD_LIST");
        } else {
            // saveStringSet builds its key from getWidgetTag(), "grid", so it matches the key
            // getSelectedCards reads.
            super.saveStringSet("CARD_LIST", checkedCards);
        }
        WidgetProviderGrid.refreshWidgets(this);
        FlurryHelper.getInstance(this).logEventWithPairs("shortcut_create", "type", "widget_grid");

        Intent resultIntent = new Intent();
        // Returning the widget id with RESULT_OK tells the host that configuration succeeded and
        // the widget may be placed.
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /*----------------------------------------------------------------------------------------------
     * CLASS METHODS
     *--------------------------------------------------------------------------------------------*/
    @Override
    protected void loadSelection() {
        Set<String> ids = getSelectedCards(this, appWidgetId);
        cardsAdapter.setCheckedCards(ids);
    }

    /**
     * Returns null when no list was saved, which includes the all-cards case.
     */
    public static Set<String> getSelectedCards(Context context, int appWidgetId) {
        return WidgetConfigurationActivity.getSavedStringSet(context, appWidgetId, "grid", "CARD_LIST");
    }

    public static void deleteSelection(Context context, int appWidgetId) {
        removeSavedValue(context, appWidgetId, "grid", "CARD_LIST");
        FlurryHelper.getInstance(context).logEventWithPairs("shortcut_delete", "type", "widget_grid");
    }

}
