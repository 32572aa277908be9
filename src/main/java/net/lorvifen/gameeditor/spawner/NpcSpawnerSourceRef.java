/*
 * Identifies one NPC source by id, expected classification and origin, where the origin picks the
 * store: library template storage or Soulstone snapshot storage. resolve loads through that store
 * and rejects the template with an IOException when its classification differs from the recorded
 * one. Tags carry current keys plus older CloneId and ExpectedKind keys, and fromTag prefers the
 * current ones. Bare "trainer" and "pokemon" classifications are mapped into the "cobble_npc:"
 * namespace.
 */
package net.lorvifen.gameeditor.spawner;

import java.io.IOException;
import java.util.Locale;

import net.lorvifen.gameeditor.api.NpcClassification;
import net.minecraft.nbt.CompoundTag;

/**
 * Reference from a spawner to one NPC source.
 *
 * <p>Library entries point to a stored template; Soulstone entries reference an owned snapshot.
 */
public record NpcSpawnerSourceRef(
        String sourceId,
        String expectedClassificationId,
        Origin origin) {

    public enum Origin {
        LIBRARY("library"),
        SOULSTONE_SNAPSHOT("soulstone_snapshot");

        private final String id;
        Origin(String id) { this.id = id; }
        public String id() { return id; }
        /**
         * Lenient: after trimming and lowercasing, only "soulstone_snapshot" selects the snapshot
         * origin; null, empty or unknown text means LIBRARY.
         */
        public static Origin parse(String value) {
            return value != null && "soulstone_snapshot".equals(value.strip().toLowerCase(Locale.ROOT))
                    ? SOULSTONE_SNAPSHOT : LIBRARY;
        }
    }

    /**
     * Throws IllegalArgumentException for an id that is blank after stripping or longer than 160
     * characters, which is how fromListTag detects malformed entries.
     */
    public NpcSpawnerSourceRef {
        sourceId = sourceId == null ? "" : sourceId.strip();
        if (sourceId.isBlank() || sourceId.length() > 160) {
            throw new IllegalArgumentException("Invalid spawner source id");
        }
        expectedClassificationId = legacyClassification(expectedClassificationId);
        origin = origin == null ? Origin.LIBRARY : origin;
    }

    /** Loads the referenced template and checks that its classification is unchanged. */
    public NpcSpawnerTemplate resolve() throws IOException {
        // Exceptions from either storage load propagate unchanged to the caller.
        NpcSpawnerTemplate template = origin == Origin.SOULSTONE_SNAPSHOT
                ? NpcSpawnerSnapshotStorage.load(sourceId)
                : NpcSpawnerTemplateStorage.load(sourceId);
        if (!expectedClassificationId.equals(template.classificationId())) {
            throw new IOException("Spawner source classification changed");
        }
        return template;
    }

    /** Deletes the stored snapshot for Soulstone sources; library sources are left untouched. */
    public void deleteIfOwnedSnapshot() {
        if (origin == Origin.SOULSTONE_SNAPSHOT) {
            NpcSpawnerSnapshotStorage.delete(sourceId);
        }
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("SourceId", sourceId);
        tag.putString("ExpectedClassification", expectedClassificationId);
        tag.putString("Origin", origin.id());
        // CloneId repeats SourceId and ExpectedKind holds the short form, so readers of either key
        // set find a value.
        tag.putString("CloneId", sourceId);
        tag.putString("ExpectedKind", legacyKind(expectedClassificationId));
        return tag;
    }

    public static NpcSpawnerSourceRef fromTag(CompoundTag tag) {
        // With neither id key present the id is empty, and the constructor rejects it.
        String source = tag.contains("SourceId")
                ? tag.getStringOr("SourceId", "")
                : tag.getStringOr("CloneId", "");
        String classification = tag.contains("ExpectedClassification")
                ? tag.getStringOr("ExpectedClassification", "")
                : tag.getStringOr("ExpectedKind", "");
        return new NpcSpawnerSourceRef(source, classification,
                Origin.parse(tag.getStringOr("Origin", "")));
    }

    /**
     * Example: " Trainer " becomes "cobble_npc:trainer"; any other value passes through
     * NpcClassification.normalizeId.
     */
    public static String legacyClassification(String value) {
        String normalized = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        if ("trainer".equals(normalized) || "pokemon".equals(normalized)) {
            return "cobble_npc:" + normalized;
        }
        return NpcClassification.normalizeId(normalized);
    }

    /**
     * Reverses the namespace mapping: "cobble_npc:pokemon" becomes "pokemon", and other ids are
     * returned unchanged.
     */
    private static String legacyKind(String classificationId) {
        if (classificationId != null
                && classificationId.startsWith("cobble_npc:")) {
            return classificationId.substring("cobble_npc:".length());
        }
        return classificationId == null ? "npc" : classificationId;
    }
}
