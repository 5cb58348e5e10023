/*
 * Encodes Codabar. Input without a matching start/stop pair is wrapped as A…B, and each character
 * becomes an index into twenty bit patterns. The "S*" sequence writes the first character and then
 * every remaining one, putting a one-bit gap before each of them. Codabar gets no length check and
 * no check digit, and has 10 zero bits of margin on each side.
 */
package com.brabera.util.barcode.generators;

import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.bits.BitArray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CodabarGenerator
    extends BaseGenerator
{
    private static final String[] names = { "Codabar", "Ames Code", "NW-7", "Monarch", "Code 2 of 7" };
    private static final PatternWriter gap = new BitPattern(0, 1);
    /**
     * Index order follows "0123456789-$.:/+ABCD".
     */
    private static final String[] codes = { "101010011", "101011001", "101001011", "110010101", "101101001", "110101001", "100101011", "100101101", "100110101", "110100101", "101001101", "101100101", "1101101101", "1101011011", "1101101011", "1011011011", "1011001001", "1001001011", "1010010011", "1010011001" };

    private static final PatternWriter[] patterns = BitPattern.fromStrings(codes);

    /**
     * True when both ends come from the same start/stop set, A–D or T, N, *, E in either case;
     * "A12T" mixes sets and gives false, and strings shorter than two give false.
     */
    private static boolean isStartStopPair(String digits)
    {
        boolean matches = false;
        if (digits.length() >= 2) {
            char s = digits.charAt(0);
            char e = digits.charAt(digits.length() - 1);

            matches = (("ABCDabcd".indexOf(s) != -1) && ("ABCDabcd".indexOf(e) != -1)) || (("Ee*NnTt".indexOf(s) != -1) && ("Ee*NnTt".indexOf(e) != -1));
        }

        return matches;
    }

    public PatternWriter getPattern(char key, InputStream digits) throws IOException {
        // The key is ignored, and each call consumes one value.
        return patterns[digits.read()];
    }

    public String getSequence(InputStream digits) throws IOException {
        return "S*";
    }

    protected void appendPattern(BitArray r, ByteArrayInputStream bytes, char key) throws IOException
    {
        // Skipping the gap for 'S' places gaps only between characters.
        if (key != 'S')
            gap.writeTo(r);

        super.appendPattern(r, bytes, key);
    }

    public void validate(BarCode c) throws BarCodeException
    {
        validateCharacters(c);
    }

    public String[] getSymbologies() {
        return names;
    }

    public int getMaxLength() {
        return 1024;
    }

    public BitArray generate(BarCode c) throws BarCodeException {
        return super.generateRange(c, 10, 10);
    }

    public int getMinLength() {
        return 1;
    }

    protected ByteArrayInputStream toStream(BarCode c)
    {
        String digits = c.digits;
        // "123" becomes "A123B" and the values 16, 1, 2, 3, 17; "T5E" is kept and gives 16, 5, 19.
        byte[] bts = (isStartStopPair(digits) ? digits : "A" + digits + "B").getBytes();

        for (int i = 0; i < bts.length; i++) {
            // Each byte becomes the character's index in the table; lower case maps like upper
            // case, and the second start/stop set T, N, *, E maps like A, B, C, D.
            int j = "0123456789-$.:/+ABCDTN*E".indexOf(Character.toUpperCase((char)bts[i]));
            bts[i] = ((byte) (j >= 20 ? j - 4 : j));
        }

        return new ByteArrayInputStream(bts);
    }

    public int getCheckDigit(BarCode c)
    {
        return 0;
    }

    protected void validateCharacters(BarCode c) throws BarCodeException
    {
        String digits = c.digits;
        boolean pairs = isStartStopPair(digits);

        // Inside a valid pair, only the data characters are checked.
        if (pairs)
            digits = digits.substring(1, digits.length() - 1);

        int i = 0;
        char[] adigits = digits.toCharArray();

        for (char digit1 : adigits) {
            char digit = Character.toUpperCase(digit1);
            int j = "0123456789-$.:/+ABCD".indexOf(digit);

            // Only the sixteen data characters pass; A–D are index 16 and up. With no pair, a bad
            // first or last character reports "Start/Stop pair", so "A123" fails that way.
            if ((j < 0) || (j >= 16)) {
                throw new BarCodeException(new StringBuilder("Invalid ").append(pairs || ((i != 0) && (i != digits.length() - 1)) ? "characters: " + digit : "Start/Stop pair").toString());
            }

            i++;
        }
    }
}
