/*
 * Draws a barcode held as a zxing BitMatrix: a white box over the padded area with black runs on
 * it. encode builds the matrix with dedicated writers for PDF417, QR and Data Matrix and
 * MultiFormatWriter for other formats. If that throws a RuntimeException, the app's own BarCode
 * generators build a one-row matrix. A one-row matrix counts as linear. onMeasure and onDraw then
 * size the modules from the matrix and from caps that init derives from screen dpi.
 */
package com.brabera.beepngo.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.brabera.beepngo.utils.BarcodeTypes;
import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.barcode.BarCodeGenerator;
import com.brabera.util.barcode.BarCodeRegistry;
import com.brabera.util.barcode.generators.Ean13Generator;
import com.brabera.util.bits.BitArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Draws barcodes, QR codes, etc.
 */
public class BarcodeView extends View {
    private static final Logger log = LoggerFactory.getLogger(BarcodeView.class);
    private final Paint backgroundPaint = new Paint();
    private final Paint barPaint = new Paint();
    private final Rect bounds = new Rect();
    /**
     * Read only when MultiFormatWriter builds the matrix; the PDF417 and QR writers set their own
     * margin hints. Changing it affects only the next encode.
     */
    private boolean marginDisabled = true;
    private BitMatrix matrix;
    private String content;
    private BarcodeFormat format;
    private int maxModuleWidth;
    private int maxModuleSize;
    private int maxHeight;

    public boolean isMarginDisabled() {
        return marginDisabled;
    }

    public void setDisableMargin(boolean disableMargin) {
        this.marginDisabled = disableMargin;
    }

