// Stand-in for Minecraft's DataComponentPatch: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Changes to an item's default components: a set value, or a removal (empty Optional).
 * Encoded as a map from component id to value, removals as "!id" with an empty map.
 */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    private static final String REMOVED_PREFIX = "!";
    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(DataComponentPatch patch, DynamicOps<T> ops, T prefix) {
            Map<T, T> out = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.map.entrySet()) {
                DataComponentType<?> type = e.getKey();
                if (type.isTransient()) continue;
                Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (id == null) return DataResult.error(() -> "Unregistered component type " + type);
                if (e.getValue().isEmpty()) {
                    out.put(ops.createString(REMOVED_PREFIX + id), ops.createMap(Map.of()));
                    continue;
                }
                DataResult<T> value = encodeValue(type, e.getValue().get(), ops);
                if (value.isError()) return DataResult.error(() -> "Component " + id + ": " + value.error().get().message());
                out.put(ops.createString(id.toString()), value.getOrThrow());
            }
            return DataResult.success(ops.createMap(out));
        }

        @Override
        public <T> DataResult<Pair<DataComponentPatch, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(entries -> {
                Builder builder = builder();
                for (Pair<T, T> entry : entries.toList()) {
                    DataResult<String> key = ops.getStringValue(entry.getFirst());
                    if (key.isError()) return DataResult.error(() -> "Component key is not a string");
                    String name = key.getOrThrow();
                    boolean removed = name.startsWith(REMOVED_PREFIX);
                    Identifier id = Identifier.tryParse(removed ? name.substring(1) : name);
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(id).orElse(null);
                    if (type == null) return DataResult.error(() -> "No component with type: '" + name + "'");
                    if (removed) {
                        builder.remove(type);
                        continue;
                    }
                    if (type.isTransient()) return DataResult.error(() -> "'" + name + "' is not a persistent component");
                    DataResult<?> value = type.codec().parse(ops, entry.getSecond());
                    if (value.isError()) return DataResult.error(() -> "Component " + name + ": " + value.error().get().message());
                    builder.setUnchecked(type, value.getOrThrow());
                }
                return DataResult.success(Pair.of(builder.build(), input));
            });
        }
    };

    private final Map<DataComponentType<?>, Optional<?>> map;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) { this.map = map; }

    @SuppressWarnings("unchecked")
    private static <A, T> DataResult<T> encodeValue(DataComponentType<A> type, Object value, DynamicOps<T> ops) {
        return type.codec().encodeStart(ops, (A) value);
    }

    public static Builder builder() { return new Builder(); }

    /** The patch's entry for the type: null when the patch leaves it alone, empty when it removes it. */
    @SuppressWarnings("unchecked")
    public <T> Optional<? extends T> get(DataComponentType<? extends T> type) { return (Optional<? extends T>) map.get(type); }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() { return Collections.unmodifiableMap(map).entrySet(); }

    public int size() { return map.size(); }

    public boolean isEmpty() { return map.isEmpty(); }

    /** This patch without the entries of the matching types. */
    public DataComponentPatch forget(Predicate<DataComponentType<?>> predicate) {
        Map<DataComponentType<?>, Optional<?>> kept = new LinkedHashMap<>();
        map.forEach((type, value) -> {
            if (!predicate.test(type)) kept.put(type, value);
        });
        return kept.size() == map.size() ? this : new DataComponentPatch(kept);
    }

    @Override public boolean equals(Object o) { return o instanceof DataComponentPatch p && map.equals(p.map); }

    @Override public int hashCode() { return map.hashCode(); }

    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        map.forEach((type, value) -> parts.add(value.isPresent() ? type + "=>" + value.get() : "!" + type));
        return "{" + String.join(", ", parts) + "}";
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) { return setUnchecked(type, value); }

        private Builder setUnchecked(DataComponentType<?> type, Object value) {
            map.put(type, Optional.of(value));
            return this;
        }

        public Builder remove(DataComponentType<?> type) {
            map.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() { return map.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(map)); }
    }
}
