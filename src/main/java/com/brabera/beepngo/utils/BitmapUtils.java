/*
 * Writes bitmaps to PNG files and makes round-cornered copies, with the caller choosing whether
 * the source bitmap is recycled afterwards.
 */
package com.brabera.beepngo.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitmapUtils {

  private static final Logger log = LoggerFactory.getLogger(BitmapUtils.class);

  public static File saveBitmap(Bitmap bitmap, File destinationDir, String destinationFileName,
      boolean recycle) throws IOException, IllegalArgumentException, IllegalStateException {
    // These checks run before any file is touched, since a recycled bitmap can no longer be
    // compressed.
    if (bitmap == null) {
      throw new IllegalArgumentException("Source bitmap is null");
    } else if (bitmap.isRecycled()) {
      throw new IllegalStateException("Source bitmap is recycled");
    } else if (destinationDir == null) {
      throw new IllegalArgumentException("Source directory is null");
    }
    // The result of mkdirs is not checked. The isDirectory test below catches both a failed
    // creation and a path that names a plain file.
    if (!destinationDir.exists()) {
      destinationDir.mkdirs();
    }
    if (!destinationDir.isDirectory()) {
      throw new IllegalArgumentException("Source directory is not a directory");
    }
    File destinationFile = new File(destinationDir, destinationFileName);
    FileOutputStream out = new FileOutputStream(destinationFile);
    try {
      log.debug("file absolute path:  " + destinationFile.getAbsolutePath());
      // PNG is lossless, so the quality value 100 is ignored. A false return means the write
      // failed.
      if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
        throw new IOException("Failed to write " + destinationFile);
      }
      // Recycling happens only after a successful write. The stream is closed in finally even when
      // compress fails.
      if (recycle) {
        bitmap.recycle();
      }
    } finally {
      out.close();
    }
    return destinationFile;
  }

  public static Bitmap roundCorners(Bitmap bitmap, float cornerPercentage, boolean recycle) {
    // ARGB_8888 keeps an alpha channel so the cut-away corners stay transparent.
    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);

    final Paint paint = new Paint();
    // The radius scales with width: a 200-pixel-wide bitmap with 0.1 gets 20-pixel corners.
    final float roundPx = bitmap.getWidth() * cornerPercentage;

    paint.setAntiAlias(true);
    canvas.drawARGB(0, 0, 0, 0);
    paint.setColor(Color.BLACK);
    canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), roundPx, roundPx, paint);

    // SRC_IN keeps source pixels only where the black rounded rectangle was drawn, which clips the
    // bitmap to that shape.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(bitmap, 0, 0, paint);

    if (recycle && !bitmap.isRecycled()) {
      bitmap.recycle();
    }

    return output;
  }
}
