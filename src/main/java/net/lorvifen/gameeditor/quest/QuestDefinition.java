/*
 * Compiles one quest JSON object into a definition with normalized ids, defaults filled in, and
 * the objective tree and reward list pre-built. compile reads prerequisites, objectives, rewards
 * and accept sources in turn, lowercasing string settings and clamping counts. It then hands
 * everything to the private constructor, which copies the lists and JSON. Objective.compile walks
 * the objective tree recursively and Reward.compile builds each reward, and each keeps a copy of
 * its own JSON. The full source is kept so that actionList and consumeDeliveryObjectives can read
 * settings that are not compiled into fields.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Immutable compiled view of one quest JSON document. */
public final class QuestDefinition {
    private final String packId;
    private final String id;
    /**
     * Pack id and local id joined with a colon; the command layer offers this value as the quest's
     * identifier.
     */
    private final String fullId;
    private final String title;
    private final String description;
    private final String startPolicy;
    private final List<String> acceptSources;
    private final String completionMode;
    private final List<String> prerequisites;
    private final String prerequisiteMode;
    private final int prerequisiteRequiredCount;
    private final String prerequisiteRequiredState;
    private final boolean prerequisiteConditionsEnabled;
    private final String prerequisiteConditionMode;
    /**
     * Held as a deep copy and returned as a fresh copy each time, so callers cannot change the
     * stored conditions.
     */
    private final JsonArray prerequisiteConditions;
    private final Objective objectives;
    private final List<Reward> rewards;
    private final JsonObject source;

    private QuestDefinition(String packId, String id, String title, String description, String startPolicy,
                            List<String> acceptSources, String completionMode, List<String> prerequisites,
                           String prerequisiteMode, int prerequisiteRequiredCount,
                           String prerequisiteRequiredState, boolean prerequisiteConditionsEnabled,
                            String prerequisiteConditionMode, JsonArray prerequisiteConditions,
                           Objective objectives, List<Reward> rewards, JsonObject source) {
        this.packId = packId;
        this.id = id;
        this.fullId = packId + ":" + id;
        this.title = title;
        this.description = description;
        this.startPolicy = startPolicy;
        this.acceptSources = List.copyOf(acceptSources);
        this.completionMode = completionMode;
        this.prerequisites = List.copyOf(prerequisites);
        this.prerequisiteMode = prerequisiteMode;
        this.prerequisiteRequiredCount = prerequisiteRequiredCount;
        this.prerequisiteRequiredState = prerequisiteRequiredState;
        this.prerequisiteConditionsEnabled = prerequisiteConditionsEnabled;
        // Any value other than "or", in any case and including null, becomes "and".
        this.prerequisiteConditionMode = "or".equalsIgnoreCase(prerequisiteConditionMode)
                ? "or" : "and";
        this.prerequisiteConditions = prerequisiteConditions.deepCopy();
        this.objectives = objectives;
        this.rewards = List.copyOf(rewards);
        this.source = source.deepCopy();
    }

