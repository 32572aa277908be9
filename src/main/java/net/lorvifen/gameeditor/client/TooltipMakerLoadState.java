/*
 * Tracks loading of tooltip documents in two layers. A static cache keeps one copy of the most
 * recent tooltip document, keyed by entity id and normalized path. Each instance records one
 * pending load: begin sets it, and complete clears it when a "gui" reply for the same path
 * arrives.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;

final class TooltipMakerLoadState {
    private static int cachedEntity;
    private static String cachedPath = "";
    private static JsonObject cachedJson;
    private String pendingPath = "";
    private boolean preview;

    /**
     * Only documents whose guiType is "tooltip" and whose path is not blank are kept; JSON that
     * fails to parse or is not an object leaves the cache unchanged.
     */
    static void remember(int entityId, String path, String json) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (!"tooltip".equals(DialogueDocument.string(root, "guiType", "")) || clean(path).isBlank()) return;
            cachedEntity = entityId;
            cachedPath = clean(path);
            cachedJson = root.deepCopy();
        } catch (RuntimeException ignored) {}
    }

    /**
     * Returns a deep copy, so callers cannot change the cached document.
     */
    static JsonObject cached(int entityId, String path) {
        return cachedJson != null && cachedEntity == entityId && cachedPath.equals(clean(path))
            ? cachedJson.deepCopy() : null;
    }

    /**
     * The entity id stays, but a null document blocks every hit.
     */
    static void clearSession() {
        cachedJson = null;
        cachedPath = "";
    }

    void begin(String path, boolean hasPreview) {
        pendingPath = clean(path);
        preview = hasPreview;
    }

    boolean waiting() { return !pendingPath.isBlank(); }
    /**
     * A placeholder is shown only while waiting without a preview.
     */
    boolean placeholder() { return waiting() && !preview; }

    boolean matches(String kind, String path) {
        return "gui".equals(kind) && waiting() && pendingPath.equals(clean(path));
    }

    boolean complete(String kind, String path) {
        if (!matches(kind, path)) return false;
        pendingPath = "";
        return true;
    }

    /**
     * Trims and turns backslashes into slashes, so " a\b " and "a/b" match.
     */
    private static String clean(String path) {
        return path == null ? "" : path.trim().replace('\\', '/');
    }
}
