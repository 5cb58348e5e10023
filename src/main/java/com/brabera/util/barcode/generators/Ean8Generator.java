/*
 * Encodes EAN-8 as four left and four right digits with no parity digit; seven digits get a check
 * digit appended, weighted 3 first because the length is even.
 */
package com.brabera.util.barcode.generators;

import java.io.IOException;
import java.io.InputStream;

public class Ean8Generator
    extends Ean13Generator2
{
    private static String[] names = { "EAN-8" };

    public String getSequence(InputStream digits) throws IOException {
        return "SLLLLMRRRRE";
    }

    public String[] getSymbologies() {
        return names;
    }

    public int getMaxLength() {
        return 8;
    }

    public int getMinLength() {
        return 7;
    }
}
