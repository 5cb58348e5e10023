/*
 * Copies views from an inflated fragment layout into CardListFragment's fields and clears them
 * again. bind looks up each of seven views by id, casting the two list views to RecyclerView, and
 * sends a click on the offer header to onClickOfferHeader. unbind sets every one of those fields
 * back to null.
 */
package com.brabera.beepngo.cards;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;

public class CardListFragment$$ViewBinder<T extends CardListFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when the id is absent, so every one
    // of these ids must exist in the layout.
    view = finder.findRequiredView(source, R.id.collapse_header, "field 'mCollapseHeader'");
    target.mCollapseHeader = view;
    view = finder.findRequiredView(source, R.id.offer_header, "field 'mOfferHeader' and method 'onClickOfferHeader'");
    target.mOfferHeader = view;
    // The debouncing listener ignores repeated clicks that arrive in quick succession, so a fast
    // double tap calls onClickOfferHeader once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickOfferHeader(clicked);
      }
    });
    view = finder.findRequiredView(source, R.id.offer_header_divider, "field 'mOfferHeaderDivider'");
    target.mOfferHeaderDivider = view;
    view = finder.findRequiredView(source, R.id.cards_recycler_view, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.cards_recycler_view, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.empty_card_list, "field 'mEmptyCardListView'");
    target.mEmptyCardListView = view;
    view = finder.findRequiredView(source, R.id.progress_panel, "field 'mProgressPanel'");
    target.mProgressPanel = view;
    view = finder.findRequiredView(source, R.id.nearby_cards_stores_list, "field 'mNearestCardsRetailersList'");
    target.mNearestCardsRetailersList = finder.castView(view, R.id.nearby_cards_stores_list, "field 'mNearestCardsRetailersList'");
  }

  @Override
  public void unbind(T target) {
    // Once these fields are cleared, the fragment no longer holds its views, and any later code
    // that reads them sees null.
    target.mCollapseHeader = null;
    target.mOfferHeader = null;
    target.mOfferHeaderDivider = null;
    target.mRecyclerView = null;
    target.mEmptyCardListView = null;
    target.mProgressPanel = null;
    target.mNearestCardsRetailersList = null;
  }
}
