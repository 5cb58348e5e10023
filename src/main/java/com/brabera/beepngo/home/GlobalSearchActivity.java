/*
 * Runs one search over offers, cards and retailers with three cursor loaders and shows the merged
 * results through a GlobalSearchAdapter in a list. Query text comes from the SearchView, where
 * typing is debounced through a main-thread Handler, or from ACTION_SEARCH intents. Each accepted
 * change stores the text in searchQuery and restarts the loaders, and onCreateLoader reads that
 * field to build each query. Finished cursors are handed to the adapter by loader id. Tapping a
 * row opens a card, retailer or offer screen and reports the query to analytics, at most once per
 * distinct query. When the offers-only extra is set, the cards loader is never started.
 */
package com.brabera.beepngo.home;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import butterknife.ButterKnife;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.cards.CardDetailsActivity;
import com.brabera.beepngo.offers.DirectLinkType;
import com.brabera.beepngo.offers.OfferDetailsActivity;
import com.brabera.beepngo.offers.OfferUtils;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.SearchQueryUtils;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.Measured;
import com.brabera.beepngo.utils.SearchViewStyler;
import com.brabera.beepngo.utils.TimeoutCursorLoader;
import com.brabera.beepngo.utils.countly.OfferBrowsePath;
import com.brabera.beepngo.utils.countly.OfferPathStruct;
import com.brabera.beepngo.utils.flurry.FlurryHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Measured(openEnterAnim = R.anim.activity_slide_in_right, openExitAnim = R.anim.activity_scale_out, closeEnterAnim = R.anim.activity_scale_in, closeExitAnim = R.anim.activity_slide_out_right)
public class GlobalSearchActivity extends MaterialDesignToolbarActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {
    private static final Logger LOG = LoggerFactory.getLogger(GlobalSearchActivity.class);

    /**
     * Bundle key under which lastReportedQuery is kept across recreation, so a restored activity
     * does not report the same query again.
     */
    private static final String S_LAST_SEARCH_QUERY_REPORTED = "com.brabera.beepngo.home.GlobalSearchActivity.S_LAST_SEARCH_QUERY_REPORTED";

    /**
     * When true, card results are skipped and the search view gets the offers-specific hint text;
     * it defaults to false when the extra is absent.
     */
    public static final String EXTRA_SEARCH_OFFERS_ONLY = "com.brabera.beepngo.home.GlobalSearchActivity.EXTRA_SEARCH_OFFERS_ONLY";

    private GlobalSearchAdapter adapter;
    private String searchQuery;
    private SearchView searchView;
    private ListView listView;
    /**
     * Last query sent to analytics, compared case-insensitively in reportSearchQuery to suppress
     * repeats.
     */
    private String lastReportedQuery;
    private boolean offersOnly;

