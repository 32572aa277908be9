/*
 * Value record for an NPC classification that cleans its own inputs. The id is parsed as a
 * resource identifier, the text fields are stripped and cut to 160 characters, and the numbers are
 * clamped.
 */
package net.lorvifen.gameeditor.api;

import java.util.Locale;

import net.minecraft.resources.Identifier;

/** Identity and localized labels for one NPC classification. */
public record NpcClassification(
        String id,
        String translationKey,
        String displayName,
        String subject,
        int partySize,
        int level) {
    public static final String GENERIC_ID = "lorvifen_rpg_maker:npc";
    public static final String GENERIC_TRANSLATION_KEY =
            "lorvifen.npc_spawner.classification.npc";

    public NpcClassification {
        id = normalizeId(id);
        translationKey = clean(translationKey, 160);
        displayName = clean(displayName, 160);
        subject = clean(subject, 160);
        // Clamped to 0..128 and 0..10000, so a level of -5 becomes 0 and 20000 becomes 10000.
        partySize = Math.max(0, Math.min(128, partySize));
        level = Math.max(0, Math.min(10000, level));
        // Checked after clean, so a null or whitespace-only key also falls back to the generic
        // one.
        if (translationKey.isBlank()) translationKey = GENERIC_TRANSLATION_KEY;
    }

    public static NpcClassification generic(String displayName) {
        return new NpcClassification(
                GENERIC_ID,
                GENERIC_TRANSLATION_KEY,
                displayName,
                "",
                0,
                0);
    }

    public static String normalizeId(String value) {
        String normalized = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        // tryParse returns null for text that is not a valid identifier, and such an id is
        // replaced by GENERIC_ID rather than rejected.
        Identifier parsed = Identifier.tryParse(normalized);
        return parsed == null ? GENERIC_ID : parsed.toString();
    }

    private static String clean(String value, int maxLength) {
        String cleaned = value == null ? "" : value.strip();
        // Length counts UTF-16 chars, so a 200-char name keeps its first 160.
        return cleaned.length() <= maxLength ? cleaned : cleaned.substring(0, maxLength);
    }
}
