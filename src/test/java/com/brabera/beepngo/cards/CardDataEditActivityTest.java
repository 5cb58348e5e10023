/*
 * Drives the card edit screen end to end under Robolectric. Each test saves a card with
 * CardsTestSupport.savedCard, which also uploads it during a sync run. It then opens
 * CardDetailsActivity and follows its Update action into CardDataEditActivity, edits fields and
 * saves. Last, it drains the sync requests the save queued and reads the user's cards back from
 * the StandInBackend server with the token from setUp.
 */
package com.brabera.beepngo.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CardDataEditActivityTest {

    private Application app;
    private String token;

    @Before
    public void setUp() throws Exception {
        // reset clears the listed app singletons before sign-in, and runSyncs drains any sync
        // requests started so far, so no earlier service intent is still pending when a test
        // begins.
        CardsTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        token = StandInBackend.signInAnonymously(app);
        CardsTestSupport.runSyncs(app);
    }

    /** Opens the card's details and, from its Update action, the edit screen. */
    private CardDataEditActivity openEditor(long id) throws Exception {
        CardDetailsActivity details = CardsTestSupport.openDetails(app, id);
        shadowOf(details).clickMenuItem(R.id.action_update);
        // Robolectric only records a started activity and does not launch it, so the intent the
        // Update action started is replayed into a newly built editor.
        return Robolectric.buildActivity(CardDataEditActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
    }

    @Test
    public void editedNameReachesTheServerAfterASync() throws Exception {
        long id = CardsTestSupport.savedCard(app, "Gym pass", "GYM-0042");
        assertTrue(CardsTestSupport.serverCards(token).contains("\"cardName\":\"Gym pass\""));

        CardDataEditActivity activity = openEditor(id);
        EditText name = activity.findViewById(R.id.edit_other_card_name);
        // The editor fills its fields after setup, so the name is polled until the saved value
        // appears; text typed before that could be replaced when the field is filled.
        assertTrue(CardsTestSupport.waitFor(() -> "Gym pass".equals(name.getText().toString())));
        name.setText("Swimming pool pass");
        activity.findViewById(R.id.text_more_options).performClick();
        // The note field is reached through the more-options toggle; idling the main looper lets
        // the click take effect before the note is typed.
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.edit_note)).setText("Locker 12");
        activity.findViewById(R.id.button_save).performClick();
        assertTrue(CardsTestSupport.waitFor(activity::isFinishing));

        // Saving only queues a sync, so the new name reaches the server only after runSyncs
        // processes that request.
        CardsTestSupport.runSyncs(app);
        String cards = CardsTestSupport.serverCards(token);
        assertTrue(cards, cards.contains("\"cardName\":\"Swimming pool pass\""));
        assertTrue(CardsTestSupport.listedCardNames(app).contains("Swimming pool pass"));
        TextView notes = CardsTestSupport.openDetails(app, id).findViewById(R.id.notes_textview);
        assertTrue(CardsTestSupport.waitFor(() -> "Locker 12".equals(notes.getText().toString()) && notes.isShown()));
    }

    @Test
    public void typingADigitKeepsTheStoredBarcodeType() throws Exception {
        long id = CardsTestSupport.savedCard(app, "Bike club", "4455");
        CardDataEditActivity activity = openEditor(id);
        EditText number = activity.findViewById(R.id.edit_text_card_number);
        assertTrue(CardsTestSupport.waitFor(() -> "4455".equals(number.getText().toString())));
        // savedCard stored "4455" as both number and barcode data with type Code128; appending
        // gives "44556", all digits, and the icon must still show the stored Code128 type.
        number.append("6");
        ImageView icon = activity.findViewById(R.id.icon_barcode);
        assertEquals(R.drawable.type_code128, shadowOf(icon.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.button_save).performClick();
        assertTrue(CardsTestSupport.waitFor(activity::isFinishing));

        CardsTestSupport.runSyncs(app);
        String cards = CardsTestSupport.serverCards(token);
        // Both the grown number and the unchanged barcode type must be in the server's JSON after
        // the sync.
        assertTrue(cards, cards.contains("\"cardNumber\":\"44556\"") && cards.contains("\"barcodeType\":\"Code128\""));
    }
}
