package com.syderix.encoder;

/**
 * GS1 DataBar Expanded binary data (ISO/IEC 24724): encodation method, compressed GTIN, weight and
 * date fields, then the general purpose field in numeric, alphanumeric and ISO/IEC 646 modes, and
 * padding to whole 12-bit data characters, most significant bit first. The input is GS1 element
 * strings each led by FNC1 (char 257); the variable length bits are left 0 for the caller.
 */
class BitWriter {
    static final char FNC1 = 257;
    private static final int NUMERIC = 0, ALPHA = 1, ISO = 2;
    private static final String ALPHA_PUNCT = "*,-./", ISO_PUNCT = "!\"%&'()*+,-./:;<=>?_ ";
    /** First two AI digits whose element string has a fixed length, so no FNC1 follows it. */
    private static final String FIXED = "00 01 02 03 04 11 12 13 14 15 16 17 18 19 20 31 32 33 34 35 36 41";

    /** Most symbol characters, check character included. */
    int maxLength = 22;
    private int pos, mode, limit;

    /**
     * 0 when the data can be encoded; 1 no element, 2 a character outside the DataBar set, 3 a
     * GTIN whose check digit is wrong.
     */
    int validate(String data) {
        if (data.length() < 2 || data.charAt(0) != FNC1) return 1;
        for (char c : data.toCharArray()) {
            if (c != FNC1 && !(c <= 'z' && Character.isLetterOrDigit(c)) && ISO_PUNCT.indexOf(c) < 0) return 2;
        }
        for (String field : data.substring(1).split(String.valueOf(FNC1))) {
            if (field.matches("01\\d{14}")) {
                int sum = 0;
                for (int i = 2; i < 15; i++) sum += (field.charAt(i) - '0') * ((i & 1) == 0 ? 3 : 1);
                if ((10 - sum % 10) % 10 != field.charAt(15) - '0') return 3;
            }
        }
        return 0;
    }

    /**
     * Writes the low bits of value, times times over, from bit start on.
     */
    void writeBits(byte[] dest, int start, int bits, int value, int times) {
        for (int t = 0; t < times; t++) {
            for (int b = bits - 1; b >= 0; b--, start++) {
                if (((value >>> b) & 1) != 0) dest[start >> 3] |= 0x80 >>> (start & 7);
                else dest[start >> 3] &= ~(0x80 >>> (start & 7));
            }
        }
    }

    private void put(byte[] dest, int value, int bits) {
        if (pos + bits <= limit) writeBits(dest, pos, bits, value, 1);
        pos += bits;
    }

    /** Bits in the symbol for data ending at bit end: whole characters, at least three. */
    private static int size(int end) {
        return Math.max(36, (end + 11) / 12 * 12);
    }

    /**
     * Encodes data from bit start on; returns the number of data characters, or -1 when it needs
     * more than maxLength symbol characters.
     */
    int encode(String data, byte[] dest, int start) {
        String[] f = data.substring(1).split(String.valueOf(FNC1));
        pos = start;
        limit = dest.length * 8;
        int first = 1;
        int weight = f.length > 1 && f[1].matches("3[12]0\\d{7}") ? Integer.parseInt(f[1].substring(4)) : -1;
        // The weight methods drop the indicator digit, which must be 9.
        boolean gtin9 = f[0].matches("019\\d{13}") && weight >= 0;
        int date = f.length == 3 && f[2].matches("1[1357]\\d{6}") ? date(f[2].substring(2)) : -1;

        if (gtin9 && f.length == 2 && f[1].startsWith("3103") && weight <= 32767) {
            put(dest, 4, 4);
            gtin(dest, f[0], false);
            put(dest, weight, 15);
            first = f.length;
        } else if (gtin9 && f.length == 2 && (f[1].startsWith("3202") && weight <= 9999
                || f[1].startsWith("3203") && weight <= 22767)) {
            put(dest, 5, 4);
            gtin(dest, f[0], false);
            put(dest, f[1].charAt(3) == '2' ? weight : weight + 10000, 15);
            first = f.length;
        } else if (gtin9 && weight <= 99999 && (f.length == 2 || date >= 0)) {
            put(dest, 0x38 | (f.length == 2 ? 0 : "1357".indexOf(f[2].charAt(1))) << 1 | f[1].charAt(1) - '1', 7);
            gtin(dest, f[0], false);
            put(dest, (f[1].charAt(3) - '0') * 100000 + weight, 20);
            put(dest, f.length == 2 ? 38400 : date, 16);
            first = f.length;
        } else if (f[0].matches("01\\d{14}")) {
            put(dest, 1, 1);
            put(dest, 0, 2);
            gtin(dest, f[0], true);
        } else {
            put(dest, 0, 4);
            first = 0;
        }

        StringBuilder text = new StringBuilder();
        for (int i = first; i < f.length; i++) {
            text.append(f[i]);
            if (i < f.length - 1 && FIXED.indexOf(f[i].substring(0, 2)) < 0) text.append(FNC1);
        }
        general(dest, text.toString());

        int size = size(pos);
        if (mode == NUMERIC && size - pos >= 4) {
            put(dest, 0, 4);
            mode = ALPHA;
        }
        // The pad pattern 00100 latches between alphanumeric and ISO/IEC 646 modes.
        for (int k = 0; pos < size; k++) put(dest, mode == NUMERIC || k % 5 != 2 ? 0 : 1, 1);
        if (size > limit || size / 12 + 1 > maxLength) return -1;
        return size / 12;
    }

