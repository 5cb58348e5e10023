/*
 * Static Android helpers covering several areas: copying a cursor row into a Bundle, shaping URI,
 * URL and email strings, time checks, activity liveness, and UI touches such as colors, pressed
 * states, text measurement, keyboard hiding and swipe-refresh colors. It also validates postal
 * codes and picks input types for them, loads HTML into a WebView with logging, describes intents
 * and bundles for logs, reads the status bar height and produces an MD5 hex digest. The class
 * holds no mutable state, only a logger and a fixed color cycle. md5 relies on toHex for
 * formatting, and matchesPostalCode selects its regex through postalCodePattern by country code.
 */
package com.brabera.beepngo.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brabera.beepngo.R;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {

	private static final Logger LOG = LoggerFactory.getLogger(CommonUtils.class);

	/**
	 * The cycle used by getColorForIndex. With four entries, index 5 wraps to bng_green.
	 */
	private static int[] colorResIds = {
			R.color.bng_pink,
			R.color.bng_green,
			R.color.bng_purple,
			R.color.bng_orange,
	};

	/**
	 * Leaves the cursor open, so the caller still has to close it.
	 */
	public static Bundle cursorToBundle(Cursor c) {
		return cursorToBundleAndClose(c, false);
	}

	/**
	 * Reads only the cursor's current row and never moves it, so the caller must position the
	 * cursor first. Every column is stored as a string under its column name; if two columns share
	 * a name, the later one overwrites the earlier. A null cursor yields a null Bundle.
	 */
	public static Bundle cursorToBundleAndClose(Cursor c, boolean alsoClose) {
		Bundle b = null;

		if (c != null) {
			b = new Bundle();
			for (int i = 0; i < c.getColumnCount(); i++) {
				int fieldType = c.getType(i);
				b.putString(c.getColumnName(i), c.getString(i));
			}
		}

		if (c != null && alsoClose) {
			c.close();
		}

		return b;
	}

	public static Uri withFileScheme(Uri fileUri) {
		// Only URIs without a scheme get "file". URIs that already have one, such as content:, are
		// returned unchanged.
		if (fileUri != null && TextUtils.isEmpty(fileUri.getScheme())) {
			fileUri = fileUri.buildUpon()
					.scheme("file")
					.build();
		}
		return fileUri;
	}

	public static long currentTimeSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	public static String elapsedMillisString(long startNanoTime) {
		// Dividing nanoseconds by 1,000,000 gives whole milliseconds, truncated, so 2,500,000 ns
		// produces "2ms".
		long elapsedMicros = (System.nanoTime() - startNanoTime) / 1000000;
		return "" + elapsedMicros + "ms";
	}

	public static String emailAddressFromUrl(String emailUrl) throws IllegalArgumentException {
		// A null URL throws NullPointerException here. Splitting with limit 2 keeps any later
		// colons in the result, and a bare "mailto:" returns an empty string.
		if (! emailUrl.startsWith("mailto:")) {
			throw new IllegalArgumentException("Invalid email Url - must begin with \"mailto:\" - " + emailUrl);
		}

		String[] emailUrlParts = emailUrl.split(":", 2);

		if (emailUrlParts.length < 2) {
			throw new IllegalArgumentException("Incomplete email Url - " + emailUrl);
		}

		return emailUrlParts[1];
	}

	public static String ensureHttpScheme(String url) {
		if (! url.startsWith("http:") && ! url.startsWith("https:")) {
			return "http://" + url;
		}
		return url;
	}

	public static boolean isBeforeNow(long epochSeconds) {
		TimeZone tz = TimeZone.getDefault();
		// Shifts the current time by the default zone's offset at the given instant, then compares
		// in seconds. In a zone at -18,000,000 ms, "now" moves back 18,000 s. A value equal to
		// that shifted "now" counts as before.
		long localNow = (System.currentTimeMillis() + tz.getOffset(epochSeconds * 1000L)) / 1000;
		return epochSeconds <= localNow;
	}

	public static boolean isActivityGone(Activity activity) {
		// An activity counts as gone when it is null, finishing, or (on API 17 and later)
		// destroyed.
		if (activity == null ||
				activity.isFinishing() ||
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isActivityDestroyed(activity))) {
			return true;
		}
		return false;
	}

	/**
	 * isDestroyed exists only from API 17, so it is called from this separate method that
	 * isActivityGone reaches only behind the SDK check.
	 */
	@TargetApi(17)
	private static boolean isActivityDestroyed(Activity activity) {
		return activity.isDestroyed();
	}

	public static int getColorForIndex(Context context, int index) {
		// The index wraps modulo the cycle length, so 6 gives bng_purple. A negative index gives a
		// negative remainder and an out-of-bounds access, so the index must be non-negative.
		return context.getResources().getColor(colorResIds[index % colorResIds.length]);
	}


	public static int maxTextWidth(Context context, TextView textView, int[] textResIds) {
		// Measures with the TextView's own Paint after setting its typeface and size on it. The
		// widest width is truncated and then increased by one, so 37.4 px returns 38, and an empty
		// array returns 1.
		Paint p = textView.getPaint();
		Resources r = context.getResources();
		float textSize = textView.getTextSize();

		p.setTypeface(textView.getTypeface());
		p.setTextSize(textSize);

		float width = 0.0f;
		for (int textResId : textResIds) {
			float helpWidth = p.measureText(r.getString(textResId));
			if (helpWidth > width) {
				width = helpWidth;
			}
		}
		return (int)width + 1;
	}

	public static void setBrandColorScheme(SwipeRefreshLayout swipeRefreshLayout) {
		swipeRefreshLayout.setColorSchemeResources(R.color.bng_blue,
				R.color.bng_pink,
				R.color.bng_green,
				R.color.bng_purple,
				R.color.bng_orange);
	}

	public static boolean matchesPostalCode(String zipCode, String country) {
		// Null arguments throw here. For countries with no specific pattern, any string matches.
		return zipCode.matches(postalCodePattern(country));
	}

	private static String postalCodePattern(String country) {
		// Compares against the locales' two-letter codes: "US", "CA" (for both Canadian locales)
		// and "GB". A value of "UK" therefore gets the accept-all pattern.
		if (country.equalsIgnoreCase(Locale.US.getCountry())) {
			return "^\\d{5}\\p{Punct}?\\s?(?:\\d{4})?$";
		}
		else if (country.equalsIgnoreCase(Locale.CANADA.getCountry()) ||
				country.equalsIgnoreCase(Locale.CANADA_FRENCH.getCountry())) {
			// Canada pattern
			return "^([A-Za-z]\\d[A-Za-z][\\s-]*\\d[A-Za-z]\\d)$";
		}
		else if (country.equalsIgnoreCase(Locale.UK.getCountry())) {
			// UK pattern
			return "^[a-zA-Z]{1,2}[0-9][0-9A-Za-z]{0,1} {0,1}[0-9][A-Za-z]{2}$";
		}
		else {
			return ".*"; // accept any sequence for unknown country
		}
	}

	public static void hideKeyboard (Activity activity) {
		// Does nothing unless a focused view with a window token exists.
		if (activity != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	// input type for a postal code field: numeric for the US, text otherwise
	public static int getCountryType(String country) {
		// The parentheses make the number/text choice first and then OR both flags onto it. A null
		// country gets the text class.
		return (country != null && country.equalsIgnoreCase(Locale.US.getCountry())
				? InputType.TYPE_CLASS_NUMBER
				: InputType.TYPE_CLASS_TEXT) | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS |
				InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
	}

	public static void setPressedState(View view, Drawable drawable, boolean pressed) {
		if (drawable != null && view != null) {
			// A ColorDrawable is dimmed through its alpha (128 pressed, 255 released). Other
			// drawables get a translucent black overlay drawn with SRC_ATOP, and invalidate then
			// triggers a redraw either way.
			if (drawable instanceof ColorDrawable) {
				((ColorDrawable) drawable).setAlpha(pressed ? 128 : 255);
			}
			else {
				if (pressed) {
					drawable.setColorFilter(0x44000000, PorterDuff.Mode.SRC_ATOP);
				}
				else {
					drawable.clearColorFilter();
				}
			}
			view.invalidate();
		}
		else {
			LOG.trace("setPressedState: no drawable! " + view);
		}
	}

	public static String replaceLastCommaSegment(String s, String replacementSegment) {
		StringBuilder sb = new StringBuilder(s);

		// Replaces the second-to-last ", " separator. For "a, b, c" with "X", segmentEnd is 4,
		// segmentStart is 1, and the result is "aXb, c". With one separator, segmentStart is -1;
		// with none, or with a separator at index 0, it is 0. In all three cases the string comes
		// back unchanged.
		int segmentEnd = s.lastIndexOf(", ");
		int segmentStart = segmentEnd > 0 ? s.lastIndexOf(", ", segmentEnd - 1) : 0;

		if (segmentStart > 0) {
			sb.replace(segmentStart, segmentStart + 2, replacementSegment);
		}
		return sb.toString();
	}

	public static void loadHtml(final WebView webView, String html, final String tag) {
		// Each call installs a new client on the WebView. That client clears the cache after every
		// finished page and logs only resources whose URL starts with "http".
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				view.clearCache(true);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				if (org.apache.commons.lang3.StringUtils.startsWith(url, "http")) {
					LOG.debug("{}: SPOTZOT onLoadResource: {}", tag, url);
				}
				super.onLoadResource(view, url);
			}
		});
		LOG.debug("{}: SPOTZOT loading: {}", tag, html);
		// The base URL and history URL are null, and the HTML is handed over as UTF-8 text.
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}

	public static String describeIntent(Intent intent) {
		if (intent == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		String action = intent.getAction();
		if (action != null) {
			// Strips the app's package prefix from action names to keep log lines short. Each
			// present part is joined to the previous one with ", ".
			sb.append(action.replace("com.brabera.beepngo.", ""));
		}
		if (intent.getData() != null) {
			if (sb.length() > 0) sb.append(", ");
			sb.append("data:").append(intent.getData());
		}
		// describeBundle returns "" for null extras, so no separator is added. A non-null but
		// empty bundle still adds "extras[]".
		String extrasDescription = describeBundle(intent.getExtras());
		if (extrasDescription.length() > 0) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(extrasDescription);
		}
		return sb.toString();
	}

	public static String describeBundle(Bundle bundle) {
		if (bundle == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder("extras[");
		Iterator<String> iter = bundle.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			// Each value is appended through string conversion, so a null value prints as "null".
			sb.append(key).append("=").append(bundle.get(key));
			if (iter.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	/** Removes the app's notification with the given id from the status bar. */
	public static void cancelNotification(Context context, int id) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	/**
	 * Get the height of the status bar.
	 */
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		// Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0
		// when it is missing, and the method then returns 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public static String toHex(byte[] array) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < array.length; i++) {
			// ORing with 0x100 forces three hex digits, so substring(1,3) keeps a zero-padded
			// byte: 0x0A becomes "10a" and then "0a". A 16-byte MD5 digest becomes 32 characters.
			sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
		}
		return sb.toString();
	}

	/**
	 * Given a string, get the md5 of it.
	 */
	public static String md5(String s) {
		String digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The string is encoded as CP1252 before hashing. If MD5 or that charset is
			// unavailable, null is returned.
			byte[] array = md.digest(s.getBytes("CP1252"));
			digest = toHex(array);
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			digest = null;
		}
		return digest;
	}
}
