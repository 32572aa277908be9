/*
 * Process-wide table of editor descriptors, each paired with an owner mod id and optionally
 * flagged as built-in. register stores or replaces a descriptor under its lower-case id unless
 * DrmExtensionOwnership.accepts rejects that id, in which case the call returns with no change.
 * When no owner is given, it is taken from the id's namespace or from the calling code's package.
 * Lookups return descriptors sorted by sort order then id, and every public method locks the
 * class.
 */
package net.lorvifen.gameeditor.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class LorvifenEditorRegistry {
    private static final Map<String, EditorDescriptor> EDITORS = new LinkedHashMap<>();
    private static final Map<String, String> OWNERS = new LinkedHashMap<>();
    private static final Set<String> BUILTIN_IDS = new HashSet<>();

    private LorvifenEditorRegistry() {
    }

    public static synchronized void register(EditorDescriptor descriptor) {
        register(null, descriptor);
    }

    /**
     * A null or blank owner triggers inference; any other owner is only trimmed and lower-cased.
     * Registering an id again replaces both its descriptor and its owner.
     */
    public static synchronized void register(String ownerModId, EditorDescriptor descriptor) {
        if (descriptor == null) {
            throw new IllegalArgumentException("editor descriptor is null");
        }
        if (!DrmExtensionOwnership.accepts(descriptor.id())) {
            return;
        }
        String id = normalizeId(descriptor.id());
        String owner = normalizeId(ownerModId);
        EDITORS.put(id, descriptor);
        OWNERS.put(id, owner.isEmpty() ? inferOwner(id) : owner);
    }

    private static String inferOwner(String id) {
        int separator = id.indexOf(':');
        // The colon must come after index 0, so "mymod:shop" yields "mymod" while ":shop" falls
        // through to the stack walk.
        if (separator > 0) {
            return id.substring(0, separator);
        }
        // Otherwise the first stack frame outside net.lorvifen.gameeditor supplies the owner. Its
        // package is cut to three segments, e.g. "com.example.mod.ui" gives "com.example.mod".
        String caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames
                        .map(StackWalker.StackFrame::getDeclaringClass)
                        .filter(type -> !type.getName().startsWith("net.lorvifen.gameeditor."))
                        .map(Class::getPackageName)
                        .findFirst()
                        .orElse(""));
        // An empty package splits into one empty part, which joins back to "" and makes the id
        // itself the owner.
        String[] parts = caller.split("\\.");
        String legacyOwner = String.join(
                ".",
                Arrays.copyOf(parts, Math.min(3, parts.length)));
        return switch (legacyOwner) {
            case "net.lorvifen.cnpcirons" -> "lorvifen_battleworks";
            case "net.lorvifen.spawncontrol" -> "drm_spawn_control";
            case "" -> id;
            default -> legacyOwner;
        };
    }

    public static synchronized Optional<EditorDescriptor> get(String id) {
        return Optional.ofNullable(EDITORS.get(normalizeId(id)));
    }

    /**
     * The id is flagged only after register returns, so a null descriptor throws before anything
     * is marked.
     */
    public static synchronized void registerBuiltin(EditorDescriptor descriptor) {
        register("lorvifen_rpg_maker", descriptor);
        BUILTIN_IDS.add(normalizeId(descriptor.id()));
    }

    public static synchronized boolean isBuiltin(String id) {
        return BUILTIN_IDS.contains(normalizeId(id));
    }

    public static synchronized String owner(String id) {
        String key = normalizeId(id);
        // An unknown id reports its own normalized form as the owner.
        return OWNERS.getOrDefault(key, key);
    }

    public static synchronized List<EditorDescriptor> all() {
        return sortedCopy(EDITORS.values());
    }

    /**
     * Keeps the descriptors whose isAvailableFor accepts the entity id, then sorts them the same
     * way as all().
     */
    public static synchronized List<EditorDescriptor> availableFor(int entityId) {
        List<EditorDescriptor> available = new ArrayList<>();
        for (EditorDescriptor descriptor : EDITORS.values()) {
            if (descriptor.isAvailableFor(entityId)) {
                available.add(descriptor);
            }
        }
        return sortedCopy(available);
    }

    /**
     * Stream.toList gives an unmodifiable list, so callers cannot change the registry through the
     * result.
     */
    private static List<EditorDescriptor> sortedCopy(Collection<EditorDescriptor> descriptors) {
        return descriptors.stream()
                .sorted(Comparator.comparingInt(EditorDescriptor::sortOrder).thenComparing(EditorDescriptor::id))
                .toList();
    }

    private static String normalizeId(String value) {
        return value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
    }
}
