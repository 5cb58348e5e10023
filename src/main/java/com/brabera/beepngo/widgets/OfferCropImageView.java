/*
 * Scales an offer's picture through the image matrix. Each input that affects the placement
 * recomputes the matrix: the drawable, the frame, the crop alignment and the offer type. Callers
 * may therefore set them in any order. Nothing is applied until the view has a padded size and the
 * drawable a positive intrinsic size. Barcode and voucher pictures are fitted whole and centred.
 * Other pictures fill the view and lose their bottom, or both ends evenly when centring is on.
 */
package com.brabera.beepngo.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brabera.beepngo.offers.OfferType;

/**
 * An offer's picture: scaled to fill the view and cropped, keeping the top of the picture unless
 * the crop is set to be centred. Barcode and voucher offers show their whole picture instead, so
 * no part of a printed coupon is cut off.
 */
public class OfferCropImageView extends ImageView {

    private boolean cropCenterAligned;
    private OfferType offerType;

    public OfferCropImageView(Context context) {
        this(context, null);
    }

    public OfferCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without the MATRIX scale type the matrix built by updateImageMatrix would be ignored.
        setScaleType(ScaleType.MATRIX);
    }

    public void setIsCropCenterAligned(boolean cropCenterAligned) {
        this.cropCenterAligned = cropCenterAligned;
        updateImageMatrix();
    }

    public void setOfferType(OfferType offerType) {
        this.offerType = offerType;
        updateImageMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        updateImageMatrix();
        return changed;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateImageMatrix();
    }

    private void updateImageMatrix() {
        Drawable drawable = getDrawable();
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float width = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        // Example with a 300 by 200 view and a 100 by 100 picture: filling takes scale max(3, 2) =
        // 3, giving 300 by 300 at dx 0 and dy 0 (top kept), or dy -50 when centred. Fitting whole
        // takes min = 2, giving 200 by 200 at dx 50 and dy 0.
        boolean whole = OfferType.isBarcodeOrVoucher(offerType);
        float scale = whole ? Math.min(viewWidth / width, viewHeight / height)
                : Math.max(viewWidth / width, viewHeight / height);
        float dx = (viewWidth - width * scale) / 2f;
        float dy = whole || cropCenterAligned ? (viewHeight - height * scale) / 2f : 0f;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(Math.round(dx), Math.round(dy));
        setImageMatrix(matrix);
    }
}
