/*
 * Checks a quest pack snapshot and collects every problem as path-tagged errors or warnings in one
 * QuestValidationReport instead of stopping at the first failure. validate checks the pack header,
 * then compiles each quest whose id matches its map key and runs per-quest checks on it: settings,
 * the objective tree, rewards, and After Complete actions. It then compares the quest map against
 * the pack's questIndex, and finally builds a prerequisite graph from the compiled quests to
 * report missing dependencies and cycles. Objective, reward and action types are looked up in
 * registries, so those must hold the expected entries when validation runs.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorvifen.gameeditor.api.DialogueActionRegistry;
import net.lorvifen.gameeditor.api.QuestObjectiveTypeRegistry;
import net.lorvifen.gameeditor.api.QuestObjectiveValidationRegistry;
import net.lorvifen.gameeditor.api.QuestRewardTypeRegistry;
import net.lorvifen.gameeditor.dialogue.DialogueQuestAction;

/**
 * Static-only utility; the private constructor blocks instantiation, and every check writes into
 * the report passed in rather than throwing.
 */
public final class QuestValidator {
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, measured on the UTF-8 encoding of the serialized
     * snapshot.
     */
    public static final int MAX_SNAPSHOT_BYTES = 2 * 1024 * 1024;
    /**
     * These allowed-value sets are compared case-sensitively against compiled values, so "All"
     * would be rejected where "all" passes.
     */
    private static final Set<String> GROUP_MODES = Set.of("all", "any", "sequence", "required_count");
    private static final Set<String> COMPLETION_MODES = Set.of("automatic", "turn_in");
    /**
     * startPolicy "manual_accept" also triggers the accept-source requirement in
     * validateAcceptSources.
     */
    private static final Set<String> START_POLICIES = Set.of("manual_accept", "dialogue",
            "journal_accept", "auto_when_available", "first_progress");
    /**
     * Raw acceptSources entries are trimmed and lower-cased before they are looked up here.
     */
    private static final Set<String> ACCEPT_SOURCES = Set.of("npc_interaction", "dialogue",
            "npc", "journal", "journal_accept");
    private static final Set<String> PREREQUISITE_MODES = Set.of("all", "any", "required_count");
    private static final Set<String> PREREQUISITE_STATES = Set.of("completed", "started");
    /**
     * The only action event whose array is checked action by action; every other key under actions
     * can only produce a warning.
     */
    private static final String AFTER_COMPLETE_ACTION_EVENT = "onTurnIn";
    /**
     * Listed only so a non-empty array under one of these keys gets the "ignored" warning instead
     * of the unknown-event warning.
     */
    private static final Set<String> LEGACY_ACTION_EVENTS = Set.of(
            "onStart", "onObjectivesComplete", "onFail", "onAbandon");
    /**
     * These types pass the registry lookup but are rejected afterwards, because they cannot be
     * used in a quest event.
     */
    private static final Set<String> UNSUPPORTED_QUEST_FLOW_ACTIONS = Set.of(
            "goto", "close", "go_shop", "go_teleporter", "ftb_task", "ftb_complete");
    /**
     * Any action of these types must name a target quest, and that target may not be the quest
     * that owns the action.
     */
    private static final Set<String> QUEST_STATE_ACTIONS = Set.of(
            "quest_start", "quest_turn_in", "quest_complete", "quest_fail",
            "quest_abandon", "quest_reset", "quest_objective_complete", "quest_objective_reset");
    /**
     * Exceeding this only adds one error; every action in the array is still validated.
     */
    private static final int MAX_ACTIONS_PER_EVENT = 64;

    private QuestValidator() {
    }

