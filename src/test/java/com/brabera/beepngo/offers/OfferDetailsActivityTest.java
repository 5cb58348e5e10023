/*
 * Drives the offer details screen and the screens it opens end to end against a BackendServer
 * started for each test with its own catalogue file. setUp points the app at that server, signs
 * in, and syncs retailers and offers, so the content provider holds the rows that rowId and the
 * screens look up. Each test clicks views and calls settle so background work reaches the main
 * thread. It then takes the next started activity or service from Robolectric's shadows and runs
 * it by hand, so each hop is explicit. Results are checked in the views or on the server through
 * the app's REST client.
 */
package com.brabera.beepngo.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.activities.StreamVideoActivity;
import com.brabera.beepngo.beaming.BeamResultService;
import com.brabera.beepngo.http.sync.BraberaSyncService;
import com.brabera.beepngo.protocol.BraberaRestApi;
import com.brabera.beepngo.protocol.ClipMemberOfferRequestData;
import com.brabera.beepngo.protocol.OfferCodeRequestData;
import com.brabera.beepngo.protocol.RateOfferRequestData;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.showatcheckout.OfferShowAtCheckoutActivity;
import com.brabera.beepngo.sync.OfferVotingSyncService;
import com.brabera.beepngo.sync.OfflineOfferClippingSyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import stubs.server.BackendServer;

/** Offer details: open, save, save to a card, rate and redeem, each test against a new stand-in serving this test's catalogue. */
@RunWith(RobolectricTestRunner.class)
public class OfferDetailsActivityTest {

    /**
     * This test's own server; tearDown stops it after moving the app back to the shared
     * StandInBackend server.
     */
    private BackendServer server;
    private Application app;
    /**
     * The app's REST client, fetched after pointAt and sign-in; tests use it both to set up server
     * state and to read back what the screens sent.
     */
    private BraberaRestApi api;

