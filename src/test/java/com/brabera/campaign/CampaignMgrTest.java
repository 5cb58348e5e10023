/*
 * Runs CampaignMgr on one campaign loaded from JSON and checks when it is shown, hidden and
 * deleted, using a listener that records its calls in order. MemoryDB holds campaigns and events
 * in memory for the engine. Listener calls arrive through a Handler on the main looper, so the
 * looper is idled before each check of the recorded calls.
 */
package com.brabera.campaign;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.brabera.campaign.model.Campaign;
import com.brabera.campaign.model.CampaignView;
import com.brabera.campaign.model.Event;
import com.brabera.campaign.model.EventType;
import com.brabera.campaign.model.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CampaignMgrTest {

    /** The app hands the engine its event store; this one keeps events in memory. */
    static class MemoryDB implements DB {
        /**
         * Keyed by campaign id: saving an id again replaces the campaign, and insertion order is
         * the order getCampaigns returns.
         */
        final Map<String, Campaign> campaigns = new LinkedHashMap<>();
        final List<Event> events = new ArrayList<>();
        public void saveCampaign(Campaign c) { campaigns.put(c.id, c); }
        public List<Campaign> getCampaigns() { return new ArrayList<>(campaigns.values()); }
        public void deleteCampaign(String id) { campaigns.remove(id); }
        public void saveEvent(Event e) { events.add(e); }
        /**
         * Times are always 0, so conditions on when an event happened are not exercised here.
         */
        public long getFirstTimeOf(EventType t, String id) { return 0; }
        public long getLastTimeOf(EventType t, String id) { return 0; }
        public long getCount(EventType t, String id) {
            long n = 0;
            // Counts events of the type across all campaigns when id is null; after three BEAM
            // events with a null campId, getCount(BEAM, null) is 3.
            for (Event e : events) if (e.type == t && (id == null || id.equals(e.campId))) n++;
            return n;
        }
    }

    final List<String> calls = new ArrayList<>();

    final CampaignListener listener = new CampaignListener() {
        public void showCampaign(String id, CampaignView view) { calls.add("show " + id + " " + view.action); }
        public void hideCampaign(String id) { calls.add("hide " + id); }
        public void onUpdateFailed(String url, IOException cause) { }
        public void onUpdateComplete(String url) { }
    };

    @Test
    public void showsAfterThirdBeamHidesOnActionAndDeletesOncePinIsSet() throws IOException {
        MemoryDB db = new MemoryDB();
        CampaignMgr mgr = new CampaignMgr(new State(), db, listener, new Handler(Looper.getMainLooper()));
        mgr.updateJson("[{\"id\":\"rate\",\"condition\":\"(> (# BEAM) 2)\",\"hideOn\":\"(on POP_ACTION $)\","
                + "\"deleteOn\":\"(= ($ HAS_PIN) 1)\",\"view\":{\"action\":\"RATE_APP\"}}]");

        for (int i = 0; i < 2; i++) mgr.logEvent(new Event(EventType.BEAM, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", calls.toString());
        // The third BEAM is what brings the show call, as the calls recorded after the next idle
        // confirm.
        mgr.logEvent(new Event(EventType.BEAM, null));
        mgr.logEvent(new Event(EventType.POP_OPEN, "rate"));
        mgr.logEvent(new Event(EventType.POP_ACTION, "rate"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[show rate RATE_APP, hide rate]", calls.toString());

        mgr.logEvent(new Event(EventType.PIN_SET, null));
        // Deletion is checked without idling the looper, so logging PIN_SET removes the campaign
        // from the store on the caller's thread.
        assertEquals(0, db.getCampaigns().size());
    }
}
