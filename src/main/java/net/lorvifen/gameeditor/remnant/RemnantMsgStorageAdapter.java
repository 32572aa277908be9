package net.lorvifen.gameeditor.remnant;

import com.google.gson.JsonObject;

/**
 * Builds save requests for remnant message and policy JSON files.
 */
public final class RemnantMsgStorageAdapter {
    private RemnantMsgStorageAdapter() {}

    /** A JSON write request: kind, target path and serialized content. */
    public record ServerJsonPayload(String kind, String path, String json) {}

    /** Builds a message-file save request. */
    public static ServerJsonPayload messageSavePayload(String fileName, JsonObject root) {
        // Message saves keep the given name after ensureJson. Unlike policies, no default name is
        // applied here.
        String clean = RemnantMsgEditorController.ensureJson(fileName);
        return new ServerJsonPayload("remnant_msg", clean, RemnantMsgJsonMapper.writeMessage(root, clean));
    }

    /** Builds a policy save request, defaulting to the default policy file. */
    public static ServerJsonPayload policySavePayload(String fileName, JsonObject root) {
        // A null or blank policy name saves to default_policy.json, the file the setter item
        // loads.
        String clean = RemnantMsgEditorController.ensureJson(fileName == null || fileName.isBlank() ? "default_policy.json" : fileName);
        return new ServerJsonPayload("remnant_msg_policy", clean, RemnantMsgJsonMapper.writePolicy(root));
    }
}
