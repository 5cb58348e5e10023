/*
 * Builds launch intents that encode which offer list to show as an integer filter code plus
 * retailer, card, category, title and logo extras, and on creation decodes them to attach one
 * offer list fragment and set up the toolbar. Each factory writes a filter code, and onCreate
 * switches on it to choose the fragment, its tag and the toolbar title or icon. A logo override
 * URI is loaded asynchronously into the action bar icon. The fragment is added only when the
 * fragment manager holds no fragment with the same tag.
 */
package com.brabera.beepngo.offers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.utils.CommonUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.apache.commons.lang3.StringUtils;

public class OffersActivity extends MaterialDesignToolbarActivity {

    /**
     * Keys for the intent extras read in onCreate; only the title override key is visible outside
     * this class.
     */
    private static final String EXTRA_RETAILER_ID = "EXTRA_RETAILER_ID";
    private static final String EXTRA_RETAILER_NAME = "EXTRA_RETAILER_NAME";
    private static final String EXTRA_RETAILER_LOGO_URL = "EXTRA_RETAILER_LOGO_URL";
    private static final String EXTRA_OFFER_FILTERS = "EXTRA_OFFER_FILTERS";
    private static final String EXTRA_CARD_ID = "EXTRA_CARD_ID";
    private static final String EXTRA_CATEGORY_ID = "EXTRA_CATEGORY_ID";
    public static final String EXTRA_TITLE_OVERRIDE = "EXTRA_TITLE_OVERRIDE";
    private static final String EXTRA_CARD_IS_VERIFIED = "EXTRA_CARD_IS_VERIFIED";
    private static final String EXTRA_LOGO_OVERRIDE = "EXTRA_LOGO_OVERRIDE";


    /**
     * Picasso keeps only a weak reference to a Target, so this field keeps the logo callback
     * reachable until it reports success or failure, after which the callback clears it.
     */
    private Target logoTarget = null;

    /**
     * Saved offers for one retailer and card use filter code 2, which onCreate maps to the saved
     * offers fragment with the retailer logo in the toolbar.
     */
    public static Intent newIntent(Context context, long retailerId, String retailerName, String retailerLogoUrl, long cardId, boolean cardVerified) {
        Intent intent = new Intent(context, OffersActivity.class);
        intent.putExtra(EXTRA_OFFER_FILTERS, 2);
        intent.putExtra(EXTRA_RETAILER_ID, retailerId);
        intent.putExtra(EXTRA_RETAILER_NAME, retailerName);
        intent.putExtra(EXTRA_RETAILER_LOGO_URL, retailerLogoUrl);
        intent.putExtra(EXTRA_CARD_ID, cardId);
        intent.putExtra(EXTRA_CARD_IS_VERIFIED, cardVerified);
        return intent;
    }

    /**
     * Reuses newIntent for the retailer and card extras, then overwrites the filter code with 5,
     * the basket variant with a basket icon and a formatted coupons title.
     */
    public static Intent newBasketIntent(Context context, long retailerId, String retailerName, String retailerLogoUrl, long cardId, boolean cardVerified) {
        Intent intent = OffersActivity.newIntent(context, retailerId, retailerName, retailerLogoUrl, cardId, cardVerified);
        intent.putExtra(EXTRA_OFFER_FILTERS, 5);
        return intent;
    }

    /**
     * A basket without a card passes card id 0 and unverified, and filter code 8 selects the
     * card-less basket fragment.
     */
    public static Intent newMmcBasketIntent(Context context, long retailerId, String retailerName, String retailerLogoUrl) {
        Intent intent = OffersActivity.newIntent(context, retailerId, retailerName, retailerLogoUrl, 0, false);
        intent.putExtra(EXTRA_OFFER_FILTERS, 8);
        return intent;
    }

    /**
     * Filter code 0 falls to the default case in onCreate and shows all offers; title and logo are
     * stored only when non-null, and onCreate treats a missing one as no override.
     */
    public static Intent newTitledIntent(Context context, String title, Uri logoUri) {
        Intent intent = new Intent(context, OffersActivity.class);
        intent.putExtra(EXTRA_OFFER_FILTERS, 0);
        if(title != null) {
            intent.putExtra(EXTRA_TITLE_OVERRIDE, title);
        }
        if(logoUri != null) {
            intent.putExtra(EXTRA_LOGO_OVERRIDE, logoUri);
        }
        return intent;
    }

