package com.brabera.beepngo.cards;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.http.sync.BraberaSyncService;
import com.brabera.beepngo.http.sync.SyncManager;
import com.brabera.beepngo.protocol.BaseCardUploadData;
import com.brabera.beepngo.protocol.NewCardUploadData;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Shared steps of the card tests: a fresh app, the sync service run as the app starts it, the server's view. */
final class CardsTestSupport {

    private CardsTestSupport() {
    }

    /** Hosts the cards tab the way the main screen does: a toolbar screen with the fragment in R.id.content. */
    public static class CardsTabHost extends MaterialDesignToolbarActivity {
        @Override
        protected void onCreate(Bundle saved) {
            super.onCreate(saved);
            setContentView(R.layout.activity_add_card);
            if (saved == null) {
                CardListFragment fragment = new CardListFragment();
                fragment.setArguments(new Bundle());
                getSupportFragmentManager().beginTransaction().add(R.id.content, fragment, "tab_main_cards").commit();
            }
        }

        @Override
        protected boolean isHomeAsUpEnabled() {
            return false;
        }
    }

    static void reset() {
        StandInBackend.resetAppSingletons("com.brabera.beepngo.sync.TimestampsManager",
                "com.brabera.beepngo.cards.CardSortPreference");
    }

    /** Runs every sync request the app has started, as the service does, until none is left. */
    static void runSyncs(Application app) {
        for (Intent intent; (intent = org.robolectric.Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            if (BraberaSyncService.class.getName().equals(intent.getComponent().getClassName())) {
                StandInBackend.process(BraberaSyncService.class, intent);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** An "other" card typed in and saved the way the add screen saves a card locally, then uploaded by the sync; returns its row id. */
    static long savedCard(Application app, String name, String number) throws InterruptedException {
        return savedCard(app, 3, name, number);
    }

    static long savedCard(Application app, int type, String name, String number) throws InterruptedException {
        NewCardUploadData card = new NewCardUploadData();
        card.setCardType(type);
        card.setGiftCard(type == 2);
        card.setCurrency("USD");
        card.setCardName(name);
        card.setCardNumber(number);
        card.setBarcodeData(number);
        card.setBarcodeType("Code128");
        card.setCardSource("manual");
        java.util.concurrent.atomic.AtomicBoolean saved = new java.util.concurrent.atomic.AtomicBoolean();
        card.saveToDatabase(app.getContentResolver(), new BaseCardUploadData.OnSavedToDatabaseListener() {
            @Override
            public void onSavedToDatabase(BaseCardUploadData data, android.content.ContentValues values) {
            }

            @Override
            public void onPostSavedToDatabase(BaseCardUploadData data, android.content.ContentValues values) {
                saved.set(true);
            }
        });
        waitFor(saved::get);
        SyncManager.getInstance(app).sync("com.brabera.beepngo.ACTION_SYNC_UPLOAD_CARD");
        runSyncs(app);
        return card.getLocalId();
    }

    /** Opens a card's details screen as the cards list does and waits until the card is bound. */
    static CardDetailsActivity openDetails(Application app, long id) throws InterruptedException {
        CardDetailsActivity activity = Robolectric.buildActivity(CardDetailsActivity.class,
                CardDetailsActivity.createCardIntent(app, id, false, "cardImage_" + id)).setup().get();
        TextView number = activity.findViewById(R.id.card_number_text_view);
        waitFor(() -> number.getText().length() > 0);
        return activity;
    }

    /** Runs one sync action through the service's handler, as the service does. */
    static void sync(Application app, String action) {
        StandInBackend.process(BraberaSyncService.class, new Intent(action));
    }

    /** Runs the main thread and the clock while background tasks (loaders, uploads, images) finish, until the condition holds or 10 s pass. */
    static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Lays a view out on a tall screen so its adapter's rows exist. */
    static void layout(android.view.View view) {
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(10000, android.view.View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 10000);
    }

    /** Draws the activity's window once, as the display does. */
    static void drawScreen(android.app.Activity activity) {
        android.view.View decor = activity.getWindow().getDecorView();
        android.graphics.Bitmap screen = android.graphics.Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(screen));
    }

    /** The user's cards as the stand-in server returns them. */
    static String serverCards(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StandInBackend.server().baseUrl() + "/v2/cards/my").openConnection();
        c.setRequestProperty("AUTHTOKEN", token);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Opens the cards tab and returns the names its list shows. */
    static List<String> listedCardNames(Application app) throws InterruptedException {
        return listedCardNames(Robolectric.buildActivity(CardsTabHost.class).setup().get());
    }

    static List<String> listedCardNames(CardsTabHost host) throws InterruptedException {
        RecyclerView list = host.findViewById(R.id.cards_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        layout(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.card_display_name_text_view);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }
}
