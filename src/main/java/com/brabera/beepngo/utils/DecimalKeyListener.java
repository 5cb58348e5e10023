package com.brabera.beepngo.utils;

import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

import java.text.DecimalFormatSymbols;

/**
 * Digit key listener that also accepts the locale decimal separator and '.', and keeps at most one
 * separator in the field.
 */
public class DecimalKeyListener extends NumberKeyListener {

    final char decimalSeparator;
    final char[] acceptedChars;

    public DecimalKeyListener() {
        decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        // 11 slots when the locale separator is '.'. Otherwise 12, so '.' is accepted too and
        // converted in filter. With ',' the set is 0-9, ',' and '.'.
        acceptedChars = new char[decimalSeparator == '.' ? 11 : 12];

        int i;
        // Digits
        for (i=0; i<10; i++) {
            acceptedChars[i] = (char)(i + '0');
        }
        // decimal separator
        acceptedChars[10] = decimalSeparator;
        if (decimalSeparator != '.') {
            acceptedChars[11] = '.';
        }
    }

    protected char[] getAcceptedChars()
    {
        return acceptedChars;
    }

    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        //if changed, replace the source
        CharSequence sourceText = super.filter(source, start, end, dest, dstart, dend);
        // Null from super means nothing changed, so the original range is kept.
        if (sourceText != null) {
            source = sourceText;
            start = 0;
            end = sourceText.length();
        }

        int destLength = dest.length();
        //find out if the dest already has a decimal separator outside the replaced range
        int decimalStart = -1;
        int decimalEnd = -1;
        //search from 0 to the beginning of the insertion
        int index;
        // Only text outside the replaced range counts, so retyping over the existing separator is
        // allowed.
        for (index = 0; index < dstart; index++) {
            if (isDecimalChar(dest.charAt(index))) {
                decimalStart = index;
            }
        }
        //search from the end of the insertion to the end of the dest
        for (index = dend; index < destLength; index++) {
            char c = dest.charAt(index);
            if (isDecimalChar(c)) {
                decimalEnd = index;
            }
        }

        //created only when the source has to be changed
        SpannableStringBuilder modified = null;

        //iterate over the source backwards so offsets of earlier chars stay valid;
        //only one decimal separator may remain in the text
        boolean decimalFound = false;
        for (index=end-1; index>=start; index--) {
            char source_c = source.charAt(index);
            boolean deleteChar = false;
            boolean changeChar = false;
            if (isDecimalChar(source_c)) {
                 //can't have a new and an old
                if (decimalStart >= 0 || decimalEnd >= 0 || decimalFound) {
                    deleteChar = true;
                } else {
                    decimalFound = true;
                    //not already the decimal separator so replace it
                    if (source_c != decimalSeparator) {
                        changeChar = true;
                    }
                }
            }

            if (deleteChar) {
                //edge case, we're deleting a single char
                if (end == start + 1) {
                    return "";
                }

                if (modified == null) {
                    modified = new SpannableStringBuilder(source, start, end);
                }
                //delete one char, starting at the current char and ending before the char that follows
                modified.delete(index-start, index+1-start);
            } else if (changeChar) {
                if (modified == null) {
                    modified = new SpannableStringBuilder(source, start, end);
                }
                modified.replace(index-start, index+1-start, String.valueOf(decimalSeparator));
            }
        }

        // Pasting "1.2.3" into an empty field keeps the last separator and gives "12.3". In a ','
        // locale, typing "1.2" gives "1,2". Null accepts the source as is.
        return modified != null ? modified : sourceText;
    }

    private boolean isDecimalChar(char c) {
        return c == '.' || c == decimalSeparator;
    }
}
