/*
 * Turns texture references written by users into resource identifiers and remembers each result by
 * its normalized text, null results included. Resolution tries DrmTextureAssetCache first, then
 * "namespace:path", then "assets/<namespace>/textures/...", and otherwise uses the
 * lorvifen_rpg_maker namespace under textures/.
 */
package net.lorvifen.gameeditor.hudmaker;

import java.util.HashMap;
import java.util.Map;

import net.lorvifen.gameeditor.client.DrmTextureAssetCache;
import net.minecraft.resources.Identifier;

public final class HudTextureCache {
    private final Map<String, Identifier> cache = new HashMap<>();

    public Identifier texture(String raw) {
        // For example, " ui\\bar.png " becomes the key "ui/bar.png".
        String key = raw == null ? "" : raw.trim().replace('\\', '/');
        if (key.isBlank())
            return null;
        // containsKey is checked instead of a null get because failed parses are cached as null,
        // and that stops them being parsed again.
        if (cache.containsKey(key))
            return cache.get(key);
        Identifier location = parse(key);
        cache.put(key, location);
        return location;
    }

    private static Identifier parse(String raw) {
        Identifier direct = DrmTextureAssetCache.texture(raw);
        if (direct != null)
            return direct;
        try {
            if (raw.contains(":")) {
                String[] split = raw.split(":", 2);
                if (split.length == 2 && !split[0].isBlank() && !split[1].isBlank()) {
                    // For example, "mymod:gui/bar.png" gives namespace mymod with path
                    // textures/gui/bar.png.
                    String path = split[1].startsWith("textures/") ? split[1] : "textures/" + split[1];
                    return Identifier.fromNamespaceAndPath(split[0], path);
                }
            }
            if (raw.startsWith("assets/")) {
                String[] split = raw.split("/", 3);
                // "assets/mymod/textures/a.png" gives mymod:textures/a.png. An assets path without
                // textures/ falls through to the default namespace.
                if (split.length == 3 && !split[1].isBlank() && split[2].startsWith("textures/")) {
                    return Identifier.fromNamespaceAndPath(split[1], split[2]);
                }
            }
            // Everything else falls into the lorvifen_rpg_maker namespace under textures/.
            String path = raw.startsWith("textures/") ? raw : "textures/" + raw;
            return Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", path);
        } catch (RuntimeException ignored) {
            // Characters that Identifier rejects make it throw, and that case yields null.
            return null;
        }
    }
}
