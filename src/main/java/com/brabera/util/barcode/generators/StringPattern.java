/*
 * Holds a bit pattern as text of '0' and '1' characters and writes it one bit at a time, so its
 * length has no int limit.
 */
package com.brabera.util.barcode.generators;

import com.brabera.util.bits.BitArray;

public class StringPattern
    implements PatternWriter
{
    protected final String pattern;

    public StringPattern(String pattern)
    {
        this.pattern = pattern;
    }

    public void writeTo(BitArray r) {
        char[] bits = pattern.toCharArray();

        for (char b : bits) {
            // Subtracting '0' turns each character into 0 or 1.
            r.appendBits(b - '0', 1);
        }
    }

    public String toString() {
        return pattern;
    }
}
