/*
 * Shows saved offers from a cursor as RecyclerView rows with an optional basket mark for
 * multi-selection, plus a footer row. Selection is stored as row _id values. It is pruned to the
 * ids still present whenever a new cursor is swapped in, and it is saved to or restored from a
 * Bundle under one key. bindItemView copies each row's offer fields into its ItemViewHolder,
 * resets visual state a recycled row may carry from a fade animation, and records impressions.
 * toggleSelection flips the mark only for clippable, still-available offers, and getSelectedOffers
 * walks the current cursor to turn selected ids into parcelable records.
 */
package com.brabera.beepngo.offers;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.protocol.Code;
import com.brabera.beepngo.utils.CursorRecyclerAdapter;
import com.brabera.beepngo.utils.ImpressionTracker;
import com.brabera.beepngo.widgets.OfferCropImageView;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SavedOfferListAdapter extends CursorRecyclerAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(SavedOfferListAdapter.class);
    private final Context context;
    private ItemViewHolder.OnOfferClickListener offerClickListener;
    /**
     * When false, the basket icon is hidden on every item row.
     */
    private boolean selectable;
    /**
     * Keyed by row _id rather than position, so a selection follows its row when rows reorder.
     */
    private HashSet<Long> selectedIds = new HashSet();

    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends BaseViewHolder implements View.OnClickListener {
        @Bind(R.id.check_saved_offer)
        ImageView checkSavedOfferview;
        @Bind(R.id.layout_offer_content)
        View contentLayout;
        Code couponCode;
        @Bind(R.id.image_coupon)
        OfferCropImageView couponImageView;
        @Bind(R.id.text_offer_title)
        TextView couponNameView;
        @Bind(R.id.offer_days_left)
        TextView daysLeftText;
        RelativeLayout rootLayout;
        @Bind(R.id.text_offer_clipped)
        View savedView;
        @Bind(R.id.text_offer_clipped_inner)
        TextView savedViewText;
        String barcodeData;
        String barcodeType;
        public String brandName;
        String codeMethod;
        public String extUrl;
        public DirectLinkType directLinkType;
        public String imageUrl;
        /**
         * Set from the inflated layout in newViewHolder so bindItemView can restore a height an
         * animation changed.
         */
        int initialHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        String offerCode;
        public String offerId;
        OfferType offerType;
        public  long rowId;
        OnOfferClickListener clickListener;
        boolean clipped;
        boolean unavailable;
        boolean selected;
        int position;
        /**
         * A fade-out still running on this holder; bindItemView stops and clears it before reuse.
         */
        OfferUtils.FadeOutRunnable pendingAnimator = null;
        public String title;

        public ItemViewHolder(View itemView, OnOfferClickListener clickListener) {
            super(itemView);
            this.clickListener = clickListener;
            // Fills the Bind-annotated fields through the matching view binder before the holder
            // registers itself as the row's click handler.
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener is called without a null check, so a non-null listener must be passed
            // in.
            this.clickListener.onOfferClick(v);
        }

        public interface OnOfferClickListener {
            void onOfferClick(View view);
        }
    }

    public static class FooterViewHolder extends BaseViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Carries one selected offer's row id, title and maximum uses across a Parcel.
     */
    public static class MultiBeamSelectionInfo implements Parcelable {
        /**
         * createFromParcel and newArray just delegate to the two helper methods.
         */
        public static final Parcelable.Creator<MultiBeamSelectionInfo> CREATOR = new Parcelable.Creator<MultiBeamSelectionInfo>() {
            public MultiBeamSelectionInfo createInfo(Parcel parcel) {
                return new MultiBeamSelectionInfo(parcel);
            }

            public MultiBeamSelectionInfo[] createArray(int i) {
                return new MultiBeamSelectionInfo[i];
            }

            @Override
            public MultiBeamSelectionInfo createFromParcel(Parcel parcel) {
                return createInfo(parcel);
            }

            @Override
            public MultiBeamSelectionInfo[] newArray(int i) {
                return createArray(i);
            }
        };
        public final long offerId;
        public final int maxUses;
        public final String title;

        public MultiBeamSelectionInfo(long offerId, String title, int maxUses) {
            this.offerId = offerId;
            this.title = title;
            this.maxUses = maxUses;
        }

        /**
         * Reads fields in the same order writeToParcel writes them: id, title, then maximum uses;
         * changing one order means changing both.
         */
        public MultiBeamSelectionInfo(Parcel from) {
            this.offerId = from.readLong();
            this.title = from.readString();
            this.maxUses = from.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeLong(this.offerId);
            parcel.writeString(this.title);
            parcel.writeInt(this.maxUses);
        }
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindItemView((BaseViewHolder) holder, cursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    public SavedOfferListAdapter(Context context, ItemViewHolder.OnOfferClickListener clickListener, Cursor cursor, boolean selectable, Bundle savedInstanceState) {
        super(context, cursor, false, selectable);
        this.context = context;
        this.offerClickListener = clickListener;
        this.selectable = selectable;
        this.selectedIds.clear();
        if (savedInstanceState != null) {
            // Restores the ids saved by saveSelectionState under the same key; a missing bundle or
            // key leaves the selection empty.
            long[] ids = savedInstanceState.getLongArray("SAVE_STATE_SELECTED_IDS");
            if (ids != null) {
                for (int i = 0; i < ids.length; i++) {
                    this.selectedIds.add(Long.valueOf(ids[i]));
                }
            }
        }
    }

    /**
     * Returns null when nothing is selected, and the constructor accepts that null. The array
     * order follows HashSet iteration, so it is unspecified.
     */
    public Bundle saveSelectionState() {
        Bundle outState = null;
        if (this.selectedIds.size() > 0) {
            outState = new Bundle();
            long[] selectedIdArray = new long[this.selectedIds.size()];
            Iterator<Long> iterator = this.selectedIds.iterator();
            int i = 0;
            while (iterator.hasNext()) {
                selectedIdArray[i] = iterator.next();
                i++;
            }
            outState.putLongArray("SAVE_STATE_SELECTED_IDS", selectedIdArray);
        }
        return outState;
    }

    public BaseViewHolder newViewHolder(ViewGroup parent, int viewType) {
        // The footer check is applied to the view type, not to an adapter position.
        if (isFooterPosition(viewType)) {
            return new FooterViewHolder(createFooterView(LayoutInflater.from(parent.getContext()), parent));
        }
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_saved_offer_item, parent, false);
        ItemViewHolder result = new ItemViewHolder(itemView, this.offerClickListener);
        // The item layout's root must be a RelativeLayout or this cast throws; its layout height
        // is captured for later restoring.
        result.rootLayout = (RelativeLayout) itemView;
        result.initialHeight = result.rootLayout.getLayoutParams().height;
        // Tagging the view with its holder lets code that only has the view reach the bound row
        // data.
        itemView.setTag(result);
        return result;
    }

    public void bindItemView(BaseViewHolder row, Cursor cursor) {
        boolean visible = true;
        // Footer rows get no binding at all.
        if (!isFooterPosition(row.getItemViewType())) {
            ItemViewHolder holder = (ItemViewHolder) row;
            holder.couponCode = OfferCursorReader.buildCode(cursor);
            // Prefers manufacturer name, then brand name. If that is null or empty and exactly one
            // retailer is linked, the retailer name is used. A whitespace-only brand passes the
            // isEmpty check and is kept.
            holder.brandName = (String) StringUtils.defaultIfBlank(CursorUtils.getString(cursor, "manufacturer_name"), CursorUtils.getString(cursor, "brand_name"));
            if (StringUtils.isEmpty(holder.brandName) && CursorUtils.getInt(cursor, "retailer_count", 0) == 1) {
                holder.brandName = CursorUtils.getString(cursor, "retailer_name");
            }
            holder.offerType = OfferType.fromProtocolValue(CursorUtils.getString(cursor, "offer_type"));
            holder.offerId = CursorUtils.getString(cursor, "offer_id");
            holder.rowId = CursorUtils.getLong(cursor, "_id");
            // An offer counts as clipped if either the local or the server flag is set.
            holder.clipped = CursorUtils.getBoolean(cursor, "local_user_clipped", false) || CursorUtils.getBoolean(cursor, "user_clipped", false);
            holder.barcodeType = CursorUtils.getString(cursor, "barcode_type");
            holder.barcodeData = CursorUtils.getString(cursor, "barcode_data");
            holder.offerCode = CursorUtils.getString(cursor, "offer_code");
            holder.codeMethod = CursorUtils.getString(cursor, "code_method");
            holder.extUrl = CursorUtils.getString(cursor, "ext_url");
            holder.directLinkType = DirectLinkType.fromProtocolValue(CursorUtils.getString(cursor, "direct_link"));
            holder.title = CursorUtils.getString(cursor, "title");
            // Takes the larger of the server and local redemption counts and times, and feeds them
            // with the use limit and time threshold into isLimitReached.
            long redeemCount = Math.max(CursorUtils.getLong(cursor, "user_redeemed"), CursorUtils.getLong(cursor, "local_user_redeemed"));
            long redeemTime = Math.max(CursorUtils.getLong(cursor, "user_redeemed_time"), CursorUtils.getLong(cursor, "local_user_redeemed_time"));
            holder.unavailable = OfferUtils.isLimitReached(CursorUtils.getLong(cursor, "max_use"), redeemCount, redeemTime, CursorUtils.getLong(cursor, "redeem_time_threshold"));
            holder.position = cursor.getPosition();
            holder.couponNameView.setText(holder.title);
            holder.imageUrl = (String) StringUtils.defaultIfBlank(CursorUtils.getString(cursor, "hd_image_url"), CursorUtils.getString(cursor, "image_url"));
            // Blank URLs become null because Picasso's load throws on an empty or whitespace path
            // but accepts null.
            if (StringUtils.isBlank(holder.imageUrl)) {
                holder.imageUrl = null;
            }
            holder.couponImageView.setOfferType(holder.offerType);
            // Height 0 in resize lets Picasso scale to the screen width while keeping the aspect
            // ratio.
            ImageLoader.getInstance(this.context).getPicasso().load(holder.imageUrl).resize(this.context.getResources().getDisplayMetrics().widthPixels, 0).into(holder.couponImageView);
            // Reset any state left over from a recycled, animated row
            holder.contentLayout.setAlpha(1.0f);
            holder.savedView.setVisibility(View.GONE);
            holder.rootLayout.setAlpha(1.0f);
            holder.rootLayout.setVisibility(View.VISIBLE);
            holder.rootLayout.getLayoutParams().height = holder.initialHeight;
            // Stopping the fade keeps an animation started for an earlier row from hiding this
            // one.
            if (holder.pendingAnimator != null) {
                holder.pendingAnimator.stop();
                holder.pendingAnimator = null;
            }
            String status = OfferUtils.getOfferStatusFromCursor(this.context, cursor);
            // A null status means no status text, so the label is hidden.
            if (status == null) {
                holder.daysLeftText.setVisibility(View.GONE);
            } else {
                holder.daysLeftText.setVisibility(View.VISIBLE);
                holder.daysLeftText.setText(status);
                holder.daysLeftText.setTextColor(OfferUtils.getOfferTextColor(this.context, cursor));
            }
            // Runs on every bind, including re-binds of rows scrolled back into view.
            ImpressionTracker.trackImpressions(this.context, CursorUtils.getString(cursor, "impression_urls"));
            // Selection state comes from the id set, not from the recycled holder.
            holder.selected = this.selectedIds.contains(Long.valueOf(holder.rowId));
            // Non-clippable offers show the invalid basket regardless of selection. Unavailability
            // is not checked here, only in toggleSelection.
            if (OfferUtils.isClippable(holder.offerType, holder.barcodeType, holder.barcodeData)) {
                holder.checkSavedOfferview.setImageResource(holder.selected ? R.drawable.basket_select : R.drawable.basket_unselect);
            } else {
                holder.checkSavedOfferview.setImageResource(R.drawable.basket_no_valid);
            }
            ImageView imageView = holder.checkSavedOfferview;
            if (!this.selectable) {
                visible = false;
            }
            // 0 and 8 are View.VISIBLE and View.GONE.
            imageView.setVisibility(visible ? 0 : 8);
        }
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        Cursor retval = super.swapCursor(cursor);
        // Drop selected ids that are no longer present in the new cursor
        if (this.selectedIds.size() > 0) {
            // Example: selected {3, 7} and new rows 3 and 5 leave {7} in the copy, so only 3 stays
            // selected. A null or empty cursor removes nothing from the copy and clears the whole
            // selection.
            Set<Long> ids = new HashSet(this.selectedIds);
            // Iterating leaves the new cursor positioned past its last row.
            if (cursor != null && cursor.moveToFirst()) {
                int uoIdIndex = cursor.getColumnIndexOrThrow("_id");
                do {
                    ids.remove(Long.valueOf(cursor.getLong(uoIdIndex)));
                } while (cursor.moveToNext());
            }
            if (!ids.isEmpty()) {
                this.selectedIds.removeAll(ids);
            }
        }
        return retval;
    }

    /**
     * Every cursor row reports the same view type.
     */
    @Override
    public int getViewType(Cursor cursor) {
        return 4;
    }

    /**
     * Walks the whole current cursor, so results follow cursor order and ids absent from it are
     * skipped; the cursor is left past its last row.
     */
    public List<MultiBeamSelectionInfo> getSelectedOffers() {
        List<MultiBeamSelectionInfo> result = new ArrayList();
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToFirst()) {
            int titleIndex = cursor.getColumnIndexOrThrow("title");
            int offerIdIndex = cursor.getColumnIndexOrThrow("_id");
            int maxUseIndex = cursor.getColumnIndexOrThrow("max_use");
            do {
                Long rowId = Long.valueOf(cursor.getLong(offerIdIndex));
                if (this.selectedIds.contains(rowId)) {
                    result.add(new MultiBeamSelectionInfo(rowId.longValue(), cursor.getString(titleIndex), cursor.getInt(maxUseIndex)));
                }
            } while (cursor.moveToNext());
        }
        return result;
    }

    public boolean hasSelection() {
        return this.selectedIds.size() > 0;
    }

    public void toggleSelection(ItemViewHolder holder) {
        // Taps on non-clippable or unavailable offers change nothing. Otherwise the holder flag,
        // the id set and the icon are updated together, without notifying the adapter.
        if (OfferUtils.isClippable(holder.offerType, holder.barcodeType, holder.barcodeData) && !holder.unavailable) {
            holder.selected = !holder.selected;
            if (holder.selected) {
                this.selectedIds.add(Long.valueOf(holder.rowId));
                holder.checkSavedOfferview.setImageResource(R.drawable.basket_select);
                return;
            }
            this.selectedIds.remove(Long.valueOf(holder.rowId));
            holder.checkSavedOfferview.setImageResource(R.drawable.basket_unselect);
        }
    }
}
