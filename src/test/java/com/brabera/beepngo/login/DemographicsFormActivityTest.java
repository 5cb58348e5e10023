/*
 * Walks a new user from app start through the profile form and checks the values that reach the
 * server. MainActivity is launched from the launcher intent after a first-start sign-in. The test
 * picks the for-result request with code 3 and opens DemographicsFormActivity from its intent.
 * After the form is filled and submitted, the result goes back to MainActivity. Once main restarts
 * and resumes, the cards tab must be showing.
 */
package com.brabera.beepngo.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.main.MainActivity;
import com.brabera.beepngo.protocol.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DemographicsFormActivityTest {

    @Test
    public void newUsersProfileFormReachesTheServerAndLeadsToTheCards() throws Exception {
        // TutorialManager is reset too, so the launch below follows a first start.
        StandInBackend.resetAppSingletons("com.brabera.beepngo.tutorial.TutorialManager");
        Application app = RuntimeEnvironment.getApplication();
        StandInBackend.signInThroughFirstStart(app);
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        MainActivity main = start.get();
        ShadowActivity.IntentForResult form;
        // MainActivity may start several activities on launch, so results are skipped until the
        // one with request code 3 comes up.
        do {
            form = shadowOf(main).getNextStartedActivityForResult();
        } while (form.requestCode != 3);
        // Main is paused and stopped while the form is in front, as it would be when covered, and
        // it is restarted only after the result is delivered.
        start.pause().stop();
        DemographicsFormActivity screen = Robolectric.buildActivity(DemographicsFormActivity.class, form.intent).setup().get();

        // The form shows the postal code field and hides the first-name field.
        assertTrue(screen.findViewById(R.id.postal_code_edit).isShown());
        assertFalse(screen.findViewById(R.id.first_name_edit).isShown());
        ((Spinner) screen.findViewById(R.id.age_range_spinner)).setSelection(3);
        ((Spinner) screen.findViewById(R.id.gender_spinner)).setSelection(1);
        ((EditText) screen.findViewById(R.id.postal_code_edit)).setText("60601");
        // Idling the main looper lets the spinner and text changes be handled before Done reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.done_button).performClick();

        assertTrue(screen.isFinishing());
        UserData onServer = StandInBackend.uploadedUser(app);
        // Spinner position 3 has to map to RANGE_35_44 and gender position 1 to MALE, as the
        // server receives them.
        assertEquals("RANGE_35_44", onServer.getAgeRange());
        assertEquals("MALE", onServer.getGender());
        assertEquals("60601", onServer.getPostalCode());
        // The country is not entered on the form, yet "US" is uploaded with the profile.
        assertEquals("US", onServer.getCountry());
        // The form's own result code and data are handed back to MainActivity under the request it
        // started.
        shadowOf(main).receiveResult(form.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        start.restart().resume();
        View cards = main.getSupportFragmentManager().findFragmentByTag("tab_main_cards").getView();
        assertTrue(cards.isShown());
    }
}
