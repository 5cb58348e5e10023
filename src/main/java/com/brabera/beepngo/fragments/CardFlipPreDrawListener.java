/*
 * Runs a one-shot card-flip animation between the fragment's view (the card coming in) and
 * otherView (the card going out), started just before the fragment's view is first drawn. On its
 * first pre-draw callback it unregisters itself, sets rotation pivots from flipDirection, builds
 * rotation, alpha and optional slide animators, and plays them all at once with linear timing.
 * flipDirection 1 flips one way and slides the incoming view. A value of 2 flips the other way and
 * slides the outgoing view, and any other value flips like 2 with no slide. endAction, if given,
 * runs once the set ends or is cancelled.
 */
package com.brabera.beepngo.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;

import com.brabera.beepngo.R;

import java.util.ArrayList;
import java.util.List;

public class CardFlipPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    /**
     * Host fragment; its view must already be inflated when onPreDraw fires, since the view and
     * its context are read there.
     */
    private final Fragment fragment;
    private final View otherView;
    private final int flipDirection;
    private final Runnable endAction;

    public CardFlipPreDrawListener(Fragment fragment, View newView, int flipDirection, Runnable endAction) {
        this.otherView = newView;
        this.fragment = fragment;
        this.flipDirection = flipDirection;
        this.endAction = endAction;
    }

    @Override
    public boolean onPreDraw() {
        final View view = fragment.getView();
        Context context = fragment.getContext();
        // Pre-draw fires before every frame, so the listener removes itself first; otherwise the
        // flip would restart on each frame.
        view.getViewTreeObserver().removeOnPreDrawListener(this);

        AnimatorSet animatorSet = new AnimatorSet();
        List<Animator> anims = new ArrayList<>();


        long duration = context.getResources().getInteger(R.integer.card_flip_time_full);
        long halfDuration = context.getResources().getInteger(R.integer.card_flip_time_half);

        // Pivots sit on the shared edge. For direction 1 the incoming view turns about its right
        // edge and the outgoing view about its left; other directions mirror this.
        view.setPivotX(flipDirection == 1 ? view.getWidth() : 0);
        otherView.setPivotX(flipDirection == 1 ? 0 : otherView.getWidth());

        // Direction 1: otherView turns 0 to 180 and view turns -180 to 0; otherwise the signs
        // flip.
        float degree = flipDirection == 1 ? 180 : -180;

        // Direction 2 only: the outgoing card slides left by its own width during the first
        // halfDuration.
        if (flipDirection == 2) {
            ObjectAnimator oneSlide = ObjectAnimator.ofFloat(otherView, "translationX", 0,
                    -otherView.getWidth());
            oneSlide.setDuration(halfDuration);
            anims.add(oneSlide);
        }

        ObjectAnimator oneOut = ObjectAnimator.ofFloat(otherView, "rotationY", 0,
                degree);
        oneOut.setDuration(duration);
        anims.add(oneOut);

        // The outgoing view vanishes in 1 ms at halfDuration, when it is edge-on, so its back face
        // is never shown.
        ObjectAnimator oneFade = ObjectAnimator.ofFloat(otherView, "alpha", 1, 0);
        oneFade.setDuration(1);
        oneFade.setStartDelay(halfDuration);
        anims.add(oneFade);

        // Hides the incoming view at once; the second alpha animator below shows it again at
        // halfDuration.
        ObjectAnimator twoFade = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        twoFade.setDuration(0);
        anims.add(twoFade);

        ObjectAnimator twoIn = ObjectAnimator.ofFloat(view, "rotationY", -degree, 0);
        twoIn.setDuration(duration);
        anims.add(twoIn);

        // Direction 1 only: the incoming card slides in from one width to the left during the
        // second half.
        if (flipDirection == 1) {
            ObjectAnimator twoSlide = ObjectAnimator.ofFloat(view, "translationX", -view.getWidth(), 0);
            twoSlide.setDuration(halfDuration);
            twoSlide.setStartDelay(halfDuration);
            anims.add(twoSlide);
        }

        twoFade = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        twoFade.setDuration(1);
        twoFade.setStartDelay(halfDuration);
        anims.add(twoFade);

        animatorSet.playTogether(anims.toArray(new Animator[anims.size()]));
        animatorSet.setInterpolator(new LinearInterpolator());

        // Runs endAction on both end and cancel, so callers get it on either path.
        if (endAction != null) {
            animatorSet.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    endAction.run();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    endAction.run();
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        }

        animatorSet.start();

        // Returning true lets the current frame draw.
        return true;
    }

}
