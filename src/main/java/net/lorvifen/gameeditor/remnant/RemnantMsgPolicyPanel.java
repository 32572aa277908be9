/*
 * Holds the policy field keys and turns any policy root into the modern shape. The
 * modernPolicyRoot method works on a deep copy, or on fresh defaults when the source is null. It
 * then fills in missing identity fields and boolean flags, carries over the legacy lifetime keys,
 * and finally clamps the two numeric fields. RemnantMsgMapper reads and writes and
 * RemnantMsgPolicy.from all depend on this order.
 */
package net.lorvifen.gameeditor.remnant;

import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;

/**
 * Policy panel facade for Remnant_Msg rules.
 *
 * <p>Owns the field schema used by default policies and policy normalization.</p>
 */
public final class RemnantMsgPolicyPanel {
    public static final String FIELD_GENERAL_USE_ALLOWED = "generalUseAllowed";
    public static final String FIELD_GENERAL_CAN_WRITE_MESSAGE = "generalCanWriteMessage";
    public static final String FIELD_GENERAL_CAN_USE_JSON = "generalCanUseJson";
    public static final String FIELD_GENERAL_CAN_USE_TRIGGERS = "generalCanUseTriggers";
    public static final String FIELD_ADMIN_CAN_USE_JSON = "adminCanUseJson";
    public static final String FIELD_ADMIN_CAN_USE_TRIGGERS = "adminCanUseTriggers";
    public static final String FIELD_CONSUME_SETTER_ON_GENERAL_USE = "consumeSetterOnGeneralUse";
    public static final String FIELD_MARKER_LIFETIME_TICKS = "markerLifetimeTicks";
    public static final String FIELD_MAX_MESSAGE_LENGTH = "maxMessageLength";

    /**
     * The nine rule keys in schema order; type, id and name are not part of this list.
     */
    public static final String[] FIELD_KEYS = new String[] {
            FIELD_GENERAL_USE_ALLOWED,
            FIELD_GENERAL_CAN_WRITE_MESSAGE,
            FIELD_GENERAL_CAN_USE_JSON,
            FIELD_GENERAL_CAN_USE_TRIGGERS,
            FIELD_ADMIN_CAN_USE_JSON,
            FIELD_ADMIN_CAN_USE_TRIGGERS,
            FIELD_CONSUME_SETTER_ON_GENERAL_USE,
            FIELD_MARKER_LIFETIME_TICKS,
            FIELD_MAX_MESSAGE_LENGTH
    };

    private RemnantMsgPolicyPanel() {
    }

    public static JsonObject modernPolicyRoot(JsonObject source) {
        // The caller's object is never modified, because all writes below go to the copy.
        JsonObject root = source == null ? RemnantMsgPolicy.defaults() : source.deepCopy();
        // Identity fields are only added when absent, so an existing value is kept whatever its
        // type.
        if (!root.has("type")) root.addProperty("type", "remnant_msg_policy");
        if (!root.has("id")) root.addProperty("id", "default_policy");
        if (!root.has("name")) root.addProperty("name", "Default Remnant Msg Policy");

        // Fallbacks match RemnantMsgPolicy.defaults() and the accessor fallbacks there.
        putDefault(root, FIELD_GENERAL_USE_ALLOWED, true);
        putDefault(root, FIELD_GENERAL_CAN_WRITE_MESSAGE, true);
        putDefault(root, FIELD_GENERAL_CAN_USE_JSON, false);
        putDefault(root, FIELD_GENERAL_CAN_USE_TRIGGERS, false);
        putDefault(root, FIELD_ADMIN_CAN_USE_JSON, true);
        putDefault(root, FIELD_ADMIN_CAN_USE_TRIGGERS, true);
        putDefault(root, FIELD_CONSUME_SETTER_ON_GENERAL_USE, false);

        if (!root.has(FIELD_MARKER_LIFETIME_TICKS)) {
            // A missing markerLifetimeTicks takes markerLifetime, then lifetimeTicks, then 0; the
            // legacy keys stay in the object.
            root.addProperty(FIELD_MARKER_LIFETIME_TICKS, DialogueDocument.intValue(root, "markerLifetime", DialogueDocument.intValue(root, "lifetimeTicks", 0)));
        }
        if (!root.has(FIELD_MAX_MESSAGE_LENGTH)) {
            root.addProperty(FIELD_MAX_MESSAGE_LENGTH, 4096);
        }

        // The clamp rewrites present values as well: a stored -5 becomes 0.
        root.addProperty(FIELD_MARKER_LIFETIME_TICKS, Math.max(0, DialogueDocument.intValue(root, FIELD_MARKER_LIFETIME_TICKS, 0)));
        // Written clamped to 64 to 8192, so 20000 is stored as 8192 and 32 as 64, matching
        // RemnantMsgPolicy.maxMessageLength.
        root.addProperty(FIELD_MAX_MESSAGE_LENGTH, Math.max(64, Math.min(8192, DialogueDocument.intValue(root, FIELD_MAX_MESSAGE_LENGTH, 4096))));
        return root;
    }

    private static void putDefault(JsonObject root, String key, boolean fallback) {
        // Only a missing key is filled; a present key with a non-boolean value is left unchanged.
        if (!root.has(key)) root.addProperty(key, fallback);
    }
}
