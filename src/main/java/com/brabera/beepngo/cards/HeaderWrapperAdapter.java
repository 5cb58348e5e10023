/*
 * Wraps another RecyclerView adapter and splices section header rows into its list, each header
 * sitting just before the wrapped item its sortKey names. setHeaders turns sort keys into outer
 * positions kept in a SparseArray, and getWrappedPosition maps outer positions back by counting
 * the headers before them. View-type, bind and id calls all go through that mapping. View type 0
 * is reserved for headers and wrapped types are shifted up by one.
 */
package com.brabera.beepngo.cards;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabera.beepngo.R;

import java.util.Arrays;
import java.util.Comparator;

public class HeaderWrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set only by the wrapped adapter's onChanged, to whether it has items; while false,
     * getItemCount reports zero, headers included.
     */
    private boolean showHeader = true;

    /**
     * One header row: sortKey is the wrapped-adapter index it precedes, and position is its outer
     * index, filled in by setHeaders.
     */
    public static class HeaderSection {
        int position;
        int sortKey;
        int titleRes;
        int iconRes;

        public HeaderSection(int sortKey, int type) {
            this.sortKey = sortKey;
            // Types 1 and 2 each pick their own title and icon resources; any other value falls
            // back to the others pair.
            switch (type) {
                case 1:
                    titleRes = R.string.text_loyalty_card;
                    iconRes = R.drawable.ic_star_white_36dp;
                    break;
                case 2:
                    titleRes = R.string.text_gift_card;
                    iconRes = R.drawable.giftcard;
                    break;
                default:
                    titleRes = R.string.text_others;
                    iconRes = R.drawable.other_fab_icn;
                    break;
            }
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView iconView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.text1);
            this.iconView = (ImageView) itemView.findViewById(R.id.icon);
        }
    }

    private LayoutInflater inflater;

    private RecyclerView.Adapter wrappedAdapter;
    /**
     * Keyed by outer position; setHeaders appends keys in ascending order, so valueAt walks the
     * headers top to bottom.
     */
    private SparseArray<HeaderSection> headerItems = new SparseArray<>();

    private final Context context;

    public HeaderWrapperAdapter(Context context, RecyclerView.Adapter adapter) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        wrappedAdapter = adapter;
        this.context = context;

        // Only onChanged is overridden, so the wrapped adapter's range notices keep
        // AdapterDataObserver's empty defaults and are not passed on.
        wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                showHeader = wrappedAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType shifted wrapped types up by one, so the shift is undone before
        // delegating.
        if (viewType == 0) {
            final View view = LayoutInflater.from(context).inflate(R.layout
                    .layout_card_list_type_item, parent, false);
            return new HeaderViewHolder(view);
        } else {
            return wrappedAdapter.onCreateViewHolder(parent, viewType - 1);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeaderPosition(position)) {
            HeaderSection section = headerItems.get(position);
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.titleView.setText(section.titleRes);
            headerViewHolder.iconView.setImageResource(section.iconRes);
        } else {
            wrappedAdapter.onBindViewHolder(holder, getWrappedPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? 0 : wrappedAdapter.getItemViewType(getWrappedPosition
                (position)) + 1;
    }

    public void clearHeaders() {
        headerItems.clear();
        notifyDataSetChanged();
    }

    public void setHeaders(HeaderSection[] headers) {
        headerItems.clear();

        // Sorts the caller's own array in place by ascending sortKey, so later headers get larger
        // outer positions.
        Arrays.sort(headers, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareSections((HeaderSection) o1, (HeaderSection) o2);
            }

            public int compareSections(HeaderSection s1, HeaderSection s2) {
                return (s1.sortKey == s2.sortKey) ? 0 : ((s1.sortKey < s2.sortKey) ? -1 : 1);
            }
        });

        int pos = 0;
        for (HeaderSection section : headers) {
            // Each header moves down by the number of headers placed before it: keys 0 and 3 give
            // positions 0 and 4, leaving wrapped items 0-2 at rows 1-3 and item 3 at row 5.
            section.position = section.sortKey + pos++;
            headerItems.append(section.position, section);
        }

        notifyDataSetChanged();
    }

    public int getWrappedPosition(int position) {
        if (isHeaderPosition(position)) {
            return RecyclerView.NO_POSITION;
        }

        // Shift back by one for every header at or before this position
        int skew = 0;
        // Headers are in ascending position order, so the loop stops at the first one below this
        // row: for row 5 with headers at 0 and 4, skew is -2 and the wrapped index is 3.
        for (int i = 0; i < headerItems.size(); i++) {
            HeaderSection headerSection = headerItems.valueAt(i);
            if (headerSection.position > position) {
                break;
            }
            skew--;
        }

        return position + skew;
    }

    public boolean isHeaderPosition(int position) {
        return headerItems.get(position) != null;
    }

    @Override
    public long getItemId(int position) {
        if (isHeaderPosition(position)) {
            // Header ids count down from Integer.MAX_VALUE by the header's index, so the first
            // header gets 2147483647 and the second 2147483646.
            return Integer.MAX_VALUE - headerItems.indexOfKey(position);
        } else {
            int wrappedPosition = getWrappedPosition(position);
            return wrappedAdapter.getItemId(wrappedPosition);
        }
    }

    @Override
    public int getItemCount() {
        return showHeader ? wrappedAdapter.getItemCount() + headerItems.size() : 0;
    }

}
