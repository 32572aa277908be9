/*
 * Keeps an NPC's dialogue as string entries in the entity's persistent compound tag, all under one
 * key prefix, and rebuilds a DialogueDocument from them. load tries each source in a fixed order:
 * a server JSON source named by kind and path, then inline JSON, then a JSON file under
 * customnpcs, then separate title, line and choice strings, and finally disabled defaults. save
 * writes the inline JSON together with the source reference, and clear blanks every key the loader
 * reads. Runtime values share the same tag under a "runtime." sub-prefix. All reads and writes go
 * through readString and writeString, which treat a null entity as having no data.
 */
package net.lorvifen.gameeditor.dialogue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.lorvifen.gameeditor.LorvifenPersistentData;
import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;

public final class DialogueStorage {
    /**
     * Every key below starts with this prefix; runtimeKey and the choice keys append further
     * segments to it.
     */
    public static final String KEY_PREFIX = "lorvifen_rpg_maker.dialogue.";
    public static final String KEY_SCHEMA = KEY_PREFIX + "schema";
    public static final String KEY_JSON = KEY_PREFIX + "json";
    public static final String KEY_ENABLED = KEY_PREFIX + "enabled";
    public static final String KEY_TITLE = KEY_PREFIX + "title";
    public static final String KEY_NPC_LINE = KEY_PREFIX + "npcLine";
    /**
     * The choice keys get an index from 0 to 3 appended, e.g. "choice.0" to "choice.3", matching
     * the four slots read in load, hasDialogue and clear.
     */
    public static final String KEY_CHOICE_TEXT = KEY_PREFIX + "choice.";
    public static final String KEY_CHOICE_REPLY = KEY_PREFIX + "reply.";
    public static final String KEY_SOURCE_KIND = KEY_PREFIX + "source.kind";
    public static final String KEY_SOURCE_PATH = KEY_PREFIX + "source.path";
    /**
     * Unprefixed key holding a file path; it is read by readDialogueJsonPath and hasDialogue and
     * blanked by clear, but nothing here writes a path to it.
     */
    public static final String LEGACY_DIALOGUE_PATH = "dc_dialogue_json_path";

    private DialogueStorage() {}

    /**
     * The enabled flag defaults to true when its key is absent or blank and is passed to every
     * branch. The source reference is checked before the inline JSON even though save writes both,
     * so the inline copy is used when the source cannot be loaded.
     */
    public static DialogueDocument load(LivingEntity entity) {
        boolean enabled = readBoolean(entity, KEY_ENABLED, true);
        DialogueDocument sourceDocument = loadSourceDocument(entity, enabled);
        if (sourceDocument != null) {
            return sourceDocument;
        }
        String json = readString(entity, KEY_JSON, "");
        if (!json.isBlank()) {
            return DialogueDocument.fromJson(enabled, json);
        }
        String pathJson = readDialogueJsonPath(entity);
        if (!pathJson.isBlank()) {
            return DialogueDocument.fromJson(enabled, pathJson);
        }

        // Four fixed slots; slot i reads "choice.i" and "reply.i".
        String[] choiceText = new String[4];
        String[] choiceReply = new String[4];
        for (int i = 0; i < choiceText.length; i++) {
            choiceText[i] = readString(entity, KEY_CHOICE_TEXT + i, "");
            choiceReply[i] = readString(entity, KEY_CHOICE_REPLY + i, "");
        }
        // If every one of these strings is blank, the result is the default document with enabled
        // set to false.
        return documentFromStoredLegacy(enabled,
                readString(entity, KEY_TITLE, ""),
                readString(entity, KEY_NPC_LINE, ""),
                choiceText,
                choiceReply);
    }

    /**
     * Only checks whether some key holds non-blank text; nothing is loaded or parsed here.
     */
    public static boolean hasDialogue(LivingEntity entity) {
        if (entity == null) return false;
        if (!readBoolean(entity, KEY_ENABLED, true)) return false;
        if (!readString(entity, KEY_JSON, "").isBlank()) return true;
        if (!readString(entity, KEY_SOURCE_PATH, "").isBlank()) return true;
        if (!readString(entity, LEGACY_DIALOGUE_PATH, "").isBlank()) return true;
        if (!readString(entity, KEY_TITLE, "").isBlank()) return true;
        if (!readString(entity, KEY_NPC_LINE, "").isBlank()) return true;
        for (int i = 0; i < 4; i++) {
            if (!readString(entity, KEY_CHOICE_TEXT + i, "").isBlank()) return true;
            if (!readString(entity, KEY_CHOICE_REPLY + i, "").isBlank()) return true;
        }
        return false;
    }

