// Stand-in for DataFixerUpper (written from this mod's callers): the format a codec reads and writes.
package com.mojang.serialization;

import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createInt(int value);

    T createLong(long value);

    T createString(String value);

    T createList(Stream<T> values);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    /** A copy of the map with the key set to the value; an empty() map counts as an empty map. */
    DataResult<T> mergeToMap(T map, T key, T value);

    DataResult<T> get(T input, String key);
}
