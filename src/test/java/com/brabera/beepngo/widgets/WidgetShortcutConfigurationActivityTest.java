/*
 * Exercises WidgetShortcutConfigurationActivity, opened for ACTION_CREATE_SHORTCUT, which lists
 * the cards in a grid and hands the launcher a shortcut for the one picked. One test picks a card
 * with a key press, a mouse-wheel scroll and Enter, and checks the shortcut's name. The other
 * picks by tap and checks that the shortcut opens CardShortcutAuthActivity, which asks for the PIN
 * before showing the card. The helpers send raw key and mouse events through the activity and wait
 * for it to finish with its result.
 */
package com.brabera.beepngo.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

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

    /** Lets the screen make the shortcut (its icon loads in the background) and returns what it hands the launcher. */
    private static Intent awaitShortcut(WidgetShortcutConfigurationActivity config) throws InterruptedException {
        // Waits at most 200 rounds of 20 ms for the screen to finish, idling the main looper so
        // the icon work can post its result.
        for (int i = 0; i < 200 && !config.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the screen never set RESULT_OK this fails here, rather than later on a null intent.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        return shadowOf(config).getResultIntent();
    }

    /** Turns the mouse wheel over the view by the given notches (negative: down the list), as a mouse on the device does. */
    private static void wheel(Activity activity, View over, float notches) {
        // The pointer goes to the centre of the view in window coordinates, so the event lands on
        // the grid when the activity dispatches it.
        int[] at = new int[2];
        over.getLocationInWindow(at);
        MotionEvent.PointerProperties mouse = new MotionEvent.PointerProperties();
        mouse.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords pointer = new MotionEvent.PointerCoords();
        pointer.x = at[0] + over.getWidth() / 2f;
        pointer.y = at[1] + over.getHeight() / 2f;
        // The wheel amount goes on the vertical scroll axis; with -2 the grid moves two notches
        // down the list.
        pointer.setAxisValue(MotionEvent.AXIS_VSCROLL, notches);
        long now = SystemClock.uptimeMillis();
        // One pointer with no meta or button state; the mouse source marks it as pointer input,
        // which is what lets a list view act on ACTION_SCROLL.
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[]{mouse}, new MotionEvent.PointerCoords[]{pointer}, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_MOUSE, 0));
    }

    private static void press(Activity activity, int keyCode) {
        // Sends a whole key press, down then up; the grid performs the click for Enter on the up
        // event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void enterOnTheSelectedCardAfterAWheelScrollMakesThatCardsShortcut() throws Exception {
        StandInBackend.resetSingletons(CardShowAtCheckoutActivityTest.SINGLETONS);
        Application app = RuntimeEnvironment.getApplication();
        StandInBackend.signInThroughFirstStart(app);
        // Fifteen cards named Card 1 to Card 15, enough that the last row starts off screen.
        for (int i = 1; i <= 15; i++) {
            CardShowAtCheckoutActivityTest.insertCard(app, "s-" + i, "Card " + i, "4006381333931", "EAN-13");
        }
        WidgetShortcutConfigurationActivity config = Robolectric.buildActivity(
                WidgetShortcutConfigurationActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        WidgetProviderTest.awaitCards(config);
        GridView grid = (GridView) config.findViewById(R.id.grid_view);

        // Keyboard and mouse: Down selects a card of the second row, the wheel brings the last row in, Enter picks.
        press(config, KeyEvent.KEYCODE_DPAD_DOWN);
        // After the scroll the last visible position is 14, the fifteenth card, so the grid has
        // reached the end of the list.
        wheel(config, grid, -2f);
        assertEquals(14, grid.getLastVisiblePosition());
        // The name is read after the scroll, so the check holds for whichever card the selection
        // is on when Enter is pressed.
        String selected = ((TextView) grid.getSelectedView().findViewById(R.id.card_display_name_text_view)).getText().toString();
        press(config, KeyEvent.KEYCODE_ENTER);

        assertEquals(selected, awaitShortcut(config).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }

    @Test
    public void shortcutToCardWithPinSetAsksForPinFirst() throws Exception {
        // There is no @Before here, so each test resets the singletons itself.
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
        // The shortcut's launch intent targets the gate activity, not the card screen.
        Intent shortcut = awaitShortcut(config).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(CardShortcutAuthActivity.class.getName(), shortcut.getComponent().getClassName());

        // The PIN is set after the shortcut is made, so the gate has to check for it when the
        // shortcut is opened.
        UserManager.getInstance(app).setPin("1234");
        CardShortcutAuthActivity gate = Robolectric.buildActivity(CardShortcutAuthActivity.class, shortcut).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(gate).getNextStartedActivityForResult();
        assertEquals(PasscodeActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals("com.brabera.beepngo.ACTION_UNLOCK_PIN", asked.intent.getAction());
        // The passcode screen is all it started: the card waits for the PIN.
        assertEquals(asked.intent, shadowOf(gate).getNextStartedActivity());
        assertNull(shadowOf(gate).getNextStartedActivity());

        // Result code 201 from the passcode screen is what lets the gate go on to the card.
        shadowOf(gate).receiveResult(asked.intent, 201, null);
        assertEquals(CardShowAtCheckoutActivity.class.getName(),
                shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
    }
}
