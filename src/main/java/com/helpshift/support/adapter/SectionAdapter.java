/*
 * Shows a list of section titles in a RecyclerView, one plain text row per Section.
 * createItemHolder inflates each row and attaches the shared click listener once. bindSection sets
 * the title and stores the section id as the tag, which is what lets the single listener tell rows
 * apart.
 */
package com.helpshift.support.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.support.Section;

import java.util.List;

public class SectionAdapter extends RecyclerView.Adapter {
    private List<Section> sections;
    private View.OnClickListener clickListener;

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because createItemHolder always returns a SectionHolder, whatever the
        // view type.
        bindSection((SectionHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createItemHolder(parent, viewType);
    }

    public SectionAdapter(final List<Section> sections, final View.OnClickListener clickListener) {
        this.sections = sections;
        this.clickListener = clickListener;
    }

    public SectionHolder createItemHolder(final ViewGroup parent, final int viewType) {
        final TextView view = (TextView)LayoutInflater.from(parent.getContext()).inflate(R.layout.hs_simple_recycler_view_item, parent, false);
        view.setOnClickListener(clickListener);

        return new SectionHolder(view);
    }

    public void bindSection(final SectionHolder holder, final int position) {
        final Section section = sections.get(position);

        holder.textView.setText(section.getTitle());
        // Reset on each bind, so a recycled row carries the id of the section it now shows.
        holder.textView.setTag(section.getId());
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    protected static class SectionHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public SectionHolder(final TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }
}
