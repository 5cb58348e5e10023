/*
 * Draws a bitmap through a shader into a path whose top corners stay square and whose bottom
 * corners are rounded, sized to the drawable's bounds.
 */
package com.brabera.beepngo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundedBitmapDrawable extends Drawable {

  private final RectF bounds = new RectF();
  private final Paint paint;
  private final float radius;

  public RoundedBitmapDrawable(Bitmap bitmap, float cornerRadius) {
    this.radius = cornerRadius;
    // CLAMP repeats the edge pixels when the bounds are larger than the bitmap.
    BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setShader(shader);
  }

  @Override protected void onBoundsChange(Rect rect) {
    super.onBoundsChange(rect);
    // Only width and height are kept, so the shape is drawn from 0,0 wherever the bounds start.
    bounds.set(0, 0, rect.width(), rect.height());
  }

  @Override
  public void draw(Canvas canvas) {
    Path round = new Path();
    // The oval for each arc is radius by radius, so each curve bends with half that radius. arcTo
    // joins the curve to the current point with a straight segment.
    RectF bound = new RectF(0, 0, radius, radius);

    round.moveTo(bounds.left, bounds.top);
    round.lineTo(bounds.right, bounds.top);
    round.lineTo(bounds.right, bounds.bottom - radius);
    bound.offsetTo(bounds.right - radius, bounds.bottom - radius);
    round.arcTo(bound, 0, 90);
    round.lineTo(bounds.left + radius, bounds.bottom);
    bound.offsetTo(bounds.left, bounds.bottom - radius);
    round.arcTo(bound, 90, 90);
    round.lineTo(bounds.left, bounds.top);
    round.close();

    canvas.drawPath(round, paint);
  }

  @Override public int getOpacity() {
    // Translucent because the area outside the bottom curves is left transparent.
    return PixelFormat.TRANSLUCENT;
  }

  @Override public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override public void setColorFilter(ColorFilter filter) {
    paint.setColorFilter(filter);
  }

}
