/*
 * Base for favorites list screens that filter a cursor-backed ListView by a search string. The
 * query lives in one field: onCreate restores it from saved state, setupSearchView puts it into
 * the search box, and onSaveInstanceState saves it again. Edits, query-listener calls and a back
 * press that clears the box all update that field and restart the subclass's loader.
 * onLoadFinished then swaps in the new cursor and picks the empty-state text. Subclasses supply
 * the loader id and hint and assign the adapter, list and refresh layouts.
 */
package com.brabera.beepngo.favorites;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;
import com.brabera.beepngo.main.BackPressHandler;
import com.brabera.beepngo.tutorial.HelpDialogFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFavoritesListFragment extends BaseFavoritesFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,
        SearchView.OnQueryTextListener, BackPressHandler {
    private static final Logger LOG3 = LoggerFactory.getLogger(BaseFavoritesListFragment.class);

    private static final String SAVE_STATE_SEARCH_QUERY ="com.brabera.beepngo.favorites"
                                   + ".BaseFavoritesListFragment.SAVE_STATE_SEARCH_QUERY";
    protected CursorAdapter adapter;
    protected ListView listView;
    protected SwipeRefreshLayout pageRefreshLayout;
    protected SwipeRefreshLayout refreshLayout;
    private View rootView;
    private EditText searchEditText;
    private String searchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString(SAVE_STATE_SEARCH_QUERY);
        }
    }

    /**
     * Needs a view that contains search_text. The saved query is put back before the watcher is
     * attached, so restoring it does not restart the loader.
     */
    protected void setupSearchView(View view) {
        rootView = view;
        searchEditText = ButterKnife.findById(view, R.id.search_text);
        searchEditText.setHint(getSearchHintResId());
        if (!TextUtils.isEmpty(searchQuery)) {
            searchEditText.setText(searchQuery);
        }
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit, including setText calls made from code, stores the new text and
                // restarts the loader.
                searchQuery = editable.toString();
                getLoaderManager().restartLoader(getLoaderId(), null, BaseFavoritesListFragment.this);
            }
        });
    }

    protected String getSearchQuery() {
        return searchQuery;
    }

    protected abstract int getLoaderId();
    protected abstract int getSearchHintResId();

    @Override
    public void onPause() {
        super.onPause();
        // Dereferences both refresh layouts, so subclasses must have assigned them before the
        // first pause.
        pageRefreshLayout.setRefreshing(false);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onDestroyView() {
        LOG3.debug("::onDestroyView");
        // Once the adapter is dropped, later onLoadFinished and onLoaderReset calls skip the swap,
        // because both check adapter for null.
        listView.setAdapter(null);
        adapter = null;
        listView = null;
        pageRefreshLayout = null;
        refreshLayout = null;
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == getLoaderId()) {
            if (adapter != null) {
                // A null cursor hides the empty view; only a non-null cursor with no rows shows
                // it.
                if (cursor != null && cursor.getCount() <= 0) {
                    updateEmptyState(true);
                } else {
                    updateEmptyState(false);
                }
                // swapCursor leaves the previous cursor open, because the loader owns the cursors
                // it delivered.
                adapter.swapCursor(cursor);
            }
        }
    }

    private void updateEmptyState(boolean show) {
        // Expects listView to have an empty view that holds both the no_favorites and
        // no_search_result texts.
        TextView noFavoritesText = (TextView) listView.getEmptyView().findViewById(R.id
                .no_favorites);
        TextView noSearchResultsText = (TextView) listView.getEmptyView().findViewById(R.id
                .no_search_result);
        listView.getEmptyView().setVisibility(show ? View.VISIBLE : View.GONE);
        // Any non-empty query shows the no-search-result text; otherwise the no-favorites text
        // shows.
        if (!TextUtils.isEmpty(searchQuery)) {
            noFavoritesText.setVisibility(View.GONE);
            noSearchResultsText.setVisibility(View.VISIBLE);
        } else {
            noFavoritesText.setVisibility(View.VISIBLE);
            noSearchResultsText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == getLoaderId()) {
            if (adapter != null) {
                adapter.swapCursor(null);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.favorites_menu, menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVE_STATE_SEARCH_QUERY, searchQuery);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            // The help dialog gets the favorites coach layout for both arguments and uses that
            // layout id as its fragment tag.
            HelpDialogFragment.newInstance(
                    R.layout.coach_favorites, R.layout.coach_favorites)
                    .show(getFragmentManager(), Integer.toString(R.layout.coach_favorites));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting re-runs the current query without changing it, and returning false lets the
        // SearchView run its default action as well.
        LOG3.info("Query {} submitted", query);
        getLoaderManager().restartLoader(getLoaderId(), null, this);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        LOG3.info("Query {} entered", newText);
        searchQuery = newText;
        getLoaderManager().restartLoader(getLoaderId(), null, this);
        return false;
    }

    @Override
    public boolean handleBackPress() {
        boolean handled = false;
        // Clearing the box first runs the text watcher, which stores an empty query and restarts
        // the loader; the query is then set to null and the loader restarted again. Returning true
        // stops the activity's own back handling.
        if (searchEditText != null && !TextUtils.isEmpty(searchEditText.getText())) {
            searchEditText.setText(null);
            searchQuery = null;
            getLoaderManager().restartLoader(getLoaderId(), null, this);
            handled = true;
        }
        return handled;
    }

}
