/*
 * Defines a piece of bar code that appends its own bits to a BitArray.
 */
package com.brabera.util.barcode.generators;

import com.brabera.util.bits.BitArray;

public interface PatternWriter
{
    public void writeTo(BitArray r);
}
