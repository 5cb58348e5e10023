/*
 * Drives the settings screen's PIN switch end to end in Robolectric. After registering a user,
 * tapping the PIN preference must start a create-PIN request. The passcode screen must then ask
 * for the same four digits twice. Only after the second entry does UserManager report the stored
 * PIN.
 */
package com.brabera.beepngo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.activities.PasscodeActivity;
import com.brabera.beepngo.user.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Indexed by digit value, so DIGITS[3] is the view for the digit 3.
     */
    private static final int[] DIGITS = {R.id.text_0, R.id.text_1, R.id.text_2, R.id.text_3, R.id.text_4,
            R.id.text_5, R.id.text_6, R.id.text_7, R.id.text_8, R.id.text_9};
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Clears the same app singletons the account-info tests clear, so no user or PIN from an
        // earlier test survives.
        StandInBackend.resetSingletons(AccountInfoActivityTest.SINGLETONS);
        app = RuntimeEnvironment.getApplication();
    }

    /** Taps the digits; the screen checks a fourth digit a moment later, on its own thread. */
    private static void enter(PasscodeActivity passcode, String pin) throws InterruptedException {
        for (char digit : pin.toCharArray()) {
            // For a char digit, digit - '0' gives 0..9; "2580" clicks text_2, text_5, text_8,
            // text_0.
            passcode.findViewById(DIGITS[digit - '0']).performClick();
        }
        // The pause lets that background check finish; idling the main looper then runs whatever
        // it posted back, so the prompt text and finishing state are current for the assertions.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void turningThePinOnAsksForItTwiceAndKeepsIt() throws Exception {
        AccountInfoActivityTest.register(app);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.pref_pin).performClick();
        // The preference does not open the screen itself; the test takes the started intent and
        // builds PasscodeActivity from it.
        Intent ask = shadowOf(settings).getNextStartedActivity();
        assertEquals("com.brabera.beepngo.ACTION_CREATE_PIN", ask.getAction());
        PasscodeActivity passcode = Robolectric.buildActivity(PasscodeActivity.class, ask).setup().get();
        enter(passcode, "2580");
        assertEquals(app.getString(R.string.text_pin_reenter),
                ((TextView) passcode.findViewById(R.id.text_passcode)).getText().toString());
        // After one entry nothing is stored yet; the PIN is kept only once the second entry
        // matches.
        assertFalse(UserManager.getInstance(app).hasPin());
        enter(passcode, "2580");
        assertTrue(passcode.isFinishing());
        assertEquals("2580", UserManager.getInstance(app).getPin());
    }
}
