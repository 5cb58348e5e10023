/*
 * Drives AddCardActivity end to end against the local backend. Each test signs in anonymously and
 * syncs retailers so a program list exists, picks the first program, and gets past
 * ScanBarcodeActivity either with a scan result or by choosing manual entry. The tests then check
 * a saved card in the content provider, on the server and in the card list, and also cover gift
 * card currency picking, a scanned barcode, an empty number, and a gallery photo that goes through
 * AdjustCardImageActivity and is then viewed and flipped.
 */
package com.brabera.beepngo.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.scanner.AdjustCardImageActivity;
import com.brabera.beepngo.scanner.ScanBarcodeActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AddCardActivityTest {

    private Application app;
    private String token;

    @Before
    public void setUp() throws Exception {
        // Runs before sign-in, so the token and the retailers belong to a freshly reset app.
        CardsTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // Kept to read this user's cards back from the server.
        token = StandInBackend.signInAnonymously(app);
        // The program list the helpers wait on is filled from these retailers.
        CardsTestSupport.sync(app, "com.brabera.beepngo.ACTION_SYNC_RETAILERS");
    }

    /** Picks the first listed program; the scanner it opens gets the given step, and its result goes back. */
    private AddCardActivity pickProgramAndScan(java.util.function.Consumer<ScanBarcodeActivity> scannerStep) throws InterruptedException {
        // Uses card type 1; the gift card test passes 2.
        return pickProgramAndScan(1, scannerStep);
    }

    private AddCardActivity pickProgramAndScan(int cardType, java.util.function.Consumer<ScanBarcodeActivity> scannerStep) throws InterruptedException {
        AddCardActivity activity = Robolectric.buildActivity(AddCardActivity.class, AddCardActivity.createIntent(app, cardType)).setup().get();
        ListView programs = activity.findViewById(R.id.suggestion_list);
        // The list fills asynchronously, so this polls until at least one program is shown.
        CardsTestSupport.waitFor(() -> programs.getAdapter().getCount() > 0);
        // Lays the list out so that item 0 has a view to click.
        CardsTestSupport.layout(programs);
        shadowOf(programs).performItemClick(0);
        // Picking a program opens the scanner for a result; its intent is used again below to
        // route that result back.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        ScanBarcodeActivity scanner = Robolectric.buildActivity(ScanBarcodeActivity.class, scan).setup().get();
        scannerStep.accept(scanner);
        // Gives the scanner up to a second of main-looper time to act on the step and finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(scanner.isFinishing());
        // Hands the scanner's result code and data back, as the system would once it closes.
        shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private AddCardActivity pickProgramAndEnterManually() throws InterruptedException {
        // Manual entry closes the scanner without a barcode, leaving the number field to be typed
        // in.
        return pickProgramAndScan(scanner -> scanner.findViewById(R.id.enter_barcode_manually_text).performClick());
    }

    @Test
    public void cardAddedByHandIsListedAndOnTheServer() throws Exception {
        AddCardActivity activity = pickProgramAndEnterManually();
        ((EditText) activity.findViewById(R.id.edit_text_card_number)).setText("4006381333931");
        // Saving is handled asynchronously; the next line waits for the activity to finish before
        // anything is checked.
        activity.findViewById(R.id.button_save).performClick();

        assertTrue(CardsTestSupport.waitFor(activity::isFinishing));
        // The card row must exist locally, with its barcode type worked out from the 13-digit
        // number as EAN-13.
        try (Cursor c = app.getContentResolver().query(BeepNGoProviderContract.CardTable.CONTENT_URI,
                null, "card_number=?", new String[]{"4006381333931"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("EAN-13", c.getString(c.getColumnIndexOrThrow("barcode_type")));
        }
        // The server's card list is matched as raw JSON text, so this depends on the exact field
        // spelling and quoting.
        assertTrue(CardsTestSupport.serverCards(token).contains("\"cardNumber\":\"4006381333931\""));
        // The card also appears in the app's card list under the name the form built.
        assertTrue(CardsTestSupport.listedCardNames(app).contains(activity.getCardData().getCardName()));
    }

    @Test
    public void giftCardWithPickedCurrencyIsSavedAndSynced() throws Exception {
        // Card type 2 opens the gift card form, which has the currency and value fields used
        // below.
        AddCardActivity activity = pickProgramAndScan(2, scanner -> scanner.findViewById(R.id.enter_barcode_manually_text).performClick());
        ((EditText) activity.findViewById(R.id.edit_text_card_number)).setText("GC-5555");
        activity.findViewById(R.id.gift_card_currency_text).performClick();
        // The currency field opens CardCurrenciesActivity for a result.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        CardCurrenciesActivity currencies = Robolectric.buildActivity(CardCurrenciesActivity.class, pick).setup().get();
        ListView list = currencies.findViewById(R.id.currencies_list);
        ((EditText) currencies.findViewById(R.id.search_currencies)).setText("EUR");
        // The search for EUR must narrow the list to exactly one row before that row is clicked.
        assertTrue(CardsTestSupport.waitFor(() -> list.getAdapter().getCount() == 1));
        CardsTestSupport.layout(list);
        shadowOf(list).performItemClick(0);
        shadowOf(activity).receiveResult(pick, shadowOf(currencies).getResultCode(), shadowOf(currencies).getResultIntent());
        // The form shows the currency's symbol, not its code.
        assertEquals("€", ((TextView) activity.findViewById(R.id.gift_card_currency_text)).getText().toString());
        ((EditText) activity.findViewById(R.id.edit_gift_card_value)).setText("25.50");
        activity.findViewById(R.id.button_save).performClick();
        assertTrue(CardsTestSupport.waitFor(activity::isFinishing));

        // Runs the queued sync services so the currency and amount reach the server before it is
        // read.
        CardsTestSupport.runSyncs(app);
        String cards = CardsTestSupport.serverCards(token);
        // The typed 25.50 comes back from the server as the JSON number 25.5.
        assertTrue(cards, cards.contains("\"currency\":\"EUR\"") && cards.contains("\"amount\":25.5") && cards.contains("\"giftCard\":true"));
    }

    @Test
    public void scannedBarcodeFillsNumberAndFormat() throws Exception {
        // Hands a decoded EAN_13 result straight to the scanner, with no camera frame involved.
        AddCardActivity activity = pickProgramAndScan(scanner -> scanner.barcodeResult(
                new BarcodeResult(new Result("9780201379624", null, null, BarcodeFormat.EAN_13), null)));

        EditText number = activity.findViewById(R.id.edit_text_card_number);
        assertEquals("9780201379624", number.getText().toString());
        // A scanned number is locked against editing.
        assertFalse(number.isEnabled());
        assertEquals("EAN-13", activity.getCardData().getBarcodeType());
        assertEquals("scanned", activity.getCardData().getCardSource());
    }

    @Test
    public void emptyCardNumberIsRefusedWithTheScreensMessage() throws Exception {
        AddCardActivity activity = pickProgramAndEnterManually();
        // Saves with the number left empty.
        activity.findViewById(R.id.button_save).performClick();
        ShadowLooper.idleMainLooper();

        EditText number = activity.findViewById(R.id.edit_text_card_number);
        // The field's error is the app's required-field string.
        assertEquals(app.getString(R.string.error_required), String.valueOf(number.getError()));
        assertFalse(activity.isFinishing());
        // No UploadNewCardAsyncTaskFragment was added, so the save stopped at validation.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("UploadNewCardAsyncTaskFragment"));
    }

    /**
     * NATIVE graphics gives the bitmaps real pixels that the colour checks can read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageSavedThroughAdjustShowsInTheImageViewer() throws Exception {
        AddCardActivity activity = pickProgramAndEnterManually();
        // A solid red 400 by 250 PNG in the cache serves as the photo picked from the gallery.
        File photo = new File(app.getCacheDir(), "photo.png");
        Bitmap red = Bitmap.createBitmap(400, 250, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The device has a back camera; the photo comes from its gallery.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        activity.findViewById(R.id.image_front_container).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.button_select_photo).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers the picker directly with RESULT_OK and the file's Uri as data.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Receiving the photo makes the activity start AdjustCardImageActivity for a result.
        Intent adjust = shadowOf(activity).getNextStartedActivityForResult().intent;
        AdjustCardImageActivity adjuster = Robolectric.buildActivity(AdjustCardImageActivity.class, adjust).setup().get();
        ImageView preview = adjuster.findViewById(R.id.preview);
        // Draws the screen so its views get a size before the wait for the preview image.
        CardsTestSupport.drawScreen(adjuster);
        assertTrue(CardsTestSupport.waitFor(() -> preview.getDrawable() != null));
        adjuster.findViewById(R.id.save).performClick();
        // Save also finishes asynchronously, so this polls for it before the result is passed
        // back.
        assertTrue(CardsTestSupport.waitFor(adjuster::isFinishing));
        shadowOf(activity).receiveResult(adjust, shadowOf(adjuster).getResultCode(), shadowOf(adjuster).getResultIntent());
        ShadowLooper.idleMainLooper();

        // Tapping the front again, now that it has an image, is expected to open
        // CardImageViewerFragment.
        activity.findViewById(R.id.image_front_container).performClick();
        assertTrue(CardsTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("CardImageViewerFragment") != null));
        CardImageViewerFragment viewer = (CardImageViewerFragment) activity.getSupportFragmentManager().findFragmentByTag("CardImageViewerFragment");
        assertTrue(CardsTestSupport.waitFor(() -> viewer.mCardFront.getDrawable() instanceof BitmapDrawable));
        Bitmap shown = ((BitmapDrawable) viewer.mCardFront.getDrawable()).getBitmap();
        // Both the centre and a point an eighth of the way down must be red, so the photo fills
        // more than a band across the middle.
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 8));

        // Swiped over to the back, which has no photo, the delete button is dimmed: it no longer acts on the front.
        long t = SystemClock.uptimeMillis();
        // A 200-pixel leftward swipe at y 100 over 20 ms, which should flip the viewer to the
        // back.
        viewer.mCardFlipper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        viewer.mCardFlipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
        viewer.mCardFlipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(viewer.mCardFlipper.isShowingBack());
        // The button's alpha must be exactly 0.25.
        assertEquals(0.25f, viewer.getView().findViewById(R.id.card_image_delete_button).getAlpha(), 0f);
    }
}
