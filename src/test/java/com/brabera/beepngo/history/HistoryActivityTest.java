/*
 * Checks the history screen against the backend StandInBackend starts. clipAndBeamOnServer records
 * a clip of o2 and a successful redeem of o1 through the REST API. HistoryActivity then loads both
 * as rows. One test deletes all history and checks the server and the local table; the other taps
 * the offer row and checks which activity opens. setUp keeps the API client in a field so tests
 * can both add server data and check it. Neither test assumes a row order: each finds its row by
 * its text.
 */
package com.brabera.beepngo.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.offers.OfferDetailsActivity;
import com.brabera.beepngo.protocol.BraberaRestApi;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.protocol.ClipMemberOfferRequestData;
import com.brabera.beepngo.protocol.OfferBeamRequestData;
import com.brabera.beepngo.protocol.responsehandler.OfferProtocolToDatabaseConverter;
import com.brabera.beepngo.provider.BeepNGoProviderContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    private Application app;
    private BackendServer server;
    private BraberaRestApi api;

    @Before
    public void setUp() throws Exception {
        StandInBackend.resetAppSingletons();
        server = StandInBackend.server();
        app = RuntimeEnvironment.getApplication();
        StandInBackend.signInAnonymously(app);
        // The client from BraberaRestApiFactory, used to add and check server data.
        api = BraberaRestApiFactory.getInstance(app);
    }

    /** The user saves offer o2 and redeems offer o1 at a checkout; the server records both as history. */
    private void clipAndBeamOnServer() throws Exception {
        ClipMemberOfferRequestData clip = new ClipMemberOfferRequestData();
        clip.setId("o2");
        api.clipOffer(clip);
        OfferBeamRequestData beam = new OfferBeamRequestData();
        beam.setId("o1");
        beam.setBeamStatus("success");
        // beamedAt is in seconds, so the millisecond clock is divided by 1000.
        beam.setBeamedAt(System.currentTimeMillis() / 1000);
        api.beamOffer(beam);
    }

    private static TextView rowText(ListView list, int position, int id) {
        // Builds a fresh row view through the adapter and reads one TextView from it.
        return (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
    }

    @Test
    public void fetchShowsBeamAndClipAndDeleteAllEmptiesHereAndOnServer() throws Exception {
        clipAndBeamOnServer();

        final HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // One row for the beam and one for the clip.
        StandInBackend.waitFor(() -> activity.mListView.getCount() == 2);
        // The progress view is hidden once loading has finished.
        assertEquals(View.GONE, activity.mProgress.getVisibility());
        // The row naming yogurt is treated as the beam, so the clip is at 1 - beam: a beam at 0
        // puts the clip at 1.
        int beam = rowText(activity.mListView, 0, R.id.text_history_name).getText().toString().contains("yogurt") ? 0 : 1;
        assertTrue(rowText(activity.mListView, beam, R.id.text_history_action).getText().toString().startsWith("Redeemed on"));
        assertEquals("15% off vitamins", rowText(activity.mListView, 1 - beam, R.id.text_history_name).getText().toString());

        // Delete asks for confirmation first; idle shows the dialog so it can be found by its tag.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        shadowOf(Looper.getMainLooper()).idle();
        BasicDialog confirm = (BasicDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("com.brabera.beepngo.history.DELETE_HISTORY_CONFIRM_FRAGMENT_TAG");
        confirm.getView().findViewById(R.id.positive_button).performClick();

        // Once the list is empty, both the server's account history and the local HistoryTable
        // must be empty too.
        StandInBackend.waitFor(() -> activity.mListView.getCount() == 0);
        assertEquals(0, api.getMyAccountHistory(null).size());
        Cursor local = app.getContentResolver().query(BeepNGoProviderContract.HistoryTable.CONTENT_URI, null, null, null, null);
        assertEquals(0, local.getCount());
        local.close();
    }

    @Test
    public void tappingAnOfferRowOpensThatOffersDetails() throws Exception {
        clipAndBeamOnServer();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Stores o2's details in the local offer table so the history row has a local offer to
        // open. The converter collects the operations, which are then applied as one batch.
        OfferProtocolToDatabaseConverter.processOfferData(app, ops, api.getOfferDetails("o2", null, null), null);
        app.getContentResolver().applyBatch(BeepNGoProviderContract.AUTHORITY, ops);

        final HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        StandInBackend.waitFor(() -> activity.mListView.getCount() == 2);
        // The clip row is found by its 15% title prefix.
        int row = rowText(activity.mListView, 0, R.id.text_history_name).getText().toString().startsWith("15%") ? 0 : 1;

        activity.mListView.getAdapter().getView(row, null, activity.mListView).performClick();

        // The started OfferDetailsActivity must carry o2's local _id as row_id.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfferDetailsActivity.class.getName(), started.getComponent().getClassName());
        Cursor offer = app.getContentResolver().query(BeepNGoProviderContract.OfferTable.CONTENT_URI, new String[]{"_id"},
                "offer_id=?", new String[]{"o2"}, null);
        offer.moveToFirst();
        assertEquals(offer.getLong(0), started.getLongExtra("row_id", -1));
        offer.close();
    }
}
