package com.brabera.beepngo.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.showatcheckout.CardShowAtCheckoutActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderGridTest {

    @Test
    public void eachGridWidgetsSettingsButtonConfiguresThatWidget() {
        StandInBackend.resetSingletons(CardShowAtCheckoutActivityTest.SINGLETONS);
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int[] ids = widgets.createWidgets(WidgetProviderGrid.class, R.layout.widget_layout_grid_1col, 2);

        widgets.getViewFor(ids[0]).findViewById(R.id.widget_settings).performClick();

        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetGridConfigurationActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(ids[0], settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }
}
