/*
 * Turns quest progress events into new progress values for six built-in objective types.
 * register() hands each handler to QuestObjectiveRuntimeRegistry together with the event kinds it
 * reacts to. Each handler takes the player, the objective, the current progress and the event, and
 * returns the next progress. A handler returns the current value unchanged whenever the event does
 * not apply, and most cap their result at objective.required(). Matching data comes from the
 * objective's source and target JSON, where several alternative keys can name the same field and
 * the first non-blank one wins.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lorvifen.gameeditor.runtime.DialogueRuleRuntime;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

final class QuestObjectiveHandlers {
    /**
     * Set by the first register() call so that later calls return early.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    private QuestObjectiveHandlers() {
    }

    static void register() {
        // Repeated calls become no-ops. Without the guard, a second pass would give the registry
        // handler objects that need not be the same instances as before, and the registry's
        // identity check throws on a differing handler.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        QuestObjectiveRuntimeRegistry.register("location", Set.of(QuestProgressEvent.Kind.POLL), QuestObjectiveHandlers::location);
        QuestObjectiveRuntimeRegistry.register("item", Set.of(QuestProgressEvent.Kind.POLL, QuestProgressEvent.Kind.ITEM_ACQUIRE), QuestObjectiveHandlers::item);
        QuestObjectiveRuntimeRegistry.register("kill", Set.of(QuestProgressEvent.Kind.KILL), QuestObjectiveHandlers::kill);
        QuestObjectiveRuntimeRegistry.register("dialogue_signal", Set.of(QuestProgressEvent.Kind.DIALOGUE_SIGNAL), QuestObjectiveHandlers::signal);
        QuestObjectiveRuntimeRegistry.register("faction_score", Set.of(QuestProgressEvent.Kind.POLL), QuestObjectiveHandlers::factionScore);
        // This type reacts only to polls and always returns the progress it was given, so such
        // objectives never advance here.
        QuestObjectiveRuntimeRegistry.register("external_unresolved", Set.of(QuestProgressEvent.Kind.POLL),
                (player, objective, current, event) -> current);
    }

    private static long location(ServerPlayer player, QuestDefinition.Objective objective, long current,
                                  QuestProgressEvent event) {
        // A null player or any non-poll event leaves progress unchanged.
        if (player == null || event.kind() != QuestProgressEvent.Kind.POLL) {
            return current;
        }
        JsonObject target = objective.target();
        // The dimension defaults to the overworld when the target names none. It must equal the
        // player's current dimension id exactly as a string.
        String dimension = QuestJson.string(target, "dimension", "minecraft:overworld");
        String actualDimension = player.level().dimension().identifier().toString();
        if (!dimension.equals(actualDimension) || !inside(player, target)) {
            return current;
        }
        // Each poll inside the area adds a fixed step, capped at the dwell time.
        long dwellTicks = Math.max(1L, QuestJson.longValue(objective.source(), "dwellTicks", objective.required()));
        // dwellTicks falls back to objective.required() and is raised to at least 1. With
        // dwellTicks 100 and current 95, one poll gives min(100, 105) = 100. Leaving the area
        // stops growth but does not reset it.
        return Math.min(dwellTicks, current + 10L);
    }

    private static long item(ServerPlayer player, QuestDefinition.Objective objective, long current,
                              QuestProgressEvent event) {
        String itemId = QuestItemService.itemId(objective);
        // "itemMode" wins over "mode", which defaults to "possession". The mode is trimmed and
        // lower-cased before it is compared.
        String mode = QuestJson.string(objective.source(), "itemMode",
                QuestJson.string(objective.source(), "mode", "possession")).trim().toLowerCase();
        // Possession and delivery replace progress with the count from QuestItemService.count on
        // every poll, so progress can fall as well as rise. With required 8, holding 12 gives 8;
        // after the stack drops to 3, the next poll gives 3.
        if ("possession".equals(mode) || "delivery".equals(mode)) {
            if (event.kind() != QuestProgressEvent.Kind.POLL) {
                return current;
            }
            return Math.min(objective.required(), QuestItemService.count(player, itemId));
        }
        // Acquire mode counts only ITEM_ACQUIRE events whose key equals the objective's item id,
        // and it adds event.amount() with no floor. Any other mode, including an unknown one,
        // leaves progress unchanged.
        if ("acquire".equals(mode) && event.kind() == QuestProgressEvent.Kind.ITEM_ACQUIRE
                && itemId.equals(event.key())) {
            return Math.min(objective.required(), current + event.amount());
        }
        return current;
    }

    private static long kill(ServerPlayer player, QuestDefinition.Objective objective, long current,
                              QuestProgressEvent event) {
        // Kill events without a target entity are ignored.
        if (event.kind() != QuestProgressEvent.Kind.KILL || event.target() == null) {
            return current;
        }
        LivingEntity targetEntity = event.target();
        JsonObject target = objective.target();
        // The target's "entity" may be a plain string id or an object with id/type/tag/name
        // fields. When it is not an object, an empty one is used so the nested lookups below find
        // nothing.
        JsonObject entityObject = target.has("entity") && target.get("entity").isJsonObject()
                ? target.getAsJsonObject("entity") : new JsonObject();
        // Each requirement takes the first non-blank value of the source, target and nested entity
        // fields. A blank requirement matches any kill.
        String requiredEntity = firstNonBlank(QuestJson.string(objective.source(), "entity", ""),
                QuestJson.string(target, "entity", ""), QuestJson.string(entityObject, "id", ""),
                QuestJson.string(entityObject, "type", ""));
        String requiredEntityTag = firstNonBlank(QuestJson.string(objective.source(), "entityTag", ""),
                QuestJson.string(target, "entityTag", ""), QuestJson.string(entityObject, "tag", ""));
        String requiredName = firstNonBlank(QuestJson.string(objective.source(), "entityName", ""),
                QuestJson.string(target, "entityName", ""), QuestJson.string(entityObject, "name", ""));
        Identifier actualId = BuiltInRegistries.ENTITY_TYPE.getKey(targetEntity.getType());
        boolean entityMatches = requiredEntity.isBlank()
                || actualId != null && requiredEntity.equals(actualId.toString());
        boolean entityTagMatches = requiredEntityTag.isBlank() || entityTypeMatches(targetEntity, requiredEntityTag);
        // customTags is empty when no tags are authored, and containsAll on an empty set is true.
        // Otherwise the killed entity must carry every listed tag.
        boolean customTagsMatch = targetEntity.entityTags().containsAll(customTags(objective));
        // The name matches case-insensitively against either the plain name or the display name.
        boolean nameMatches = requiredName.isBlank()
                || requiredName.equalsIgnoreCase(targetEntity.getName().getString())
                || requiredName.equalsIgnoreCase(targetEntity.getDisplayName().getString());
        // All four checks must pass. Each matching kill adds at least 1, even when the event
        // amount is 0 or negative. For example, required 5, current 4 and amount 3 give min(5, 7)
        // = 5.
        return entityMatches && entityTagMatches && customTagsMatch && nameMatches
                ? Math.min(objective.required(), current + Math.max(1L, event.amount()))
                : current;
    }

    private static boolean entityTypeMatches(LivingEntity entity, String tagId) {
        // Accepts tag ids written with or without leading '#'.
        String clean = tagId == null ? "" : tagId.trim();
        while (clean.startsWith("#")) {
            clean = clean.substring(1).trim();
        }
        // After any leading '#' is stripped, the id must be lower-case namespaced text of the form
        // namespace:path. Otherwise no tag lookup is attempted.
        if (!clean.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            return false;
        }
        try {
            TagKey<EntityType<?>> tag = TagKey.create(
                    Registries.ENTITY_TYPE,
                    Identifier.parse(clean));
            // Membership is checked through the entity type's built-in registry holder. A runtime
            // failure while parsing or looking up the tag counts as no match.
            return entity.getType().builtInRegistryHolder().is(tag);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Collects the tags the killed entity must carry, from three array fields and five
     * single-string fields across source, target and the nested entity object. Values are trimmed
     * and deduplicated, and the result is immutable.
     */
    private static Set<String> customTags(QuestDefinition.Objective objective) {
        Set<String> out = new LinkedHashSet<>();
        JsonObject source = objective.source();
        JsonObject target = objective.target();
        JsonObject entityObject = target.has("entity") && target.get("entity").isJsonObject()
                ? target.getAsJsonObject("entity") : new JsonObject();
        addTags(out, QuestJson.array(source, "customTags"));
        addTags(out, QuestJson.array(target, "customTags"));
        addTags(out, QuestJson.array(entityObject, "customTags"));
        addTag(out, QuestJson.string(source, "customTag", ""));
        addTag(out, QuestJson.string(target, "customTag", ""));
        addTag(out, QuestJson.string(source, "scoreboardTag", ""));
        addTag(out, QuestJson.string(target, "scoreboardTag", ""));
        addTag(out, QuestJson.string(entityObject, "scoreboardTag", ""));
        return Set.copyOf(out);
    }

    private static void addTags(Set<String> out, JsonArray tags) {
        for (JsonElement element : tags) {
            try {
                // A non-string array entry throws in getAsString and is skipped, so it does not
                // fail the whole kill check.
                addTag(out, element.getAsString());
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static void addTag(Set<String> out, String tag) {
        // Null or blank tags are dropped and surrounding whitespace is removed, so " boss " and
        // "boss" count as one tag.
        if (tag != null && !tag.trim().isBlank()) {
            out.add(tag.trim());
        }
    }

    private static long signal(ServerPlayer player, QuestDefinition.Objective objective, long current,
                                QuestProgressEvent event) {
        if (event.kind() != QuestProgressEvent.Kind.DIALOGUE_SIGNAL) {
            return current;
        }
        // "signal" takes precedence over "key" in the objective source.
        String requiredSignal = firstNonBlank(
                QuestJson.string(objective.source(), "signal", ""),
                QuestJson.string(objective.source(), "key", ""));
        // Counting works as it does for kills: each matching signal adds max(1, amount), capped at
        // required.
        return requiredSignal.equals(event.key())
                ? Math.min(objective.required(), current + Math.max(1L, event.amount()))
                : current;
    }

    private static long factionScore(ServerPlayer player, QuestDefinition.Objective objective, long current,
                                      QuestProgressEvent event) {
        // Progress is all or nothing. Each poll builds a faction_score condition and asks
        // DialogueRuleRuntime to evaluate it for the player.
        if (event.kind() != QuestProgressEvent.Kind.POLL) {
            return current;
        }
        JsonObject target = objective.target();
        String faction = firstNonBlank(QuestJson.string(objective.source(), "faction", ""), QuestJson.string(target, "faction", ""));
        JsonObject condition = new JsonObject();
        condition.addProperty("type", "faction_score");
        condition.addProperty("faction", faction);
        condition.addProperty("op", QuestJson.string(objective.source(), "op", ">="));
        // The threshold is objective.required() and the operator defaults to ">=". With required
        // 50 and a score of 60, the result jumps to 50. When the condition fails, the result is 0
        // rather than the previous progress.
        condition.addProperty("value", objective.required());
        return DialogueRuleRuntime.conditionPass(player, null, condition) ? objective.required() : 0L;
    }

    /**
     * Tests the player's position against an axis-aligned box given by "min" and "max". If no box
     * is given, it tests against a sphere given by "position" and "radius".
     */
    private static boolean inside(ServerPlayer player, JsonObject target) {
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        double[] min = triple(target.get("min"));
        double[] max = triple(target.get("max"));
        // The box takes precedence when both corners are valid. Each axis uses the min and max of
        // the two corners, so the corners may be given in either order, and the bounds are
        // inclusive.
        if (min != null && max != null) {
            return x >= Math.min(min[0], max[0]) && x <= Math.max(min[0], max[0])
                    && y >= Math.min(min[1], max[1]) && y <= Math.max(min[1], max[1])
                    && z >= Math.min(min[2], max[2]) && z <= Math.max(min[2], max[2]);
        }
        double[] position = triple(target.get("position"));
        double radius = Math.max(0.0, doubleValue(target, "radius", 0.0));
        // A missing position or a radius of zero or less means there is no area, so the player is
        // never inside.
        if (position == null || radius <= 0.0) {
            return false;
        }
        double dx = x - position[0];
        double dy = y - position[1];
        double dz = z - position[2];
        // Compares squared distances to avoid a square root. With position [0,64,0], radius 5 and
        // the player at (3,64,4), the sum is 9+0+16 = 25, which is not more than 25, so the player
        // is inside.
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    /**
     * Returns null unless the element is an array of exactly three entries that each read as a
     * double.
     */
    private static double[] triple(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            return null;
        }
        JsonArray array = element.getAsJsonArray();
        if (array.size() != 3) {
            return null;
        }
        try {
            return new double[]{array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble()};
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Falls back when the object or key is missing, or when the value cannot be read as a double.
     */
    private static double doubleValue(JsonObject object, String key, double fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null ? fallback : value.getAsDouble();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Returns the first value with non-whitespace content, trimmed, or "" when no value has any.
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
