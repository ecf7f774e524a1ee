/*
 * Holds an immutable int list either as a plain array or as a palette of distinct values with
 * fixed-width codes packed into longs, whichever the estimate in pack finds smaller. getInt maps a
 * code read by code() through the palette. bits(), palette() and encodedWords() expose the stored
 * form that decode() validates and rebuilds.
 */
package dev.verdant.layers;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.RandomAccess;

/** Compact immutable int list, stored either raw (bits == 32) or as bit-packed indices into a palette */
public final class PackedInts extends AbstractList<Integer> implements RandomAccess {
    public static final int MAX_SIZE = 3_000_000;
    /**
     * Uses the raw form, so decode of size 0 with bits 32 returns this same instance.
     */
    private static final PackedInts EMPTY = new PackedInts(0, 32, new int[0], new long[0]);
    /**
     * bits is 32 when raw, otherwise the code width, which is 0 when all elements are equal.
     */
    private final int size, bits;
    private final int[] values;
    private final long[] words;

    private PackedInts(int size, int bits, int[] values, long[] words) {
        this.size = size;
        this.bits = bits;
        this.values = values;
        this.words = words;
    }

    public static PackedInts copyOf(List<Integer> source) {
        // Instances are immutable, so an existing one is shared; a null element in another list
        // fails on unboxing.
        if (source instanceof PackedInts packed) return packed;
        int[] raw = new int[source.size()];
        for (int i = 0; i < raw.length; i++) raw[i] = source.get(i);
        return pack(raw);
    }

    public static PackedInts of(int... source) {
        return pack(source.clone());
    }

    /**
     * The raw fallback keeps raw without copying, so callers must pass an array they own.
     */
    private static PackedInts pack(int[] raw) {
        int size = raw.length;
        if (size == 0) return EMPTY;
        if (size > MAX_SIZE) throw new IllegalArgumentException("Terrain attachment is too large");
        // A power-of-two table at least twice the expected distinct count (capped at 1024) keeps
        // slot masking valid and load at most one half; 100 elements give 256.
        int capacity = 16;
        while (capacity < Math.min(size, 1024) * 2) capacity <<= 1;
        int[] keys = new int[capacity];
        int[] indices = new int[capacity];
        int[] palette = new int[Math.min(size, 1024)];
        int[] codes = new int[size];
        Arrays.fill(indices, -1);
        int count = 0;
        for (int i = 0; i < size; i++) {
            int slot = mix(raw[i]) & (capacity - 1);
            while (indices[slot] >= 0 && keys[slot] != raw[i]) slot = (slot + 1) & (capacity - 1);
            if (indices[slot] < 0) {
                // Doubling before the insert keeps load under one half so probing always ends;
                // keys are rehashed and the new key's slot is found again.
                if (count * 2 >= capacity) {
                    int[] oldKeys = keys, oldIndices = indices;
                    capacity <<= 1;
                    keys = new int[capacity];
                    indices = new int[capacity];
                    Arrays.fill(indices, -1);
                    for (int j = 0; j < oldIndices.length; j++) {
                        if (oldIndices[j] < 0) continue;
                        int k = mix(oldKeys[j]) & (capacity - 1);
                        while (indices[k] >= 0) k = (k + 1) & (capacity - 1);
                        keys[k] = oldKeys[j];
                        indices[k] = oldIndices[j];
                    }
                    slot = mix(raw[i]) & (capacity - 1);
                    while (indices[slot] >= 0) slot = (slot + 1) & (capacity - 1);
                }
                if (count == palette.length) palette = Arrays.copyOf(palette, Math.min(size, count * 2));
                keys[slot] = raw[i];
                indices[slot] = count;
                palette[count++] = raw[i];
            }
            codes[i] = indices[slot];
            // Packed cost so far is 4 bytes per palette entry plus the code words. It only grows
            // with count, so reaching the raw cost ends packing early. 4 elements with 2 distinct:
            // 8 + 8 >= 16, so raw; 1000 elements with 2 distinct: 8 + 128 < 4000, so packed.
            long packedBytes = count * 4L + (((long) size * width(count) + 63) / 64) * 8L;
            if (packedBytes >= size * 4L) return new PackedInts(size, 32, raw, new long[0]);
        }
        int bits = width(count);
        long[] words = new long[(int) (((long) size * bits + 63) / 64)];
        for (int i = 0; i < size; i++) put(words, bits, i, codes[i]);
        return new PackedInts(size, bits, Arrays.copyOf(palette, count), words);
    }

