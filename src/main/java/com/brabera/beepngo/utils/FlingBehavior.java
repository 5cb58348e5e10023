/*
 * An AppBarLayout behavior whose nested flings follow the direction of the most recent pre-scroll.
 * onNestedPreScroll records whether the last dy moved downward. onNestedFling flips the sign of
 * velocityY when it disagrees with that record, and for upward flings on a RecyclerView it
 * recomputes consumed from the first visible child's adapter position before delegating to the
 * superclass.
 */
package com.brabera.beepngo.utils;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public final class FlingBehavior extends AppBarLayout.Behavior {

    /**
     * True when the last pre-scroll dy was positive; false before any pre-scroll and after a dy of
     * zero or less.
     */
    private boolean scrollingDown = false;

    public FlingBehavior() {
        super();
    }

    public FlingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
        // Example: velocityY 800 after a last dy of -5 leaves scrollingDown false, so velocity
        // becomes -800. A velocityY of 0 is never changed.
        if ((velocityY > 0 && !scrollingDown) || (velocityY < 0 && scrollingDown)) {
            velocityY *= -1;
        }
        // Upward flings on a RecyclerView get consumed set to true only when the first child's adapter
        // position is more than 1.
        if (target instanceof RecyclerView && velocityY < 0) {
            final RecyclerView recyclerView = (RecyclerView) target;
            final View firstChild = recyclerView.getChildAt(0);
            final int childAdapterPosition = recyclerView.getChildAdapterPosition(firstChild);
            consumed = childAdapterPosition > 1;
        }

        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, abl, target, dx, dy, consumed);
        // Recorded after the superclass has handled the pre-scroll, so it describes the scroll
        // that the following fling belongs to.
        scrollingDown = (dy>0);
    }

}
