// Stand-in for GeckoLib's BakedGeoModel: a plain replacement so this mod runs here; not GeckoLib's code.
package com.geckolib.cache.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/** A baked model: its top-level bones, with every bone findable by name. */
public record BakedGeoModel(List<GeoBone> topLevelBones) {
    public BakedGeoModel {
        topLevelBones = topLevelBones == null ? List.of() : List.copyOf(topLevelBones);
    }

    public Supplier<Map<String, GeoBone>> boneLookup() {
        return () -> {
            Map<String, GeoBone> bones = new LinkedHashMap<>();
            collect(topLevelBones, bones);
            return Collections.unmodifiableMap(bones);
        };
    }

    public Optional<GeoBone> getBone(String name) {
        return Optional.ofNullable(boneLookup().get().get(name));
    }

    private static void collect(List<GeoBone> bones, Map<String, GeoBone> out) {
        for (GeoBone bone : bones) {
            out.putIfAbsent(bone.name(), bone);
            collect(bone.children(), out);
        }
    }
}
