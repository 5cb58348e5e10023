/*
 * Shows a list of FAQ titles in a RecyclerView, one plain text row per Faq. onCreateViewHolder
 * delegates to createItemHolder, which inflates the row and attaches the shared click listener
 * once. onBindViewHolder delegates to bindItem, which sets the title and stores the FAQ id as the
 * view's tag, so the one listener can tell rows apart.
 */
package com.helpshift.support.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.support.Faq;

import java.util.List;

public class FaqAdapter extends RecyclerView.Adapter {
    private List<Faq> faqs;
    private View.OnClickListener clickListener;

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because createItemHolder is the only factory and always returns a
        // FaqHolder, whatever the view type.
        bindItem((FaqHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createItemHolder(parent, viewType);
    }

    public FaqAdapter(final List<Faq> faqs, final View.OnClickListener clickListener) {
        this.faqs = faqs;
        this.clickListener = clickListener;
    }

    public FaqHolder createItemHolder(final ViewGroup parent, final int viewType) {
        final TextView view = (TextView)LayoutInflater.from(parent.getContext()).inflate(R.layout.hs_simple_recycler_view_item, parent, false);
        view.setOnClickListener(clickListener);

        return new FaqHolder(view);
    }

    public void bindItem(final FaqHolder holder, final int position) {
        final Faq faq = faqs.get(position);

        holder.textView.setText(faq.getTitle());
        // The tag is reset on every bind, so a recycled row never keeps the previous FAQ's id.
        holder.textView.setTag(faq.getId());
    }

    @Override
    public int getItemCount() {
        return faqs.size();
    }

    protected static class FaqHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public FaqHolder(final TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }
}
