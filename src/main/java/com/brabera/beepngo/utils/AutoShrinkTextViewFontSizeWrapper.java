/*
 * A LinearLayout that, on each layout pass, shrinks the text of its first child TextView one pixel
 * at a time until the text fits the child's current height at its current width. It stops before
 * going below 10 px. If there is no first child, or it is not a TextView, layout throws
 * IllegalStateException. The size is only ever lowered here; it is never raised again when more
 * space becomes available.
 */
package com.brabera.beepngo.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AutoShrinkTextViewFontSizeWrapper extends LinearLayout {

    public AutoShrinkTextViewFontSizeWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoShrinkTextViewFontSizeWrapper(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // shrink the first child TextView's text until it fits within its height
        View child = getChildAt(0);
        if (child == null) {
            throw new IllegalStateException("No child view found");
        }
        if (!(child instanceof TextView)) {
            throw new IllegalStateException("Expected the first child view to be a TextView but is a " + child.getClass());
        }
        TextView textView = (TextView)child;
        int width = textView.getWidth();
        int height = textView.getHeight();
        float textSize = textView.getTextSize();
        // An exact width with an unspecified height measures the height the text needs at that
        // width, not the height it was laid out with.
        textView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        int measuredHeight = textView.getMeasuredHeight();
        while (measuredHeight > height) {
            textSize--;
            // Floor check: starting at 12 px, sizes 11 and 10 are applied and measured, then 9
            // breaks the loop unapplied, so the text may still overflow at 10 px.
            if (textSize < 10) {
                break;
            }
            // getTextSize returns pixels, so the new size is set in pixels too; the default sp
            // unit would rescale it.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
            measuredHeight = textView.getMeasuredHeight();
        }
    }
}
