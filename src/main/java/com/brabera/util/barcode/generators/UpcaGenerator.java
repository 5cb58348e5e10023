/*
 * Encodes UPC-A as a guard, six left digits, a middle guard, six right digits and an end guard,
 * with margins of 9 and 7 zero bits. Eleven digits get a check digit appended. Left patterns come
 * from codes as 7-bit values, and right patterns are the same values with all seven bits inverted.
 */
package com.brabera.util.barcode.generators;

import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.bits.BitArray;

import java.io.IOException;
import java.io.InputStream;

public class UpcaGenerator
    extends BaseGenerator
{
    private static final String[] names = { "UPC", "UPC-A" };
    static final int[] codes = { 13, 25, 19, 61, 35, 49, 47, 59, 55, 11 };

    /**
     * Guard 5 in 3 bits is 101, and the middle 10 in 5 bits is 01010.
     */
    static final PatternWriter guardPattern = new BitPattern(5, 3);
    static final PatternWriter middlePattern = new BitPattern(10, 5);
    static final PatternWriter[] leftPatterns = buildPatterns(codes, 0);
    static final PatternWriter[] rightPatterns = buildPatterns(codes, 127);

    protected static PatternWriter[] buildPatterns(int[] src, int mask)
    {
        PatternWriter[] codes = new PatternWriter[src.length];
        int i = 0;

        for (int n : src) {
            // With mask 127, 13 (0001101) becomes 114 (1110010).
            codes[i] = new BitPattern(n ^ mask, 7);
            i++;
        }

        return codes;
    }

    public PatternWriter getPattern(char key, InputStream digits) throws IOException {
        switch (key) {
            case 'S':
            case 'E': return guardPattern;
            case 'M': return middlePattern;
            case 'L': return leftPatterns[digits.read()];
            case 'R': return rightPatterns[digits.read()];
        }

        return null;
    }

    public String getSequence(InputStream digits) throws IOException
    {
        return "SLLLLLLMRRRRRRE";
    }

    public String[] getSymbologies() {
        return names;
    }

    public int getMaxLength() {
        return 12;
    }

    public BitArray generate(BarCode c) throws BarCodeException
    {
        return super.generateRange(c, 9, 7);
    }

    public int getMinLength() {
        return 11;
    }
}
