/*
 * Immutable view of a layout JSON root that holds a mode profile chosen from guiType, a deep copy
 * of the root, and elements parsed from the "elements" array. fromJson unwraps currency HUD
 * layouts nested under "layout" before parsing. preset and empty build their roots with
 * LayoutPresetFactory and parse them through fromJson.
 */
package net.lorvifen.gameeditor.layout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;

public record LayoutDocument(
        LayoutModeProfile profile,
        JsonObject root,
        List<LayoutElement> elements
) {
    public LayoutDocument {
        // A null profile falls back to the dialogue profile. The root is deep-copied at
        // construction, so later edits to the caller's object are not seen.
        profile = profile == null
                ? LayoutStorageResolver.profileForGuiType("dialogue")
                : profile;
        root = root == null ? new JsonObject() : root.deepCopy();
        elements = elements == null ? List.of() : List.copyOf(elements);
    }

    public static LayoutDocument fromJson(JsonObject rawRoot) {
        JsonObject root = unwrapLayoutRoot(rawRoot);
        String guiType = DialogueDocument.string(root, "guiType", "dialogue");
        LayoutModeProfile profile = LayoutStorageResolver.profileForGuiType(guiType);
        List<LayoutElement> elements = new ArrayList<>();
        JsonArray array = DialogueDocument.array(root, "elements");
        int index = 0;
        // Non-object entries are skipped. The index counts only accepted objects and starts at 1.
        for (var element : array) {
            if (element != null && element.isJsonObject()) {
                elements.add(LayoutElement.fromJson(element.getAsJsonObject(), ++index));
            }
        }
        return new LayoutDocument(profile, root, elements);
    }

    public static LayoutDocument preset(LayoutModeProfile profile) {
        return fromJson(LayoutPresetFactory.preset(profile));
    }

    public static LayoutDocument empty(LayoutModeProfile profile) {
        return fromJson(LayoutPresetFactory.empty(profile));
    }

    public boolean hudOverlay() {
        return profile.hudOverlay();
    }

    public String guiType() {
        return profile.guiType();
    }

    public String id() {
        // A missing id falls back to the profile's default id.
        return DialogueDocument.string(root, "id", profile.defaultId());
    }

    private static JsonObject unwrapLayoutRoot(JsonObject rawRoot) {
        if (rawRoot == null) {
            return new JsonObject();
        }
        String rawGuiType = DialogueDocument.string(rawRoot, "guiType", "");
        // A top-level currency HUD root is used as is. Otherwise a "layout" child is unwrapped
        // only when it is itself a currency HUD, and every other case keeps the whole root.
        if ("currency_hud".equals(
                LayoutStorageResolver.normalizeGuiType(rawGuiType))) {
            return rawRoot.deepCopy();
        }
        JsonElement layoutElement = rawRoot.get("layout");
        if (layoutElement != null && layoutElement.isJsonObject()) {
            JsonObject layout = layoutElement.getAsJsonObject();
            String layoutGuiType = DialogueDocument.string(layout, "guiType", "");
            if ("currency_hud".equals(
                    LayoutStorageResolver.normalizeGuiType(layoutGuiType))) {
                return layout.deepCopy();
            }
        }
        return rawRoot.deepCopy();
    }
}
