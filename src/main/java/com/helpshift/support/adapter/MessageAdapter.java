/*
 * Renders conversation messages by mapping each AttachmentItem to a numeric view type, then to a
 * holder in MessageViewHolders. getItemViewType reads the item's type and subType.
 * onCreateViewHolder builds the matching holder with the long-click listener, adding the click
 * listener for type 3. onBindViewHolder dispatches on the holder's class to the matching static
 * bind. Items whose type pair is not recognised get view type 0, an empty placeholder view that is
 * never bound.
 */
package com.helpshift.support.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.helpshift.support.messages.AttachmentItem;

import java.util.List;

/**
 * Adapter for displaying a list of
 * conversation messages
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<AttachmentItem> messages;
    private final View.OnLongClickListener longClickListener;
    private final View.OnClickListener clickListener;

    public MessageAdapter(final List<AttachmentItem> messages, final View.OnLongClickListener longClickListener, final View.OnClickListener clickListener) {
        this.messages = messages;
        this.longClickListener = longClickListener;
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder itemHolder = null;
        // Codes 1 to 4 must match the values returned by getItemViewType; any other code,
        // including 0, falls to the default branch.
        switch (viewType) {
            case 1:
                itemHolder = MessageViewHolders.MobileTextHolder.create(parent, longClickListener);
                break;
            case 2:
                itemHolder = MessageViewHolders.AdminTextItemHolder.create(parent, longClickListener);
                break;
            case 3:
                itemHolder = MessageViewHolders.AdminAttachmentHolder.create(parent, longClickListener, clickListener);
                break;
            case 4:
                itemHolder = MessageViewHolders.AdminTextHolder.create(parent, longClickListener);
                break;
            default:
                // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract; the
                // bare View shows nothing, and onBindViewHolder skips it because it matches none
                // of the instanceof checks.
                itemHolder = new RecyclerView.ViewHolder(new View(parent.getContext())) { };
                break;
        }
        return itemHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final AttachmentItem item = messages.get(position);
        // Dispatch is by holder class rather than view type, so types 2 and 4 reach different bind
        // methods even though both holders inflate the same layout.
        if (holder instanceof MessageViewHolders.MobileTextHolder) {
            MessageViewHolders.MobileTextHolder.bind((MessageViewHolders.MobileTextHolder) holder, item);
        } else if (holder instanceof MessageViewHolders.AdminTextItemHolder) {
            MessageViewHolders.AdminTextItemHolder.bind((MessageViewHolders.AdminTextItemHolder) holder, item);
        } else if (holder instanceof MessageViewHolders.AdminAttachmentHolder) {
            MessageViewHolders.AdminAttachmentHolder.bind((MessageViewHolders.AdminAttachmentHolder) holder, item);
        } else if (holder instanceof MessageViewHolders.AdminTextHolder) {
            MessageViewHolders.AdminTextHolder.bind((MessageViewHolders.AdminTextHolder) holder, item);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(final int position) {
        final AttachmentItem item = messages.get(position);
        final String type = item.getType();
        final String subType = item.getSubType();

        // Both getType and getSubType must be non-null here, since equals is called on them.
        // Example: type "admin" with subType "rar" yields 3, and type "mobile" with subType "rar"
        // falls through to 0.
        if (type.equals("mobile") && subType.equals("txt")) {
            return 1;
        } else if (type.equals("admin") && subType.equals("txt")) {
            return 2;
        } else if (type.equals("admin") && subType.equals("rar")) {
            return 3;
        } else if (type.equals("admin") && subType.equals("admin_attachment_image")) {
            return 4;
        }

        return 0;
    }
}
