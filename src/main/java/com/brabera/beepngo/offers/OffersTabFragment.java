/*
 * Hosts the offers home screen: a four-tab pager with featured, browse, recommended and saved
 * offer pages, plus a custom action bar that shows the current offer location. onCreate builds the
 * pages and the adapter from one-shot fragment arguments that can preselect the browse tab;
 * onCreateView wires up the pager, the tabs and the action bar; onViewStateRestored chooses the
 * starting tab. A cursor loader counts saved offers to label the saved tab, and the event bus
 * refreshes the location label while the fragment is resumed. Back presses go to the current page
 * first and then return to the first tab.
 */
package com.brabera.beepngo.offers;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.fragments.BaseFragment;
import com.brabera.beepngo.main.BackPressHandler;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.utils.FixedArrayFragmentPagerAdapter;
import com.brabera.beepngo.utils.TimeoutCursorLoader;
import com.squareup.otto.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.Vector;

public class OffersTabFragment extends BaseFragment implements AppBarLayout.OnOffsetChangedListener,
        LoaderManager.LoaderCallbacks<Cursor>, BackPressHandler {

    private static final Logger logger = LoggerFactory.getLogger(OffersTabFragment.class);

    private TabLayout tabLayout;

    private ViewPager viewPager;

    private OffersPagerAdapter offerPagerAdapter;

    /**
     * Bound from the custom action bar layout, not from the fragment's root view.
     */
    @Bind(R.id.text_action_bar_near_by)
    TextView mActionBarLocationButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_offer_home, container, false);
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        this.viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        viewPager.setAdapter(offerPagerAdapter);
        // A limit of 5 is more than the three neighbours any of the four pages can have, so every
        // page stays created while paging.
        viewPager.setOffscreenPageLimit(5);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Inflated with the container only for layout parameters (attach is false), then installed
        // as the action bar's custom view in place of the title.
        final View view = inflater.inflate(R.layout.layout_offer_action_bar, container, false);
        ButterKnife.bind(this, view);
        mActionBarLocationButton.setText(getLocationLabel());
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(view);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built here because onCreate runs before onCreateView, so setAdapter
        // always receives it; the insertion order fixes the positions used elsewhere, such as 1
        // for browse and 3 for saved.
        List<Fragment> fragments = new Vector<>();
        fragments.add(0, OffersFragment.newFeaturedInstance(getActivity()));
        BrowseOffersRootFragment browseOffersRootFragment = new BrowseOffersRootFragment();
        // A pending category id takes priority; the coupons flag is read and removed only when no
        // category id is pending. Either one is passed on to the browse page and requests tab 1.
        Long selectedCategoryId = consumeSelectedCategoryId();
        if (selectedCategoryId != null) {
            Bundle args = new Bundle();
            args.putLong("selectedCategoryId", selectedCategoryId);
            browseOffersRootFragment.setArguments(args);
            getArguments().putInt("ARG_TAB_POSITION", 1);
        } else if (Boolean.TRUE.equals(consumeManufacturerCouponsFlag())) {
            Bundle args = new Bundle();
            args.putBoolean("gotoManufacturerCoupons", Boolean.TRUE);
            browseOffersRootFragment.setArguments(args);
            getArguments().putInt("ARG_TAB_POSITION", 1);
        }
        fragments.add(1, browseOffersRootFragment);
        fragments.add(2, OffersFragment.newRecommendedInstance(getActivity()));
        fragments.add(3, OffersFragment.newSavedInstance(getActivity()));
        offerPagerAdapter = new OffersPagerAdapter(getChildFragmentManager(), fragments);
        setHasOptionsMenu(true);
    }

    public void selectBrowseTab() {
        this.viewPager.setCurrentItem(1, false);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The app bar offset is 0 only when the bar is fully expanded, so pull to refresh on an
        // offers page is enabled only then; other pages such as browse are left alone.
        Fragment currentFragment = offerPagerAdapter.getItem(viewPager.getCurrentItem());
        if (currentFragment instanceof OffersFragment) {
            ((OffersFragment) currentFragment).setRefreshEnabled(verticalOffset == 0);
        }
    }

    @Override
    protected String getAnalyticsName() {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(R.id.loader_saved_offers_count, null, this);
        getLoaderManager().initLoader(2001, null, this);  // root category loader
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A tab requested through the arguments wins over the tab saved in onSaveInstanceState;
        // with neither, the pager keeps its current page.
        Integer selectedTabPosition = consumeTabPosition();
        if (selectedTabPosition == null) {
            selectedTabPosition = savedInstanceState != null ? savedInstanceState.getInt("selectedTabPosition") : null;
        }
        if (selectedTabPosition != null) {
            viewPager.setCurrentItem(selectedTabPosition, false);
        }
    }

    /**
     * Returns null when the flag is absent, otherwise its value, and removes the flag so it
     * applies only once.
     */
    private Boolean consumeManufacturerCouponsFlag() {
        Boolean gotoManufacturerCoupons = null;
        Bundle args = getArguments();
        if (args != null && args.containsKey("gotoManufacturerCoupons")) {
            gotoManufacturerCoupons = args.getBoolean("gotoManufacturerCoupons", false);
            args.remove("gotoManufacturerCoupons");
        }
        return gotoManufacturerCoupons;
    }

    /**
     * Negative values, including the -1 default for a missing key, mean no request; a value such
     * as 1 is returned once and removed, so the next call returns null.
     */
    private Integer consumeTabPosition() {
        Integer selectedTabPosition = null;
        Bundle args = getArguments();
        if (args != null) {
            int val = args.getInt("ARG_TAB_POSITION", -1);
            if (val >= 0) {
                selectedTabPosition = val;
                args.remove("ARG_TAB_POSITION");
            }
        }
        return selectedTabPosition;
    }

    /**
     * Same one-shot rule as consumeTabPosition; 0 counts as a valid category id and only negative
     * values are ignored.
     */
    private Long consumeSelectedCategoryId() {
        Long selectedCategoryId = null;
        Bundle args = getArguments();
        if (args != null) {
            long val = args.getLong("selectedCategoryId", -1L);
            if (val >= 0) {
                selectedCategoryId = val;
                args.remove("selectedCategoryId");
            }
        }
        return selectedCategoryId;
    }

    /**
     * Holds the fixed page list and titles; titles are indexed by position, so they must stay in
     * the same order as the pages added in onCreate.
     */
    private class OffersPagerAdapter extends FixedArrayFragmentPagerAdapter {
        String titles[] = {getString(R.string.text_offer_tab_featured),
                getString(R.string.text_browse_offer_tab),
                getString(R.string.text_offer_tab_for_me),
                getString(R.string.text_saved_offers)};
        private long savedCount = 0;

        public OffersPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm, fragments);
        }

        public void setSavedCount(long savedCount) {
            this.savedCount = savedCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Only the saved tab (position 3) shows a count, and only when it is positive: a count
            // of 3 gives the title followed by " (3)", and a count of 0 gives the bare title.
            long savedCount = position == 3 ? this.savedCount : 0;
            return savedCount > 0 ? titles[position] + " (" + savedCount + ")" : titles[position];
        }

        /**
         * Passes the visibility hint only to the page currently shown, guarding against a missing
         * pager or an out-of-range position.
         */
        public void setUserVisible(boolean userVisible) {
            if (viewPager != null) {
                int position = viewPager.getCurrentItem();
                if (position >= 0 && position < getCount()) {
                    Fragment current = getItem(position);
                    if (current != null) {
                        current.setUserVisibleHint(userVisible);
                    }
                }
            }
        }
    }

    @Subscribe
    public void onOfferLocationChanged(OfferLocationManager.OfferLocationChangedEvent event){
        mActionBarLocationButton.setText(getLocationLabel());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so location change events update the label
        // only while the fragment is resumed.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (viewPager != null) {
            outState.putInt("selectedTabPosition", viewPager.getCurrentItem());
        }
    }

    /**
     * Device location shows the nearby text; any other location type shows the stored location
     * name.
     */
    private String getLocationLabel(){
        OfferLocationManager offerLocationManager = OfferLocationManager.getInstance(getActivity());
        return (offerLocationManager.getLocationType().equals(OfferLocationManager.LocationType.DEVICE_LOCATION)
                ? getString(R.string.text_nearby) : offerLocationManager.getOtherLocationName());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        Loader<Cursor> loader;
        switch (loaderId) {
            case R.id.loader_saved_offers_count:
                // A single-row count of saved offers, returned in the column _count that
                // onLoadFinished reads.
                loader = new TimeoutCursorLoader(getActivity(), BeepNGoProviderContract.SavedOfferView.CONTENT_URI,
                        new String[] {
                                "COUNT(_id) AS _count"
                        }, null, null, null);
                break;
            case 2001:
                // Root categories that have a name, plus the one whose server_id is "<local>";
                // sorting on name IS NULL puts named rows first, then orders them by name in
                // localized order.
                loader = new TimeoutCursorLoader(getActivity(),
                        BeepNGoProviderContract.RootCategoryTable.CONTENT_URI, null, "name IS NOT NULL OR server_id=?", new String[]{"<local>"}, "name IS NULL ,name COLLATE LOCALIZED");
                break;
            default:
                throw new RuntimeException("Invalid loaderId " + loaderId);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // An empty cursor leaves the tab label unchanged.
        if (c.moveToFirst()) {
            switch (loader.getId()) {
                case R.id.loader_saved_offers_count:
                    long savedCount = CursorUtils.getLong(c, "_count");
                    offerPagerAdapter.setSavedCount(savedCount);
                    // The tab text is set directly because the count arrives after the tabs were
                    // already labelled through getPageTitle.
                    tabLayout.getTabAt(3).setText(offerPagerAdapter.getPageTitle(3));
                    break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public boolean handleBackPress() {
        // The current page gets the first chance at the press; if it does not handle it and the
        // pager is not on the first tab, the pager jumps to tab 0. The method returns false only
        // on tab 0, so the caller then handles the press.
        boolean handled = false;
        int pos = viewPager.getCurrentItem();
        Fragment current = offerPagerAdapter.getItem(pos);
        if (current instanceof BackPressHandler) {
            handled = ((BackPressHandler) current).handleBackPress();
        }
        if (!handled && pos != 0) {
            viewPager.setCurrentItem(0, false);
            handled = true;
        }
        return handled;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can be called before onCreate has built the adapter, hence the null check; after
        // that, the hint is passed on to the visible page.
        if (offerPagerAdapter != null) {
            offerPagerAdapter.setUserVisible(isVisibleToUser);
        }
    }
}
