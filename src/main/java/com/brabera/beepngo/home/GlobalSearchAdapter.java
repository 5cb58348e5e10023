/*
 * Shows three cursors, retailers then cards then offers, as one list. getItem maps a list position
 * to a section and moves that section's cursor to the row, and getView binds the row from the
 * cursor returned. The binding code compares cursor identity to choose which columns to read,
 * records the row type used by the click checks, and shows a section header on the first row of
 * each non-empty section. The setters only store cursors and notify the list; no cursor is closed
 * here. Card and retailer ids get high-bit flags so that stable ids stay distinct across sections.
 */
package com.brabera.beepngo.home;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.cards.CardUtils;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.offers.OfferUtils;

public class GlobalSearchAdapter extends BaseAdapter {

    /**
     * Offer image sources in priority order; the first non-empty column wins.
     */
    private static final String[] OFFER_IMAGE_COLUMNS = new String[] {
            "issuer_image_url",
            "image_url",
            "brand_logo_url",
            "retailer_logo_url",
            "manufacturer_logo_url"
    };

    private static final String[] IMAGE_URL_COLUMNS = new String[] {
            "image_url",
            "retailer_logo_url"
    };

    private Context context;

    public GlobalSearchAdapter(Activity context) {
        this.context = context;
    }

    static class ViewHolder {
        @Bind(R.id.header_search)
        LinearLayout headerSearch;
        @Bind(R.id.header_separator)
        View headerSeperator;
        @Bind(R.id.text_search_type)
        TextView textSearchType;
        @Bind(R.id.layout_search_item_description)
        View searchItemDescription;
        @Bind(R.id.text_search_title)
        TextView titleView;
        @Bind(R.id.text_search_manufacturer)
        TextView storeView;
        @Bind(R.id.image_search_item)
        ImageView imageView;
        /**
         * Rewritten on every bind, so isCardItem and isRetailerItem reflect what the view
         * currently shows.
         */
        Type type;

        static enum Type {
            RETAILER,
            CARD,
            OFFER;
        }

