/*
 * Shows the rows of a history cursor as timeline list items and opens the matching card or offer
 * screen when a row is tapped. newView inflates a row and attaches one ViewHolder as the tag of
 * both the row and its clickable historyView. bindView then refills that holder from the current
 * cursor row, including a HistoryEntry that records the row's type, local id and whether it can be
 * opened. onClick reads that entry back from the tapped view's tag, and the adapter itself is the
 * click listener of every row it creates. The date pattern is computed once in the constructor and
 * reused for every row.
 */
package com.brabera.beepngo.history;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.cards.CardDetailsActivity;
import com.brabera.beepngo.cards.CardImageLoader;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.offers.OfferDetailsActivity;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.countly.OfferBrowsePath;
import com.brabera.beepngo.utils.countly.OfferPathStruct;

import java.util.Date;
import java.util.Locale;

public class HistoryAdapter extends CursorAdapter implements View.OnClickListener {

    private final Resources resources;
    /**
     * Fixed at construction, so a later change of locale or of the 24-hour setting is not picked
     * up by this adapter instance.
     */
    private final String datePattern;

    /**
     * Per-row state that onClick needs; bindView replaces it with a new instance each time, so a
     * recycled row does not keep an older row's id or type.
     */
    static class HistoryEntry {
        Long localId;
        String type;
        /**
         * True only when the row has a local id and, for offers, the offer has not expired.
         */
        boolean actionable;
        int position;
    }

    static class ViewHolder {
        public HistoryEntry info;
        @Bind(R.id.image_history_item)
        ImageView historyItemImageView;
        @Bind(R.id.text_history_name)
        TextView historyTextView;
        @Bind(R.id.text_history_store_name)
        TextView textviewStoreName;
        @Bind(R.id.text_history_action)
        TextView textviewHistoryAction;
        @Bind(R.id.image_action_item)
        ImageView actionView;
        @Bind(R.id.history_item)
        View historyView;
        @Bind(R.id.vertical_line_top)
        View verticalLineTop;
        @Bind(R.id.vertical_line_bottom)
        View verticalLineBottom;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Flags 0 registers no content observer and sets no auto-requery, so the list refreshes only
     * when the caller supplies a new cursor.
     */
    public HistoryAdapter(Context context, Cursor c) {
        super(context, c, 0);
        this.mContext = context;
        resources = context.getResources();
        // On API 18 and later the platform orders the skeleton for the locale: full weekday name,
        // numeric month and day, and hour and minutes, with an am/pm marker only when the device
        // uses a 12-hour clock.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Locale defaultLocale = Locale.getDefault();
            datePattern = DateFormat.getBestDateTimePattern(defaultLocale == null ? Locale.US : defaultLocale,
                    DateFormat.is24HourFormat(context) ? "EEEEMdHmm" : "EEEEMdhmma");
        } else {
            // Build a numeric day/month pattern in the locale's order, skipping the year
            StringBuilder pattern = new StringBuilder();
            char[] order = DateFormat.getDateFormatOrder(context);
            for (int i = 0; i < order.length; ++i) {
                // Example: order M, d, y gives "M" then "/d", and y adds nothing, giving "M/d".
                // Order y, M, d gives "M/d", because the leading y adds no slash while the pattern
                // is still empty. Order d, M, y gives "d/M".
                if (pattern.length() > 0 && order[i] != 'y') {
                    pattern.append('/');
                }
                if (order[i] == 'd') {
                    pattern.append('d');
                } else if (order[i] == 'M') {
                    pattern.append('M');
                }
            }
            pattern.append(' ');
            if (DateFormat.is24HourFormat(context)) {
                pattern.append("H:mm");
            } else {
                pattern.append("h:mma");
            }
            datePattern = pattern.toString();
        }
    }

    /**
     * Action values other than the three handled leave the text unchanged, so a recycled row would
     * keep the previous row's text. For "beamed", only type "card" gets the beamed wording; every
     * other type gets the redeemed wording.
     */
    private void setActionText(TextView actionText, String type, String action, String formattedDate) {
        switch (action) {
            case "added": {
                actionText.setText(formattedDate);
                break;
            }
            case "clipped": {
                actionText.setText(formattedDate);
                break;
            }
            case "beamed": {
                String msg = type.equals("card") ? resources.getString(R.string.text_beamed_on, formattedDate) : resources.getString(R.string.text_redeemed_on, formattedDate);
                actionText.setText(msg);
                break;
            }
        }
    }

