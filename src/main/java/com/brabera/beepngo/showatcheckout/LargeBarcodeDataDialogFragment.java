/*
 * Shows a barcode's data string in an alert dialog with a custom layout; the text is passed
 * through fragment arguments instead of a field.
 */
package com.brabera.beepngo.showatcheckout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class LargeBarcodeDataDialogFragment extends DialogFragment {

    private static final String ARG_BARCODE_DATA = "ARG_BARCODE_DATA";

    /**
     * Factory that stores the data in the arguments bundle, so onCreateDialog can read it again
     * when the system recreates the fragment.
     */
    public static LargeBarcodeDataDialogFragment newInstance(String barcodeData) {
        LargeBarcodeDataDialogFragment fragment = new LargeBarcodeDataDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARG_BARCODE_DATA, barcodeData);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_large_barcode_data, null);
        TextView barcodeData = ButterKnife.findById(dialogView, R.id.dialog_message);
        barcodeData.setText(getArguments().getString(ARG_BARCODE_DATA));
        builder.setView(dialogView);
        return builder.create();
    }
}
