package net.lorvifen.gameeditor.hud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

/** Cache of the currency HUD layout and its compiled render model. */
public final class CurrencyHudLayoutCache {
    private static final Gson GSON = new GsonBuilder().create();

    private JsonObject source;
    private String signature = "";
    private CurrencyHudRenderModel renderModel = CurrencyHudRenderModel.empty();

    /** Returns true when the deep-copied source changed. */
    public boolean update(JsonObject next) {
        JsonObject copy = next == null ? null : next.deepCopy();
        // Change detection compares Gson output. Null gives "", the same as the initial signature,
        // so a first update(null) returns false and keeps the empty model. Reordered keys count as
        // a change.
        String nextSignature = copy == null ? "" : GSON.toJson(copy);
        if (nextSignature.equals(signature)) {
            return false;
        }

        source = copy;
        signature = nextSignature;
        // Compilation runs only when the signature changed.
        renderModel = CurrencyHudRenderModel.from(LayoutCompiler.compile(source));
        return true;
    }

    /** Returns a deep copy of the cached layout source. */
    public JsonObject source() {
        return source == null ? null : source.deepCopy();
    }

    public CurrencyHudRenderModel renderModel() {
        // The same model instance is returned until the next change; it is not copied.
        return renderModel;
    }
}
