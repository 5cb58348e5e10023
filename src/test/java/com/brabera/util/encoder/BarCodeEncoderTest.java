/*
 * Checks that BarCodeEncoder's output for a DataBar code is whole bytes and, read with its bits
 * inverted, decodes as that DataBar.
 */
package com.brabera.util.encoder;

import static org.junit.Assert.assertEquals;

import com.brabera.util.barcode.BarCode;
import com.brabera.util.bits.BitArray;
import com.google.zxing.oned.rss.expanded.RSSExpandedReader;

import org.junit.Test;

public class BarCodeEncoderTest {
    /** The beaming payload: whole bytes, inverted; flipped back it reads as the offer's DataBar. */
    @Test public void encodesWholeInvertedBytes() throws Exception {
        BitArray bits = new BarCodeEncoder().encode(new BarCode("GS1-Databar", "(01)98898765432106(3103)012233"));
        assertEquals(0, bits.getBitLength() % 8);
        com.google.zxing.common.BitArray row = new com.google.zxing.common.BitArray(bits.getBitLength());
        // Cleared bits in the encoder's output are the bars, so only those are set in the ZXing
        // row.
        for (int i = 0; i < bits.getBitLength(); i++) if (!bits.isBitSet(i)) row.set(i);
        assertEquals("(01)98898765432106(3103)012233", new RSSExpandedReader().decodeRow(0, row, null).getText());
    }
}
