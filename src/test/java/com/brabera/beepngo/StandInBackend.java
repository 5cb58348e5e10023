package com.brabera.beepngo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.brabera.beepngo.login.SignInActivity;
import com.brabera.beepngo.login.SignInService;
import com.brabera.beepngo.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import stubs.server.BackendServer;

/** Starts the backend stand-in once on a free loopback port and points the LOCAL environment at it; holds the helpers the tests share. */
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

    /** Starts another stand-in on a free port, serving the default catalogue as the given edit changes it. */
    public static BackendServer serverWith(Consumer<JsonObject> edit) throws IOException {
        JsonObject catalogue;
        try (Reader in = new FileReader(BackendServer.DEFAULT_CATALOGUE)) {
            catalogue = new Gson().fromJson(in, JsonObject.class);
        }
        edit.accept(catalogue);
        File file = File.createTempFile("catalogue", ".json");
        file.deleteOnExit();
        try (Writer out = new FileWriter(file)) {
            new Gson().toJson(catalogue, out);
        }
        return BackendServer.start(0, file);
    }

    /** Points the LOCAL environment, and the REST client made for it, at the stand-in on this base URL. */
    public static void pointAt(String baseUrl) {
        EnvironmentManager.Environment.LOCAL.apiBaseUrl = baseUrl;
        ReflectionHelpers.setStaticField(com.brabera.beepngo.protocol.BraberaRestApiFactory.class, "sLocalAdapter", null);
    }

    /** Signs the app in anonymously against the stand-in, as the first start does, and returns the auth token. */
    public static String signInAnonymously(android.app.Application app) throws IOException {
        server();
        com.brabera.beepngo.login.SignInService.signInAnonymously(app);
        process(SignInService.class, shadowOf(app).getNextStartedService());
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
        process(SignInService.class, shadowOf(app).getNextStartedService());
        shadowOf(app).clearNextStartedActivities();
    }

    /** Runs a request on the service's handler (processIntent), as the service does, and returns the service. */
    public static <T extends Service> T process(Class<T> service, Intent intent) {
        T instance = Robolectric.setupService(service);
        ReflectionHelpers.callInstanceMethod(instance, "processIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        return instance;
    }

    /** Runs the user upload the app started and reads the account back from the stand-in through the app's REST client. */
    public static com.brabera.beepngo.protocol.UserData uploadedUser(Application app) throws Exception {
        Intent sync;
        do {
            sync = shadowOf(app).getNextStartedService();
        } while (!"com.brabera.beepngo.ACTION_SYNC_UPLOAD_USER".equals(sync.getAction()));
        process(com.brabera.beepngo.http.sync.BraberaSyncService.class, sync);
        return com.brabera.beepngo.protocol.BraberaRestApiFactory.getInstance(app).getUserAccount(null);
    }

    /** Runs the main looper (its clock too: loaders throttle reloads) until the condition holds; tasks run on their own threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    /** Delivers a broadcast as the system does: to the receiver the manifest resolves it to. */
    public static void deliver(Context context, Intent intent) throws Exception {
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(context, intent);
    }

    /**
     * Clears the singletons every server-talking test needs fresh (bus, user, login, device, environment, sync, and the
     * location and geofence managers, whose clients hold the application they were made with), then the given ones.
     */
    public static void resetAppSingletons(String... more) {
        resetSingletons("com.brabera.beepngo.bus.BusProvider", "com.brabera.beepngo.user.UserManager",
                "com.brabera.beepngo.login.LoginPrefs", "com.brabera.beepngo.device.DeviceManager",
                "com.brabera.beepngo.EnvironmentManager", "com.brabera.beepngo.http.sync.SyncManager",
                "com.brabera.beepngo.offers.OfferLocationManager",
                "com.brabera.beepngo.geofence.LocationServiceConnectionManager",
                "com.brabera.beepngo.geofence.GeofenceManager");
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
