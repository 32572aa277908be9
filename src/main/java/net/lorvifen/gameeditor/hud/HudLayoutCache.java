/*
 * Keeps a deep copy of the latest layout JSON and its compiled form, recompiling on each update;
 * source() returns a fresh copy so callers cannot alter the cached tree.
 */
package net.lorvifen.gameeditor.hud;

import com.google.gson.JsonObject;

public final class HudLayoutCache {
    private JsonObject source;
    private CompiledLayout compiled = CompiledLayout.empty();

    public void update(JsonObject next) {
        source = next == null ? null : next.deepCopy();
        compiled = LayoutCompiler.compile(source);
    }

    public JsonObject source() {
        return source == null ? null : source.deepCopy();
    }

    public CompiledLayout compiled() {
        return compiled;
    }
}
