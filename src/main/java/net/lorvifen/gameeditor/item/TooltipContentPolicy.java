/*
 * Removes stat and set content from a tooltip layout JSON in place. It deletes three preview keys,
 * drops section elements whose source is a listed one, and strips stat/set placeholder tokens from
 * the text fields of the remaining elements. The return value says whether anything was modified.
 */
package net.lorvifen.gameeditor.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Set;

public final class TooltipContentPolicy {
    private static final Set<String> LEGACY_SECTIONS =
            Set.of("set", "requirements", "bonuses", "scaling");
    private TooltipContentPolicy() {}

    public static boolean cleanLayout(JsonObject root) {
        if (root == null) return false;
        boolean changed = root.remove("previewStatSet") != null;
        changed |= root.remove("_previewStatSet") != null;
        changed |= root.remove("_previewStatSetPath") != null;
        JsonElement elements = root.get("elements");
        if (elements == null || !elements.isJsonArray()) return changed;
        JsonArray values = elements.getAsJsonArray();
        // The loop walks backwards so that removing an element never shifts the indices still to
        // be visited.
        for (int index = values.size() - 1; index >= 0; index--) {
            if (!values.get(index).isJsonObject()) continue;
            JsonObject element = values.get(index).getAsJsonObject();
            // An element removed as a section skips text cleaning; all other object elements have
            // their text, left and right fields cleaned.
            if ("tooltip_section".equals(TooltipJson.string(element, "type", ""))
                    && LEGACY_SECTIONS.contains(TooltipJson.string(element, "source", ""))) {
                values.remove(index); changed = true;
            } else for (String key : new String[] {"text", "left", "right"}) {
                if (!element.has(key)) continue;
                String text = TooltipJson.string(element, key, "");
                // Only the placeholder token is removed, together with its braces: "Power
                // {stat_attack_power} up" becomes "Power  up", and {set_count} is removed in the
                // same way.
                String clean = text.replaceAll("\\{(?:stat_[a-z_]+|set_name|set_count|set_total)\\}", "");
                if (!clean.equals(text)) { element.addProperty(key, clean); changed = true; }
            }
        }
        return changed;
    }
}
