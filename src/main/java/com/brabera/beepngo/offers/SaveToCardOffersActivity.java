/*
 * Hosts OffersFragment in its saved-to-card mode for the card id passed in the EXTRA_CARD_ID
 * intent extra, which defaults to 0 when missing, and sets the toolbar title to the saved-offers
 * string. The fragment is added only on first creation; after a recreation the FragmentManager
 * restores it, so adding it again would stack a second copy. Home-as-up is enabled for the
 * toolbar.
 */
package com.brabera.beepngo.offers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;

public class SaveToCardOffersActivity extends MaterialDesignToolbarActivity {
    /**
     * The extra key is prefixed with this class's fully qualified name, so a caller has to use the
     * same constant string.
     */
    private static final String EXTRA_CARD_ID = SaveToCardOffersActivity.class.getName() + "_EXTRA_CARD_ID";
    private static final String EXTRA_SAVED_COUNT = SaveToCardOffersActivity.class.getName() + "_EXTRA_SAVED_COUNT";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_to_card_offers);
        setActionBarTitle(getResources().getString(R.string.title_saved_offers));

        Intent intent = getIntent();
        long cardId = intent.getLongExtra(EXTRA_CARD_ID, 0);

        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = OffersFragment.newSavedToCardInstance(this, cardId);
            // The tag "SaveToCardOffers" lets the fragment be found by tag in the FragmentManager
            // later.
            ft.add(R.id.content, fragment, "SaveToCardOffers");
            ft.commit();
        }
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }
}
