/*
 * Lets the user choose the location used for offers: the current location, a stored recent search,
 * or a place found by typing. Each text change cancels the previous lookup and queues a new
 * autocomplete request on a single background thread. Results are posted to the UI thread, and the
 * suggestion list replaces the recent-searches list whenever it has rows. Choosing a suggestion
 * opens a progress dialog fragment whose task fragment fetches place details and stores them as a
 * recent search; on success the dialog passes the coordinates to OfferLocationManager and finishes
 * the activity. Recent searches come from a content provider through a loader, and tapping one
 * sets the location directly without a network call.
 */
package com.brabera.beepngo.location;

import android.app.Dialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.gson.annotations.SerializedName;
import com.bridatix.common.android.util.database.CursorUtils;
import com.bridatix.common.android.util.ui.AsyncTaskFragment;
import com.bridatix.common.android.util.ui.AsyncTaskWatcherDialogFragment;
import com.bridatix.common.android.util.ui.BasicDialogBuilder;
import com.brabera.beepngo.EnvironmentManager;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.offers.OfferLocationManager;
import com.brabera.beepngo.protocol.KeepGson;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.sync.ApiHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectLocationActivity extends MaterialDesignToolbarActivity implements LoaderManager.LoaderCallbacks {
    private static final Logger log = LoggerFactory.getLogger(SelectLocationActivity.class);

    @Bind(R.id.edit)
    EditText editText;
    @Bind(R.id.autocomplete_list)
    ListView autocompleteListView;
    /**
     * Holds the current predictions; ArrayAdapter shows each one through Prediction.toString,
     * which is its description.
     */
    private ArrayAdapter<Prediction> autocompleteAdapter;
    @Bind(R.id.recent_searches_list)
    ListView recentSearchesListView;
    private RecentSearchesAdapter recentSearchesAdapter;
    private OfferLocationManager locationManager;
    /**
     * A single worker thread, so at most one lookup runs at a time and newer queries wait behind
     * it; it is shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The most recently submitted lookup, kept so the next text change or clearing the field can
     * cancel it.
     */
    private Future<?> searchFuture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_location);
        ButterKnife.bind(this);
        setActionBarTitleRes(R.string.select_location_activity_title);

        locationManager = OfferLocationManager.getInstance(this);

        // The footer is added before setAdapter because older platform versions reject header or
        // footer views added after an adapter. Passing false as isSelectable keeps the footer from
        // being clicked, so the item listener only sees Prediction rows.
        View poweredBy = getLayoutInflater()
                .inflate(R.layout.select_location_powered_by_google, autocompleteListView, false);
        autocompleteListView.addFooterView(poweredBy, null, false);
        autocompleteAdapter = new ArrayAdapter<Prediction>(this, R.layout.simple_list_item_1);
        autocompleteListView.setAdapter(autocompleteAdapter);

        // The header takes position 0 of the recent list and carries null data, which the click
        // listener below reads as "use current location"; cursor rows start at position 1.
        TextView currentLocationHeader = (TextView) getLayoutInflater()
                .inflate(R.layout.simple_list_item_1, recentSearchesListView, false);
        currentLocationHeader.setText(R.string.text_current_location);
        currentLocationHeader.setTextColor(getResources().getColor(R.color.bng_blue));
        recentSearchesListView.addHeaderView(currentLocationHeader, null, true);
        // Starts with no cursor; the loader started at the end of onCreate supplies it.
        recentSearchesAdapter = new RecentSearchesAdapter(this);
        recentSearchesListView.setAdapter(recentSearchesAdapter);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Clearing the field drops pending work and old suggestions and shows recent
                // searches again.
                if (TextUtils.isEmpty(s)) {
                    if (searchFuture != null) {
                        searchFuture.cancel(true);
                    }
                    autocompleteAdapter.clear();
                    recentSearchesListView.setVisibility(View.VISIBLE);
                    autocompleteListView.setVisibility(View.GONE);
                } else {
                    if (searchFuture != null) {
                        searchFuture.cancel(true);
                    }
                    // cancel(true) interrupts this task if it is already running, or stops it from
                    // starting if it is still queued. The Thread.interrupted checks before and
                    // after the request let a cancelled task exit without touching the UI.
                    // Thread.interrupted also clears the flag, so the second check only catches an
                    // interrupt that arrives after the first one.
                    searchFuture = executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            if (!Thread.interrupted()) {
                                final String query;
                                try {
                                    // Encodes the typed text for the query string, so "New York"
                                    // becomes "New+York"; every Java platform must support UTF-8,
                                    // so the catch does not run in practice.
                                    query = URLEncoder
                                            .encode(s.toString(), "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    throw new RuntimeException("Trouble encoding " + s, e);
                                }
                                final String url = EnvironmentManager.getInstance(SelectLocationActivity.this).getEnvironment().placesBaseUrl +
                                        "/autocomplete/json?input=" + query +
                                        "&types=geocode" +
                                        "&key=" +
                                        "YOUR_GOOGLE_PLACES_API_KEY";
                                HttpGet get = new HttpGet(url);
                                final AutocompleteResponse response;
                                try {
                                    // A network failure is logged and the task ends, leaving the
                                    // previous suggestions on screen.
                                    response = ApiHttpClient.getInstance(SelectLocationActivity.this).executeAs(get, AutocompleteResponse.class);
                                } catch (IOException e) {
                                    log.warn("Trouble getting locations from string {}", s, e);
                                    return;
                                }
                                if (!Thread.interrupted()) {
                                    // A reply without a predictions array leaves the list
                                    // unchanged; an empty array is handled below by showing recent
                                    // searches.
                                    if (response.getPredictions() == null) {
                                        log.debug("No predictions in response {}", response);
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                // The user may have cleared the field while this
                                                // request was running; results that arrive then are
                                                // dropped so they don't cover the recent-searches
                                                // list.
                                                if (TextUtils.isEmpty(editText.getText())) {
                                                    return;
                                                }
                                                // With auto-notify off, clear and addAll cause a
                                                // single refresh; notifyDataSetChanged then turns
                                                // auto-notify back on.
                                                autocompleteAdapter.setNotifyOnChange(false);
                                                autocompleteAdapter.clear();
                                                autocompleteAdapter.addAll(response.getPredictions());
                                                autocompleteAdapter.notifyDataSetChanged();
                                                // For example, a reply with zero predictions shows
                                                // the recent searches instead of an empty list.
                                                if (autocompleteAdapter.getCount() > 0) {
                                                    recentSearchesListView.setVisibility(View.GONE);
                                                    autocompleteListView.setVisibility(View.VISIBLE);
                                                } else {
                                                    recentSearchesListView.setVisibility(View.VISIBLE);
                                                    autocompleteListView.setVisibility(View.GONE);
                                                }

                                            }
                                        });
                                    }
                                }
                            }
                        }
                    });
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        autocompleteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                final Prediction prediction = (Prediction) parent.getItemAtPosition(position);
                log.debug("User chose {}", prediction);

                PlaceDetailsProgressDialogFragment fragment = new PlaceDetailsProgressDialogFragment();

                // The place id and description travel as fragment arguments, which the framework
                // keeps when the dialog fragment is recreated.
                Bundle args = new Bundle();
                args.putString("placeId", prediction.placeId);
                args.putString("description", prediction.description);
                fragment.setArguments(args);
                fragment.show(getFragmentManager(), "PlaceDetailsProgressDialogFragment");
            }
        });
        recentSearchesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Example: position 0 is the header with null data, so the location manager is
                // reset to the current location; position 1 yields the cursor moved to the first
                // row, whose name and coordinates are applied.
                final Object object = parent.getItemAtPosition(position);
                if (object == null) {
                    // current location
                    locationManager.reset();
                } else {
                    Cursor cursor = (Cursor) object;
                    locationManager.setOtherLocation(
                            CursorUtils.getString(cursor, "name"),
                            CursorUtils.getDouble(cursor, "latitude"),
                            CursorUtils.getDouble(cursor, "longitude"));
                }
                // Both branches finish at once because no network call is needed.
                finish();
            }
        });

        // Loader id 1 is the only loader here, and this activity receives its callbacks.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running lookup, so its checks skip posting results to a
        // destroyed activity.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected String getScreenName() {
        return "select_location";
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries all columns of the recent-search table, ordered by _id descending.
        return new CursorLoader(this, BeepNGoProviderContract.RecentLocationSearchTable.CONTENT_URI, null, null, null, "_id DESC");
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        recentSearchesAdapter.swapCursor(cursor);
    }

    /**
     * The raw LoaderCallbacks type gives Object here; the cast holds because onCreateLoader only
     * builds a CursorLoader.
     */
    @Override
    public void onLoadFinished(Loader arg0, Object cursor) {
        onCursorLoaded(arg0, (Cursor) cursor);
    }

    @Override
    public void onLoaderReset(Loader arg0) {
        // Releases the cursor when the loader is reset, so the adapter no longer reads it.
        recentSearchesAdapter.swapCursor(null);
    }

    /**
     * Gson target for the autocomplete JSON; predictions stays null if that field is absent.
     */
    private static class AutocompleteResponse {

        @KeepGson
        Prediction[] predictions;

        public Prediction[] getPredictions() {
            return predictions;
        }
    }

    /**
     * One suggestion; place_id in the JSON maps to placeId, which the details request needs.
     */
    private static class Prediction {
        @KeepGson
        String description;
        @SerializedName("place_id")
        @KeepGson
        String placeId;

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Shows each stored search's description, while the click handler reads name, latitude and
     * longitude from the same row.
     */
    private class RecentSearchesAdapter extends CursorAdapter {

        public RecentSearchesAdapter(Context context) {
            super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return getLayoutInflater()
                    .inflate(R.layout.simple_list_item_1, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view).setText(CursorUtils.getString(cursor, "description"));
        }
    }

    /**
     * Progress dialog that watches a PlaceDetailsAsyncTaskFragment and acts once the task reports
     * that it has finished.
     */
    public static class PlaceDetailsProgressDialogFragment extends AsyncTaskWatcherDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.select_location_loading_place_info));
            // Taps outside the dialog don't close it while details load.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onTaskFragmentReady(AsyncTaskFragment taskFragment) {
            // This may run before the task is done, so it acts only when finished is true. The
            // task's private fields are reachable because both classes are nested in this
            // activity.
            PlaceDetailsAsyncTaskFragment task = (PlaceDetailsAsyncTaskFragment) taskFragment;
            if (task.finished) {
                dismiss();
                // Null details covers both a failed request and a reply without a result, as set
                // in doInBackground.
                if (task.details != null) {
                    ((SelectLocationActivity) getActivity()).locationManager.setOtherLocation(
                            task.details.result.name,
                            task.details.result.geometry.location.latitude,
                            task.details.result.geometry.location.longitude);
                    getActivity().finish();
                } else {
                    new BasicDialogBuilder()
                            .setCanceledOnTouchOutside(true)
                            .setMessageId(R.string.select_location_loading_place_info_error)
                            .show(getFragmentManager(), "loading error dialog");
                }
            }
        }

        @Override
        protected AsyncTaskFragment createTaskFragment() {
            // Passes on the same arguments, so the task receives placeId and description.
            PlaceDetailsAsyncTaskFragment task = new PlaceDetailsAsyncTaskFragment();
            task.setArguments(getArguments());
            return task;
        }
    }

    /**
     * Runs the place-details request, records the choice as a recent search, and holds the outcome
     * in details and finished for the watching dialog.
     */
    public static class PlaceDetailsAsyncTaskFragment extends AsyncTaskFragment {

        private PlaceDetailsResponse details;
        private boolean finished;
        private String placeId;
        private String description;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Arguments are read here on creation; createTask relies on placeId and description
            // being set.
            placeId = getArguments().getString("placeId");
            description = getArguments().getString("description");
        }

        @Override
        protected AsyncTask<Bundle, ?, ?> createTask() {
            // The application context is taken on the UI thread, so the background work does not
            // depend on the activity, which may be gone by then.
            final Context applicationContext = getActivity().getApplicationContext();
            return new AsyncTask<Bundle, Object, Object>() {
                @Override
                protected Object doInBackground(Bundle... params) {
                    final long start = SystemClock.elapsedRealtime();
                    final String url = EnvironmentManager.getInstance(applicationContext).getEnvironment().placesBaseUrl +
                            "/details/json" +
                            "?placeid=" + placeId +
                            "&key=" +
                            "YOUR_GOOGLE_PLACES_API_KEY";
                    HttpGet get = new HttpGet(url);
                    try {
                        details = ApiHttpClient.getInstance(applicationContext).executeAs(get, PlaceDetailsResponse.class);
                    } catch (IOException e1) {
                        log.warn("Trouble getting place details for placeId {}", placeId, e1);
                    }
                    // A reply without a result counts as a failure, so the dialog shows an error
                    // and nothing is stored.
                    if (details != null && details.result == null) {
                        details = null;
                    }
                    if (details != null) {
                        // Removing rows with the same description first keeps a single entry per
                        // description when the same place is picked again.
                        applicationContext.getContentResolver().delete(
                                BeepNGoProviderContract.RecentLocationSearchTable.CONTENT_URI,
                                "description=?",
                                new String[] {description});
                        ContentValues values = new ContentValues();
                        values.put("description", description);
                        values.put("name", details.result.name);
                        values.put("latitude", details.result.geometry.location.latitude);
                        values.put("longitude", details.result.geometry.location.longitude);
                        applicationContext.getContentResolver().insert(BeepNGoProviderContract.RecentLocationSearchTable.CONTENT_URI, values);
                    }
                    // Example: if the request took 300 ms, the thread sleeps 700 ms; at 1200 ms
                    // there is no sleep. An interrupt only cuts the wait short.
                    long elapsed = SystemClock.elapsedRealtime() - start;
                    if (elapsed < 1000) {
                        // display a progress dialog for at least 1 second
                        try {
                            Thread.sleep(1000 - elapsed);
                        } catch (InterruptedException ex) {
                        }
                    }
                    // finished is set before deliverResult, so the dialog's onTaskFragmentReady
                    // sees a completed task.
                    finished = true;
                    deliverResult();
                    return null;
                }
            };
        }

    }

    /**
     * Gson target for the details reply; only the name and coordinates under result are read.
     */
    private static class PlaceDetailsResponse {
        @KeepGson
        PlaceResult result;
    }

    private static class PlaceResult {
        @KeepGson
        String name;
        @KeepGson
        Geometry geometry;
    }

    private static class Geometry {
        @KeepGson
        Coordinates location;
    }

    /**
     * The JSON keys lat and lng map to these fields.
     */
    private static class Coordinates {
        @KeepGson
        @SerializedName("lat")
        double latitude;
        @KeepGson
        @SerializedName("lng")
        double longitude;
    }
}
