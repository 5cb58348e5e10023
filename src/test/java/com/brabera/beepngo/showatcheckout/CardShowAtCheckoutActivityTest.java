package com.brabera.beepngo.showatcheckout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.cards.CardUtils;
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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardShowAtCheckoutActivityTest {

    public static final String[] SINGLETONS = {"com.brabera.beepngo.bus.BusProvider", "com.brabera.beepngo.user.UserManager",
            "com.brabera.beepngo.login.LoginPrefs", "com.brabera.beepngo.device.DeviceManager",
            "com.brabera.beepngo.beaming.BeamingServiceManager", "com.brabera.beepngo.image.ImageLoader",
            "com.brabera.beepngo.cards.CardImageLoader", "com.brabera.beepngo.cards.CardSortPreference",
            "com.brabera.beepngo.utils.flurry.FlurryHelper", "com.brabera.beepngo.utils.countly.OfferAnalytics",
            "com.brabera.beepngo.utils.HelpshiftManager", "com.brabera.beepngo.http.sync.SyncManager"};

    private Context app;

    @Before
    public void setUp() {
        StandInBackend.resetSingletons(SINGLETONS);
        app = RuntimeEnvironment.getApplication();
    }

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
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void ean13CardShowsBarsZxingReadsBack() throws Exception {
        long id = insertCard(app, "card-ean", "Grocer", "4006381333931", "EAN-13");
        Intent intent;
        try (Cursor card = app.getContentResolver().query(BeepNGoProviderContract.CardRetailerView.CONTENT_URI,
                null, "_id=?", new String[]{String.valueOf(id)}, null)) {
            assertTrue(card.moveToFirst());
            intent = CardUtils.buildCheckoutIntent(app, card);
        }

        CardShowAtCheckoutActivity activity = Robolectric.buildActivity(CardShowAtCheckoutActivity.class, intent).setup().get();

        View barcode = activity.findViewById(R.id.barcode_view);
        assertEquals(View.VISIBLE, barcode.getVisibility());
        assertEquals("4006381333931", readBarcode(barcode));
    }
}
