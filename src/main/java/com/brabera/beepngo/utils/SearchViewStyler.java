/*
 * Restyles the internal views of a framework SearchView. Each child view is found by its
 * "android:id/..." name through getIdentifier, and each step is skipped when that view is not
 * found. styleSearchView swaps the search button image, widens the text field, sets its hint, size
 * and colours, whitens the submit area and plate, and collapses the magnifier icon.
 * styleSearchViewCompact does the text styling and icon collapse too, but draws the magnifier
 * inside the hint with an ImageSpan.
 */
package com.brabera.beepngo.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.brabera.beepngo.R;

public class SearchViewStyler {

    public static void styleSearchView(Context context, SearchView view, int hintResId) {
        Resources res = context.getResources();
        // A fully qualified name with null type and package lets getIdentifier resolve the
        // framework id; the null check covers lookups that find nothing.
        ImageView searchButton = (ImageView)view.findViewById(res.getIdentifier("android:id/search_button", null, null));
        if (searchButton != null) {
            searchButton.setImageResource(R.drawable.ab_search);
        }
        TextView searchText = (TextView)view.findViewById(res.getIdentifier("android:id/search_src_text", null, null));
        if (searchText != null) {
            ViewGroup.LayoutParams params = searchText.getLayoutParams();
            // Edits the existing layout params in place and sets them back so the change takes
            // effect.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            searchText.setLayoutParams(params);
            // A hintResId of zero or less leaves the current hint unchanged.
            if (hintResId > 0) {
                searchText.setHint(hintResId);
            }
            // The float overload of setTextSize uses scaled pixels, so the size follows the user's
            // font setting.
            searchText.setTextSize(20.0f);
            searchText.setTextColor(res.getColor(R.color.black));
            searchText.setHintTextColor(res.getColor(R.color.text_light_grey));
        }

        // Use a solid background color instead of the default background.
        View submitArea = view.findViewById(res.getIdentifier("android:id/submit_area", null, null));
        if (submitArea != null) {
            submitArea.setBackgroundColor(res.getColor(R.color.white));
        }
        View searchPlate = view.findViewById(res.getIdentifier("android:id/search_plate", null, null));
        if (searchPlate != null) {
            searchPlate.setBackgroundColor(res.getColor(R.color.white));
        }

        // We hide the magnifier icon in favor of an unobscured EditText by setting its
        // maxWidth to 0 and removing its drawable.
        ImageView searchIcon = (ImageView)view.findViewById(res.getIdentifier("android:id/search_mag_icon", null, null));
        if (searchIcon != null) {
            // Hide the search mag icon to avoid obscuring the search hint
            searchIcon.setAdjustViewBounds(true);
            // A max width of zero with adjusted bounds, wrap-content params and no drawable leave
            // the icon taking no width.
            searchIcon.setMaxWidth(0);
            searchIcon.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            searchIcon.setImageDrawable(null);
        }
    }

    /**
     * A version of the styleSearchView method that shows the search icon inside the hint text
     * instead of as a separate view.
     */
    public static void styleSearchViewCompact(Context context, SearchView view, int hintResId) {
        Resources res = context.getResources();
        TextView searchText = (TextView)view.findViewById(res.getIdentifier("android:id/search_src_text", null, null));
        if (searchText != null) {
            ViewGroup.LayoutParams params = searchText.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            searchText.setLayoutParams(params);
            if (hintResId > 0) {
                // The hint is built before setTextSize(20f) below, so the embedded icon is sized
                // from the text size in effect before this restyle.
                searchText.setHint(prependSearchIcon(res, searchText, res.getString(hintResId)));
            }
            searchText.setTextSize(20.0f);
            searchText.setTextColor(res.getColor(R.color.black));
            searchText.setHintTextColor(res.getColor(R.color.text_light_grey));
        }
        ImageView searchIcon = (ImageView)view.findViewById(res.getIdentifier("android:id/search_mag_icon", null, null));
        if (searchIcon != null) {
            searchIcon.setAdjustViewBounds(true);
            searchIcon.setMaxWidth(0);
            searchIcon.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            searchIcon.setImageDrawable(null);
        }

        View searchPlate = view.findViewById(res.getIdentifier("android:id/search_plate", null, null));
        if (searchPlate != null) {
            searchPlate.setBackgroundColor(res.getColor(R.color.white));
        }
    }

    private static CharSequence prependSearchIcon(Resources res, TextView searchText, CharSequence title) {
        Drawable drawable = res.getDrawable(R.drawable.ic_search_light);
        // getTextSize is in pixels; e.g. a 40 px text size gives a 50 px square icon.
        int offset = (int)(searchText.getTextSize() * 1.25);
        drawable.setBounds(0 , 0, offset, offset);
        // The span covers only the middle of the three spaces, leaving one space on each side of
        // the icon before the title.
        SpannableStringBuilder s = new SpannableStringBuilder("   ");
        ImageSpan is = new ImageSpan(drawable);
        s.setSpan(is, 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.append(title);
        return s;

    }
}