    public static QuestDefinition compile(String packId, JsonObject json) {
        // A null document compiles to a quest with every field at its default.
        JsonObject source = json == null ? new JsonObject() : json.deepCopy();
        String cleanPack = QuestJson.localId(packId);
        String id = QuestJson.localId(QuestJson.string(source, "id", ""));
        String title = QuestJson.plainText(source.get("title"), id);
        String description = QuestJson.plainText(source.get("description"), "");

        // Prerequisite quest ids are resolved against this pack and de-duplicated.
        JsonObject prerequisiteRoot = QuestJson.object(source, "prerequisites");
        List<String> prerequisites = new ArrayList<>();
        for (JsonElement element : QuestJson.array(prerequisiteRoot, "quests")) {
            try {
                // A non-string entry makes getAsString throw, and the catch below turns that into
                // a skip.
                String fullId = QuestJson.fullQuestId(cleanPack, element.getAsString());
                if (!fullId.isBlank() && !prerequisites.contains(fullId)) {
                    prerequisites.add(fullId);
                }
            } catch (RuntimeException ignored) {
                // Malformed prerequisite entries are skipped.
            }
        }
        // The root objective always gets the id objectives, whatever its JSON says.
        Objective objectives = Objective.compile(QuestJson.object(source, "objectives"), "objectives", true);
        List<Reward> rewards = new ArrayList<>();
        // The index advances only for object entries, so fallback ids count valid rewards only: in
        // [5, {}] the object becomes reward_0.
        int rewardIndex = 0;
        for (JsonElement element : QuestJson.array(source, "rewards")) {
            if (element != null && element.isJsonObject()) {
                rewards.add(Reward.compile(element.getAsJsonObject(), rewardIndex++));
            }
        }
        // Defaults to dialogue when absent, and the lowercased value also decides the
        // accept-source fallback.
        String startPolicy = QuestJson.string(source, "startPolicy", "dialogue").trim().toLowerCase(Locale.ROOT);
        List<String> acceptSources = compileAcceptSources(source, startPolicy);
        return new QuestDefinition(cleanPack, id, title, description, startPolicy,
                acceptSources,
                QuestJson.string(source, "completionMode", "turn_in").trim().toLowerCase(Locale.ROOT), prerequisites,
                QuestJson.string(prerequisiteRoot, "mode", "all").trim().toLowerCase(Locale.ROOT),
                Math.max(1, QuestJson.integer(prerequisiteRoot, "requiredCount", 1)),
                QuestJson.string(prerequisiteRoot, "requiredState", "completed").trim().toLowerCase(Locale.ROOT),
                QuestJson.bool(prerequisiteRoot, "conditionsEnabled", true),
                QuestJson.string(prerequisiteRoot, "conditionMode", "and"),
                QuestJson.array(prerequisiteRoot, "conditions"),
                objectives, rewards, source);
    }

    public String packId() { return packId; }
    public String id() { return id; }
    public String fullId() { return fullId; }
    public String title() { return title; }
    public String description() { return description; }
    public String startPolicy() { return startPolicy; }
    /** Supported values are the exact strings {@code npc_interaction} and {@code journal}. */
    public List<String> acceptSources() { return acceptSources; }
    /**
     * An exact match works here because compileAcceptSources stores only normalized values.
     */
    public boolean acceptsNpcInteraction() { return acceptSources.contains("npc_interaction"); }
    public boolean acceptsJournal() { return acceptSources.contains("journal"); }
    public String completionMode() { return completionMode; }
    public List<String> prerequisites() { return prerequisites; }
    public String prerequisiteMode() { return prerequisiteMode; }
    public int prerequisiteRequiredCount() { return prerequisiteRequiredCount; }
    public String prerequisiteRequiredState() { return prerequisiteRequiredState; }
    public boolean prerequisiteConditionsEnabled() { return prerequisiteConditionsEnabled; }
    public String prerequisiteConditionMode() { return prerequisiteConditionMode; }
    public JsonArray prerequisiteConditions() { return prerequisiteConditions.deepCopy(); }
    public Objective objectives() { return objectives; }
    public List<Reward> rewards() { return rewards; }
    public JsonObject source() { return source.deepCopy(); }
    /**
     * Returns a copy of the named array under actions, so the caller's edits do not reach the
     * stored source.
     */
    public JsonArray actionList(String name) {
        return QuestJson.array(QuestJson.object(source, "actions"), name).deepCopy();
    }
    /**
     * Returns true regardless of the quest JSON.
     */
    public boolean automatic() { return true; }
    public boolean consumeDeliveryObjectives() {
        // Reads turnIn.consumeDeliveryObjectives from the source on each call, defaulting to true.
        return QuestJson.bool(QuestJson.object(source, "turnIn"), "consumeDeliveryObjectives", true);
    }

