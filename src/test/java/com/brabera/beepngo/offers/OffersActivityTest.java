/*
 * Holds the helpers the other offer tests share: sign in and sync, settle the loaders, and collect
 * the texts of views with one id. It also has one test of the All category list. The tall h1600dp
 * screen gives the lists room for all their rows to be laid out, which the texts helper needs in
 * order to see them.
 */
package com.brabera.beepngo.offers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.http.sync.BraberaSyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class OffersActivityTest {

    /**
     * Class names passed to StandInBackend.resetSingletons at the start of every signInAndSync
     * call.
     */
    static final String[] SINGLETONS = {"com.brabera.beepngo.bus.BusProvider", "com.brabera.beepngo.user.UserManager",
            "com.brabera.beepngo.login.LoginPrefs", "com.brabera.beepngo.device.DeviceManager",
            "com.brabera.beepngo.EnvironmentManager", "com.brabera.beepngo.http.sync.SyncManager",
            "com.brabera.beepngo.offers.OfferLocationManager"};

    private Application app;

    /** Signs in and runs the app's own sync of retailers, categories and offers against the stand-in. */
    static void signInAndSync(Application app) throws Exception {
        StandInBackend.resetSingletons(SINGLETONS);
        StandInBackend.signInAnonymously(app);
        // Runs the sync actions in order: retailers, then categories, then offers, each named by
        // appending to the same action prefix.
        for (String action : new String[] {"RETAILERS", "CATEGORIES", "OFFERS"}) {
            Intent intent = new Intent(app, BraberaSyncService.class).setAction("com.brabera.beepngo.ACTION_SYNC_" + action);
            StandInBackend.process(BraberaSyncService.class, intent);
        }
    }

    /** Lets the loaders' background threads finish and their results reach the main thread. */
    static void settle() throws InterruptedException {
        // Each of the 20 rounds sleeps 50 ms for background threads, then moves the main looper's
        // clock on by 4 seconds so delayed posts run. That is about 1 s of real time and 80 s of
        // looper time.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        }
    }

    /** The texts of the views with the given id under root, in screen order. */
    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        // Walks the tree depth first, checking each view before its children, so texts come out in
        // tree order; with no match the list is empty.
        if (root.getId() == id && root instanceof TextView) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return out;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        signInAndSync(app);
    }

    private List<String> offerTitles(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(OffersActivity.class, intent).setup().get();
        settle();
        // Only titles in list_offers are collected, and only from rows that were laid out.
        return texts(activity.findViewById(R.id.list_offers), R.id.text_offer_title);
    }

    @Test
    public void allCategoryListShowsTheStandInsOffersByRank() throws Exception {
        // The stand-in no longer serves its expired offer; the rest come in rank order.
        assertEquals(Arrays.asList("Save 1.00 on yogurt", "15% off vitamins", "50c off oat cereal"),
                offerTitles(OffersActivity.newTitledIntent(app, "All", null)));
    }
}
