/*
 * Converts spawner templates to and from a pretty-printed JSON document in which the entity data
 * travels as an SNBT string. encode writes all template fields plus fixed format and
 * payloadEncoding markers. decode checks those markers and the schema version first, then reads
 * the fields through the small required/optional helpers, parses the NBT and builds the template.
 * Documents tagged with the legacy format are accepted too: their classification comes from a
 * "kind" field, and their source id is built from kind and name. Problems decode detects are
 * reported as IllegalArgumentException.
 */
package net.lorvifen.gameeditor.spawner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

public final class NpcSpawnerTemplateCodec {
    public static final String FORMAT = "lorvifen_rpg_maker_npc_spawner_template";
    public static final String LEGACY_FORMAT = "cobble_npc_entity_clone";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private NpcSpawnerTemplateCodec() {
    }

    /**
     * Always writes the current FORMAT, so re-encoding a template decoded from a legacy file
     * stores it in the current format with its derived sourceId.
     */
    public static String encode(NpcSpawnerTemplate template) {
        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.addProperty("schemaVersion", template.schemaVersion());
        root.addProperty("sourceId", template.sourceId());
        root.addProperty("name", template.name());
        root.addProperty("classificationId", template.classificationId());
        root.addProperty("entityType", template.entityType());
        root.addProperty("minecraftVersion", template.minecraftVersion());
        JsonArray requiredMods = new JsonArray();
        template.requiredMods().forEach(requiredMods::add);
        root.add("requiredMods", requiredMods);
        root.addProperty("bindingPolicy", template.bindingPolicy());
        root.addProperty("displayName", template.displayName());
        root.addProperty("subject", template.subject());
        root.addProperty("partySize", template.partySize());
        root.addProperty("level", template.level());
        // The marker is fixed to "snbt" because decode rejects any other value; entityNbt is the
        // tag's string form, which decode parses back with TagParser.parseCompoundFully.
        root.addProperty("payloadEncoding", "snbt");
        root.addProperty("entityNbt", template.entityNbt().toString());
        return GSON.toJson(root);
    }

    public static NpcSpawnerTemplate decode(String json) {
        JsonObject root = parseRoot(json);
        String format = requiredString(root, "format");
        boolean legacy = LEGACY_FORMAT.equals(format);
        if (!legacy && !FORMAT.equals(format)) {
            throw new IllegalArgumentException("Invalid spawner template format");
        }
        // A missing or null schemaVersion reads as 0 and is rejected, so only an explicit 1
        // passes.
        if (optionalInt(root, "schemaVersion") != 1) {
            throw new IllegalArgumentException("Unsupported spawner template schema");
        }
        // A missing payloadEncoding reads as "" and fails this check as well.
        if (!"snbt".equals(optionalString(root, "payloadEncoding"))) {
            throw new IllegalArgumentException("Unsupported spawner payload encoding");
        }

        String name = requiredString(root, "name");
        String legacyKind = optionalString(root, "kind");
        // Both branches pass their value through NpcSpawnerSourceRef.legacyClassification; in the
        // legacy branch "kind" is optional, so it may arrive empty.
        String classificationId = legacy
                ? NpcSpawnerSourceRef.legacyClassification(legacyKind)
                : NpcSpawnerSourceRef.legacyClassification(requiredString(root, "classificationId"));
        // Legacy ids are derived: kind "trainer" with name "ace" gives "trainer/ace"; a missing
        // kind gives "/ace".
        String sourceId = legacy ? legacyKind + "/" + name : requiredString(root, "sourceId");
        // The try covers NBT parsing and template construction; parser errors become "Invalid
        // spawner entity payload", while IllegalArgumentException from requiredString or the
        // constructor is rethrown unchanged.
        try {
            CompoundTag entityNbt = TagParser.parseCompoundFully(requiredString(root, "entityNbt"));
            return new NpcSpawnerTemplate(
                    optionalInt(root, "schemaVersion"),
                    sourceId,
                    name,
                    classificationId,
                    requiredString(root, "entityType"),
                    optionalString(root, "minecraftVersion"),
                    readStringList(root, "requiredMods"),
                    optionalString(root, "bindingPolicy"),
                    optionalString(root, "displayName"),
                    optionalString(root, "subject"),
                    optionalInt(root, "partySize"),
                    optionalInt(root, "level"),
                    entityNbt
            );
        } catch (Exception exception) {
            if (exception instanceof IllegalArgumentException illegal) {
                throw illegal;
            }
            throw new IllegalArgumentException("Invalid spawner entity payload", exception);
        }
    }

    /**
     * Runs a full decode, including the NBT parse, so a file whose entity payload is broken yields
     * no summary.
     */
    public static NpcSpawnerSourceSummary summaryFromJson(String json) {
        NpcSpawnerTemplate template = decode(json);
        return template.summary(NpcSpawnerSourceRef.Origin.LIBRARY, -1);
    }

    /**
     * Null or blank input gets its own message; a syntax error or a top-level value that is not an
     * object is wrapped as "Invalid spawner JSON".
     */
    private static JsonObject parseRoot(String json) {
        if (json == null || json.isBlank()) {
            throw new IllegalArgumentException("Spawner JSON is empty");
        }
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("Invalid spawner JSON", exception);
        }
    }

    /**
     * A key that is absent, JSON null or only whitespace counts as missing.
     */
    private static String requiredString(JsonObject root, String key) {
        String value = optionalString(root, key);
        if (value.isBlank()) {
            throw new IllegalArgumentException("Missing spawner field: " + key);
        }
        return value;
    }

    private static String optionalString(JsonObject root, String key) {
        // Absent and JSON null both read as ""; a number is returned in string form, so 5 becomes
        // "5".
        return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsString() : "";
    }

    private static int optionalInt(JsonObject root, String key) {
        // Absent and JSON null both read as 0.
        return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsInt() : 0;
    }

    private static List<String> readStringList(JsonObject root, String key) {
        // An absent key or a non-array value gives an empty list rather than an error; otherwise
        // the collected strings are returned as an unmodifiable copy.
        if (!root.has(key) || !root.get(key).isJsonArray()) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        root.getAsJsonArray(key).forEach(value -> result.add(value.getAsString()));
        return List.copyOf(result);
    }
}
