/*
 * A WebView whose measured height is capped at maxHeight after normal measuring. A maxHeight of 0,
 * the default, or a negative value leaves the height uncapped.
 */
package com.brabera.beepngo.fragments.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MaxHeightWebView extends WebView {
	
	private int maxHeight;

	public MaxHeightWebView(Context context) {
		super(context);
	}

	public MaxHeightWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MaxHeightWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int myHeight = getMeasuredHeight();
		// Only the height is clamped and the measured width is kept; for example, 900 px measured
		// with a 600 px max becomes 600 px.
		if ( maxHeight > 0 && myHeight > maxHeight )
			setMeasuredDimension(getMeasuredWidth(), maxHeight);
	}

	public int getMaxHeight() {
		return maxHeight;
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}
	
}
