/*
 * Checks that the retailer browsing screen narrows its list as a search word is typed. It reuses
 * the sign-in, sync, settle and texts helpers from OffersActivityTest, builds the screen, checks
 * the default two retailers, then sets a query and checks that only the matching retailer is left.
 */
package com.brabera.beepngo.offers;

import static org.junit.Assert.assertEquals;

import android.widget.SearchView;

import com.brabera.beepngo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BrowseOffersByRetailerActivityTest {

    @Test
    public void searchWordNarrowsTheRetailerList() throws Exception {
        OffersActivityTest.signInAndSync(RuntimeEnvironment.getApplication());
        BrowseOffersByRetailerActivity activity = Robolectric.buildActivity(BrowseOffersByRetailerActivity.class).setup().get();
        OffersActivityTest.settle();
        // Retailers with offers only (the screen's default): the one whose offer expired is left out.
        assertEquals(Arrays.asList("Corner Grocer", "Pine Pharmacy"), OffersActivityTest.texts(activity.mListView, R.id.text1));

        // Passing false sets the text without submitting it, so the narrowing asserted below comes
        // from the text alone, once settle lets the list reload.
        activity.mSearchView.setQuery("pine", false);
        OffersActivityTest.settle();
        assertEquals(Collections.singletonList("Pine Pharmacy"), OffersActivityTest.texts(activity.mListView, R.id.text1));
    }
}
