/*
 * Binds cursor rows that mix retailers and single cards into RecyclerView items. When a cursor
 * arrives, swapCursor looks up every column index and caches it, and binding reads rows through
 * those cached indices. getViewType classes each row, that type picks the card or retailer layout
 * in createItemViewHolder, and bindNearestItem fills the text, the badge and the image through the
 * shared Picasso instance. Clicks go to one registered listener along with the holder, whose
 * public fields carry the row's ids, title and image URL.
 */
package com.brabera.beepngo.cards;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewCompat;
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
import com.squareup.picasso.RequestCreator;

public class NearestCardsAdapter extends CursorRecyclerAdapter {

    /**
     * Column indices cached by swapCursor; each is -1 while no cursor is attached.
     */
    private int serverIdColumn = -1;
    private int retailerIdColumn = -1;
    private int logoUrlColumn = -1;
    private int availableCountColumn = -1;
    private int savedCountColumn = -1;
    private int retailerNameColumn = -1;

    private int cardNameColumn = -1;
    private int cardRetailerNameColumn = -1;
    private int cardServerIdColumn = -1;
    private int cardIdColumn = -1;
    private int cardImageUrlColumn = -1;
    private int cardTypeColumn = -1;
    private int hasCustomFrontColumn = -1;
    private int retailerCardImageUrlColumn = -1;
    private int giftCardImageUrlColumn = -1;
    /**
     * Read at click time, so a listener set after holders exist still receives their clicks.
     */
    private OnItemClickListener clickListener = null;

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        bindNearestItem((NearestItemViewHolder) viewHolder, cursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public interface OnItemClickListener {
        public void onItemClick(NearestCardsAdapter adapter, NearestItemViewHolder holder);
    }

    public static class NearestItemViewHolder extends RecyclerView.ViewHolder {
        public final ImageView logoView;
        public final TextView labelView;
        public final TextView bangCountView;
        public final View firstCellSpacer;
        public final View bangContainer;
        /**
         * Filled by bindNearestItem so a click listener can read the row's data from the holder
         * alone.
         */
        public String title;
        public String imageUrl;
        public long retailerId;
        public String retailerServerId;
        public long cardId;
        public String cardServerId;

        public NearestItemViewHolder(View itemView) {
            super(itemView);
            this.logoView = ButterKnife.findById(itemView, R.id.retailer_logo);
            this.labelView = ButterKnife.findById(itemView, R.id.retailer_label);
            this.bangCountView = ButterKnife.findById(itemView, R.id.bang_count);
            this.firstCellSpacer = ButterKnife.findById(itemView, R.id.first_cell_spacer);
            this.bangContainer = ButterKnife.findById(itemView, R.id.bang_container);
        }
    }

    public NearestCardsAdapter(Context context) {
        // Passes no cursor to the base class; rows appear once swapCursor supplies one.
        super(context, null, false);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // The base class swaps first, then the index fields are refreshed for the new cursor, and
        // the old cursor is handed back to the caller rather than closed here.
        final Cursor old = super.swapCursor(cursor);
        if (cursor != null) {
            // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so the
            // cursor must carry all fifteen of these retailer and card columns.
            serverIdColumn = cursor.getColumnIndexOrThrow("retailer_server_id");
            retailerIdColumn = cursor.getColumnIndexOrThrow("retailer_id");
            logoUrlColumn = cursor.getColumnIndexOrThrow("retailer_logo_url");
            availableCountColumn = cursor.getColumnIndexOrThrow("available_count");
            savedCountColumn = cursor.getColumnIndexOrThrow("saved_count");
            retailerNameColumn = cursor.getColumnIndexOrThrow("retailer_name");

            cardNameColumn = cursor.getColumnIndexOrThrow(
                    "card_card_name");
            cardRetailerNameColumn = cursor.getColumnIndexOrThrow(
                    "card_retailer_name");
            cardServerIdColumn = cursor.getColumnIndexOrThrow(
                    "card_card_server_id");
            cardIdColumn = cursor.getColumnIndexOrThrow(
                    "card_id");
            cardImageUrlColumn = cursor.getColumnIndexOrThrow(
                    "card_image_url");
            cardTypeColumn = cursor.getColumnIndexOrThrow(
                    "card_card_type");
            hasCustomFrontColumn = cursor.getColumnIndexOrThrow(
                    "card_has_custom_front_image");
            retailerCardImageUrlColumn = cursor.getColumnIndexOrThrow(
                    "retailer_card_image_url");
            giftCardImageUrlColumn = cursor.getColumnIndexOrThrow(
                    "retailer_gift_card_image_url");
        } else {
            serverIdColumn = -1;
            retailerIdColumn = -1;
            logoUrlColumn = -1;
            availableCountColumn = -1;
            savedCountColumn = -1;
            retailerNameColumn = -1;

            cardNameColumn = -1;
            cardRetailerNameColumn = -1;
            cardServerIdColumn = -1;
            cardIdColumn = -1;
            cardImageUrlColumn = -1;
            cardTypeColumn = -1;
            hasCustomFrontColumn = -1;
            retailerCardImageUrlColumn = -1;
            giftCardImageUrlColumn = -1;
        }
        return old;
    }

    public NearestItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // View type 0 gets the card layout; any other value gets the retailer layout.
        final View view = LayoutInflater.from(getContext()).inflate(viewType == 0 ? R.layout
                .layout_nearest_card_item : R.layout.layout_nearest_retailer_item, parent, false);
        final NearestItemViewHolder holder = new NearestItemViewHolder(view);

        // The listener captures the holder itself rather than a position, so it reports whatever
        // row the holder was last bound to.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onItemClick(NearestCardsAdapter.this, holder);
                }
            }
        });

        return holder;
    }

    /**
     * Registers the item click listener used by every holder; null turns clicks off.
     */
    public void setFooterViewCreator(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    // Rows without a card server id are retailers (1), the rest are cards (0)
    @Override
    public int getViewType(Cursor cursor) {
        // TextUtils.isEmpty treats a null value and an empty string alike as no server id.
        return TextUtils.isEmpty(cursor.getString(cardServerIdColumn)) ? 1 : 0;
    }

    public void bindNearestItem(NearestItemViewHolder holder, Cursor cursor) {
        // The badge shows the sum of the available and saved counts and is hidden below two: 1
        // available and 0 saved hides it, while 1 and 1 shows 2.
        final int bangCount = cursor.getInt(availableCountColumn) + cursor.getInt(savedCountColumn);
        if (bangCount < 2) {
            holder.bangContainer.setVisibility(View.GONE);
        } else {
            holder.bangContainer.setVisibility(View.VISIBLE);
            holder.bangContainer.setBackgroundResource(R.drawable.nearby_badge);
            holder.bangCountView.setText(Integer.toString(bangCount));
        }
        // Only the cursor's first row shows the leading spacer.
        holder.firstCellSpacer.setVisibility(cursor.getPosition() == 0 ? View.VISIBLE : View.GONE);
        holder.retailerId = cursor.getLong(retailerIdColumn);
        holder.retailerServerId = cursor.getString(serverIdColumn);
        holder.cardId = cursor.getLong(cardIdColumn);
        holder.cardServerId = cursor.getString(cardServerIdColumn);

        final int viewType = getViewType(cursor);
        if (viewType == 0) {
            // Card rows get their title and front image through CardUtils, built from the card
            // name columns, the card type, the custom-front flag and three candidate URLs. The
            // logo view also gets a transition name keyed by card id.
            holder.title = CardUtils.orDefault(cursor.getString(cardNameColumn),
                    cursor.getString(cardRetailerNameColumn));
            Uri imageUri = CardUtils.chooseFrontImageUriFromString(getContext(),
                    cursor.getInt(cardTypeColumn),
                    cursor.getInt(hasCustomFrontColumn) == 1,
                    cursor.getString(cardImageUrlColumn),
                    cursor.getString(retailerCardImageUrlColumn),
                    cursor.getString(giftCardImageUrlColumn));
            if (imageUri != null) {
                holder.imageUrl = imageUri.toString();
            } else {
                // Holders are reused, so the field is cleared here; otherwise the previous row's
                // URL would be loaded.
                holder.imageUrl = null;
            }
            ViewCompat.setTransitionName(holder.logoView, CardImageKeys.cardImageKey(holder.cardId));
        } else {
            // Retailer rows use the retailer name and logo URL directly.
            holder.title = cursor.getString(retailerNameColumn);
            holder.imageUrl = cursor.getString(logoUrlColumn);
        }
        holder.labelView.setText(holder.title);
        if (!TextUtils.isEmpty(holder.imageUrl)) {
            RequestCreator requestCreator = ImageLoader.getInstance(getContext()).getPicasso().load(
                    holder.imageUrl);
            // Retailer logos get ImageTransform; card images are resized to the loader card
            // dimensions instead.
            if (viewType == 1) {
                requestCreator.transform(new ImageTransform());
            } else {
                requestCreator.resizeDimen(R.dimen.loader_card_image_width, R.dimen.loader_card_image_height);
            }
            requestCreator.into(holder.logoView);
        } else {
            // With no image, any Picasso load still pending for this reused view is cancelled
            // before the view is cleared, so an earlier row's image cannot land later.
            ImageLoader.getInstance(getContext()).getPicasso().cancelRequest(holder.logoView);
            holder.logoView.setImageDrawable(null);
        }
    }
}
