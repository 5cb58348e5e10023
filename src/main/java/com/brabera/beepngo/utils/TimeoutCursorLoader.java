/*
 * Loads a provider query into a Cursor like CursorLoader, differing only in a 3500 ms update
 * throttle applied at construction.
 */
package com.brabera.beepngo.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

public class TimeoutCursorLoader extends CursorLoader {
	public TimeoutCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
							   String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
		// reload on content changes at most every 3.5 seconds
		setUpdateThrottle(3500);
	}
}
