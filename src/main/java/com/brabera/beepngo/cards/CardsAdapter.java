/*
 * Shows cards from a cursor as grid items, each with a title, an image and an optional checkbox,
 * and keeps a checked flag per card keyed by the row's "server_id". swapCursor first seeds the
 * flag map from every row of the incoming cursor, then hands the cursor to CursorAdapter. bindView
 * fills each recycled item through bindCardData, which reads the map to set the checkbox while
 * checkboxes are shown. setItemChecked, setCheckedCards and checkAll write the map, and
 * getCheckedCount and getCheckedCards read it back.
 */
package com.brabera.beepngo.cards;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.utils.ExceptionReporter;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CardsAdapter extends CursorAdapter {
	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory
			.getLogger(CardsAdapter.class);

	/**
	 * Stored as the item view's tag by inflateItem. serverId is filled only while checkboxes are
	 * shown, and it ties the checkbox to its entry in checkedStates.
	 */
	static class ViewHolder {
		@Bind(R.id.card_display_name_text_view) TextView title;
		@Bind(R.id.card_image_view)
		ImageView cardImage;
		@Bind(R.id.checkbox_card)
		CheckBox checkbox;
		String serverId;

		View itemView;

		public ViewHolder(View itemView) {
			ButterKnife.bind(this, itemView);
			this.itemView = itemView;

		}
    }

    private Context context;
    private boolean showCheckboxes = false;

	/**
	 * A missing entry counts as checked in both bindCardData and initCheckedStates. Ids that leave
	 * the cursor keep their entries unless a null or empty cursor clears the whole map.
	 */
	protected Map<String, Boolean> checkedStates =
			new HashMap<String, Boolean>();


    public CardsAdapter(Context context) {
	    // No cursor yet, and flag 0 turns off auto-requery and content-observer registration, so
	    // data arrives only through swapCursor.
	    super(context, null, 0);
	    this.context = context;
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setDecimalSeparatorAlwaysShown(false);

    }

	/**
	 * Takes effect on the next bind only; when false, bindView leaves each checkbox's visibility
	 * as the layout set it.
	 */
	public void setShowCheckboxes(boolean b) {
		showCheckboxes = b;
    }

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		try {
			ViewHolder holder = (ViewHolder) view.getTag();

			int count = cursor.getCount();
			// Rows at or past the count are skipped. Any RuntimeException while binding is passed
			// to ExceptionReporter with its message instead of propagating.
			if (cursor.getPosition() < count) {
                bindCardData(view, cursor, holder);
            }
		} catch (RuntimeException e) {
			ExceptionReporter.reportException(e.getMessage(), this.context, CardsAdapter.class);
		}
	}

    private void bindCardData(View view, Cursor cursor, ViewHolder holder) {

        String cardDisplayNameKey = "card_name";
        String retailerKey = "retailer_name";

        String cardDisplayName = CursorUtils.getString(cursor, cardDisplayNameKey, "");

        // cards linked to a retailer use the retailer record's name
        String retailerName = CursorUtils.getString(cursor, retailerKey, "");

        // A missing retailer_id yields -1. Only a positive id switches to retailer_rec_name, and
        // retailer_name is the fallback when that column is absent.
        long retailerId = CursorUtils.getLong(cursor, "retailer_id", -1);

        if (retailerId > 0) {
            retailerName = CursorUtils.getString(cursor, "retailer_rec_name", retailerName);
        }

        // The retailer name wins over the card's own name. For example, retailer_id 7 with a
        // retailer_rec_name set shows that name even when card_name is filled.
        if (!TextUtils.isEmpty(retailerName)) {
            holder.title.setText(retailerName);
        } else if (!TextUtils.isEmpty(cardDisplayName)) {
            holder.title.setText(cardDisplayName);
        } else {
            // Items are recycled, so the title must be reset; otherwise an earlier card's title
            // would stay on this item.
            holder.title.setText("");
        }

        // =============== bind image
        CardImageLoader.getInstance(context).loadForCursor(cursor)
                .centerCrop()
                .resize(540, 340)
                .into(holder.cardImage);

	    // =============== checked state
		if (showCheckboxes && holder.checkbox != null) {
			holder.checkbox.setVisibility(View.VISIBLE);
			// Kept on the holder so setItemChecked can later find this card's map entry from the
			// view alone.
			String serverId = CursorUtils.getString(cursor, "server_id", null);
			holder.serverId = serverId;
			Boolean checked = checkedStates.get(serverId);
			if (checked == null) {
				// Cards with no entry yet are shown as checked, matching the default in
				// initCheckedStates.
				checked = true;
			}
			boolean isChecked = checked;
			holder.checkbox.setChecked(isChecked);
		}
    }

	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		// Every item uses the same layout, which matches the single view type reported below.
		return inflateItem(R.layout.layout_card_grid_view_item_for_widget, parent);
	}

	private View inflateItem(int layoutId, ViewGroup parent) {
		View v = LayoutInflater.from(context).inflate(layoutId, parent, false);
		v.setTag(new ViewHolder(v));

		return v;
	}

	@Override
	public long getItemId(int position) {
		// Positions past the current count get -1 instead of being passed to CursorAdapter.
		return (position < getCount()) ? super.getItemId(position) : -1;
	}

	@Override
    public int getViewTypeCount() {
	    return 1;
    }

	@Override
    public int getItemViewType(int position) {
	    return 0;
    }

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// The map is seeded before the swap so that the rebind triggered by super.swapCursor
		// already finds an entry for every row. The old cursor is returned, not closed.
		initCheckedStates(newCursor);
		return super.swapCursor(newCursor);
	}

	private void initCheckedStates(Cursor newCursor) {
		// Example: map {A:false} and new rows A and B give {A:false, B:true}, and the log shows 1
		// checked of 2. Rows without a server_id are skipped.
		if (newCursor != null && newCursor.moveToFirst()) {
			int checked = 0;
			do {
				String serverId = CursorUtils.getString(newCursor, "server_id", null);
				if (serverId != null) {
					Boolean checkedState = checkedStates.get(serverId);
					if (checkedState == null) {
						checkedState = true;
					}
					if (checkedState) {
						checked++;
					}
					checkedStates.put(serverId, checkedState);
				}
			} while (newCursor.moveToNext());

			LOG.debug("setCards: {} checked, {} total", checked, newCursor.getCount());
			// Restores the first position after the scan has left the cursor past its last row.
			newCursor.moveToFirst();
		} else {
			checkedStates.clear();
		}
	}

	/**
	 * A null or empty set checks every card. Otherwise all cards are unchecked and then only ids
	 * already in the map are checked; for example, map {A,B,C} with set {B,D} leaves only B
	 * checked.
	 */
	public void setCheckedCards(Set<String> checkedCardIds) {
		if (checkedCardIds == null || checkedCardIds.size() == 0) {
			LOG.debug("setCheckedCards: nothing checked!");
			checkAll(true);
		} else {
			checkAll(false);
			for (String s : checkedCardIds) {
				if (checkedStates.containsKey(s)) {
					checkedStates.put(s, true);
				}
			}
			LOG.debug("setCheckedCards: checked: {}", checkedCardIds.size());
		}
	}

	public void setItemChecked(View itemView, Boolean checked) {
		ViewHolder holder = (ViewHolder) itemView.getTag();
		if (holder != null && holder.checkbox != null) {
			if (checked == null) {
				// A null argument toggles the checkbox's current state.
				checked = !holder.checkbox.isChecked();
			}
			holder.checkbox.setChecked(checked);
			checkedStates.put(holder.serverId, checked);
		} else {
			LOG.debug("setItemChecked: no checkbox! {}", holder);
		}
	}

	public int getCheckedCount() {
		int count = 0;
		for (Map.Entry<String,Boolean> entry : checkedStates.entrySet()) {
			if (entry.getValue()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Only updates existing entries and adds none. notifyDataSetChanged makes the visible items
	 * rebind so their checkboxes show the new flags.
	 */
	public void checkAll(boolean check) {
		LOG.debug("checkall: {}", check);
		for (Map.Entry<String, Boolean> entry : checkedStates.entrySet()) {
			entry.setValue(check);
		}
		notifyDataSetChanged();
	}

	public Set<String> getCheckedCards() {
		// A new set is built on each call, so callers can change it without touching the adapter's
		// map.
		Set<String> serverIds = new HashSet<>();
		for (Map.Entry<String, Boolean> entry : checkedStates.entrySet()) {
			if (entry.getValue()) {
				serverIds.add(entry.getKey());
			}
		}
		return serverIds;
	}
}