    /**
     * The returned report is never null: a null snapshot yields a single "pack" error, and every
     * other failure adds an entry without stopping the remaining checks.
     */
    public static QuestValidationReport validate(QuestPackSnapshot snapshot) {
        // Called first, before any registry is consulted, and even when the snapshot turns out to
        // be null.
        QuestBootstrap.bootstrap();
        QuestValidationReport report = new QuestValidationReport();
        if (snapshot == null) {
            report.error("pack", "Quest pack snapshot is missing.");
            return report;
        }
        // The whole snapshot is serialized just to measure it; an oversize pack is reported but
        // its content is still validated.
        int bytes = snapshot.toJson().getBytes(StandardCharsets.UTF_8).length;
        if (bytes > MAX_SNAPSHOT_BYTES) {
            report.error("pack", "Quest pack snapshot exceeds the 2 MiB network limit.");
        }

        String packId = snapshot.packId();
        JsonObject pack = snapshot.pack();
        if (packId.isBlank()) {
            report.error("pack.id", "Pack id must match [a-z0-9_.-]+.");
        }
        // The pack's own "id" field is reduced with localId before comparing, so both sides are
        // compared in the same form as the snapshot's packId.
        String declaredPackId = QuestJson.localId(QuestJson.string(pack, "id", ""));
        if (!packId.equals(declaredPackId)) {
            report.error("pack.id", "Pack id does not match the aggregate pack id.");
        }
        // A missing schemaVersion defaults to 1 and therefore passes.
        int schema = QuestJson.integer(pack, "schemaVersion", 1);
        if (schema != 1) {
            report.error("pack.schemaVersion", "Unsupported quest pack schema version: " + schema);
        }
        if (QuestJson.plainText(pack.get("title"), "").isBlank()) {
            report.warning("pack.title", "Pack title is blank.");
        }

        // Keyed by full quest id in snapshot iteration order; validateDependencies resolves
        // prerequisites against these keys.
        Map<String, QuestDefinition> definitions = new LinkedHashMap<>();
        for (Map.Entry<String, JsonObject> entry : snapshot.quests().entrySet()) {
            String path = "quests." + entry.getKey();
            String declaredId = QuestJson.localId(QuestJson.string(entry.getValue(), "id", ""));
            // A quest whose declared id differs from its map key is not compiled, so later checks
            // never see it and prerequisites naming it are reported as missing.
            if (!entry.getKey().equals(declaredId)) {
                report.error(path + ".id", "Quest id does not match its aggregate key.");
                continue;
            }
            QuestDefinition definition = QuestDefinition.compile(packId, entry.getValue());
            definitions.put(definition.fullId(), definition);
            validateQuest(definition, path, report);
        }

        // Works on the raw quest map, so quests skipped above are still compared against
        // questIndex.
        validateIndex(pack, snapshot.quests(), report);
        validateDependencies(packId, definitions, report);
        return report;
    }

    /**
     * Checks one compiled quest's settings, objective tree, rewards and actions; each check adds
     * its own entries and none of them stops the others.
     */
    private static void validateQuest(QuestDefinition quest, String path, QuestValidationReport report) {
        if (quest.id().isBlank()) {
            report.error(path + ".id", "Quest id must match [a-z0-9_.-]+.");
        }
        int schema = QuestJson.integer(quest.source(), "schemaVersion", 1);
        if (schema != 1) {
            report.error(path + ".schemaVersion", "Unsupported quest schema version: " + schema);
        }
        if (quest.title().isBlank()) {
            report.warning(path + ".title", "Quest title is blank.");
        }
        if (!COMPLETION_MODES.contains(quest.completionMode())) {
            report.error(path + ".completionMode", "completionMode must be automatic or turn_in.");
        }
        if (!START_POLICIES.contains(quest.startPolicy())) {
            report.error(path + ".startPolicy",
                    "startPolicy must be manual_accept, dialogue, journal_accept, "
                            + "auto_when_available, or first_progress.");
        }
        validateAcceptSources(quest, path, report);
        if (!PREREQUISITE_MODES.contains(quest.prerequisiteMode())) {
            report.error(path + ".prerequisites.mode",
                    "Prerequisite mode must be all, any, or required_count.");
        }
        if (!PREREQUISITE_STATES.contains(quest.prerequisiteRequiredState())) {
            report.error(path + ".prerequisites.requiredState",
                    "Prerequisite requiredState must be completed or started.");
        }
        // Example: mode required_count with requiredCount 3 and two prerequisites gives 3 > 2, so
        // an error is added; other modes skip this comparison.
        if ("required_count".equals(quest.prerequisiteMode())
                && quest.prerequisiteRequiredCount() > quest.prerequisites().size()) {
            report.error(path + ".prerequisites.requiredCount",
                    "Prerequisite requiredCount exceeds the number of dependency quests.");
        }

        // A single set shared through the whole recursive walk, so objective ids must be unique
        // across all groups of the quest, not just among siblings.
        Set<String> objectiveIds = new LinkedHashSet<>();
        validateObjective(quest.objectives(), path + ".objectives", objectiveIds, report, true);
        // Checked after the walk, so an empty root still had its group mode validated first.
        if (quest.objectives().children().isEmpty()) {
            report.error(path + ".objectives", "Quest must contain at least one objective.");
        }
        Set<String> rewardIds = new HashSet<>();
        int index = 0;
        for (QuestDefinition.Reward reward : quest.rewards()) {
            String rewardPath = path + ".rewards[" + index++ + "]";
            // Set.add returns false for an id already seen, so a second reward with the same id is
            // reported at its own index; the index is advanced while the path is built.
            if (reward.id().isBlank() || !rewardIds.add(reward.id())) {
                report.error(rewardPath + ".id", "Reward id is blank or duplicated.");
            }
            // With an unknown type the type-specific config checks are skipped, since
            // validateRewardConfig only knows registered type ids.
            if (QuestRewardTypeRegistry.find(reward.type()).isEmpty()) {
                report.error(rewardPath + ".type", "Unknown reward type: " + reward.type());
                continue;
            }
            validateRewardConfig(reward, rewardPath, report);
        }
        validateActions(quest, path, report);
    }

