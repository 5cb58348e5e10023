package com.brabera.beepngo.utils;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brabera.beepngo.widgets.TypefaceSpan;

public class TextViewHelper {

	public static void applyHtml(TextView view) {
		// Reparses the current text as HTML. toString drops any existing spans, and a second call
		// parses text whose tags were already consumed.
		view.setText(Html.fromHtml(view.getText().toString()));
		// Needed for links in the HTML to respond to taps.
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	public static CharSequence createLightText(Context context, String plainText) {
		SpannableStringBuilder styledText = new SpannableStringBuilder();
		styledText.append(plainText);
		TypefaceSpan typefaceSpan = new TypefaceSpan(context, "fonts/Roboto-Light.ttf");
		// The span covers the whole string; an empty string gets a zero-length span.
		styledText.setSpan(typefaceSpan, 0, styledText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return styledText;
	}
	
	/**
	 * Apply the light version of Roboto to a plain text string.
	 */
	public static CharSequence getLightText(Context context, String plainText) {
		return createLightText(context, plainText);
	}
	
	/**
	 * Set the text of an EditText and place the cursor at the end of the new text.
	 */
	public static void setEditTextContent(EditText editText, CharSequence text) {
		
		// Null leaves the current content and cursor untouched.
		if (text != null) {
			editText.setText(text);
			
			// Move the cursor to the end of the text
			editText.setSelection(editText.getText().length());
		}
	}
	
	/**
	 * Set the text of a TextView or hide it if there is no text.
	 */
	public static void setTextOrHideIfEmpty(TextView textView, CharSequence text) {
		setTextOrHide(textView, text, org.apache.commons.lang3.StringUtils.isBlank(text), textView);
	}
	
	public static void setTextOrHide(TextView textView, CharSequence text, boolean hideText, View goneView) {
		if (hideText) {
			// When hidden, the text is not updated, so the previous text stays on the hidden view.
			goneView.setVisibility(View.GONE);
		}
		else {
			goneView.setVisibility(View.VISIBLE);

			textView.setText(text);
		}	
	}
	

}
