/*
 * Draws the scan overlay over a camera preview: a rounded white outline around the card area and,
 * once detection info is set, a partly transparent white shade outside the card plus a solid white
 * bar for each edge the detector reports. setCameraPreviewRect and setCardBounds supply the
 * geometry, and onDraw draws nothing until both are set. The view also holds the captured card
 * bitmap and gives the top-left position that centres it on the card.
 */
package com.brabera.beepngo.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import io.card.payment.DetectionInfo;

public class CameraOverlayView extends View {

	private final Paint edgePaint;
	private final Paint shadePaint;
	private final Paint strokePaint;
	private RectF topEdgeRect;
	private RectF rightEdgeRect;
	private RectF bottomEdgeRect;
	private RectF leftEdgeRect;
	private RectF cardRect;
	private RectF cameraPreviewRect;
	private Path cutoutPath;
	private DetectionInfo detectionInfo;
	private Bitmap bitmap;
	private float scale = 1f;

	public CameraOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Line thickness unit: 1 at density 1.5 and 2 at density 3.0; at density 1.0 it is about
		// 0.67, which buildEdgeRect truncates to 0.
		scale = getResources().getDisplayMetrics().density / 1.5f;

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadePaint.clearShadowLayer();
		shadePaint.setStyle(Paint.Style.FILL);
		shadePaint.setColor(0x88ffffff);

		edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		edgePaint.setStyle(Paint.Style.FILL);
		edgePaint.setColor(0xffffffff);
	}

	public void setDetectionInfo(DetectionInfo currentDetectionInfo) {
		// Force cleaning of previous overlay
		if (detectionInfo != null)
			invalidate();
		detectionInfo = currentDetectionInfo;
	}

	/**
	 * The cutout needs cameraPreviewRect, so setCameraPreviewRect must be called first; otherwise
	 * cutoutPath is not rebuilt here.
	 */
	public void setCardBounds(final Rect finalCardRect, final int currentScanOrientation) {
		cardRect = new RectF(finalCardRect);
		topEdgeRect = buildEdgeRect(cardRect.left, cardRect.top, cardRect.right, cardRect.top);
		rightEdgeRect = buildEdgeRect(cardRect.right, cardRect.top, cardRect.right, cardRect.bottom);
		bottomEdgeRect = buildEdgeRect(cardRect.left, cardRect.bottom, cardRect.right, cardRect.bottom);
		leftEdgeRect = buildEdgeRect(cardRect.left, cardRect.top, cardRect.left, cardRect.bottom);
		invalidate();

		if (cameraPreviewRect != null) {
			final float radius = cardRect.width() * 0.04f;
			cutoutPath = new Path();
			cutoutPath.addRect(new RectF(cameraPreviewRect), Path.Direction.CW);
			// Opposite winding directions make the rounded card area a hole under the default
			// winding fill, so the shade covers only the preview around the card.
			cutoutPath.addRoundRect(new RectF(cardRect), radius, radius, Path.Direction.CCW);
		}
	}

	public void setBitmap(Bitmap bitmap) {
		// The old bitmap is recycled, so anyone still holding it from getBitmap must not draw it
		// afterwards.
		if (this.bitmap != null) {
			this.bitmap.recycle();
			this.bitmap = null;
		}
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public float getCardX() {
		// Gives the left edge that centres the bitmap on the card; for example, a centre of 500
		// with a 200-wide bitmap gives 400. Needs setCardBounds and setBitmap first.
		return cardRect.centerX() - bitmap.getWidth() / 2;
	}

	public float getCardY() {
		return cardRect.centerY() - bitmap.getHeight() / 2;
	}

	/**
	 * Returns a bitmap built from the whole held bitmap, or null when there is none or it has been
	 * recycled.
	 */
	public Bitmap getCardImage() {
		if (bitmap != null && !bitmap.isRecycled()) {
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
		} else {
			return null;
		}
	}

	/**
	 * Pads a line segment by the thickness on every side, turning a card side into a thin filled
	 * bar; for example, a top edge from (10,20) to (110,20) with thickness 2 becomes 8..112 by
	 * 18..22.
	 */
	private RectF buildEdgeRect(float startX, float startY, float stopX, float stopY) {
		int thickness = (int) (1 * scale);
		RectF edgeRect = new RectF();
		edgeRect.left = Math.min(startX, stopX) - thickness;
		edgeRect.right = Math.max(startX, stopX) + thickness;
		edgeRect.top = Math.min(startY, stopY) - thickness;
		edgeRect.bottom = Math.max(startY, stopY) + thickness;
		return edgeRect;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (cardRect == null || cameraPreviewRect == null)
			return;

		canvas.save();

		// The corner radius is 4% of card width, the same as the cutout's, so the outline follows
		// the hole.
		final float radius = cardRect.width() * 0.04f;

		// Draw preview shade
		if (detectionInfo != null)
			canvas.drawPath(cutoutPath, shadePaint);

		// Draw image stroke
		strokePaint.clearShadowLayer();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(0xFFFFFFFF);
		canvas.drawRoundRect(cardRect, radius, radius, strokePaint);

		// Draw edges
		if (detectionInfo != null) {
			if (detectionInfo.topEdge) {
				canvas.drawRect(rightEdgeRect, edgePaint);
			}
			if (detectionInfo.bottomEdge) {
				canvas.drawRect(leftEdgeRect, edgePaint);
			}
			if (detectionInfo.leftEdge) {
				canvas.drawRect(topEdgeRect, edgePaint);
			}
			if (detectionInfo.rightEdge) {
				canvas.drawRect(bottomEdgeRect, edgePaint);
			}
		}

		canvas.restore();
	}

	public void setCameraPreviewRect(Rect cameraPreviewRect) {
		this.cameraPreviewRect = new RectF(cameraPreviewRect);
	}
}
