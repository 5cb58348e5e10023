/*
 * Groups the four message view holders used by MessageAdapter. Each has a static create that
 * inflates its layout and wires listeners, and a static bind that copies an AttachmentItem's id
 * into the view's tag and its body into the text. Create attaches listeners once per holder while
 * bind runs on every reuse, so only tag and text change as rows recycle. The long-click listener
 * sits on each root view; AdminAttachmentHolder also routes a click listener to its review button.
 */
package com.helpshift.support.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.support.messages.AttachmentItem;

public class MessageViewHolders {
    /**
     * Created for view type 4; its layout and binding match AdminTextItemHolder.
     */
    public static class AdminTextHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public AdminTextHolder(final TextView textView) {
            super(textView);
            this.textView = textView;
        }

        public static AdminTextHolder create(final ViewGroup parent, final View.OnLongClickListener longClickListener) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // The cast requires hs__admin_txt to have a TextView as its root, otherwise it throws
            // ClassCastException.
            final TextView view = (TextView) inflater.inflate(R.layout.hs__admin_txt, parent, false);
            view.setOnLongClickListener(longClickListener);

            return new AdminTextHolder(view);
        }

        public static void bind(final AdminTextHolder holder, final AttachmentItem item) {
            // The message id goes in the tag so the shared long-click listener can tell which
            // message was pressed.
            holder.textView.setTag(item.getId());
            holder.textView.setText(item.getBody());
        }
    }

    public static class AdminAttachmentHolder extends RecyclerView.ViewHolder {
        private TextView messageBody;
        private ProgressBar progressBar;
        private ImageButton reviewButton;

        /**
         * Child views are looked up once here rather than in bind, so rebinding a recycled row
         * skips the findViewById searches. Each id must exist in hs__admin_rar, or the
         * setOnClickListener call below fails on null.
         */
        public AdminAttachmentHolder(final LinearLayout linearLayout, final View.OnClickListener clickListener) {
            super(linearLayout);
            this.messageBody = (TextView) linearLayout.findViewById(R.id.message_body);
            this.progressBar = (ProgressBar) linearLayout.findViewById(R.id.progress_bar);
            this.reviewButton = (ImageButton) linearLayout.findViewById(R.id.review_button);
            this.reviewButton.setOnClickListener(clickListener);
        }

        public static AdminAttachmentHolder create(final ViewGroup parent, final View.OnLongClickListener longClickListener, final View.OnClickListener clickListener) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.hs__admin_rar, parent, false);
            // Long presses anywhere on the row go to the long-click listener, while taps on the
            // review button go to the click listener set in the constructor.
            view.setOnLongClickListener(longClickListener);

            return new AdminAttachmentHolder(view, clickListener);
        }

        /**
         * Only the body and its tag change; the progress bar and review button keep whatever state
         * the row already had.
         */
        public static void bind(final AdminAttachmentHolder holder, final AttachmentItem item) {
            holder.messageBody.setTag(item.getId());
            holder.messageBody.setText(item.getBody());
        }
    }

    /**
     * Created for view type 2, admin text messages.
     */
    public static class AdminTextItemHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public AdminTextItemHolder(final TextView textView) {
            super(textView);
            this.textView = textView;
        }

        public static AdminTextItemHolder create(final ViewGroup parent, final View.OnLongClickListener longClickListener) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            final TextView view = (TextView) inflater.inflate(R.layout.hs__admin_txt, parent, false);
            view.setOnLongClickListener(longClickListener);

            return new AdminTextItemHolder(view);
        }

        public static void bind(final AdminTextItemHolder holder, final AttachmentItem item) {
            holder.textView.setTag(item.getId());
            holder.textView.setText(item.getBody());
        }
    }

    public static class MobileTextHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public MobileTextHolder(final TextView textView) {
            super(textView);
            this.textView = textView;
        }

        public static MobileTextHolder create(final ViewGroup parent, final View.OnLongClickListener longClickListener) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Mobile messages use their own layout, hs__mobile_txt, unlike the two admin text
            // holders.
            final TextView view = (TextView) inflater.inflate(R.layout.hs__mobile_txt, parent, false);
            view.setOnLongClickListener(longClickListener);

            return new MobileTextHolder(view);
        }

        public static void bind(final MobileTextHolder holder, final AttachmentItem item) {
            holder.textView.setTag(item.getId());
            holder.textView.setText(item.getBody());
        }
    }
}