    /**
     * Makes two passes over the actions object: one classifies every event key and warns about
     * ignored or unknown ones, the other validates each entry of the onTurnIn array. A missing or
     * JSON-null actions value is valid and adds nothing.
     */
    private static void validateActions(QuestDefinition quest, String path, QuestValidationReport report) {
        JsonObject source = quest.source();
        JsonElement rawActions = source.get("actions");
        if (rawActions == null || rawActions.isJsonNull()) {
            return;
        }
        if (!rawActions.isJsonObject()) {
            report.error(path + ".actions", "Quest actions must be an object.");
            return;
        }
        JsonObject actions = rawActions.getAsJsonObject();
        for (String event : actions.keySet()) {
            if (AFTER_COMPLETE_ACTION_EVENT.equals(event)) {
                continue;
            }
            // An empty array or a non-array under a legacy key produces no entry at all.
            if (LEGACY_ACTION_EVENTS.contains(event)) {
                JsonElement legacy = actions.get(event);
                if (legacy != null && legacy.isJsonArray() && !legacy.getAsJsonArray().isEmpty()) {
                    report.warning(path + ".actions." + event,
                            "Legacy quest event actions are ignored; only After Complete actions run.");
                }
                continue;
            }
            report.warning(path + ".actions." + event, "Unknown quest action event: " + event);
        }
        // A missing or null onTurnIn is allowed; a present value must be an array of objects.
        JsonElement rawEvent = actions.get(AFTER_COMPLETE_ACTION_EVENT);
        if (rawEvent == null || rawEvent.isJsonNull()) {
            return;
        }
        String eventPath = path + ".actions." + AFTER_COMPLETE_ACTION_EVENT;
        if (!rawEvent.isJsonArray()) {
            report.error(eventPath, "After Complete actions must be an array.");
            return;
        }
        JsonArray values = rawEvent.getAsJsonArray();
        if (values.size() > MAX_ACTIONS_PER_EVENT) {
            report.error(eventPath, "After Complete exceeds 64 actions.");
        }
        // Non-object entries such as strings or nulls get an error at their own index, and the
        // loop moves on to the next entry.
        for (int index = 0; index < values.size(); index++) {
            JsonElement rawAction = values.get(index);
            String actionPath = eventPath + "[" + index + "]";
            if (rawAction == null || !rawAction.isJsonObject()) {
                report.error(actionPath, "After Complete action must be an object.");
                continue;
            }
            validateAction(quest, rawAction.getAsJsonObject(), actionPath, report);
        }
    }

