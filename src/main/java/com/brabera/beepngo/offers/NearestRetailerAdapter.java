/*
 * Binds rows of a retailer cursor into RecyclerView cells showing a logo, a name and a count
 * badge, and reports cell taps to one optional listener. swapCursor resolves the six needed column
 * positions once per cursor, and bindRetailer reads through those cached indexes. All rows share
 * one view type and one RetailerViewHolder class. Each holder also keeps the bound row's ids, name
 * and logo URL, so a tap listener can use them without reading the cursor.
 */
package com.brabera.beepngo.offers;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.image.ImageTransform;
import com.brabera.beepngo.utils.CursorRecyclerAdapter;

public class NearestRetailerAdapter extends CursorRecyclerAdapter {

    /**
     * Column positions are cached per cursor by swapCursor and are -1 while no cursor is set.
     */
    private int serverIdIndex = -1;
    private int idIndex = -1;
    private int logoUrlIndex = -1;
    private int availableCountIndex = -1;
    private int savedCountIndex = -1;
    private int nameIndex = -1;
    /**
     * Null means taps on rows are ignored.
     */
    private OnRetailerClickListener retailerClickListener = null;

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor data) {
        bindRetailer((RetailerViewHolder) viewHolder, data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    public NearestRetailerAdapter(Context context) {
        // Starts without a cursor; rows appear only once swapCursor supplies one.
        super(context, null, false);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        Cursor oldCursor = super.swapCursor(cursor);
        if (cursor != null) {
            // Missing columns throw IllegalArgumentException here, at swap time, instead of during
            // binding.
            serverIdIndex = cursor.getColumnIndexOrThrow("server_id");
            idIndex = cursor.getColumnIndexOrThrow("_id");
            logoUrlIndex = cursor.getColumnIndexOrThrow("logo_url");
            availableCountIndex = cursor.getColumnIndexOrThrow("available_count");
            savedCountIndex = cursor.getColumnIndexOrThrow("saved_count");
            nameIndex = cursor.getColumnIndexOrThrow("name");
        } else {
            serverIdIndex = -1;
            idIndex = -1;
            logoUrlIndex = -1;
            availableCountIndex = -1;
            savedCountIndex = -1;
            nameIndex = -1;
        }
        return oldCursor;
    }

    public RetailerViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_nearest_retailer_item, parent, false);
        final RetailerViewHolder result = new RetailerViewHolder(view);
        // The listener field is read at tap time, so a listener set after holders exist still
        // receives taps. It is passed the holder, whose fields describe the row last bound to it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retailerClickListener != null) {
                    retailerClickListener.onRetailerClick(NearestRetailerAdapter.this, result);
                }
            }
        });
        return result;
    }

    public void setOnRetailerClickListener(OnRetailerClickListener retailerClickListener) {
        this.retailerClickListener = retailerClickListener;
    }

    @Override
    public int getViewType(Cursor cursor) {
        return 0;
    }

    public void bindRetailer(RetailerViewHolder holder, Cursor data) {
        // The badge count is available plus saved: 1 and 0 gives 1 and hides the badge, while 1
        // and 1 gives 2 and shows "2".
        int savedCount = data.getInt(availableCountIndex);
        savedCount += data.getInt(savedCountIndex);
        if (savedCount < 2) {
            holder.badgeContainer.setVisibility(View.GONE);
        } else {
            holder.badgeContainer.setVisibility(View.VISIBLE);
            holder.badgeContainer.setBackgroundResource(R.drawable.nearby_badge);
            holder.countView.setText(Integer.toString(savedCount));
        }
        // 0 and 8 are View.VISIBLE and View.GONE, so the spacer shows only above the first row.
        holder.spacerView.setVisibility(data.getPosition() == 0 ? 0 : 8);
        holder.retailerId = data.getLong(idIndex);
        holder.serverId = data.getString(serverIdIndex);
        holder.retailerName = data.getString(nameIndex);
        holder.labelView.setText(holder.retailerName);
        holder.logoUrl = data.getString(logoUrlIndex);
        // Cancelling the pending Picasso load stops a recycled view from later receiving a
        // previous row's logo before the image is cleared.
        if (!TextUtils.isEmpty(holder.logoUrl)) {
            ImageLoader.getInstance(getContext()).getPicasso().load(holder.logoUrl).transform(new ImageTransform()).into(holder.logoView);
        } else {
            ImageLoader.getInstance(getContext()).getPicasso().cancelRequest(holder.logoView);
            holder.logoView.setImageDrawable(null);
        }
    }

    public interface OnRetailerClickListener {
        void onRetailerClick(NearestRetailerAdapter nearestRetailerAdapter, RetailerViewHolder retailerViewHolder);
    }

    /**
     * Views are looked up once per holder; the public data fields are overwritten on every bind.
     */
    public static class RetailerViewHolder extends RecyclerView.ViewHolder {
        public final View badgeContainer;
        public final TextView countView;
        public final ImageView logoView;
        public final TextView labelView;
        public String logoUrl;
        public String retailerName;
        public long retailerId;
        public String serverId;
        public final View spacerView;

        public RetailerViewHolder(View itemView) {
            super(itemView);
            this.logoView = ButterKnife.findById(itemView, R.id.retailer_logo);
            this.labelView = ButterKnife.findById(itemView, R.id.retailer_label);
            this.countView = ButterKnife.findById(itemView, R.id.bang_count);
            this.spacerView = ButterKnife.findById(itemView, R.id.first_cell_spacer);
            this.badgeContainer = ButterKnife.findById(itemView, R.id.bang_container);
        }
    }
}
