/*
 * Contract for symbology encoders: getSymbologies supplies the registry keys, and callers validate
 * a code before generating its bits, either whole or as a range.
 */
package com.brabera.util.barcode;

import com.brabera.util.bits.BitArray;

public interface BarCodeGenerator {
    void validate(BarCode code) throws BarCodeException;

    String[] getSymbologies();

    BitArray generate(BarCode code) throws BarCodeException;

    BitArray generateRange(BarCode code, int start, int end) throws BarCodeException;
}
