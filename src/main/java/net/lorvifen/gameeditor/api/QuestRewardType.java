package net.lorvifen.gameeditor.api;

import java.util.Locale;

/**
 * A quest reward type offered to quest packs. A bare id gets this mod's namespace, so
 * "item" becomes "lorvifen_rpg_maker:item", the key the registry's find looks up.
 */
public record QuestRewardType(String id, String name, String description, int sortOrder) {
    public QuestRewardType {
        String clean = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        id = clean.contains(":") ? clean : "lorvifen_rpg_maker:" + clean;
    }
}
