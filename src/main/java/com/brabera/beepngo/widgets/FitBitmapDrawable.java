/*
 * Draws its bitmap through a matrix that is worked out when the bounds change, replacing
 * BitmapDrawable's own drawing. With centerFit the whole image fits inside the bounds and is
 * centered; otherwise it is scaled to cover the bounds and the overflow is cropped evenly.
 * onBoundsChange builds the matrix and draw only applies it.
 */
package com.brabera.beepngo.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

public class FitBitmapDrawable extends BitmapDrawable {
  private Matrix matrix = new Matrix();
  private int boundsHeight;
  /**
   * Package-visible switch that onBoundsChange reads; a change takes effect only when the matrix
   * is next rebuilt.
   */
  boolean centerFit = false;

  public FitBitmapDrawable(final Resources resources, final Bitmap bitmap) {
    super(resources, bitmap);
  }

  @Override
  protected void onBoundsChange(final Rect newBounds) {
    // The matrix is rebuilt only when the height grows past the largest height seen so far; an
    // equal or smaller height keeps the old matrix.
    if (newBounds.height() > boundsHeight) {
      boundsHeight = newBounds.height();
      final Bitmap bitmap = getBitmap();
      final RectF src = new RectF(0, 0,
          bitmap.getWidth(), bitmap.getHeight());
      if (centerFit) {
        final RectF dst = new RectF(newBounds);
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

      } else {
        final float srcWidth = src.width();
        final float srcHeight = src.height();
        final float bounsWidth = newBounds.width();
        final float boundsHeight = newBounds.height();

        final float scale;
        final float dx;
        final float dy;

        // Compares aspect ratios without dividing. Example: a 200x100 bitmap in 100x100 bounds
        // gives 200*100 > 100*100, so scale = 100/100 = 1 and dx = (100 - 200) * 0.5 = -50, which
        // crops 50 px from each side.
        if (srcWidth * boundsHeight > bounsWidth * srcHeight) {
          scale = boundsHeight / srcHeight;
          dx = (bounsWidth - srcWidth * scale) * 0.5f;
          dy = 0;
        } else {
          scale = bounsWidth / srcWidth;
          dx = 0;
          dy = (boundsHeight - srcHeight * scale) * 0.5f;
        }
        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);
      }
    }
  }

  @Override
  public void draw(final Canvas canvas) {
    canvas.drawBitmap(getBitmap(), matrix, null);
  }
}
