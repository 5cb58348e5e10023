/*
 * Tests SignInService by running its intents directly and catching the SignInResult it posts on
 * the bus. setUp registers the test as a bus subscriber, so onSignInResult adds each result to a
 * list. The run helper finds the queued SignInService intent, processes it, and takes the newest
 * result. It checks that the result's token matches the value the starter method returned. The
 * tests then check the stored auth token and login method, and the headers the BackendServer sees
 * on a later API call.
 */
package com.brabera.beepngo.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.device.DeviceManager;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.user.LoginMethod;
import com.brabera.beepngo.user.UserManager;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SignInServiceTest {

    private Application app;
    private BackendServer server;
    /**
     * Filled by onSignInResult as the service posts results; run removes the newest one.
     */
    private final List<SignInService.SignInResult> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandInBackend.resetAppSingletons();
        server = StandInBackend.server();
        app = RuntimeEnvironment.getApplication();
        // Registering here routes every SignInResult posted during a test to onSignInResult.
        BusProvider.getInstance().register(this);
    }

    @Subscribe
    public void onSignInResult(SignInService.SignInResult result) {
        results.add(result);
    }

    /**
     * Runs the request the starter sent to the service, as the service does, and returns its result. A successful
     * sign-in starts the sync service, so its requests are passed over.
     */
    private SignInService.SignInResult run(long token) {
        Intent intent = shadowOf(app).getNextStartedService();
        // A successful sign-in starts the sync service, so intents for other services are skipped
        // until the SignInService one appears.
        while (!SignInService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        Robolectric.setupService(SignInService.class).processIntent(intent);
        // Taking the last entry pairs this run with the result it posted. If nothing was posted,
        // the list is empty and remove(-1) throws.
        SignInService.SignInResult result = results.remove(results.size() - 1);
        // The token returned by the starter method (for example signInAnonymously) ties the result
        // to the request that produced it.
        assertEquals(token, result.token);
        return result;
    }

    @Test
    public void anonymousSignInStoresTheServersToken() {
        SignInService.SignInResult result = run(SignInService.signInAnonymously(app));

        assertTrue(result.success);
        String token = UserManager.getInstance(app).getAuthToken();
        // The server has to know the stored token as one of its users, not just some token the
        // client kept.
        assertNotNull(server.userIdFor(token));
        assertEquals(LoginMethod.ANONYMOUS, UserManager.getInstance(app).getLoginMethod());
    }

    @Test
    public void requestsCarryAuthTokenAndDeviceInfo() throws Exception {
        run(SignInService.signInAnonymously(app));

        // Called after sign-in, so this request should carry the new token; it becomes the last
        // entry in server.requests.
        BraberaRestApiFactory.getInstance(app).getUserAccount(null);

        BackendServer.Seen seen = server.requests.get(server.requests.size() - 1);
        assertEquals("/v2/users/myaccount", seen.path);
        assertEquals(UserManager.getInstance(app).getAuthToken(), seen.authToken);
        // The device info header has to equal the JSON that DeviceManager builds, compared as it
        // is sent.
        assertEquals(DeviceManager.getInstance(app).getDeviceInfoJson(), seen.deviceInfo);
    }
}
