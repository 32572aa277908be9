/*
 * Converts a standalone dialogue-set payload into a full editor document. fromPayload copies the
 * globals, compatibility, GUI defaults and nodes sections, each falling back to the default
 * document's section, stamps every node with the resolved set name, registers that single set and
 * picks a current node. The set name comes from the payload's "setName", else from the source
 * path, else "default_set", and is then passed through DialogueSetNamePolicy.folderName. The
 * assembled root is serialized and handed to DialogueDocument.fromJson.
 */
package net.lorvifen.gameeditor.dialogue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.lorvifen.gameeditor.DialogueSetNamePolicy;

public final class DialogueSetDocumentAdapter {
    public static final String FORMAT = "lorvifen_rpg_maker.dialogue_set";

    private DialogueSetDocumentAdapter() {
    }

    public static boolean isSetPayload(JsonObject payload) {
        return FORMAT.equals(DialogueDocument.string(payload, "format", ""));
    }

    public static DialogueDocument fromPayload(JsonObject payload, String sourcePath) {
        // When the payload has no "enabled" value the flag defaults to true.
        return fromPayload(payload, sourcePath, DialogueDocument.bool(payload, "enabled", true));
    }

    public static DialogueDocument fromPayload(JsonObject payload, String sourcePath, boolean fallbackEnabled) {
        JsonObject safePayload = payload == null ? new JsonObject() : payload;
        JsonObject fallback = DialogueDocument.defaults().root();
        String setName = DialogueSetNamePolicy.folderName(firstNonBlank(
                DialogueDocument.string(safePayload, "setName", ""),
                setNameFromSourcePath(sourcePath),
                "default_set"));
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.addProperty("dialogueScript", true);
        // Sections are deep-copied, so editing the returned document leaves the payload as it was;
        // a missing or non-object section takes the default's copy.
        root.add("globals", objectCopy(safePayload, "globals", DialogueDocument.object(fallback, "globals")));
        root.add("globalCompatibility", objectCopy(safePayload, "globalCompatibility", DialogueDocument.object(fallback, "globalCompatibility")));
        root.add("dialogueDefaultGui", objectCopy(safePayload, "dialogueDefaultGui", DialogueDocument.object(fallback, "dialogueDefaultGui")));
        JsonObject nodes = objectCopy(safePayload, "nodes", DialogueDocument.object(fallback, "nodes"));
        for (String nodeName : nodes.keySet()) {
            JsonElement element = nodes.get(nodeName);
            if (element != null && element.isJsonObject()) {
                DialogueDocument.object(element.getAsJsonObject(), "meta").addProperty("setName", setName);
            }
        }
        root.add("nodes", nodes);
        JsonArray setRegistry = new JsonArray();
        setRegistry.add(setName);
        root.add("setRegistry", setRegistry);
        String current = DialogueDocument.string(safePayload, "current", "");
        // Keeps the payload's current node only if it exists; otherwise uses "start" when present,
        // then the first node in order, and "start" when there are no nodes at all.
        if (!nodes.has(current)) {
            current = nodes.has("start") ? "start" : (nodes.size() == 0 ? "start" : nodes.keySet().iterator().next());
        }
        root.addProperty("current", current);
        root.addProperty("selectedSetScope", setName);
        root.addProperty("rightToolMode", "blueprint");
        return DialogueDocument.fromJson(fallbackEnabled, root.toString());
    }

    private static JsonObject objectCopy(JsonObject source, String key, JsonObject fallback) {
        if (source != null && source.has(key) && source.get(key).isJsonObject()) {
            return source.get(key).getAsJsonObject().deepCopy();
        }
        return fallback == null ? new JsonObject() : fallback.deepCopy();
    }

    /**
     * Examples: "sets\intro\dialogue_set.json" gives "intro", and "quests/forest.JSON/" gives
     * "forest", since trailing slashes go first and the extension check ignores case.
     */
    private static String setNameFromSourcePath(String sourcePath) {
        String clean = sourcePath == null ? "" : sourcePath.trim().replace('\\', '/');
        while (clean.endsWith("/")) {
            clean = clean.substring(0, clean.length() - 1);
        }
        int slash = clean.lastIndexOf('/');
        String leaf = slash >= 0 ? clean.substring(slash + 1) : clean;
        if (leaf.toLowerCase(Locale.ROOT).endsWith(".json")) {
            leaf = leaf.substring(0, leaf.length() - 5);
        }
        // A generic "dialogue_set" file takes its set name from the parent folder.
        if ("dialogue_set".equalsIgnoreCase(leaf) && slash >= 0) {
            String parent = clean.substring(0, slash);
            int parentSlash = parent.lastIndexOf('/');
            leaf = parentSlash >= 0 ? parent.substring(parentSlash + 1) : parent;
        }
        return leaf;
    }

    /**
     * Returns the first value that is not null or blank, trimmed, or "" if there is none.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }
}
