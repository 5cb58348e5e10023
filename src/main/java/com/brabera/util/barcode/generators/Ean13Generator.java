package com.brabera.util.barcode.generators;

import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.bits.BitArray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Code 128 for any ASCII text plus FNC1 (SpecialChars.FNC1). The widgets fall back to it under its
 * own class name, hence that second symbology name.
 */
public class Ean13Generator
    extends BaseGenerator
{
    private static final String[] names = { "Code128", "Ean13Generator" };
    static final int CODE_A = 101, CODE_B = 100, CODE_C = 99, FNC1 = 102, START_A = 103, STOP = 106;

    /**
     * Bar and space widths of the symbol values 0 to 106; 106 is the stop with its final bar.
     */
    static final String[] widths = {
        "212222", "222122", "222221", "121223", "121322", "131222", "122213", "122312", "132212", "221213",
        "221312", "231212", "112232", "122132", "122231", "113222", "123122", "123221", "223211", "221132",
        "221231", "213212", "223112", "312131", "311222", "321122", "321221", "312212", "322112", "322211",
        "212123", "212321", "232121", "111323", "131123", "131321", "112313", "132113", "132311", "211313",
        "231113", "231311", "112133", "112331", "132131", "113123", "113321", "133121", "313121", "211331",
        "231131", "213113", "213311", "213131", "311123", "311321", "331121", "312113", "312311", "332111",
        "314111", "221411", "431111", "111224", "111422", "121124", "121421", "141122", "141221", "112214",
        "112412", "122114", "122411", "142112", "142211", "241211", "221114", "413111", "241112", "134111",
        "111242", "121142", "121241", "114212", "124112", "124211", "411212", "421112", "421211", "212141",
        "214121", "412121", "111143", "111341", "131141", "114113", "114311", "411113", "411311", "113141",
        "114131", "311141", "411131", "211412", "211214", "211232", "2331112" };

    static final PatternWriter[] patterns = new PatternWriter[widths.length];

    static {
        for (int i = 0; i < widths.length; i++) {
            StringBuilder b = new StringBuilder(13);
            for (int j = 0; j < widths[i].length(); j++) {
                for (int k = widths[i].charAt(j) - '0'; k > 0; k--) b.append((j & 1) == 0 ? '1' : '0');
            }
            patterns[i] = new StringPattern(b.toString());
        }
    }

    public PatternWriter getPattern(char key, InputStream digits) throws IOException {
        return patterns[digits.read()];
    }

    /**
     * The stream already holds start, data, check and stop values, drawn one after the other.
     */
    public String getSequence(InputStream digits) throws IOException {
        return "*";
    }

    public String[] getSymbologies() {
        return names;
    }

    public int getMaxLength() {
        return 1024;
    }

    public int getMinLength() {
        return 1;
    }

    public BitArray generate(BarCode c) throws BarCodeException {
        return super.generateRange(c, 10, 10);
    }

    /**
     * ASCII and FNC1 only; spaces are data here and stay.
     */
    protected void validateCharacters(BarCode c) throws BarCodeException {
        for (char ch : c.digits.toCharArray())
            if (ch > 127 && ch != SpecialChars.FNC1.val)
                throw new BarCodeException("Invalid characters: " + ch);
    }

    /**
     * The modulo 103 check value is added by toStream, not to the digits.
     */
    protected void appendCheckDigit(BarCode c) throws BarCodeException {
    }

    private static int digitRun(String s, int i) {
        int n = 0;
        while (i + n < s.length() && Character.isDigit(s.charAt(i + n))) n++;
        return n;
    }

    /**
     * Symbol values for the text: code set C for runs of four or more digits (an odd run gives its
     * first digit to A or B), A for control characters, B otherwise; then check and stop.
     */
    protected ByteArrayInputStream toStream(BarCode c) {
        String s = c.digits;
        byte[] values = new byte[2 * s.length() + 3];
        int n = 0, set = 0;

        for (int i = 0; i < s.length(); ) {
            char ch = s.charAt(i);
            int run = digitRun(s, ch == SpecialChars.FNC1.val ? i + 1 : i);
            int next;

            if (ch == SpecialChars.FNC1.val) {
                next = set != 0 ? set : (run >= 4 || (run >= 2 && run % 2 == 0 && i + 1 + run == s.length())) ? CODE_C : CODE_B;
            } else if (set == CODE_C && run >= 2 || set != CODE_C && run >= 4 && run % 2 == 0
                    || set == 0 && run == s.length() && run % 2 == 0) {
                next = CODE_C;
            } else if (ch < 32) {
                next = CODE_A;
            } else {
                next = set == CODE_A && ch < 96 ? CODE_A : CODE_B;
            }

            if (set == 0) values[n++] = (byte) (START_A + CODE_A - next);
            else if (set != next) values[n++] = (byte) next;
            set = next;

            if (ch == SpecialChars.FNC1.val) {
                values[n++] = FNC1;
                i++;
            } else if (set == CODE_C) {
                values[n++] = (byte) ((ch - '0') * 10 + s.charAt(i + 1) - '0');
                i += 2;
            } else {
                values[n++] = (byte) (set == CODE_A && ch < 32 ? ch + 64 : ch - 32);
                i++;
            }
        }

        int sum = values[0];
        for (int i = 1; i < n; i++) sum += i * values[i];
        values[n++] = (byte) (sum % 103);
        values[n++] = STOP;

        return new ByteArrayInputStream(values, 0, n);
    }
}
