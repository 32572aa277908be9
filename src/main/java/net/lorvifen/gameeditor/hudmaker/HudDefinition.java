/*
 * Turns a parsed JSON object into an immutable HUD layout. from reads the top-level fields and
 * parses each object in "elements" through HudElement.from, then the compact constructor fills in
 * fallbacks for a missing id, name, mode or element list. replaces tells callers whether an
 * enabled definition takes over a given vanilla slot.
 */
package net.lorvifen.gameeditor.hudmaker;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public record HudDefinition(
        String id,
        String name,
        HudMode mode,
        VanillaHudSlot replaceVanilla,
        int version,
        boolean enabled,
        List<HudElement> elements
) {
    public HudDefinition {
        id = id == null || id.isBlank() ? "hud" : id.trim();
        // Runs after the id line, so a missing name falls back to the already trimmed id; for
        // example, id " " with no name gives "hud" for both.
        name = name == null || name.isBlank() ? id : name.trim();
        mode = mode == null ? HudMode.CUSTOM_OVERLAY : mode;
        elements = elements == null ? List.of() : List.copyOf(elements);
    }

    public static HudDefinition from(JsonObject root) {
        if (root == null) return defaults();
        List<HudElement> elements = new ArrayList<>();
        JsonArray children = JsonUtil.array(root, "elements");
        for (JsonElement child : children) {
            if (child != null && child.isJsonObject()) elements.add(HudElement.from(child.getAsJsonObject()));
        }
        // List.sort is stable, so elements with equal z-index keep their JSON array order, and
        // lower z-index comes first.
        elements.sort(Comparator.comparingInt(element -> element.transform().zIndex()));
        return new HudDefinition(
                JsonUtil.string(root, "id", "hud"),
                JsonUtil.string(root, "name", "HUD"),
                HudMode.from(JsonUtil.string(root, "mode", HudMode.CUSTOM_OVERLAY.name())),
                VanillaHudSlot.from(JsonUtil.string(root, "replaceVanilla", "")),
                JsonUtil.intValue(root, "version", 1),
                JsonUtil.bool(root, "enabled", true),
                elements);
    }

    /**
     * Disabled placeholder with no elements and no replaced slot, returned when from gets a null
     * root.
     */
    public static HudDefinition defaults() {
        return new HudDefinition("drm:empty_hud", "Empty HUD", HudMode.CUSTOM_OVERLAY,
                null, 1, false, List.of());
    }

    public boolean replaces(VanillaHudSlot slot) {
        return enabled && mode == HudMode.VANILLA_REPLACEMENT && replaceVanilla == slot;
    }
}
