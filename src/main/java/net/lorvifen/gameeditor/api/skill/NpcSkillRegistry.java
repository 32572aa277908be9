/*
 * Keeps a process-wide table of skill providers keyed by normalized namespace and resolves skills
 * through it. A skill id has the form namespace:path, and the namespace part selects the provider.
 * Calls to a provider's available, skills and skill are wrapped so that a RuntimeException or
 * LinkageError becomes an empty list, null or false instead of propagating. Table access is
 * guarded by the class lock, but the provider methods called in skills and definition run outside
 * it.
 */
package net.lorvifen.gameeditor.api.skill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** Runtime registry for game skill providers. */
public final class NpcSkillRegistry {
    /**
     * Both ids are checked after trimming and lowercasing. A skill id needs a non-empty namespace,
     * a colon and a path that may contain slashes, for example "arcane:fire/bolt".
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    private static final Pattern PROVIDER_ID = Pattern.compile("[a-z0-9_.-]+");
    private static final Map<String, NpcSkillProvider> PROVIDERS = new LinkedHashMap<>();

    private NpcSkillRegistry() {}

    public static synchronized void register(NpcSkillProvider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("NPC skill provider is null");
        }
        String id = normalizeProviderId(provider.id());
        if (id.isBlank()) {
            throw new IllegalArgumentException("NPC skill provider id is invalid");
        }
        // Registering the same instance again does nothing; a different instance under an id that
        // is already taken throws, and the first instance stays registered.
        NpcSkillProvider previous = PROVIDERS.putIfAbsent(id, provider);
        if (previous != null && previous != provider) {
            throw new IllegalStateException("NPC skill provider is already registered: " + id);
        }
    }

    public static synchronized NpcSkillProvider provider(String id) {
        return PROVIDERS.get(normalizeProviderId(id));
    }

    public static synchronized List<String> providerIds(boolean availableOnly) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, NpcSkillProvider> entry : PROVIDERS.entrySet()) {
            if (!availableOnly || safelyAvailable(entry.getValue())) {
                result.add(entry.getKey());
            }
        }
        // Sorted by id, so the order does not depend on registration order.
        result.sort(String::compareTo);
        return List.copyOf(result);
    }

    public static List<NpcSkillDefinition> skills(String providerId) {
        NpcSkillProvider provider = provider(providerId);
        if (provider == null || !safelyAvailable(provider)) {
            return List.of();
        }
        try {
            Collection<NpcSkillDefinition> advertised = provider.skills();
            if (advertised == null || advertised.isEmpty()) {
                return List.of();
            }
            List<NpcSkillDefinition> result = new ArrayList<>();
            for (NpcSkillDefinition definition : advertised) {
                // Definitions from another namespace are dropped silently, so a provider "arcane"
                // that advertises "frost:nova" contributes only its arcane: skills.
                if (definition != null && definition.id()
                        .startsWith(normalizeProviderId(providerId) + ":")) {
                    result.add(definition);
                }
            }
            result.sort(Comparator.comparing(NpcSkillDefinition::id));
            return List.copyOf(result);
        } catch (RuntimeException | LinkageError ignored) {
            return List.of();
        }
    }

    public static NpcSkillProvider providerForSkill(String skillId) {
        String value = normalizeSkillId(skillId);
        int separator = value.indexOf(':');
        // An id that fails normalization becomes "", so indexOf gives -1 and no provider is looked
        // up.
        return separator < 1 ? null : provider(value.substring(0, separator));
    }

    public static NpcSkillDefinition definition(String skillId) {
        NpcSkillProvider provider = providerForSkill(skillId);
        if (provider == null || !safelyAvailable(provider)) {
            return null;
        }
        try {
            return provider.skill(normalizeSkillId(skillId));
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    public static boolean safelyAvailable(NpcSkillProvider provider) {
        try {
            return provider != null && provider.available();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    public static String normalizeSkillId(String raw) {
        // Returns "" rather than null for anything that does not match; callers such as the
        // NpcSkillDefinition constructor and providerForSkill read that as an invalid id.
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return ID.matcher(value).matches() ? value : "";
    }

    public static String normalizeProviderId(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return PROVIDER_ID.matcher(value).matches() ? value : "";
    }
}
