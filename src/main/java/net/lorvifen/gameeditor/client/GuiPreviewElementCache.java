/*
 * Builds the JSON document used to preview one element by copying a source object and writing the
 * element's current editor state over it. The last result is cached and returned again until the
 * source object or the state changes. invalidate clears the cache. overlay makes a separate
 * top-level copy of an object.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.layout.ComponentTileRatio;

/** Reuses the prepared preview document while its source and element state are unchanged. */
final class GuiPreviewElementCache {
    /**
     * Compared by reference, not content, so passing a new but equal source object forces a
     * rebuild.
     */
    private JsonObject source;
    private JsonObject prepared;
    private State state;

    JsonObject prepare(JsonObject source, State next) {
        // The State record's generated equals compares every field, so any edit to the element
        // misses the cache.
        if (this.prepared != null && this.source == source && next.equals(this.state))
            return this.prepared;
        // Deep-copying keeps the caller's source untouched. A null source starts from an empty
        // object.
        JsonObject value = source == null ? new JsonObject() : source.deepCopy();
        next.write(value);
        this.source = source;
        this.state = next;
        this.prepared = value;
        return value;
    }

    void invalidate() { this.source = null; this.state = null; this.prepared = null; }

    static JsonObject overlay(JsonObject base) {
        JsonObject value = new JsonObject();
        // Only the top-level map is new. Nested objects and arrays are the same JsonElement
        // instances as in base, so changing them changes base too.
        base.entrySet().forEach(entry -> value.add(entry.getKey(), entry.getValue()));
        return value;
    }

    record State(String id, String type, int x, int y, int width, int height,
                 String text, String image, String imageFit, ComponentTileRatio tileRatio,
                 boolean cropEnabled,
                 int cropX, int cropY, int cropWidth, int cropHeight,
                 int sourceWidth, int sourceHeight, String fillColor, int fillOpacity,
                 boolean fillNone, String borderColor, boolean borderNone,
                 boolean externalApply) {
        private void write(JsonObject value) {
            value.addProperty("id", id); value.addProperty("type", type);
            value.addProperty("x", x); value.addProperty("y", y);
            value.addProperty("w", width); value.addProperty("h", height);
            value.addProperty("text", text);
            // The same path is written under both keys.
            value.addProperty("image", image); value.addProperty("imagePath", image);
            value.addProperty("imageFit", imageFit);
            JsonObject crop = new JsonObject();
            crop.addProperty("enabled", cropEnabled);
            // Crop offsets and sizes are clamped to at least zero, for example cropX -4 becomes 0.
            // The source dimensions are written unclamped.
            crop.addProperty("x", Math.max(0, cropX)); crop.addProperty("y", Math.max(0, cropY));
            crop.addProperty("w", Math.max(0, cropWidth));
            crop.addProperty("h", Math.max(0, cropHeight));
            crop.addProperty("sourceW", sourceWidth);
            crop.addProperty("sourceH", sourceHeight);
            // ComponentTileRatio adds its own properties to the element object.
            value.add("imageCrop", crop); tileRatio.write(value);
            value.addProperty("fillColor", fillColor);
            value.addProperty("fillOpacity", fillOpacity);
            value.addProperty("fillNone", fillNone);
            value.addProperty("borderColor", borderColor);
            value.addProperty("borderNone", borderNone);
            value.addProperty("factionMediaApplyPreview", externalApply);
        }
    }
}
