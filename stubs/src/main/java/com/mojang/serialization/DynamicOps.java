// Stand-in for DataFixerUpper's DynamicOps (not served by any registry): the primitives of a tree format.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T createString(String value);

    T createInt(int value);

    T createLongArray(long[] values);

    T createList(List<T> values);

    T createMap(Map<String, T> values);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<long[]> getLongArray(T input);

    DataResult<List<T>> getList(T input);

    /** The value under key in a map, or an error if there is none. */
    DataResult<T> get(T map, String key);

    DataResult<Map<String, T>> getMap(T input);
}
