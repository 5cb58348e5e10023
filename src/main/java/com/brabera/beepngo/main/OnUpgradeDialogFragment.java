/*
 * Shows an HTML-formatted upgrade message with one positive button. A tap on that button reports
 * BUTTON_POSITIVE through the base class's onClick(DialogInterface, int) and then dismisses the
 * dialog, but only while isStateReady holds.
 */
package com.brabera.beepngo.main;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.fragments.dialogs.BaseDialogFragment;

public class OnUpgradeDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_upgrade_to_4_0_dialog, container);

        ((TextView)view.findViewById(R.id.upgrade_dialog_1)).
                setText(Html.fromHtml(inflater.getContext().getString(R.string.upgrade_to_40_dialog_1)));
        view.findViewById(R.id.positive_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // While isStateReady is false, clicks are ignored and the dialog stays open.
        if (isStateReady()) {
            switch(v.getId()) {
                case R.id.positive_button:
                    onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                    break;
                default:
                    break;
            }
            // Every click handled here dismisses the dialog, whatever the view id.
            dismiss();
        }
    }
}
