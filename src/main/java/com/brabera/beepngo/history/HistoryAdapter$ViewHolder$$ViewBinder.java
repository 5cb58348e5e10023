/*
 * Fills the view fields of HistoryAdapter.ViewHolder from an inflated history list item, and
 * clears them again. bind looks up each id in the source view through the Finder and casts the
 * image and text views to their field types. unbind nulls the same eight fields so the holder
 * keeps no view references.
 */
package com.brabera.beepngo.history;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class HistoryAdapter$ViewHolder$$ViewBinder<T extends HistoryAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup uses findRequiredView, so a layout missing any of the eight ids stops binding
   * with an error that names the field from the description string, rather than leaving that field
   * null.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image_history_item, "field 'historyItemImageView'");
    target.historyItemImageView = finder.castView(view, R.id.image_history_item, "field 'historyItemImageView'");
    view = finder.findRequiredView(source, R.id.text_history_name, "field 'historyTextView'");
    target.historyTextView = finder.castView(view, R.id.text_history_name, "field 'historyTextView'");
    view = finder.findRequiredView(source, R.id.text_history_store_name, "field 'textviewStoreName'");
    target.textviewStoreName = finder.castView(view, R.id.text_history_store_name, "field 'textviewStoreName'");
    view = finder.findRequiredView(source, R.id.text_history_action, "field 'textviewHistoryAction'");
    target.textviewHistoryAction = finder.castView(view, R.id.text_history_action, "field 'textviewHistoryAction'");
    view = finder.findRequiredView(source, R.id.image_action_item, "field 'actionView'");
    target.actionView = finder.castView(view, R.id.image_action_item, "field 'actionView'");
    // historyView and the two vertical lines are declared as plain View, so they are assigned
    // without castView.
    view = finder.findRequiredView(source, R.id.history_item, "field 'historyView'");
    target.historyView = view;
    view = finder.findRequiredView(source, R.id.vertical_line_top, "field 'verticalLineTop'");
    target.verticalLineTop = view;
    view = finder.findRequiredView(source, R.id.vertical_line_bottom, "field 'verticalLineBottom'");
    target.verticalLineBottom = view;
  }

  /**
   * Must mirror bind: every field that bind sets is nulled here.
   */
  @Override public void unbind(T target) {
    target.historyItemImageView = null;
    target.historyTextView = null;
    target.textviewStoreName = null;
    target.textviewHistoryAction = null;
    target.actionView = null;
    target.historyView = null;
    target.verticalLineTop = null;
    target.verticalLineBottom = null;
  }
}
