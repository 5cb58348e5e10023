/*
 * Binds the holder's single recyclerView field to the offers_recycler_view found in the layout
 * passed as source, fails if that view is missing or is not a RecyclerView, and clears the field
 * again on unbind.
 */
package com.brabera.beepngo.cards;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

// Generated code from Butter Knife. Do not modify!
public class CardOffersFragment$OffersViewHolder$$ViewBinder<T extends CardOffersFragment.OffersViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.offers_recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.offers_recycler_view, "field 'recyclerView'");
  }

  @Override public void unbind(T target) {
    target.recyclerView = null;
  }
}
