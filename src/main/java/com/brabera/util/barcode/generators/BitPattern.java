/*
 * Holds a fixed bit pattern as an int value and a bit count, and writes it to a BitArray in one
 * appendBits call; the string constructor keeps leading zeros through the length.
 */
package com.brabera.util.barcode.generators;

import com.brabera.util.bits.BitArray;

public class BitPattern
    implements PatternWriter
{
    protected final int value;
    protected final int length;

    public BitPattern(int value, int length)
    {
        this.value = value;
        this.length = length;
    }

    public BitPattern(String bits) {
        // The text must hold only '0' and '1' and must fit in an int.
        this(Integer.parseInt(bits, 2), bits.length());
    }

    public static PatternWriter[] fromStrings(String[] codes) {
        PatternWriter[] patterns = new PatternWriter[codes.length];
        int i = 0;

        for (String c : codes) {
            patterns[i] = new BitPattern(c);
            i++;
        }

        return patterns;
    }

    public void writeTo(BitArray r) {
        r.appendBits(this.value, this.length);
    }

    public String toString() {
        String s = Integer.toBinaryString(value);

        // Pads with leading zeros up to length; value 5 with length 5 gives "00101".
        while (s.length() < length) {
            s = "0" + s;
        }
        return s;
    }
}
