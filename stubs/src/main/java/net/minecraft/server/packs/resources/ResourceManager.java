// Stand-in for Minecraft's ResourceManager: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);

    default InputStream open(Identifier id) throws IOException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())).open();
    }
}
