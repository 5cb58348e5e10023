/*
 * Drives a stack widget from setup to opening a card under Robolectric. A widget is created for
 * WidgetProvider and configured through WidgetStackConfigurationActivity. Its items are then
 * fetched, as a launcher would, by binding WidgetService and asking the returned remote-views
 * factory. A click on an item is followed as a broadcast to WidgetProvider, which starts
 * CardShortcutAuthActivity, which then starts CardShowAtCheckoutActivity for that card. Cards and
 * sign-in come from StandInBackend and helpers of CardShowAtCheckoutActivityTest, and awaitCards
 * is shared with the shortcut configuration tests.
 */
package com.brabera.beepngo.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;
import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.cards.CardShortcutAuthActivity;
import com.brabera.beepngo.showatcheckout.CardShowAtCheckoutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

import static com.brabera.beepngo.showatcheckout.CardShowAtCheckoutActivityTest.SINGLETONS;
import static com.brabera.beepngo.showatcheckout.CardShowAtCheckoutActivityTest.insertCard;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

    private Application app;

    @Before
    public void setUp() {
        // Clears the singletons named in SINGLETONS so cards and sign-in from an earlier test
        // don't carry over.
        StandInBackend.resetSingletons(SINGLETONS);
        app = RuntimeEnvironment.getApplication();
    }

    /** Lets the configuration screen's cursor loader finish on its background thread. */
    static void awaitCards(WidgetConfigurationActivity activity) throws InterruptedException {
        // Polls at most 200 times at 20 ms, about four seconds, while itemCount is still negative;
        // on timeout it returns quietly and the caller's assertions fail instead.
        for (int i = 0; i < 200 && activity.itemCount < 0; i++) {
            Thread.sleep(20);
            // Idling the main looper runs whatever the loader posted back, which is what in the
            // end sets itemCount.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void configuredStackListsChosenCardsAndClickOpensCardThroughGate() throws Exception {
        StandInBackend.signInThroughFirstStart(app);
        insertCard(app, "s-1", "Alpha", "4006381333931", "EAN-13");
        insertCard(app, "s-2", "Beta", "96385074", "EAN-8");
        insertCard(app, "s-3", "Gamma", "036000291452", "UPC");

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Registers a widget with the stack layout and returns its id; the shadow keeps the
        // inflated view, which getViewFor reads back later.
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout_stack);

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityController<WidgetStackConfigurationActivity> controller =
                Robolectric.buildActivity(WidgetStackConfigurationActivity.class, configure).setup();
        WidgetStackConfigurationActivity config = controller.get();
        awaitCards(config);
        GridView grid = (GridView) config.findViewById(R.id.grid_view);
        for (int i = 0; i < grid.getCount(); i++) {
            // A fresh item view is built only to read its title and to pass to performItemClick.
            View item = grid.getAdapter().getView(i, null, grid);
            if ("Beta".equals(((TextView) item.findViewById(R.id.card_display_name_text_view)).getText().toString())) {
                // The later assertion expects Alpha and Gamma but not Beta, so clicking Beta
                // leaves it out of this widget's cards.
                grid.performItemClick(item, i, grid.getItemIdAtPosition(i));
            }
        }
        // Done must be handled and must end the screen with RESULT_OK before the widget's items
        // can be read.
        assertTrue(shadowOf(config).clickMenuItem(R.id.action_done));
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(config).getResultCode());

        // The widget host binds the service with the widget's id and asks its factory for the items.
        IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(Robolectric.setupService(WidgetService.class)
                .onBind(new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)));
        // The factory loads its items here, so getCount and getViewAt are read only after this
        // call.
        factory.onDataSetChanged();
        Set<String> titles = new HashSet<>();
        AdapterView<?> stack = (AdapterView<?>) widgets.getViewFor(widgetId).findViewById(R.id.stack_view);
        View alpha = null;
        for (int i = 0; i < factory.getCount(); i++) {
            // Inflates the item's RemoteViews under the stack view, the parent the host would use.
            View item = factory.getViewAt(i).apply(app, stack);
            String title = ((TextView) item.findViewById(R.id.widget_card_title)).getText().toString();
            titles.add(title);
            if (title.equals("Alpha")) {
                alpha = item;
            }
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("Alpha", "Gamma")), titles);

        // The host shows the item inside the collection view; a click there sends the template with the item's fill-in.
        ReflectionHelpers.callInstanceMethod(ViewGroup.class, stack, "addViewInLayout",
                ReflectionHelpers.ClassParameter.from(View.class, alpha),
                ReflectionHelpers.ClassParameter.from(int.class, -1),
                ReflectionHelpers.ClassParameter.from(ViewGroup.LayoutParams.class, new ViewGroup.LayoutParams(1, 1)));
        // The view was first placed inside the stack with addViewInLayout, because the click only
        // fires the collection's template with this item's fill-in when the item sits in that
        // collection view.
        alpha.findViewById(R.id.image_card_front).performClick();
        // The click broadcasts the template with the card's fill-in; the system hands it to the manifest receiver.
        java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent launch = sent.get(sent.size() - 1);
        assertEquals(WidgetProvider.class.getName(), launch.getComponent().getClassName());
        // Idling delivers the broadcast, and WidgetProvider then starts the gate activity.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent gate = shadowOf(app).getNextStartedActivity();
        assertEquals(CardShortcutAuthActivity.class.getName(), gate.getComponent().getClassName());
        // No PIN is set in this test, so setting up the gate starts the checkout screen at once.
        Robolectric.buildActivity(CardShortcutAuthActivity.class, gate).setup();
        Intent checkout = shadowOf(app).getNextStartedActivity();
        assertEquals(CardShowAtCheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        TextView title = (TextView) Robolectric.buildActivity(CardShowAtCheckoutActivity.class, checkout).setup().get()
                .findViewById(R.id.title);
        // The checkout screen shows Alpha, the card whose item was clicked.
        assertEquals("Alpha", title.getText().toString());
    }
}
