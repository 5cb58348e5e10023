/*
 * Binds the three views of the gift card balance dialog into its fields and clears them again.
 * bind looks up each required view by id in the source and casts it into the matching field;
 * unbind sets those fields back to null.
 */
package com.brabera.beepngo.cards;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class EditGiftCardBalanceDialogFragment$$ViewBinder<T extends EditGiftCardBalanceDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is missing from the dialog layout, and the quoted field
    // name goes into that error message.
    view = finder.findRequiredView(source, R.id.card_name, "field 'mCardNameTextView'");
    target.mCardNameTextView = finder.castView(view, R.id.card_name, "field 'mCardNameTextView'");
    view = finder.findRequiredView(source, R.id.balance_value, "field 'mCardBalanceTextView'");
    target.mCardBalanceTextView = finder.castView(view, R.id.balance_value, "field 'mCardBalanceTextView'");
    view = finder.findRequiredView(source, R.id.new_balance_edit, "field 'mNewBalanceEditText'");
    target.mNewBalanceEditText = finder.castView(view, R.id.new_balance_edit, "field 'mNewBalanceEditText'");
  }

  @Override
  public void unbind(T target) {
    // After unbind the fields are null, so code running later must not assume the views are still
    // bound.
    target.mCardNameTextView = null;
    target.mCardBalanceTextView = null;
    target.mNewBalanceEditText = null;
  }
}
