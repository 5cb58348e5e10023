/*
 * Keeps a LinearLayout's child rows in step with a cursor of recently browsed items. It reuses
 * existing children by position, inflates missing ones and removes any surplus. Tapping a row sets
 * its browse_timestamp to the current time on a background thread and hands the positioned cursor
 * to the subclass. Tapping a row's remove button sets that timestamp to 0, pauses the
 * PausableCursorLoader and animates the row out while the rows below slide up. The pause token is
 * released when the animation ends or is cancelled. The removing flag lasts until the next
 * rebuild, where it fades in the last row.
 */
package com.brabera.beepngo.offers;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brabera.beepngo.R;
import com.brabera.beepngo.utils.PausableCursorLoader;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecentBrowseAdapter {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(BaseRecentBrowseAdapter.class);

    /**
     * Replaced on every changeCursor call. The remove listener calls pause on it, so changeCursor
     * must have run before any remove tap.
     */
    private PausableCursorLoader callbacks;
    private final int layoutResId;
    private LinearLayout container;
    /**
     * Cursor row i is shown by container child i; holders store that index in position.
     */
    private Cursor cursor;
    /**
     * Set by a remove tap and cleared at the end of the next rebuild. Meanwhile it blocks further
     * remove taps and marks the rebuild as following a removal.
     */
    private boolean removing = false;
    /**
     * One listener shared by all rows. It finds the row's cursor position through the holder tag
     * set in updateChildViews.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final ViewHolder holder = (ViewHolder)view.getTag();
            // If the cursor no longer has the stored position, or the view has no holder, the tap
            // is ignored.
            if (holder != null && cursor != null && cursor.moveToPosition(holder.position)) {
                final Context context = view.getContext();
                final ContentValues values = new ContentValues();
                values.put("browse_timestamp", System.currentTimeMillis());
                Runnable updateTask = new Runnable() {
                    @Override
                    public void run() {
                        context.getContentResolver().update(getContentUri(), values, "_id=?", new String[]{Long.toString(holder.id)});
                    }
                };

                // The update runs on the shared AsyncTask pool. onItemClicked below runs at once,
                // without waiting for the update.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(updateTask);
                onItemClicked(view, cursor, holder);
            }
        }
    };

    public BaseRecentBrowseAdapter(LinearLayout container, int layoutResId) {
        this.layoutResId = layoutResId;
        this.container = container;
    }

    /**
     * The callbacks are stored even when the cursor is unchanged, so the remove listener pauses
     * the latest loader. Passing the same cursor again skips the rebuild.
     */
    public void changeCursor(Cursor cursor, PausableCursorLoader callbacks) {
        this.callbacks = callbacks;

        if (cursor == this.cursor) {
            return;
        }

        this.cursor = cursor;

        updateChildViews();
    }

    private void updateChildViews() {
        int count = 0;
        int idIndex = -1;

        // With a null cursor, count stays 0, so no row is bound and the loop below removes every
        // existing child.
        if (cursor != null) {
            count = cursor.getCount();
            // Throws if the cursor has no _id column.
            idIndex = cursor.getColumnIndexOrThrow("_id");
        }

        final int existing = container.getChildCount();

        View view;
        ViewHolder holder;
        final LayoutInflater inflater = LayoutInflater.from(container.getContext());

        for (int position = 0; position < count; ++position) {
            if (!cursor.moveToPosition(position)) {
                continue;
            }

            // Children already present are rebound in place. Only positions beyond them get a
            // newly inflated row, wired with both click listeners.
            if (position < existing) {
                view = container.getChildAt(position);
                holder = (ViewHolder) view.getTag();
            } else {
                // Inflating with a null root drops the item root's layout attributes, so addView
                // gives the row the container's default params.
                view = inflater.inflate(layoutResId, null);
                holder = new ViewHolder(view);
                holder.mRemoveButton.setOnClickListener(new RemoveClickListener(view));
                view.setTag(holder);
                view.setOnClickListener(itemClickListener);
                container.addView(view);
            }

            holder.id = cursor.getLong(idIndex);
            holder.position = position;

            // Clears the offsets left by a remove animation, because the same child views are
            // reused for the new cursor rows.
            view.setTranslationX(0);
            view.setTranslationY(0);

            // Fade in the item that moves up into the last slot after a removal
            if (position == count - 1 && removing && count >= existing) {
                view.setAlpha(0);
                view.animate()
                        .alpha(1.0f)
                        .setDuration(250)
                        .setInterpolator(new AccelerateInterpolator());
            } else {
                view.setAlpha(1.0f);
            }

            bindItemView(view, cursor, holder);
        }

        // Removes from the end, so the indices of the remaining children do not shift while
        // looping.
        for (int position = existing - 1; position >= count; --position) {
            container.removeViewAt(position);
        }

        container.requestLayout();

        // Cleared here, so later rebuilds do not fade rows and remove taps work again.
        removing = false;
    }

    /**
     * The URI that both the click update and the remove update target, matching rows by _id.
     */
    protected abstract Uri getContentUri();

    /**
     * Called for each cursor row, with the cursor already moved to that row and holder.id and
     * holder.position already set.
     */
    protected abstract void bindItemView(View view, Cursor cursor, ViewHolder holder);

    protected abstract void onItemClicked(View view, Cursor cursor, ViewHolder holder);

    private class RemoveClickListener implements View.OnClickListener {

        /**
         * The whole row, kept because the view passed to onClick is the remove button itself.
         */
        private final View itemView;

        public RemoveClickListener(View itemView) {
            this.itemView = itemView;
        }

        @Override
        public void onClick(View view) {
            if (removing) {
                return;
            }

            final int[] location = new int[2];
            // Used below so the row slides left by its x position plus its width. For example, a
            // row at x=16 with a width of 300 ends at translationX -316, fully off the left edge.
            itemView.getLocationInWindow(location);

            final Context context = itemView.getContext();
            final ViewHolder holder = (ViewHolder)itemView.getTag();
            // The loader stays paused through the token until the animation finishes.
            final PausableCursorLoader.PauseToken pauseToken = callbacks.pause();

            removing = true;

            // Captured before the animation starts, because a rebuild can change the holder and
            // the child count.
            final int position = holder.position;
            final int offset = itemView.getHeight();
            final int childCount = container.getChildCount();

            Runnable updateTask = new Runnable() {
                @Override
                public void run() {
                    final ContentValues values = new ContentValues();
                    // A timestamp of 0 is what this code writes to remove the item from recent
                    // browsing.
                    values.put("browse_timestamp", 0L);
                    context.getContentResolver().update(getContentUri(), values, "_id=?", new String[]{Long.toString(holder.id)});
                }
            };

            AsyncTask.THREAD_POOL_EXECUTOR.execute(updateTask);

            final List<Animator> animators = new ArrayList<Animator>();
            AnimatorSet animator = new AnimatorSet();

            animators.add(ObjectAnimator.ofFloat(
                    itemView, "alpha", 1.0f, 0.0f));
            animators.add(ObjectAnimator.ofFloat(
                    itemView, "translationX", 0.0f, (location[0] + itemView.getWidth()) * -1));

            animator.setInterpolator(new AccelerateInterpolator());
            animator.setDuration(250);
            animator.playTogether(animators.toArray(new Animator[animators.size()]));

            // Slide the following items up into the freed space once the item is gone
            if (position < childCount - 1) {
                animators.clear();
                for (int i = position + 1; i < childCount; ++i) {
                    animators.add(ObjectAnimator.ofFloat(
                            container.getChildAt(i), "translationY", 0.0f, offset * -1));
                }

                AnimatorSet shiftAnimators = new AnimatorSet();
                shiftAnimators.setDuration(250);
                shiftAnimators.setInterpolator(new DecelerateInterpolator());
                shiftAnimators.playTogether(animators.toArray(new Animator[animators.size()]));

                AnimatorSet animatorSet = new AnimatorSet();
                // The fade-and-slide runs first and the upward shift after it, so the whole
                // removal takes 500 ms.
                animatorSet.playSequentially(animator, shiftAnimators);
                animator = animatorSet;
            }

            // The token is released on both end and cancel, so a cancelled animation does not
            // leave the loader paused.
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(final Animator animator) {

                }

                @Override
                public void onAnimationEnd(final Animator animator) {
                    pauseToken.release();
                }

                @Override
                public void onAnimationCancel(final Animator animator) {
                    pauseToken.release();
                }

                @Override
                public void onAnimationRepeat(final Animator animator) {

                }
            });

            animator.start();
        }
    }

    public static class ViewHolder {
        /**
         * The cursor _id of the bound row, used in the "_id=?" updates.
         */
        public long id;
        public int offset = 0;
        public boolean pending = false;
        /**
         * Cursor index of this row, rewritten on every rebuild and read by both click listeners.
         */
        public int position;

        @Bind(R.id.icon) public ImageView mImageView;
        @Bind(R.id.text1) public TextView mTitle;
        @Bind(R.id.text2) public TextView mSubtitle;
        @Bind(R.id.button_remove_recent_browse) public View mRemoveButton;

        public ViewHolder(final View view) {
            ButterKnife.bind(this, view);
        }
    }
}
