package com.brabera.beepngo.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.activities.PasscodeActivity;
import com.brabera.beepngo.cards.CardShortcutAuthActivity;
import com.brabera.beepngo.showatcheckout.CardShowAtCheckoutActivity;
import com.brabera.beepngo.showatcheckout.CardShowAtCheckoutActivityTest;
import com.brabera.beepngo.user.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WidgetShortcutConfigurationActivityTest {

    @Test
    public void shortcutToCardWithPinSetAsksForPinFirst() throws Exception {
        StandInBackend.resetSingletons(CardShowAtCheckoutActivityTest.SINGLETONS);
        Application app = RuntimeEnvironment.getApplication();
        StandInBackend.signInThroughFirstStart(app);
        CardShowAtCheckoutActivityTest.insertCard(app, "s-9", "Pharmacy", "4006381333931", "EAN-13");

        ActivityController<WidgetShortcutConfigurationActivity> controller = Robolectric.buildActivity(
                WidgetShortcutConfigurationActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup();
        WidgetShortcutConfigurationActivity config = controller.get();
        WidgetProviderTest.awaitCards(config);
        GridView grid = (GridView) config.findViewById(R.id.grid_view);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getItemIdAtPosition(0));
        for (int i = 0; i < 200 && !config.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        Intent shortcut = shadowOf(config).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(CardShortcutAuthActivity.class.getName(), shortcut.getComponent().getClassName());

        UserManager.getInstance(app).setPin("1234");
        CardShortcutAuthActivity gate = Robolectric.buildActivity(CardShortcutAuthActivity.class, shortcut).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(gate).getNextStartedActivityForResult();
        assertEquals(PasscodeActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals("com.brabera.beepngo.ACTION_UNLOCK_PIN", asked.intent.getAction());
        // The passcode screen is all it started: the card waits for the PIN.
        assertEquals(asked.intent, shadowOf(gate).getNextStartedActivity());
        assertNull(shadowOf(gate).getNextStartedActivity());

        shadowOf(gate).receiveResult(asked.intent, 201, null);
        assertEquals(CardShowAtCheckoutActivity.class.getName(),
                shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
    }
}
