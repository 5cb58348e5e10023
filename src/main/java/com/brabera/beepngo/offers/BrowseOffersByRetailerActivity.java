/*
 * Shows a searchable list of retailers from the retailer-offer view, with a header checkbox that
 * limits the list to retailers whose offer_count is above zero. Typing in the search view stores
 * the text in searchQuery and restarts the one cursor loader. onCreateLoader rebuilds the
 * selection and sort order from searchQuery and the stored checkbox preference on every restart,
 * and onLoadFinished swaps the result into the adapter. Tapping a row writes a browse timestamp
 * for that retailer on a background thread and opens its card details. The query text survives
 * recreation through the saved instance state.
 */
package com.brabera.beepngo.offers;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.concurrent.Executor;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bridatix.common.android.util.database.CursorUtils;
import com.bridatix.common.android.util.prefs.BooleanPreference;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.cards.CardDetailsActivity;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.SearchQueryUtils;
import com.brabera.beepngo.utils.SearchViewStyler;
import com.brabera.beepngo.utils.TimeoutCursorLoader;

public class BrowseOffersByRetailerActivity extends MaterialDesignToolbarActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {
    /**
     * Bundle key for searchQuery; the class-name prefix keeps it apart from keys written by other
     * classes into the same bundle.
     */
    private static final String SAVE_STATE_QUERY_KEY =
            BrowseOffersByRetailerActivity.class.getName() + ".SAVE_STATE_QUERY_STR";

    /**
     * Loader id; onCreateLoader, onLoadFinished and onLoaderReset act only on this id.
     */
    private static final int OFFERS_CURSOR_LOADER_ID = 1;

    /**
     * Current search text, null until the user types or a saved state restores it; onCreateLoader
     * reads it on every restart.
     */
    private String searchQuery;

    private OfferCursorAdapter offersAdapter;

    private CheckBox offersOnlyCheckBox;

    @Bind(android.R.id.list)
    ListView mListView;

    @Bind(R.id.search_view)
    SearchView mSearchView;

    // whether to list only retailers that have offers; defaults to true
    private BooleanPreference offersOnlyPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("com.brabera.beepngo.offers.BrowseOffersByRetailerActivity",
                Context.MODE_PRIVATE);
        // Key and default live here, so a user who never touched the checkbox sees only retailers
        // with offers.
        offersOnlyPref = new BooleanPreference(prefs, "show_retailers_with_offers_only", true);

        setContentView(R.layout.activity_browse_offers_by_retailer);
        ButterKnife.bind(this);

        // Inflated with no parent and attachToRoot false because addHeaderView attaches it to the
        // list.
        View v = LayoutInflater.from(this).inflate(R.layout.layout_browse_offers_header, null,
                false);

