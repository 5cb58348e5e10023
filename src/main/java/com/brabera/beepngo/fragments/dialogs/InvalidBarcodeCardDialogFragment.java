package com.brabera.beepngo.fragments.dialogs;

import com.brabera.beepngo.R;

/**
 * Tells the user that the card's barcode could not be beamed, so its number or type may be wrong.
 */
public class InvalidBarcodeCardDialogFragment extends BasicDialog {

    public InvalidBarcodeCardDialogFragment() {
        setTitleAndMessage(R.string.invalid_barcode_card_title, R.string.invalid_barcode_card_message);
        setButtonType(DialogButtonType.OK);
    }

    @Override
    protected String getFlurryScreenName() {
        return "invalid_barcode_card_dialog";
    }
}
