/*
 * Checks what happens when the app is started: the first-start sign-in screen, backing out of it,
 * skipping sign-in, the PIN screen on a later start, and two deep links through
 * ExternalLaunchActivity. launch starts MainActivity from the launcher intent, and startedFor
 * picks out the activity it started for a given request code. Results are handed back to
 * MainActivity by hand, as Robolectric does not deliver them itself. Some tests first run
 * signInThroughFirstStart so that the launch counts as a later start.
 */
package com.brabera.beepngo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.activities.PasscodeActivity;
import com.brabera.beepngo.cards.CardDetailsActivity;
import com.brabera.beepngo.cards.CardListFragment;
import com.brabera.beepngo.http.sync.BraberaSyncService;
import com.brabera.beepngo.login.InitialLandingFragment;
import com.brabera.beepngo.login.LoginPrefs;
import com.brabera.beepngo.login.SignInActivity;
import com.brabera.beepngo.login.SignInService;
import com.brabera.beepngo.tutorial.TutorialActivity;
import com.brabera.beepngo.user.LoginMethod;
import com.brabera.beepngo.user.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Both managers are reset so that every launch starts with no tutorial or upgrade state
        // left from earlier tests.
        StandInBackend.resetAppSingletons("com.brabera.beepngo.tutorial.TutorialManager",
                "com.brabera.beepngo.main.UpgradeVersionManager");
        server = StandInBackend.server();
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts MainActivity through the launcher intent, as the home screen does. */
    private ActivityController<MainActivity> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** The activity MainActivity started for the given request code. */
    private static ShadowActivity.IntentForResult startedFor(Activity activity, int requestCode) {
        ShadowActivity.IntentForResult started;
        // Started activities are read in order and the ones before the match are consumed. If none
        // has the code, this throws an AssertionError instead of returning null.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.requestCode == requestCode) return started;
        }
        throw new AssertionError("nothing started for request " + requestCode);
    }

    @Test
    public void firstStartShowsSignInScreen() {
        MainActivity main = launch().get();

        Intent signIn = startedFor(main, 1).intent;
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        // The first screen shown is the landing fragment with the "just try for now" choice.
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.content) instanceof InitialLandingFragment);
        assertTrue(screen.findViewById(R.id.just_try_for_now_button_layout).isShown());
    }

    @Test
    public void backingOutOfFirstSignInClosesTheApp() {
        MainActivity main = launch().get();
        ShadowActivity.IntentForResult signIn = startedFor(main, 1);
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, signIn.intent).setup().get();

        // Backing out sets the screen's result, which is then handed to main; main has to finish
        // rather than open without a user.
        screen.onBackPressed();

        shadowOf(main).receiveResult(signIn.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(main.isFinishing());
    }

    @Test
    public void skippingSignInSignsInAnonymouslyAndShowsEmptyCards() {
        MainActivity main = launch().get();
        // The tutorial is started without a result, so it is read from the plain started-activity
        // queue before the sign-in request is picked out.
        Intent tutorial = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        ShadowActivity.IntentForResult signIn = startedFor(main, 1);
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, signIn.intent).setup().get();

        screen.findViewById(R.id.just_try_for_now_button_layout).performClick();
        assertTrue(screen.isFinishing());
        TutorialActivity tour = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        tour.findViewById(R.id.done_button_layout).performClick();
        assertTrue(tour.isFinishing());
        shadowOf(main).receiveResult(signIn.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Skipping starts exactly one service, the anonymous sign-in, which has to be the next one
        // queued.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SignInService.class.getName(), service.getComponent().getClassName());
        StandInBackend.process(SignInService.class, service);
        shadowOf(Looper.getMainLooper()).idle();

        UserManager user = UserManager.getInstance(app);
        assertNotNull(server.userIdFor(user.getAuthToken()));
        assertEquals(LoginMethod.ANONYMOUS, user.getLoginMethod());
        assertTrue(LoginPrefs.getInstance(app).getHasSeenSignInScreen());
        assertFalse(main.isFinishing());
        CardListFragment cards = (CardListFragment) main.getSupportFragmentManager().findFragmentByTag("tab_main_cards");
        assertTrue(cards.isVisible());
        // After an anonymous sign-in there are no cards yet, so the empty list view is shown.
        assertEquals(View.VISIBLE, cards.getView().findViewById(R.id.empty_card_list).getVisibility());
    }

    @Test
    public void secondStartWithPinAsksForItAndWrongPinDoesNotPass() throws Exception {
        StandInBackend.signInThroughFirstStart(app);
        // The PIN is set after the first start, so this launch must ask for it with request code
        // 4.
        UserManager.getInstance(app).setPin("1234");

        MainActivity main = launch().get();
        ShadowActivity.IntentForResult pin = startedFor(main, 4);
        assertEquals(PasscodeActivity.class.getName(), pin.intent.getComponent().getClassName());
        PasscodeActivity passcode = Robolectric.buildActivity(PasscodeActivity.class, pin.intent).setup().get();
        // Four taps of 9 enter 9999, which does not match 1234.
        for (int i = 0; i < 4; i++) passcode.findViewById(R.id.text_9).performClick();
        // The pause and idle give the passcode screen time to handle the fourth digit before the
        // toast is read.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.incorrect_pin), ShadowToast.getTextOfLatestToast());
        assertFalse(passcode.isFinishing());
        // Cancelling the PIN screen must close main rather than let the user past it.
        shadowOf(main).receiveResult(pin.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void deepLinkReachesMainActivityWithItsLaunchAction() throws Exception {
        StandInBackend.signInThroughFirstStart(app);
        LoginPrefs.getInstance(app).setHasCompletedDemographics(true);
        // key_action names the card action, which ExternalLaunchActivity has to turn into the
        // "CARDS" launch action extra for MainActivity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("beepngo://beepngo?key_action=com.brabera.beepngo.ACTION_CARD"));
        view.setPackage(app.getPackageName());
        // This checks that the app's manifest resolves the beepngo view intent to
        // ExternalLaunchActivity.
        assertEquals(ExternalLaunchActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        ExternalLaunchActivity external = Robolectric.buildActivity(ExternalLaunchActivity.class, view).setup().get();

        // ExternalLaunchActivity only forwards: it finishes and starts MainActivity.
        assertTrue(external.isFinishing());
        Intent mainIntent = shadowOf(external).getNextStartedActivity();
        assertEquals("CARDS", mainIntent.getStringExtra(MainActivity.launchActionExtra));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("tab_main_cards").isVisible());
    }

    @Test
    public void retailerDeepLinkOpensTheRetailersScreen() throws Exception {
        StandInBackend.signInThroughFirstStart(app);
        // Retailers are synced first so that r2 exists locally before the link names it.
        StandInBackend.process(BraberaSyncService.class, new Intent("com.brabera.beepngo.ACTION_SYNC_RETAILERS"));
        Intent view = new Intent(Intent.ACTION_VIEW,
                Uri.parse("beepngo://beepngo?key_action=com.brabera.beepngo.ACTION_RETAILER_DETAIL&retailer_id=r2"));

        ExternalLaunchActivity external = Robolectric.buildActivity(ExternalLaunchActivity.class, view).setup().get();
        // The wait polls for up to 100 times 50 ms, about five seconds, idling the main looper
        // each time, until ExternalLaunchActivity finishes.
        for (int i = 0; i < 100 && !external.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(external).getNextStartedActivity()).setup().get();
        // MainActivity then starts CardDetailsActivity for the retailer; its toolbar title has to
        // be r2's name from the synced data.
        CardDetailsActivity retailer = Robolectric.buildActivity(CardDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Pine Pharmacy", ((TextView) retailer.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
