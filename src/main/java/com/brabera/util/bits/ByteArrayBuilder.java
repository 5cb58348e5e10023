/*
 * Growable byte buffer whose capacity doubles, with a hex dump. toByteArray returns the internal
 * array itself when it is exactly full and a trimmed copy otherwise, so a caller cannot count on
 * getting a private copy.
 */
package com.brabera.util.bits;

public class ByteArrayBuilder {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private byte[] bytes;
    private int size;
    private int capacity;

    /**
     * Writes two lowercase digits per byte, high nibble first, and reads only the first size
     * bytes. Masking with 0xf undoes sign extension, so byte -1 prints as "ff".
     */
    public static String toHex(byte[] bytes, int size) {
        char[] chars = new char[size << 1];
        int j = 0;
        for (int i = 0; i < size; ++i) {
            chars[j++] = HEX_DIGITS[(bytes[i] >> 4) & 0xf];
            chars[j++] = HEX_DIGITS[bytes[i] & 0xf];
        }
        return new String(chars);
    }

    public ByteArrayBuilder() {
        this(16);
    }

    public ByteArrayBuilder(int capacity) {
        this.capacity = capacity;
        this.bytes = new byte[capacity];
        this.size = 0;
    }

    public int getSize() {
        return this.size;
    }

    public synchronized void append(byte b) {
        ensureCapacity(size + 1);
        bytes[size++] = b;
    }

    /**
     * Grows to at least double the capacity and copies only the used bytes.
     */
    public synchronized void ensureCapacity(int minCapacity) {
        if (minCapacity <= capacity) return;
        capacity = Math.max(minCapacity, capacity << 1);
        byte[] newBytes = new byte[capacity];
        if (size > 0) System.arraycopy(bytes, 0, newBytes, 0, size);
        bytes = newBytes;
    }

    public synchronized byte[] toByteArray() {
        if (size == capacity) return getBackingArray();
        return copyBytes();
    }

    public synchronized byte[] copyBytes() {
        byte[] newBytes = new byte[size];
        System.arraycopy(bytes, 0, newBytes, 0, size);
        return newBytes;
    }

    public byte[] getBackingArray() {
        return bytes;
    }

    @Override
    public String toString() {
        return toHex(bytes, size);
    }
}
