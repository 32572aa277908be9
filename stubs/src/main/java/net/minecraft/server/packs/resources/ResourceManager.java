// Stand-in for Minecraft's ResourceManager: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);
}
