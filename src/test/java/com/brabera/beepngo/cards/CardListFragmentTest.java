package com.brabera.beepngo.cards;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupWindow;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CardListFragmentTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        CardsTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        StandInBackend.signInAnonymously(app);
        CardsTestSupport.runSyncs(app);
    }

    @Test
    public void sortByTypePutsGiftCardsBeforeOtherCards() throws Exception {
        CardsTestSupport.savedCard(app, 2, "Zebra zoo", "Z-1");
        CardsTestSupport.savedCard(app, 3, "Apple club", "A-1");
        CardsTestSupport.CardsTabHost host = Robolectric.buildActivity(CardsTestSupport.CardsTabHost.class).setup().get();
        assertEquals(Arrays.asList("Apple club", "Zebra zoo"), CardsTestSupport.listedCardNames(host));

        shadowOf(host).clickMenuItem(R.id.action_sort_by);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.sort_by_type).performClick();
        RecyclerView list = host.findViewById(R.id.cards_recycler_view);
        CardsTestSupport.waitFor(() -> list.getLayoutManager().getClass() == LinearLayoutManager.class && list.getAdapter().getItemCount() > 2);
        assertEquals(Arrays.asList("Zebra zoo", "Apple club"), CardsTestSupport.listedCardNames(host));
    }
}
