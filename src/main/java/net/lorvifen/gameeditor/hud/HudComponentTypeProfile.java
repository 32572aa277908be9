/*
 * Holds a fixed catalog of eleven HUD component types, each with a label, a short badge, a storage
 * folder, a file name and a sort order. The list keeps declaration order. A map built from the
 * list answers lookups by component type after trimming the key, and an unknown, blank or null key
 * gives null.
 */
package net.lorvifen.gameeditor.hud;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class HudComponentTypeProfile {
    private static final List<HudComponentType> TYPES = List.of(
            new HudComponentType("currency_list", "Currency", "$", "currency", "currency.json", 0),
            new HudComponentType("player_health", "Health", "HP", "hp", "hp.json", 1),
            new HudComponentType("player_food", "Food", "FD", "food", "food.json", 2),
            new HudComponentType("player_armor", "Armor", "AR", "armor", "armor.json", 3),
            new HudComponentType("player_air", "Air", "O2", "air", "air.json", 4),
            new HudComponentType("player_xp_level", "Level", "LV", "level", "level.json", 5),
            new HudComponentType("irons_spellbooks_mana", "Iron's Mana", "MP", "irons_spellbooks_mana", "irons_spellbooks_mana.json", 6),
            new HudComponentType("combat_roll_stamina", "Combat Roll Stamina", "ST", "combat_roll_stamina", "combat_roll_stamina.json", 7),
            new HudComponentType("custom_npcs_tempdata", "CNPC Tempdata", "TD", "custom_npcs", "tempdata.json", 8),
            new HudComponentType("custom_npcs_storeddata", "CNPC Storeddata", "SD", "custom_npcs", "storeddata.json", 9),
            new HudComponentType("player_head", "Player Head", "PH", "player_head", "player_head.json", 10)
    );

    /**
     * toUnmodifiableMap throws on a duplicate key, so every componentType in TYPES must be
     * distinct or class initialization fails.
     */
    private static final Map<String, HudComponentType> BY_COMPONENT_TYPE = TYPES.stream()
            .collect(Collectors.toUnmodifiableMap(HudComponentType::componentType, type -> type));

    private HudComponentTypeProfile() {
    }

    public static List<HudComponentType> types() {
        return TYPES;
    }

    /**
     * Returns null rather than throwing for an unknown key, and isHudComponentType relies on that.
     */
    public static HudComponentType byComponentType(String type) {
        return BY_COMPONENT_TYPE.get(clean(type));
    }

    public static boolean isHudComponentType(String type) {
        return byComponentType(type) != null;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * The two custom NPCs types share the folder custom_npcs and are told apart only by file name.
     */
    public record HudComponentType(String componentType,
                                   String label,
                                   String badge,
                                   String folderName,
                                   String fileName,
                                   int order) {
        /**
         * Strips a trailing .json, so hp.json gives hp and tempdata.json gives tempdata; any other
         * name is returned unchanged.
         */
        public String componentId() {
            return fileName.endsWith(".json") ? fileName.substring(0, fileName.length() - 5) : fileName;
        }
    }
}
