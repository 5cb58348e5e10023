/*
 * Shows form fields as single-line rows, each a TextView from hs__simple_list_item_1 with a shared
 * click listener. bindItem takes each row's title from a string resource when the field has one,
 * and from its plain title otherwise. It tags the row with its list position rather than an id.
 */
package com.helpshift.support.adapter;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.support.fields.FormField;

import java.util.List;

public class SimpleListAdapter extends RecyclerView.Adapter {
    private List<FormField> items;
    private View.OnClickListener clickListener;

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindItem((ItemHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createItemHolder(parent, viewType);
    }

    public SimpleListAdapter(final List<FormField> items, final View.OnClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    public ItemHolder createItemHolder(final ViewGroup parent, final int viewType) {
        final TextView view = (TextView)LayoutInflater.from(parent.getContext()).inflate(R.layout.hs__simple_list_item_1, parent, false);
        view.setOnClickListener(clickListener);

        return new ItemHolder(view);
    }

    public void bindItem(final ItemHolder holder, final int position) {
        final FormField item = items.get(position);

        String title;

        final int titleId = item.getTitleResId();
        // A resource id of 0 means none was given, so the plain title is used; any nonzero id must
        // exist, or getString throws Resources.NotFoundException.
        if (titleId != 0) {
            final Resources resources = holder.textView.getResources();
            title = resources.getString(titleId);
        } else {
            title = item.getTitle();
        }

        holder.textView.setText(title);
        // The tag is the adapter position, so the click listener can index back into the same
        // list; it stays correct only while the list order matches what was bound.
        holder.textView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    protected static class ItemHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public ItemHolder(final TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }
}
