/*
 * Shows a dialog listing the retailers linked to one offer and lets the user pick one. configure
 * must set the offer id and single-use flag as arguments before the dialog is shown, because
 * onCreateView and onCreateLoader read them back. onCreateView binds the views and starts a loader
 * that queries the offer's retailer-location view sorted by retailer name. onLoadFinished hands
 * the cursor to RetailerAdapter and sizes the list. A row tap copies that row's values from its
 * ViewHolder into the fragment's arguments and enables the positive button. Either button
 * dismisses the dialog and forwards the matching DialogInterface button constant to the
 * two-argument onClick.
 */
package com.brabera.beepngo.offers;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.fragments.dialogs.BaseDialogFragment;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.utils.TimeoutCursorLoader;

import org.apache.commons.lang3.StringUtils;

public class RetailerPickerDialogFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    private RetailerAdapter adapter;
    /**
     * At most this many rows are shown at full height before the list becomes scrollable.
     */
    private final int maxVisibleItems = 4;
    /**
     * Pixel height of one row, read from a dimension resource in onActivityCreated; onLoadFinished
     * multiplies it to size the list.
     */
    private int itemHeight;

    @Bind(R.id.list_retailers) ListView mListView;

    public RetailerPickerDialogFragment() {
    }

    /**
     * Replaces the whole argument bundle, so call it once, before the dialog is shown; without it
     * getArguments() has nothing to read in onCreateView or onCreateLoader.
     */
    public void configure(long offerId, boolean isSingleUse) {
        Bundle args = new Bundle();
        args.putLong("L_OFFER_ID", offerId);
        args.putBoolean("B_SINGLE_USE", isSingleUse);

        setCancelable(true);
        setArguments(args);
    }

    @Override
    protected String getFlurryScreenName() {
        return "retailer_picker_dialog";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        itemHeight = getActivity().getResources().getDimensionPixelOffset(R.dimen.retailer_picker_dialog_list_view_item_height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_retailer_picker_dialog, container);

        ButterKnife.bind(this, v);

        // Single-use offers get a different prompt; otherwise the layout's own message text stays.
        if (getArguments().getBoolean("B_SINGLE_USE", false)) {
            TextView dialogMessage = (TextView)v.findViewById(R.id.dialog_message);
            dialogMessage.setText(R.string.text_select_retailer_single_use);
        }

        final TextView positiveButton = ButterKnife.findById(v, R.id.positive_button);
        // Stays disabled until a row is tapped, so the positive button cannot be pressed without a
        // retailer having been chosen.
        positiveButton.setEnabled(false);
        positiveButton.setOnClickListener(this);
        v.findViewById(R.id.negative_button).setOnClickListener(this);

        adapter = new RetailerAdapter(getActivity());
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's values come from the ViewHolder that bindView filled, so the click
                // handler needs no cursor access.
                RetailerAdapter.ViewHolder vh = (RetailerAdapter.ViewHolder)view.getTag();

                Bundle bundle = new Bundle();
                bundle.putLong("RESULT_L_RETAILER_ID", vh.retailerId);
                bundle.putString("RESULT_L_RETAILER_SERVER_ID", vh.retailerServerId);
                bundle.putString("RESULT_S_RETAILER_NAME", vh.retailerName);
                bundle.putString("RESULT_S_BARCODE_DATA", vh.barcodeData);
                bundle.putString("RESULT_S_BARCODE_TYPE", vh.barcodeType);

                // Results are merged into the fragment's arguments under fixed keys, so a second
                // tap overwrites the first choice instead of adding to it.
                getArguments().putAll(bundle);
                positiveButton.setEnabled(true);

                // notifyDataSetChanged rebinds the visible rows so bindView can move the selected
                // indicator to the new position.
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
            }
        });
        getDialog().setCanceledOnTouchOutside(false);

        // Loader id 0; initLoader reuses an existing loader when one with that id already exists
        // instead of starting a new query.
        getLoaderManager().initLoader(0,null,this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // When isStateReady() is false the click is ignored and the dialog stays open.
        if (isStateReady()) {
            dismiss();
            // The dialog is dismissed before forwarding; a view id that matches neither button
            // only dismisses.
            switch (v.getId()) {
                case R.id.negative_button:
                    onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
                    break;

                case R.id.positive_button:
                    onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                    break;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final Uri uri = ContentUris.withAppendedId(BeepNGoProviderContract.OfferRetailerLocationView.CONTENT_URI, getArguments().getLong("L_OFFER_ID"));

        // No projection, selection or arguments, so every row for the offer id is returned,
        // ordered by retailer_name.
        return new TimeoutCursorLoader(getActivity(), uri, null, null, null, "retailer_name");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // A null cursor or zero rows leaves the list height as the layout set it.
        if (data != null) {
            int count = adapter.getCount();
            if (count > 0) {
                // Beyond maxVisibleItems rows, show half of the next row so the list looks scrollable
                ViewGroup.LayoutParams layoutParams = mListView.getLayoutParams();
                if (count <= maxVisibleItems) {
                    // With itemHeight 48 and 3 rows, the height is 3 * 48 = 144.
                    layoutParams.height = count * itemHeight;
                } else {
                    // With itemHeight 48 and 6 rows, the height is 4 * 48 + 24 = 216; integer
                    // division rounds an odd height down, so 49 adds 24.
                    layoutParams.height = maxVisibleItems * itemHeight + itemHeight / 2;
                }
                mListView.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it no longer refers to data the loader is releasing.
        adapter.swapCursor(null);
    }

    public static class RetailerAdapter extends CursorAdapter {
        /**
         * Caches the row's child views together with the values the click handler puts into the
         * result bundle.
         */
        static class ViewHolder {
            ImageView radioButton;
            ImageView logoView;
            TextView nameView;

            long retailerId;
            String retailerServerId;
            String retailerName;
            String barcodeData;
            String barcodeType;
        }

        /**
         * -1 matches no cursor position, so no row shows as selected until setSelectedPosition is
         * called.
         */
        int selectedPosition = -1;

        public RetailerAdapter(Context context) {
            super(context,null,0);
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.layout_retailer_picker_dialog_list_view_item, parent, false);

            final ViewHolder vh = new ViewHolder();
            vh.radioButton = ButterKnife.findById(v, R.id.radio_button);
            vh.logoView = ButterKnife.findById(v, R.id.image_view);
            vh.nameView = ButterKnife.findById(v, R.id.text_view);

            // The row is set non-clickable so the tap reaches the ListView's item click listener
            // instead of being consumed by the row view.
            v.setClickable(false);
            v.setTag(vh);

            return v;
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            final ViewHolder vh = (ViewHolder)v.getTag();

            String imageUrl = CursorUtils.getStringColumn(cursor, "retailer_logo_url");
            // Falls back to image_url when retailer_logo_url is null, empty or whitespace.
            if (StringUtils.isBlank(imageUrl)) {
                imageUrl = CursorUtils.getStringColumn(cursor, "image_url");
            }
            ImageLoader.getInstance(context).loadWithListener(imageUrl, vh.logoView, 0);

            vh.retailerName = CursorUtils.getStringColumn(cursor, "retailer_name");
            vh.nameView.setText(vh.retailerName);

            vh.retailerId = CursorUtils.getLongColumn(cursor, "retailer_id");
            vh.retailerServerId = CursorUtils.getStringColumn(cursor, "retailer_server_id");
            vh.barcodeData = CursorUtils.getStringColumn(cursor, "retailer_location_offer_barcode_data");
            vh.barcodeType = CursorUtils.getStringColumn(cursor, "retailer_location_offer_barcode_type");

            // Rows are recycled, so every bind sets the selected state either way by comparing the
            // cursor position with selectedPosition.
            vh.radioButton.setSelected(selectedPosition == cursor.getPosition());
        }
    }
}
