/*
 * Fills a currency row's holder fields from its views: bind looks up the name and symbol views by
 * id in the source and casts them into the holder, and unbind sets both fields back to null.
 */
package com.brabera.beepngo.cards;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class CardCurrenciesAdapter$ViewHolder$$ViewBinder<T extends CardCurrenciesAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    // findRequiredView fails, naming the quoted field, when the row layout lacks the id.
    target.currName = finder.castView(finder.findRequiredView(source, R.id.currency_name, "field 'currName'"), R.id.currency_name, "field 'currName'");
    target.currSymbol = finder.castView(finder.findRequiredView(source, R.id.currency_symbol, "field 'currSymbol'"), R.id.currency_symbol, "field 'currSymbol'");
  }

  @Override public void unbind(T target) {
    target.currName = null;
    target.currSymbol = null;
  }
}
