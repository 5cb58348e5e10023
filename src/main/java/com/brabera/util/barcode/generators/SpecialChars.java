/*
 * Names special symbols, each carrying a char value. DEL is 127 and the rest are ordinal + 256,
 * which places them above every byte value; FNC1 is 257.
 */
package com.brabera.util.barcode.generators;

public enum SpecialChars {
    DEL(127),
    FNC1,
    FNC2,
    FNC3,
    FNC4,
    Shift_A,
    Shift_B,
    Code_A,
    Code_B,
    Code_C,
    Dummy;

    public final char val;

    private SpecialChars()
    {
        this.val = (char) (this.ordinal() + 256);
    }

    private SpecialChars(int i) {
        this.val = (char) i;
    }

    public String toString() {
        return "" + this.val;
    }
}
