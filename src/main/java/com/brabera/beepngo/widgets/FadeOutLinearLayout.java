/*
 * A LinearLayout that fades itself out over 1.5 seconds each time it becomes visible, then sets
 * itself GONE. An optional listener gets the animation's callbacks; onAnimationEnd reaches it
 * after the view is already hidden.
 */
package com.brabera.beepngo.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class FadeOutLinearLayout extends LinearLayout {
    /**
     * May be null; each callback below checks it first.
     */
    Animation.AnimationListener animationListener;
    private Animation fadeAnimation;

    /**
     * There is no single-argument constructor, so the view can only be built with attributes, as
     * from a layout file.
     */
    public FadeOutLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimation();
    }

    public FadeOutLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimation();
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        animationListener = listener;
    }

    private void initAnimation() {
        fadeAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        // Overrides the duration from the platform's fade_out resource.
        fadeAnimation.setDuration(1500L);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (animationListener != null) {
                    animationListener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (animationListener != null) {
                    animationListener.onAnimationRepeat(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding first means the listener already sees the view as GONE.
                setVisibility(GONE);
                if (animationListener != null) {
                    animationListener.onAnimationEnd(animation);
                }
            }
        });
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Reacts only to this view's own visibility, not an ancestor's; each change to VISIBLE
        // restarts the fade.
        if (changedView == this && visibility == View.VISIBLE) {
            startAnimation(fadeAnimation);
        }
    }
}
