/*
 * Checks barcode generation through BarCodeRegistry by decoding the generated bars with ZXing's
 * one-dimensional reader for the same format. Each case goes through read, which validates,
 * generates and pads the bits into a ZXing row. The last test instead expects validate or generate
 * to throw BarCodeException for each bad value.
 */
package com.brabera.util.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brabera.util.bits.BitArray;
import com.google.zxing.DecodeHintType;
import com.google.zxing.oned.CodaBarReader;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.oned.EAN13Reader;
import com.google.zxing.oned.EAN8Reader;
import com.google.zxing.oned.ITFReader;
import com.google.zxing.oned.OneDReader;
import com.google.zxing.oned.UPCAReader;
import com.google.zxing.oned.rss.expanded.RSSExpandedReader;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** Encodes through the registry and reads the bars back with ZXing's reader for the format. */
public class BarCodeRegistryTest {
    /**
     * With ASSUME_GS1 the Code 128 reader reports GS1 data, prefixing ]C1 and turning FNC1
     * separators into the group separator character.
     */
    private static final Map<DecodeHintType, ?> GS1 = Collections.singletonMap(DecodeHintType.ASSUME_GS1, Boolean.TRUE);

    static String read(OneDReader reader, String symbology, String data, Map<DecodeHintType, ?> hints) throws Exception {
        BarCode code = new BarCode(symbology, data);
        BarCodeGenerator generator = BarCodeRegistry.getInstance().getGenerator(code);
        generator.validate(code);
        BitArray bits = generator.generate(code);
        // Ten empty bits on each side give the reader a quiet zone: a 95-bit symbol becomes a
        // 115-bit row with bars only in bits 10 to 104.
        com.google.zxing.common.BitArray row = new com.google.zxing.common.BitArray(bits.getBitLength() + 20);
        for (int i = 0; i < bits.getBitLength(); i++) if (bits.isBitSet(i)) row.set(i + 10);
        return reader.decodeRow(0, row, hints).getText();
    }

    @Test public void retailCodesCarryTheirCheckDigit() throws Exception {
        // Each input lacks its check digit and the generator appends it: 03600029145 reads back as
        // 036000291452.
        assertEquals("036000291452", read(new UPCAReader(), "UPC-A", "03600029145", null));
        assertEquals("4006381333931", read(new EAN13Reader(), "EAN-13", "400638133393", null));
        assertEquals("96385074", read(new EAN8Reader(), "EAN-8", "9638507", null));
    }

    @Test public void otherLinearCodesReadBack() throws Exception {
        assertEquals("CARD-42 $5", read(new Code39Reader(), "Code39", "CARD-42 $5", null));
        assertEquals("12345678901234", read(new ITFReader(), "I2of5", "12345678901234", null));
        assertEquals("40+156", read(new CodaBarReader(), "Codabar", "40+156", null));
        // Start and stop characters given in the data read back the same as without them, because
        // the reader drops start and stop characters from its text by default.
        assertEquals("40+156", read(new CodaBarReader(), "Codabar", "T40+156N", null));
    }

    @Test public void code128ServesItsNamesAndGs1() throws Exception {
        assertEquals("Card 1234567 x", read(new Code128Reader(), "Code128", "Card 1234567 x", null));
        // The name Ean13Generator is served by a Code 128 generator, as the Code 128 reader
        // decoding it shows; the tab needs one of Code 128's control characters.
        assertEquals("\tTAB123", read(new Code128Reader(), "Ean13Generator", "\tTAB123", null));
        // Parenthesised AIs become FNC1 separators: a group separator follows the variable-length
        // (10) field, while none follows the fixed (01) field or the last field.
        assertEquals("]C10112345678901231\u001d10AB1\u001d21X", read(new Code128Reader(), "GS1-128", "(01)12345678901231(10)AB1(21)X", GS1));
    }

    @Test public void databarChoosesEachEncodation() throws Exception {
        // Methods 0100, 0101 (3202, 3203), 0111 with and without a date, 1 with alphanumeric, ISO
        // and FNC1, 00, 1 ending on a 4-bit digit, 00 padded to the 3-character minimum.
        String[] cases = {
            "(01)98898765432106(3103)012233",
            "(01)98898765432106(3202)001750",
            "(01)98898765432106(3203)012750",
            "(01)98898765432106(3102)054321(15)991231",
            "(01)98898765432106(3201)054321",
            "(01)12345678901231(10)AB-12/x y(21)98765(17)260101",
            "(10)12(400)po 12345678",
            "(01)12345678901231(10)12345678901",
            "(21)a",
        };
        // Each string decodes back to itself because the expanded DataBar reader also writes AIs
        // in parentheses.
        for (String c : cases) assertEquals(c, read(new RSSExpandedReader(), "GS1-Databar", c, null));
    }

    @Test public void validatorsRejectBadValues() throws Exception {
        String[][] bad = {
            { "UPC", "036000291459" }, { "EAN-13", "4006381333930" }, { "EAN-8", "96385070" },
            { "Code39", "a#b" }, { "I2of5", "123" }, { "Codabar", "12X4" }, { "Code128", "caf\u00e9" },
            { "GS1-128", "(01)1234" }, { "GS1-Databar", "(77)12" }, { "GS1-Databar", "(01)12345678901232" },
            { "GS1-Databar", "(92)abcdefghijklmnopqrstuvwxyzabcd(93)abcdefghijklmnopqrstuvwxyzabcd" },
        };
        for (String[] b : bad) {
            BarCode code = new BarCode(b[0], b[1]);
            BarCodeGenerator generator = BarCodeRegistry.getInstance().getGenerator(code);
            try {
                generator.validate(code);
                generator.generate(code);
                // fail throws AssertionError, which the BarCodeException catch does not stop, so
                // an accepted value ends the test.
                fail(b[0] + " accepted " + b[1]);
            } catch (BarCodeException expected) {
            }
        }
    }
}