    public BarcodeView(Context context) {
        super(context);
        init();
    }

    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public BarcodeView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        boolean isLandscape =
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Each cap is a fraction of an inch along the screen axis it applies to, so the dpi axes
        // swap in landscape. Example: portrait with ydpi and xdpi 320 gives maxHeight 256 px (0.8
        // in), maxModuleWidth 5 px (1/64 in) and maxModuleSize 10 px (1/32 in).
        maxHeight = (int)(isLandscape ? metrics.xdpi * 0.8f : metrics.ydpi * 0.8f);
        maxModuleWidth = (int)(isLandscape ? metrics.ydpi * 0.015625f : metrics.xdpi * 0.015625f);
        maxModuleSize = (int)(isLandscape ? metrics.ydpi * 0.03125f : metrics.xdpi * 0.03125f);
        backgroundPaint.setColor(Color.WHITE);
        barPaint.setColor(Color.BLACK);
        // Gives the layout preview a sample code to draw.
        if (isInEditMode()) {
            try {
                encode("12345", BarcodeFormat.CODE_128);
            } catch (WriterException e) {
                // Ignore
            }
        }
    }

    public void encode(String content, BarcodeFormat format) throws WriterException {
        this.content = content;
        this.format = format;
        try {
            // Only a RuntimeException, such as zxing's IllegalArgumentException, leads to the
            // fallback; a WriterException propagates as is.
            matrix = encodeMatrix(content, format);
        } catch (RuntimeException e) {
            // Formats without a BarcodeTypes symbology cannot use the fallback and fail as
            // unsupported.
            String symbology = BarcodeTypes.symbologyFor(format);
            if (symbology != null) {
                BarCode code;
                code = new BarCode(symbology, content);
                BitArray bits;
                try {
                    bits = encodeCustom(code);
                } catch (BarCodeException e0) {
                    throw new WriterException(e0);
                }
                // One row, as wide as the bit array; set bits become black modules, and that
                // one-row height makes the view treat the code as linear.
                matrix = new BitMatrix(bits.getBitLength(), 1);
                for (int i = 0; i < bits.getBitLength(); i++) {
                    if (bits.isBitSet(i)) {
                        matrix.set(i, 0);
                    }
                }
            } else {
                throw new WriterException("Unsupported format " + format);
            }
        }
        // The measured size follows the matrix, so a new one needs a new layout.
        requestLayout();
        invalidate();
    }

    private BitArray encodeCustom(BarCode barcode) throws BarCodeException {
        // Same lookup as in BarcodeImageView: the Ean13Generator's symbology is tried with the
        // same digits when the registry has no generator for the first one.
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

    private BitMatrix encodeMatrix(String content, BarcodeFormat format)
            throws IllegalArgumentException, WriterException {
        Map<EncodeHintType, Object> hints = null;
        // A null map leaves zxing's default margin in place.
        if (isMarginDisabled()) {
            hints = Collections.<EncodeHintType, Object>singletonMap(EncodeHintType.MARGIN, 0);
        }
        BitMatrix matrix = null;
        switch (format) {
            case PDF_417:
                matrix = encodePdf417(content);
                break;
            case QR_CODE:
                matrix = encodeQrCode(content);
                break;
            case DATA_MATRIX:
                matrix = encodeDataMatrix(content);
                break;
            default:
                try {
                    // Sizes of 0 ask zxing for the symbol at its smallest size; onDraw and
                    // onMeasure do all the scaling.
                    matrix = new MultiFormatWriter().encode(content, format, 0, 0, hints);
                } catch (IllegalArgumentException iae) {
                    // UPC-A content the writer rejects is retried once as EAN-13; for other
                    // formats the exception goes back up to encode's fallback.
                    if (BarcodeFormat.UPC_A == format) {
                        matrix = new MultiFormatWriter().encode(content, BarcodeFormat.EAN_13, 0, 0, hints);
                    } else {
                        throw iae;
                    }
                }
                break;
        }
        return matrix;
    }

    private static BitMatrix encodePdf417(String content) throws WriterException {
        PDF417Writer writer = new PDF417Writer();
        final Map<EncodeHintType, Object> hintsMap =
                Collections.<EncodeHintType, Object>singletonMap(EncodeHintType.MARGIN, 17);
        try {
            return writer.encode(content, BarcodeFormat.PDF_417, 0, 0, hintsMap);
        } catch (WriterException e) {
            throw new WriterException(e);
        }
    }

    private static BitMatrix encodeQrCode(String content) throws WriterException {
        QRCodeWriter writer = new QRCodeWriter();

        Map<EncodeHintType, Object> hintsMap = new HashMap<EncodeHintType, Object>();
        hintsMap.put(EncodeHintType.MARGIN, 0);

        return writer.encode(content, BarcodeFormat.QR_CODE, 0, 0, hintsMap);
    }

    private static BitMatrix encodeDataMatrix(String content)
            throws WriterException {
        DataMatrixWriter writer = new DataMatrixWriter();

        Map<EncodeHintType, Object> hintsMap = new HashMap<EncodeHintType, Object>();
        hintsMap.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);
        final int matrixWidth = 20;
        final int matrixHeight = 20;
        try {
            return writer
                    .encode(content, BarcodeFormat.DATA_MATRIX, matrixWidth, matrixHeight, hintsMap);
        } catch (Exception e) {
            throw new WriterException(e);
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        if (matrix != null) {
            final int matrixWidth = matrix.getWidth();
            final int matrixHeight = matrix.getHeight();

            int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();

            int moduleWidth, moduleHeight;

            // Square codes get square modules of the largest whole size that fits both axes,
            // capped by maxModuleSize and at least 1. Example: 200x200 px for a 25x25 matrix gives
            // 8 px modules.
            if (!isLinearBarcode(matrix)) {
                moduleWidth = moduleHeight = Math
                        .max(1, Math.min(Math.min(availableWidth / matrixWidth,
                                availableHeight / matrixHeight), maxModuleSize));
            } else {
                moduleWidth = Math.max(1, Math.min(availableWidth / matrixWidth, maxModuleWidth));
                // The bar height ignores the available height, so a short view crops the bars;
                // startTop then goes negative to keep them centred.
                moduleHeight = Math.max(20, maxHeight);
            }

            // Integer division centres the code and can leave one extra pixel on the right or
            // bottom.
            int startLeft = (availableWidth - matrixWidth * moduleWidth) / 2 + getPaddingLeft();
            int startTop = (availableHeight - matrixHeight * moduleHeight) / 2 + getPaddingTop();

            bounds.left = getPaddingLeft();
            bounds.top = getPaddingTop();
            bounds.right = getWidth() - getPaddingRight();
            bounds.bottom = getHeight() - getPaddingBottom();

            // The white box covers the whole padded area, not just the code, so the gaps between
            // runs show white.
            canvas.drawRect(bounds, backgroundPaint);

            for (int y = 0; y < matrixHeight; y++) {
                bounds.top = startTop + y * moduleHeight;
                bounds.bottom = bounds.top + moduleHeight;
                // Draws one rectangle for each run of set cells instead of one for each cell.
                // Adding right + 1 also skips the unset cell that ended the run. Example: the row
                // 1101 draws a run two modules wide at x=0, then a run one wide at x=3.
                for (int x = 0; x < matrixWidth; ) {
                    int right = 0;

                    while (x + right < matrixWidth && matrix.get(x + right, y)) {
                        right++;
                    }
                    if (right > 0) {
                        bounds.left = startLeft + x * moduleWidth;
                        bounds.right = bounds.left + right * moduleWidth;
                        canvas.drawRect(bounds, barPaint);
                    }

                    x += right + 1;
                }
            }
        }
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (matrix == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int measuredWidth;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Padding is taken off here and added back in setMeasuredDimension, so the maths below
        // works on content size only.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();

        boolean isLinearBarcode = isLinearBarcode(matrix);

        if (widthMode == MeasureSpec.EXACTLY) {
            measuredWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            if (isLinearBarcode) {
                measuredWidth = Math.min(widthSize, matrixWidth * maxModuleWidth);
            } else {
                if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) {
                    // Keeps square modules within the height limit. Example: a 25x25 matrix,
                    // heightSize 300, widthSize 400 and maxModuleSize 10 give min(300, 250, 400) =
                    // 250.
                    measuredWidth = Math.min(Math
                                    .min(matrixWidth * heightSize / matrixHeight,
                                            matrixWidth * maxModuleSize), widthSize);
                } else {
                    measuredWidth = Math.min(widthSize, matrixWidth * maxModuleSize);
                }
            }
        } else {
            if (isLinearBarcode) {
                measuredWidth = matrixWidth * maxModuleWidth;
            } else {
                if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) {
                    measuredWidth = Math.min(matrixWidth * heightSize / matrixHeight,
                            matrixWidth * maxModuleSize);
                } else {
                    measuredWidth = matrixWidth * maxModuleSize;
                }
            }
        }

        int measuredHeight;
        if (heightMode == MeasureSpec.EXACTLY) {
            measuredHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            if (isLinearBarcode) {
                measuredHeight = Math.min(heightSize, maxHeight);
            } else {
                // Follows the measured width to keep the aspect ratio. Continuing the example:
                // min(250*25/25, 250, 300) = 250, so the view is 250x250 plus padding.
                if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
                    measuredHeight = Math
                            .min(Math.min(measuredWidth * matrixHeight / matrixWidth,
                                    matrixHeight * maxModuleSize), heightSize);
                } else {
                    measuredHeight = Math.min(heightSize, matrixHeight * maxModuleSize);
                }
            }
        } else {
            if (isLinearBarcode) {
                // With no height limit, a linear code takes its full dpi-derived height.
                measuredHeight = maxHeight;
            } else {
                measuredHeight = Math.min(measuredWidth * matrixHeight / matrixWidth,
                        matrixHeight * maxModuleSize);
            }
        }
        setMeasuredDimension(measuredWidth + getPaddingLeft() + getPaddingRight(),
                measuredHeight + getPaddingTop() + getPaddingBottom());
    }

    /**
     * One-row matrices, such as those built by encode's fallback, count as linear.
     */
    private boolean isLinearBarcode(BitMatrix matrix) {
        return matrix.getHeight() == 1;
    }
}
