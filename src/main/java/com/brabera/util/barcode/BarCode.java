/*
 * Plain serializable holder that pairs a symbology name with the data to encode; toString joins
 * the two with one space and prints "null" for an unset field.
 */
package com.brabera.util.barcode;

import java.io.Serializable;

public class BarCode implements Serializable {
    private static final long serialVersionUID = 1L;

    public String symbology;

    public String digits;

    public BarCode() {
    }

    public BarCode(String symbology, String digits) {
        this.symbology = symbology;
        this.digits = digits;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        return buffer.append(symbology).append(' ').append(digits).toString();
    }
}
