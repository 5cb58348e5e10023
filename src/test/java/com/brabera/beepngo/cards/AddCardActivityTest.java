package com.brabera.beepngo.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.scanner.ScanBarcodeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AddCardActivityTest {

    private Application app;
    private String token;

    @Before
    public void setUp() throws Exception {
        CardsTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        token = StandInBackend.signInAnonymously(app);
        CardsTestSupport.sync(app, "com.brabera.beepngo.ACTION_SYNC_RETAILERS");
    }

    /** Picks the first listed program and answers the scanner with "enter manually". */
    private AddCardActivity pickProgramAndEnterManually() throws InterruptedException {
        AddCardActivity activity = Robolectric.buildActivity(AddCardActivity.class, AddCardActivity.createIntent(app, 1)).setup().get();
        ListView programs = activity.findViewById(R.id.suggestion_list);
        CardsTestSupport.waitFor(() -> programs.getAdapter().getCount() > 0);
        CardsTestSupport.layout(programs);
        shadowOf(programs).performItemClick(0);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScanBarcodeActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_FIRST_USER, null);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void cardAddedByHandIsListedAndOnTheServer() throws Exception {
        AddCardActivity activity = pickProgramAndEnterManually();
        ((EditText) activity.findViewById(R.id.edit_text_card_number)).setText("4006381333931");
        activity.findViewById(R.id.button_save).performClick();

        assertTrue(CardsTestSupport.waitFor(activity::isFinishing));
        try (Cursor c = app.getContentResolver().query(BeepNGoProviderContract.CardTable.CONTENT_URI,
                null, "card_number=?", new String[]{"4006381333931"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("EAN-13", c.getString(c.getColumnIndexOrThrow("barcode_type")));
        }
        assertTrue(CardsTestSupport.serverCards(token).contains("\"cardNumber\":\"4006381333931\""));
        assertTrue(CardsTestSupport.listedCardNames(app).contains(activity.getCardData().getCardName()));
    }
}
