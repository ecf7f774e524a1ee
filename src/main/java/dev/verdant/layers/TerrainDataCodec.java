/*
 * Connects PackedInts to Mojang serialization codecs, so terrain value lists load from either
 * stored shape and save in the compact one.
 */
package dev.verdant.layers;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

/** Terrain data reads either the packed record or a plain int list, and always writes the packed record. */
final class TerrainDataCodec {
    /**
     * Intermediate shape matching the four stored fields; encoding builds new streams from the
     * PackedInts arrays each time.
     */
    private record Encoded(int size, int bits, IntStream palette, LongStream words) { }

    private static final Codec<PackedInts> PACKED = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(0, PackedInts.MAX_SIZE)
                    .fieldOf("size").forGetter(Encoded::size),
            Codec.intRange(0, 32).fieldOf("bits").forGetter(Encoded::bits),
            Codec.INT_STREAM.fieldOf("palette").forGetter(Encoded::palette),
            Codec.LONG_STREAM.fieldOf("data").forGetter(Encoded::words)
    ).apply(i, Encoded::new)).comapFlatMap(encoded -> {
        // Decoding goes through PackedInts.decode, and its IllegalArgumentException becomes a
        // DataResult error, so malformed data fails the parse instead of throwing.
        try {
            return DataResult.success(PackedInts.decode(encoded.size, encoded.bits,
                    encoded.palette.toArray(), encoded.words.toArray()));
        } catch (IllegalArgumentException e) {
            return DataResult.error(e::getMessage);
        }
    }, packed -> new Encoded(packed.size(), packed.bits(), IntStream.of(packed.palette()),
            LongStream.of(packed.encodedWords())));

    /**
     * Codec.either tries the packed record first and falls back to a plain int list of at most
     * MAX_SIZE entries, which is copied into PackedInts.
     */
    static final Codec<List<Integer>> CODEC = Codec.either(PACKED,
            Codec.INT.listOf(0, PackedInts.MAX_SIZE)).xmap(
            either -> either.map(packed -> packed, PackedInts::copyOf),
            values -> Either.left(PackedInts.copyOf(values)));

    private TerrainDataCodec() { }
}
