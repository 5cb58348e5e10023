/*
 * Tests the about screen against a local HTTP stub server and the real environment manager. Setup
 * resets the app's singletons, points the DEV environment's API base URL at a stub server on a
 * free port, and clears the cached develop REST adapter so that it is rebuilt with that URL.
 * Teardown puts back the saved URL and clears the adapter again, so later tests use the normal
 * base URL and not the stopped server.
 */
package com.brabera.beepngo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brabera.beepngo.EnvironmentManager;
import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.activities.WebViewActivity;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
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
public class AboutUsActivityTest {
    private Application app;
    private BackendServer dev;
    private String devUrl;

    @Before
    public void setUp() throws Exception {
        StandInBackend.resetSingletons(AccountInfoActivityTest.SINGLETONS);
        StandInBackend.server();
        app = RuntimeEnvironment.getApplication();
        EnvironmentManager.getInstance(app);
        // Port 0 lets the stub server pick any free port, and baseUrl reports the one it got.
        dev = BackendServer.start(0);
        devUrl = EnvironmentManager.Environment.DEV.apiBaseUrl;
        EnvironmentManager.Environment.DEV.apiBaseUrl = dev.baseUrl();
        // The factory keeps a static develop adapter; clearing it forces the next DEV call to
        // build one with the swapped base URL.
        ReflectionHelpers.setStaticField(BraberaRestApiFactory.class, "sDevelopAdapter", null);
    }

    @After
    public void tearDown() {
        EnvironmentManager.Environment.DEV.apiBaseUrl = devUrl;
        ReflectionHelpers.setStaticField(BraberaRestApiFactory.class, "sDevelopAdapter", null);
        dev.stop();
    }

    @Test
    public void hiddenServerSwitcherSendsTheRestCallsToTheChosenEnvironment() throws Exception {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.environment_layout).getVisibility());
        // Five taps on the version text reveal the hidden environment switcher, and the assertion
        // before this loop checks that it starts hidden.
        for (int i = 0; i < 5; i++) {
            about.findViewById(R.id.version_fmt).performClick();
        }
        assertEquals(View.VISIBLE, about.findViewById(R.id.environment_layout).getVisibility());

        about.findViewById(R.id.radio_button_environment_dev).performClick();
        // The confirmation dialog is posted to the main looper, so the looper must run before the
        // fragment can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        ((BasicDialog) about.getSupportFragmentManager().findFragmentByTag("debug_change_server_prompt"))
                .getView().findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(EnvironmentManager.Environment.DEV, EnvironmentManager.getInstance(app).getEnvironment());
        BraberaRestApiFactory.getInstance(app).updateCheck();
        // The update check must reach the stub server, and the last request it received must carry
        // the update-check path.
        assertEquals("/v2/app/updatecheck", dev.requests.get(dev.requests.size() - 1).path);
    }

    @Test
    public void privacyLinkShowsThePolicyPageOfTheAppsWebServer() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.pref_about).performClick();
        // Takes the intent the settings screen started and builds the about screen from it, so the
        // test follows the real navigation path.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        about.findViewById(R.id.policy).performClick();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();

        assertEquals(app.getString(R.string.title_privacy_policy), ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.frame_layout)).getChildAt(0);
        assertTrue(web.isShown());
        // The page comes from the web base URL setting (loopback), not from the internet.
        assertEquals(app.getString(R.string.env_local_web_base_url) + "/legal/vendor-privacy.html", shadowOf(web).getLastLoadedUrl());
    }
}
