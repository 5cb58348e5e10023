/*
 * Turns GS1 "(AI)value" text into one row of DataBar Expanded modules with quiet zones. validate
 * only checks the text through the shared validator. generateRange normalizes the text, hands it
 * to the writer, rejects a failed or empty result and pads the row.
 */
package com.brabera.util.barcode.generators.databar;

import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.barcode.BarCodeGenerator;
import com.brabera.util.barcode.generators.ValidatorWrapper;
import com.brabera.util.barcode.matrix.BitMatrixWriter;
import com.brabera.util.bits.BitArray;

/**
 * GS1 DataBar Expanded for "(AI)value" text: the AIs are checked and normalized by the shared
 * ValidatorWrapper, the row is drawn by BitMatrixWriter.
 */
public class Gs1DatabarGenerator implements BarCodeGenerator {
    private static final String[] names = { "GS1-Databar" };
    final ValidatorWrapper validator;
    private final BitMatrixWriter writer = new BitMatrixWriter();

    public Gs1DatabarGenerator(ValidatorWrapper validator) {
        this.validator = validator;
    }

    public void validate(BarCode code) throws BarCodeException {
        validator.validate(code.digits);
    }

    public String[] getSymbologies() {
        return names;
    }

    public BitArray generate(BarCode code) throws BarCodeException {
        return generateRange(code, 10, 10);
    }

    public BitArray generateRange(BarCode code, int start, int end) throws BarCodeException {
        BitArray row;
        try {
            // Any exception from normalize or the writer is rethrown as a BarCodeException that
            // keeps it as its cause, so callers handle a single type.
            row = writer.indexOfCaret(validator.normalize(code.digits));
        } catch (Exception e) {
            throw new BarCodeException("GS1 DataBar encoding failed", e);
        }
        // Data the encoder refuses leaves just the four guard modules.
        if (row == null || row.getBitLength() <= 4) throw new BarCodeException("Data not encodable as GS1 DataBar");
        // start and end are the counts of zero modules added before and after the row. generate
        // passes 10 for each, so a 100-module row becomes 120.
        BitArray r = new BitArray();
        r.appendZeros(start);
        r.append(row);
        r.appendZeros(end);
        return r;
    }
}