    /**
     * Follows the same cases as setActionText. An unmatched action leaves the previous icon in
     * place, and for "beamed" only type "card" gets the card icon.
     */
    private void setActionIcon(ImageView actionView, String type, String action) {
        switch (action) {
            case "added": {
                actionView.setImageResource(R.drawable.history_action_add);
                break;
            }
            case "clipped": {
                actionView.setImageResource(R.drawable.history_action_saved);
                break;
            }
            case "beamed": {
                actionView.setImageResource(type.equals("card") ? R.drawable.history_action_card_beamed : R.drawable.history_action_offer_beamed);
                break;
            }
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Relies on newView having attached the holder, so every row view passed here must come
        // from newView.
        ViewHolder holder = (ViewHolder) view.getTag();

        String type = CursorUtils.getString(cursor, "type");
        // Offer images load from their image_url column; every other type is loaded by
        // CardImageLoader from the whole cursor row.
        if ("offer".equals(type)) {
            ImageLoader.getInstance(context).load(CursorUtils.getString(cursor, "image_url"), holder.historyItemImageView);
        } else {
            CardImageLoader.getInstance(context).loadCardImage(cursor).into(holder.historyItemImageView);
        }

        holder.historyTextView.setText(CursorUtils.getString(cursor, "title"));

        holder.info = new HistoryEntry();
        String action = CursorUtils.getString(cursor, "action");
        String retailer = CursorUtils.getString(cursor, "retailer_name");

        holder.info.type = type;

        holder.info.localId = null;
        holder.info.position = cursor.getPosition();
        boolean expired = false;
        String idField;
        // Offers and cards keep their local ids in different columns, and only offers can expire,
        // which is checked against offer_expiry.
        if ("offer".equals(type)) {
            idField = "offer_local_id";
            long expiryTime = CursorUtils.getLong(cursor, "offer_expiry");
            expired = CommonUtils.isBeforeNow(expiryTime);
        } else {
            idField = "card_local_id";
        }

        // A null id leaves localId null, which makes the row not actionable, so tapping it does
        // nothing.
        if (CursorUtils.isNull(cursor, idField)) {
            holder.info.localId = null;
        } else {
            holder.info.localId = CursorUtils.getLong(cursor, idField);
        }
        holder.info.actionable = !expired && holder.info.localId != null;

        // The timestamp column holds seconds; multiplying by 1000 gives Date its milliseconds, for
        // example 1500000000 becomes 1500000000000.
        String date = DateFormat.format(datePattern, new Date(CursorUtils.getLong(cursor, "timestamp") * 1000L)).toString();
        setActionText(holder.textviewHistoryAction, type, action, date);
        setActionIcon(holder.actionView, type, action);

        // A null or empty retailer hides the line with GONE, so the layout collapses instead of
        // keeping a blank gap.
        if (TextUtils.isEmpty(retailer)) {
            holder.textviewStoreName.setVisibility(View.GONE);
        } else {
            holder.textviewStoreName.setText(retailer);
            holder.textviewStoreName.setVisibility(View.VISIBLE);
        }

        view.setTag(holder);

        // The vertical lines draw the timeline. The first row hides the segment above its item and
        // the last row hides the segment below, so the line begins and ends at an item. A
        // single-row list takes only the first branch, so its bottom segment stays visible.
        if (cursor.getPosition() == 0) {
            holder.verticalLineTop.setVisibility(View.INVISIBLE);
            holder.verticalLineBottom.setVisibility(View.VISIBLE);
        } else if (cursor.getPosition() == cursor.getCount() - 1) {
            holder.verticalLineTop.setVisibility(View.VISIBLE);
            holder.verticalLineBottom.setVisibility(View.INVISIBLE);
        } else {
            holder.verticalLineTop.setVisibility(View.VISIBLE);
            holder.verticalLineBottom.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with a null parent, so the root's XML layout params are not resolved against
        // the list.
        View v = LayoutInflater.from(mContext).inflate(R.layout.layout_history_list_item, null);
        ViewHolder viewHolder = new ViewHolder(v);
        // Only historyView gets this listener. It also gets the holder as its tag, because onClick
        // reads the tag of the clicked view, not of the row root.
        viewHolder.historyView.setOnClickListener(this);
        viewHolder.historyView.setTag(viewHolder);
        v.setTag(viewHolder);
        return v;
    }

    @Override
    public void onClick(View v) {
        Object tagObject = v.getTag();
        // Clicks on views without a holder tag are ignored.
        if (tagObject instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) tagObject;
            HistoryEntry info = viewHolder.info;
            if (info.actionable) {
                // Types card, member and gift open card details, and offer opens offer details
                // tagged with the history browse path. Any other type does nothing.
                if ("card".equals(info.type) ||
                        "member".equals(info.type) ||
                        "gift".equals(info.type)
                        ) {
                    Intent intent = CardDetailsActivity.createCardIntent(v.getContext(), info.localId, false, null);
                    v.getContext().startActivity(intent);
                } else if ("offer".equals(info.type)) {
                    Intent intent = OfferDetailsActivity.newIntent(v.getContext(), null, info.localId, 0L, OfferDetailsActivity.OfferLaunchAction.DEFAULT, new OfferPathStruct(OfferBrowsePath.HISTORY), null);
                    v.getContext().startActivity(intent);
                }
            }
        }
    }
}