    /**
     * Filter code 4 selects the single category fragment for categoryId; title and logo are stored
     * even when null.
     */
    public static Intent newCategoryIntent(Context context, String title, long categoryId, Uri logoUri) {
        Intent intent = new Intent(context, OffersActivity.class);
        intent.putExtra(EXTRA_OFFER_FILTERS, 4);
        intent.putExtra(EXTRA_TITLE_OVERRIDE, title);
        intent.putExtra(EXTRA_CATEGORY_ID, categoryId);
        intent.putExtra(EXTRA_LOGO_OVERRIDE, logoUri);
        return intent;
    }

    /**
     * Filter code 7 shows manufacturer coupons; no logo override is set, so onCreate shows the
     * built-in coupons icon instead.
     */
    public static Intent newCouponsIntent(Context context) {
        Intent intent = new Intent(context, OffersActivity.class);
        intent.putExtra(EXTRA_OFFER_FILTERS, 7);
        intent.putExtra(EXTRA_TITLE_OVERRIDE, context.getResources().getString(R.string.text_coupons));
        return intent;
    }

    /**
     * Filter code 6 shows offers filtered by distance, under the nearby title.
     */
    public static Intent newNearbyOffersIntent(Context context) {
        Intent intent = new Intent(context, OffersActivity.class);
        intent.putExtra(EXTRA_OFFER_FILTERS, 6);
        intent.putExtra(EXTRA_TITLE_OVERRIDE, context.getString(R.string.pref_nearby_offers));
        return intent;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offers);

        // Missing extras fall back to 0, false or null; for example, an intent without a filter
        // code shows all offers through the default case.
        int offerFilter = getIntent().getIntExtra(EXTRA_OFFER_FILTERS, 0);
        long retailerId = getIntent().getLongExtra(EXTRA_RETAILER_ID, 0);
        String retailerName = getIntent().getStringExtra(EXTRA_RETAILER_NAME);
        String retailerLogoUrl = getIntent().getStringExtra(EXTRA_RETAILER_LOGO_URL);
        long cardId = getIntent().getLongExtra(EXTRA_CARD_ID, 0);
        long categoryId = getIntent().getLongExtra(EXTRA_CATEGORY_ID, 0);
        boolean cardVerified = getIntent().getBooleanExtra(EXTRA_CARD_IS_VERIFIED, false);
        String titleOverride = getIntent().getStringExtra(EXTRA_TITLE_OVERRIDE);
        // An empty or missing title leaves the default action bar title in place.
        if(!TextUtils.isEmpty(titleOverride)) {
            setActionBarTitle(titleOverride);
        }

        Uri logoOverride = getIntent().getParcelableExtra(EXTRA_LOGO_OVERRIDE);
        if(logoOverride != null) {

            // On success the bitmap becomes the action bar icon; both callbacks clear the field
            // only if it still points to this target, so a newer target is not dropped.
            logoTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    ActionBar actionBar = getSupportActionBar();
                    actionBar.setDisplayUseLogoEnabled(true);
                    actionBar.setIcon(new BitmapDrawable(getResources(), bitmap));
                    if (logoTarget == this) logoTarget = null;
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    if (logoTarget == this) logoTarget = null;
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            // The URI gets a file scheme before loading, and a width of 0 lets Picasso scale the
            // width to keep the aspect ratio at the small icon height.
            ImageLoader.getInstance(this).getPicasso().load(CommonUtils.withFileScheme(logoOverride))
                    .resize(0, getResources().getDimensionPixelSize(R.dimen.action_bar_small_icon_size)).into(logoTarget);
        } else if (offerFilter == 7) {
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setIcon(R.drawable.icn_mmc);
        }

        // The tag is also the lookup key for an existing fragment, so each filter code needs its
        // own tag.
        Fragment fragment = null;
        String fragmentClassName = null;

        FragmentManager fragmentManager = getSupportFragmentManager();

