/*
 * A cursor-backed list adapter that shows each available retailer as an image and a name. newView
 * inflates a row and stores a ViewHolder as its tag. bindView reads that tag back for each cursor
 * row, so every row it binds must come from newView. The adapter starts without a cursor and shows
 * nothing until one is supplied through the CursorAdapter methods.
 */
package com.brabera.beepngo.offers;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.image.ImageLoader;

public class AvailableRetailerListAdapter extends CursorAdapter {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(AvailableRetailerListAdapter.class);

    public AvailableRetailerListAdapter(Context context) {
        // A null cursor and flags of 0 mean no auto-requery and no content observer, so rows
        // appear only when a cursor is swapped in.
        super(context, null, 0);
    }


    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        // Prefer the HD image and the manufacturer name, falling back to the regular image and brand name
        String imageUrl = org.apache.commons.lang3.StringUtils.defaultIfBlank(CursorUtils.getString(cursor, "hd_image_url"),
                CursorUtils.getString(cursor, "image_url"));
        // Both pairs fall back when the first value is null, empty or whitespace only. For
        // example, a blank manufacturer_name with a brand_name of "Acme" shows "Acme".
        String retailerName = org.apache.commons.lang3.StringUtils.defaultIfBlank(
                CursorUtils.getString(cursor, "manufacturer_name"),
                CursorUtils.getString(cursor, "brand_name"));
        holder.retailerNameView.setText(retailerName);
        ImageLoader.getInstance(context).loadWithListener(imageUrl, holder.retailerImageView, 0);
        // Keeps the shown URL and name on the holder, so code holding only the row view can read
        // what it displays.
        holder.imageUrl = imageUrl;
        holder.retailerName = retailerName;
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Passing the parent with attachToRoot false applies the item's layout params, while
        // leaving the ListView to add the row itself.
        View itemView = inflater.inflate(R.layout.layout_available_retailer_item, parent, false);
        ViewHolder holder = new ViewHolder(itemView);
        itemView.setTag(holder);
        return itemView;
    }

    public static class ViewHolder {

        String retailerName;
        String imageUrl;

        @Bind(R.id.image_retailer) ImageView retailerImageView;
        @Bind(R.id.text_retailer_name) TextView retailerNameView;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
