/*
 * Holds a saved NPC spawner template, whose compact constructor normalizes and bounds every field
 * and rejects incomplete payloads. summary turns a template into an NpcSpawnerSourceSummary for a
 * given origin and inventory slot.
 */
package net.lorvifen.gameeditor.spawner;

import java.util.List;

import net.lorvifen.gameeditor.api.NpcClassification;
import net.minecraft.nbt.CompoundTag;

public record NpcSpawnerTemplate(
        int schemaVersion,
        String sourceId,
        String name,
        String classificationId,
        String entityType,
        String minecraftVersion,
        List<String> requiredMods,
        String bindingPolicy,
        String displayName,
        String subject,
        int partySize,
        int level,
        CompoundTag entityNbt) {

    public static final int CURRENT_SCHEMA = 1;

    /**
     * Only CURRENT_SCHEMA is accepted, so data with any other schemaVersion throws before anything
     * is cleaned.
     */
    public NpcSpawnerTemplate {
        if (schemaVersion != CURRENT_SCHEMA) {
            throw new IllegalArgumentException("Unsupported spawner template schema");
        }
        sourceId = clean(sourceId, 160);
        name = clean(name, 96);
        classificationId = NpcClassification.normalizeId(classificationId);
        entityType = clean(entityType, 160);
        minecraftVersion = clean(minecraftVersion, 32);
        // Mod ids are stripped, blanks dropped, duplicates removed and at most the first 32 kept.
        requiredMods = requiredMods == null ? List.of() : requiredMods.stream()
                .map(String::strip)
                .filter(value -> !value.isBlank())
                .distinct()
                .limit(32)
                .toList();
        bindingPolicy = clean(bindingPolicy, 32);
        displayName = clean(displayName, 160);
        subject = clean(subject, 160);
        // Clamped rather than rejected: a partySize of 200 becomes 128 and -5 becomes 0, and level
        // is bounded to 0 through 10000 the same way.
        partySize = Math.max(0, Math.min(128, partySize));
        level = Math.max(0, Math.min(10_000, level));
        entityNbt = entityNbt == null ? new CompoundTag() : entityNbt.copy();
        // Checked after cleaning, so a name made only of spaces fails here too.
        if (sourceId.isBlank() || name.isBlank() || entityType.isBlank() || entityNbt.isEmpty()) {
            throw new IllegalArgumentException("Spawner template payload is incomplete");
        }
    }

    @Override
    public CompoundTag entityNbt() {
        return entityNbt.copy();
    }

    public NpcSpawnerSourceSummary summary(NpcSpawnerSourceRef.Origin origin, int inventorySlot) {
        return new NpcSpawnerSourceSummary(
                sourceId,
                classificationId,
                origin,
                inventorySlot,
                name,
                displayName,
                subject,
                partySize,
                level,
                entityType);
    }

    /**
     * Null becomes "", and after stripping, text longer than max is cut to its first max
     * characters.
     */
    private static String clean(String value, int max) {
        String result = value == null ? "" : value.strip();
        return result.length() <= max ? result : result.substring(0, max);
    }
}
