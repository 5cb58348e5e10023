/*
 * Encodes EAN-13 on top of the UPC-A tables. The first digit is not drawn; getSequence reads it
 * and uses it to choose which left positions use the 'G' table instead of 'L'. An 11-digit input
 * gets a leading zero, so the UPC-A check digit logic completes it to 13.
 */
package com.brabera.util.barcode.generators;

import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;

import java.io.IOException;
import java.io.InputStream;

public class Ean13Generator2
    extends UpcaGenerator
{
    private static String[] names = { "EAN", "EAN-13", "JAN" };
    static final String[] parityPatterns = {
        "SLLLLLLMRRRRRRE", "SLLGLGGMRRRRRRE", "SLLGGLGMRRRRRRE", "SLLGGGLMRRRRRRE", "SLGLLGGMRRRRRRE", "SLGGLLGMRRRRRRE", "SLGGGLLMRRRRRRE", "SLGLGLGMRRRRRRE", "SLGLGGLMRRRRRRE", "SLGGLGLMRRRRRRE" };
    static final int[] parityBits = { 39, 51, 27, 33, 29, 57, 5, 17, 9, 23 };
    /**
     * Uses mask 0, so each 7-bit 'G' pattern is written exactly as it stands in parityBits.
     */
    static final PatternWriter[] leftCodes = buildPatterns(parityBits, 0);

    public PatternWriter getPattern(char key, InputStream digits) throws IOException {
        if (key == 'G') {
            return leftCodes[digits.read()];
        }
        return super.getPattern(key, digits);
    }

    public String getSequence(InputStream digits) throws IOException {
        // Consuming the first value leaves twelve for the six left and six right slots.
        return parityPatterns[digits.read()];
    }

    public void validate(BarCode c) throws BarCodeException {
        validateCharacters(c);
        validateLength(c);
        // "03600029145" becomes "003600029145", and the check digit computed from odd-length
        // weighting is 2.
        if (c.digits.length() == 11) {
            c.digits = ("0" + c.digits);
        }
        appendCheckDigit(c);
    }

    public String[] getSymbologies() {
        return names;
    }

    public int getMaxLength() {
        return 13;
    }
}
