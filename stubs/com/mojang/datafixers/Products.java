// Stand-in for DataFixerUpper (written from this mod's callers): grouped record fields awaiting a constructor.
package com.mojang.datafixers;

import com.mojang.datafixers.util.Function4;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

public interface Products {
    @SuppressWarnings("unchecked")
    record P4<O, T1, T2, T3, T4>(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
                                 RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4) {
        /**
         * Ignores instance, which DataFixerUpper applies the fields through, and builds the record
         * directly.
         */
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance instance, Function4<T1, T2, T3, T4, O> function) {
            return RecordCodecBuilder.of(List.of(t1, t2, t3, t4),
                    v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3]));
        }
    }
}