    /**
     * Checks one After Complete action. The type is normalized and must be non-blank, registered,
     * and not a dialogue-flow action, each failure returning early; quest-state types then need a
     * target quest other than this one, and the switch adds per-type field checks.
     */
    private static void validateAction(
            QuestDefinition quest,
            JsonObject action,
            String path,
            QuestValidationReport report) {
        // Trimming and lower-casing with Locale.ROOT means " Quest_Start " is checked as
        // "quest_start".
        String type = QuestJson.string(action, "type", "").trim().toLowerCase(Locale.ROOT);
        if (type.isBlank()) {
            report.error(path + ".type", "Quest action type is required.");
            return;
        }
        if (DialogueActionRegistry.find(type).isEmpty()) {
            report.error(path + ".type", "Unknown quest action type: " + type);
            return;
        }
        // This comes after the registry lookup, so a registered type such as "goto" still ends
        // here with an error.
        if (UNSUPPORTED_QUEST_FLOW_ACTIONS.contains(type)) {
            report.error(path + ".type",
                    "Dialogue flow action is not valid in a quest event: " + type);
            return;
        }
        // The target is the first non-blank of quest, questId and key, resolved against this
        // pack's id before it is compared with the owning quest's full id.
        if (QUEST_STATE_ACTIONS.contains(type)) {
            String target = QuestJson.fullQuestId(quest.packId(), firstNonBlank(
                    QuestJson.string(action, "quest", ""),
                    QuestJson.string(action, "questId", ""),
                    QuestJson.string(action, "key", "")));
            if (target.isBlank()) {
                report.error(path + ".quest", "Quest state action requires a valid quest id.");
            } else if (target.equals(quest.fullId())) {
                report.error(path + ".quest", "Quest event cannot run a lifecycle action on itself.");
            }
        }
        // Runs even when the quest-state checks above added errors, so an objective action can get
        // both a target error and a missing-objective error.
        switch (type) {
            case "quest_objective_complete", "quest_objective_reset" -> {
                if (DialogueQuestAction.objectiveId(action).isBlank()) {
                    report.error(path + ".objective", "Objective action requires an objective ID.");
                }
            }
            case "command" -> {
                if (firstNonBlank(QuestJson.string(action, "command", ""),
                        QuestJson.string(action, "value", "")).isBlank()) {
                    report.error(path + ".command", "Command action requires a command.");
                }
            }
            case "tag" -> {
                if (firstNonBlank(QuestJson.string(action, "key", ""),
                        QuestJson.string(action, "value", "")).isBlank()) {
                    report.error(path + ".key", "Tag action requires a tag key.");
                }
            }
            case "item" -> {
                String item = QuestJson.string(action, "itemId", "");
                // Requires namespace:path; the path part may also contain '/'. "minecraft:diamond"
                // matches, while "diamond" or "Minecraft:diamond" do not.
                if (!item.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                    report.error(path + ".itemId", "Item action requires a namespaced item id.");
                }
                // The default 0 makes a missing count fail this check in the same way as an
                // explicit 0 or a negative count.
                if (QuestJson.longValue(action, "count", 0L) <= 0L) {
                    report.error(path + ".count", "Item action count must be positive.");
                }
            }
            case "faction_score" -> {
                if (QuestJson.string(action, "faction", "").isBlank()) {
                    report.error(path + ".faction", "Faction score action requires a faction id or name.");
                }
            }
            case "advancement" -> {
                if (!QuestJson.string(action, "advancement", "")
                        .matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                    report.error(path + ".advancement",
                            "Advancement action requires a namespaced advancement id.");
                }
            }
            default -> {
            }
        }
    }

    /**
     * Validates the raw acceptSources array element by element, then requires at least one
     * compiled accept source when the start policy is manual_accept.
     */
    private static void validateAcceptSources(QuestDefinition quest, String path, QuestValidationReport report) {
        JsonObject source = quest.source();
        JsonElement raw = source.get("acceptSources");
        // A present non-array value returns immediately, which also skips the manual_accept check
        // below.
        if (raw != null && !raw.isJsonArray()) {
            report.error(path + ".acceptSources", "acceptSources must be an array.");
            return;
        }
        if (raw != null && raw.isJsonArray()) {
            int index = 0;
            for (JsonElement value : raw.getAsJsonArray()) {
                String acceptSource;
                try {
                    // Non-string elements such as numbers inside an object end up as "" when
                    // getAsString throws, so they fail the membership check instead of aborting
                    // validation.
                    acceptSource = value.getAsString().trim().toLowerCase();
                } catch (RuntimeException ignored) {
                    acceptSource = "";
                }
                if (!ACCEPT_SOURCES.contains(acceptSource)) {
                    report.error(path + ".acceptSources[" + index + "]",
                            "Accept source must be npc_interaction or journal.");
                }
                index++;
            }
        }
        // Uses the compiled definition's list, not the raw array, so an absent acceptSources field
        // with manual_accept is reported here.
        if ("manual_accept".equals(quest.startPolicy()) && quest.acceptSources().isEmpty()) {
            report.error(path + ".acceptSources",
                    "Manual acceptance requires at least one NPC interaction or journal source.");
        }
    }