    /** YYMMDD as YY * 384 + (MM - 1) * 32 + DD, or -1 for a month out of range. */
    private static int date(String s) {
        int month = Integer.parseInt(s.substring(2, 4));
        if (month < 1 || month > 12) return -1;
        return Integer.parseInt(s.substring(0, 2)) * 384 + (month - 1) * 32 + Integer.parseInt(s.substring(4));
    }

    /** AI 01: the indicator digit in 4 bits if asked, then the next 12 digits as four 10-bit groups. */
    private void gtin(byte[] dest, String field, boolean indicator) {
        if (indicator) put(dest, field.charAt(2) - '0', 4);
        for (int i = 3; i < 15; i += 3) put(dest, Integer.parseInt(field.substring(i, i + 3)), 10);
    }

    private static boolean numeric(char c) {
        return c == FNC1 || c >= '0' && c <= '9';
    }

    private static int value(char c) {
        return c == FNC1 ? 10 : c - '0';
    }

    /**
     * Starts in numeric mode (digit pairs and FNC1), latching to alphanumeric for other characters
     * and on to ISO/IEC 646 for those alphanumeric lacks; back to numeric for FNC1 and for runs of
     * six digits, or four up to the end.
     */
    private void general(byte[] dest, String s) {
        mode = NUMERIC;
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            if (mode == NUMERIC) {
                if (i + 1 < s.length() && numeric(c) && numeric(s.charAt(i + 1))) {
                    put(dest, 11 * value(c) + value(s.charAt(i + 1)) + 8, 7);
                    i += 2;
                } else if (i + 1 == s.length() && numeric(c)) {
                    // A last single digit takes 4 bits where fewer than 7 remain, else pairs with FNC1.
                    if (size(pos + 4) - pos < 7) put(dest, value(c) + 1, 4);
                    else put(dest, 11 * value(c) + 10 + 8, 7);
                    i++;
                } else {
                    put(dest, 0, 4);
                    mode = ALPHA;
                }
                continue;
            }
            int run = 0;
            while (i + run < s.length() && numeric(s.charAt(i + run))) run++;
            if (c == FNC1 || run >= 6 || run >= 4 && i + run == s.length()) {
                put(dest, 0, 3);
                mode = NUMERIC;
            } else if (c >= '0' && c <= '9') {
                put(dest, c - '0' + 5, 5);
                i++;
            } else if (mode == ALPHA && c >= 'A' && c <= 'Z') {
                put(dest, c - 'A' + 32, 6);
                i++;
            } else if (mode == ALPHA && ALPHA_PUNCT.indexOf(c) >= 0) {
                put(dest, ALPHA_PUNCT.indexOf(c) + 58, 6);
                i++;
            } else if (mode == ALPHA) {
                put(dest, 4, 5);
                mode = ISO;
            } else if (c >= 'A' && c <= 'Z') {
                put(dest, c - 'A' + 64, 7);
                i++;
            } else if (c >= 'a' && c <= 'z') {
                put(dest, c - 'a' + 90, 7);
                i++;
            } else {
                put(dest, ISO_PUNCT.indexOf(c) + 232, 8);
                i++;
            }
        }
    }
}