    @Before
    public void setUp() throws Exception {
        // The order matters: singletons are reset and the server is started and pointed at before
        // signing in, so the sign-in and both syncs reach this test's server.
        StandInBackend.resetAppSingletons();
        StandInBackend.server();
        server = BackendServer.start(0, new File("src/test/resources/offer-details-catalogue.json"));
        StandInBackend.pointAt(server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        StandInBackend.signInAnonymously(app);
        api = BraberaRestApiFactory.getInstance(app);
        // Retailers are synced before offers, and nothing queries offers until both have run.
        sync("com.brabera.beepngo.ACTION_SYNC_RETAILERS");
        sync("com.brabera.beepngo.ACTION_SYNC_OFFERS");
    }

    @After
    public void tearDown() throws Exception {
        // The app is moved back to the shared server before this one stops, so nothing after this
        // test is left aimed at a stopped server.
        StandInBackend.pointAt(StandInBackend.server().baseUrl());
        server.stop();
    }

    /** Runs one sync action through the app's sync service, as its handler does. */
    private void sync(String action) {
        StandInBackend.process(BraberaSyncService.class, new Intent(action));
    }

    /** Runs the next service the app started, which must be of the given class. */
    private void runStartedService(Class<? extends Service> service) {
        // Started services of other classes queued ahead of the wanted one are taken off the queue
        // and dropped, so a later call will not see them.
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent != null && !intent.getComponent().getClassName().equals(service.getName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        StandInBackend.process(service, intent);
    }

    /**
     * Maps an offer's server id to its local _id, which fragment tags, intents and transition
     * names use; it fails the test at once if the offer was not synced.
     */
    private long rowId(String serverId) {
        try (Cursor c = app.getContentResolver().query(BeepNGoProviderContract.OfferTable.CONTENT_URI,
                new String[]{"_id"}, "offer_id=?", new String[]{serverId}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    /** Opens the offer as the offer list does: with the list's query, so the pager swipes through the list. */
    private OfferDetailsActivity open(String serverId) {
        // Builds the screen through the full create-to-visible lifecycle, then settles so the
        // pages' loaders have delivered before the caller looks at views.
        return settle(Robolectric.buildActivity(OfferDetailsActivity.class, intentFor(serverId)).setup().get());
    }

    private Intent intentFor(String serverId) {
        // This is the list's query: all rows of the details view, no selection, sorted by _id, so
        // the pager holds the same rows in the same order as the list.
        Bundle listQuery = OfferDetailsActivity.createLoaderArgs(BeepNGoProviderContract.AllOfferDetailsView.CONTENT_URI, null, null, null, "_id");
        return OfferDetailsActivity.newIntentAtPosition(app, listQuery, 0, rowId(serverId), 0,
                OfferDetailsActivity.OfferLaunchAction.DEFAULT, null, "imageTransition_" + rowId(serverId));
    }

    private View page(OfferDetailsActivity activity, String serverId) {
        // Pages are tagged with the local row id; getView is null when the page's view has not
        // been created, and the caller then fails on its first findViewById.
        return activity.getSupportFragmentManager().findFragmentByTag("offer_details_" + rowId(serverId)).getView();
    }

    /** Lets background tasks and query handlers finish and their results reach the main thread. */
    private static <T> T settle(T value) {
        // Fifteen rounds of idling the main looper, each followed by a 30 ms sleep, give about 450
        // ms for background threads to post results. The final idle runs whatever was posted
        // during the last sleep. The value is passed through so a build call can be wrapped;
        // settle(null) just waits.
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return value;
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Fails unless the first activity started from the source screen is of the wanted class;
        // that activity is then built with the same intent and settled.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return settle(Robolectric.buildActivity(type, intent).setup().get());
    }

    @Test
    public void opensAnOfferAndShowsItsTitleAndReward() {
        OfferDetailsActivity activity = open("o2");
        View page = page(activity, "o2");

        // The big feature text holds only the number, 15, of the 15% reward.
        assertEquals("15% off vitamins", ((TextView) page.findViewById(R.id.text_offer_title)).getText().toString());
        assertEquals("15", ((TextView) page.findViewById(R.id.feature_text_big)).getText().toString());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The details view has six rows ordered by _id, and o2 is at index 1 of them.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void offerQueriedBeforeTheScreenStartedIsShownOnceItStarts() {
        // Only onCreate runs here; settling before the rest of the lifecycle lets the query finish
        // while the screen is not yet started. The title must still appear once start, resume and
        // visible run.
        ActivityController<OfferDetailsActivity> screen = Robolectric.buildActivity(OfferDetailsActivity.class, intentFor("o2")).create();
        settle(null);
        OfferDetailsActivity activity = settle(screen.start().postCreate(null).resume().visible().get());

        TextView title = (TextView) page(activity, "o2").findViewById(R.id.text_offer_title);
        assertTrue(title.isShown());
        assertEquals("15% off vitamins", title.getText().toString());
    }

    @Test
    public void savingAnOfferRecordsTheClipOnTheStandIn() throws Exception {
        OfferDetailsActivity activity = open("o2");
        page(activity, "o2").findViewById(R.id.button_save_or_remove).performClick();
        settle(null);

        // The click only records the clip in the app; the server sees it after the clipping sync
        // service's intent is run by hand.
        runStartedService(OfflineOfferClippingSyncService.class);

        assertTrue(api.getOfferDetails("o2", null, null).getUserClipped());
    }

    @Test
    public void memberOfferSavesToTheChosenCard() throws Exception {
        Map<String, String> card = new HashMap<>();
        card.put("cardName", "My Grocer");
        card.put("retailerId", "r1");
        card.put("cardNumber", "1234");
        // The card is created on the server directly, and the sync that follows brings it into the
        // app so the card chooser can list it.
        String cardServerId = api.uploadCard(card, null, null).getId();
        sync("com.brabera.beepngo.ACTION_SYNC_CHECKOUT");
        OfferDetailsActivity details = open("o1");

        page(details, "o1").findViewById(R.id.button_save_or_remove).performClick();
        ClipToCardActivity clip = next(details, ClipToCardActivity.class);
        ((LinearLayout) clip.findViewById(R.id.list_cards)).getChildAt(0).performClick();
        settle(null);

        // Passes only if the clip sent the server id of the card tapped at index 0.
        assertEquals(cardServerId, api.getOfferDetails("o1", null, null).getUserClippedCardId());
    }

    @Test
    public void memberOfferWithoutACardListsItsLogolessRetailerToAddOne() {
        // No card of the offer's retailer yet, and the catalogue gives that retailer no logo.
        OfferDetailsActivity details = open("o1");

        page(details, "o1").findViewById(R.id.button_save_or_remove).performClick();
        ClipToCardActivity clip = next(details, ClipToCardActivity.class);

        LinearLayout retailers = (LinearLayout) clip.findViewById(R.id.list_retailers);
        assertTrue(retailers.isShown());
        assertEquals("Corner Grocer", ((TextView) retailers.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
    }

    @Test
    public void ratingUpChangesTheCountOnTheStandIn() throws Exception {
        OfferDetailsActivity activity = open("o2");
        page(activity, "o2").findViewById(R.id.button_like).performClick();
        settle(null);

        // Each test has a fresh server, so one like brings the count to exactly 1 once the voting
        // sync has run.
        runStartedService(OfferVotingSyncService.class);

        assertEquals(1, (int) api.getOfferDetails("o2", null, null).getRatedUp());
    }

    @Test
    public void redeemingABarcodeOfferShowsItsBarcodeAtTheCheckoutAndTheStandInRecordsIt() throws Exception {
        OfferDetailsActivity details = open("o4");
        page(details, "o4").findViewById(R.id.button_redeem).performClick();
        RedeemOfferActivity redeem = next(details, RedeemOfferActivity.class);
        // The details screen starts the redeem screen, which in turn starts the checkout screen
        // without further input.
        OfferShowAtCheckoutActivity checkout = next(redeem, OfferShowAtCheckoutActivity.class);

        assertTrue(checkout.findViewById(R.id.barcode_view).isShown());
        assertShows(checkout, R.id.barcode_data_textview, "4006381333931");

        // The order matters: pressing done starts the beam result service, and the sync service is
        // run only after that service has run and the looper has settled.
        checkout.findViewById(R.id.done_button).performClick();
        runStartedService(BeamResultService.class);
        settle(null);
        runStartedService(BraberaSyncService.class);
        assertTrue(api.getOfferDetails("o4", null, null).getUserRedeemed());
    }

    @Test
    public void offerThatMustBeClippedCannotBeRedeemedBefore() {
        OfferDetailsActivity activity = open("o5");
        View page = page(activity, "o5");
        // This offer hides the redeem button until it is saved; saving shows it on the same page
        // without reopening the screen.
        assertEquals(View.GONE, page.findViewById(R.id.button_redeem).getVisibility());

        page.findViewById(R.id.button_save_or_remove).performClick();
        settle(null);

        assertEquals(View.VISIBLE, page.findViewById(R.id.button_redeem).getVisibility());
    }

    @Test
    public void redeemAtAChosenStoreShowsTheCodeTheStandInHandedOut() throws Exception {
        // Store locations are synced first so the store chooser has rows to pick from.
        sync("com.brabera.beepngo.ACTION_SYNC_LOCATIONS");
        OfferDetailsActivity details = open("o6");
        page(details, "o6").findViewById(R.id.button_redeem).performClick();
        RedeemOfferActivity redeem = next(details, RedeemOfferActivity.class);
        // The chooser intent is taken without next, so its class is not checked; it is built
        // directly as a RetailersActivity.
        Intent chooser = shadowOf(redeem).getNextStartedActivity();
        RetailersActivity stores = settle(Robolectric.buildActivity(RetailersActivity.class, chooser).setup().get());
        ((LinearLayout) stores.findViewById(R.id.list_locations)).getChildAt(1).performClick();
        // Robolectric does not pass results between separately built activities, so the store's
        // result code and intent are handed to the redeem screen by hand.
        shadowOf(redeem).receiveResult(chooser, shadowOf(stores).getResultCode(), shadowOf(stores).getResultIntent());
        settle(null);

        OfferShowAtCheckoutActivity checkout = next(redeem, OfferShowAtCheckoutActivity.class);
        // The expected code is asked for again after the redemption, so the test relies on the
        // server returning the same code for o6 on a second request.
        OfferCodeRequestData again = new OfferCodeRequestData();
        again.setId("o6");
        assertShows(checkout, R.id.non_barcode_data_textview, api.getOfferCode(again).getOfferCode());
    }

    /**
     * Fails if the view is hidden, even when its text matches.
     */
    private static void assertShows(Activity activity, int id, String text) {
        TextView view = (TextView) activity.findViewById(id);
        assertTrue(view.isShown());
        assertEquals(text, view.getText().toString());
    }

    @Test
    public void redeemAtARetailerPickedInTheDialogShowsItsBarcodeAfterTheWarning() {
        OfferDetailsActivity details = open("o2");
        page(details, "o2").findViewById(R.id.button_redeem).performClick();
        RedeemOfferActivity redeem = next(details, RedeemOfferActivity.class);
        View picker = redeem.getSupportFragmentManager().findFragmentByTag("retailer_picker_dialog").getView();
        ListView list = (ListView) picker.findViewById(R.id.list_retailers);
        // performItemClick needs a row view; getView with a null convertView builds a fresh row
        // for position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        picker.findViewById(R.id.positive_button).performClick();
        settle(null);
        // A limited-use offer away from its stores asks first; the pick must survive the picker closing.
        assertFalse(redeem.isFinishing());
        redeem.getSupportFragmentManager().findFragmentByTag("beam_special_offer_dialog").getView()
                .findViewById(R.id.positive_button).performClick();
        settle(null);

        OfferShowAtCheckoutActivity checkout = next(redeem, OfferShowAtCheckoutActivity.class);
        assertEquals("4006381333931", ((TextView) checkout.findViewById(R.id.barcode_data_textview)).getText().toString());
    }

    @Test
    public void playButtonStreamsTheOffersVideo() {
        OfferDetailsActivity details = open("o6");
        page(details, "o6").findViewById(R.id.button_play).performClick();

        // Only checks that the next started activity is the video screen; nothing about the stream
        // is asserted.
        next(details, StreamVideoActivity.class);
    }

    @Test
    public void internalPopupLinkLoadsTheOffersPageAndCanBeSilenced() {
        OffersActivity offers = settle(Robolectric.buildActivity(OffersActivity.class, OffersActivity.newTitledIntent(app, "All", null)).setup().get());
        RecyclerView list = (RecyclerView) offers.findViewById(R.id.list_offers);
        // Measuring and laying out by hand makes the RecyclerView create rows, so getChildCount
        // and the title scan below have children to look at.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.text_offer_title);
            if (title != null && "Ten off at the deli".equals(title.getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }

        InternalPopupWebViewActivity popup = next(offers, InternalPopupWebViewActivity.class);
        assertEquals("http://127.0.0.1:9/deli", shadowOf(popup.mWebView).getLastLoadedUrl());

        // The matching offer is o6, so ticking do-not-show-again must leave exactly one row for it
        // in the do-not-geofence table.
        popup.findViewById(R.id.do_not_show_again_layout).performClick();
        settle(null);
        try (Cursor c = app.getContentResolver().query(BeepNGoProviderContract.DoNotGeofenceOfferTable.CONTENT_URI,
                null, "offer_server_id=?", new String[]{"o6"}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /** Saves the offers on the stand-in and syncs them, as saving on another device would. */
    private void savedElsewhere(String... serverIds) throws Exception {
        // Each id is clipped on the server with a separate request, then a single offers sync
        // brings all the clips into the app.
        for (String id : serverIds) {
            ClipMemberOfferRequestData clip = new ClipMemberOfferRequestData();
            clip.setId(id);
            api.clipOffer(clip);
        }
        sync("com.brabera.beepngo.ACTION_SYNC_OFFERS");
    }

    private long retailerRowId(String serverId) {
        try (Cursor c = app.getContentResolver().query(BeepNGoProviderContract.RetailerTable.CONTENT_URI,
                new String[]{"_id"}, "server_id=?", new String[]{serverId}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    @Test
    public void basketRedeemsTheSelectedOffersOneAfterAnother() throws Exception {
        savedElsewhere("o4", "o5");
        // The basket intent takes the retailer's local row id, looked up from the server id r2.
        Intent intent = OffersActivity.newBasketIntent(app, retailerRowId("r2"), "Pine Pharmacy", "", 0, false);
        OffersActivity basket = settle(Robolectric.buildActivity(OffersActivity.class, intent).setup().get());
        RecyclerView list = (RecyclerView) basket.findViewById(R.id.list_offers);
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        // The beam button stays hidden until offers in the basket are selected.
        assertFalse(basket.findViewById(R.id.multiple_beam_button).isShown());
        // Taps every laid-out row, so both saved offers are selected.
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).performClick();
        }
        basket.findViewById(R.id.multiple_beam_button).performClick();
        settle(null);

        Intent first = shadowOf(basket).getNextStartedActivity();
        RedeemOfferActivity redeem = settle(Robolectric.buildActivity(RedeemOfferActivity.class, first).setup().get());
        Intent checkout = shadowOf(redeem).getNextStartedActivity();
        // The checkout screen is not settled; the volume-up key release is handled on it at once.
        OfferShowAtCheckoutActivity quickNext = Robolectric.buildActivity(OfferShowAtCheckoutActivity.class, checkout).setup().get();
        quickNext.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // The result is handed back by hand along the chain, from checkout to redeem and then from
        // redeem to basket, so the basket goes on to start the second offer.
        shadowOf(redeem).receiveResult(checkout, shadowOf(quickNext).getResultCode(), null);
        shadowOf(basket).receiveResult(first, shadowOf(redeem).getResultCode(), null);

        Intent second = shadowOf(basket).getNextStartedActivity();
        // The extra's key is the redeem screen's class name plus a suffix. The ids are compared as
        // sets, so either redemption order passes.
        String offerId = RedeemOfferActivity.class.getName() + "_EXTRA_OFFER_ID";
        assertEquals(new HashSet<>(Arrays.asList(rowId("o4"), rowId("o5"))),
                new HashSet<>(Arrays.asList(first.getLongExtra(offerId, 0), second.getLongExtra(offerId, 0))));
    }

    private String redeemedCode(String serverId) {
        // Opens the redeem screen for the offer directly, skipping the details screen, and reads
        // the shown code through the checkout screen's private getCodeData.
        RedeemOfferActivity redeem = settle(Robolectric.buildActivity(RedeemOfferActivity.class,
                RedeemOfferActivity.createIntent(app, rowId(serverId), null, null, true)).setup().get());
        OfferShowAtCheckoutActivity checkout = next(redeem, OfferShowAtCheckoutActivity.class);
        return ReflectionHelpers.callInstanceMethod(checkout, "getCodeData");
    }

    @Test
    public void openLoopBarcodeCountsUpFromItsStartOnEachRedeem() throws Exception {
        savedElsewhere("o7");

        // Two redeems of the same offer give codes that differ only in the counter digits, 00100
        // and then 00101.
        assertEquals("ABCDE00100XY", redeemedCode("o7"));
        assertEquals("ABCDE00101XY", redeemedCode("o7"));
    }

    @Test
    public void openingAnOfferRefreshesItFromTheStandIn() throws Exception {
        // The like is sent straight to the server, so the local row keeps its old count until the
        // details refresh writes the new one.
        RateOfferRequestData rate = new RateOfferRequestData();
        rate.setId("o2");
        rate.setUpDown("up");
        api.rateOffer(rate);
        open("o2");

        Intent refresh = shadowOf(app).getNextStartedService();
        // Services of other classes started while the screen opened are skipped until the details
        // refresh is found.
        while (!GetOfferDetailsService.class.getName().equals(refresh.getComponent().getClassName())) {
            refresh = shadowOf(app).getNextStartedService();
        }
        // The refresh is run by calling onHandleIntent by reflection on a service that Robolectric
        // has set up.
        ReflectionHelpers.callInstanceMethod(Robolectric.setupService(GetOfferDetailsService.class), "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, refresh));

        try (Cursor c = app.getContentResolver().query(BeepNGoProviderContract.OfferTable.CONTENT_URI,
                new String[]{"rated_up"}, "offer_id=?", new String[]{"o2"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }
    }
}
