/*
 * Validates a digit string and turns it into a row of bar code bits, with subclasses supplying the
 * tables and key sequence. validate strips spaces, rejects non-digits, checks the length against
 * getMinLength and getMaxLength, and appends or verifies a mod-10 check digit, rewriting c.digits
 * in place. generateRange pads the output of encodeDigits with zero bits. encodeDigits converts
 * the digits into a stream of values and walks the key string from getSequence, and getPattern may
 * read values from that same stream for each key. validate must run before encoding.
 */
package com.brabera.util.barcode.generators;

import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.barcode.BarCodeGenerator;
import com.brabera.util.bits.BitArray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class BaseGenerator
        implements BarCodeGenerator
{
    /**
     * Sums digits from start up to but not including len, weighting them 3 and 1 in turn (3 first
     * when weighted is true), and returns the amount that lifts the sum to a multiple of ten; "12"
     * weighted gives 1*3 + 2 = 5, so 5.
     */
    protected int computeCheckDigit(String digits, int start, int len, boolean weighted)
    {
        int sum = 0;

        for (int i = start; i < len; sum += weighted ? (digits.charAt(i) - '0') * 3
                : digits.charAt(i) - '0',  i++,  weighted = !weighted);

        return (10 - sum % 10) % 10;
    }

    public BitArray generateRange(BarCode c, int start, int end) throws BarCodeException {
        BitArray r = new BitArray(4);

        // start and end are counts of zero bits used as blank margins around the symbol.
        r.appendBits(0, start);
        encodeDigits(c, r);
        r.appendBits(0, end);

        return r;
    }

    protected BitArray encodeDigits(BarCode c, BitArray r) throws BarCodeException {
        try {
            ByteArrayInputStream bytes = toStream(c);
            String seq = getSequence(bytes);

            for (int i = 0; i < seq.length(); i++) {
                char key = seq.charAt(i);

                appendPattern(r, bytes, key);

                // Stepping back repeats '*' until the stream is empty, so one '*' consumes every
                // remaining value before any later key.
                if ((key == '*') && (bytes.available() > 0)) {
                    i--;
                }
            }

            if (bytes.available() > 0) {
                throw new BarCodeException("Too many digits");
            }
        } catch (IndexOutOfBoundsException iobe) {
            throw new BarCodeException("Insuficient digits", iobe);
        } catch (IOException ioe) {
            throw new BarCodeException("Insuficient digits", ioe);
        }

        return r;
    }

    public abstract PatternWriter getPattern(char key, InputStream digits)
    throws IOException;

    public abstract String getSequence(InputStream digits)
    throws IOException;

    protected void appendPattern(BitArray r, ByteArrayInputStream bytes, char key) throws IOException
    {
        PatternWriter bs = getPattern(key, bytes);
        bs.writeTo(r);
    }

    /**
     * Spaces are removed before the length check, and the check digit step reads a position that
     * the length check bounds.
     */
    public void validate(BarCode c) throws BarCodeException {
        validateCharacters(c);
        validateLength(c);
        appendCheckDigit(c);
    }

    public abstract int getMaxLength();

    public abstract int getMinLength();

    protected ByteArrayInputStream toStream(BarCode c) {
        byte[] bts = c.digits.getBytes();

        for (int i = 0; i < bts.length; i++) {
            bts[i] =  (byte)(bts[i] - 48);
        }

        return new ByteArrayInputStream(bts);
    }

    public int getCheckDigit(BarCode c) {
        int len = getMaxLength();

        // Only the first max-1 digits are summed; even lengths weight the first digit by 3 (UPC-A,
        // 12) and odd lengths by 1 (EAN-13, 13).
        return computeCheckDigit(c.digits, 0, len - 1, (len & 0x1) == 0);
    }

    protected void validateCharacters(BarCode c) throws BarCodeException {
        String digits = c.digits.replace(" ", "");


        if (digits.replaceAll("\\d", "").length() > 0) {
            throw new BarCodeException("Invalid characters");
        }

        c.digits = digits;
    }

    protected void validateLength(BarCode c) throws BarCodeException {
        if (c.digits.length() > getMaxLength())
            throw new BarCodeException("BarCode is too long");
        if (c.digits.length() < getMinLength())
            throw new BarCodeException("BarCode is too short");
    }

    protected void appendCheckDigit(BarCode c) throws BarCodeException {
        int cd = getCheckDigit(c);
        int max = getMaxLength() - 1;

        // Input one digit short gets the check digit appended; "03600029145" becomes
        // "036000291452". Full-length input must already end in it.
        if (c.digits.length() == max)
            c.digits = c.digits + cd;
        else {
            int given = c.digits.charAt(max) - '0';

            if (cd != given)
                throw new BarCodeException("Invalid check digit: " + given + " instead of " + cd);
        }
    }
}
