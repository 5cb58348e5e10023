/*
 * Binds the views of the more-options panel into a MoreOptionsViewHolder: the panel root, the
 * expiry and label containers, and the expiry, note and label edit texts, each of which must exist
 * under the source view. The expiry edit text also gets a debounced click listener that forwards
 * to editTextExpiryDateClicked, and unbind resets all six fields to null.
 */
package com.brabera.beepngo.cards;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;

public class EditCardDetailsFragment$MoreOptionsViewHolder$$ViewBinder<T extends EditCardDetailsFragment.MoreOptionsViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // rootView is looked up by its own id under source, so source may be the panel root itself or
    // a view that contains it.
    view = finder.findRequiredView(source, R.id.layout_more_options, "field 'rootView'");
    target.rootView = view;
    view = finder.findRequiredView(source, R.id.layout_expiry, "field 'expiryLayout'");
    target.expiryLayout = view;
    view = finder.findRequiredView(source, R.id.layout_label, "field 'labelLayout'");
    target.labelLayout = view;
    view = finder.findRequiredView(source, R.id.edit_text_expiry_date, "field 'expiryDateEditText' and method 'editTextExpiryDateClicked'");
    target.expiryDateEditText = finder.castView(view, R.id.edit_text_expiry_date, "field 'expiryDateEditText'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.editTextExpiryDateClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.edit_note, "field 'notesEditText'");
    target.notesEditText = finder.castView(view, R.id.edit_note, "field 'notesEditText'");
    view = finder.findRequiredView(source, R.id.edit_label, "field 'cardLabelEditText'");
    target.cardLabelEditText = finder.castView(view, R.id.edit_label, "field 'cardLabelEditText'");
  }

  @Override public void unbind(T target) {
    target.rootView = null;
    target.expiryLayout = null;
    target.labelLayout = null;
    target.expiryDateEditText = null;
    target.notesEditText = null;
    target.cardLabelEditText = null;
  }
}
