package com.brabera.beepngo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.login.SignInService;
import com.brabera.beepngo.protocol.UserData;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.user.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountInfoActivityTest {
    private Application app;

    /**
     * Fully qualified names of the singletons reset before each test; other test classes reuse
     * this list so that no user or environment state leaks between tests.
     */
    public static final String[] SINGLETONS = {"com.brabera.beepngo.bus.BusProvider", "com.brabera.beepngo.user.UserManager",
            "com.brabera.beepngo.login.LoginPrefs", "com.brabera.beepngo.device.DeviceManager",
            "com.brabera.beepngo.EnvironmentManager", "com.brabera.beepngo.http.sync.SyncManager",
            "com.brabera.beepngo.update.UpdateManager", "com.brabera.beepngo.utils.HelpshiftManager"};

    /** Registers a new user with email and password through the app's sign-in service, as the sign-in screen does. */
    public static void register(Application app) throws Exception {
        StandInBackend.server();
        // The nanoTime suffix gives each run a new email address, so registration never collides
        // with an account made by an earlier test.
        SignInService.registerNewUser(app, "acct" + System.nanoTime() + "@example.invalid", "secret1", "Ann", "Lee",
                "US", "10001", null, null, null);
        Intent intent = shadowOf(app).getNextStartedService();
        StandInBackend.process(SignInService.class, intent);
        assertTrue(UserManager.getInstance(app).isRegistered());
    }

    @Before
    public void setUp() throws Exception {
        StandInBackend.resetSingletons(SINGLETONS);
        app = RuntimeEnvironment.getApplication();
        register(app);
    }

    @Test
    public void demographicsFormSavesToTheServer() throws Exception {
        AccountInfoActivity screen = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
        ((Spinner) screen.findViewById(R.id.age_range_spinner)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.gender_spinner)).setSelection(2);
        ((EditText) screen.findViewById(R.id.postal_code_edit)).setText("94103");
        // Lets the main looper deliver the selection and text events before the update button
        // reads the form.
        shadowOf(Looper.getMainLooper()).idle();

        screen.findViewById(R.id.button_update).performClick();

        // A successful save closes the screen, and the uploaded user must hold the chosen age
        // range, gender and postal code.
        assertTrue(screen.isFinishing());
        UserData onServer = StandInBackend.uploadedUser(app);
        assertEquals("RANGE_25_34", onServer.getAgeRange());
        assertEquals("FEMALE", onServer.getGender());
        assertEquals("94103", onServer.getPostalCode());
    }

    @Test
    public void resetPasswordAsksTheServerAndTellsTheEmailWasSent() throws Exception {
        AccountInfoActivity screen = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
        screen.findViewById(R.id.bottom_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ((BasicDialog) screen.getSupportFragmentManager().findFragmentByTag("ResetPasswordDialog"))
                .getView().findViewById(R.id.positive_button).performClick();
        // The reset request finishes off the main thread, so the test polls up to 50 times at 100
        // ms, about 5 seconds in all, for the success dialog to appear.
        for (int i = 0; i < 50 && screen.getSupportFragmentManager()
                .findFragmentByTag("add_card_success_dialog") == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The success dialog reuses the add-card tag, and its message text must confirm that the
        // reset email was sent.
        TextView message = screen.getSupportFragmentManager().findFragmentByTag("add_card_success_dialog").getView()
                .findViewById(R.id.dialog_message);
        assertEquals("A password reset email was sent.", message.getText().toString());
    }

    @Test
    public void signOutClearsTheUsersData() {
        ContentValues card = new ContentValues();
        card.put("server_id", "card-1");
        card.put("card_name", "Deli");
        // Puts a card in the provider before sign-out, so the test can check that sign-out clears
        // local data as well as the session.
        app.getContentResolver().insert(BeepNGoProviderContract.CardTable.CONTENT_URI, card);
        AccountInfoActivity screen = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();

        screen.findViewById(R.id.sign_out_button).performClick();

        // The screen must finish with result code 2, leave no registered user and no auth token,
        // and leave the card table empty.
        assertEquals(2, shadowOf(screen).getResultCode());
        assertFalse(UserManager.getInstance(app).isRegistered());
        assertTrue(UserManager.getInstance(app).getAuthToken() == null || UserManager.getInstance(app).getAuthToken().isEmpty());
        Cursor cards = app.getContentResolver().query(BeepNGoProviderContract.CardTable.CONTENT_URI, null, null, null, null);
        assertEquals(0, cards.getCount());
        cards.close();
    }
}