    /**
     * Walks the objective tree depth-first. Groups check their mode and requiredCount and then
     * recurse into their children with indexed paths; leaves check id uniqueness, type, required
     * amount and config. A leaf at the root is skipped entirely.
     */
    private static void validateObjective(
            QuestDefinition.Objective objective,
            String path,
            Set<String> ids,
            QuestValidationReport report,
            boolean root) {
        if (objective.group()) {
            if (!GROUP_MODES.contains(objective.mode())) {
                report.error(path + ".mode", "Objective group mode must be all, any, sequence, or required_count.");
            }
            // Only non-optional children count toward the limit. Example: three children, one
            // optional, requiredCount 3 gives 3 > 2, so an error is added.
            if ("required_count".equals(objective.mode())
                    && objective.requiredCount() > objective.children().stream().filter(child -> !child.optional()).count()) {
                report.error(path + ".requiredCount", "requiredCount exceeds the number of child objectives.");
            }
            int index = 0;
            for (QuestDefinition.Objective child : objective.children()) {
                validateObjective(child, path + ".children[" + index++ + "]", ids, report, false);
            }
            return;
        }
        // A root that is not a group gets no leaf checks; validateQuest still reports an error if
        // the root has no children.
        if (root) {
            return;
        }
        // The id is added to the shared set here, so the first occurrence is accepted and every
        // later one is reported.
        if (objective.id().isBlank() || !ids.add(objective.id())) {
            report.error(path + ".id", "Objective id is blank or duplicated in this quest.");
        }
        if (QuestObjectiveTypeRegistry.find(objective.type()).isEmpty()) {
            report.error(path + ".type", "Unknown objective type: " + objective.type());
            return;
        }
        if (objective.required() <= 0L) {
            report.error(path + ".required", "Objective required amount must be positive.");
        }
        validateObjectiveConfig(objective, path, report);
        // Runs after the built-in checks, for every leaf whose type is registered.
        QuestObjectiveValidationRegistry.validate(objective, path, report);
    }

