/*
 * Drives a floating-action-button menu. Tapping the FAB toggles between two states: expanded,
 * where the shade fades in and each menu child slides up from the FAB wrapper's position, and
 * collapsed, where the children fade out and stack at the wrapper. The expanded flag is the one
 * piece of state that toggle and handleBack read, and only collapse and expand write it. Tapping a
 * menu item starts the add-card screen with a card type and then collapses the menu. After the
 * first layout pass the menu collapses without animation, so it starts hidden.
 */
package com.brabera.beepngo.cards;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardFabMenu {
    private static final Logger LOG = LoggerFactory.getLogger(CardFabMenu.class);

    /**
     * Written only by collapse and expand, so it tracks the last state requested, not whether an
     * animation has finished.
     */
    boolean expanded;
    private final OvershootInterpolator overshootInterpolator = new OvershootInterpolator();
    /**
     * A factor of 3 makes the children slow sharply as they near their end positions.
     */
    private final Interpolator decelerateInterpolator = new DecelerateInterpolator(3f);

    final Context context;
    final ViewGroup layout;
    final FloatingActionButton fab;
    final View shade;
    final View fabAddText;
    final View fabAddWrapper;

    public CardFabMenu(Context context, View rootView) {
        this.context = context;

        layout = ButterKnife.findById(rootView, R.id.fab_layout);
        fab = ButterKnife.findById(rootView, R.id.fab_add);
        shade = ButterKnife.findById(rootView, R.id.shade);
        fabAddText = ButterKnife.findById(rootView, R.id.fab_add_text);
        fabAddWrapper = ButterKnife.findById(rootView, R.id.fab_add_wrapper);

        // This is the same view as the fab field, looked up again; a click just flips the menu
        // between its two states.
        ButterKnife.findById(rootView, R.id.fab_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
            }
        });

        // after we're laid out, collapse the menu
        layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                // Collapsing needs real positions from getY and getTop, which exist only after
                // layout, so the constructor cannot do it.
                collapse(false);
                // Removing itself makes this run once; if it stayed, every later relayout would
                // snap an open menu shut.
                layout.removeOnLayoutChangeListener(this);
            }
        });
    }

    public void collapse(boolean animated) {
        // The stacking point is the wrapper's top minus fab_margin; for example, a wrapper at
        // y=1200 with a 16px margin gives endY=1184.
        float endY = fabAddWrapper.getY() - context.getResources().getDimensionPixelSize(R.dimen.fab_margin);

        // A rotation of 0 also brings the FAB back to full scale in rotateFab.
        rotateFab(0f);

        if (animated) {
            shade.animate().alpha(0f);
        } else {
            shade.setAlpha(0f);
        }
        // Clearing the backdrop's listener and clickability lets touches on the hidden shade reach
        // the views beneath it.
        layout.setOnClickListener(null);
        layout.setClickable(false);

        for (int ii = layout.getChildCount() - 1; ii >= 0; --ii) {
            View view = layout.getChildAt(ii);
            if (view != fabAddWrapper) {
                view.setOnClickListener(null);
                view.setClickable(false);
                // The offset is measured from the child's laid-out top, so a child at top 900
                // moves by +284 to endY 1184, and every hidden child ends at the same point.
                float yOffset = endY - view.getTop();
                if (animated) {
                    view.animate().alpha(0f).translationY(yOffset)
                            .setInterpolator(decelerateInterpolator);
                } else {
                    view.setAlpha(0f);
                    view.setTranslationY(yOffset);
                }
            }
        }
        expanded = false;
    }

    public void expand() {
        rotateFab(135f);

        // Alpha is reset first so the fade always starts from transparent, even if a collapse
        // animation is still running.
        shade.setAlpha(0f);
        shade.animate().alpha(1f);
        layout.setOnClickListener(menuClickListener);

        for (int ii = layout.getChildCount() - 1; ii >= 0; --ii) {
            View view = layout.getChildAt(ii);
            if (view != fabAddWrapper) {
                // Setting a click listener also makes the child clickable again after collapse
                // turned that off.
                view.setOnClickListener(menuClickListener);
                view.setAlpha(0f);
                // Each child starts at the wrapper's position and animates to translation 0, its
                // laid-out spot; setListener(null) clears any listener left on the view's reused
                // animator.
                view.setTranslationY(fabAddWrapper.getY() - view.getTop());
                view.animate().alpha(1f).translationY(0f)
                        .setInterpolator(decelerateInterpolator).setListener(null);
            }
        }
        expanded = true;
    }

    private void rotateFab(float to) {
        // Compares against the current rotation, which may be partway through an animation, and
        // skips only an exact match.
        if (fab.getRotation() != to) {
            // The closed state (0°) is full size; the open 135° state shrinks the FAB to 70%.
            float scale = to == 0f ? 1f : 0.7f;

            ViewCompat.animate(fab)
                    .rotation(to)
                    .scaleX(scale)
                    .scaleY(scale)
                    .withLayer()
                    .setInterpolator(overshootInterpolator)
                    .start();
        }
    }

    public void toggle() {
        if (expanded) {
            collapse(true);
        } else {
            expand();
        }
    }

    /**
     * Returns true when the back press was used to close the menu, so the caller should not handle
     * it further.
     */
    public boolean handleBack() {
        if (expanded) {
            collapse(true);
            return true;
        }
        return false;
    }

    public void setAddTextVisible(boolean visible) {
        fabAddText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void launchAddCard(int cardType) {
        context.startActivity(AddCardActivity.createIntent(context, cardType));
    }

    /**
     * Shared by the backdrop layout and every menu child; the clicked view's id picks the action.
     */
    private final View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.fab_layout:
                    collapse(true);
                    break;
                case R.id.layout_add_loyalty_card:
                    // The add screen is started before the menu collapses; any other id falls
                    // through to default and does nothing.
                    launchAddCard(1);
                    collapse(true);
                    break;
                case R.id.layout_add_gift_card:
                    launchAddCard(2);
                    collapse(true);
                    break;
                case R.id.layout_add_other_card:
                    launchAddCard(3);
                    collapse(true);
                    break;
                default:
                    break;
            }
        }
    };
}
