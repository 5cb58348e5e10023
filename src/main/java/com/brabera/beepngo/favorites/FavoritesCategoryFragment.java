/*
 * Lists root categories on the favorites screen and lets the user pull to refresh them.
 * onCreateView builds two swipe containers, one around the list and one used as its empty view,
 * wires the adapter and starts the categories loader. onLoadFinished swaps in each new cursor and
 * shows or hides the empty view. onRefresh asks SyncManager for a category sync, and its
 * completion event, received only between onResume and onPause, stops both spinners. The options
 * menu is emptied whenever it is created.
 */
package com.brabera.beepngo.favorites;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.http.sync.SyncCompleteEvent;
import com.brabera.beepngo.http.sync.SyncManager;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.TimeoutCursorLoader;
import com.squareup.otto.Subscribe;

public class FavoritesCategoryFragment
    extends BaseFavoritesFragment
    implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {

    /**
     * The loader id used to start the loader and to filter every loader callback.
     */
    private static final int LOADER_CATEGORIES = 1;

    private FavoritesCategoryAdapter categoryAdapter;
    private ListView listView;
    private SwipeRefreshLayout swipeContainer;
    private SwipeRefreshLayout emptySwipeContainer;

    @Override
    protected String getAnalyticsName() {
        return "favorite_categories";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View result = inflater.inflate(R.layout.fragment_favorites_category, container, false);
        swipeContainer = (SwipeRefreshLayout) result.findViewById(R.id.swipe_container);
        // Both containers refresh through this fragment, so a pull works whether the list has rows
        // or not.
        swipeContainer.setOnRefreshListener(this);
        CommonUtils.setBrandColorScheme(swipeContainer);

        emptySwipeContainer = (SwipeRefreshLayout) result.findViewById(R.id.empty_swipe_container);
        emptySwipeContainer.setOnRefreshListener(this);
        CommonUtils.setBrandColorScheme(emptySwipeContainer);

        // Starts with no cursor; rows appear when the loader delivers one.
        categoryAdapter = new FavoritesCategoryAdapter(getActivity(), null);
        listView = (ListView) result.findViewById(R.id.listview_favorites);
        listView.setAdapter(categoryAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Only the no_favorites text is looked up here; the list's empty view is the empty swipe
        // container, so pull-to-refresh still works with no rows.
        TextView emptyView = (TextView) result.findViewById(R.id.empty_list).findViewById(R.id.no_favorites);
        emptyView.setText(R.string.empty_favorite_categories);
        listView.setEmptyView(emptySwipeContainer);

        getLoaderManager().initLoader(LOADER_CATEGORIES, null, this);

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Spinners are stopped here because the sync-complete event that would stop them is not
        // received while unregistered.
        swipeContainer.setRefreshing(false);
        emptySwipeContainer.setRefreshing(false);
        BusProvider.getInstance().unregister(this);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if ( id == LOADER_CATEGORIES ) {
            String allLocal = "<local>";
            // Loads root categories, leaving out rows with no name and the <local> category, whose
            // server_id is passed as a bound argument.
            return new TimeoutCursorLoader(getActivity(),
                BeepNGoProviderContract.RootCategoryTable.CONTENT_URI,
                null,
                "name IS NOT NULL AND server_id!=?",
                new String[] { allLocal },
                // null names last, then localized alphabetical order
                "name IS NULL ,name COLLATE LOCALIZED"
            );
        }

        // Any other id gets no loader.
        return null;
    }

    @Override public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if ( loader.getId() == LOADER_CATEGORIES ) {
            // A null cursor counts as non-empty here and hides the empty view; only a cursor with
            // zero rows shows it.
            if ( cursor != null && cursor.getCount() <= 0 ) {
                setEmptyViewVisible(true);
            } else {
                setEmptyViewVisible(false);
            }
            categoryAdapter.swapCursor(cursor);
        }
    }

    private void setEmptyViewVisible(boolean visible) {
        View emptyView = listView.getEmptyView();
        // Uses GONE rather than INVISIBLE, so a hidden empty view takes no space.
        emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    @Override public void onLoaderReset(Loader<Cursor> loader) {
        if ( loader.getId() == LOADER_CATEGORIES ) {
            // Drops the adapter's cursor so it is not read after the loader releases it.
            categoryAdapter.swapCursor(null);
        }
    }

    @Override
    public void onRefresh() {
        SyncManager syncManager = SyncManager.getInstance(getActivity());
        // The spinner started by the swipe keeps running until onSyncComplete sees the matching
        // action.
        syncManager.syncCategories(true);
    }

    @Subscribe
    public void onSyncComplete(SyncCompleteEvent syncCompleteEvent) {
        // Other sync actions on the bus are ignored; only the categories sync ends these spinners.
        if ("com.brabera.beepngo.ACTION_SYNC_CATEGORIES".equals(syncCompleteEvent.getAction())) {
            swipeContainer.setRefreshing(false);
            emptySwipeContainer.setRefreshing(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Every menu item is hidden rather than removed, and the keyboard is closed each time the
        // menu is built.
        for (int i = 0; i < menu.size(); i++)
        {
            menu.getItem(i).setVisible(false);
        }
        hideKeyboard();
    }
}
