/*
 * A RecyclerView adapter that shows card rows from a wrapped CardListAdapter, followed by one row
 * for each installed wallet app. Positions below the inner adapter's item count go to the inner
 * adapter; higher positions map to externalApps index position minus that count. External rows use
 * a view type one greater than every CardListAdapter.ViewType value, so the two never clash.
 * Cursor swaps, filters, view mode, click listeners and stable-id mode are passed on to the inner
 * adapter.
 */
package com.brabera.beepngo.cards;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.utils.CursorRecyclerAdapter;
import com.brabera.beepngo.utils.WalletAppProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalAppsCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final Logger LOG = LoggerFactory.getLogger(ExternalAppsCardAdapter.class);

    private Context context;

    /**
     * Starts with a null cursor; card rows appear after swapCursor.
     */
    private CardListAdapter cardAdapter;
    /**
     * Read once at construction, so apps installed later are not listed by this adapter.
     */
    private WalletAppProvider.WalletApp[] externalApps;

    static final int EXTERNAL_APP_VIEW_TYPE;
    static {
        // For example, ViewType values 0, 1 and 2 give an external view type of 3.
        int highestViewType = Integer.MIN_VALUE;
        for (CardListAdapter.ViewType viewType : CardListAdapter.ViewType.values()) {
            highestViewType = Math.max(viewType.value, highestViewType);
        }
        EXTERNAL_APP_VIEW_TYPE = highestViewType + 1;
    }

    public ExternalAppsCardAdapter(Context context, boolean useHeaderView) {
        this.context = context;
        externalApps = WalletAppProvider.getInstance(context).getInstalledWalletApps();
        cardAdapter = new CardListAdapter(context, null, useHeaderView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == EXTERNAL_APP_VIEW_TYPE) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_external_pay_app_button, parent, false);
            viewHolder = new ExternalAppViewHolder(view);
        } else {
            // The inner adapter is not attached to a RecyclerView but still creates the holders
            // for its own view types.
            viewHolder = cardAdapter.createViewHolder(parent, viewType);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == EXTERNAL_APP_VIEW_TYPE) {
            ExternalAppViewHolder externalViewHolder = (ExternalAppViewHolder) holder;
            // For example, with 5 inner items, position 6 maps to app index 1.
            position -= cardAdapter.getItemCount();
            WalletAppProvider.WalletApp walletApp = externalApps[position];
            externalViewHolder.icon.setImageDrawable(WalletAppProvider.getInstance(context).getWalletAppIcon(walletApp));
            externalViewHolder.label.setText(walletApp.label);
            externalViewHolder.launchIntent = walletApp.launchIntent;
        } else {
            // Any holder that is not external is cast to CardViewHolder, so the inner adapter must
            // have created it.
            cardAdapter.onBindViewHolder((CardListAdapter.CardViewHolder) holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // A null app array counts as zero apps.
        final int appCount = externalApps != null ? externalApps.length : 0;
        return cardAdapter.getItemCount() + appCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same split point as onBindViewHolder and getItemId, so types and bound data
        // stay in line.
        return position >= cardAdapter.getItemCount() ?
                EXTERNAL_APP_VIEW_TYPE : cardAdapter.getItemViewType(position);
    }

    /**
     * We wrap CardListAdapter, so we need to call notifyDataSetChanged on swapping data.
     */
    public void swapCursor(Cursor cursor) {
        cardAdapter.swapCursor(cursor);
        notifyDataSetChanged();
    }

    public void setFilter(CursorRecyclerAdapter.HeaderViewCreator filter) {
        cardAdapter.setHeaderViewCreator(filter);
    }

    public void setViewType(CardListAdapter.ViewType viewType) {
        cardAdapter.setViewType(viewType);
    }

    public void setListener(CardListAdapter.ItemViewHolder.ItemClickListener listener) {
        cardAdapter.setItemClickListener(listener);
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
        // Passed on so the inner adapter's getItemId works in the same stable-id mode.
        cardAdapter.setHasStableIds(hasStableIds);
    }

    @Override
    public long getItemId(int position) {
        if (position >= cardAdapter.getItemCount()) {
            position -= cardAdapter.getItemCount();
            // External rows use each app's own id field.
            return externalApps[position].id;
        } else {
            return cardAdapter.getItemId(position);
        }
    }

    private class ExternalAppViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView label;

        /**
         * Set on every bind and read at click time, so a recycled holder starts the app it
         * currently shows.
         */
        public Intent launchIntent;

        public ExternalAppViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.external_app_icon);
            label = (TextView) itemView.findViewById(R.id.external_app_label);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        context.startActivity(launchIntent);
                    } catch (ActivityNotFoundException exception) {
                        LOG.error("Unable to launch activity for " + label.getText(), exception);
                    }

                }
            });
        }
    }


}