    public static void save(LivingEntity entity, DialogueDocument document) {
        save(entity, document, "", "");
    }

    /**
     * clamp runs before toJson, so the stored JSON reflects the clamped document. An empty kind or
     * path, as the two-argument save passes, makes loadSourceDocument return null, so load then
     * uses the inline JSON. Path backslashes become forward slashes, so "sets\\a" is stored as
     * "sets/a".
     */
    public static void save(LivingEntity entity, DialogueDocument document, String sourceKind, String sourcePath) {
        if (entity == null || document == null) return;
        document.clamp();
        writeString(entity, KEY_SCHEMA, "2");
        writeString(entity, KEY_ENABLED, bool(document.enabled));
        // The per-field title, line and choice keys are not rewritten, but load reaches them only
        // when this JSON is blank.
        writeString(entity, KEY_JSON, document.toJson());
        writeString(entity, KEY_SOURCE_KIND, sourceKind == null ? "" : sourceKind.trim());
        writeString(entity, KEY_SOURCE_PATH, sourcePath == null ? "" : sourcePath.replace('\\', '/').trim());
    }

    /**
     * Reads the NPC's stored source reference again and keeps the result as its inline copy. False
     * when the NPC has no source reference or the source gives no document.
     */
    public static boolean reloadSource(LivingEntity entity) {
        DialogueDocument document = loadSourceDocument(entity, readBoolean(entity, KEY_ENABLED, true));
        if (document == null) return false;
        // Saving with the same kind and path keeps the reference, so later loads still read the
        // source first.
        save(entity, document, readString(entity, KEY_SOURCE_KIND, ""), readString(entity, KEY_SOURCE_PATH, ""));
        return true;
    }

    /**
     * Writing "false" to the enabled key makes hasDialogue return false straight away, and load
     * then falls through to disabled defaults.
     */
    public static void clear(LivingEntity entity) {
        if (entity == null) return;
        writeString(entity, KEY_SCHEMA, "");
        writeString(entity, KEY_ENABLED, "false");
        writeString(entity, KEY_JSON, "");
        writeString(entity, KEY_SOURCE_KIND, "");
        writeString(entity, KEY_SOURCE_PATH, "");
        writeString(entity, LEGACY_DIALOGUE_PATH, "");

        writeString(entity, KEY_TITLE, "");
        writeString(entity, KEY_NPC_LINE, "");
        for (int i = 0; i < 4; i++) {
            writeString(entity, KEY_CHOICE_TEXT + i, "");
            writeString(entity, KEY_CHOICE_REPLY + i, "");
        }
    }

    /**
     * A blank key returns the fallback without touching the tag.
     */
    public static String readRuntimeValue(LivingEntity entity, String key, String fallback) {
        String safeKey = runtimeKey(key);
        if (safeKey.isBlank()) return fallback;
        return readString(entity, safeKey, fallback);
    }

    public static void writeRuntimeValue(LivingEntity entity, String key, String value) {
        String safeKey = runtimeKey(key);
        if (safeKey.isBlank()) return;
        writeString(entity, safeKey, value == null ? "" : value);
    }

    public static void clearRuntimeValue(LivingEntity entity, String key) {
        // Clearing stores an empty string instead of removing the key, so a later readRuntimeValue
        // returns "" rather than its fallback.
        writeRuntimeValue(entity, key, "");
    }

    static DialogueDocument documentFromStoredLegacy(boolean enabled,
                                                     String title,
                                                     String npcLine,
                                                     String[] choiceText,
                                                     String[] choiceReply) {
        if (!hasLegacyContent(title, npcLine, choiceText, choiceReply)) {
            DialogueDocument document = DialogueDocument.defaults();
            document.enabled = false;
            return document;
        }
        return DialogueDocument.fromLegacy(enabled, title, npcLine, choiceText, choiceReply);
    }

