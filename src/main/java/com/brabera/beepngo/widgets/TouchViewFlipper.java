package com.brabera.beepngo.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

/**
 * A flipper holding the front and back of a card. flip() turns it over with a rotation around the
 * vertical axis; a horizontal swipe on it does the same in the swipe's direction and reports to
 * the listener set by setFlipListener or the last flip() call.
 */
public class TouchViewFlipper extends ViewFlipper {

    public enum Direction { LEFT_TO_RIGHT, RIGHT_TO_LEFT }

    public interface FlipListener {
        void onFlipStarted(TouchViewFlipper flipper);
        void onFlipEnded(TouchViewFlipper flipper);
    }

    private int frontViewId = View.NO_ID;
    private int backViewId = View.NO_ID;
    private FlipListener lastListener;
    private boolean flipping;
    private final GestureDetector gestureDetector;

    public TouchViewFlipper(Context context) {
        this(context, null);
    }

    public TouchViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                flip(lastListener, 400, velocityX > 0 ? Direction.LEFT_TO_RIGHT : Direction.RIGHT_TO_LEFT);
                return true;
            }
        });
    }

    /** Names the child views that are the front and the back; the front is shown. */
    public void setViewIds(int frontViewId, int backViewId) {
        this.frontViewId = frontViewId;
        this.backViewId = backViewId;
        View front = findViewById(frontViewId);
        if (front != null) {
            setDisplayedChild(indexOfChild(front));
        }
    }

    public void setFlipListener(FlipListener listener) {
        lastListener = listener;
    }

    public boolean isShowingBack() {
        View current = getCurrentView();
        return current != null && current.getId() == backViewId;
    }

    /**
     * Turns the card over to the other side. A duration of 0 or less swaps the sides at once, and
     * the listener hears both events before this returns. A flip asked for while one runs is
     * ignored.
     */
    public void flip(final FlipListener listener, int durationMs, Direction direction) {
        if (flipping) {
            return;
        }
        lastListener = listener;
        final View from = getCurrentView();
        final View to = findViewById(isShowingBack() ? frontViewId : backViewId);
        if (from == null || to == null) {
            return;
        }
        flipping = true;
        if (listener != null) {
            listener.onFlipStarted(this);
        }
        if (durationMs <= 0) {
            setDisplayedChild(indexOfChild(to));
            endFlip(listener);
            return;
        }
        final float sign = direction == Direction.LEFT_TO_RIGHT ? 1f : -1f;
        float distance = 8000 * getResources().getDisplayMetrics().density;
        from.setCameraDistance(distance);
        to.setCameraDistance(distance);
        final long half = durationMs / 2;
        ObjectAnimator out = ObjectAnimator.ofFloat(from, View.ROTATION_Y, 0f, 90f * sign);
        out.setDuration(half);
        out.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                from.setRotationY(0f);
                setDisplayedChild(indexOfChild(to));
                ObjectAnimator in = ObjectAnimator.ofFloat(to, View.ROTATION_Y, -90f * sign, 0f);
                in.setDuration(half);
                in.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        endFlip(listener);
                    }
                });
                in.start();
            }
        });
        out.start();
    }

    private void endFlip(FlipListener listener) {
        flipping = false;
        if (listener != null) {
            listener.onFlipEnded(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
