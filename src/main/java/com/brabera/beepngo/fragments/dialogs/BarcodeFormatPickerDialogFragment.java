/*
 * Dialog that lets the user pick the barcode format for a digit string. The list comes from
 * BarcodeTypes.detectAllFormats, and each row shows a rendered preview, a name and a radio marker
 * for selectedPosition. Done puts the chosen format into the fragment's own arguments under
 * RESULT_BARCODE_FORMAT and reports BUTTON_POSITIVE through BaseDialogFragment.onClick. The
 * no-barcode button removes that key and reports BUTTON_NEGATIVE. Callers pass the arguments they
 * receive to getResultFormat.
 */
package com.brabera.beepngo.fragments.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.brabera.beepngo.R;
import com.brabera.beepngo.utils.BarcodeTypes;
import com.brabera.beepngo.utils.flurry.FlurryHelper;
import com.brabera.beepngo.widgets.BarcodeView;

import org.apache.commons.lang3.StringUtils;

public class BarcodeFormatPickerDialogFragment extends BaseDialogFragment {

    private static final String EXTRA_BARCODE_DIGITS = "extra_barcode_digits";
    private static final String EXTRA_BARCODE_FORMAT = "extra_barcode_format";

    /**
     * The result is written into the fragment's arguments, which BaseDialogFragment hands to the
     * result listener.
     */
    private static final String RESULT_BARCODE_FORMAT = "result_barcode_format";

    private String barcodeDigits;
    private BarcodeFormat barcodeFormat;

    @Bind(R.id.list)
    ListView listView;

    @Bind(R.id.positive_button)
    TextView positiveButton;

    private BarcodeFormatAdapter adapter;
    /**
     * -1 means nothing is chosen; Holder.bindItem compares each row's position with this to mark
     * its radio.
     */
    private int selectedPosition = -1;

    public static BarcodeFormatPickerDialogFragment newInstance(String barcodeDigits, BarcodeFormat barcodeFormat) {
        BarcodeFormatPickerDialogFragment fragment = new BarcodeFormatPickerDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(EXTRA_BARCODE_DIGITS, barcodeDigits);
        arguments.putSerializable(EXTRA_BARCODE_FORMAT, barcodeFormat);
        fragment.setArguments(arguments);
        fragment.setCancelable(true);
        return fragment;
    }

    @Override
    protected String getFlurryScreenName() {
        return "symbology_picker_dialog";
    }

    /**
     * Null when arguments are null or the key is absent, as after the no-barcode button.
     */
    public static BarcodeFormat getResultFormat(Bundle arguments) {
        return arguments != null ? (BarcodeFormat) arguments.getSerializable(RESULT_BARCODE_FORMAT) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on the arguments bundle that newInstance sets.
        barcodeDigits = getArguments().getString(EXTRA_BARCODE_DIGITS);
        barcodeFormat = (BarcodeFormat) getArguments().getSerializable(EXTRA_BARCODE_FORMAT);

        final View view = inflater.inflate(R.layout.layout_barcode_format_picker_dialog, container);
        ButterKnife.bind(this, view);
        adapter = new BarcodeFormatAdapter(getActivity(), barcodeDigits);
        listView.setAdapter(adapter);
        int count = adapter.getCount();
        // The list's layout height is treated as room for four rows and is shrunk for fewer.
        // Example: height 400 with 3 formats gives 3 * (400 / 4) = 300. With 0 formats the height
        // becomes 0.
        if (count < 4) {
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = count * (params.height / 4);
            listView.setLayoutParams(params);
        }

        // getPosition gives -1 when the format is null or not among the detected ones, leaving
        // Done disabled until a row is tapped.
        selectedPosition = adapter.getPosition(barcodeFormat);
        positiveButton.setEnabled(selectedPosition >= 0);
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    @OnItemClick(R.id.list)
    public void onItemClick(AdapterView<ArrayAdapter<BarcodeFormat>> parent, final View view, int position, long id) {
        selectedPosition = position;
        // Rebinds the visible rows so each radio marker reflects the new selectedPosition.
        parent.getAdapter().notifyDataSetChanged();
        positiveButton.setEnabled(true);
    }

    @OnClick(R.id.negative_button)
    void onClickNoBarcode(View view) {
        // Ignores the tap once the fragment has stopped or saved its state, when dismissing would
        // not be allowed.
        if (isStateReady()) {
            getArguments().remove(RESULT_BARCODE_FORMAT);
            FlurryHelper.getInstance(getActivity()).logAction("no_symbology_selected");
            // Reports the click before dismissing, so the listener gets onDialogResult and then
            // onDialogDismiss through onDismiss.
            onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
            dismiss();
        }
    }

    @OnClick(R.id.positive_button)
    void onClickDone(View view) {
        if (isStateReady()) {
            // selectedPosition is valid here because Done is only enabled after a selection
            // exists.
            getArguments().putSerializable(RESULT_BARCODE_FORMAT, (BarcodeFormat) adapter.getItem(selectedPosition));
            FlurryHelper.getInstance(getActivity()).logAction("symbology_selected");
            onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
            dismiss();
        }
    }

    /**
     * Row holder whose position and format are fixed when the row view is first created. This
     * holds only because each position has its own view type.
     */
    class Holder {
        @Bind(R.id.radio_button)
        View radioButton;

        @Bind(R.id.barcode_image_view)
        BarcodeView barcodeImageView;

        @Bind(R.id.barcode_text_view)
        TextView barcodeTextView;

        private final int position;
        private final BarcodeFormat format;

        Holder(int position, BarcodeFormat format) {
            this.position = position;
            this.format = format;
        }

        /**
         * Renders the preview, sets the label and marks the radio for this row; an encoding
         * failure only prints the stack trace.
         */
        void bindItem() {
            try {
                barcodeImageView.encode(barcodeDigits, format);
            } catch (WriterException e) {
                e.printStackTrace();
            }
            // Falls back to the enum constant name when BarcodeTypes has no non-blank display name
            // for the format.
            barcodeTextView.setText(StringUtils.defaultIfBlank(BarcodeTypes.displayNameFor(format), format.name()));
            radioButton.setSelected(selectedPosition == position);
        }
    }

    private class BarcodeFormatAdapter extends ArrayAdapter<BarcodeFormat> {

        public BarcodeFormatAdapter(final Context context, final String barcodeDigits) {
            super(context, 0, BarcodeTypes.detectAllFormats(barcodeDigits));
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            FragmentActivity activity = getActivity();
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(
                        R.layout.layout_barcode_format_picker_list_view_item, parent, false);
                // A holder is only created and bound for a freshly inflated row; recycled rows
                // reuse the holder in their tag.
                Holder holder = new Holder(position, getItem(position));
                ButterKnife.bind(holder, convertView);
                convertView.setTag(holder);
            }
            final Holder holder = (Holder) convertView.getTag();
            holder.bindItem();
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // As many view types as items, one per position.
            return super.getCount();
        }

        // One view type per position, so a recycled view always belongs to the same item
        @Override
        public int getItemViewType(final int position) {
            return position;
        }
    }
}
