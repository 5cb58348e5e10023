/*
 * Draws a one-row barcode as a bitmap of vertical stripes and shows it through the ImageView. The
 * bitmap is rebuilt on a size change, on setBarcode and on attach, and recycled on detach. encode
 * falls back to the Ean13Generator when the registry has no generator for the code's symbology.
 * Any BarCodeException hides the view and drops the bitmap.
 */
package com.brabera.beepngo.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.barcode.BarCodeGenerator;
import com.brabera.util.barcode.BarCodeRegistry;
import com.brabera.util.barcode.generators.Ean13Generator;
import com.brabera.util.bits.BitArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BarcodeImageView extends ImageView {

    private static final Logger log = LoggerFactory.getLogger(BarcodeImageView.class);

    private BarCode barcode;
    private Bitmap bitmap;
    /**
     * Upper bound, in pixels, on one module's width; drawModules may use less.
     */
    private int moduleSize1D = 4;
    private int viewWidth;
    private int viewHeight;
    private Paint paint;

    public BarcodeImageView(Context context) {
        super(context);
        initPaint();
    }

    public BarcodeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public BarcodeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        log.debug("onSizeChanged");
        super.onSizeChanged(w, h, oldw, oldh);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The width comes from the screen's pixel width minus 4, not from w, so the bitmap can be
        // wider than the view itself.
        viewWidth = metrics.widthPixels - 4;
        viewHeight = h;
        renderBarcode();
    }

    public void setBarcode(BarCode code) {
        log.debug("setBarcode {}", code);
        barcode = code;
        renderBarcode();
        invalidate();
    }

    /**
     * Takes effect only at the next renderBarcode; it does not redraw on its own.
     */
    public void setModuleSize1D(int size) {
        moduleSize1D = size;
    }

    public void renderBarcode() {
        log.debug("createBitmap");
        try {
            if (barcode == null) {
                return;
            }
            // The old bitmap is recycled before the new one is made, so only one is held at a
            // time.
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }

            bitmap = drawModules(encode(barcode));
            setImageBitmap(bitmap);
            setVisibility(VISIBLE);
        } catch (BarCodeException e) {
            log.warn("Trouble generating barcode bitmap", e);
            bitmap = null;
            setVisibility(INVISIBLE);
        }

    }

    /**
     * This will occur on the GUI thread, maybe that should be avoided
     */
    public Bitmap drawModules(BitArray bitArray) {
        int moduleCount = bitArray.getBitLength();
        // Example: 95 modules and viewWidth 476 give 476/95 = 5, capped to 4, so the bitmap is 380
        // px wide. Before any size is known, viewWidth is 0 and the width falls to 1; a zero
        // height becomes 2.
        int moduleWidth = Math.max(1, Math.min(viewWidth / moduleCount, moduleSize1D));
        int moduleHeight = Math.max(2, viewHeight);
        Bitmap bitmap = Bitmap.createBitmap(moduleCount * moduleWidth, moduleHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        for (int i = 0; i < moduleCount; i++) {
            int left = i * moduleWidth;
            paint.setColor(bitArray.isBitSet(i) ? Color.BLACK : Color.WHITE);
            canvas.drawRect(left, 0.0f, left + moduleWidth, moduleHeight, paint);
        }
        return bitmap;
    }

    private BitArray encode(BarCode barcode) throws BarCodeException {
        // The first lookup uses a copy with the same symbology and digits. If it throws, the
        // digits are retried with the Ean13Generator's simple name as symbology; a second failure,
        // or a failed validate, propagates to renderBarcode.
        BarCode fallback = new BarCode(barcode.symbology, barcode.digits);
        BarCodeGenerator generator;
        try {
            generator = BarCodeRegistry.getInstance().getGenerator(fallback);
        } catch (BarCodeException e) {
            fallback = new BarCode(Ean13Generator.class.getSimpleName(), barcode.digits);
            generator = BarCodeRegistry.getInstance().getGenerator(fallback);
        }
        generator.validate(fallback);
        return generator.generate(fallback);
    }

    /**
     * A view attached again draws its barcode anew, as the bitmap was freed on detach.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        renderBarcode();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The image is cleared before recycle so the ImageView never draws a recycled bitmap.
        if (bitmap != null) {
            setImageDrawable(null);
            bitmap.recycle();
            bitmap = null;
        }
    }
}
