/*
 * Turns a BarCode into a framed, inverted bit pattern. generateBits finds and validates the
 * generator through the registry, asks for a range when offsets are set, and pad adds margins
 * around the result.
 */
package com.brabera.util.encoder;

import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.barcode.BarCodeGenerator;
import com.brabera.util.barcode.BarCodeRegistry;
import com.brabera.util.bits.BitArray;

public class BarCodeEncoder {
    /**
     * -1 means no range. generateRange is used only when both offsets are non-negative after
     * adjustment.
     */
    int startOffset = -1, endOffset = -1;
    int totalBytes;
    int columnCount;

    /**
     * Example, start 3 and end 5: three zeros are appended, then the barcode, then flip turns the
     * zeros into ones and inverts the barcode, then five ones follow.
     */
    static BitArray buildBits(BitArray barcodeBits, int start, int end) {
        BitArray bits = new BitArray((start + end + Integer.SIZE - 1 >>> 5) + barcodeBits.getWordCount());
        bits.appendZeros(start);
        bits.append(barcodeBits);
        bits.flip();
        bits.appendOnes(end);
        return bits;
    }

    public BitArray pad(BitArray barcodeBits) {
        int bitCount = totalBytes * 8 - barcodeBits.getBitLength();
        /* pad bits to whole bytes */
        if (bitCount < 0) bitCount = (8 - (barcodeBits.getBitLength() & 7)) & 7;

        int start = bitCount / 2;
        if (columnCount > 1) {
            // Rounds start to a multiple of columnCount: 3 pad bits with 2 columns give start 2
            // and end 1.
            start = (start + columnCount / 2 - 1 + (bitCount & 1)) / columnCount * columnCount;
        }
        return buildBits(barcodeBits, start, bitCount - start);
    }

    BitArray generateBits(BarCode code) throws BarCodeException {
        BarCodeRegistry registry = BarCodeRegistry.getInstance();
        BarCodeGenerator generator = registry.getGenerator(code);
        generator.validate(code);
        int start = startOffset, end = endOffset;
        if (generator.getSymbologies()[0].equals("GS1-Databar")) {
            start += 8;
            end += 8;
        }
        BitArray bits;
        if (start >= 0 && end >= 0) {
            bits = generator.generateRange(code, start, end);
        } else {
            bits = generator.generate(code);
        }
        return bits;
    }

    public BitArray encode(BarCode code) throws BarCodeException {
        BitArray bitArray = generateBits(code);
        return pad(bitArray);
    }
}