    /**
     * This factory always sets the offers-only flag, so the screen it builds searches only offers
     * and retailers.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, GlobalSearchActivity.class);
        intent.putExtra(EXTRA_SEARCH_OFFERS_ONLY, true);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_global_search);

        if (savedInstanceState != null) {
            lastReportedQuery = savedInstanceState.getString(S_LAST_SEARCH_QUERY_REPORTED);
        }

        // Starts null so the first loads from initLoader use the match-nothing selections in
        // onCreateLoader, and onLoadFinished clears the adapter.
        searchQuery = null;

        adapter = new GlobalSearchAdapter(this);
        listView = (ListView) findViewById(R.id.list_global_search);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        View emptyView = findViewById(R.id.empty_list);
        // Hidden at first; updateEmptyView shows it only once a non-empty query has produced no
        // rows.
        emptyView.setVisibility(View.GONE);
        listView.setEmptyView(emptyView);

        offersOnly = getIntent().getBooleanExtra(EXTRA_SEARCH_OFFERS_ONLY, false);

        // Loaders are created with a null bundle because onCreateLoader takes the query from the
        // searchQuery field, not from arguments.
        getSupportLoaderManager().initLoader(CURSOR_LOADER_ID_OFFERS, null, this);
        if (!offersOnly) {
            getSupportLoaderManager().initLoader(CURSOR_LOADER_ID_CARDS, null, this);
        }
        getSupportLoaderManager().initLoader(CURSOR_LOADER_ID_RETAILERS, null, this);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        searchView = ButterKnife.findById(this, R.id.search_view);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        searchView.setIconifiedByDefault(false);
        // Offers-only mode passes its own hint string resource; otherwise 0 is passed.
        SearchViewStyler.styleSearchView(this, searchView, offersOnly ? R.string.text_browse_offer_search : 0);

        // The launching intent may already be an ACTION_SEARCH carrying a query; later ones arrive
        // through onNewIntent.
        handleSearchIntent(getIntent());
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onStop() {
        // Only a real exit reports the pending query, flagged as a focus loss; a stop caused by
        // rotation or by going to the background does not.
        if (isFinishing()) {
            reportSearchQuery(searchQuery, true);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops any debounced restart still queued, so the runnable cannot restart loaders after
        // the activity is gone.
        handler.removeCallbacks(startQueryRunnable);
        super.onDestroy();
    }

    @Override
    protected String getScreenName() {
        return "global_search";
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleSearchIntent(intent);
    }

    private void handleSearchIntent(Intent intent) {
        // Intents with any other action are ignored and leave the current query untouched.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            LOG.debug("<SEARCH> handleIntent, Query: {}", query);
            setSearchQuery(query);
        }
    }

    private void setSearchQuery(String query) {
        // An empty query is ignored, so earlier results stay on screen. searchQuery is assigned
        // before setQuery, so if the SearchView reports the new text back through
        // onQueryTextChange, the values match and no second restart is scheduled.
        if (!TextUtils.isEmpty(query)) {
            searchQuery = query;
            searchView.setQuery(query, false);
            getSupportLoaderManager().restartLoader(CURSOR_LOADER_ID_OFFERS, null, this);
            if (!offersOnly) {
                getSupportLoaderManager().restartLoader(CURSOR_LOADER_ID_CARDS, null, this);
            }
            getSupportLoaderManager().restartLoader(CURSOR_LOADER_ID_RETAILERS, null, this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Expands and focuses the search field each time the menu is built; no menu items are
        // inflated, yet true is returned so the menu is still shown.
        searchView.onActionViewExpanded();
        searchView.requestFocus();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The Up arrow simply finishes this screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions beyond the combined cursor count are ignored, because getItem returns null for
        // them.
        if (position < adapter.getCount()) {
            // getItem has moved the matching cursor to this row, so every column read below comes
            // from the tapped result.
            Cursor item = (Cursor) adapter.getItem(position);
            reportSearchQuery(searchQuery, false);
            // The row type comes from the ViewHolder tag written during the last bind of this
            // view.
            if (adapter.isCardItem(view)) {

                startActivity(CardDetailsActivity.createCardIntent(this,
                        CursorUtils.getLong(item, "_id"),
                        false, null));
            } else if (adapter.isRetailerItem(view)) {
                startActivity(CardDetailsActivity.createRetailerCardIntent(this,
                        CursorUtils.getLong(item, "_id"),
                        CursorUtils.getString(item, "server_id"),
                        CursorUtils.getString(item, "logo_url"),
                        CursorUtils.getString(item, "name")));
            } else {

                long offerId = CursorUtils.getLong(item, "_id");

                final OfferPathStruct offerPathStruct = new OfferPathStruct(OfferBrowsePath.SEARCH);
                offerPathStruct.setSearch(searchQuery);

                String directLink = CursorUtils.getString(item, "ext_url");
                DirectLinkType directLinkType = DirectLinkType.fromProtocolValue(CursorUtils.getString(item, "direct_link"));
                // The details screen opens when there is no external URL or the link type is NULL.
                // Only an offer with both a URL and a real link type is opened as a direct link.
                if (!StringUtils.isNotEmpty(directLink) || directLinkType == DirectLinkType.NULL) {

                    CommonUtils.getColorForIndex(view.getContext(), position);

                    Uri baseUri = BeepNGoProviderContract.AllOfferDetailsView.CONTENT_URI;
                    Uri.Builder builder = baseUri.buildUpon();
                    // The details screen receives the same full-text filter as the list: the
                    // trimmed query with a trailing "*", so "  cof " becomes "cof*".
                    builder.appendQueryParameter("ftsfilter", searchQuery.trim() + "*");
                    Uri uri = builder.build();

                    // local_time is the current local time in epoch seconds, computed inside
                    // SQLite so the selection can compare it with the display window columns.
                    String[] projection = new String[] {
                            "*",
                            "CAST(strftime('%s','now','localtime') AS INTEGER) AS local_time"
                    };
                    // Same visibility rule as the offers list loader, so the details screen pages
                    // through the same set of live offers.
                    String selection = "display_begin<=local_time AND display_expiry>=local_time AND is_active=1";
                    String sortOrder = "last_update DESC";
                    startActivity(OfferDetailsActivity.newIntent(this,
                            OfferDetailsActivity.createLoaderArgs(uri, projection, selection, null, sortOrder),
                            offerId, 0L, OfferDetailsActivity.OfferLaunchAction.DEFAULT, offerPathStruct, null));
                } else {
                    String title = CursorUtils.getString(item, "title");
                    OfferUtils.openDirectLink(this, directLink, directLinkType, offerId, title, offerPathStruct);
                }

            }
        }
    }

    /**
     * Only non-empty queries that differ from the last report, ignoring case, are sent. For
     * example, "Pizza" after "pizza" is skipped and "pizzas" is sent.
     */
    private void reportSearchQuery(String query, boolean focusLoss) {
        if (StringUtils.isNotEmpty(query) && !StringUtils.equalsIgnoreCase(query, lastReportedQuery)) {
            lastReportedQuery = query;
            FlurryHelper.getInstance(this).reportSearchOffer(lastReportedQuery, focusLoss);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(S_LAST_SEARCH_QUERY_REPORTED, lastReportedQuery);
    }

    /**
     * These ids only select a loader. Display order is fixed separately by the adapter: retailers,
     * then cards, then offers.
     */
    private static final int CURSOR_LOADER_ID_CARDS = 1;
    private static final int CURSOR_LOADER_ID_OFFERS = 2;
    private static final int CURSOR_LOADER_ID_RETAILERS = 3;

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        TimeoutCursorLoader loader;
        switch (i) {
            case CURSOR_LOADER_ID_OFFERS: {
                // Besides every column, the projection adds local_time and distinct counts of
                // retailers and cards per offer row.
                String[] projection = new String[] {
                        "*",
                        "CAST(strftime('%s','now','localtime') AS INTEGER) AS local_time",
                        "COUNT(DISTINCT retailer_id) AS retailer_count",
                        "COUNT(DISTINCT card_server_id) AS card_count"
                };
                Uri searchOffersUri = BeepNGoProviderContract.AllOffersListView.CONTENT_URI;
                String selection;

                if (!TextUtils.isEmpty(searchQuery)) {
                    searchOffersUri = searchOffersUri.buildUpon().appendQueryParameter("ftsfilter", searchQuery.trim() + "*").build();
                    selection = "display_begin<=local_time AND display_expiry>=local_time AND is_active=1";
                } else {
                    // A selection of "0" matches no rows, so an empty query yields an empty cursor
                    // and the loader stays alive.
                    selection = "0";
                }
                String sortOrder = "last_update DESC ";
                loader = new TimeoutCursorLoader(this, searchOffersUri, projection, selection, null, sortOrder);
                break;
            }
            case CURSOR_LOADER_ID_CARDS: {
                Uri searchCardsUri = BeepNGoProviderContract.CardRetailerView.CONTENT_URI;
                String selection;
                String[] selectionArgs;
                if (!TextUtils.isEmpty(searchQuery)) {
                    searchCardsUri = searchCardsUri.buildUpon().appendQueryParameter("ftsfilter", searchQuery.trim() + "*").build();
                    // Cards whose card_sync_status equals 3 are excluded from matches.
                    selection = "card_sync_status!=?";
                    selectionArgs = new String[] { String.valueOf(3) };
                } else {
                    selection = "0";
                    selectionArgs = null;
                }
                String searchCardsSortOrder = "server_beam_time DESC";
                loader = new TimeoutCursorLoader(this, searchCardsUri, null, selection, selectionArgs, searchCardsSortOrder);
                break;
            }

            case CURSOR_LOADER_ID_RETAILERS: {
                // The retailer filter uses a LIKE pattern built from the query after
                // non-alphanumeric characters are stripped, rather than the full-text filter the
                // other loaders use.
                String name = SearchQueryUtils.buildLikePattern(
                        SearchQueryUtils.stripNonAlphanumeric(searchQuery), true, true);
                String[] selectionArgs;
                String selection;
                String sortOrder;
                // When the built pattern is empty, no filter is applied and all retailers load
                // sorted by name; onLoadFinished still discards them while searchQuery is empty.
                if (TextUtils.isEmpty(name)) {
                    selection = null;
                    selectionArgs = null;
                    sortOrder = "name" + " COLLATE LOCALIZED";
                } else {
                    selection = SearchQueryUtils.likeClause("name_key");
                    selectionArgs = new String[] { name };
                    sortOrder = SearchQueryUtils.localizedOrderBy("name", name);
                }

                loader = new TimeoutCursorLoader(this, BeepNGoProviderContract.RetailerAvailableOfferView.CONTENT_URI, null, selection, selectionArgs, sortOrder);
                break;
            }
            default:
                throw new RuntimeException("Invalid loader id " + i);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // With no query, all three sections are cleared whichever loader finished, so results from
        // an earlier query do not linger.
        if (TextUtils.isEmpty(searchQuery)) {
            adapter.setOfferCursor(null);
            adapter.setCardCursor(null);
            adapter.setRetailerCursor(null);
        } else {
            switch (cursorLoader.getId()) {
                case CURSOR_LOADER_ID_CARDS:
                    adapter.setCardCursor(cursor);
                    break;
                case CURSOR_LOADER_ID_OFFERS:
                    adapter.setOfferCursor(cursor);
                    break;
                case CURSOR_LOADER_ID_RETAILERS:
                    adapter.setRetailerCursor(cursor);
                    break;
                default:
                    throw new RuntimeException("Invalid loader id " + cursorLoader.getId());
            }
        }
        // The empty view needs both a non-empty query and zero rows; a blank query shows neither
        // results nor the empty message.
        updateEmptyView(adapter.getCount() == 0 && !TextUtils.isEmpty(searchQuery));
    }

    private void updateEmptyView(boolean empty) {
        listView.getEmptyView().setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        int loaderId = cursorLoader.getId();
        if (loaderId == CURSOR_LOADER_ID_OFFERS) {
            adapter.setOfferCursor(null);
        } else if (loaderId == CURSOR_LOADER_ID_CARDS) {
            adapter.setCardCursor(null);
        } else if (loaderId == CURSOR_LOADER_ID_RETAILERS) {
            adapter.setRetailerCursor(null);
        }
        // Unlike onLoadFinished, this check ignores whether a query is set.
        updateEmptyView(adapter.getCount() == 0);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        reportSearchQuery(query, false);
        // If the submitted text equals the current searchQuery, false is returned and the
        // SearchView performs its default submit action; otherwise the text goes through the
        // normal change path.
        return !StringUtils.equals(query, searchQuery) && onQueryTextChange(query);
    }

    /**
     * Minimum gap between loader restarts while the user types.
     */
    private static final long QUERY_UPDATE_DURATION_MS = 280L;
    /**
     * Time of the last restart; starting at 0 lets the first change query immediately.
     */
    private long lastQueryTime = 0;
    /**
     * Bound to the main looper, so posted restarts run on the UI thread like the loader calls made
     * directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private StartQueryRunnable startQueryRunnable;


    @Override
    public boolean onQueryTextChange(String query) {
        if (!StringUtils.equals(query, searchQuery)) {
            LOG.debug("<SEARCH> onQueryTextChange, Query: {}", query);
            searchQuery = query;
            // The runnable is created lazily and then reused; removing its pending post keeps at
            // most one delayed restart queued.
            if (startQueryRunnable == null) {
                startQueryRunnable = new StartQueryRunnable();
            } else {
                handler.removeCallbacks(startQueryRunnable);
            }
            // Query right away unless the last query was started too recently; otherwise debounce
            if (lastQueryTime + QUERY_UPDATE_DURATION_MS < System.currentTimeMillis()) {
                startQueryRunnable.run();
            } else {
                // Example: last restart at t=1000 ms and a keystroke at t=1200 ms; 1280 is not
                // below 1200, so the restart is posted for 280 ms later and then uses whatever
                // text is current at that point.
                handler.postDelayed(startQueryRunnable, QUERY_UPDATE_DURATION_MS);
            }
        }
        return true;
    }

    /**
     * Reads searchQuery when it runs rather than when it is posted, so a single delayed run covers
     * several keystrokes.
     */
    private class StartQueryRunnable implements Runnable {

        @Override
        public void run() {
            LOG.debug("<SEARCH> StartQueryRunnable, Query: {}", searchQuery);
            // The time is stamped before the restarts so the next keystroke measures its gap from
            // this run.
            lastQueryTime = System.currentTimeMillis();
            getSupportLoaderManager().restartLoader(CURSOR_LOADER_ID_OFFERS, null, GlobalSearchActivity.this);
            if (!offersOnly) {
                getSupportLoaderManager().restartLoader(CURSOR_LOADER_ID_CARDS, null, GlobalSearchActivity.this);
            }
            getSupportLoaderManager().restartLoader(CURSOR_LOADER_ID_RETAILERS, null, GlobalSearchActivity.this);
        }
    }

}
