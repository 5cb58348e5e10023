/*
 * Checks the single-card shortcut widget from placement to tap. A card is inserted with its
 * custom-image flag cleared, a shortcut widget is placed, and its configuration screen saves the
 * first card. An update is then sent straight to the provider with that widget's id. The redrawn
 * widget must show the card's name, and tapping it must start the card gate activity with the
 * card's server id.
 */
package com.brabera.beepngo.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.cards.CardShortcutAuthActivity;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.showatcheckout.CardShowAtCheckoutActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderShortcutTest {

    @Test
    public void placedWidgetShowsTheConfiguredCardAfterAnUpdateAndOpensItThroughTheGate() throws Exception {
        StandInBackend.resetSingletons(CardShowAtCheckoutActivityTest.SINGLETONS);
        Application app = RuntimeEnvironment.getApplication();
        StandInBackend.signInThroughFirstStart(app);
        CardShowAtCheckoutActivityTest.insertCard(app, "s-9", "Pharmacy", "4006381333931", "EAN-13");
        // A card added in the app carries its own flag; the schema's default marks a custom image.
        ContentValues plain = new ContentValues();
        plain.put("has_custom_front_image", 0);
        // Matches on server_id because insertCard's row id is not kept here.
        app.getContentResolver().update(BeepNGoProviderContract.CardTable.CONTENT_URI, plain, "server_id = ?", new String[] {"s-9"});
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Placing the widget gives the id the configuration intent carries.
        int widgetId = widgets.createWidget(WidgetProviderShortcut.class, R.layout.widget_layout_shortcut);

        WidgetShortcutConfigurationActivity config = Robolectric.buildActivity(WidgetShortcutConfigurationActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        // Waits until the configuration screen has loaded the cards into its grid.
        WidgetProviderTest.awaitCards(config);
        GridView grid = (GridView) config.findViewById(R.id.grid_view);
        // The first grid position is the only card inserted, Pharmacy.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getItemIdAtPosition(0));
        // Idling lets the screen finish saving the chosen card before the update is sent.
        shadowOf(Looper.getMainLooper()).idle();

        // After a restart the system sends the provider its update (to that provider alone; Robolectric's
        // sendBroadcast would hand an explicit broadcast to every provider): it redraws from the saved card.
        new WidgetProviderShortcut().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        // Runs main-thread work the update posted, so the widget view holds the redrawn layout.
        shadowOf(Looper.getMainLooper()).idle();
        View widget = widgets.getViewFor(widgetId);
        assertEquals("Pharmacy", ((TextView) widget.findViewById(R.id.widget_card_title)).getText().toString());
        // The whole widget is the click target; the click must start the gate activity.
        widget.performClick();
        Intent gate = shadowOf(app).getNextStartedActivity();
        assertEquals(CardShortcutAuthActivity.class.getName(), gate.getComponent().getClassName());
        // The gate receives the saved card's server id, s-9.
        assertEquals("s-9", gate.getStringExtra("card_id"));
    }
}