        public ViewHolder(final View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * The cursor must already sit on the row to show, as getItem leaves it. Only the three cursors
     * held by this adapter are accepted; any other cursor throws.
     */
    public void bindItemView(View view, Context context, Cursor cursor, int position) {
        ViewHolder holder = (ViewHolder) view.getTag();
        String title;
        String storeName;
        String imageUrl;

        boolean isLimitReached = false;
        if (cursor == offerCursor) {
            holder.type = ViewHolder.Type.OFFER;
            title = CursorUtils.getString(cursor, "title");
            storeName = CursorUtils.getString(cursor, "manufacturer_name");
            imageUrl = firstNonEmptyColumn(cursor, OFFER_IMAGE_COLUMNS);
            long userRedeemed = CursorUtils.getLong(cursor, "user_redeemed");
            // For both the redeemed count and the redeemed time, the larger of the two columns
            // feeds the limit check.
            userRedeemed = Math.max(userRedeemed, CursorUtils.getLong(cursor, "local_user_redeemed"));
            long redeemedTime = CursorUtils.getLong(cursor, "user_redeemed_time");
            redeemedTime = Math.max(redeemedTime, CursorUtils.getLong(cursor, "local_user_redeemed_time"));
            long threshold = CursorUtils.getLong(cursor, "redeem_time_threshold");
            isLimitReached = OfferUtils.isLimitReached(CursorUtils.getLong(cursor, "max_use"), userRedeemed, redeemedTime, threshold);
        } else if (cursor == cardCursor) {
            holder.type = ViewHolder.Type.CARD;
            title = CursorUtils.getString(cursor, "card_name");
            storeName = CursorUtils.getString(cursor, "retailer_name");
            imageUrl = CardUtils.chooseFrontImageUriFromString(
                    context,
                    CursorUtils.getInt(cursor, "card_type"),
                    CursorUtils.getBoolean(cursor, "has_custom_front_image"),
                    CursorUtils.getString(cursor, "image_url"),
                    CursorUtils.getString(cursor, "retailer_card_image_url"),
                    CursorUtils.getString(cursor, "retailer_gift_card_image_url")).toString();
        } else if (cursor == retailerCursor) {
            holder.type = ViewHolder.Type.RETAILER;
            title = CursorUtils.getString(cursor, "name");
            int offerCount = CursorUtils.getInt(cursor, "offer_count");
            // The subtitle is a plural string filled with the offer count, so a count of 1 and a
            // count of 5 use different plural forms.
            storeName = context.getResources().getQuantityString(R.plurals.plural_n_offers, offerCount, offerCount);
            imageUrl = CursorUtils.getString(cursor, "logo_url");
        } else {
            throw new RuntimeException("Unexpected cursor " + cursor);
        }

        updateHeader(cursor, holder.headerSearch, holder.headerSeperator, holder.textSearchType, position);

        holder.titleView.setText(title);
        holder.storeView.setText(storeName);
        ImageLoader.getInstance(context).load(imageUrl,
                holder.imageView);
        // Alpha is set in both branches because recycled views may still carry the faded 0.3 from
        // an earlier offer row.
        if (isLimitReached) {
            holder.searchItemDescription.setAlpha(0.3f);
            holder.imageView.setAlpha(0.3f);
        } else {
            holder.searchItemDescription.setAlpha(1.0f);
            holder.imageView.setAlpha(1.0f);
        }
    }

    /**
     * Scans until a non-empty value is found. If every column is empty, the last column's value is
     * returned, which may be null or empty.
     */
    private String firstNonEmptyColumn(Cursor cursor, String[] columns) {
        int i = 0;
        String imageUrl = null;
        while (i < columns.length && TextUtils.isEmpty(imageUrl)) {
            imageUrl = CursorUtils.getString(cursor, columns[i]);
            i++;
        }
        return imageUrl;
    }

    public View createItemView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Inflated with attachToRoot false because the ListView attaches the row itself; the
        // ViewHolder is kept in the view tag for rebinding.
        final View view = LayoutInflater.from(context).inflate(R.layout.layout_global_search_list_item, viewGroup, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

    private void updateHeader(Cursor cursor, LinearLayout headerContainer, View headerSeparator, TextView headerTextView, int position) {
        // Only the first row of each cursor shows a header. The separator appears unless it is the
        // first row of the whole list: with 2 retailers, list position 2 is card row 0 and gets a
        // header with a separator.
        if (cursor.getPosition() != 0) {
            headerContainer.setVisibility(View.GONE);
        } else {
            headerSeparator.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
            int name;
            if (cursor == retailerCursor) {
                name = R.string.global_search_result_header_retailers;
            } else if (cursor == cardCursor) {
                name = R.string.global_search_result_header_cards;
            } else {
                name = R.string.global_search_result_header_offers;
            }
            headerTextView.setText(name);
            headerContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getCount() {
        // Null cursors count as empty sections, so any subset of the three cursors may be set.
        int count = 0;
        if (offerCursor != null) {
            count += offerCursor.getCount();
        }
        if (cardCursor != null) {
            count += cardCursor.getCount();
        }
        if (retailerCursor != null) {
            count += retailerCursor.getCount();
        }
        return count;
    }

    public boolean isCardItem(View view) {
        ViewHolder tag = (ViewHolder) view.getTag();
        return tag.type.equals(ViewHolder.Type.CARD);
    }

    public boolean isRetailerItem(View view) {
        ViewHolder tag = (ViewHolder) view.getTag();
        return tag.type.equals(ViewHolder.Type.RETAILER);
    }

    // Retailers come first, then cards, then offers
    @Override
    public Object getItem(int i) {
        // Walks the sections in display order and subtracts earlier section sizes. With 2
        // retailers, 3 cards and 4 offers, i=6 is past 0..4, so it maps to offer row 6-5=1.
        // Positions past the total return null.
        Cursor searchResult = null;
        int start = 0;
        int count;

        count = retailerCursor == null ? 0 : retailerCursor.getCount();
        if (i < (start + count)) {
            searchResult = retailerCursor;
            searchResult.moveToPosition(i - start);
        } else {
            start = start + count;
            count = cardCursor == null ? 0 : cardCursor.getCount();
            if (i < (start + count)) {
                searchResult = cardCursor;
                searchResult.moveToPosition(i - start);
            } else {
                start = start + count;
                count = offerCursor == null ? 0 : offerCursor.getCount();
                if (i < (start + count)) {
                    searchResult = offerCursor;
                    searchResult.moveToPosition(i - start);
                }
            }
        }
        return searchResult;
    }

    @Override
    public long getItemId(int i) {
        Cursor item = (Cursor) getItem(i);
        long id;
        if (item != null) {
            id = item.getLong(item.getColumnIndex(BaseColumns._ID));
            // Flag card and retailer ids so they stay apart from offer ids
            if (item == cardCursor) {
                id = id | 0x4000000000000000L;
            } else if (item == retailerCursor) {
                id = id | 0x5000000000000000L;
            }
        } else {
            // Positions without a row get id 0.
            id = 0;
        }
        return id;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Cursor item = (Cursor) getItem(i);
        // A recycled view is only rebound, because its ViewHolder already sits in the tag.
        if (view == null) {
            view = createItemView(context, item, viewGroup);
        }
        bindItemView(view, context, item, i);
        return view;
    }

    @Override
    public boolean hasStableIds() {
        // Relies on getItemId, where the section flags keep card and retailer ids apart from offer
        // ids.
        return true;
    }

    private Cursor offerCursor;

    private Cursor cardCursor;

    private Cursor retailerCursor;



    /**
     * Uses identity comparison, so passing the same cursor again causes no notification.
     */
    public void setCardCursor(Cursor cursor) {
        if (cursor != cardCursor) {
            cardCursor = cursor;
            notifyCursorsChanged();
        }
    }

    public void setOfferCursor(Cursor cursor) {
        if (cursor != offerCursor) {
            offerCursor = cursor;
            notifyCursorsChanged();
        }
    }

    public void setRetailerCursor(Cursor cursor) {
        if (cursor != retailerCursor) {
            retailerCursor = cursor;
            notifyCursorsChanged();
        }
    }

    /**
     * With no cursors at all the data is invalidated; otherwise observers are told the data
     * changed.
     */
    private void notifyCursorsChanged() {
        if (offerCursor == null && cardCursor == null && retailerCursor == null) {
            notifyDataSetInvalidated();
        } else {
            notifyDataSetChanged();
        }
    }

}
