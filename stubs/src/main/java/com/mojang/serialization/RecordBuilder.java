// Stand-in for DataFixerUpper's RecordBuilder: a plain replacement so this mod runs here; not Mojang's code.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Gathers entries in insertion order and builds them into a map; unlike DataFixerUpper's builder,
 * it has no DataResult-taking add methods, lifecycle or error tracking.
 */
public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    default RecordBuilder<T> add(String key, T value) { return add(ops().createString(key), value); }

    DataResult<T> build(T prefix);

    /** Collects entries in order and merges them into the prefix map on build. */
    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final Map<T, T> entries = new LinkedHashMap<>();

        public MapBuilder(DynamicOps<T> ops) { this.ops = ops; }

        @Override public DynamicOps<T> ops() { return ops; }

        @Override
        public RecordBuilder<T> add(T key, T value) {
            entries.put(key, value);
            return this;
        }

        @Override
        public DataResult<T> build(T prefix) {
            if (prefix == null || prefix.equals(ops.empty())) return DataResult.success(ops.createMap(entries));
            return ops.getMapValues(prefix).map(existing -> {
                Map<T, T> merged = new LinkedHashMap<>();
                existing.forEach(p -> merged.put(p.getFirst(), p.getSecond()));
                merged.putAll(entries);
                return ops.createMap(merged);
            });
        }

        Stream<Pair<T, T>> entries() { return entries.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())); }
    }
}
