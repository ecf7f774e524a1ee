// Stand-in for DataFixerUpper (written from this mod's callers): encodes and decodes values through DynamicOps.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public interface Codec<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    Codec<Integer> INT = new Codec<>() {
        // The prefix is ignored here, while DataFixerUpper merges the value into it and fails when
        // the prefix is not empty.
        public <T> DataResult<T> encode(Integer input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createInt(input));
        }

        public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }
    };

    Codec<Long> LONG = new Codec<>() {
        public <T> DataResult<T> encode(Long input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createLong(input));
        }

        public <T> DataResult<Long> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }
    };

    Codec<String> STRING = new Codec<>() {
        public <T> DataResult<T> encode(String input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createString(input));
        }

        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };

    Codec<IntStream> INT_STREAM = INT.listOf().xmap(
            list -> list.stream().mapToInt(Integer::intValue), stream -> stream.boxed().toList());

    Codec<LongStream> LONG_STREAM = LONG.listOf().xmap(
            list -> list.stream().mapToLong(Long::longValue), stream -> stream.boxed().toList());

    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, DataResult<Integer>> check = value -> value >= min && value <= max
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]");
        return INT.flatXmap(check, check);
    }

    /** Reads the first codec, else the second; writes whichever side the value holds. */
    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(left -> first.encode(left, ops, prefix), right -> second.encode(right, ops, prefix));
            }

            public <T> DataResult<Either<F, S>> parse(DynamicOps<T> ops, T input) {
                DataResult<Either<F, S>> left = first.parse(ops, input).map(Either::left);
                if (left.isSuccess()) return left;
                DataResult<Either<F, S>> right = second.parse(ops, input).map(Either::right);
                if (right.isSuccess()) return right;
                return DataResult.error(() -> "Failed to parse either. First: " + left.message.get()
                        + "; Second: " + right.message.get());
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                DataResult<List<T>> out = DataResult.success(new ArrayList<>());
                for (A value : input)
                    out = out.flatMap(list -> element.encode(value, ops, ops.empty()).map(t -> { list.add(t); return list; }));
                // The list is made without the prefix, while DataFixerUpper builds it onto the
                // prefix.
                return out.map(list -> ops.createList(list.stream()));
            }

            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    DataResult<List<A>> out = DataResult.success(new ArrayList<>());
                    for (T t : (Iterable<T>) stream::iterator)
                        out = out.flatMap(list -> element.parse(ops, t).map(a -> { list.add(a); return list; }));
                    return out.map(List::copyOf);
                });
            }
        };
    }

    /** A list whose size must lie in [min, max], checked both ways. */
    default Codec<List<A>> listOf(int min, int max) {
        Function<List<A>, DataResult<List<A>>> check = list -> list.size() < min
                ? DataResult.error(() -> "List is too short: " + list.size() + ", expected range [" + min + "-" + max + "]")
                : list.size() > max
                ? DataResult.error(() -> "List is too long: " + list.size() + ", expected range [" + min + "-" + max + "]")
                : DataResult.success(list);
        return listOf().flatXmap(check, check);
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> base = this;
        return new Codec<>() {
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).<A>map(a -> a).flatMap(a -> base.encode(a, ops, prefix));
            }

            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return base.parse(ops, input).flatMap(a -> to.apply(a).<S>map(s -> s));
            }
        };
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    /** This codec stored under one key of a map. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> value = this;
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, T map) {
                return ops.get(map, name).flatMap(t -> value.parse(ops, t));
            }

            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return value.encode(input, ops, ops.empty()).flatMap(t -> ops.mergeToMap(prefix, ops.createString(name), t));
            }
        };
    }
}
