/*
 * Tests the grid widget provider and its configuration and list service together. The first test
 * places two widgets and checks that the first one's settings button opens the configuration
 * screen for that widget's id. The second test signs in, adds two cards, leaves Beta out on the
 * configuration screen and saves. It then binds WidgetServiceGrid as the widget host would, checks
 * that only Alpha is built as a tile and clicks that tile. The broadcast the click sends is handed
 * to the grid provider, which must start the card gate activity with Alpha's server id.
 */
package com.brabera.beepngo.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;
import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.cards.CardShortcutAuthActivity;
import com.brabera.beepngo.showatcheckout.CardShowAtCheckoutActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderGridTest {

    @Test
    public void eachGridWidgetsSettingsButtonConfiguresThatWidget() {
        StandInBackend.resetSingletons(CardShowAtCheckoutActivityTest.SINGLETONS);
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Two widgets, so the check shows the extra carries the clicked widget's id and not just
        // any.
        int[] ids = widgets.createWidgets(WidgetProviderGrid.class, R.layout.widget_layout_grid_1col, 2);

        widgets.getViewFor(ids[0]).findViewById(R.id.widget_settings).performClick();

        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetGridConfigurationActivity.class.getName(), settings.getComponent().getClassName());
        // The -1 default would mean the id extra is missing.
        assertEquals(ids[0], settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void configuredGridShowsChosenCardsAndATileOpensItsCardThroughTheGate() throws Exception {
        StandInBackend.resetSingletons(CardShowAtCheckoutActivityTest.SINGLETONS);
        Application app = RuntimeEnvironment.getApplication();
        // Signs in through the app's first-start flow before cards are added, so the configuration
        // screen has a user.
        StandInBackend.signInThroughFirstStart(app);
        CardShowAtCheckoutActivityTest.insertCard(app, "g-1", "Alpha", "4006381333931", "EAN-13");
        CardShowAtCheckoutActivityTest.insertCard(app, "g-2", "Beta", "96385074", "EAN-8");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(WidgetProviderGrid.class, R.layout.widget_layout_grid_1col);

        WidgetGridConfigurationActivity config = Robolectric.buildActivity(WidgetGridConfigurationActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        // Waits until the configuration screen has loaded the cards into its grid.
        WidgetProviderTest.awaitCards(config);
        // Every card starts checked; tapping Beta leaves it out.
        GridView grid = (GridView) config.findViewById(R.id.grid_view);
        for (int i = 0; i < grid.getCount(); i++) {
            // A fresh item view is built for each position only to read its card name; the click
            // uses the position and item id.
            View item = grid.getAdapter().getView(i, null, grid);
            if ("Beta".equals(((TextView) item.findViewById(R.id.card_display_name_text_view)).getText().toString())) {
                grid.performItemClick(item, i, grid.getItemIdAtPosition(i));
            }
        }
        // Returns true only if the screen handled the done menu item, which saves the selection
        // for this widget.
        assertTrue(shadowOf(config).clickMenuItem(R.id.action_done));

        // The widget host binds the grid's service with the widget's id and shows the tiles it makes.
        IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(Robolectric.setupService(WidgetServiceGrid.class)
                .onBind(new Intent(app, WidgetServiceGrid.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)));
        // Loads the saved selection; the count is 1 because Beta was left out.
        factory.onDataSetChanged();
        assertEquals(1, factory.getCount());
        AdapterView<?> tiles = (AdapterView<?>) widgets.getViewFor(widgetId).findViewById(R.id.grid_view);
        // Inflates the first tile's RemoteViews inside the widget's grid so it can be clicked like
        // a hosted view.
        View tile = factory.getViewAt(0).apply(app, tiles);
        assertEquals("Alpha", ((TextView) tile.findViewById(R.id.widget_card_title)).getText().toString());

        // A fill-in click fires only when the tile sits inside the AdapterView holding the
        // template, and AdapterView refuses addView, so the protected addViewInLayout is called
        // reflectively.
        ReflectionHelpers.callInstanceMethod(ViewGroup.class, tiles, "addViewInLayout",
                ReflectionHelpers.ClassParameter.from(View.class, tile),
                ReflectionHelpers.ClassParameter.from(int.class, -1),
                ReflectionHelpers.ClassParameter.from(ViewGroup.LayoutParams.class, new ViewGroup.LayoutParams(1, 1)));
        tile.findViewById(R.id.image_card_front).performClick();
        // The system hands the template with the tile's fill-in to the grid provider alone.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the one the tile click just sent.
        new WidgetProviderGrid().onReceive(app, sent.get(sent.size() - 1));
        Intent gate = shadowOf(app).getNextStartedActivity();
        assertEquals(CardShortcutAuthActivity.class.getName(), gate.getComponent().getClassName());
        // The gate receives the tapped card's server id, g-1 for Alpha.
        assertEquals("g-1", gate.getStringExtra("card_id"));
    }
}
