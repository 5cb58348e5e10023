/*
 * Shows an image fitted into the view, or into a chosen base rectangle, and lets callers pan, zoom
 * and rotate it about a pivot. Changes to layout, drawable, base orientation or base rectangle go
 * through resetOriginalValues, which rebuilds the fit matrix. Every transform setter then calls
 * updateImageMatrix, which puts translation, scale and rotations on top of that fit matrix and
 * passes the result to setImageMatrix. getScaledMatrix repeats the same build for a larger output
 * surface. The first draw also stores the canvas's maximum bitmap size in a class-wide field, and
 * getMaxBitmapSize waits on that field.
 */
package com.brabera.beepngo.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdjustCardImageView extends ImageView {
	private static final Logger logger = LoggerFactory.getLogger(AdjustCardImageView.class);
	/**
	 * Degrees the image is turned before fitting, so the fit sizes the rotated bounds rather than
	 * the raw image.
	 */
	private float mBaseOrientation = 0.0f;
	private RectF mBaseDimens = null;       // perform all transforms as if the view was this size
	private Float mPivotX = null;        // pivot translation,rotation,skew at this point (relative to top/left of view)
	private float mImageWidth = 0.0f;
	private float mImageHeight = 0.0f;
	/**
	 * The transform state is kept apart from the fit matrix, so a refit after layout keeps the
	 * user's pan, zoom and rotations.
	 */
	private float mScale = 1.0f;
	private float mTranslateX = 0.0f;
	private float mTranslateY = 0.0f;
	private float mRotationZ = 0.0f;
	private float mRotationX = 0.0f;
	private float mRotationY = 0.0f;
	private Float mPivotY = null;        // pivot translation,rotation,skew at this point (relative to top/left of view)
	private Matrix mOrigMatrix = new Matrix();
	/**
	 * Shared by all instances and written by whichever view draws first; the write and
	 * getMaxBitmapSize's wait both use the class monitor.
	 */
	private static PointF mMaxBitmapSize = null;

	public AdjustCardImageView(Context context) {
		super(context);
	}

	public AdjustCardImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdjustCardImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	// blocks until the first draw has reported the canvas's max bitmap size
	public static synchronized PointF getMaxBitmapSize() throws InterruptedException {
		// The loop copes with spurious wakeups. onDraw runs on the thread that draws the view, so
		// calling this on that thread before the first draw would never return.
		while (mMaxBitmapSize == null)
			AdjustCardImageView.class.wait();
		return mMaxBitmapSize;
	}

	public void setBaseOrientation(float baseOrientation) {
		mBaseOrientation = baseOrientation;
		resetOriginalValues(getWidth(), getHeight());
	}

	public void setPivot(float x, float y) {
		mPivotX = x;
		mPivotY = y;
	}

	public void setScaleRectBase(RectF baseDimens) {
		mBaseDimens = baseDimens;
		resetOriginalValues(getWidth(), getHeight());
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		// Runs on each layout, and the fit depends on the new size, so the fit is rebuilt here for
		// r - l by b - t.
		boolean changed = super.setFrame(l, t, r, b);
		resetOriginalValues(r - l, b - t);
		return changed;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (drawable != null) {
			// Drawables without an intrinsic size report -1, which fails the positive-size check
			// in computeFitMatrix and leaves the fit as identity.
			mImageWidth = drawable.getIntrinsicWidth();
			mImageHeight = drawable.getIntrinsicHeight();
		} else {
			mImageWidth = 0.0f;
			mImageHeight = 0.0f;
		}
		resetOriginalValues(getWidth(), getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The field is checked without the lock so that later draws skip synchronizing; if two
		// views race, both store a size and the last write wins.
		if (mMaxBitmapSize == null) {
			synchronized (AdjustCardImageView.class) {
				mMaxBitmapSize = new PointF(canvas.getMaximumBitmapWidth(), canvas.getMaximumBitmapHeight());
				AdjustCardImageView.class.notifyAll();
			}
		}
	}

	private void resetOriginalValues(float viewWidth, float viewHeight) {
		float left = 0, top = 0;
		// A base rectangle replaces the view size and adds its left/top offset to the fit.
		if (mBaseDimens != null) {
			viewWidth = mBaseDimens.width();
			viewHeight = mBaseDimens.height();
			left = mBaseDimens.left;
			top = mBaseDimens.top;
		}
		mOrigMatrix = computeFitMatrix(viewWidth, viewHeight, left, top);
		logger.debug("::resetOriginalValues mOrigMatrix:{} ", mOrigMatrix);
		updateImageMatrix();
	}

	/**
	 * Builds rotation, then a shift back to the origin, then a uniform scale, then a centering
	 * offset, so the whole image fits inside baseWidth by baseHeight at baseLeft/baseTop; returns
	 * identity if any size is zero or negative.
	 */
	private Matrix computeFitMatrix(float baseWidth, float baseHeight, float baseLeft, float baseTop) {
		Matrix m = new Matrix();
		if (baseWidth > 0 && baseHeight > 0 && mImageWidth > 0 && mImageHeight > 0) {
			RectF imgRectOrig = new RectF(0, 0, mImageWidth, mImageHeight);
			RectF rect = new RectF(0, 0, mImageWidth, mImageHeight);
			if (mBaseOrientation != 0) {
				m.postRotate(mBaseOrientation);
				m.mapRect(rect, imgRectOrig);
				// Rotating about the origin pushes the bounds into negative space; for example, 90
				// degrees turns a 100x50 image into left -50..0, top 0..100, so this shifts it
				// back by (50, 0).
				m.postTranslate(-rect.left, -rect.top);
				m.mapRect(rect, imgRectOrig);
			}
			float scaleW = baseWidth / rect.width();
			float scaleH = baseHeight / rect.height();
			// Taking the smaller factor keeps the whole image visible; for example, 100x50 in a
			// 200x200 base gives scaleW 2, scaleH 4, scale 2, and a 200x100 rect.
			float scale = Math.min(scaleW, scaleH);
			m.postScale(scale, scale);
			m.mapRect(rect, imgRectOrig);

			// The width-limited case leaves spare height to split; in the example, top gains (200
			// - 100) / 2 = 50.
			if (scale == scaleW) {
				baseTop += (baseHeight - rect.height()) / 2;
			} else {
				baseLeft += (baseWidth - rect.width()) / 2;
			}
			// recompute every time, so rect is up to date for base 
			m.postTranslate(baseLeft, baseTop);
			m.mapRect(rect, imgRectOrig);
		}
		return m;
	}

	private void updateImageMatrix() {
		// The pivot defaults to the view's current centre until setPivot is called.
		float pivotX = mPivotX != null ? mPivotX : getWidth() / 2.0f;
		float pivotY = mPivotY != null ? mPivotY : getHeight() / 2.0f;
		setImageMatrix(buildTransformMatrix(mOrigMatrix, mTranslateX, mTranslateY, mScale, pivotX, pivotY));
	}

	/**
	 * Builds the same transform for a surface newScale times the view size, for example to draw at
	 * higher resolution. Sizes, offsets, translation and pivot are multiplied, while mScale and
	 * the angles stay unchanged because they are relative.
	 */
	public Matrix getScaledMatrix(float newScale) {
		float viewWidth, viewHeight, left = 0, top = 0;
		if (mBaseDimens == null) {
			viewWidth = getWidth() * newScale;
			viewHeight = getHeight() * newScale;

		} else {
			viewWidth = mBaseDimens.width() * newScale;
			viewHeight = mBaseDimens.height() * newScale;
			left = mBaseDimens.left * newScale;
			top = mBaseDimens.top * newScale;

		}
		Matrix m = computeFitMatrix(viewWidth, viewHeight, left, top);
		float pivotX = mPivotX != null ? mPivotX : getWidth() / 2.0f;
		float pivotY = mPivotY != null ? mPivotY : getHeight() / 2.0f;

		return buildTransformMatrix(m, mTranslateX * newScale, mTranslateY * newScale, mScale, pivotX * newScale, pivotY * newScale);
	}

	private Matrix buildTransformMatrix(Matrix baseMatrix, float tX, float tY, float scale, float pivotX, float pivotY) {
		// Works on a copy so the fit matrix stays reusable; because the translation is subtracted,
		// a positive tX moves the image left.
		Matrix m = new Matrix(baseMatrix);

		// order:
		//   0. build base Matrix
		//   1. post translate(-tx,-ty) - returns to un-translated config
		//   2. post translate(-px,-py) - move pivot point to origin
		//   3. post scale
		//   4. post rotate
		//   5. post skewX
		//   6. post skewY
		//   7. post translate(px,py) - return to un-untranslated position, now centered around pivot
		m.postTranslate(-tX, -tY);
		m.postTranslate(-pivotX, -pivotY);
		m.postScale(scale, scale);
		m.postRotate(mRotationZ);

		// Puts sin and cos into the perspective row, so each point is divided by sin·y + cos, with
		// y measured from the pivot; this tilts the image in perspective along y. An angle of zero
		// is skipped because it would give the identity.
		if (mRotationX != 0.0f) {
			Matrix m2 = new Matrix();
			float angle = mRotationX;
			double rads = angle / 180 * Math.PI;
			float fsin = (float) Math.sin(rads);
			float fcos = (float) Math.cos(rads);
			logger.debug("Skewing X axis angle:{} radians:{} sin:{} cos:{}", angle, rads, fsin, fcos);
			m2.setValues(new float[]{
					1, 0, 0,
					0, fcos, -fsin,
					0, fsin, fcos});
			logger.debug("Skew X Matrix: {}", m2);
			m.postConcat(m2);
		}
		// Same construction for the other axis: x feeds the divisor, giving perspective along x.
		if (mRotationY != 0.0f) {
			Matrix m2 = new Matrix();
			float angle = mRotationY;
			double rads = angle / 180 * Math.PI;
			float fsin = (float) Math.sin(rads);
			float fcos = (float) Math.cos(rads);
			logger.debug("Skewing Y axis angle:{} radians:{} sin:{} cos:{}", angle, rads, fsin, fcos);
			m2.setValues(new float[]{
					fcos, 0, fsin,
					0, 1, 0,
					-fsin, 0, fcos});
			logger.debug("Skew Y Matrix: {}", m2);
			m.postConcat(m2);
		}
		m.postTranslate(pivotX, pivotY);

		logger.debug("X-Form Matrix: {}", m);
		return m;
	}

	/**
	 * Accumulates, unlike the absolute setters; each setter rebuilds the image matrix at once.
	 */
	public void translateBy(float dx, float dy) {
		mTranslateX += dx;
		mTranslateY += dy;
		updateImageMatrix();
	}

	public void setScaleAbsolute(float value) {
		mScale = value;
		updateImageMatrix();
	}

	/**
	 * Multiplies the current scale, so two calls with 2 give a scale of 4 relative to the fit.
	 */
	public void setScaleRelative(float factor) {
		mScale *= factor;
		updateImageMatrix();
	}

	public void setRotationZAxis(float angle) {
		mRotationZ = angle;
		updateImageMatrix();
	}

	public void setRotationXAxis(float angle) {
		mRotationX = angle;
		updateImageMatrix();
	}

	public void setRotationYAxis(float angle) {
		mRotationY = angle;
		updateImageMatrix();
	}
}
