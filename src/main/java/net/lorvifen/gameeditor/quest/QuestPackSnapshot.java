/*
 * Holds one quest pack as immutable JSON: the pack's settings, a revision string, and the quest
 * documents keyed by local id. Every JsonObject is deep-copied both on the way in and on the way
 * out, so callers can edit what they receive without changing the snapshot. parse accepts several
 * input shapes, while toJson always writes a single object shape that parse reads back.
 * compiledQuests turns each quest document into a QuestDefinition under the pack id, and the with
 * methods return new snapshots.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class QuestPackSnapshot {
    /**
     * Pretty-printed with HTML escaping disabled, so characters such as < and = are written
     * literally.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private final String packId;
    private final String revision;
    private final JsonObject pack;
    /**
     * An immutable map whose iteration order is unspecified, which is why readers that need a
     * stable order sort by key.
     */
    private final Map<String, JsonObject> quests;

    public QuestPackSnapshot(String packId, String revision, JsonObject pack, Map<String, JsonObject> quests) {
        this.packId = QuestJson.localId(packId);
        this.revision = revision == null ? "" : revision.trim();
        this.pack = pack == null ? new JsonObject() : pack.deepCopy();
        Map<String, JsonObject> copy = new LinkedHashMap<>();
        if (quests != null) {
            // Entries are visited in key order and their ids normalized with QuestJson.localId.
            // Entries with a blank id or a null value are dropped, and when two keys normalize to
            // the same id, the one sorting later replaces the earlier.
            quests.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                String id = QuestJson.localId(entry.getKey());
                if (!id.isBlank() && entry.getValue() != null) {
                    copy.put(id, entry.getValue().deepCopy());
                }
            });
        }
        this.quests = Map.copyOf(copy);
    }

    public static QuestPackSnapshot parse(String json) {
        // A null string parses as an empty object and gives an empty snapshot. Malformed JSON
        // throws from the Gson parser.
        JsonElement parsed = JsonParser.parseString(json == null ? "{}" : json);
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("quest pack snapshot root must be an object");
        }
        JsonObject root = parsed.getAsJsonObject();
        JsonObject pack = QuestJson.object(root, "pack");
        // Flat form: when the object read from "pack" is empty and the root has an "id", the root
        // itself, minus its quests and revision, becomes the pack settings.
        if (pack.size() == 0 && root.has("id")) {
            pack = root.deepCopy();
            pack.remove("quests");
            pack.remove("revision");
        }
        // The pack's own "id" takes precedence over a root "packId".
        String packId = QuestJson.localId(QuestJson.string(pack, "id", QuestJson.string(root, "packId", "")));
        Map<String, JsonObject> quests = new LinkedHashMap<>();
        JsonElement questRoot = root.get("quests");
        // Quests may be an array where each quest carries its own "id", or an object keyed by id.
        // Elements that are not objects or have a blank id are skipped, and a later duplicate id
        // replaces an earlier one.
        if (questRoot != null && questRoot.isJsonArray()) {
            for (JsonElement element : questRoot.getAsJsonArray()) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                JsonObject quest = element.getAsJsonObject();
                String id = QuestJson.localId(QuestJson.string(quest, "id", ""));
                if (!id.isBlank()) {
                    quests.put(id, quest.deepCopy());
                }
            }
        } else if (questRoot != null && questRoot.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : questRoot.getAsJsonObject().entrySet()) {
                if (entry.getValue() == null || !entry.getValue().isJsonObject()) {
                    continue;
                }
                String id = QuestJson.localId(entry.getKey());
                if (id.isBlank()) {
                    continue;
                }
                JsonObject quest = entry.getValue().getAsJsonObject().deepCopy();
                // In the keyed form, the key fills in a missing "id". An existing id is kept as
                // written, even if it differs from the key.
                if (!quest.has("id")) {
                    quest.addProperty("id", id);
                }
                quests.put(id, quest);
            }
        }
        return new QuestPackSnapshot(packId, QuestJson.string(root, "revision", ""), pack, quests);
    }

    public static QuestPackSnapshot defaults(String requestedId) {
        String id = QuestJson.localId(requestedId);
        if (id.isBlank()) {
            id = "new_quest_pack";
        }
        JsonObject pack = new JsonObject();
        pack.addProperty("schemaVersion", 1);
        pack.addProperty("id", id);
        pack.addProperty("enabled", true);
        pack.addProperty("title", "New Quest Pack");
        pack.addProperty("description", "");
        pack.add("chapters", new JsonArray());
        pack.add("questIndex", new JsonObject());
        return new QuestPackSnapshot(id, "", pack, Map.of());
    }

    public String packId() {
        return packId;
    }

    public String revision() {
        return revision;
    }

    public JsonObject pack() {
        return pack.deepCopy();
    }

    /**
     * Returns a fresh mutable map of copies. Its order follows the immutable map, not the sorted
     * keys.
     */
    public Map<String, JsonObject> quests() {
        Map<String, JsonObject> copy = new LinkedHashMap<>();
        quests.forEach((key, value) -> copy.put(key, value.deepCopy()));
        return copy;
    }

    public QuestPackSnapshot withRevision(String value) {
        return new QuestPackSnapshot(packId, value, pack, quests);
    }

    public QuestPackSnapshot withPackId(String value) {
        String id = QuestJson.localId(value);
        JsonObject nextPack = pack.deepCopy();
        nextPack.addProperty("id", id);
        // Changing the pack id clears the revision and also rewrites "id" inside the pack
        // settings.
        return new QuestPackSnapshot(id, "", nextPack, quests);
    }

    public List<QuestDefinition> compiledQuests() {
        List<QuestDefinition> out = new ArrayList<>();
        quests.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> out.add(QuestDefinition.compile(packId, entry.getValue())));
        return List.copyOf(out);
    }

    public String toJson() {
        return GSON.toJson(toJsonObject());
    }

    public JsonObject toJsonObject() {
        JsonObject root = new JsonObject();
        // Always writes the object form keyed by quest id, which parse reads back.
        root.addProperty("schemaVersion", 1);
        root.addProperty("packId", packId);
        root.addProperty("revision", revision);
        root.add("pack", pack.deepCopy());
        JsonObject questObject = new JsonObject();
        quests.entrySet().stream().sorted(Comparator.comparing(Map.Entry::getKey))
                .forEach(entry -> questObject.add(entry.getKey(), entry.getValue().deepCopy()));
        root.add("quests", questObject);
        return root;
    }
}
