/*
 * App widget provider for a stack of cards: onUpdate builds each widget's RemoteViews and wires
 * the stack to WidgetService, a click template back to this receiver, and launcher and settings
 * buttons. Taps on stack items arrive at onReceive as launch_action broadcasts, where an op extra
 * chooses between the shortcut auth screen, the main screen's card list with its floating menu, or
 * one specific card. onDeleted drops each removed widget's saved card list. The static
 * refreshWidgets and broadcastUpdate let other code reload item data or force a full rebuild of
 * every placed widget.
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

public class WidgetProvider extends AppWidgetProvider {

    private static final Logger logger = LoggerFactory.getLogger(WidgetProvider.class);

    @Override
    public void onDeleted(Context context, int[] appWidgetIDs) {
        super.onDeleted(context, appWidgetIDs);
        // Clears each deleted widget's saved card list so no preference entry outlives the widget.
        for (int appWidgetId : appWidgetIDs) {
            logger.debug("onDeleted: widget:{}", appWidgetId);
            WidgetStackConfigurationActivity.clearSavedCardList(context, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception, such as a null action or missing extras, is logged and swallowed, and
        // super.onReceive still runs so update and delete broadcasts reach onUpdate and onDeleted.
        try {
            logger.debug("onReceive: {}", CommonUtils.describeIntent(intent));
            if (intent.getAction().equals("launch_action")) {
                Bundle extras = intent.getExtras();
                // op 0 opens the auth screen and 2 opens the cards list. A missing op reads as 0,
                // and any other value opens one card when card_id is present.
                switch (extras.getInt("op")) {
                    case 0:
                        Intent appIntent = new Intent(context, CardShortcutAuthActivity.class);
                        appIntent.setAction(intent.getAction());
                        // NEW_TASK is needed to start an activity from a receiver context;
                        // CLEAR_TASK and EXCLUDE_FROM_RECENTS start it in a fresh task that is
                        // left out of the recents list.
                        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        context.startActivity(appIntent);
                        break;
                    case 2:
                        Intent appIntentAdd = new Intent(context, MainActivity.class);

                        appIntentAdd.putExtra(MainActivity.launchActionExtra, MainActivity.LaunchAction.CARDS.name());
                        appIntentAdd.putExtra(MainActivity.showFabMenuExtra, true);
                        appIntentAdd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        context.startActivity(appIntentAdd);
                        break;
                    default:
                        Intent shortcutIntent = new Intent(context, CardShortcutAuthActivity.class);

                        // Without card_id nothing is launched.
                        if (extras.getString("card_id") != null) {
                            shortcutIntent.putExtra("card_id", extras
                                    .getString("card_id"));
                            shortcutIntent.putExtra("shortcut_name",
                                    extras.getString("shortcut_name"));
                            shortcutIntent.putExtra("shortcut_type", "widget_stack");
                            shortcutIntent.putExtra("card_not_available_message",
                                    context.getResources().getString(R.string.card_not_available));
                            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                    Intent.FLAG_ACTIVITY_NO_ANIMATION |
                                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            context.startActivity(shortcutIntent);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            logger.error("An error occurred " + e.getMessage());
        }
        // Runs for every broadcast, launch_action ones included, after the custom handling.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for (int appWidgetId : appWidgetIds) {
            addWidget(context, appWidgetManager, appWidgetId);
        }
    }

    private void addWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            logger.debug("addWidget: {}", appWidgetId);
            Intent intent = new Intent(context, WidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Setting the intent's own URI as its data makes the intent distinct per widget id,
            // since extras alone do not make intents differ in filter matching; without it,
            // widgets could share one remote adapter.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_layout_stack);
            widget.setRemoteAdapter(R.id.stack_view, intent);
            widget.setEmptyView(R.id.stack_view, R.id.empty_view);

            // Stack items fill in this template, and the resulting broadcast comes back to this
            // provider with action launch_action.
            Intent launchIntent = new Intent(context, WidgetProvider.class);
            launchIntent.setAction("launch_action");
            launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            // Request code appWidgetId keeps a separate PendingIntent for each widget.
            widget.setPendingIntentTemplate(R.id.stack_view, PendingIntent.getBroadcast(context, appWidgetId, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT));

            Intent startMainApp = new Intent(context, MainActivity.class);
            // The launcher intent carries no widget id, so all widgets share request code 0 for
            // it.
            widget.setOnClickPendingIntent(R.id.app_launcher_icon_view, PendingIntent.getActivity(context, 0, startMainApp,
                    PendingIntent.FLAG_UPDATE_CURRENT));

            Intent startSettingsIntent = new Intent(context, WidgetStackConfigurationActivity.class);
            startSettingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // one request code per widget, so each settings button keeps its own widget id
            widget.setOnClickPendingIntent(R.id.widget_settings, PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    startSettingsIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT)
            );

            // updateAppWidget applies the layout, then notifyAppWidgetViewDataChanged asks the
            // remote adapter to reload the stack items.
            appWidgetManager.updateAppWidget(appWidgetId, widget);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.stack_view);
        } catch (Exception e) {
            logger.error("onUpdate() : An error occurred. " + e.getMessage());
        }
    }

    /**
     * Sends notify data changed to the widget.
     *
     * Safe to run even if user doesn't have a widget.
     */
    public static void refreshWidgets(Context context) {
        try {
            // Reloads only the stack item data of every placed widget; layouts and click intents
            // are left as they were.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
            int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.stack_view);
        } catch (Exception e) {
            logger.debug("updateWidget() : An error occurred : " + e.getMessage());
        }
    }

    /**
     * Asks the widget manager to update widget.
     *
     * Safe to run even if user doesn't have a widget.
     */
    public static void broadcastUpdate(Context context) {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
            int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            // With no placed widgets nothing is sent; otherwise an explicit
            // ACTION_APPWIDGET_UPDATE to this provider makes onUpdate rebuild every widget.
            if (widgetIds != null && widgetIds.length > 0) {
                Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                updateIntent.setComponent(thisWidget);
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
                context.sendBroadcast(updateIntent);
            }
        } catch (Exception e) {
            logger.error("updateWidget() : An error occurred : " + e.getMessage());
        }
    }
}
