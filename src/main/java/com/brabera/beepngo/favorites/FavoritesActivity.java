/*
 * Shows favorite stores and favorite categories as two ViewPager tabs, each titled with a count of
 * favorites. The starting tab comes from saved state or from the launching intent, and the open
 * tab is saved again for recreation. Two count loaders query the retailer and category tables.
 * Their results go into the pager adapter's counts array, and the matching tab's text is rebuilt.
 * Back presses go first to the visible page's fragment when it handles them.
 */
package com.brabera.beepngo.favorites;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.main.BackPressHandler;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.utils.FixedArrayFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FavoritesActivity extends MaterialDesignToolbarActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String SAVE_STATE_CURRENT_MODE =
            "SAVE_STATE_CURRENT_MODE";

    /**
     * Start tab index read by onCreate; values outside 0..1 fall back to 0.
     */
    private static final String EXTRA_I_MODE = "com.brabera.beepngo.favorites.FavoritesActivity.EXTRA_I_MODE";

    // Loader ids; the tab index is the id minus STORE_COUNT_LOADER
    private static final int STORE_COUNT_LOADER = 824;
    private static final int CATEGORY_COUNT_LOADER = 825;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private FavoritesPagerAdapter pagerAdapter;

    public static Intent createIntent(Context context, int mode) {
        final Intent intent = new Intent(context, FavoritesActivity.class);
        intent.putExtra(EXTRA_I_MODE, mode);
        return intent;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int mode;
        if (savedInstanceState != null) {
            // Saved state takes precedence over the intent, so a recreated activity reopens the
            // tab that was showing.
            mode = savedInstanceState.getInt(SAVE_STATE_CURRENT_MODE, 0);
        } else {
            mode = getIntent().getIntExtra(EXTRA_I_MODE, 0);
        }

        // Only tabs 0 and 1 exist, so a mode of 2 or -1 opens tab 0.
        if (mode < 0 || mode > 1) {
            mode = 0;
        }

        setContentView(R.layout.activity_favorites);
        setTitle(R.string.tab_my_favorites);

        viewPager = ButterKnife.findById(this, R.id.pager);
        tabLayout = ButterKnife.findById(this, R.id.tabs);
        List<Fragment> fragments = new ArrayList<>();

        fragments.add(new FavoritesStoreFragment());
        fragments.add(new FavoritesCategoryFragment());

        pagerAdapter = new FavoritesPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(mode);

        tabLayout.setupWithViewPager(viewPager);

        // Both loaders start only after the pager adapter and tabs are set up, because
        // onLoadFinished writes into both.
        getSupportLoaderManager().initLoader(STORE_COUNT_LOADER, null, this);
        getSupportLoaderManager().initLoader(CATEGORY_COUNT_LOADER, null, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVE_STATE_CURRENT_MODE, viewPager.getCurrentItem());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = null;
        switch (id) {

            case STORE_COUNT_LOADER:
                uri = BeepNGoProviderContract.RetailerTable.CONTENT_URI;
                break;
            case CATEGORY_COUNT_LOADER:
                uri = BeepNGoProviderContract.CategoryTable.CONTENT_URI;
                break;
        }
        // Selects a single COUNT of rows that can be favorited and whose two favorite columns sum
        // above zero; an unknown id gets no loader.
        return uri != null ? new CursorLoader(this, uri,
                new String[]{"COUNT(_id) AS _count"},
                "can_favorite=1 AND is_favorite+is_favorite_client_only>0", null, null) : null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int index = loader.getId() - STORE_COUNT_LOADER;

        // An empty cursor leaves the old count in place, but the tab text is still rebuilt.
        if (data.moveToFirst()) {
            int count = data.getInt(0);
            pagerAdapter.counts[index] = count;
        }

        tabLayout.getTabAt(index).setText(pagerAdapter.getPageTitle(index));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        Fragment focusedFragment = null;
        int pos = viewPager.getCurrentItem();
        // The current page's fragment, as the pager adapter returns it, gets the first chance at
        // back; the default back runs only when it declines or is not a BackPressHandler.
        if (pos >= 0) {
            focusedFragment = pagerAdapter.getItem(pos);
        }
        if (focusedFragment instanceof BackPressHandler) {
            handled = ((BackPressHandler) focusedFragment).handleBackPress();
        }
        if (!handled) {
            super.onBackPressed();
        }
    }


    /**
     * Holds the first two titles from favorites_items and a parallel counts array whose entries
     * all start as null.
     */
    private class FavoritesPagerAdapter extends FixedArrayFragmentPagerAdapter {
        String[] titles;
        Integer[] counts;

        public FavoritesPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm, fragments);
            String[] allTitles = getResources().getStringArray(R.array.favorites_items);
            titles = new String[2];
            // Copies exactly two titles, so the resource array needs at least two entries or
            // arraycopy throws.
            System.arraycopy(allTitles, 0, titles, 0, titles.length);
            counts = new Integer[titles.length];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = titles[position];
            // A null or zero count shows the bare title; a count of 3 appends " (3)".
            if (counts[position] != null && counts[position] > 0) {
                title = title + " (" + counts[position] + ")";
            }
            return title;
        }
    }
}
