/*
 * Counts a number inside a plural text template from the shown value toward a target, redrawing
 * the text view once per posted frame. animateTo loads the template for the target, finds its
 * "%s", cancels any pending frame, and then either jumps to the target or starts a timed run. run
 * reposts itself and interpolates linearly until the duration ends. showValue rebuilds the
 * spannable text only when the number changes, and styles the number with the given text
 * appearance.
 */
package com.brabera.beepngo.utils;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.widget.TextView;

import java.text.NumberFormat;

/**
 * Utility class to support animated int-to-int counting from one value to another in a text view
 * with plural text. Generally a number value is shown in application text within a
 * placeholder using the template {@code "%s"}. The rest of the text is standard according to
 * plurality so this class continuously updates the placeholder with the corresponding value.
 */
public class AnimatedCounter implements Runnable {

  private final TextView textView;
  private final NumberFormat numberFormat;
  private final int quantityResId;
  private final SpannableStringBuilder builder;
  private final TextAppearanceSpan placeholderSpan;
  private String formatText;
  private int placeholderStart;
  private int placeholderEnd;
  
  private Integer currentValue;
  private int fromValue = 0;
  private int targetValue;
  private float duration;
  private long startTime;
  private boolean animated = false;

  public AnimatedCounter(TextView textView, int quantityResId, int textAppearanceResId) {
    this.textView = textView;
    this.numberFormat = NumberFormat.getNumberInstance();
    this.quantityResId = quantityResId;
    this.builder = new SpannableStringBuilder();
    this.placeholderSpan = new TextAppearanceSpan(textView.getContext(), textAppearanceResId);
  }

  public void animateTo(int targetValue) {
    Resources resources = textView.getContext().getResources();
    formatText = resources.getQuantityString(quantityResId, targetValue);
    placeholderStart = formatText.indexOf("%s");
    // The span covers the two characters of "%s". When the template has none, both ends are -1.
    placeholderEnd = placeholderStart >= 0? placeholderStart + 2: -1;

    // Removing this runnable first stops an earlier run from posting frames that would fight the
    // new one.
    textView.removeCallbacks(this);

    int startHeight = currentValue == null? 0: currentValue;
    // With animated false, a lower target is shown at once. Only upward moves start a run.
    if (targetValue < startHeight && !animated) {
      showValue(targetValue);
    } else {
      showValue(startHeight);
      if (targetValue != startHeight) {
        this.fromValue = startHeight;
        this.targetValue = targetValue;
        // Ten ms per unit of change, clamped to 750–2000 ms: 0→50 gives 500, raised to 750; 0→500
        // gives 5000, cut to 2000.
        this.duration = max(750f, min(2000f, abs(this.targetValue - fromValue) * 10f));
        startTime = System.currentTimeMillis();
        textView.post(this);
      }
    }
  }

  public void showValue(int value) {
    if (this.currentValue == null || this.currentValue != value) {
      builder.clear();
      builder.clearSpans();
      builder.append(formatText);
      // The span is set on the placeholder before the placeholder is replaced, so, being inclusive
      // at both ends, it stretches over the formatted number.
      builder.setSpan(placeholderSpan, placeholderStart, placeholderEnd,
          Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      String formattedValue = numberFormat.format(value);
      builder.replace(placeholderStart, placeholderEnd, formattedValue);
      textView.setText(builder);
      currentValue = value;
    }
  }

  @Override public void run() {
    float elapsed = System.currentTimeMillis() - startTime;
    if (elapsed >= duration) {
      showValue(targetValue);
    } else {
      float fraction = elapsed / duration;
      // 300 ms into a 1200 ms run from 0 to 120, fraction is 0.25 and the value is 30.
      int value = Math.round(fraction * (targetValue - fromValue) + fromValue);
      showValue(value);
      textView.post(this);
    }
  }
}
