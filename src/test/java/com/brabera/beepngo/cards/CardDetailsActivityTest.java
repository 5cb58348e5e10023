/*
 * Exercises the card details screen and the screens reached from it: removing a card, the image
 * viewer, editing a gift card balance, the retailer's offers, the note and an external wallet app
 * option. Cards come either from CardsTestSupport.savedCard or, for retailer cases, from
 * retailerCardDetails. That helper syncs the retailer, category and offer catalogues, then walks
 * the add screen, the scanner's manual entry and the save. Each server check follows the same
 * order: act on the screen, run the queued syncs, then read the user's cards with the token signed
 * in during setUp.
 */
package com.brabera.beepngo.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        // Showing the confirmation dialog commits a fragment transaction, so the looper is idled
        // first; otherwise the lookup by the "delete_card_dialog" tag finds nothing.
        ShadowLooper.idleMainLooper();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("delete_card_dialog");
        confirm.getView().findViewById(R.id.positive_button).performClick();
        // Confirming finishes the screen, but the server keeps the card until the following
        // runSyncs uploads the removal.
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
        // The start is polled for rather than read once; waitFor keeps idling the main looper
        // until a started activity is recorded.
        assertTrue(CardsTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));

        CardImageViewerActivity viewer = Robolectric.buildActivity(CardImageViewerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        android.widget.ImageView front = viewer.findViewById(R.id.front_view);
        // The front image is set after setup, so its drawable is awaited instead of asserted at
        // once.
        assertTrue(CardsTestSupport.waitFor(() -> front.getDrawable() != null));
    }

    @Test
    public void imageViewerShowsTheSubtitleUnderTheTitle() {
        // Built straight from createIntent with no saved card or sync; this test checks only the
        // title and subtitle arguments on the toolbar.
        Intent intent = CardImageViewerActivity.createIntent(app, "Museum pass", "City museum", null, null, 1, false, null, null);
        CardImageViewerActivity viewer = Robolectric.buildActivity(CardImageViewerActivity.class, intent).setup().get();
        Toolbar toolbar = viewer.findViewById(R.id.toolbar);
        assertEquals("Museum pass", toolbar.getTitle().toString());
        assertEquals("City museum", String.valueOf(toolbar.getSubtitle()));
    }

    @Test
    public void giftBalanceEditedOnDetailsReachesTheServer() throws Exception {
        // Type 2 makes savedCard mark the card as a gift card, for the balance edit button used
        // below.
        long id = CardsTestSupport.savedCard(app, 2, "Book voucher", "BV-12");
        CardDetailsActivity activity = CardsTestSupport.openDetails(app, id);
        activity.findViewById(R.id.button_edit_balance).performClick();
        ShadowLooper.idleMainLooper();
        // The balance dialog is found by its class among the fragments present after the looper
        // idles; get() throws if no such fragment was added.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EditGiftCardBalanceDialogFragment).findFirst().get();
        ((android.widget.EditText) dialog.getView().findViewById(R.id.new_balance_edit)).setText("42.75");
        dialog.getView().findViewById(R.id.positive_button).performClick();
        ShadowLooper.idleMainLooper();

        CardsTestSupport.runSyncs(app);
        // The typed "42.75" must arrive as the JSON number 42.75 under "amount", not as a quoted
        // string.
        assertTrue(CardsTestSupport.serverCards(token).contains("\"amount\":42.75"));
    }

    /** Syncs the catalogue, adds a Corner Grocer card with a note through the add screen and opens its details. */
    private CardDetailsActivity retailerCardDetails() throws Exception {
        // The catalogues are synced first so the add screen has a program to suggest and the
        // details screen has offers to list.
        for (String action : new String[] {"RETAILERS", "CATEGORIES", "OFFERS"}) {
            CardsTestSupport.sync(app, "com.brabera.beepngo.ACTION_SYNC_" + action);
        }
        AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class, AddCardActivity.createIntent(app, 1)).setup().get();
        ListView programs = add.findViewById(R.id.suggestion_list);
        CardsTestSupport.waitFor(() -> programs.getAdapter().getCount() > 0);
        // The suggestion list is laid out on the tall test screen so its rows exist before row 0
        // is clicked.
        CardsTestSupport.layout(programs);
        shadowOf(programs).performItemClick(0);
        // Picking a program starts the scanner for a result; the test builds that scanner, chooses
        // manual entry and hands its result code and intent back to the add screen, as the system
        // would.
        Intent scan = shadowOf(add).getNextStartedActivityForResult().intent;
        ScanBarcodeActivity scanner = Robolectric.buildActivity(ScanBarcodeActivity.class, scan).setup().get();
        scanner.findViewById(R.id.enter_barcode_manually_text).performClick();
        shadowOf(add).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // Idling lets the add screen apply the scanner result before the number and note are
        // typed.
        ShadowLooper.idleMainLooper();
        ((EditText) add.findViewById(R.id.edit_text_card_number)).setText("CG-100");
        add.findViewById(R.id.text_more_options).performClick();
        ((EditText) add.findViewById(R.id.edit_note)).setText("Stamps at the till");
        ShadowLooper.idleMainLooper();
        add.findViewById(R.id.button_save).performClick();
        assertTrue(CardsTestSupport.waitFor(add::isFinishing));
        CardsTestSupport.runSyncs(app);
        // The new row id is not returned by the add screen, so it is looked up by the number typed
        // above; moveToFirst fails the test if no row matched.
        try (Cursor c = app.getContentResolver().query(BeepNGoProviderContract.CardTable.CONTENT_URI,
                new String[] {"_id"}, "card_number=?", new String[] {"CG-100"}, null)) {
            assertTrue(c.moveToFirst());
            return CardsTestSupport.openDetails(app, c.getLong(0));
        }
    }

    /** The texts of the shown views with the given id in a list's laid-out rows. */
    private static List<String> shownTexts(RecyclerView list, int id) {
        // Layout first so the RecyclerView creates its child rows; a row counts only if it has the
        // view and that view is shown.
        CardsTestSupport.layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null && text.isShown()) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void detailsListTheOffersOfTheCardsRetailer() throws Exception {
        CardDetailsActivity activity = retailerCardDetails();
        RecyclerView offers = activity.findViewById(R.id.offers_recycler_view);
        assertTrue(CardsTestSupport.waitFor(() -> offers.getAdapter().getItemCount() > 1));
        // Only rows with a shown title view contribute, so the result is exactly the two offer
        // titles, in row order.
        assertEquals(Arrays.asList("50c off oat cereal", "Save 1.00 on yogurt"), shownTexts(offers, R.id.text_offer_title));
        TextView title = activity.findViewById(R.id.card_offers_title_text_view);
        assertTrue(title.isShown());
        assertEquals("Offers at Corner Grocer", title.getText().toString());
    }

    @Test
    public void noteTypedWhenAddingShowsOnDetails() throws Exception {
        TextView notes = retailerCardDetails().findViewById(R.id.notes_textview);
        assertTrue(notes.isShown());
        assertEquals("Stamps at the till", notes.getText().toString());
    }

    /** Installs the wallet package, enabled, with a main activity; a launcher filter only when asked. */
    private ComponentName installWallet(boolean launcher) throws Exception {
        // A minimal PackageInfo is enough for the package manager shadow to list the package; its
        // label is the text the details options are expected to show.
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = "com.google.android.apps.walletnfcrel";
        wallet.applicationInfo = new ApplicationInfo();
        wallet.applicationInfo.packageName = wallet.packageName;
        wallet.applicationInfo.nonLocalizedLabel = "Wallet";
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(wallet);
        ComponentName walletMain = new ComponentName(wallet.packageName, wallet.packageName + ".Main");
        // The main activity is registered in both cases; only the launcher filter differs between
        // the two wallet tests.
        pm.addActivityIfNotPresent(walletMain);
        if (launcher) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(walletMain, filter);
        }
        // The wallet provider singleton is reset after the package is installed, so the app builds
        // it again against this package manager state.
        StandInBackend.resetSingletons("com.brabera.beepngo.utils.WalletAppProvider");
        return walletMain;
    }

    @Test
    public void installedWalletAppIsOfferedOnDetailsAndOpens() throws Exception {
        ComponentName walletMain = installWallet(true);

        CardDetailsActivity activity = retailerCardDetails();
        RecyclerView options = activity.findViewById(R.id.card_detail_inside_options_recycler_view);
        assertEquals(Arrays.asList("Wallet"), shownTexts(options, R.id.external_app_label));
        // The wallet option is taken to be the last row of the options list; clicking it must
        // start the wallet's main activity.
        options.getChildAt(options.getChildCount() - 1).performClick();
        assertEquals(walletMain, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void walletWithoutLauncherActivityIsLeftOffDetails() throws Exception {
        installWallet(false);
        CardDetailsActivity activity = retailerCardDetails();
        RecyclerView options = activity.findViewById(R.id.card_detail_inside_options_recycler_view);
        // The options list itself is still shown, yet no row carries an external app label when
        // the wallet lacks a launcher activity.
        assertTrue(options.isShown());
        assertEquals(Arrays.asList(), shownTexts(options, R.id.external_app_label));
    }
}
