package com.brabera.beepngo.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.DialogFragment;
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
public class CardDetailsActivityTest {

    private Application app;
    private String token;

    @Before
    public void setUp() throws Exception {
        CardsTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        token = StandInBackend.signInAnonymously(app);
        CardsTestSupport.runSyncs(app);
    }

    @Test
    public void removedCardLeavesTheListAndTheServer() throws Exception {
        long id = CardsTestSupport.savedCard(app, "Library card", "LIB-777");
        assertTrue(CardsTestSupport.serverCards(token).contains("LIB-777"));
        assertTrue(CardsTestSupport.listedCardNames(app).contains("Library card"));
        CardDetailsActivity activity = CardsTestSupport.openDetails(app, id);
        assertEquals("LIB-777", ((TextView) activity.findViewById(R.id.card_number_text_view)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ShadowLooper.idleMainLooper();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("delete_card_dialog");
        confirm.getView().findViewById(R.id.positive_button).performClick();
        assertTrue(CardsTestSupport.waitFor(activity::isFinishing));

        CardsTestSupport.runSyncs(app);
        assertFalse(CardsTestSupport.serverCards(token).contains("LIB-777"));
        assertFalse(CardsTestSupport.listedCardNames(app).contains("Library card"));
    }

    @Test
    public void tappingTheCardImageOpensTheImageViewer() throws Exception {
        long id = CardsTestSupport.savedCard(app, "Museum pass", "MUS-9");
        CardDetailsActivity activity = CardsTestSupport.openDetails(app, id);
        activity.findViewById(R.id.card_front_image_view).performClick();
        assertTrue(CardsTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));

        CardImageViewerActivity viewer = Robolectric.buildActivity(CardImageViewerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        android.widget.ImageView front = viewer.findViewById(R.id.front_view);
        assertTrue(CardsTestSupport.waitFor(() -> front.getDrawable() != null));
    }

    @Test
    public void giftBalanceEditedOnDetailsReachesTheServer() throws Exception {
        long id = CardsTestSupport.savedCard(app, 2, "Book voucher", "BV-12");
        CardDetailsActivity activity = CardsTestSupport.openDetails(app, id);
        activity.findViewById(R.id.button_edit_balance).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EditGiftCardBalanceDialogFragment).findFirst().get();
        ((android.widget.EditText) dialog.getView().findViewById(R.id.new_balance_edit)).setText("42.75");
        dialog.getView().findViewById(R.id.positive_button).performClick();
        ShadowLooper.idleMainLooper();

        CardsTestSupport.runSyncs(app);
        assertTrue(CardsTestSupport.serverCards(token).contains("\"amount\":42.75"));
    }
}
