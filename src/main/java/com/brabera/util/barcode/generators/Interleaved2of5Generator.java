/*
 * Encodes Interleaved 2 of 5 between start 1010 and stop 1101, with 10 zero bits of margin on each
 * side. Digits are taken in pairs: the first digit sets the five bar widths and the second the
 * five space widths. Narrow elements take one module and wide ones two. The length must be even,
 * and no check digit is added.
 */
package com.brabera.util.barcode.generators;

import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.bits.BitArray;

import java.io.IOException;
import java.io.InputStream;

public class Interleaved2of5Generator
    extends BaseGenerator
{
    private static final String[] names = { "I2of5", "I25", "Interleaved 2 of 5" };
    static final PatternWriter startPattern = new BitPattern("1010");
    static final PatternWriter stopPattern = new BitPattern("1101");

    /**
     * Five elements per digit, two of them wide.
     */
    static final String[] digitPatterns = { "nnWWn", "WnnnW", "nWnnW", "WWnnn", "nnWnW", "WnWnn", "nWWnn", "nnnWW", "WnnWn", "nWnWn" };

    // The first digit of the pair is drawn in the bars, the second in the spaces.
    private PatternWriter encodePair(InputStream s)
            throws IOException
    {
        String bp = digitPatterns[s.read()];
        // The even-length rule ensures a second value is available.
        String sp = digitPatterns[s.read()];

        StringBuffer b = new StringBuffer(14);
        // The pair 1, 2 interleaves "WnnnW" and "nnWnW" into "110101001011100".
        for (int i = 0; i < 5; i++) {
            b.append(bp.charAt(i) == 'n' ? "1" : "11");
            b.append(sp.charAt(i) == 'n' ? "0" : "00");
        }

        return new StringPattern(b.toString());
    }

    public PatternWriter getPattern(char key, InputStream digits)
            throws IOException
    {
        switch (key)
        {
            case 'S': return startPattern;
            case 'E': return stopPattern;
            case '*': return encodePair(digits);
        }
        return null;
    }

    public String getSequence(InputStream digits)
            throws IOException
    {
        // The '*' key repeats until all pairs are written.
        return "S*E";
    }

    public String[] getSymbologies() {
        return names;
    }

    public int getMaxLength() {
        return 1024;
    }

    public BitArray generate(BarCode c)
        throws BarCodeException
    {
        return super.generateRange(c, 10, 10);
    }

    public int getMinLength() {
        return 1;
    }

    protected void appendCheckDigit(BarCode c)
        throws BarCodeException
    {
    }

    protected void validateLength(BarCode c)
        throws BarCodeException
    {
        super.validateLength(c);
        // "123" is rejected here after passing the bounds check.
        if (c.digits.length() % 2 == 1)
            throw new BarCodeException("BarCode size must be even");
    }
}
