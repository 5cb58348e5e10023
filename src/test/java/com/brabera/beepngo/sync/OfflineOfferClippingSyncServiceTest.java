/*
 * Checks that an offer clipped while the server fails is kept locally and sent later. Anonymous
 * sign-in and the services it starts fill the offer table. With the server set to fail, the
 * clipping fragment still reports success and marks the offer with a local flag, while the server
 * still reports it unclipped. Once the server works again, starting
 * OfflineOfferClippingSyncService and draining the services sends the clip, moves the flag into
 * user_clipped and makes the server agree. runStartedServices must run after each step that queues
 * service work, or that work never happens.
 */
package com.brabera.beepngo.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;

import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.bridatix.common.android.util.ui.SupportTaskWatcher;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.login.SignInService;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.provider.BeepNGoProviderContract.OfferTable;
import com.brabera.beepngo.utils.NonMemberOfferClippingAsyncTaskFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineOfferClippingSyncServiceTest {

    /** A bare screen that hosts the clipping task, as the offer screens do. */
    public static class Host extends FragmentActivity implements SupportTaskWatcher {
        @Override
        public void onSupportTaskFragmentReady(AsyncTaskSupportFragment fragment) {
        }
    }

    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // TimestampsManager is reset along with the app singletons, so sync timestamps from
        // earlier tests do not skip this test's syncs.
        StandInBackend.resetAppSingletons("com.brabera.beepngo.sync.TimestampsManager");
        server = StandInBackend.server();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Restores normal responses so the shared server does not fail for later tests.
        server.failWith = 0;
    }

    /** Runs every service request the app has started (but sign-in's), as each service does, until none is left. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // Started services are only queued under Robolectric; this pops each one and runs it until
        // the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (c != SignInService.class) {
                StandInBackend.process(c, intent);
            }
            // Idling after each service runs main-thread work it posted, which may queue more
            // services for the loop to pick up.
            ShadowLooper.idleMainLooper();
        }
    }

    private Cursor offer(String offerId) {
        // Column 0 is the local row id, 1 the pending local clip flag, 2 the synced clip flag.
        Cursor c = app.getContentResolver().query(OfferTable.CONTENT_URI,
                new String[]{"_id", "local_user_clipped", "user_clipped"}, "offer_id=?", new String[]{offerId}, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    private int clipCalls() {
        // The count is taken while holding the lock on the request list the server appends to.
        synchronized (server.requests) {
            return (int) server.requests.stream().filter(r -> r.path.equals("/v2/offers/clip")).count();
        }
    }

    @Test
    public void clipMadeWhileServerFailsIsKeptAndSentOnTheNextSync() throws Exception {
        StandInBackend.signInAnonymously(app);
        // Runs the services sign-in started, which load the offer rows this test reads.
        runStartedServices();
        long localId;
        try (Cursor c = offer("o2")) {
            localId = c.getLong(0);
        }
        // Every server response now carries status 500.
        server.failWith = 500;
        // Baseline, since sign-in and loading may already have made clip calls.
        int clipCalls = clipCalls();

        NonMemberOfferClippingAsyncTaskFragment clip = new NonMemberOfferClippingAsyncTaskFragment();
        clip.setArguments(NonMemberOfferClippingAsyncTaskFragment.createArgs(localId, true));
        clip.show(Robolectric.buildActivity(Host.class).setup().get(), "clip");
        ShadowLooper.idleMainLooper();
        // The clip runs in the background; this waits up to 100 polls of 50 ms, about 5 seconds,
        // for a result.
        for (int i = 0; i < 100 && clip.getClipResult() == null; i++) {
            Thread.sleep(50);
        }
        // The result is true although the server failed, because the clip is kept locally.
        assertTrue(clip.getClipResult());
        runStartedServices();

        // Exactly one clip request was attempted, and it failed.
        assertEquals(clipCalls + 1, clipCalls());
        try (Cursor c = offer("o2")) {
            assertEquals(1, c.getInt(1));
        }
        server.failWith = 0;
        // With normal responses back, the server still reports o2 as not clipped.
        assertFalse(BraberaRestApiFactory.getInstance(app).getOfferDetails("o2", null, null).getUserClipped());

        OfflineOfferClippingSyncService.startSync(app);
        runStartedServices();

        try (Cursor c = offer("o2")) {
            // After the sync the local flag is cleared and the clip is held in user_clipped.
            assertTrue(c.isNull(1));
            assertEquals(1, c.getInt(2));
        }
        assertTrue(BraberaRestApiFactory.getInstance(app).getOfferDetails("o2", null, null).getUserClipped());
    }
}
