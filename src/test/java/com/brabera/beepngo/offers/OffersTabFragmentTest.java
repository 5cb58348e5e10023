/*
 * Checks the offers tab and screens tied to it: the saved coupon appearing in the saved tab, the
 * saved coupons screen and both baskets, the toolbar swapping the location label and the cards
 * title as drawer entries change, and location choice. Host rebuilds the main screen's toolbar and
 * content frame so the tab can run alone. The location tests pause Host, pick in
 * SelectLocationActivity, then resume Host and read the label again from the action bar's custom
 * view.
 */
package com.brabera.beepngo.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.location.SelectLocationActivity;
import com.brabera.beepngo.login.LoginPrefs;
import com.brabera.beepngo.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class OffersTabFragmentTest {

    /** Hosts the offers tab as the main screen does: a toolbar as the support action bar, the tab in R.id.content. */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            Toolbar toolbar = new Toolbar(this);
            root.addView(toolbar);
            FrameLayout content = new FrameLayout(this);
            content.setId(R.id.content);
            root.addView(content);
            setContentView(root);
            // The toolbar becomes the support action bar before the tab is added, since
            // locationLabel reads the label from that action bar's custom view.
            setSupportActionBar(toolbar);
            // The commit is not run at once; setup plus settle lets the transaction and the tab's
            // loaders finish.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, android.support.v4.app.Fragment.instantiate(this, OffersTabFragment.class.getName(), new Bundle()), "tab_main_offers")
                    .commit();
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        OffersActivityTest.signInAndSync(app);
    }

    /**
     * Returns the first TextView, depth first, whose text equals the title, or null when there is
     * none.
     */
    private static View titleView(View root, String title) {
        if (root instanceof TextView && title.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            View found = titleView(((android.view.ViewGroup) root).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String locationLabel(AppCompatActivity host) {
        // Reads the label from the action bar's custom view, so it fails if the tab has not set
        // one.
        return ((TextView) host.getSupportActionBar().getCustomView().findViewById(R.id.text_action_bar_near_by)).getText().toString();
    }

    @Test
    public void savedCouponShowsInSavedTabMySavedCouponsAndBaskets() throws Exception {
        AppCompatActivity all = Robolectric.buildActivity(OffersActivity.class, OffersActivity.newTitledIntent(app, "All", null)).setup().get();
        OffersActivityTest.settle();
        View row = titleView(all.findViewById(R.id.list_offers), "50c off oat cereal");
        // Climbs from the title to the list's direct child, which is the row that holds the clip
        // icon.
        while (row.getParent() != all.findViewById(R.id.list_offers)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.icon_clip).performClick();
        OffersActivityTest.settle();

        AppCompatActivity host = Robolectric.buildActivity(Host.class).setup().get();
        OffersActivityTest.settle();
        TabLayout tabs = host.findViewById(R.id.tabs);
        // The saved tab is at index 3, and its label carries the saved count, (1) after one clip.
        assertEquals(app.getString(R.string.text_saved_offers) + " (1)", tabs.getTabAt(3).getText().toString());
        // The page's fragment is taken from the pager's adapter, and its view is searched for
        // titles.
        View savedPage = ((android.support.v4.app.FragmentPagerAdapter) ((android.support.v4.view.ViewPager) host.findViewById(R.id.pager))
                .getAdapter()).getItem(3).getView();
        assertEquals(Collections.singletonList("50c off oat cereal"), OffersActivityTest.texts(savedPage, R.id.text_offer_title));

        MySavedCouponsActivity coupons = Robolectric.buildActivity(MySavedCouponsActivity.class).setup().get();
        OffersActivityTest.settle();
        assertEquals(Arrays.asList("Corner Grocer", "Pine Pharmacy"), OffersActivityTest.texts(coupons.mListView, R.id.text1));
        // Tapping the first retailer row starts the basket intent, which is then built as an
        // OffersActivity.
        coupons.mListView.performItemClick(coupons.mListView.getChildAt(0), 0, 0);
        Intent basket = shadowOf(coupons).getNextStartedActivity();
        AppCompatActivity basketActivity = Robolectric.buildActivity(OffersActivity.class, basket).setup().get();
        OffersActivityTest.settle();
        assertEquals(Collections.singletonList("50c off oat cereal"),
                OffersActivityTest.texts(basketActivity.findViewById(R.id.content), R.id.text_offer_title));

        // The same retailer's beam basket holds the coupon too (a barcode coupon can be beamed).
        AppCompatActivity beamBasket = Robolectric.buildActivity(OffersActivity.class, OffersActivity.newBasketIntent(app,
                basket.getLongExtra("EXTRA_RETAILER_ID", 0), "Corner Grocer", "", 0, false)).setup().get();
        OffersActivityTest.settle();
        assertEquals(Collections.singletonList("50c off oat cereal"),
                OffersActivityTest.texts(beamBasket.findViewById(R.id.content), R.id.text_offer_title));
    }

    /** Taps the drawer row at the given position. Drawer animations do not run here, so it opens and closes at once. */
    private static void pickFromDrawer(MainActivity main, int position) throws Exception {
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        // Opening and closing without animation keeps the drawer state settled, so the row tap and
        // the settle that follows act on the new tab.
        drawerLayout.openDrawer(GravityCompat.START, false);
        ListView drawer = main.findViewById(R.id.list_view);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        drawerLayout.closeDrawer(GravityCompat.START, false);
        OffersActivityTest.settle();
    }

    @Test
    public void offersTabShowsTheLocationButtonInTheToolbarAndCardsTabItsTitleAgain() throws Exception {
        // Demographics are marked complete before launch, and the test then expects the cards
        // title in the toolbar straight away.
        LoginPrefs.getInstance(app).setHasCompletedDemographics(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        String cards = app.getString(R.string.title_cards);
        assertTrue(titleView(toolbar, cards).isShown());

        // Row 1 is Offers: the toolbar shows the location label, the cards title is gone, and the
        // location action opens the location chooser.
        pickFromDrawer(main, 1);  // Offers
        TextView location = toolbar.findViewById(R.id.text_action_bar_near_by);
        assertTrue(location.isShown());
        assertEquals(app.getString(R.string.text_nearby), location.getText().toString());
        assertNull(titleView(toolbar, cards));
        shadowOf(main).clickMenuItem(R.id.action_location);
        assertEquals(SelectLocationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Row 0 is Cards: the title is back and the same location view, still in the toolbar, is
        // hidden.
        pickFromDrawer(main, 0);  // Cards
        assertTrue(titleView(toolbar, cards).isShown());
        assertFalse(location.isShown());
    }

    @Test
    public void choosingAnotherLocationChangesTheLocationLabel() throws Exception {
        // Place lookups for the LOCAL environment are sent to the shared server, which then serves
        // the autocomplete suggestions.
        com.brabera.beepngo.EnvironmentManager.Environment.LOCAL.placesBaseUrl = StandInBackend.server().baseUrl() + "/maps/api/place";
        ActivityController<Host> hostController = Robolectric.buildActivity(Host.class).setup();
        assertEquals(app.getString(R.string.text_nearby), locationLabel(hostController.get()));
        // Host is paused so that resume, after the location is chosen, makes it read the location
        // again.
        hostController.pause();

        SelectLocationActivity select = Robolectric.buildActivity(SelectLocationActivity.class).setup().get();
        ((TextView) select.findViewById(R.id.edit)).setText("Springf");
        OffersActivityTest.settle();
        ListView suggestions = select.findViewById(R.id.autocomplete_list);
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        OffersActivityTest.settle();
        // Two settles give the pick's follow-on work time to finish before Host resumes.
        OffersActivityTest.settle();

        hostController.resume();
        assertEquals("Springfield", locationLabel(hostController.get()));
    }

    @Test
    public void currentLocationRowBringsBackTheNearbyLabel() throws Exception {
        // A named location is set before Host starts, so the label shows that name instead of the
        // nearby text.
        OfferLocationManager.getInstance(app).setOtherLocation("Chicago", 41.88, -87.63);
        ActivityController<Host> hostController = Robolectric.buildActivity(Host.class).setup();
        assertEquals("Chicago", locationLabel(hostController.get()));
        hostController.pause();

        SelectLocationActivity select = Robolectric.buildActivity(SelectLocationActivity.class).setup().get();
        ListView recent = select.findViewById(R.id.recent_searches_list);
        // The first recent-searches row returns to the current location, and the label must read
        // the nearby text again after resume.
        recent.performItemClick(recent.getChildAt(0), 0, 0);

        hostController.resume();
        assertEquals(app.getString(R.string.text_nearby), locationLabel(hostController.get()));
    }
}