    private static int mix(int x) {
        x ^= x >>> 16;
        x *= 0x7FEB352D;
        x ^= x >>> 15;
        x *= 0x846CA68B;
        return x ^ x >>> 16;
    }

    /**
     * Bits needed to index count entries: none for 1 or fewer, 3 for 5.
     */
    private static int width(int count) { return count <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(count - 1); }

    /**
     * ORs into zeroed words, so each index is written once; the mask stops sign extension. Bits 5
     * at index 12 start at bit 60: four bits go in word 0 and one in word 1.
     */
    private static void put(long[] words, int bits, int index, int value) {
        if (bits == 0) return;
        long bit = (long) index * bits;
        int word = (int) (bit >>> 6), shift = (int) bit & 63;
        words[word] |= ((long) value & 0xFFFF_FFFFL) << shift;
        if (shift + bits > 64) words[word + 1] |= ((long) value & 0xFFFF_FFFFL) >>> (64 - shift);
    }

    /**
     * For 32 bits the int cast restores the sign.
     */
    private static int code(long[] words, int bits, int index) {
        if (bits == 0) return 0;
        long bit = (long) index * bits;
        int word = (int) (bit >>> 6), shift = (int) bit & 63;
        long value = words[word] >>> shift;
        if (shift + bits > 64) value |= words[word + 1] << (64 - shift);
        return (int) (value & ((1L << bits) - 1L));
    }

    @Override public int size() { return size; }
    public int getInt(int index) {
        Objects.checkIndex(index, size);
        return bits == 32 ? values[index] : values[code(words, bits, index)];
    }
    @Override public Integer get(int index) { return getInt(index); }
    public static int at(List<Integer> source, int index) { return source instanceof PackedInts packed ? packed.getInt(index) : source.get(index); }
    public long payloadBytes() { return values.length * 4L + words.length * 8L; }
    int bits() { return bits; }
    int[] palette() { return bits == 32 ? new int[0] : values.clone(); }
    long[] encodedWords() {
        if (bits != 32) return words.clone();
        // Two raw values per long, which matches decode's length check; size 3 gives 2 words.
        long[] result = new long[(size + 1) / 2];
        for (int i = 0; i < size; i++) put(result, 32, i, values[i]);
        return result;
    }

    static PackedInts decode(int size, int bits, int[] palette, long[] words) {
        if (size < 0 || size > MAX_SIZE || bits < 0 || bits > 32 || words.length != ((long) size * bits + 63) / 64) throw new IllegalArgumentException("Invalid terrain attachment length");
        if (bits == 32) {
            if (palette.length != 0) throw new IllegalArgumentException("Raw terrain data cannot have a palette");
            int[] raw = new int[size];
            for (int i = 0; i < size; i++) raw[i] = code(words, 32, i);
            return size == 0 ? EMPTY : new PackedInts(size, 32, raw, new long[0]);
        }
        // A packed form needs 1 to size palette entries and exactly their width, so an empty list
        // decodes only with bits 32.
        if (palette.length == 0 || palette.length > size || width(palette.length) != bits) throw new IllegalArgumentException("Invalid terrain attachment palette");
        // Codes are checked up front so getInt stays within the palette.
        for (int i = 0; i < size; i++) if (code(words, bits, i) >= palette.length) throw new IllegalArgumentException("Invalid terrain palette index");
        return new PackedInts(size, bits, palette.clone(), words.clone());
    }

    static final class Builder {
        private int[] data;
        private int size;
        Builder(int capacity) { data = new int[capacity]; }
        int size() { return size; }
        void add(int value) {
            // Minimum growth of 16 lets a builder made with capacity 0 accept values.
            if (size == data.length) data = Arrays.copyOf(data, Math.max(16, size * 2));
            data[size++] = value;
        }
        void set(int index, int value) { Objects.checkIndex(index, size); data[index] = value; }
        PackedInts build() { return pack(Arrays.copyOf(data, size)); }
    }
}