        offersOnlyCheckBox = ButterKnife.findById(v, R.id.browse_by_retailer_offers_checkbox);
        // The checkbox starts from the stored preference, so the choice persists across launches.
        offersOnlyCheckBox.setChecked(offersOnlyPref.get());
        offersOnlyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The preference is written before the restart because onCreateLoader reads the
                // filter from the preference, not from the checkbox.
                offersOnlyPref.set(b);
                getSupportLoaderManager().restartLoader(OFFERS_CURSOR_LOADER_ID,
                        null, BrowseOffersByRetailerActivity.this);
            }
        });

        // Header is not selectable, so taps on it never reach the item click listener; it is added
        // before setAdapter, which older Android versions require.
        mListView.addHeaderView(v, null, false);

        // Restored before initLoader below so the first load already uses the saved query.
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString(SAVE_STATE_QUERY_KEY);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's holder, taken from the tag, supplies the ids instead of the position,
                // which is shifted by one because of the header.
                final ViewHolder holder = (ViewHolder) view.getTag();
                final Context context = view.getContext();
                final ContentValues vals = new ContentValues();
                // This timestamp feeds BrowseOffersRootFragment, which lists retailers with a
                // nonzero browse_timestamp, newest first.
                vals.put("browse_timestamp",
                        System.currentTimeMillis());
                Runnable update = new Runnable() {
                    @Override
                    public void run() {
                        context.getContentResolver().update(
                                BeepNGoProviderContract.RetailerTable.CONTENT_URI, vals, "_id=?",
                                new String[]{Long.toString(holder.id)});
                    }
                };

                // The provider update runs off the main thread; the card screen opens without
                // waiting for it to finish.
                Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
                executor.execute(update);

                Intent intent = CardDetailsActivity.createRetailerCardIntent(
                        BrowseOffersByRetailerActivity.this, holder.id,
                        holder.serverId, holder.logoUrl, holder.mTitle.getText().toString());
                startActivity(intent);
            }
        });
        offersAdapter = new OfferCursorAdapter();
        mListView.setAdapter(offersAdapter);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setOnQueryTextListener(this);
        // Keeps the search field expanded instead of collapsing it to an icon.
        mSearchView.setIconifiedByDefault(false);

        SearchViewStyler.styleSearchViewCompact(this, mSearchView, R.string.text_search_retailer);


        // initLoader reuses an existing loader after a configuration change instead of querying
        // again.
        getSupportLoaderManager().initLoader(OFFERS_CURSOR_LOADER_ID, null, BrowseOffersByRetailerActivity.this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(SAVE_STATE_QUERY_KEY, searchQuery);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    /**
     * Rebuilds the whole query from searchQuery and the offers-only preference. For example, with
     * no search text and the checkbox on, the selection is offer_count>0 with no arguments, sorted
     * by name; with search text, concatenateWhere wraps both parts as (like clause) AND
     * (offer_count>0).
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> ret = null;
        if (id == OFFERS_CURSOR_LOADER_ID) {
            String searchTerms = SearchQueryUtils.stripNonAlphanumeric(searchQuery);
            searchTerms = SearchQueryUtils.buildLikePattern(searchTerms, true, true);
            String selection = null;
            String[] selArgs = null;
            String sortOrder;
            // No usable search terms: no search selection, just an alphabetical sort with
            // LOCALIZED collation.
            if (TextUtils.isEmpty(searchTerms)) {
                sortOrder = "name" + " COLLATE " + "LOCALIZED";
            } else {
                selection = SearchQueryUtils.likeClause("name_key");
                // The pattern is passed as an argument rather than joined into the SQL.
                selArgs = new String[]{searchTerms};
                sortOrder = SearchQueryUtils.localizedOrderBy("name", searchTerms);
            }

            // add the offer filter
            boolean offersOnly = offersOnlyPref.get();
            if (offersOnly) {
                selection = DatabaseUtils.concatenateWhere(selection, "offer_count" + ">0");
            }

            // A null projection requests every column of the view, including _id, server_id,
            // logo_url, name and offer_count, which bindView reads.
            ret = new TimeoutCursorLoader(this, BeepNGoProviderContract.RetailerAvailableOfferView.CONTENT_URI,
                    null, selection, selArgs, sortOrder);
        }
        // Null for any other id.
        return ret;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == OFFERS_CURSOR_LOADER_ID) {
            // swapCursor does not close the previous cursor; the loader keeps ownership of the
            // cursors it delivers.
            offersAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == OFFERS_CURSOR_LOADER_ID) {
            // Drops the adapter's reference before the loader releases the cursor.
            offersAdapter.swapCursor(null);
        }
    }

    @Override
    protected String getScreenName() {
        return "browse_offers_by_retailer";
    }

    private class OfferCursorAdapter extends CursorAdapter {

        public OfferCursorAdapter() {
            // Starts without a cursor and with flags 0, so it does no requery of its own; rows
            // appear only when onLoadFinished swaps data in.
            super(BrowseOffersByRetailerActivity.this, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(
                    R.layout.layout_browse_offer_by_retailer_item, parent, false);
            // One holder per inflated row, reused through the tag each time bindView rebinds the
            // view.
            view.setTag(new ViewHolder(view));
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // id, serverId and logoUrl are stored on the holder because the click listener reads
            // them from there.
            holder.id = CursorUtils.getLong(cursor, "_id");
            holder.serverId = CursorUtils.getString(cursor, "server_id");
            holder.logoUrl = CursorUtils.getString(cursor, "logo_url");

            if (!TextUtils.isEmpty(holder.logoUrl)) {
                ImageLoader.getInstance(context).getPicasso()
                        .load(holder.logoUrl)
                        .into(holder.mImage);
                holder.mImage.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or
                // not a logo exists.
                holder.mImage.setVisibility(View.INVISIBLE);
            }

            holder.mTitle.setText(CursorUtils.getString(cursor, "name"));

            int offerCount = CursorUtils.getInt(cursor, "offer_count");

            // The plural form is chosen by offerCount, which is also formatted into the text; for
            // example 1 picks the singular form and 3 the plural.
            holder.mSubtitle.setText(context.getResources()
                    .getQuantityString(R.plurals.plural_n_offers, offerCount, offerCount));
        }
    }

    /**
     * Holds one row's views plus the retailer ids that bindView writes and the click listener
     * reads.
     */
    public static class ViewHolder {
        @Bind(R.id.icon)
        public ImageView mImage;

        @Bind(R.id.text1)
        public TextView mTitle;

        @Bind(R.id.text2)
        public TextView mSubtitle;

        public long id;

        public String serverId;

        public String logoUrl;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to SearchView's default handling; filtering already
        // happens on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each change restarts the loader, so the list follows every keystroke and a pending older
        // load is replaced.
        searchQuery = newText;
        getSupportLoaderManager().restartLoader(OFFERS_CURSOR_LOADER_ID, null, this);
        return false;
    }
}
