/*
 * Lists non-vanilla entity types from the entity registry as sorted entries with readable labels,
 * and collects animation names for one chosen type. The entry list is built on first use and
 * stored in a volatile static field; from then on every call returns that same immutable list.
 * animationNames validates the type id against the NPC's level and merges animation names from two
 * sources.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.lorvifen.gameeditor.api.client.ModdedEntityAnimationRegistry;
import net.lorvifen.gameeditor.npcmodel.ModdedEntityAnimationSupport;
import net.lorvifen.gameeditor.npcmodel.NpcModelEntityValidator;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

final class ModdedEntityModelCatalog {
    private static volatile List<Entry> cachedEntries;

    private ModdedEntityModelCatalog() {
    }

    static List<Entry> entries(LivingEntity npc) {
        if (npc == null) {
            return List.of();
        }
        // The NPC is only checked for null; the cached list does not depend on it.
        List<Entry> cached = cachedEntries;
        if (cached != null) {
            return cached;
        }
        List<Entry> result = new ArrayList<Entry>();
        for (Identifier key : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            String id = key == null ? "" : key.toString();
            int separator = id.indexOf(':');
            // Ids with no namespace or no path, such as ":x" or "mod:", are skipped.
            if (separator <= 0 || separator >= id.length() - 1) {
                continue;
            }
            String namespace = id.substring(0, separator).toLowerCase(Locale.ROOT);
            String path = id.substring(separator + 1);
            // Vanilla types and the customnpcs:customnpc type itself are left out.
            if ("minecraft".equals(namespace) || "customnpcs:customnpc".equals(id)) {
                continue;
            }
            result.add(new Entry(id, humanize(path), namespace));
        }
        // Entries are ordered by namespace, then label, then full id as the tie-breaker.
        result.sort(Comparator.comparing(Entry::namespace).thenComparing(Entry::label).thenComparing(Entry::id));
        cached = List.copyOf(result);
        cachedEntries = cached;
        return cached;
    }

    static List<String> animationNames(LivingEntity npc, String entityTypeId) {
        if (npc == null || entityTypeId == null || entityTypeId.isBlank()) {
            return List.of();
        }
        try {
            // The id is trimmed and lowercased before parsing, so " Mod:Golem " and "mod:golem"
            // resolve alike.
            Identifier id = Identifier.parse(entityTypeId.trim().toLowerCase(Locale.ROOT));
            NpcModelEntityValidator.Validation validation = NpcModelEntityValidator.validate(npc.level(), id.toString());
            if (!validation.valid()) {
                return List.of();
            }
            LivingEntity living = validation.entity();
            List<String> names = new ArrayList<String>(ModdedEntityAnimationRegistry.animations(npc, living));
            names.addAll(ModdedEntityAnimationSupport.animations(living));
            // A LinkedHashSet drops names supplied by both sources before the case-insensitive
            // sort.
            names = new ArrayList<String>(new LinkedHashSet<String>(names));
            names.sort(String.CASE_INSENSITIVE_ORDER);
            return List.copyOf(names);
        } catch (RuntimeException ignored) {
            return List.of();
        }
    }

    private static String humanize(String path) {
        // For example, "fire_golem-mk2" becomes "fire golem mk2" and then "Fire Golem Mk2". Only
        // the first character and characters after a space are uppercased; the rest keep their
        // case.
        String clean = path == null ? "" : path.replace('_', ' ').replace('-', ' ').trim();
        if (clean.isBlank()) {
            return "Entity";
        }
        StringBuilder result = new StringBuilder(clean.length());
        boolean upper = true;
        for (int i = 0; i < clean.length(); i++) {
            char character = clean.charAt(i);
            result.append(upper ? Character.toUpperCase(character) : character);
            upper = character == ' ';
        }
        return result.toString();
    }

    record Entry(String id, String label, String namespace) {
    }
}
