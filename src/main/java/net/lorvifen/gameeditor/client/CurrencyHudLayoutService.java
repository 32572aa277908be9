/*
 * Loads, parses, rebuilds and saves the JSON root that describes the currency HUD. Disk reads and
 * writes go through HudComponentStorage at CurrencyPaths.editorRoot(), and roots that are read or
 * built are passed through CurrencyHudOverlay's normalizing and default helpers.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import net.lorvifen.gameeditor.currency.CurrencyPaths;
import net.lorvifen.gameeditor.hud.HudComponentStorage;

public final class CurrencyHudLayoutService {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public JsonObject readHudRoot() {
        return CurrencyHudOverlay.normalizeHudRoot(HudComponentStorage.loadHudRoot(CurrencyPaths.editorRoot()));
    }

    public JsonObject parseServerRoot(String json) {
        // Null text is parsed as empty. Malformed JSON makes JsonParser throw, while valid JSON
        // that is not an object falls back to a new empty object.
        JsonElement element = JsonParser.parseString(json == null ? "" : json);
        JsonObject root = element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        return CurrencyHudOverlay.normalizeHudRoot(root);
    }

    public JsonObject hudRootForLayout(JsonObject activeRoot, JsonObject nextLayout) {
        // The active root is deep-copied, so the caller's object is left untouched.
        JsonObject root = activeRoot == null ? new JsonObject() : activeRoot.deepCopy();
        CurrencyHudOverlay.ensureHudRootDefaults(root);
        JsonObject layout = CurrencyHudOverlay.cleanHudLayout(nextLayout);
        root.add("layout", layout);
        JsonElement elementsElement = layout.get("elements");
        JsonArray elements = elementsElement != null && elementsElement.isJsonArray() ? elementsElement.getAsJsonArray() : new JsonArray();
        // hudVisible follows the cleaned layout: it is true only when there is at least one
        // element, so an empty or missing elements array hides the HUD.
        root.addProperty("hudVisible", elements.size() > 0);
        return root;
    }

    public void saveHudRoot(JsonObject root) throws IOException {
        // A null root is saved as an empty object.
        HudComponentStorage.saveHudRoot(CurrencyPaths.editorRoot(), root == null ? new JsonObject() : root);
    }
}
