/*
 * Lists cards from the card-retailer content view and, on a tap, starts the intent from
 * AddCardGeofenceActivity.createIntent for that card's server_id. onCreate attaches a
 * CardCursorAdapter to the list and starts a loader. Loaded cursors are swapped into the adapter,
 * and the adapter's cursor is cleared on reset. Each row shows a card name, falling back to
 * retailer names, and an image loaded by Picasso or a default drawable. A RESULT_OK from the
 * started screen makes this screen return RESULT_OK and close.
 */
package com.brabera.beepngo.geofence;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.utils.TimeoutCursorLoader;

public class AddGeofenceCardPickerActivity extends MaterialDesignToolbarActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {
    private static final int CARD_LIST_LOADER_ID = 58692812;
    private static final int REQID_ADD_GEOFENCE = 0xD8F;

    /**
     * Created in onCreate with no cursor; it gets and drops cursors only through deliverCursor and
     * onLoaderReset.
     */
    private CardCursorAdapter cardAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_card_for_geofence);

        cardAdapter = new CardCursorAdapter(this);

        ListView cardListView = (ListView) findViewById(android.R.id.list);
        cardListView.setAdapter(cardAdapter);
        cardListView.setOnItemClickListener(this);

        // initLoader reuses an existing loader with this id rather than restarting the query, and
        // its results arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(CARD_LIST_LOADER_ID, null, this);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (id == CARD_LIST_LOADER_ID) {
            // Rows sort by card_name, or by retailer_name where card_name is null, with localized
            // collation. Any other id returns a null loader.
            loader = new TimeoutCursorLoader(this, BeepNGoProviderContract.CardRetailerView.CONTENT_URI, null, null, null, "COALESCE(card_name,retailer_name) COLLATE LOCALIZED");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        deliverCursor(loader, data);
    }

    /**
     * Results from other loader ids are ignored. swapCursor leaves the previous cursor open,
     * because the loader closes it.
     */
    public void deliverCursor(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == CARD_LIST_LOADER_ID) {
            cardAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == CARD_LIST_LOADER_ID) {
            // Removes the adapter's reference so the list stops reading a cursor the loader is
            // about to close.
            cardAdapter.swapCursor(null);
        }
    }

    @Override
    protected String getScreenName() {
        return "add_card_geofence_card_picker";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cardCursor = cardAdapter.getCursor();
        // List positions map one to one onto cursor rows. moveToPosition returns false for a row
        // outside the cursor, so that click does nothing.
        if (cardCursor != null && cardCursor.moveToPosition(position)) {
            // server_id is the value passed to the geofence screen as the card id.
            String cardPkgId = CursorUtils.getString(cardCursor, "server_id");
            // A card with an empty server_id opens nothing.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(cardPkgId)) {
                Intent i = AddCardGeofenceActivity.createIntent(this, cardPkgId, null);
                startActivityForResult(i, REQID_ADD_GEOFENCE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the geofence screen closes this picker and passes
        // RESULT_OK to its caller. A cancel leaves the list open for another pick.
        if (requestCode == REQID_ADD_GEOFENCE && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private static class CardCursorAdapter extends CursorAdapter {

        CardCursorAdapter(Context context) {
            // No starting cursor and flags 0, so the adapter registers no content observer and
            // gets new data only from the loader.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With no parent given, layout_ attributes on the layout's root are ignored.
            View v = li.inflate(R.layout.layout_clip_to_card_item, null);
            // Not clickable, so taps reach the ListView's item click listener.
            v.setClickable(false);
            // The holder stores itself as the view's tag, and bindView reads it back from there.
            new ViewHolder(v);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            String imageUrl = CursorUtils.getString(cursor, "image_url");

            // The name falls back in order through card_name, retailer_rec_name, then
            // retailer_name. For example, an empty card_name with a retailer_rec_name of "Cafe"
            // shows "Cafe".
            String storeName = CursorUtils.getString(cursor, "card_name");
            if (org.apache.commons.lang3.StringUtils.isEmpty(storeName)) {
                storeName = CursorUtils.getString(cursor, "retailer_rec_name");
                if (org.apache.commons.lang3.StringUtils.isEmpty(storeName)) {
                    storeName = CursorUtils.getString(cursor, "retailer_name");
                }
            }

            holder.mTextView.setText(storeName);

            if (org.apache.commons.lang3.StringUtils.isEmpty(imageUrl)) {
                int cardType = CursorUtils.getInt(cursor, "card_type");
                // Card type 1 is a membership card; anything else falls back to the gift card image
                Drawable defIcon = context.getResources() .getDrawable(
                        cardType == 1
                                ? R.drawable.default_membership_card
                                : R.drawable.default_gift_card);
                // Cancels a pending load for this recycled view so an earlier row's image can't
                // later replace the default icon.
                ImageLoader.getInstance(context).getPicasso().cancelRequest(holder.mImageView);
                holder.mImageView.setImageDrawable(defIcon);
            } else {
                ImageLoader.getInstance(context).getPicasso().load(imageUrl).into(holder.mImageView);
            }
        }
    }

    public static class ViewHolder {
        @Bind(R.id.item_image) public ImageView mImageView;
        @Bind(R.id.item_title) public TextView mTextView;

        public ViewHolder(View v) {
            ButterKnife.bind(this, v);
            v.setTag(this);
        }
    }

}
