package com.brabera.beepngo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.brabera.beepngo.login.SignInActivity;
import com.brabera.beepngo.login.SignInService;
import com.brabera.beepngo.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import stubs.server.BackendServer;

/** Starts the backend stand-in once on a free loopback port and points the LOCAL environment at it. */
public final class StandInBackend {
    private static BackendServer server;

    private StandInBackend() {
    }

    public static synchronized BackendServer server() throws IOException {
        if (server == null) {
            server = BackendServer.start(0);
            EnvironmentManager.getInstance(RuntimeEnvironment.getApplication());
            EnvironmentManager.Environment.LOCAL.apiBaseUrl = server.baseUrl();
        }
        return server;
    }

    /** Signs the app in anonymously against the stand-in, as the first start does, and returns the auth token. */
    public static String signInAnonymously(android.app.Application app) throws IOException {
        server();
        com.brabera.beepngo.login.SignInService.signInAnonymously(app);
        android.content.Intent intent = org.robolectric.Shadows.shadowOf(app).getNextStartedService();
        ReflectionHelpers.callInstanceMethod(org.robolectric.Robolectric.setupService(com.brabera.beepngo.login.SignInService.class),
                "processIntent", ReflectionHelpers.ClassParameter.from(android.content.Intent.class, intent));
        return com.brabera.beepngo.user.UserManager.getInstance(app).getAuthToken();
    }

    /** The first start as a user makes it: MainActivity from the launcher, "just try for now" on its sign-in screen; what it started is let go. */
    public static void signInThroughFirstStart(Application app) throws IOException {
        server();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowActivity.IntentForResult signIn;
        do {
            signIn = shadowOf(main).getNextStartedActivityForResult();
        } while (signIn.requestCode != 1);
        Activity screen = Robolectric.buildActivity(SignInActivity.class, signIn.intent).setup().get();
        screen.findViewById(R.id.just_try_for_now_button_layout).performClick();
        shadowOf(main).receiveResult(signIn.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ReflectionHelpers.callInstanceMethod(Robolectric.setupService(SignInService.class), "processIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, shadowOf(app).getNextStartedService()));
        shadowOf(app).clearNextStartedActivities();
    }

    /** Clears the singletons every server-talking test needs fresh (bus, user, login, device, environment, sync), then the given ones. */
    public static void resetAppSingletons(String... more) {
        resetSingletons("com.brabera.beepngo.bus.BusProvider", "com.brabera.beepngo.user.UserManager",
                "com.brabera.beepngo.login.LoginPrefs", "com.brabera.beepngo.device.DeviceManager",
                "com.brabera.beepngo.EnvironmentManager", "com.brabera.beepngo.http.sync.SyncManager");
        resetSingletons(more);
    }

    /**
     * Each test gets a new application, so the app's singletons are made again from it. A new EnvironmentManager
     * reads the URLs from the resources, so LOCAL is pointed at the stand-in again.
     */
    public static void resetSingletons(String... classNames) {
        for (String name : classNames) {
            try {
                Class<?> c = Class.forName(name);
                ReflectionHelpers.setStaticField(c, c == com.brabera.beepngo.bus.BusProvider.class ? "bus" : "instance", null);
                if (c == EnvironmentManager.class && server != null) {
                    EnvironmentManager.getInstance(RuntimeEnvironment.getApplication());
                    EnvironmentManager.Environment.LOCAL.apiBaseUrl = server.baseUrl();
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