        switch (offerFilter) {
            case 1:
                fragmentClassName = "RetailerOffersFragment";
                fragment = OffersFragment.newRetailerInstance(this, retailerId, cardId);
                break;
            case 2:
                fragmentClassName = "RetailerSavedOffersFragment";
                fragment = SavedOffersFragment.newSavedOffersInstance(this, retailerId, retailerName, cardId, cardVerified);
                // Only this case uses the retailer logo URL, shown beside the saved title.
                setToolbarTitleAndLogo(getString(R.string.text_saved), retailerLogoUrl);
                break;
            case 5:
                fragmentClassName = "BasketRetailerSavedOffersFragment";
                fragment = SavedOffersFragment.newBeamableBasketInstance(this, retailerId, retailerName, cardId, cardVerified);
                // Basket cases format the retailer name into the coupons title and show a basket
                // drawable instead of a logo.
                setToolbarTitleAndIcon(getString(R.string.text_coupons_format, retailerName), R.drawable.ic_basket_white);
                break;
            case 8:
                fragmentClassName = "MmcBasketRetailerSavedOffersFragment";
                fragment = SavedOffersFragment.newMmcBasketInstance(this, retailerId, retailerName);
                setToolbarTitleAndIcon(getString(R.string.text_coupons_format, retailerName), R.drawable.ic_basket_white);
                break;
            case 4:
                fragmentClassName = "SingleCategoryOffersFragment";
                fragment = OffersFragment.newCategoryInstance(this, categoryId);
                break;
            case 7:
                fragmentClassName = "ManufacturesCouponsFragment";
                fragment = OffersFragment.newMmcInstance(this);
                break;
            case 6:
                fragmentClassName = "FilterByDistanceOffersFragment";
                // When offers are filtered around a chosen place rather than the device location,
                // that place's name becomes the subtitle, if it has one.
                if(OfferLocationManager.getInstance(this).getLocationType() == OfferLocationManager.LocationType.OTHER_LOCATION){
                    String name = OfferLocationManager.getInstance(this).getOtherLocationName();
                    if(!TextUtils.isEmpty(name)) {
                        getSupportActionBar().setSubtitle(name);
                    }
                }
                fragment = OffersFragment.newDistanceInstance(this);
                break;
            default:
                fragmentClassName = "AllOffersFragment";
                fragment = OffersFragment.newAllInstance(this);

        }
        // After recreation the fragment manager already holds the fragment under this tag, so the
        // fresh instance built above is discarded rather than replacing the restored one and its
        // state.
        Fragment savedInstance = fragmentManager.findFragmentByTag(fragmentClassName);

        if (savedInstance == null) {
            fragment.setUserVisibleHint(true);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.content, fragment, fragmentClassName);
            ft.commit();
        }
    }

    /**
     * Shows the title in the toolbar's own title view and blanks the action bar title so the text
     * does not appear twice; the logo is loaded only when the URL is not blank, scaled to the
     * action bar icon height.
     */
    public void setToolbarTitleAndLogo(String title, String coffeeLogoUrl) {

        if (!TextUtils.isEmpty(title)) {
            TextView titleTv = ButterKnife.findById(toolbar, R.id.toolbar_title);
            titleTv.setVisibility(View.VISIBLE);
            titleTv.setText(title);
            setActionBarTitle("");
        }

        if (StringUtils.isNotBlank(coffeeLogoUrl)) {
            ImageView logoIv = ButterKnife.findById(toolbar, R.id.toolbar_logo);
            logoIv.setVisibility(View.VISIBLE);
            ImageLoader.getInstance(this).getPicasso().load(coffeeLogoUrl)
                    .resize(0, getResources().getDimensionPixelSize(R.dimen.action_bar_icon_height)).into(logoIv);
        }
    }

    /**
     * Same title handling as setToolbarTitleAndLogo, but the icon comes from a drawable resource
     * capped to the small icon size; an id of 0 or less leaves the logo view unchanged.
     */
    public void setToolbarTitleAndIcon(String title, int drawableId) {

        if (!TextUtils.isEmpty(title)) {
            TextView titleTv = ButterKnife.findById(toolbar, R.id.toolbar_title);
            titleTv.setVisibility(View.VISIBLE);
            titleTv.setText(title);
            setActionBarTitle("");
        }

        if (drawableId > 0) {
            ImageView logoIv = ButterKnife.findById(toolbar, R.id.toolbar_logo);
            logoIv.setMaxWidth(getResources().getDimensionPixelSize(R.dimen.action_bar_small_icon_size));
            logoIv.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.action_bar_small_icon_size));
            logoIv.setImageResource(drawableId);
            logoIv.setVisibility(View.VISIBLE);
        }
    }
}
