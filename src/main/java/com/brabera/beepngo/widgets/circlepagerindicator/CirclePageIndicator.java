/*
 * Draws one circle per adapter page in a row centred in the padded area, and marks the pager's
 * current page. setViewPager registers this view as the pager's page listener and reads the
 * current item. From then on, onPageSelected moves the mark and redraws. All three page events are
 * forwarded to the optional listener. The styling setters change the four paints, the radius or
 * the gap, then redraw. With no pager, no adapter or zero pages, nothing is drawn.
 */
package com.brabera.beepngo.widgets.circlepagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle per page of a ViewPager, in a centred row. Other pages' circles are filled with the
 * page colour and outlined with the stroke colour and width; the open page's circle uses the fill
 * colour and the opened-page stroke. Page events are passed on to the listener set here.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint openedStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * Index of the marked circle, taken from the pager on attach and on each selection, never from
     * scroll offsets.
     */
    private int currentPage;
    /**
     * Circle radius in pixels: 4 dp unless setRadius replaces it.
     */
    private float radius;
    /** The gap between two circles, as a multiple of the radius. */
    private float spaceRatioBetweenDots = 1f;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagePaint.setStyle(Paint.Style.FILL);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        openedStrokePaint.setStyle(Paint.Style.STROKE);
        radius = 4 * getResources().getDisplayMetrics().density;
    }

    public void setViewPager(ViewPager viewPager) {
        // Unregistering from the previous pager keeps it from moving the mark after a switch.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setSpaceRatioBetweenDots(float ratio) {
        spaceRatioBetweenDots = ratio;
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(float width) {
        strokePaint.setStrokeWidth(width);
        invalidate();
    }

    public void setPageColor(int color) {
        pagePaint.setColor(color);
        invalidate();
    }

    public void setOpenedPageStrokeColor(int color) {
        openedStrokePaint.setColor(color);
        invalidate();
    }

    public void setOpenedPageStrokeWidth(float width) {
        openedStrokePaint.setStrokeWidth(width);
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        // Centre-to-centre distance is a diameter plus the gap. With radius 4 and ratio 1 the step
        // is 12. Three pages then span 24 between the outer centres, so in a 100-pixel view
        // without padding left is 38 and the centres fall at 38, 50 and 62.
        float step = 2 * radius + spaceRatioBetweenDots * radius;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - (count - 1) * step) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float cx = left + i * step;
            boolean opened = i == currentPage;
            canvas.drawCircle(cx, cy, radius, opened ? fillPaint : pagePaint);
            Paint stroke = opened ? openedStrokePaint : strokePaint;
            // A stroke width of 0 would draw a hairline, so outlines appear only once a width has
            // been set.
            if (stroke.getStrokeWidth() > 0) {
                canvas.drawCircle(cx, cy, radius, stroke);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Scrolling only forwards the event; the mark moves in onPageSelected alone.
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // currentPage changes and a redraw is requested before the listener is called.
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
