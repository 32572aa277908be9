// Stand-in for GeckoLib's GeoBone: a plain replacement so this mod runs here; not GeckoLib's code.
package com.geckolib.cache.model;

import java.util.List;

/** A named bone of a baked model with its child bones. */
public record GeoBone(String name, List<GeoBone> children) {
    public GeoBone {
        children = children == null ? List.of() : List.copyOf(children);
    }
}