    private static boolean hasLegacyContent(String title,
                                            String npcLine,
                                            String[] choiceText,
                                            String[] choiceReply) {
        if (!blank(title) || !blank(npcLine)) return true;
        // The arrays may differ in length; with lengths 4 and 2 the loop runs four times and reply
        // slots 2 and 3 count as blank.
        int count = Math.max(choiceText == null ? 0 : choiceText.length, choiceReply == null ? 0 : choiceReply.length);
        for (int i = 0; i < count; i++) {
            String text = choiceText != null && i < choiceText.length ? choiceText[i] : "";
            String reply = choiceReply != null && i < choiceReply.length ? choiceReply[i] : "";
            if (!blank(text) || !blank(reply)) return true;
        }
        return false;
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * The key is trimmed and namespaced. For example, " hp " becomes
     * "lorvifen_rpg_maker.dialogue.runtime.hp".
     */
    private static String runtimeKey(String key) {
        String clean = key == null ? "" : key.trim();
        return clean.isBlank() ? "" : KEY_PREFIX + "runtime." + clean;
    }

    /**
     * "1" and case-insensitive "true", "yes" or "on" are true; any other non-blank text such as
     * "0" or "false" is false; absent or blank text gives the fallback.
     */
    private static boolean readBoolean(LivingEntity entity, String key, boolean fallback) {
        String text = readString(entity, key, "");
        if (text.isBlank()) return fallback;
        return "1".equals(text) || "true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text);
    }

    /**
     * A missing, out-of-tree or unreadable file yields "", which sends load on to the per-field
     * keys.
     */
    private static String readDialogueJsonPath(LivingEntity entity) {
        String storedPath = readString(entity, LEGACY_DIALOGUE_PATH, "");
        if (storedPath.isBlank()) return "";
        Path path = resolveDialoguePath(storedPath);
        if (path == null || !Files.exists(path)) return "";
        try {
            return Files.readString(path, StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Paths are rooted under customnpcs relative to the working directory:
     * "\\dc_dialogues\\a.json" becomes "customnpcs/dc_data/dc_dialogues/a.json", "intro.json"
     * becomes "customnpcs/dc_data/dc_dialogues/intro.json", and "customnpcs/x.json" is kept as is.
     */
    private static Path resolveDialoguePath(String rawPath) {
        String path = rawPath == null ? "" : rawPath.replace('\\', '/').trim();
        while (path.startsWith("/")) path = path.substring(1);
        if (path.startsWith("dc_dialogues/")) {
            path = "customnpcs/dc_data/" + path;
        } else if (!path.startsWith("customnpcs/")) {
            path = "customnpcs/dc_data/dc_dialogues/" + path;
        }
        Path root = Path.of(".").toAbsolutePath().normalize();
        Path base = root.resolve("customnpcs").normalize();
        Path resolved = root.resolve(path).normalize();
        // After normalisation, ".." segments that climb out of customnpcs make this check fail,
        // and null is returned.
        return resolved.startsWith(base) ? resolved : null;
    }

    /**
     * Returns null rather than an empty document to mean "no usable source", so load keeps falling
     * back; any exception while loading or parsing also gives null.
     */
    private static DialogueDocument loadSourceDocument(LivingEntity entity, boolean enabled) {
        String kind = readString(entity, KEY_SOURCE_KIND, "").trim();
        String path = readString(entity, KEY_SOURCE_PATH, "").trim();
        if (kind.isBlank() || path.isBlank()) return null;
        try {
            String json = ServerJsonStorage.load(kind, path);
            if (json == null || json.isBlank()) return null;
            // For "dialogue_set" sources, a payload the set adapter recognises is converted
            // through it; any other payload or kind is parsed as plain DialogueDocument JSON.
            if ("dialogue_set".equalsIgnoreCase(kind)) {
                JsonElement parsed = JsonParser.parseString(json);
                if (parsed != null && parsed.isJsonObject() && DialogueSetDocumentAdapter.isSetPayload(parsed.getAsJsonObject())) {
                    return DialogueSetDocumentAdapter.fromPayload(parsed.getAsJsonObject(), path, enabled);
                }
            }
            return DialogueDocument.fromJson(enabled, json);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String readString(LivingEntity entity, String key, String fallback) {
        String value = readString(entity, key);
        return value == null ? fallback : value;
    }

    /**
     * Null for a null entity, a missing key or a non-string tag, so the caller's fallback applies;
     * a stored empty string comes back as "".
     */
    private static String readString(LivingEntity entity, String key) {
        if (entity == null) return null;
        CompoundTag tag = LorvifenPersistentData.get(entity);
        return DrmNbt.contains(tag, key, Tag.TAG_STRING) ? tag.getStringOr(key, "") : null;
    }

    private static void writeString(LivingEntity entity, String key, String value) {
        if (entity == null) return;
        String safeValue = value == null ? "" : value;
        CompoundTag tag = LorvifenPersistentData.get(entity);
        // The tag is written only when the key is not already a string or its value differs, so an
        // unchanged entry is left alone.
        if (!DrmNbt.contains(tag, key, Tag.TAG_STRING) || !safeValue.equals(tag.getStringOr(key, "")))
            tag.putString(key, safeValue);
    }

    private static String bool(boolean value) {
        return value ? "true" : "false";
    }
}
