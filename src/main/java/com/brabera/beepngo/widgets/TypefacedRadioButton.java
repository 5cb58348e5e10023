/*
 * Radio button whose font comes from an XML attribute: the constructor maps an index to an asset
 * path through FontPaths and loads it through TypefaceCache, and setTypeface(String) does the same
 * for a path given at run time.
 */
package com.brabera.beepngo.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.brabera.beepngo.R;

public class TypefacedRadioButton extends RadioButton {

    public TypefacedRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TypefacedCheckBox);
            // Index -1 means the attribute is unset, which selects Typeface.DEFAULT below.
            int typefaceIndex = array.getInt(0, -1);
            array.recycle();

            // Font loading is skipped in the layout editor preview.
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
}
