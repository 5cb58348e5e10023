/*
 * Lists the locations of the retailers linked to one offer and returns the one the user taps.
 * onCreate reads the offer id from the L_OFFER_LOCAL_ID extra and starts a loader that queries the
 * offer's retailer-location view sorted by address. onLoadFinished rebuilds the list container row
 * by row, and each row is tagged with a bundle holding the retailer id, location id and offer id.
 * onClick returns that bundle to the caller with RESULT_OK and finishes.
 */
package com.brabera.beepngo.offers;

import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.Measured;
import com.brabera.beepngo.utils.TimeoutCursorLoader;

import org.apache.commons.lang3.StringUtils;

@Measured(
  openEnterAnim = R.anim.activity_slide_in_right,
  openExitAnim = R.anim.activity_scale_out,
  closeEnterAnim = R.anim.activity_scale_in,
  closeExitAnim = R.anim.activity_slide_out_right
)
public class RetailersActivity extends MaterialDesignToolbarActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    private LinearLayout locationContainer;
    private long offerLocalId;

    public RetailersActivity() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_retailers);
        this.locationContainer = (LinearLayout)this.findViewById(R.id.list_locations);
        // Defaults to 0 when the extra is absent, and the loader then queries offer id 0.
        this.offerLocalId = this.getIntent().getLongExtra("L_OFFER_LOCAL_ID", 0L);
        this.getSupportLoaderManager().initLoader(R.id.loader_retailer_location, null, this);
    }

    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    /**
     * The toolbar home button acts like the back button; other menu items go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if(item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = ContentUris.withAppendedId(BeepNGoProviderContract.OfferRetailerLocationView.CONTENT_URI, this.offerLocalId);
        return new TimeoutCursorLoader(this, uri, null, null, null, "retailer_location_address");
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Clearing first keeps a reload from appending duplicate rows, and passing a null cursor
        // leaves the container empty.
        this.locationContainer.removeAllViews();
        // moveToFirst returns false for an empty cursor, so the do-while never reads a row that
        // does not exist.
        if(data != null && data.moveToFirst()) {
            do {
                Bundle bundle = new Bundle();
                bundle.putLong("retailer_id", CursorUtils.getLongColumn(data, "retailer_id"));
                bundle.putLong("retailer_location_id", CursorUtils.getLongColumn(data, "retailer_location_id"));
                bundle.putLong("L_OFFER_LOCAL_ID", this.offerLocalId);
                String address = CursorUtils.getStringColumn(data, "retailer_location_address");
                String phone = CursorUtils.getStringColumn(data, "retailer_location_phone");
                String imageUrl = CursorUtils.getStringColumn(data, "retailer_logo_url");
                if(StringUtils.isBlank(imageUrl)) {
                    imageUrl = CursorUtils.getStringColumn(data, "image_url");
                }

                // The cursor position, not the count of rows added, is passed in to choose the
                // separator colour.
                this.addLocationView(this.locationContainer, data.getPosition(), address, phone, imageUrl, bundle);
            } while(data.moveToNext());

        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // Reuses onLoadFinished with a null cursor, which only clears the rows.
        this.onLoadFinished(loader, null);
    }

    private void addLocationView(ViewGroup container, int position, String address, String phone, String imageUrl, Object tag) {
        // A location with neither an address nor a phone number gets no row, but later rows keep
        // their cursor positions: if position 1 is skipped, the rows shown use colours for
        // positions 0 and 2.
        if(!TextUtils.isEmpty(address) || !TextUtils.isEmpty(phone)) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View itemLayout = inflater.inflate(R.layout.layout_retailer_location_item, container, false);
            if(!TextUtils.isEmpty(address)) {
                TextView addressView = (TextView)itemLayout.findViewById(R.id.item_address);
                // The address passes through CommonUtils.replaceLastCommaSegment with ",\n" before
                // it is displayed.
                addressView.setText(CommonUtils.replaceLastCommaSegment(address, ",\n"));
            }

            if(!TextUtils.isEmpty(phone)) {
                TextView phoneView = (TextView)itemLayout.findViewById(R.id.item_phone);
                phoneView.setText(phone);
            }

            itemLayout.findViewById(R.id.item_separator).setBackgroundColor(CommonUtils.getColorForIndex(itemLayout.getContext(), position));
            // The tag is the bundle that onClick sends back as the result extras.
            itemLayout.setTag(tag);
            itemLayout.setOnClickListener(this);
            container.addView(itemLayout);
        }
    }

    public void onClick(View v) {
        // Only a click on a view with id item_container returns a result; clicks on other views
        // are ignored.
        if(v.getId() == R.id.item_container) {
            Intent intent = new Intent();
            intent.putExtras((Bundle)v.getTag());
            // The extras carry retailer_id, retailer_location_id and L_OFFER_LOCAL_ID.
            this.setResult(RESULT_OK, intent);
            this.finish();
        }

    }
}
