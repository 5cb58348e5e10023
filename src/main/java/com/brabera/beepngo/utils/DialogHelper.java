/*
 * Static shortcuts that build, configure and show the app's dialog fragments through a given
 * FragmentManager, each under its own fixed tag.
 */
package com.brabera.beepngo.utils;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.brabera.beepngo.R;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.fragments.dialogs.RoundedProgressDialogFragment;
import com.brabera.beepngo.fragments.dialogs.RoundedSuccessFragment;

public class DialogHelper {

  public static void showErrorDialog(FragmentManager fragmentManager, int messageId) {
    BasicDialog errorMessageDialog = new BasicDialog();

    // The title is always the beam error string; only the message varies.
    errorMessageDialog.setContent(R.string.error_beam_error, messageId);
    errorMessageDialog.setButtonType(BasicDialog.DialogButtonType.YES_NO);
    // Non-cancelable, so back presses and outside taps do not dismiss it.
    errorMessageDialog.setCancelable(false);
    errorMessageDialog.show(fragmentManager, "contact_support_dialog");
  }

  public static void showAddCardSuccessDialog(FragmentManager fragmentManager, String merchantName, int messageFmtId,
      String ... strings) {
    RoundedSuccessFragment dialog = new RoundedSuccessFragment();
    dialog.configure(merchantName, R.layout.layout_dialog_add_card_success, messageFmtId, true, 0, strings);
    dialog.show(fragmentManager, "add_card_success_dialog");
  }

  /**
   * The fragment is returned so the caller can dismiss it once the work ends.
   */
  public static DialogFragment showProgressDialog(FragmentManager fragmentManager, int messageId) {
    RoundedProgressDialogFragment fragment = new RoundedProgressDialogFragment();
    fragment.configure(messageId, true);
    fragment.show(fragmentManager, "progress_dialog");
    return fragment;
  }

  public static void showSaveToCardFailedDialog(FragmentManager fragmentManager, String ... messageDetail) {
    BasicDialog dialog = new BasicDialog();
    // The title id is 0, and the message comes from the param_fmt string filled with
    // messageDetail.
    dialog.setContent(0, R.string.param_fmt, messageDetail);
    dialog.setCancelable(false);
    dialog.show(fragmentManager, "save_to_card_failed_dialog");
  }
}
