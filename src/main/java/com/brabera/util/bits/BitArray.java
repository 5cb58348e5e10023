/*
 * Growable bit sequence stored most-significant-bit first in int words: bit i sits in words[i >>>
 * 5] at position 31 - (i & 31). Every append goes through putBits after ensureBitCapacity has made
 * room. putBits ORs new bits in, so the unused low bits of the last word must stay zero, and flip
 * restores them after inverting.
 */
package com.brabera.util.bits;

public class BitArray {
    /**
     * MASKS[n] has the low n bits set: MASKS[0] is 0, MASKS[3] is 7 and MASKS[32] is all ones.
     */
    static final int[] MASKS = new int[Integer.SIZE + 1];
    static {
        int mask = 0;
        for (int i = 0; i < MASKS.length; i++) {
            MASKS[i] = mask;
            mask = (mask << 1) | 1;
        }
    }

    int[] words;
    /**
     * capacity and wordCount count words, while bitCount counts the bits appended.
     */
    int capacity;
    int wordCount;
    int bitCount;

    public BitArray() {
        this(16);
    }

    public BitArray(int initialCapacity) {
        this.capacity = initialCapacity;
        this.words = new int[initialCapacity];
    }

    /**
     * The caller must have ensured capacity first. Example, with 30 bits stored and 4 appended:
     * shift is -2, so the top 2 of the 4 bits fill the current word and the low 2 start a new word
     * at shift 30.
     */
    private void putBits(int word, int bitCount) {
        /* mask excess bits */
        word &= MASKS[bitCount];
        int wordBits = this.bitCount & 0x1F;
        this.bitCount += bitCount;
        if (wordBits == 0) ++this.wordCount;
        int shift = Integer.SIZE - wordBits - bitCount;
        if (shift < 0) {
            // bits spill over into the next word
            shift = -shift;
            this.words[this.wordCount++ - 1] |= word >>> shift;
            word &= MASKS[shift];
            shift = Integer.SIZE - shift;
        }
        this.words[this.wordCount - 1] |= word << shift;
    }

    private void resize(int minCapacity) {
        this.capacity = minCapacity;
        int[] words = new int[minCapacity];
        if (wordCount > 0) System.arraycopy(this.words, 0, words, 0, wordCount);
        this.words = words;
    }

    /**
     * Ceiling of bitCount / 32, so 33 bits need 2 words.
     */
    private static int wordsForBits(int bitCount) {
        return (bitCount + Integer.SIZE - 1) >>> 5;
    }

    public int getWordCount() {
        return this.wordCount;
    }

    @Override
    public synchronized String toString() {
        StringBuffer buffer = new StringBuffer(10 + wordCount * 9);
        buffer.append('[').append(bitCount).append(": ");
        buffer.append(toHexString(true)).append(']');
        return buffer.toString();
    }

    public synchronized String toHexString(boolean withSpaces) {
        StringBuffer buffer = new StringBuffer(wordCount * (8 + 1));
        for (int i = 0; i < wordCount; ++i) {
            if (withSpaces && i > 0) buffer.append(' ');
            String hex = Integer.toHexString(words[i]);
            int pad = 8 - hex.length();
            while (pad-- > 0) buffer.append('0');
            buffer.append(hex);
        }
        // cut off hex digits beyond the used bits
        int tail = (bitCount + 3) & 0x1F;
        // Example, 36 bits: (36 + 3) & 31 is 7 and 7 >>> 2 keeps 1 digit of the last word, so 7
        // digits are cut. A multiple of 32 gives pad 8, and nothing is cut.
        int pad = 8 - (tail >>> 2);
        if (pad != 8) buffer.setLength(buffer.length() - pad);
        return buffer.toString();
    }

    public void ensureBitCapacity(int bitCount) {
        int wordCount = wordsForBits(bitCount);
        ensureCapacity(wordCount);
    }

    public synchronized void appendBits(int word, int bitCount) {
        if (bitCount <= 0) return;
        ensureBitCapacity(this.bitCount + bitCount);
        putBits(word, bitCount);
    }

    /**
     * Copies every full word, then only the used top bits of the last word; an exactly full last
     * word counts as 32 bits. For example, 40 bits copy one word and then 8 top bits.
     */
    public synchronized void append(BitArray bitArray) {
        if (bitArray.bitCount <= 0) return;
        ensureBitCapacity(bitArray.bitCount + bitCount);
        int lastWordIndex = bitArray.wordCount - 1;
        for (int i = 0; i < lastWordIndex; ++i) putBits(bitArray.words[i], Integer.SIZE);
        int bits = bitArray.bitCount & 0x1F;
        if (bits == 0) bits = Integer.SIZE;
        appendTopBits(bitArray.words[lastWordIndex], bits);
    }

    public int getBitLength() {
        return this.bitCount;
    }

    /**
     * Capacity is counted in words and at least doubles, so repeated appends cost amortized
     * constant time.
     */
    public synchronized void ensureCapacity(int minCapacity) {
        if (minCapacity <= this.capacity) return;
        resize(Math.max(minCapacity, capacity << 1));
    }

    public void appendTopBits(int word, int bitCount) {
        appendBits(word >>> (Integer.SIZE - bitCount), bitCount);
    }

    public int getByteCount() {
        return (bitCount + 7) >> 3;
    }

    public void appendOnes(int count) {
        appendRepeated(~0, count);
    }

    /**
     * Splits long runs into 32-bit chunks, because appendBits takes at most one word.
     */
    synchronized void appendRepeated(int word, int count) {
        while (count >= 32) {
            appendBits(word, Integer.SIZE);
            count -= 32;
        }
        appendBits(word, count);
    }

    public synchronized void flip() {
        for (int i = 0; i < wordCount; ++i) words[i] ^= ~0;
        // clear the unused low bits of the last word again
        int containerBits = bitCount & 0x1F;
        if (containerBits > 0) {
            int containerShift = Integer.SIZE - containerBits;
            // Example, 36 bits: 4 bits of the last word are used, so MASKS[28] clears again the 28
            // low bits that flip set.
            words[wordCount - 1] ^= MASKS[containerShift];
        }
    }

    public void appendZeros(int count) {
        appendRepeated(0, count);
    }

    /**
     * Does not check against the bit length: unused bits inside allocated words read as 0, and
     * indexes past the words array throw.
     */
    public int getBit(int index) {
        int arrayIndex = index >>> 5;
        int shift = Integer.SIZE - 1 - (index & 0x1F);
        return (words[arrayIndex] >>> shift) & 1;
    }

    /**
     * Writes big-endian bytes. Each full word gives four bytes, and the last word gives only as
     * many as getByteCount still needs, so 36 bits give 5 bytes.
     */
    public byte[] toByteArray() {
        int byteCount = getByteCount();
        byte[] bytes = new byte[byteCount];
        if (byteCount <= 0) return bytes;
        int k = 0;
        for (int i = 0; i < wordCount - 1; ++i) {
            int word = words[i];
            bytes[k++] = (byte) (word >>> (32 - 8));
            bytes[k++] = (byte) (word >>> (32 - 8 * 2));
            bytes[k++] = (byte) (word >>> (32 - 8 * 3));
            bytes[k++] = (byte) word;
        }
        int lastWord = words[wordCount - 1];
        for (int shift = 32 - 8; k < byteCount; shift -= 8) {
            bytes[k++] = (byte) (lastWord >>> shift);
        }
        return bytes;
    }

    public boolean isBitSet(int bitIndex) {
        return getBit(bitIndex) != 0;
    }
}
