/*
 * Lists favoritable retailers with a search bar and pull-to-refresh. The shared fields
 * pageRefreshLayout, refreshLayout, adapter and listView, and getSearchQuery, come from
 * BaseFavoritesListFragment. onCreateView wires both swipe layouts, the store adapter and loader
 * 2. onCreateLoader builds a filter from the current search text and a sort from SearchQueryUtils.
 * onRefresh requests a retailer sync, and its completion event, received only while the fragment
 * is resumed, stops both spinners.
 */
package com.brabera.beepngo.favorites;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.http.sync.SyncCompleteEvent;
import com.brabera.beepngo.http.sync.SyncManager;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.SearchQueryUtils;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.TimeoutCursorLoader;
import com.squareup.otto.Subscribe;

public class FavoritesStoreFragment extends BaseFavoritesListFragment {

    @Override
    protected String getAnalyticsName() {
        return "favorite_stores";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View result = inflater.inflate(R.layout.fragment_favorites_with_search, container, false);

        setupSearchView(result.findViewById(R.id.search_bar));

        // pageRefreshLayout wraps the list and refreshLayout serves as its empty view; both
        // refresh through this fragment.
        pageRefreshLayout = (SwipeRefreshLayout) result.findViewById(R.id.swipe_container);
        pageRefreshLayout.setOnRefreshListener(this);
        CommonUtils.setBrandColorScheme(pageRefreshLayout);

        refreshLayout = (SwipeRefreshLayout) result.findViewById(R.id.empty_swipe_container);
        refreshLayout.setOnRefreshListener(this);
        CommonUtils.setBrandColorScheme(refreshLayout);

        adapter = new FavoritesStoreAdapter(getActivity(), null);
        listView = (ListView) result.findViewById(R.id.list_favorites);
        listView.setAdapter(adapter);
        TextView emptyView = (TextView) result.findViewById(R.id.empty_list).findViewById(R.id.no_favorites);
        emptyView.setText(R.string.empty_favorite_stores);
        listView.setEmptyView(refreshLayout);

        // == setup loaders ==
        getLoaderManager().initLoader(2, null, this);

        return result;
    }

    @Override
    protected int getSearchHintResId() {
        return R.string.search_store;
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered on pause, so a sync that finishes while paused does not reach
        // onSyncComplete.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected int getLoaderId() {
        // Returns the same id passed to initLoader and checked in onCreateLoader.
        return 2;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        TimeoutCursorLoader loader = null;
        if (id == 2) {
            // With no search text, only the can_favorite filter applies.
            String where = "can_favorite=1";
            String[] whereArgs = null;
            // Non-alphanumeric characters are stripped first, so a query of only punctuation
            // leaves q empty and adds no search filter.
            String q = SearchQueryUtils.stripNonAlphanumeric(getSearchQuery());
            if ( !TextUtils.isEmpty(q) ) {
                where = "can_favorite=1 AND "
                    + SearchQueryUtils.likeClause("name_key");
                // The search text is passed as a bound argument and matched against name_key, not
                // name.
                whereArgs = new String[] { SearchQueryUtils.buildLikePattern(q, true, true) };
            }
            // The sort order is built from the query as well, even when q is empty.
            String sort = SearchQueryUtils.localizedOrderBy("name", q);
            loader = new TimeoutCursorLoader(
                getActivity(),
                BeepNGoProviderContract.RetailerAvailableOfferView.CONTENT_URI,
                null,
                where,
                whereArgs,
                sort
            );
        }
        // Null for any id other than 2.
        return loader;
    }

    @Override
    public void onRefresh() {
        SyncManager syncManager = SyncManager.getInstance(getActivity());
        // The spinners stay on until onSyncComplete sees the retailers sync action.
        syncManager.syncRetailers(true);
    }

    @Subscribe
    public void onSyncComplete(SyncCompleteEvent syncCompleteEvent) {
        // Only the retailers sync ends these spinners; other actions are ignored.
        if ("com.brabera.beepngo.ACTION_SYNC_RETAILERS".equals(syncCompleteEvent.getAction())) {
            pageRefreshLayout.setRefreshing(false);
            refreshLayout.setRefreshing(false);
        }
    }

}
