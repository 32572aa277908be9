// Stand-in for Minecraft's TagKey: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The name of a tag (a named set of entries) in one registry. */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    @Override
    public String toString() { return "TagKey[" + registry.identifier() + " / " + location + "]"; }
}
