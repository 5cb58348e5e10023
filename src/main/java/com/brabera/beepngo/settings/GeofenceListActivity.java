/*
 * Lists the geo-fences that have no server id, optionally filtered by a card and/or retailer
 * server id from the launch intent, and lets the user open, map, add or delete them. onCreate
 * reads the filters and starts a cursor loader. onCreateLoader turns the filters into a SQL
 * selection, and onLoadFinished hands the cursor to GeofenceAdapter, which fills
 * GeofenceViewHolder rows. The set of checked row ids is shared by the checkbox listeners, the
 * options menu, the delete dialog and the saved instance state. Deletion runs only after the
 * confirmation dialog's positive answer reaches onDialogResult.
 */
package com.brabera.beepngo.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.geofence.AddCardGeofenceActivity;
import com.brabera.beepngo.geofence.EditCardGeofenceActivity;
import com.brabera.beepngo.geofence.GeofenceManager;
import com.brabera.beepngo.geofence.LocationServiceConnectionManager;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.provider.BeepNGoProviderContract.GeofenceCardRetailerView;
import com.brabera.beepngo.utils.TextViewHelper;
import com.brabera.beepngo.utils.TimeoutCursorLoader;
import com.bridatix.common.android.util.database.CursorUtils;

import java.util.ArrayList;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeofenceListActivity extends MaterialDesignToolbarActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final Logger logger = LoggerFactory.getLogger(GeofenceListActivity.class);
    private static final String STATE_SELECTED_GEO_FENCES = "com.brabera.beepngo.settings.GeofenceListActivity.SELECTED_GEO_FENCES";
    private static final String EXTRA_FILTER_RETAILER_SERVER_ID = "com.brabera.beepngo.settings.GeofenceListActivity.EXTRA_FILTER_RETAILER_SERVER_ID";
    private static final String EXTRA_FILTER_CARD_SERVER_ID = "com.brabera.beepngo.settings.GeofenceListActivity.EXTRA_FILTER_CARD_SERVER_ID";
    private static final String EXTRA_FILTER_CARD_NAME = "com.brabera.beepngo.settings.GeofenceListActivity.EXTRA_FILTER_CARD_NAME";

    /**
     * Card filter read from the intent in onCreate; empty or null means no card filter and,
     * together with an empty retailerServerId, hides the add button.
     */
    private String cardServerId;
    private String retailerServerId;
    private String cardName;
    private GeofenceAdapter adapter;
    /**
     * Row _id values of the checked list items; survives recreation through onSaveInstanceState
     * and is the exact set passed to removeByIds on delete.
     */
    private HashSet<Long> selectedIds;
    @Bind(R.id.add_button)
    public FloatingActionButton mAddButton;

    /**
     * Any of the three values may be null. With both ids empty, the list shows every geo-fence
     * without a server id and the add button stays hidden.
     */
    public static Intent createIntent(Context context, String cardServerId, String retailerServerId, String cardName) {
        Intent intent = new Intent(context, GeofenceListActivity.class);
        intent.putExtra(EXTRA_FILTER_CARD_SERVER_ID, cardServerId);
        intent.putExtra(EXTRA_FILTER_RETAILER_SERVER_ID, retailerServerId);
        intent.putExtra(EXTRA_FILTER_CARD_NAME, cardName);
        return intent;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Set before super.onCreate so the activity is locked to portrait from the start.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        selectedIds = new HashSet<Long>();
        // Restores the checked ids after recreation so the checkboxes and the delete menu come
        // back as they were.
        if (savedInstanceState != null) {
            long[] ids = savedInstanceState.getLongArray(STATE_SELECTED_GEO_FENCES);
            if (ids != null) {
                for (long id : ids) {
                    selectedIds.add(id);
                }
            }
        }
        retailerServerId = getIntent().getStringExtra(EXTRA_FILTER_RETAILER_SERVER_ID);
        cardServerId = getIntent().getStringExtra(EXTRA_FILTER_CARD_SERVER_ID);
        cardName = getIntent().getStringExtra(EXTRA_FILTER_CARD_NAME);
        setContentView(R.layout.activity_geo_fence_list);
        ButterKnife.bind(this);
        if (!TextUtils.isEmpty(cardName)) {
            toolbar.setSubtitle(TextViewHelper.getLightText(this, cardName));
        }
        adapter = new GeofenceAdapter(this);
        // The loader is started with no args; onCreateLoader reads the filter fields instead, so
        // they must be set before this call.
        getSupportLoaderManager().initLoader(R.id.loader_geo_fence_list, null, this);
        ((ListView)findViewById(android.R.id.list)).setAdapter(adapter);
        // Initial visibility only; onResume then shows or hides the button again, also taking
        // location mode into account.
        mAddButton.setVisibility(TextUtils.isEmpty(cardServerId) && TextUtils.isEmpty(retailerServerId) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Bundle stores primitive long arrays, so the boxed set is copied into a long[] that
        // onCreate turns back into a set.
        long[] ids = new long[selectedIds.size()];
        int i = 0;
        for (Long id : selectedIds) {
            ids[i++] = id;
        }
        outState.putLongArray(STATE_SELECTED_GEO_FENCES, ids);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete action is only offered while something is selected
        if (!selectedIds.isEmpty()) {
            getMenuInflater().inflate(R.menu.menu_geo_fence_list, menu);
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @OnClick(R.id.add_button)
    public void onAddButtonClick() {
        // Same filter check as the visibility rule, so a click while both ids are empty does
        // nothing.
        if (!TextUtils.isEmpty(cardServerId) || !TextUtils.isEmpty(retailerServerId)) {
            startActivity(AddCardGeofenceActivity.createIntent(this, cardServerId, retailerServerId));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adding a fence is offered only when location mode is high accuracy and at least one
        // filter id is present; otherwise the button is hidden.
        if (LocationServiceConnectionManager.isLocationModeHighAccuracy(this)
                && (!TextUtils.isEmpty(cardServerId) || !TextUtils.isEmpty(retailerServerId))) {
            mAddButton.show();
        } else {
            mAddButton.hide();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_delete:
                // The answer to this prompt arrives in onDialogResult, which matches it by the
                // same tag string.
                if (selectedIds.size() > 0) {
                    BasicDialog dialog = new BasicDialog();
                    dialog.setButtonType(BasicDialog.DialogButtonType.OK_CANCEL);
                    dialog.setMessage(0, R.string.geo_fence_list_delete_prompt);
                    dialog.show(getSupportFragmentManager(), "GEO_FENCE_LIST_DELETE_PROMPT");
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onDialogResult(final DialogInterface dialog, final int which,
                               final String dialogTag, final Bundle arg) {
        if ("GEO_FENCE_LIST_DELETE_PROMPT".equals(dialogTag)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Deletes by the checked row ids, then empties the set and rebuilds the menu so
                // the delete action disappears.
                GeofenceManager.getInstance(this).removeByIds(selectedIds.toArray(new Long[selectedIds.size()]));
                selectedIds.clear();
                invalidateOptionsMenu();
            }
        } else {
            // Results from dialogs with other tags go to the superclass unchanged.
            super.onDialogResult(dialog, which, dialogTag, arg);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        Loader<Cursor> result = null;
        // Only this loader id is handled; any other id yields null. Example: retailer "R1" and
        // card "C1" give "(server_id IS NULL) AND (retailer_server_id=? OR card_server_id=?)" with
        // args [R1, C1]. Only card "C1" gives "... AND (card_server_id=?)" with [C1]. With
        // neither, the args are null.
        if (id == R.id.loader_geo_fence_list) {
            // Local geo-fences only, optionally narrowed to the retailer and/or card
            StringBuilder sb = new StringBuilder();
            sb.append('(').append("server_id").append(" IS NULL)");
            ArrayList<String> selectionArgsList = new ArrayList<>(2);
            if (!TextUtils.isEmpty(retailerServerId)) {
                sb.append(" AND (").append("retailer_server_id").append("=?");
                selectionArgsList.add(retailerServerId);
                if (!TextUtils.isEmpty(cardServerId)) {
                    sb.append(" OR ").append("card_server_id").append("=?");
                    selectionArgsList.add(cardServerId);
                }
                sb.append(')');
            } else if (!TextUtils.isEmpty(cardServerId)) {
                sb.append(" AND (").append("card_server_id").append("=?)");
                selectionArgsList.add(cardServerId);
            }
            // sort_title takes the first non-null of retailer_name, card_retailer_name and
            // card_name, so rows sort by the same name the list shows as a fallback.
            result = new TimeoutCursorLoader(
                    this,
                    GeofenceCardRetailerView.CONTENT_URI,
                    new String[]{"*", "COALESCE(retailer_name,card_retailer_name,card_name) AS sort_title"},
                    sb.toString(),
                    selectionArgsList.size() > 0 ? selectionArgsList.toArray(new String[selectionArgsList.size()]) : null,
                    "sort_title COLLATE LOCALIZED");
        }
        return result;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        if (loader.getId() == R.id.loader_geo_fence_list) {
            // swapCursor does not close the previous cursor; the loader keeps ownership of the
            // cursors it delivers.
            adapter.swapCursor(cursor);
            // The empty-state layout is shown exactly when the new cursor has no rows.
            findViewById(R.id.empty_geo_fence_layout).setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        if (loader.getId() == R.id.loader_geo_fence_list) {
            // Drops the adapter's reference so it no longer reads a cursor the loader is
            // releasing.
            adapter.swapCursor(null);
        }
    }

    @Override
    protected String getScreenName() {
        return "card_reminder_locations";
    }

    /**
     * Starts with no cursor and flags 0; rows arrive only through swapCursor from the loader
     * callbacks.
     */
    private class GeofenceAdapter extends CursorAdapter {

        public GeofenceAdapter(final Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            // All three listeners are attached once per inflated view and read the holder's fields
            // at click time. Because bindView rewrites those fields, a recycled view always acts
            // on the row it currently shows.
            View view = LayoutInflater.from(context).inflate(R.layout.layout_geo_fence_list_item, null);
            final GeofenceViewHolder holder = new GeofenceViewHolder(view);
            view.setTag(holder);
            holder.gotoMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme("geo");
                    // With a retailer name, the pin is sent as a q query parameter, which
                    // Uri.Builder encodes. Without one, the coordinates go straight into the path.
                    if (!TextUtils.isEmpty(holder.retailerName)) {
                        // Labelled pin: geo:0,0?q=lat,lng(label)
                        builder.appendPath("0,0");
                        builder.appendQueryParameter("q", holder.latitude + "," + holder.longitude + "(" + holder.retailerName + ")");
                    } else {
                        builder.appendPath(holder.latitude + "," + holder.longitude);
                    }
                    intent.setData(builder.build());
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        logger.error("Unable to start map activity for geo-fence.", ex);
                    }
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The row is identified to the editor by its fence_request_id, not its row
                    // _id.
                    Intent intent = EditCardGeofenceActivity.createIntent(GeofenceListActivity.this, holder.fenceRequestId);

                    startActivity(intent);
                }
            });
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Toggles membership of this row's id. The menu is rebuilt only when the set
                    // changes between empty and non-empty (for example 0→1 or 1→0), because only
                    // that changes whether the delete action is inflated.
                    boolean checked = selectedIds.contains(holder.rowId);
                    if (checked) {
                        selectedIds.remove(holder.rowId);
                        if (selectedIds.isEmpty()) {
                            invalidateOptionsMenu();
                        }
                    } else {
                        selectedIds.add(holder.rowId);
                        if (selectedIds.size() == 1) {
                            invalidateOptionsMenu();
                        }
                    }
                    // Sets the box to match the new set state.
                    holder.checkBox.setChecked(!checked);
                }
            });
            return view;
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            GeofenceViewHolder holder = (GeofenceViewHolder) view.getTag();
            holder.retailerName = CursorUtils.getString(cursor, "retailer_name");
            // Falls back to the card's retailer name when the fence has none; this value also
            // labels the map pin.
            if (TextUtils.isEmpty(holder.retailerName)) {
                holder.retailerName = CursorUtils.getString(cursor, "card_retailer_name");
            }
            String cardName = CursorUtils.getString(cursor, "card_name");
            // The card name wins for display. With no card name, the retailer name from above is
            // shown.
            String name = TextUtils.isEmpty(cardName) ? holder.retailerName : cardName;
            holder.latitude = CursorUtils.getDouble(cursor, "latitude");
            holder.longitude = CursorUtils.getDouble(cursor, "longitude");
            holder.fenceRequestId = CursorUtils.getString(cursor, "fence_request_id");
            holder.rowId = CursorUtils.getLong(cursor, "_id");
            // Taken from selectedIds on every bind so a recycled view never keeps another row's
            // check mark.
            holder.checkBox.setChecked(selectedIds.contains(holder.rowId));
            holder.cardNameView.setText(name);
            ImageLoader.getInstance(context).getPicasso().load(
                    CursorUtils.getString(cursor, "card_image_url")).into(holder.cardImage);
            // Prefer "city > state" from reverse geocoding, fall back to raw coordinates
            StringBuilder sb = new StringBuilder();
            // Example: city "Springfield" and state "IL" give "Springfield > IL". If
            // is_rev_geo_set is false, or both parts are empty, the text becomes
            // "latitude,longitude", such as "1.5,2.5".
            if (CursorUtils.getBoolean(cursor, "is_rev_geo_set")) {
                String state = CursorUtils.getString(cursor, "state");
                String city = CursorUtils.getString(cursor, "city");
                if (!TextUtils.isEmpty(city)) {
                    if (sb.length() > 0) {
                        sb.append(" > ");
                    }
                    sb.append(city);
                }
                if (!TextUtils.isEmpty(state)) {
                    if (sb.length() > 0) {
                        sb.append(" > ");
                    }
                    sb.append(state);
                }
            }
            if (sb.length() == 0) {
                sb.append(holder.latitude);
                sb.append(',');
                sb.append(holder.longitude);
            }
            holder.locationNameView.setText(sb);
        }
    }

    /**
     * The final fields are view lookups done once per inflated row. The mutable fields are
     * rewritten by each bindView and read by the click listeners set in newView.
     */
    private static class GeofenceViewHolder {

        public final ImageView cardImage;
        public final TextView cardNameView;
        public final TextView locationNameView;
        public final View gotoMapButton;
        public final CheckBox checkBox;

        /**
         * Boxed so the same object is used for lookups in the Long set selectedIds.
         */
        public Long rowId;
        public String retailerName;
        public String fenceRequestId;
        public double latitude;
        public double longitude;

        public GeofenceViewHolder(final View view) {
            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            cardImage = (ImageView) view.findViewById(R.id.image_card);
            cardNameView = (TextView) view.findViewById(R.id.text_card_name);
            locationNameView = (TextView) view.findViewById(R.id.text_location_name);
            gotoMapButton = view.findViewById(R.id.goto_map_button);
        }

    }
}
