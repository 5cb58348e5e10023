/*
 * Checks that an update announced by the server shows the update dialog on the next start of the
 * home screen. A second test server is started whose catalogue marks an update as available with a
 * message. The DEV environment's base URL is pointed at that server, and the cached DEV adapter is
 * cleared so the next API call uses the new URL; tearDown undoes both and stops the server. The
 * first start must not show the dialog. Only after the queued UpdateCheckService request runs does
 * a second start show it with the announced text.
 */
package com.brabera.beepngo.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brabera.beepngo.EnvironmentManager;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.main.MainActivity;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {
    private Application app;
    private BackendServer announcing;
    private String devUrl;

    @Before
    public void setUp() throws Exception {
        // Clears the same singletons the account-info tests clear.
        StandInBackend.resetSingletons(com.brabera.beepngo.settings.AccountInfoActivityTest.SINGLETONS);
        app = RuntimeEnvironment.getApplication();
        // The lambda edits the server's JSON catalogue before serving, setting the app section's
        // update flag and message.
        announcing = StandInBackend.serverWith(catalogue -> {
            catalogue.getAsJsonObject("app").addProperty("updateAvailable", true);
            catalogue.getAsJsonObject("app").addProperty("updateDialogMessage", "Version 5 is out.");
        });
        EnvironmentManager.getInstance(app).setEnvironment(EnvironmentManager.Environment.DEV);
        devUrl = EnvironmentManager.Environment.DEV.apiBaseUrl;
        // The original URL was saved first so tearDown can restore it for other tests.
        EnvironmentManager.Environment.DEV.apiBaseUrl = announcing.baseUrl();
        // Clearing the cached adapter forces the API factory to build a new one on the changed
        // base URL.
        ReflectionHelpers.setStaticField(BraberaRestApiFactory.class, "sDevelopAdapter", null);
    }

    @After
    public void tearDown() {
        EnvironmentManager.Environment.DEV.apiBaseUrl = devUrl;
        ReflectionHelpers.setStaticField(BraberaRestApiFactory.class, "sDevelopAdapter", null);
        announcing.stop();
    }

    /** Opens the home screen (cards) as the app's own screens do, with no launch action. */
    private MainActivity start() {
        // An explicit intent with no action opens the cards home, as the javadoc describes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void anUpdateTheServerAnnouncesShowsTheUpdateDialogOnTheNextStart() throws Exception {
        StandInBackend.signInAnonymously(app);
        MainActivity first = start();
        // The first start has not run the update check yet, so no dialog is shown.
        assertNull(first.getSupportFragmentManager().findFragmentByTag("UpdateDialog"));
        Intent check;
        // Skips other started services until the update check request appears.
        do {
            check = shadowOf(app).getNextStartedService();
        } while (!UpdateCheckService.class.getName().equals(check.getComponent().getClassName()));
        // Running the check stores the server's announcement for the next start to read.
        StandInBackend.process(UpdateCheckService.class, check);

        MainActivity next = start();

        UpdateDialog dialog = (UpdateDialog) next.getSupportFragmentManager().findFragmentByTag("UpdateDialog");
        // The fragment's AlertDialog shows the announced message in the platform message view.
        TextView message = ((AlertDialog) dialog.getDialog()).findViewById(android.R.id.message);
        assertEquals("Version 5 is out.", message.getText().toString());
    }
}
