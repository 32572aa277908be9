/*
 * Builds a sorted, deduplicated list of animation IDs for one NPC and one provider name. Settings
 * come from the NPC, or from defaults when it is null. Clips already bound to that provider are
 * added first, then one provider-specific source: GeckoLib animation-file keys, caller-supplied
 * names for player_animator and better_combat, or the modded entity's own animations. Entries that
 * fail isUsableAnimationId are removed. What remains is sorted with "equipped_weapon" first, then
 * case-insensitively, and returned as an unmodifiable list.
 */
package net.lorvifen.gameeditor.npcmodel;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;

/** Enumerates the animation IDs that are safe to use with one provider. */
public final class NpcAnimationCatalog {
    private NpcAnimationCatalog() {}

    /**
     * Passing no client-owned names means player_animator and better_combat add nothing beyond
     * configured clips (plus "equipped_weapon" for the latter).
     */
    public static List<String> available(LivingEntity npc, String provider) {
        return available(npc, provider, List.of());
    }

    public static List<String> available(
            LivingEntity npc, String provider, Iterable<String> clientOwnedAnimations) {
        // Matching is case- and space-insensitive, e.g. " GeckoLib " becomes "geckolib"; a null
        // provider becomes the empty string and falls to the default branch.
        String normalizedProvider = provider == null ? "" : provider.trim().toLowerCase(Locale.ROOT);
        // Insertion-ordered set, so an ID found by both the configured bindings and a scan appears
        // only once.
        Set<String> result = new LinkedHashSet<>();
        NpcModelSettings settings = npc == null
                ? NpcModelSettings.defaults() : NpcModelSettingsStore.loadExplicit(npc);
        addConfigured(settings, normalizedProvider, result);
        switch (normalizedProvider) {
            case "geckolib" -> addGeckoLib(settings, result);
            case "player_animator" -> addClientOwned(clientOwnedAnimations, result);
            case "better_combat" -> {
                result.add("equipped_weapon");
                addClientOwned(clientOwnedAnimations, result);
            }
            case "entity" -> {
                // The modded entity scan runs only for a real NPC whose settings select a modded
                // entity.
                if (npc != null && settings.usesModdedEntity()) {
                    result.addAll(ModdedEntityAnimationSupport.animations(npc));
                }
            }
            default -> {
                // No scan is available for this provider.
            }
        }
        // Drop IDs that are not usable as animations.
        result.removeIf(value -> !ModdedEntityAnimationSupport.isUsableAnimationId(value));
        List<String> sorted = new ArrayList<>(result);
        // "equipped_weapon" sorts ahead of everything, and the rest compare case-insensitively,
        // e.g. [walk, Attack, equipped_weapon] becomes [equipped_weapon, Attack, walk].
        sorted.sort((left, right) -> {
            if ("equipped_weapon".equals(left)) {
                return "equipped_weapon".equals(right) ? 0 : -1;
            }
            if ("equipped_weapon".equals(right)) {
                return 1;
            }
            return String.CASE_INSENSITIVE_ORDER.compare(left, right);
        });
        return java.util.List.copyOf(sorted);
    }

    private static void addConfigured(
            NpcModelSettings settings, String provider, Set<String> output) {
        if (settings == null) {
            return;
        }
        // Adds the clip of each binding whose resolved provider equals the requested one, skipping
        // null or blank clips.
        for (NpcAnimationBinding binding : settings.behaviors.values()) {
            if (binding != null
                    && provider.equals(binding.resolvedProvider(settings))
                    && binding.clip != null && !binding.clip.isBlank()) {
                output.add(binding.clip);
            }
        }
        // For GeckoLib settings, the behaviour names themselves are also offered as IDs, alongside
        // their clips.
        if (settings.usesGeckoLib() && "geckolib".equals(provider)) {
            settings.behaviors.forEach((name, binding) -> {
                if (binding != null && provider.equals(binding.resolvedProvider(settings))
                        && !binding.clip.isBlank()) {
                    output.add(name);
                }
            });
        }
    }

    private static void addGeckoLib(NpcModelSettings settings, Set<String> output) {
        // Without an animation asset path there is nothing to scan.
        if (settings == null || settings.animation == null || settings.animation.isBlank()) {
            return;
        }
        try {
            // Expects a JSON object with an "animations" object; only its keys are collected, and
            // their values are not read.
            JsonElement parsed = JsonParser.parseString(NpcModelAssetStore.load(settings.animation));
            if (!parsed.isJsonObject()) {
                return;
            }
            JsonElement animations = parsed.getAsJsonObject().get("animations");
            if (animations != null && animations.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry
                        : animations.getAsJsonObject().entrySet()) {
                    output.add(entry.getKey());
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Unreadable assets contribute no animation names.
        }
    }

    private static void addClientOwned(Iterable<String> animations, Set<String> output) {
        if (animations == null) {
            return;
        }
        for (String animation : animations) {
            // Null names from the caller are skipped.
            if (animation != null) {
                output.add(animation);
            }
        }
    }

    private static boolean containsWhitespace(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
