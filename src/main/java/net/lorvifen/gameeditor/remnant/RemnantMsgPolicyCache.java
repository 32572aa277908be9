/*
 * Memoizes loaded policies per file name, keyed case-insensitively, with a null or blank name
 * meaning default_policy.json. The invalidate and clear methods drop entries, so the next load
 * reads again through RemnantMsgStorage.
 */
package net.lorvifen.gameeditor.remnant;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RemnantMsgPolicyCache {
    private static final Map<String, RemnantMsgPolicy> CACHE = new ConcurrentHashMap<>();

    private RemnantMsgPolicyCache() {
    }

    public static RemnantMsgPolicy load(String fileName) {
        String key = fileName == null || fileName.isBlank() ? RemnantMsgPolicy.DEFAULT_POLICY : fileName.trim();
        // The map key is lowercased with Locale.ROOT, but storage gets the trimmed name in its
        // original case, so "Rules.json" and "rules.json" share whichever entry loaded first.
        return CACHE.computeIfAbsent(key.toLowerCase(Locale.ROOT), ignored -> RemnantMsgStorage.loadPolicy(key));
    }

    public static void invalidate(String fileName) {
        // A blank name is ignored here, so the default entry is removed only by its explicit name
        // or by clear().
        if (fileName == null || fileName.isBlank()) return;
        CACHE.remove(fileName.trim().toLowerCase(Locale.ROOT));
    }

    public static void clear() {
        CACHE.clear();
    }
}
