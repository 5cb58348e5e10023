/*
 * Text view that loads its font from an XML attribute in the same way as the radio button, and
 * that can shrink its text one pixel at a time after layout until the text fits the view height.
 * The autoShrink flag is read once in the attributed constructor and decides whether onLayout does
 * any shrinking; the one-argument constructor leaves it off and keeps the default font.
 */
package com.brabera.beepngo.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.brabera.beepngo.R;

public class TypefacedTextView extends TextView {

    private boolean autoShrink = false;

    public TypefacedTextView(Context context) {
        super(context);
    }

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TypefacedTextView);
            int typefaceIndex = array.getInt(0, -1);
            autoShrink = array.getBoolean(1, false);
            array.recycle();

            if (!isInEditMode()) {
                if (typefaceIndex == -1) {
                    setTypeface(Typeface.DEFAULT);
                } else {
                    String fontPath = FontPaths.getFontPath(typefaceIndex);
                    setTypeface(TypefaceCache.loadTypeface(context.getAssets(), fontPath));
                }
            }
        }
    }

    public final void setTypeface(String typefacePath) {
        if (typefacePath != null) {
            setTypeface(TypefaceCache.loadTypeface(getContext().getAssets(), typefacePath));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!autoShrink) {
            return;
        }

        int measuredWidth  = getWidth();
        int measuredHeight = getHeight();
        // getLineBounds returns the baseline of the given line, so this is how far down the last
        // line reaches.
        int lineBottom     = getLineBounds(getLineCount() - 1, null);

        // if we have text that won't fit, then shrink.
        float textSize     = getTextSize();
        // Each pass drops the size by 1 px, re-measures within the current width and takes the new
        // measured height as the text bottom. The smallest size ever applied is 10 px: starting
        // from 12 it tries 11, then 10, then returns on 9.
        while (lineBottom > measuredHeight) {
            textSize -= 1f;  // Shrink by one pixel.
            if (textSize < 10) { // make sure we don't shrink to nothing...
                return;
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            int unspecified = MeasureSpec.makeMeasureSpec(measuredWidth,
                    MeasureSpec.AT_MOST);
            measure(unspecified, MeasureSpec.UNSPECIFIED);
            lineBottom = getMeasuredHeight();
        }
    }
}