    /**
     * Built-in config checks keyed by objective type id. Several fields are read from the
     * objective source or its target, taking the first non-blank candidate, and unlisted types add
     * nothing here.
     */
    private static void validateObjectiveConfig(QuestDefinition.Objective objective, String path, QuestValidationReport report) {
        JsonObject source = objective.source();
        JsonObject target = objective.target();
        switch (objective.type()) {
            case "lorvifen_rpg_maker:location" -> {
                String dimension = QuestJson.string(target, "dimension", "");
                if (!dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                    report.error(path + ".target.dimension", "Location objective requires a namespaced dimension.");
                }
                // Either form is enough: min and max both valid triples make a box, or a valid
                // position triple with radius > 0 makes a sphere; radius defaults to 0, so a
                // position without a radius fails.
                boolean box = validTriple(target.get("min")) && validTriple(target.get("max"));
                boolean radius = validTriple(target.get("position")) && QuestJson.longValue(target, "radius", 0L) > 0L;
                if (!box && !radius) {
                    report.error(path + ".target", "Location target requires min/max or position/radius.");
                }
            }
            case "lorvifen_rpg_maker:item" -> {
                String item = firstNonBlank(QuestJson.string(source, "item", ""), QuestJson.string(target, "item", ""), QuestJson.string(target, "id", ""));
                if (!item.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                    report.error(path + ".item", "Item objective requires a namespaced item id.");
                }
                // itemMode is tried first, then mode, and "possession" is used when neither gives
                // a value, so an objective without either key passes.
                String mode = QuestJson.string(source, "itemMode", QuestJson.string(source, "mode", "possession"));
                if (!Set.of("possession", "delivery", "acquire").contains(mode)) {
                    report.error(path + ".itemMode", "Item mode must be possession, delivery, or acquire.");
                }
            }
            case "lorvifen_rpg_maker:kill" -> {
                // When target.entity is not an object, an empty JsonObject is used, so the three
                // nested lookups fall back to their "" defaults.
                JsonObject entityTarget = target.has("entity") && target.get("entity").isJsonObject()
                        ? target.getAsJsonObject("entity") : new JsonObject();
                String entity = firstNonBlank(QuestJson.string(source, "entity", ""),
                        QuestJson.string(target, "entity", ""),
                        QuestJson.string(entityTarget, "id", ""),
                        QuestJson.string(entityTarget, "type", ""));
                String entityTag = firstNonBlank(QuestJson.string(source, "entityTag", ""),
                        QuestJson.string(target, "entityTag", ""),
                        QuestJson.string(entityTarget, "tag", ""));
                String entityName = firstNonBlank(QuestJson.string(source, "entityName", ""),
                        QuestJson.string(target, "entityName", ""),
                        QuestJson.string(entityTarget, "name", ""));
                boolean customTags = !QuestJson.array(source, "customTags").isEmpty()
                        || !QuestJson.array(target, "customTags").isEmpty()
                        || !QuestJson.array(entityTarget, "customTags").isEmpty()
                        || !QuestJson.string(source, "customTag", "").isBlank()
                        || !QuestJson.string(source, "scoreboardTag", "").isBlank();
                if (entity.isBlank() && entityTag.isBlank() && entityName.isBlank() && !customTags) {
                    report.error(path + ".target", "Kill objective requires an entity id/tag, NPC name, or custom tag.");
                }
                if (!entity.isBlank() && !entity.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                    report.error(path + ".entity", "Kill objective entity must be a namespaced id.");
                }
                // One leading '#' is removed before the namespace check, so "#minecraft:skeletons"
                // is checked as "minecraft:skeletons".
                String cleanEntityTag = entityTag.startsWith("#") ? entityTag.substring(1) : entityTag;
                if (!cleanEntityTag.isBlank() && !cleanEntityTag.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                    report.error(path + ".entityTag", "Kill objective entityTag must be a namespaced tag id.");
                }
            }
            case "lorvifen_rpg_maker:dialogue_signal" -> {
                if (firstNonBlank(QuestJson.string(source, "signal", ""), QuestJson.string(source, "key", "")).isBlank()) {
                    report.error(path + ".signal", "Dialogue signal objective requires a signal key.");
                }
            }
            case "lorvifen_rpg_maker:faction_score" -> {
                String faction = firstNonBlank(QuestJson.string(source, "faction", ""), QuestJson.string(target, "faction", ""));
                if (faction.isBlank()) {
                    report.error(path + ".faction", "Faction score objective requires a faction id or name.");
                }
            }
            default -> {
            }
        }
    }

    /**
     * Built-in config checks keyed by reward type id; called only for registered types, and
     * unlisted types add nothing here.
     */
    private static void validateRewardConfig(QuestDefinition.Reward reward, String path, QuestValidationReport report) {
        JsonObject source = reward.source();
        switch (reward.type()) {
            case "lorvifen_rpg_maker:item" -> {
                String item = firstNonBlank(QuestJson.string(source, "item", ""), QuestJson.string(source, "idValue", ""));
                if (!item.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                    report.error(path + ".item", "Item reward requires a namespaced item id.");
                }
                if (reward.amount() <= 0L) {
                    report.error(path + ".amount", "Item reward amount must be positive.");
                }
            }
            case "lorvifen_rpg_maker:xp" -> {
                // XP amounts must fit a positive int: 0 fails, and so does 2147483648 even though
                // it fits the long amount.
                if (reward.amount() <= 0L || reward.amount() > Integer.MAX_VALUE) {
                    report.error(path + ".amount", "XP reward amount must be between 1 and 2147483647.");
                }
                String mode = QuestJson.string(source, "mode", QuestJson.string(source, "xpMode", "points"));
                // The mode is lower-cased before comparing, so "Levels" passes; xpMode is read
                // only when mode yields nothing.
                if (!Set.of("points", "levels").contains(mode.toLowerCase())) {
                    report.error(path + ".mode", "XP reward mode must be points or levels.");
                }
            }
            case "lorvifen_rpg_maker:currency" -> {
                if (QuestJson.string(source, "currency", "").isBlank()) {
                    report.error(path + ".currency", "Currency reward requires a DRM currency id.");
                }
                if (reward.amount() <= 0L) {
                    report.error(path + ".amount", "Currency reward amount must be positive.");
                }
            }
            case "lorvifen_rpg_maker:command" -> {
                if (QuestJson.string(source, "command", "").isBlank()) {
                    report.error(path + ".command", "Command reward requires a command.");
                }
            }
            default -> {
            }
        }
    }

