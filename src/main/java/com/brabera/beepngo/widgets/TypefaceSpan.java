/*
 * Text span that applies a cached asset typeface to both measuring and drawing, and turns on
 * subpixel text positioning.
 */
package com.brabera.beepngo.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan extends MetricAffectingSpan {
  private final Typeface typeface;

  public TypefaceSpan(Context context, String typefaceName) {
    super();
    typeface = TypefaceCache.loadTypeface(context.getAssets(), typefaceName);
  }

  @Override
  public void updateMeasureState(TextPaint p) {
    // Measuring and drawing must use the same typeface and flags, or the laid-out widths will not
    // match the drawn text. The flag is OR-ed in so the paint's other flags are kept.
    p.setTypeface(typeface);
    p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
  }

  @Override
  public void updateDrawState(TextPaint tp) {
    tp.setTypeface(typeface);
    tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
  }
}
