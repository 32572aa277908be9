/*
 * Read-only typed view over a policy root, with defaults() as the canonical default object. The
 * from() method normalizes through RemnantMsgPolicyPanel before wrapping. Each accessor rereads
 * the root on every call and passes the same fallback that defaults() writes.
 */
package net.lorvifen.gameeditor.remnant;

import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;

/**
 * The canonical constructor keeps the given object unnormalized, so only from() ensures the
 * clamped fields and defaults are filled in.
 */
public record RemnantMsgPolicy(JsonObject root) {
    public static final String DEFAULT_POLICY = "default_policy.json";

    public static JsonObject defaults() {
        // A new object is built on each call, so callers may change the result without affecting
        // later defaults.
        JsonObject root = new JsonObject();
        root.addProperty("type", "remnant_msg_policy");
        root.addProperty("id", "default_policy");
        root.addProperty("name", "Default Remnant Msg Policy");
        root.addProperty("generalUseAllowed", true);
        root.addProperty("generalCanWriteMessage", true);
        root.addProperty("generalCanUseJson", false);
        root.addProperty("generalCanUseTriggers", false);
        root.addProperty("adminCanUseJson", true);
        root.addProperty("adminCanUseTriggers", true);
        root.addProperty("consumeSetterOnGeneralUse", false);
        root.addProperty("markerLifetimeTicks", 0);
        root.addProperty("maxMessageLength", 4096);
        return root;
    }

    public static RemnantMsgPolicy from(JsonObject root) {
        return new RemnantMsgPolicy(RemnantMsgPolicyPanel.modernPolicyRoot(root));
    }

    public boolean generalUseAllowed() {
        return DialogueDocument.bool(root, RemnantMsgPolicyPanel.FIELD_GENERAL_USE_ALLOWED, true);
    }

    public boolean generalCanUseJson() {
        return DialogueDocument.bool(root, RemnantMsgPolicyPanel.FIELD_GENERAL_CAN_USE_JSON, false);
    }

    public boolean generalCanUseTriggers() {
        return DialogueDocument.bool(root, RemnantMsgPolicyPanel.FIELD_GENERAL_CAN_USE_TRIGGERS, false);
    }

    public boolean adminCanUseJson() {
        return DialogueDocument.bool(root, RemnantMsgPolicyPanel.FIELD_ADMIN_CAN_USE_JSON, true);
    }

    public boolean adminCanUseTriggers() {
        return DialogueDocument.bool(root, RemnantMsgPolicyPanel.FIELD_ADMIN_CAN_USE_TRIGGERS, true);
    }

    public boolean consumeSetterOnGeneralUse() {
        return DialogueDocument.bool(root, RemnantMsgPolicyPanel.FIELD_CONSUME_SETTER_ON_GENERAL_USE, false);
    }

    public int markerLifetimeTicks() {
        // Keys are tried as nested fallbacks: markerLifetimeTicks, then the legacy markerLifetime,
        // then lifetimeTicks, then 0; a negative result such as -20 becomes 0.
        return Math.max(0, DialogueDocument.intValue(root, "markerLifetimeTicks", DialogueDocument.intValue(root, "markerLifetime", DialogueDocument.intValue(root, "lifetimeTicks", 0))));
    }

    public int maxMessageLength() {
        // Clamped to the range 64 to 8192: a stored 10 gives 64, 10000 gives 8192, and 4096 is
        // unchanged.
        return Math.max(64, Math.min(8192, DialogueDocument.intValue(root, RemnantMsgPolicyPanel.FIELD_MAX_MESSAGE_LENGTH, 4096)));
    }
}
