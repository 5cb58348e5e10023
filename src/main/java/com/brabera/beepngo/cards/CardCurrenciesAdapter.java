/*
 * Supplies the rows of the currency list. The adapter is filled once, at construction, with the
 * list the currency helper returns, and each row shows the item's label and its currency symbol.
 * Rows are recycled through a ViewHolder stored in the view's tag, and preferred currencies get
 * green text in both fields.
 */
package com.brabera.beepngo.cards;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brabera.beepngo.R;
import com.brabera.beepngo.utils.CurrencyHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardCurrenciesAdapter extends ArrayAdapter<CurrencyHelper.CurrencyItem> {

    private static final Logger LOG = LoggerFactory.getLogger(CardCurrenciesAdapter.class);

    public CardCurrenciesAdapter(final Context context) {
        // The layout resource id is 0 because getView below inflates its own row layout, so
        // ArrayAdapter's default row creation is never used.
        super(context, 0, CurrencyHelper.getInstance(context).getCurrencies());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder vh;
        CurrencyHelper.CurrencyItem item = getItem(position);
        // Only a newly inflated row gets a new holder; recycled rows reuse the holder from their
        // tag, so every row this adapter returns must carry a ViewHolder tag.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.layout_currency_list_item, null);
            vh = new ViewHolder(view);
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }
        vh.currName.setText(item.label);
        vh.currSymbol.setText(item.currency.getSymbol());
        Resources res = getContext().getResources();
        // Both colors are set on every bind, so a recycled row that last showed a preferred
        // currency does not stay green for a non-preferred one.
        vh.currName.setTextColor(res.getColor(item.preferred ? R.color.currency_green : R.color.black));
        vh.currSymbol.setTextColor(res.getColor(item.preferred ? R.color.currency_green : R.color.blue_text_color));
        return view;
    }

    static class ViewHolder {
        @Bind(R.id.currency_name) TextView currName;
        @Bind(R.id.currency_symbol) TextView currSymbol;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

}
