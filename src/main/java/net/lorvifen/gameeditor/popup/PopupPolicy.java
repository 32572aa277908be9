/*
 * Holds a popup policy as a JSON object that is normalized once on construction: missing or
 * out-of-range limits are defaulted or clamped, type and version are forced, and a raw JSON
 * command flag is dropped. Each typed getter reads the stored object through PopupDefinition
 * helpers and clamps again with the same bounds, so returned values stay in range. The stored
 * object is a private copy and callers only get deep copies back, so edits made outside never
 * reach the policy.
 */
package net.lorvifen.gameeditor.popup;

import com.google.gson.JsonObject;

public record PopupPolicy(JsonObject root) {
    public static final String DEFAULT_FILE = "default_policy.json";

    /**
     * Replaces the incoming object with its normalized copy before the record field is assigned.
     */
    public PopupPolicy {
        root = normalize(root);
    }

    public static PopupPolicy from(JsonObject root) {
        return new PopupPolicy(root);
    }

    /**
     * Overrides the record accessor to hand out a deep copy, so callers cannot change the stored
     * object.
     */
    public JsonObject root() {
        return root.deepCopy();
    }

    /**
     * Builds a fresh object on each call, so callers may modify it; normalize uses it when given
     * null.
     */
    public static JsonObject defaults() {
        JsonObject root = new JsonObject();
        root.addProperty("type", "popup_policy");
        root.addProperty("version", 1);
        root.addProperty("id", "default_policy");
        root.addProperty("commandPermissionLevel", 2);
        root.addProperty("allowTextOverride", true);
        root.addProperty("allowTimingOverride", true);
        root.addProperty("maxActivePerPlayer", 4);
        root.addProperty("maxQueuedPerPlayer", 16);
        root.addProperty("maxTextLength", 2048);
        root.addProperty("maxDurationTicks", 72000);
        return root;
    }

    public int commandPermissionLevel() {
        return clamp(PopupDefinition.integer(root, "commandPermissionLevel", 2), 0, 4);
    }

    public boolean allowTextOverride() {
        return PopupDefinition.bool(root, "allowTextOverride", true);
    }

    public boolean allowTimingOverride() {
        return PopupDefinition.bool(root, "allowTimingOverride", true);
    }

    public int maxActivePerPlayer() {
        return clamp(PopupDefinition.integer(root, "maxActivePerPlayer", 4), 1, 32);
    }

    public int maxQueuedPerPlayer() {
        return clamp(PopupDefinition.integer(root, "maxQueuedPerPlayer", 16), 0, 128);
    }

    public int maxTextLength() {
        // Bounds are 64 to 8192: a stored 10000 reads as 8192 and a stored 10 reads as 64.
        return clamp(PopupDefinition.integer(root, "maxTextLength", 2048), 64, 8192);
    }

    public int maxDurationTicks() {
        return clamp(PopupDefinition.integer(root, "maxDurationTicks", 72000), 20, 72000);
    }

    private static JsonObject normalize(JsonObject source) {
        // Copying the source first leaves the caller's object untouched by the edits below.
        JsonObject root = source == null ? defaults() : source.deepCopy();
        root.addProperty("type", "popup_policy");
        root.addProperty("version", 1);
        root.addProperty("id", PopupDefinition.id(root, "id", "default_policy"));
        root.addProperty("commandPermissionLevel", clamp(PopupDefinition.integer(root, "commandPermissionLevel", 2), 0, 4));
        // Stored policies never keep a raw JSON command flag.
        root.remove("allowRawJsonCommand");
        root.addProperty("allowTextOverride", PopupDefinition.bool(root, "allowTextOverride", true));
        root.addProperty("allowTimingOverride", PopupDefinition.bool(root, "allowTimingOverride", true));
        root.addProperty("maxActivePerPlayer", clamp(PopupDefinition.integer(root, "maxActivePerPlayer", 4), 1, 32));
        root.addProperty("maxQueuedPerPlayer", clamp(PopupDefinition.integer(root, "maxQueuedPerPlayer", 16), 0, 128));
        root.addProperty("maxTextLength", clamp(PopupDefinition.integer(root, "maxTextLength", 2048), 64, 8192));
        root.addProperty("maxDurationTicks", clamp(PopupDefinition.integer(root, "maxDurationTicks", 72000), 20, 72000));
        return root;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
