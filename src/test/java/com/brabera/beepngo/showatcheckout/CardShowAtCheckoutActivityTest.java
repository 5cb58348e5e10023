/*
 * Exercises the card checkout screen with real rendering, so the drawn barcode can be decoded back
 * with ZXing. insertCard writes a card row through the content provider and returns its id.
 * checkout reads that row from the card-retailer view and builds the launch intent with CardUtils.
 * Three cases are covered: a scannable EAN-13 card, a card with no symbology that shows plain
 * text, and a device whose beaming service has gone. In that last case, pressing done must still
 * count a beam and hand it to BeamResultService. Running that service on a worker thread must then
 * record the beam, a history entry and an upload sync.
 */
package com.brabera.beepngo.showatcheckout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.beaming.BeamResultService;
import com.brabera.beepngo.beaming.BeamingServiceManager;
import com.brabera.beepngo.cards.CardUtils;
import com.brabera.beepngo.device.DeviceManager;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardShowAtCheckoutActivityTest {

    /**
     * Singleton classes reset before each test; the offer and widget tests reuse this list for the
     * same reset.
     */
    public static final String[] SINGLETONS = {"com.brabera.beepngo.bus.BusProvider", "com.brabera.beepngo.user.UserManager",
            "com.brabera.beepngo.login.LoginPrefs", "com.brabera.beepngo.device.DeviceManager",
            "com.brabera.beepngo.beaming.BeamingServiceManager", "com.brabera.beepngo.image.ImageLoader",
            "com.brabera.beepngo.cards.CardImageLoader", "com.brabera.beepngo.cards.CardSortPreference",
            "com.brabera.beepngo.utils.flurry.FlurryHelper", "com.brabera.beepngo.utils.countly.OfferAnalytics",
            "com.brabera.beepngo.utils.HelpshiftManager", "com.brabera.beepngo.http.sync.SyncManager"};

    private android.app.Application app;

    @Before
    public void setUp() {
        StandInBackend.resetSingletons(SINGLETONS);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * barcode_data is set to the card number, so the scanned value and the shown number are the
     * same string; returns the new row id parsed from the inserted URI.
     */
    public static long insertCard(Context context, String serverId, String name, String number, String symbology) {
        ContentValues v = new ContentValues();
        v.put("server_id", serverId);
        v.put("card_name", name);
        v.put("card_number", number);
        v.put("barcode_data", number);
        v.put("barcode_type", symbology);
        v.put("card_type", 1);
        return ContentUris.parseId(context.getContentResolver().insert(BeepNGoProviderContract.CardTable.CONTENT_URI, v));
    }

    /** Draws the view on white, as the screen shows it, and reads it with ZXing. */
    public static String readBarcode(View view) throws Exception {
        // The bitmap takes the view's laid-out size, so the view must already be measured and
        // drawn by the activity's setup.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The white fill keeps transparent pixels light; on a transparent bitmap they would read
        // as dark and hide the bars.
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // HybridBinarizer turns luminance into black and white; MultiFormatReader tries each known
        // format and throws when no code is found, so a failed decode fails the test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /**
     * Builds the launch intent from the card-retailer view row, as the app does, then starts the
     * screen with it; the cursor is closed before the activity is built.
     */
    private CardShowAtCheckoutActivity checkout(long id) {
        Intent intent;
        try (Cursor card = app.getContentResolver().query(BeepNGoProviderContract.CardRetailerView.CONTENT_URI,
                null, "_id=?", new String[]{String.valueOf(id)}, null)) {
            // Fails here if the view has no row for that id, such as when the insert did not reach
            // it.
            assertTrue(card.moveToFirst());
            intent = CardUtils.buildCheckoutIntent(app, card);
        }
        return Robolectric.buildActivity(CardShowAtCheckoutActivity.class, intent).setup().get();
    }

    @Test
    public void ean13CardShowsBarsZxingReadsBack() throws Exception {
        CardShowAtCheckoutActivity activity = checkout(insertCard(app, "card-ean", "Grocer", "4006381333931", "EAN-13"));

        View barcode = activity.findViewById(R.id.barcode_view);
        assertTrue(barcode.isShown());
        assertEquals("4006381333931", readBarcode(barcode));
        TextView number = (TextView) activity.findViewById(R.id.barcode_data_textview);
        assertTrue(number.isShown());
        assertEquals("4006381333931", number.getText().toString());
        // No beaming on this device, so the screen is brightened for an optical scanner.
        assertEquals(0.99f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        // Tapping the number opens an enlarged view of it; idling commits the fragment transaction
        // so the tagged fragment can be found.
        number.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag("LargeBarcodeDataDialogFragment").isAdded());
    }

    @Test
    public void plainTextCardShowsItsCode() {
        // A null symbology makes the screen show the code as text instead of bars.
        CardShowAtCheckoutActivity activity = checkout(insertCard(app, "card-text", "Gift", "GIFT-5521", null));

        TextView code = (TextView) activity.findViewById(R.id.non_barcode_data_textview);
        assertTrue(code.isShown());
        assertEquals("GIFT-5521", code.getText().toString());
    }

    /** A device that beamed before, with the barcode service gone: the service client's not-capable path runs. */
    @Test
    public void withServiceGoneDoneStillRecordsTheBeam() throws Exception {
        DeviceManager device = DeviceManager.getInstance(app);
        // Both flags are set so the screen tries to reach the beaming service on open.
        device.setHardwareBsaCapable(true);
        device.setBsaServiceInstalled(true);
        long id = insertCard(app, "card-beam", "Grocer", "4006381333931", "EAN-13");
        CardShowAtCheckoutActivity activity = checkout(id);
        // Idling runs the service client's callbacks; the not-capable path clears the hardware
        // flag and leaves the manager disconnected.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(device.isHardwareBsaCapable());
        assertFalse(BeamingServiceManager.getInstance(app).isConnected());
        assertEquals(View.GONE, activity.findViewById(R.id.enable_beaming_button).getVisibility());

        activity.findViewById(R.id.done_button).performClick();
        assertTrue(activity.isFinishing());
        Intent beam = null;
        // The service start arrives asynchronously, so this polls up to 200 times at 20 ms, about
        // 4 seconds.
        for (int i = 0; i < 200 && beam == null; i++) {
            Thread.sleep(20);
            beam = shadowOf(app).getNextStartedService();
        }
        assertEquals(BeamResultService.class.getName(), beam.getComponent().getClassName());
        Uri cardUri = ContentUris.withAppendedId(BeepNGoProviderContract.CardTable.CONTENT_URI, id);
        // The card's beam count is already 1 before the service runs, so the done press updates it
        // directly.
        try (Cursor c = app.getContentResolver().query(cardUri, new String[]{"server_beam_count"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }

        // The service records the beam after waiting for a location fix, which never comes here.
        final BeamResultService service = Robolectric.setupService(BeamResultService.class);
        final Intent work = beam;
        // processIntent blocks while it waits, so it runs off the main thread and the test keeps
        // the main looper moving.
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "processIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, work)));
        worker.start();
        // Each round advances the main looper by 5 seconds so any timed callbacks fire; it stops
        // once the worker ends and a beam row exists, or after 500 rounds.
        for (int i = 0; i < 500 && (worker.isAlive() || countBeams() == 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        assertEquals(1, countBeams());
        try (Cursor h = app.getContentResolver().query(BeepNGoProviderContract.HistoryTable.CONTENT_URI,
                new String[]{"action", "type"}, "card_id=?", new String[]{"card-beam"}, null)) {
            assertTrue(h.moveToFirst());
            assertEquals("beamed", h.getString(0));
        }
        // Recording the beam must also queue its upload.
        assertEquals("com.brabera.beepngo.ACTION_SYNC_UPLOAD_CARD_BEAM", shadowOf(app).getNextStartedService().getAction());
    }

    /**
     * Counts successful beam rows for the card inserted as "card-beam".
     */
    private int countBeams() {
        try (Cursor c = app.getContentResolver().query(BeepNGoProviderContract.BeamCountTable.CONTENT_URI,
                null, "server_id=? AND beam_status=?", new String[]{"card-beam", "success"}, null)) {
            return c.getCount();
        }
    }
}
