/*
 * Exercises the email sign-in screen from first launch through SignInService and back to
 * MainActivity. signInScreen launches MainActivity, takes its request with code 1, and builds
 * SignInActivity from that intent, keeping main and that request in fields for the result step.
 * runSignInService runs every queued SignInService intent and then idles the main looper so that
 * results posted there arrive. One test registers a new account from the form; the other checks
 * the wrong-password dialog and a second attempt.
 */
package com.brabera.beepngo.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.main.MainActivity;
import com.brabera.beepngo.user.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
    /**
     * Set in setUp; main and signIn are set only by signInScreen, so a test must call it before
     * using them.
     */
    private Application app;
    private MainActivity main;
    private ShadowActivity.IntentForResult signIn;

    @Before
    public void setUp() throws Exception {
        // UpgradeVersionManager is reset alongside TutorialManager, so each launch starts from the
        // same state.
        StandInBackend.resetAppSingletons("com.brabera.beepngo.tutorial.TutorialManager",
                "com.brabera.beepngo.main.UpgradeVersionManager");
        StandInBackend.server();
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the app from the launcher and opens the sign-in screen it asks for. */
    private SignInActivity signInScreen() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Launch can start other activities for a result, so only the one with request code 1 is
        // opened as the sign-in screen.
        do {
            signIn = shadowOf(main).getNextStartedActivityForResult();
        } while (signIn.requestCode != 1);
        return Robolectric.buildActivity(SignInActivity.class, signIn.intent).setup().get();
    }

    private static void type(SignInActivity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** Runs the sign-in requests the app started, in order, and delivers their results. */
    private void runSignInService() {
        Intent service;
        // Services other than SignInService are taken off the queue and dropped unrun.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (SignInService.class.getName().equals(service.getComponent().getClassName())) {
                StandInBackend.process(SignInService.class, service);
            }
        }
        // The idle comes after all requests have run, so their results reach the screen before the
        // test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newUserRegistersFromFirstStartAndMainShowsTheirEmail() {
        // System.nanoTime makes the address differ between runs and between the two tests.
        String email = "new" + System.nanoTime() + "@example.invalid";
        SignInActivity screen = signInScreen();
        // Each click below changes the screen's fragments, so the looper is idled before the next
        // view is looked up.
        screen.findViewById(R.id.sign_in_button_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.sign_up_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(screen, R.id.edit_text_email, email);
        type(screen, R.id.edit_text_password, "secret1");
        type(screen, R.id.edit_text_confirm_password, "secret1");
        screen.findViewById(R.id.button_create_account).performClick();
        runSignInService();

        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(signIn.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertFalse(main.isFinishing());
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        TextView header = main.findViewById(R.id.user_name);
        assertTrue(header.isShown());
        assertEquals(email, header.getText().toString());
    }

    @Test
    public void wrongPasswordShowsServersMessageAndTryAgainSignsIn() {
        String email = "old" + System.nanoTime() + "@example.invalid";
        // The account is registered directly through the service, then clear() drops the local
        // user so the launch below asks for sign-in again.
        SignInService.registerNewUser(app, email, "secret1", null, null, "US", null, null, null, null);
        runSignInService();
        UserManager.getInstance(app).clear();
        SignInActivity screen = signInScreen();
        type(screen, R.id.edit_text_email, email);
        type(screen, R.id.edit_text_password, "nope");
        screen.findViewById(R.id.button_log_in).performClick();
        runSignInService();

        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("incorrect_credentials_dialog");
        TextView message = dialog.getView().findViewById(R.id.dialog_message);
        assertTrue(message.isShown());
        // Only the start of the server's message is compared.
        assertTrue(message.getText().toString().startsWith("The email and password combination entered is incorrect"));
        assertFalse(screen.isFinishing());

        // The negative button closes the dialog, and the screen stays open for another attempt
        // with the right password.
        dialog.getView().findViewById(R.id.negative_button).performClick();
        type(screen, R.id.edit_text_password, "secret1");
        screen.findViewById(R.id.button_log_in).performClick();
        runSignInService();
        assertTrue(screen.isFinishing());
        // A successful retry finishes the screen and stores the email in UserManager.
        assertEquals(email, UserManager.getInstance(app).getEmail());
    }
}