    /**
     * Normalizes and de-duplicates the listed sources, so ["npc", "dialogue"] yields a single
     * npc_interaction. The start policy decides only when no entry survives: dialogue gives
     * npc_interaction, journal_accept gives journal, and any other policy leaves the list empty.
     */
    private static List<String> compileAcceptSources(JsonObject source, String startPolicy) {
        List<String> out = new ArrayList<>();
        for (JsonElement element : QuestJson.array(source, "acceptSources")) {
            try {
                String normalized = normalizeAcceptSource(element.getAsString());
                if (!normalized.isBlank() && !out.contains(normalized)) {
                    out.add(normalized);
                }
            } catch (RuntimeException ignored) {
                // Malformed accept-source entries are skipped.
            }
        }
        if (out.isEmpty()) {
            if ("dialogue".equals(startPolicy)) {
                out.add("npc_interaction");
            } else if ("journal_accept".equals(startPolicy)) {
                out.add("journal");
            }
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Maps the accepted aliases onto the two supported values; anything else, including null,
     * yields an empty string that the caller drops.
     */
    private static String normalizeAcceptSource(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "npc_interaction", "dialogue", "npc" -> "npc_interaction";
            case "journal", "journal_accept" -> "journal";
            default -> "";
        };
    }

    /**
     * Compiled objective tree node. Nodes without children default to mode {@code leaf}, groups to {@code all};
     * required counters are at least one.
     */
    public record Objective(String id, String type, String mode, int requiredCount,
                            long required, boolean optional, List<Objective> children, JsonObject source) {
        /**
         * Builds a non-optional objective.
         */
        public Objective(String id, String type, String mode, int requiredCount,
                         long required, List<Objective> children, JsonObject source) {
            this(id, type, mode, requiredCount, required, false, children, source);
        }

        /**
         * Children are compiled before the node itself. A child without an id gets its parent's
         * fallback plus its position among object entries, so the second child of the first root
         * child becomes objectives_0_1.
         */
        static Objective compile(JsonObject source, String fallbackId, boolean root) {
            JsonObject copy = source == null ? new JsonObject() : source.deepCopy();
            JsonArray childArray = QuestJson.array(copy, "children");
            List<Objective> children = new ArrayList<>();
            int index = 0;
            for (JsonElement element : childArray) {
                if (element != null && element.isJsonObject()) {
                    children.add(compile(element.getAsJsonObject(), fallbackId + "_" + index++, false));
                }
            }
            String id = root ? "objectives" : QuestJson.localId(QuestJson.string(copy, "id", fallbackId));
            String type = QuestJson.typeId(QuestJson.string(copy, "type", ""));
            // A node with children defaults to all and a node without them to leaf, unless mode is
            // set explicitly.
            String mode = QuestJson.string(copy, "mode", children.isEmpty() ? "leaf" : "all")
                    .trim().toLowerCase();
            // The needed count is read from required, then amount, then dwellTicks for the
            // location type, else 1, and never falls below 1. A location with only dwellTicks 40
            // needs 40, and required 0 becomes 1.
            long requiredFallback = "lorvifen_rpg_maker:location".equals(type)
                    ? QuestJson.longValue(copy, "dwellTicks", 1L) : 1L;
            long required = Math.max(1L, QuestJson.longValue(copy, "required",
                    QuestJson.longValue(copy, "amount", requiredFallback)));
            int requiredCount = Math.max(1, QuestJson.integer(copy, "requiredCount", 1));
            // The root can never be optional.
            boolean optional = !root && QuestJson.bool(copy, "optional", false);
            return new Objective(id, type, mode, requiredCount, required, optional,
                    Collections.unmodifiableList(children), copy);
        }
        /**
         * Whether a node is a group depends only on having children, not on its mode.
         */
        public boolean group() { return !children.isEmpty(); }
        public JsonObject target() { return QuestJson.object(source, "target"); }
    }

    public record Reward(String id, String type, long amount, JsonObject source) {
        static Reward compile(JsonObject source, int index) {
            JsonObject copy = source == null ? new JsonObject() : source.deepCopy();
            // A reward without an id is named reward_ followed by its index; the amount defaults
            // to 1 and negatives become 0.
            String id = QuestJson.localId(QuestJson.string(copy, "id", "reward_" + index));
            return new Reward(id, QuestJson.typeId(QuestJson.string(copy, "type", "")),
                    Math.max(0L, QuestJson.longValue(copy, "amount", 1L)), copy);
        }
    }
}
