/*
 * Runs a home-screen widget that shows cards in a grid. onUpdate, update broadcasts from
 * requestUpdate and size changes all reach addWidget. addWidget picks a layout from the widget's
 * minimum size, binds the grid to WidgetServiceGrid through a per-widget service intent, and wires
 * the launcher icon, the settings button and an item-click template that broadcasts
 * "launch_action" back to this provider. onReceive turns those item clicks into activity launches
 * chosen by the "op" extra. refreshWidgets only makes existing grids reload their items.
 */
package com.brabera.beepngo.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.brabera.beepngo.R;
import com.brabera.beepngo.cards.CardShortcutAuthActivity;
import com.brabera.beepngo.main.MainActivity;
import com.brabera.beepngo.utils.CommonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WidgetProviderGrid extends AppWidgetProvider {

    private static final Logger logger =
        LoggerFactory.getLogger(WidgetProviderGrid.class);

    /**
     * Runs the default handling first, then removes the saved selection of each deleted widget id
     * so nothing stays stored for it.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int widgetId : appWidgetIds) {
            logger.debug("onDeleted: widget:{}", widgetId);
            WidgetGridConfigurationActivity.deleteSelection(context, widgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            logger.debug("onReceive: {}", CommonUtils.describeIntent(intent));
            // Item clicks arrive through the template PendingIntent from addWidget, with the
            // clicked item's fill-in extras merged in; a broadcast with no action throws here and
            // is caught, so super.onReceive still runs.
            if (intent.getAction().equals("launch_action")) {
                Bundle bundle = intent.getExtras();
                // The template carries only the widget id, so "op" comes from the item's fill-in
                // extras; when it is absent, getInt returns 0.
                switch (bundle.getInt("op")) {
                    case 0:
                        Intent startBeepNGo = new Intent(context, CardShortcutAuthActivity.class);
                        startBeepNGo.setAction(intent.getAction());
                        // NEW_TASK is needed to start an activity from a receiver context;
                        // CLEAR_TASK replaces any existing task of the activity, and
                        // EXCLUDE_FROM_RECENTS keeps it out of recents.
                        startBeepNGo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(startBeepNGo);
                        break;
                    // Opens the main screen on its cards view with showFabMenuExtra set.
                    case 2:
                        Intent beepNgoCards = new Intent(context, MainActivity.class);
                        beepNgoCards.putExtra(MainActivity.launchActionExtra,
                            MainActivity.LaunchAction.CARDS.name());
                        beepNgoCards.putExtra(MainActivity.showFabMenuExtra, true);
                        beepNgoCards.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(beepNgoCards);
                        break;
                    // Every other op value, including 1, opens one card; when the extras hold no
                    // card_id, nothing starts and the click is dropped.
                    default:
                        Intent startCard = new Intent(context, CardShortcutAuthActivity.class);
                        if (bundle.getString("card_id") != null) {
                            startCard.putExtra("card_id", bundle.getString("card_id"));
                            startCard.putExtra("shortcut_name", bundle.getString("shortcut_name"));
                            startCard.putExtra(
                                "shortcut_type",
                                "widget_grid");
                            startCard.putExtra(
                                "card_not_available_message",
                                context.getResources().getString(R.string.card_not_available));
                            startCard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(startCard);
                        }
                }
            }
        } catch (Exception e) {
            logger.error("An error occurred {}", e.getMessage());
        }
        // Runs after the custom handling, even when that failed, so update, delete and options
        // broadcasts still reach onUpdate, onDeleted and onAppWidgetOptionsChanged.
        super.onReceive(context, intent);
    }

    /**
     * The try wraps the whole loop, so an exception on one id skips the ids after it and is only
     * logged.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        try {
            for (int appWidgetId : appWidgetIds) {
                addWidget(context, appWidgetManager, appWidgetId);
            }
        } catch (Exception e) {
            logger.error("onUpdate() : An error occurred. {}", e.getMessage());
        }
    }

    /**
     * Builds the full RemoteViews for one widget and sends it, then asks the grid to reload its
     * items so the service reads fresh data.
     */
    private void addWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int numColumns = columnsForWidth(minWidth);
        // Rows use the same cell formula as columns, applied to the minimum height.
        int numRows = columnsForWidth(minHeight);

        logger.debug("addWidget: id:{}, minW:{}, cols:{}, minH:{}, rows:{}",
            appWidgetId, minWidth, numColumns, minHeight, numRows);

        Intent intent = new Intent(context, WidgetServiceGrid.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // When intents are compared, the extras are ignored, so we need to embed the extras
        // into the data so that the extras will not be ignored.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        // These extras are added after setData, so the data URI encodes only the widget id, and
        // the size travels as plain extras.
        intent.putExtra("numColumns", numColumns);
        intent.putExtra("numRows", numRows);

        // Two or fewer columns pick the one-column layout, exactly three the two-column layout,
        // and four or more the three-column layout; a minimum width of 250 gives 3 columns and so
        // the two-column layout.
        final int cardLayoutId = (numColumns <= 2
            ? R.layout.widget_layout_grid_1col
            : (numColumns == 3 ? R.layout.widget_layout_grid_2col : R.layout.widget_layout_grid_3col));
        RemoteViews rv = new RemoteViews(context.getPackageName(), cardLayoutId);
        rv.setRemoteAdapter(R.id.grid_view, intent);
        rv.setEmptyView(R.id.grid_view, R.id.empty_view);

        // Here we setup the intent which points to the main activity.
        Intent launchMain = new Intent(context, MainActivity.class);
        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, launchMain,
            PendingIntent.FLAG_UPDATE_CURRENT);

        rv.setOnClickPendingIntent(R.id.app_launcher_icon_view, mainPendingIntent);

        // Launch the configuration activity
        Intent configIntent = new Intent(context, WidgetGridConfigurationActivity.class);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget id as request code keeps one PendingIntent per widget; extras don't make
        // intents distinct, so a shared code with FLAG_UPDATE_CURRENT would give every widget's
        // button the last widget's EXTRA_APPWIDGET_ID.
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, appWidgetId, configIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.widget_settings, configPendingIntent);

        // The empty view is displayed when the collection has no items. It should be a sibling
        // of the collection view.

        // Here we setup the a pending intent template. Individuals items of a collection
        // cannot setup their own pending intents, instead, the collection as a whole can
        // setup a pending intent template, and the individual items can set a fillInIntent
        // to create unique behavior on an item to item basis.
        Intent templateIntent = new Intent(context, WidgetProviderGrid.class);
        templateIntent.setAction("launch_action");
        templateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
            appWidgetId);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        // The per-widget request code keeps each widget's template apart, so a click broadcast
        // carries the EXTRA_APPWIDGET_ID of the tapped widget.
        final PendingIntent toastPendingIntent = PendingIntent.getBroadcast(context,
            appWidgetId, templateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setPendingIntentTemplate(R.id.grid_view, toastPendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, rv);
        // Notify any change in data.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.grid_view);
    }

    /**
     * Only triggers onDataSetChanged in each grid's factory; layouts, sizes and click wiring stay
     * as they were, and failures are logged at debug level.
     */
    public static void refreshWidgets(Context context) {
        try {
            //Update all widgets at once.
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            ComponentName widget = new ComponentName(context, WidgetProviderGrid.class);
            int[] widgetIds = manager.getAppWidgetIds(widget);
            manager.notifyAppWidgetViewDataChanged(widgetIds, R.id.grid_view);
        } catch (Exception e) {
            logger.debug("updateWidget() : An error occurred : {}", e.getMessage());
        }
    }

    /**
     * Forces a full rebuild: the broadcast goes through onReceive to super.onReceive, which calls
     * onUpdate and so addWidget. Nothing is sent when no widgets exist.
     */
    public static void requestUpdate(Context context) {
        try {
            //Update all widgets at once.
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            ComponentName widget = new ComponentName(context, WidgetProviderGrid.class);
            int[] widgetIds = manager.getAppWidgetIds(widget);
            if (widgetIds != null && widgetIds.length > 0) {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.setComponent(widget);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            logger.debug("updateWidget() : An error occurred : {}", e.getMessage());
        }
    }

    /**
     * Rebuilds the widget when its options, such as its size, change.
     *
     * @param context          Application Context
     * @param appWidgetManager Widget Manager
     * @param appWidgetId      Widget that was updated
     * @param newOptions       Options that were modified
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
        int appWidgetId, Bundle newOptions) {
        // Unlike onUpdate there is no try here, so exceptions propagate; the size is read back
        // from the manager, not from newOptions.
        addWidget(context, appWidgetManager, appWidgetId);
    }

    // returns the number of grid cells for a given widget size.
    private static int columnsForWidth(int pixels) {
        // Returns one less than the smallest count c, starting at 2, for which c*70-30 is not
        // below the input, so the result is at least 1. For 250, 110 and 180 are below it and 250
        // is not, so c stops at 4 and 3 is returned; any input up to 110 gives 1.
        int cellSize = 70;
        int padding = 30;
        int columns = 2;
        while (columns * cellSize - padding < pixels) {
            ++columns;
        }
        columns--;
        return columns;
    }
}
