/*
 * Decides which entity, item or block icon a quest objective shows, or none. from() prefers an
 * explicit "targetVisual" object. Failing that, it uses the objective type to choose which fields
 * to read, or else tries entity, item and block fields in turn. Every instance passes through the
 * compact constructor, which keeps only the three known kinds and namespaced ids. An invalid pair
 * therefore collapses to blank values equal to NONE, and toJson writes an empty object for it.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.JsonObject;

import java.util.Locale;

public record QuestObjectiveVisual(String kind, String id) {
    public static final QuestObjectiveVisual NONE = new QuestObjectiveVisual("", "");

    /**
     * The kind must be entity, item or block after lower-casing. The id is validated lower-cased,
     * so "Minecraft:Stone" becomes "minecraft:stone", while an id with no namespace, such as
     * "stone", is rejected. If either part is rejected, both are cleared.
     */
    public QuestObjectiveVisual {
        kind = normalizeKind(kind);
        id = validId(id) ? id.trim().toLowerCase(Locale.ROOT) : "";
        if (kind.isBlank() || id.isBlank()) {
            kind = "";
            id = "";
        }
    }

    public static QuestObjectiveVisual from(QuestDefinition.Objective objective) {
        // Group objectives never get a visual.
        if (objective == null || objective.group()) {
            return NONE;
        }
        JsonObject source = objective.source();
        JsonObject target = objective.target();
        JsonObject explicit = QuestJson.object(source, "targetVisual");
        String explicitKind = QuestJson.string(explicit, "kind", "");
        // Inside targetVisual, "id" wins over "value". An explicit visual with an invalid kind or
        // id is ignored, and a derived visual is used instead.
        String explicitId = firstNonBlank(
                QuestJson.string(explicit, "id", ""),
                QuestJson.string(explicit, "value", ""));
        QuestObjectiveVisual authored = new QuestObjectiveVisual(explicitKind, explicitId);
        if (authored.present()) {
            return authored;
        }

        JsonObject entityTarget = nested(target, "entity");
        JsonObject itemTarget = nested(target, "item");
        JsonObject blockTarget = nested(target, "block");
        String type = objective.type();
        // Kill objectives and types ending in ":entity" read only entity fields, in this order:
        // source displayEntity, source entity, a plain string target entity, then the nested
        // object's id and type.
        if ("lorvifen_rpg_maker:kill".equals(type) || type.endsWith(":entity")) {
            return visual("entity", firstNonBlank(
                    QuestJson.string(source, "displayEntity", ""),
                    QuestJson.string(source, "entity", ""),
                    primitive(target, "entity"),
                    QuestJson.string(entityTarget, "id", ""),
                    QuestJson.string(entityTarget, "type", "")));
        }
        if ("lorvifen_rpg_maker:item".equals(type) || type.endsWith(":item")) {
            return visual("item", firstNonBlank(
                    QuestJson.string(source, "displayItem", ""),
                    QuestJson.string(source, "item", ""),
                    primitive(target, "item"),
                    QuestJson.string(itemTarget, "id", "")));
        }
        // Types ending in ":block" read the display, source, plain and nested block ids in that
        // order.
        if (type.endsWith(":block")) {
            return visual("block", firstNonBlank(
                    QuestJson.string(source, "displayBlock", ""),
                    QuestJson.string(source, "block", ""),
                    primitive(target, "block"),
                    QuestJson.string(blockTarget, "id", "")));
        }
        // For any other type, the first kind that yields a valid id wins, so an objective naming
        // both an entity and an item shows the entity.
        QuestObjectiveVisual entity = visual("entity", firstNonBlank(
                QuestJson.string(source, "displayEntity", ""),
                QuestJson.string(source, "entity", ""),
                primitive(target, "entity"),
                QuestJson.string(entityTarget, "id", ""),
                QuestJson.string(entityTarget, "type", "")));
        if (entity.present()) {
            return entity;
        }
        QuestObjectiveVisual item = visual("item", firstNonBlank(
                QuestJson.string(source, "displayItem", ""),
                QuestJson.string(source, "item", ""),
                primitive(target, "item"),
                QuestJson.string(itemTarget, "id", "")));
        if (item.present()) {
            return item;
        }
        return visual("block", firstNonBlank(
                QuestJson.string(source, "displayBlock", ""),
                QuestJson.string(source, "block", ""),
                primitive(target, "block"),
                QuestJson.string(blockTarget, "id", "")));
    }

    public boolean present() {
        return !kind.isBlank() && !id.isBlank();
    }

    public JsonObject toJson() {
        JsonObject out = new JsonObject();
        if (present()) {
            out.addProperty("kind", kind);
            out.addProperty("id", id);
        }
        return out;
    }

    /**
     * Returns the shared NONE constant instead of a blank instance when the id fails validation.
     */
    private static QuestObjectiveVisual visual(String kind, String id) {
        QuestObjectiveVisual visual = new QuestObjectiveVisual(kind, id);
        return visual.present() ? visual : NONE;
    }

    /**
     * A missing or non-object value yields a fresh empty object, so lookups on it find no keys.
     */
    private static JsonObject nested(JsonObject owner, String key) {
        return owner != null && owner.has(key) && owner.get(key).isJsonObject()
                ? owner.getAsJsonObject(key) : new JsonObject();
    }

    /**
     * Reads a value only when it is a JSON primitive, leaving object values to nested(). A read
     * error yields "".
     */
    private static String primitive(JsonObject owner, String key) {
        try {
            return owner != null && owner.has(key) && owner.get(key).isJsonPrimitive()
                    ? owner.get(key).getAsString() : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private static String normalizeKind(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "entity", "item", "block" -> clean;
            default -> "";
        };
    }

    private static boolean validId(String value) {
        return value != null
                && value.trim().toLowerCase(Locale.ROOT).matches("[a-z0-9_.-]+:[a-z0-9_./-]+");
    }

    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }
}
