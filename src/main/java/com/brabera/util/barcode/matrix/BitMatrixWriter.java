/*
 * Adapts RowPostalBarcode to return a BitArray. indexOfCaret sets the text, clears bits and calls
 * encode, then returns what writeRows stored, or null if writeRows was not reached. Both methods
 * are synchronized, so one call's result is not replaced by another's.
 */
package com.brabera.util.barcode.matrix;

import render.RowSink;
import com.syderix.encoder.PostalBarcode;
import com.syderix.encoder.RowPostalBarcode;
import com.brabera.util.bits.BitArray;

public class BitMatrixWriter extends RowPostalBarcode
{
    private BitArray bits;

    public BitMatrixWriter()
    {
        setType(PostalBarcode.MODE_F);
    }

    // Collects the first row's modules as single bits, stopping at the first negative entry.
    @Override
    protected synchronized void writeRows(RowSink row, int[][] bars, int[] widthsApply, boolean ready, boolean black, int width)
    {
        int[] next = bars[0];
        // Rounds the row length up to whole 32-bit words, so a row of 40 gives 2.
        final BitArray bits = new BitArray((next.length + 31) >>> 5);

        for (int v : next) {
            if (v < 0) {
                break;
            }

            bits.appendBits(v, 1);
        }

        this.bits = bits;
    }

    public synchronized BitArray indexOfCaret(String text) throws Exception
    {
        setData(text);

        // Clearing first keeps an earlier result from being returned.
        this.bits = null;
        encode(null);

        return bits;
    }
}
