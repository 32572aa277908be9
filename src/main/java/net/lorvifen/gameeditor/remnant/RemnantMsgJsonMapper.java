/*
 * Converts Remnant_Msg message and policy JSON text to and from Gson objects, sending message
 * roots through RemnantMsgDefinition and RemnantMsgDocumentService and policy roots through
 * RemnantMsgPolicyPanel.modernPolicyRoot. A read never lets a RuntimeException escape: a parse or
 * normalization failure yields a default root instead. A write normalizes the root first and then
 * pretty-prints it, with message writes also stamping the type and removing legacy keys.
 */
package net.lorvifen.gameeditor.remnant;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Mapper-side facade for Remnant_Msg JSON.
 *
 * <p>Message writers drop legacy keys and emit the current shape only.</p>
 */
public final class RemnantMsgJsonMapper {
    /**
     * Gson instances are thread-safe, so this one pretty-printing instance serves every static
     * call.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private RemnantMsgJsonMapper() {
    }

    public static JsonObject readMessageRoot(String json, String loadedFile) {
        try {
            JsonObject parsed = parseObject(json);
            JsonObject root = RemnantMsgDefinition.from(parsed).root();
            return normalizeMessageRoot(root, loadedFile);
        } catch (RuntimeException exception) {
            return RemnantMsgDefinition.defaults(RemnantMsgEditorController.stripJson(loadedFile));
        }
    }

    public static JsonObject normalizeMessageRoot(JsonObject root, String loadedFile) {
        return RemnantMsgDocumentService.modernMessageRoot(root, loadedFile);
    }

    public static String writeMessage(JsonObject root, String loadedFile) {
        JsonObject copy = normalizeMessageRoot(root, loadedFile);
        // Added after normalization, so this replaces any type value the root carried.
        copy.addProperty("type", "remnant_msg");
        RemnantMsgDocumentService.removeLegacyMessageKeys(copy);
        return GSON.toJson(copy);
    }

    public static JsonObject readPolicyRoot(String json) {
        try {
            return RemnantMsgPolicyPanel.modernPolicyRoot(parseObject(json));
        } catch (RuntimeException exception) {
            return RemnantMsgPolicyPanel.modernPolicyRoot(RemnantMsgPolicy.defaults());
        }
    }

    public static String writePolicy(JsonObject root) {
        JsonObject copy = RemnantMsgPolicyPanel.modernPolicyRoot(root);
        return GSON.toJson(copy);
    }

    public static String defaultMessageJson() {
        return GSON.toJson(RemnantMsgDefinition.defaults("sample_message"));
    }

    public static String defaultPolicyJson() {
        return GSON.toJson(RemnantMsgPolicyPanel.modernPolicyRoot(RemnantMsgPolicy.defaults()));
    }

    private static JsonObject parseObject(String json) {
        // Null or blank text is parsed as "{}", and a top-level array or scalar becomes an empty
        // object, so callers always get a JsonObject back.
        JsonElement element = JsonParser.parseString(json == null || json.isBlank() ? "{}" : json);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }
}