    /**
     * Compares questIndex keys with the quest map in both directions and adds only warnings, since
     * both mismatches are described as corrected on save.
     */
    private static void validateIndex(JsonObject pack, Map<String, JsonObject> quests, QuestValidationReport report) {
        JsonObject index = QuestJson.object(pack, "questIndex");
        for (String questId : quests.keySet()) {
            JsonElement entry = index.get(questId);
            if (entry == null || !entry.isJsonObject()) {
                report.warning("pack.questIndex." + questId,
                        "Quest is missing from questIndex; it will be repaired on save.");
            }
        }
        // An index entry that is not an object is warned about once in the loop above, but not
        // again here as long as its quest exists.
        for (String indexedId : index.keySet()) {
            if (!quests.containsKey(indexedId)) {
                report.warning("pack.questIndex." + indexedId,
                        "questIndex references a missing quest file; it will be removed on save.");
            }
        }
    }

    /**
     * Builds the prerequisite graph keyed by full quest id, reports each prerequisite that is not
     * a compiled quest, then runs a cycle search from every node; the colors map carries over
     * between start nodes, so each node is explored only once.
     */
    private static void validateDependencies(
            String packId,
            Map<String, QuestDefinition> definitions,
            QuestValidationReport report) {
        Map<String, List<String>> graph = new LinkedHashMap<>();
        for (QuestDefinition quest : definitions.values()) {
            graph.put(quest.fullId(), quest.prerequisites());
            // Prerequisites are compared against definition keys, which are full ids; the error
            // path uses the quest's short id.
            for (String dependency : quest.prerequisites()) {
                if (!definitions.containsKey(dependency)) {
                    report.error("quests." + quest.id() + ".prerequisites",
                            "Missing dependency quest: " + dependency);
                }
            }
        }
        Map<String, Integer> colors = new HashMap<>();
        ArrayDeque<String> stack = new ArrayDeque<>();
        for (String id : graph.keySet()) {
            detectCycle(id, graph, colors, stack, report);
        }
    }

    // Depth-first search; colors: 0 = unvisited, 1 = on the current path, 2 = fully explored.
    private static void detectCycle(
            String id,
            Map<String, List<String>> graph,
            Map<String, Integer> colors,
            ArrayDeque<String> stack,
            QuestValidationReport report) {
        // An absent entry counts as unvisited, so colors needs no pre-filling.
        int color = colors.getOrDefault(id, 0);
        if (color == 2) {
            return;
        }
        // Reaching a node already on the current path closes a cycle. Example: A needs B and B
        // needs A; from A the search enters B, finds A still at 1, and reports the cycle at A
        // once.
        if (color == 1) {
            report.error("dependencies", "Quest dependency cycle detected at " + id + ".");
            return;
        }
        colors.put(id, 1);
        stack.push(id);
        // Dependencies outside the graph are skipped here because validateDependencies already
        // reported them as missing.
        for (String dependency : graph.getOrDefault(id, List.of())) {
            if (graph.containsKey(dependency)) {
                detectCycle(dependency, graph, colors, stack, report);
            }
        }
        stack.pop();
        // Marked done only after all its dependencies were explored, so a later start node
        // reaching it returns at once without reporting it again.
        colors.put(id, 2);
    }

    /**
     * True only for an array of exactly three elements that each convert with getAsDouble; a
     * nested array or object throws during conversion, which is caught and turned into false.
     */
    private static boolean validTriple(JsonElement element) {
        if (element == null || !element.isJsonArray() || element.getAsJsonArray().size() != 3) {
            return false;
        }
        for (JsonElement value : element.getAsJsonArray()) {
            try {
                value.getAsDouble();
            } catch (RuntimeException ignored) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first value that is neither null nor blank, trimmed, or "" when none qualifies;
     * for example, ("", " a ") gives "a".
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
