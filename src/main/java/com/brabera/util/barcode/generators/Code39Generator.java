/*
 * Encodes Code 39. A 256-entry table maps each allowed character to a value from 0 to 42, and
 * lower case letters map like upper case. Patterns written as b/w letters become bits, a narrow
 * element being one module and a wide one three. The "S*S" sequence puts the start pattern on both
 * ends with each character's pattern between them. No check character is appended, and the margins
 * are 11 and 10 zero bits.
 */
package com.brabera.util.barcode.generators;

import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.bits.BitArray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class Code39Generator
    extends BaseGenerator
{
    private static final String[] names = { "Code-39", "Code 39", "Code39", "USS Code 39", "Code 3/9", "Code 3 of 9", "USD-3", "Alpha39", "Type 39" };
    static final PatternWriter startPattern = buildPattern("bWbwBwBwbw");

    private static final String[] codeTable = { "bwbWBwBwb", "BwbWbwbwB", "bwBWbwbwB", "BwBWbwbwb", "bwbWBwbwB", "BwbWBwbwb", "bwBWBwbwb", "bwbWbwBwB", "BwbWbwBwb", "bwBWbwBwb", "BwbwbWbwB", "bwBwbWbwB", "BwBwbWbwb", "bwbwBWbwB", "BwbwBWbwb", "bwBwBWbwb", "bwbwbWBwB", "BwbwbWBwb", "bwBwbWBwb", "bwbwBWBwb", "BwbwbwbWB", "bwBwbwbWB", "BwBwbwbWb", "bwbwBwbWB", "BwbwBwbWb", "bwBwBwbWb", "bwbwbwBWB", "BwbwbwBWb", "bwBwbwBWb", "bwbwBwBWb", "BWbwbwbwB", "bWBwbwbwB", "BWBwbwbwb", "bWbwBwbwB", "BWbwBwbwb", "bWBwBwbwb", "bWbwbwBwB", "BWbwbwBwb", "bWBwbwBwb", "bWbWbWbwb", "bWbWbwbWb", "bWbwbWbWb", "bwbWbWbWb" };

    private static final PatternWriter[] patterns = new PatternWriter[codeTable.length];
    /**
     * Maps a character code to its value, or -1 for characters outside the set.
     */
    private static final byte[] values;

    static {
        int i = 0;
        for (String bar : codeTable) {
            // The added 'w' is a narrow space that separates characters.
            patterns[i] = buildPattern(bar + 'w');
            i++;
        }
        values = new byte[256];
        Arrays.fill(values, (byte)-1);

        char[] chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%".toCharArray();
        byte v = 0;

        for (char c : chars) {
            // Values follow string order: '0' is 0, 'A' is 10, '-' is 36 and '%' is 42.
            values[c] = v;
            v++;
        }

        for (int j = 10; j < 36; j++) {
            // Adding 32 to 'A'–'Z' yields 'a'–'z', which then share the values 10 to 35.
            values[(chars[j] + ' ')] = ((byte)j);
        }
    }

    // Upper case letters are wide elements, lower case narrow; b is a bar, w a space.
    private static PatternWriter buildPattern(String s) {
        StringBuffer b = new StringBuffer(13);

        for (char c : s.toCharArray()) {
            // 'B' appends "11" and falls through to add '1', and 'W' does the same with zeros, so
            // "bWb" gives "10001"; other characters add nothing.
            switch (c) {
                case 'B': b.append("11");
                case 'b': b.append('1'); break;
                case 'W': b.append("00");
                case 'w': b.append('0');
            }
        }

        return new BitPattern(b.toString());
    }

    public PatternWriter getPattern(char key, InputStream digits) throws IOException {
        switch (key) {
            case 'S': return startPattern;
            case '*':
                // Any key besides 'S' and '*' gets null.
                return patterns[digits.read()];
        }

        return null;
    }

    public String getSequence(InputStream digits) throws IOException {
        return "S*S";
    }

    public String[] getSymbologies() {
        return names;
    }

    public int getMaxLength() {
        return 1024;
    }

    public BitArray generate(BarCode c) throws BarCodeException
    {
        return super.generateRange(c, 11, 10);
    }

    public int getMinLength() {
        return 1;
    }

    protected ByteArrayInputStream toStream(BarCode c)
    {
        return new ByteArrayInputStream(toValues(c));
    }

    /**
     * Adds the values and takes the remainder modulo 43, giving -1 for an unmapped character; "AB"
     * gives 10 + 11 = 21.
     */
    public int getCheckDigit(BarCode c) {
        int value = 0;

        for (char digit : c.digits.toCharArray()) {
            byte v = values[digit];

            if (v < 0) {
                return -1;
            }

            value += v;
        }

        return value % 43;
    }

    protected void validateCharacters(BarCode c) throws BarCodeException
    {
        // The bound test runs first so the table index stays under 256.
        for (char digit : c.digits.toCharArray())
            if (digit >= values.length || values[digit] < 0)
                throw new BarCodeException("Invalid characters: " + digit);
    }

    protected void appendCheckDigit(BarCode c)
        throws BarCodeException
    {
    }

    /**
     * Expects validated input, since an unmapped character would store -1.
     */
    protected byte[] toValues(BarCode c)
    {
        char[] adigits = c.digits.toCharArray();
        byte[] dgs = new byte[adigits.length];
        int i = 0;

        for (char digit : adigits) {
            dgs[i] = ((byte) values[digit]);
            i++;
        }
        return dgs;
    }
}
