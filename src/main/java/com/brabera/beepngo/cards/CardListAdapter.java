/*
 * Shows a card cursor in a `RecyclerView` as a grid, a vertical list or a horizontal list. A
 * single adapter-wide `viewType` decides the form, and `getViewType` returns it for every row.
 * Holder creation picks the layout from that type and, in grid form, sizes the image from the
 * screen width. Binding loads the card image, sets the title or the type label, and stores the
 * card id and checkout intent; a tap later reports them together with the image view. `viewType`
 * must be set through `setViewType` before rows are requested, since `getViewType` reads its
 * value.
 */
package com.brabera.beepngo.cards;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.utils.CursorRecyclerAdapter;

public class CardListAdapter extends CursorRecyclerAdapter {

    private static final org.slf4j.Logger LOGGER =
            org.slf4j.LoggerFactory.getLogger(CardListAdapter.class);

    /**
     * `value` is the integer handed to `RecyclerView` as the item view type, and it is compared
     * against in holder creation.
     */
    public enum ViewType {
        GridView(0),
        VerticalListView(1),
        HorizontalListView(2);

        public final int value;
        private ViewType(final int value) {
            this.value = value;
        }
    }

    private final Context context;
    private final int cardWidth;
    private ViewType viewType;
    /**
     * Copied into each holder when it is created, so changing the listener later affects only
     * holders created afterwards.
     */
    private ItemViewHolder.ItemClickListener itemClickListener;

    public ViewType getViewType() {
        return viewType;
    }

    public void setViewType(final ViewType viewType) {
        this.viewType = viewType;
    }

    public void setItemClickListener(final ItemViewHolder.ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public static class CardViewHolder extends RecyclerView.ViewHolder {
        public CardViewHolder(final View itemView) {
            super(itemView);
        }
    }

    /**
     * `cardId` and `intent` are overwritten on every bind, so a click on a recycled holder reports
     * the row it currently shows.
     */
    public static class ItemViewHolder extends CardViewHolder implements View.OnClickListener {

        public interface ItemClickListener {
            void onItemClick(final View sharedElement, final long cardId,
                             final Intent checkoutIntent);
        }

        @Bind(R.id.card_image_view)
        public ImageView mCardImageView;
        @Bind(R.id.card_display_name_text_view)
        public TextView mDisplayNameTextView;

        private final ItemClickListener clickListener;

        private long cardId;
        private Intent intent;
        /**
         * Set only for vertical list holders and null in the other forms.
         */
        public TextView storeNameTextView;

        public ItemViewHolder(final View itemView, final ItemClickListener listener) {
            super(itemView);
            clickListener = listener;
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            // With no listener, taps are ignored.
            if (clickListener != null) {
                final View sharedElement = mCardImageView;
                clickListener.onItemClick(sharedElement, this.cardId, this.intent);
            }
        }
    }

    public static class PlaceholderViewHolder extends CardViewHolder {

        public PlaceholderViewHolder(final View itemView) {
            super(itemView);

        }
    }

    /**
     * `cardWidth` is computed once from the screen width, minus the xx-large margin, divided by
     * two. For example, 1080 px with a 48 px margin gives 516.
     */
    public CardListAdapter(final Context context, final Cursor c, final boolean autoRequery) {
        super(context, c, autoRequery);

        this.context = context;

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        int deviceWidth = dm.widthPixels;
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.margin_xx_large);
        this.cardWidth = (deviceWidth - padding) / 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createCardViewHolder(parent, viewType);
    }

