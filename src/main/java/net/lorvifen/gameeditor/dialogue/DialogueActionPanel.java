/*
 * Builds the action type lists for the dialogue editor and maps stored type names to editor names.
 * The lists come from DialogueActionRegistry after LorvifenRpgMakerApi.bootstrap runs, then pass
 * through filterValues, which normalizes them and removes duplicates.
 */
package net.lorvifen.gameeditor.dialogue;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.gameeditor.api.DialogueActionRegistry;
import net.lorvifen.gameeditor.api.LorvifenRpgMakerApi;

/** Minecraft-independent action selector rules for the dialogue route/action editor. */
public final class DialogueActionPanel {
    private DialogueActionPanel() {
    }

    /**
     * Null, blank, "store", "stored" and "js" all become "goto", and "geckolib_animation" becomes
     * "gecko_animation"; any other value comes back trimmed.
     */
    public static String normalizeType(String type) {
        String clean = type == null ? "" : type.trim();
        if (clean.isBlank() || "store".equals(clean) || "stored".equals(clean) || "js".equals(clean)) {
            return "goto";
        }
        return "geckolib_animation".equals(clean) ? "gecko_animation" : clean;
    }

    /**
     * The one-flag overloads keep the gecko types enabled.
     */
    public static String[] typeValues(boolean ftbCompatibilityEnabled) {
        return typeValues(ftbCompatibilityEnabled, true);
    }

    public static String[] typeValues(boolean ftbCompatibilityEnabled,
                                      boolean geckoCompatibilityEnabled) {
        LorvifenRpgMakerApi.bootstrap();
        return filterValues(DialogueActionRegistry.ids(), ftbCompatibilityEnabled,
                geckoCompatibilityEnabled);
    }

    public static String[] routeTypeValues(boolean ftbCompatibilityEnabled) {
        return routeTypeValues(ftbCompatibilityEnabled, true);
    }

    public static String[] routeTypeValues(boolean ftbCompatibilityEnabled,
                                           boolean geckoCompatibilityEnabled) {
        LorvifenRpgMakerApi.bootstrap();
        return filterValues(DialogueActionRegistry.routeIds(), ftbCompatibilityEnabled,
                geckoCompatibilityEnabled);
    }

    /**
     * Normalizes first, so "js" or a blank type counts as built-in through "goto".
     */
    public static boolean isBuiltInEditorType(String type) {
        return switch (normalizeType(type)) {
            case "goto", "command", "go_shop", "go_bank", "go_teleporter",
                    "go_stat_builder", "item", "faction_score", "tag",
                    "advancement", "quest_start", "quest_turn_in", "quest_signal",
                    "quest_fail", "quest_abandon", "quest_pin", "ftb_task",
                    "ftb_complete", "gecko_animation", "close" -> true;
            default -> false;
        };
    }

    /**
     * Filters on the raw id before normalizing, then keeps the first occurrence of each normalized
     * name in registry order; a null source gives an empty array. Example: {"js", "goto",
     * "ftb_task"} with the ftb flag off yields {"goto"}.
     */
    private static String[] filterValues(String[] source, boolean ftbCompatibilityEnabled,
                                         boolean geckoCompatibilityEnabled) {
        List<String> values = new ArrayList<>();
        for (String value : source == null ? new String[0] : source) {
            // Every id that starts with "ftb" is dropped when this flag is off, not only the ftb
            // types listed above.
            if (!ftbCompatibilityEnabled && value != null && value.startsWith("ftb")) {
                continue;
            }
            if (!geckoCompatibilityEnabled && "gecko_animation".equals(value)) {
                continue;
            }
            String normalized = normalizeType(value);
            if (!normalized.isBlank() && !values.contains(normalized)) {
                values.add(normalized);
            }
        }
        return values.toArray(String[]::new);
    }
}
