/*
 * Holds descriptive fields for one spawner source and normalizes them in the compact constructor:
 * strings are stripped and cut to 96 or 160 characters, numbers are clamped, and the
 * classification id passes through NpcClassification.normalizeId. toTag and fromTag use matching
 * keys, so a summary written and read back keeps its normalized values. An absent key reads as an
 * empty string or 0.
 */
package net.lorvifen.gameeditor.spawner;

import net.lorvifen.gameeditor.api.NpcClassification;
import net.minecraft.nbt.CompoundTag;

/** Summary row describing one spawner source. */
public record NpcSpawnerSourceSummary(
        String sourceId,
        String classificationId,
        NpcSpawnerSourceRef.Origin origin,
        int inventorySlot,
        String name,
        String displayName,
        String subject,
        int partySize,
        int level,
        String entityType) {
    public NpcSpawnerSourceSummary {
        sourceId = clean(sourceId, 160);
        classificationId = NpcClassification.normalizeId(classificationId);
        origin = origin == null ? NpcSpawnerSourceRef.Origin.LIBRARY : origin;
        // Example: an inventory slot of -5 becomes -1, the lowest value allowed, and 9,000 becomes
        // 4,096.
        inventorySlot = Math.max(-1, Math.min(4_096, inventorySlot));
        name = clean(name, 96);
        displayName = clean(displayName, 160);
        subject = clean(subject, 160);
        // Party size is held to 0 through 128 and level to 0 through 10,000, so a level of 20,000
        // is stored as 10,000.
        partySize = Math.max(0, Math.min(128, partySize));
        level = Math.max(0, Math.min(10_000, level));
        entityType = clean(entityType, 160);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("SourceId", sourceId);
        tag.putString("ClassificationId", classificationId);
        tag.putString("Origin", origin.id());
        tag.putInt("InventorySlot", inventorySlot);
        tag.putString("Name", name);
        tag.putString("DisplayName", displayName);
        tag.putString("Subject", subject);
        tag.putInt("PartySize", partySize);
        tag.putInt("Level", level);
        tag.putString("EntityType", entityType);
        return tag;
    }

    /**
     * Missing keys read as empty strings or 0, so a summary without InventorySlot loads with slot
     * 0 rather than -1; the origin uses the lenient Origin.parse.
     */
    public static NpcSpawnerSourceSummary fromTag(CompoundTag tag) {
        return new NpcSpawnerSourceSummary(
                tag.getStringOr("SourceId", ""),
                tag.getStringOr("ClassificationId", ""),
                NpcSpawnerSourceRef.Origin.parse(tag.getStringOr("Origin", "")),
                tag.getIntOr("InventorySlot", 0),
                tag.getStringOr("Name", ""),
                tag.getStringOr("DisplayName", ""),
                tag.getStringOr("Subject", ""),
                tag.getIntOr("PartySize", 0),
                tag.getIntOr("Level", 0),
                tag.getStringOr("EntityType", ""));
    }

    /**
     * Strips surrounding whitespace and cuts the result to at most max characters; null becomes an
     * empty string.
     */
    private static String clean(String value, int max) {
        String result = value == null ? "" : value.strip();
        return result.length() <= max ? result : result.substring(0, max);
    }
}