    public CardViewHolder createCardViewHolder(final ViewGroup parent, final int viewType) {
        final CardViewHolder holder;
        // Header types get a placeholder holder built from `createHeaderView`, with no bound
        // fields.
        if (isHeaderPosition(viewType)) {
            holder = new PlaceholderViewHolder(
                    createHeaderView(LayoutInflater.from(parent.getContext()), parent));
        } else {
            final View itemView =
                    LayoutInflater.from(parent.getContext())
                            .inflate(layoutForViewType(viewType), parent, false);
            final ItemViewHolder itemHolder = new ItemViewHolder(itemView, this.itemClickListener);
            if (viewType == ViewType.GridView.value) {
                // In a grid, a 516 px width gives a height of 516 / 1.586 ≈ 325.3, truncated to
                // 325.
                ViewGroup.LayoutParams layoutParams = itemHolder.mCardImageView.getLayoutParams();
                layoutParams.width = this.cardWidth;
                // Height follows the standard card aspect ratio
                layoutParams.height = (int) (layoutParams.width / 1.586f);
                itemHolder.mCardImageView.setLayoutParams(layoutParams);
            } else if (viewType == ViewType.VerticalListView.value) {
                // Only the vertical list layout has this view looked up.
                itemHolder.storeNameTextView =
                        ButterKnife.findById(itemView, R.id.card_store_name_text_view);
            }

            holder = itemHolder;
        }
        return holder;
    }

    @Override
    public void bindViewHolder(final RecyclerView.ViewHolder holder, final Cursor cursor) {
        final CardViewHolder vh = (CardViewHolder) holder;
        bindCardHolder(vh, cursor);
    }

    /**
     * Any type other than horizontal or grid falls back to the list item layout.
     */
    private static int layoutForViewType(final int viewType) {
        final int layout;
        if (viewType == ViewType.HorizontalListView.value) {
            layout = R.layout.layout_card_detail_instore_option_item;
        } else if (viewType == ViewType.GridView.value) {
            layout = R.layout.layout_card_grid_view_item;
        } else {
            layout = R.layout.layout_card_list_view_item;
        }
        return layout;
    }

    public void bindCardHolder(final CardViewHolder holder, final Cursor cursor) {
        // Placeholder holders are skipped because they have no card fields to fill.
        if (!isHeaderPosition(holder.getItemViewType())) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;

            CardImageLoader.getInstance(context).load(cursor, itemHolder.mCardImageView);

            // The horizontal form labels each card by type, while the other forms show the card
            // title.
            if (viewType == ViewType.HorizontalListView) {
                itemHolder.mDisplayNameTextView.setText(getCardTypeLabel(cursor));
            } else {
                itemHolder.mDisplayNameTextView.setText(CardUtils.getCardTitle(cursor));
            }

            // Stored here so that `onClick` can pass them without touching the cursor, which by
            // then may point at another row.
            itemHolder.cardId = CursorUtils.getLong(cursor, "_id");
            itemHolder.intent = CardUtils.buildCheckoutIntent(getContext(), cursor);

            if (viewType == ViewType.VerticalListView) {
                String retailerDisplayName = CardUtils.getRetailerDisplayName(cursor);
                // The store name is hidden when it equals the title just set, so the same name
                // never shows twice. `TextUtils.equals` also treats two nulls as equal.
                if (TextUtils.equals(retailerDisplayName,
                        itemHolder.mDisplayNameTextView.getText())) {
                    itemHolder.storeNameTextView.setVisibility(View.GONE);
                } else {
                    itemHolder.storeNameTextView.setVisibility(View.VISIBLE);
                    itemHolder.storeNameTextView.setText(retailerDisplayName);
                }
            }
        }
    }

    private String getCardTypeLabel(final Cursor cursor) {
        String label;
        // Type 2 is labelled a gift card. Type 1 and any unknown type are labelled a loyalty card.
        switch (CursorUtils.getInt(cursor, "card_type")) {
            case 1:
                label = getContext().getString(R.string.text_loyalty_card);
                break;
            case 2:
                label = getContext().getString(R.string.text_gift_card);
                break;
            default:
                label = getContext().getString(R.string.text_loyalty_card);
                break;
        }
        return label;
    }

    @Override
    public int getViewType(final Cursor cursor) {
        // Ignores the cursor, so every row gets the same layout type.
        return viewType.value;
    }
}
