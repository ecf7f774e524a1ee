// Stand-in for DataFixerUpper (written from this mod's callers): builds a map codec from getter fields.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.function.Function;

/** One field of a record O: its getter and the map codec of its value. */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    public RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    /*
     * Instance carries no type here, so the record type is inferred from the lambda's result; the mod
     * chains create(...).comapFlatMap(...) with no target type, which the generic form would not infer.
     */
    public static <O> Codec<O> create(Function<Instance, ? extends RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> record = builder.apply(new Instance());
        return record.codec;
    }

    private <T> DataResult<T> encodeField(O record, DynamicOps<T> ops, T prefix) {
        return codec.encode(getter.apply(record), ops, prefix);
    }

    /** The whole record: reads every field in order, then builds; writes every field's getter value. */
    public static <O> RecordCodecBuilder<O, O> of(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> constructor) {
        return new RecordCodecBuilder<>(record -> record, new MapCodec<>() {
            public <T> DataResult<O> decode(DynamicOps<T> ops, T map) {
                DataResult<Object[]> values = DataResult.success(new Object[fields.size()]);
                for (int k = 0; k < fields.size(); k++) {
                    int index = k;
                    values = values.flatMap(array -> fields.get(index).codec.decode(ops, map)
                            .map(value -> { array[index] = value; return array; }));
                }
                return values.map(constructor);
            }

            public <T> DataResult<T> encode(O input, DynamicOps<T> ops, T prefix) {
                DataResult<T> out = DataResult.success(prefix);
                for (RecordCodecBuilder<O, ?> field : fields)
                    out = out.flatMap(map -> field.encodeField(input, ops, map));
                return out;
            }
        });
    }

    public static final class Instance {
        public <O, T1, T2, T3, T4> Products.P4<O, T1, T2, T3, T4> group(RecordCodecBuilder<O, T1> t1,
                RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4) {
            return new Products.P4<>(t1, t2, t3, t4);
        }
    }
}
