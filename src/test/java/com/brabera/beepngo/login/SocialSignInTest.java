/*
 * Covers the Facebook and Google buttons on the sign-in form for a new user. setUp launches
 * MainActivity, runs the anonymous sign-in it starts, and opens SignInActivity from the request
 * with code 1. It then clicks through to the form. For Google, the click starts SignInHubActivity
 * for a result, and its result is handed back to the screen before the sign-in request is run.
 * assertSignedInWith then checks that the screen closed, the cards tab is visible, the server
 * knows the token, and Account info shows the expected provider text.
 */
package com.brabera.beepngo.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.main.MainActivity;
import com.brabera.beepngo.settings.AccountInfoActivity;
import com.brabera.beepngo.user.UserManager;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {
    private Application app;
    private BackendServer server;
    private MainActivity main;
    private ShadowActivity.IntentForResult signIn;
    /**
     * The form opened in setUp; every test clicks its buttons.
     */
    private SignInActivity screen;

    /** A new user's first start: the anonymous sign-in runs, and 'Sign in' on the landing screen opens the form. */
    @Before
    public void setUp() throws Exception {
        StandInBackend.resetAppSingletons("com.brabera.beepngo.tutorial.TutorialManager",
                "com.brabera.beepngo.main.UpgradeVersionManager");
        server = StandInBackend.server();
        app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        do {
            signIn = shadowOf(main).getNextStartedActivityForResult();
        } while (signIn.requestCode != 1);
        // This run handles the anonymous sign-in that launch started, before the social buttons
        // are used.
        runSignInService();
        screen = Robolectric.buildActivity(SignInActivity.class, signIn.intent).setup().get();
        screen.findViewById(R.id.sign_in_button_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next sign-in request once it is sent, as the service does; the syncs started meanwhile are passed over. */
    private void runSignInService() throws Exception {
        // A one-element array lets the lambda below record the intent it finds.
        Intent[] request = new Intent[1];
        StandInBackend.waitFor(() -> {
            // The loop stops once a SignInService intent is found; intents read before it are
            // dropped, and later ones stay queued.
            for (Intent i; request[0] == null && (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (SignInService.class.getName().equals(i.getComponent().getClassName())) request[0] = i;
            }
            return request[0] != null;
        });
        // waitFor has returned, so request[0] holds the sign-in intent here.
        StandInBackend.process(SignInService.class, request[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen closes back to the cards tab, the stand-in knows the user, and Account info names the provider. */
    private void assertSignedInWith(int accountInfoText) {
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(signIn.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("tab_main_cards").isVisible());
        assertNotNull(server.userIdFor(UserManager.getInstance(app).getAuthToken()));
        // AccountInfoActivity is built with no intent, so it shows whatever the signed-in user
        // holds now.
        AccountInfoActivity info = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
        assertEquals(app.getString(accountInfoText), ((TextView) info.findViewById(R.id.bottom_action)).getText().toString());
    }

    @Test
    public void facebookButtonSignsTheNewUserIn() throws Exception {
        screen.findViewById(R.id.button_facebook_log_in).performClick();
        runSignInService();

        assertSignedInWith(R.string.account_info_facebook);
    }

    @Test
    public void googleButtonSignsTheNewUserInThroughGooglesScreen() throws Exception {
        screen.findViewById(R.id.button_google_log_in).performClick();
        // The Google button starts its own activity for a result. That activity is built here, and
        // its result is fed back to the sign-in screen as if the user had picked an account.
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, chooser.intent).setup().get();
        shadowOf(screen).receiveResult(chooser.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        runSignInService();

        assertSignedInWith(R.string.account_info_google);
    }

    @Test
    public void googleTokenRefusedIsShownAndTheButtonsStayUsable() throws Exception {
        screen.findViewById(R.id.button_google_log_in).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, chooser.intent).setup().get();
        // The account is signed out of Google before its token is asked for, so the token request fails.
        SignInHubActivity.signOut(app);
        shadowOf(screen).receiveResult(chooser.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());

        // The test polls until a toast shows, then checks that it names the sign-in failure while
        // the screen stays open and the Google button stays enabled.
        StandInBackend.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("account not signed in"));
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.button_google_log_in).isEnabled());
    }
}
