// Stand-in for the client's resource manager: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** The client's resources: the files under assets/<namespace>/ on the class path. */
final class ClasspathResourceManager implements ResourceManager {
    @Override
    public Optional<Resource> getResource(Identifier id) {
        URL url = ClasspathResourceManager.class.getClassLoader()
                .getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource("classpath", url::openStream));
    }

    /** Every resource under assets/<namespace>/<path>/ whose location passes the filter. */
    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>();
        // Resources come from every directory and jar named in java.class.path, not from a stack
        // of loaded resource packs as in Minecraft, so there is no pack order; each location found
        // maps to the resource the class loader finds first.
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            Path root = Path.of(entry);
            try {
                if (Files.isDirectory(root)) {
                    Path assets = root.resolve("assets");
                    if (!Files.isDirectory(assets)) continue;
                    try (Stream<Path> files = Files.walk(assets)) {
                        files.filter(Files::isRegularFile).forEach(file ->
                                add(found, assets.relativize(file).toString().replace(File.separatorChar, '/'), path, filter));
                    }
                } else if (entry.endsWith(".jar") && Files.isRegularFile(root)) {
                    try (ZipFile zip = new ZipFile(root.toFile())) {
                        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                            String name = e.nextElement().getName();
                            if (name.startsWith("assets/") && !name.endsWith("/")) {
                                add(found, name.substring("assets/".length()), path, filter);
                            }
                        }
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // An unreadable class-path entry holds no resources.
            }
        }
        return found;
    }

    private void add(Map<Identifier, Resource> found, String relative, String path, Predicate<Identifier> filter) {
        int slash = relative.indexOf('/');
        if (slash <= 0) return;
        String namespace = relative.substring(0, slash), file = relative.substring(slash + 1);
        if (!file.startsWith(path + "/")) return;
        Identifier id = Identifier.tryBuild(namespace, file);
        if (id != null && filter.test(id)) getResource(id).ifPresent(resource -> found.put(id, resource));
    }
}
