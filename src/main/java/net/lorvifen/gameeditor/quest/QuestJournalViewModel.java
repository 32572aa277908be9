/*
 * Turns a JSON quest journal snapshot into immutable records for display and filtering. parse
 * walks the "quests" array and builds each Entry with its Objectives, Rewards and TargetVisuals,
 * skipping array items that are not objects. The record constructors then trim strings, clamp
 * counts and copy lists, so directly built and parsed values are normalized the same way.
 * Entry.matches combines a state filter with a case-insensitive text search, and quest finds an
 * entry by id.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.lorvifen.gameeditor.text.TextBoxAlignment;

/**
 * Client snapshot of the quest journal. All strings are plain data and no method touches a
 * Fabric, Minecraft, network, or screen API class.
 */
public record QuestJournalViewModel(String trackedQuest, List<Entry> quests, JsonObject gui) {

    public QuestJournalViewModel {
        trackedQuest = clean(trackedQuest);
        // Copies into an unmodifiable list, so later changes to the caller's list do not reach the
        // snapshot; null becomes empty.
        quests = Collections.unmodifiableList(new ArrayList<>(quests == null ? List.of() : quests));
        gui = gui == null ? new JsonObject() : gui.deepCopy();
    }

    public static QuestJournalViewModel parse(String json) {
        // Null or blank text is treated as an empty object, giving a snapshot with no quests;
        // malformed JSON still throws from the Gson parser.
        JsonElement parsed = JsonParser.parseString(json == null || json.isBlank() ? "{}" : json);
        // A top-level array or primitive is rejected rather than read as empty.
        if (!parsed.isJsonObject()) throw new IllegalArgumentException("Quest journal snapshot must be an object.");
        JsonObject root = parsed.getAsJsonObject();
        List<Entry> quests = new ArrayList<>();
        JsonArray array = QuestJson.array(root, "quests");
        for (JsonElement element : array) {
            if (!element.isJsonObject()) continue;
            JsonObject source = element.getAsJsonObject();
            List<Objective> objectives = new ArrayList<>();
            for (JsonElement objectiveElement : QuestJson.array(source, "objectives")) {
                if (!objectiveElement.isJsonObject()) continue;
                JsonObject objective = objectiveElement.getAsJsonObject();
                // required is raised to at least 1 and depth to at least 0. progress is left as
                // read and may exceed required.
                objectives.add(new Objective(QuestJson.string(objective, "id", ""),
                        QuestJson.string(objective, "kind", "leaf"),
                        QuestJson.string(objective, "type", ""), QuestJson.string(objective, "mode", "leaf"),
                        QuestJson.string(objective, "title", ""),
                        QuestJson.longValue(objective, "progress", 0L), Math.max(1L, QuestJson.longValue(objective, "required", 1L)),
                        QuestJson.bool(objective, "complete", false), Math.max(0, QuestJson.integer(objective, "depth", 0)),
                        QuestJson.bool(objective, "available", true), QuestJson.bool(objective, "optional", false),
                        TargetVisual.parse(QuestJson.object(objective, "targetVisual"))));
            }
            List<Reward> rewards = new ArrayList<>();
            for (JsonElement rewardElement : QuestJson.array(source, "rewards")) {
                if (!rewardElement.isJsonObject()) continue;
                JsonObject reward = rewardElement.getAsJsonObject();
                // A missing amount becomes 1; the value is not clamped.
                rewards.add(new Reward(QuestJson.string(reward, "id", ""), QuestJson.string(reward, "type", ""),
                        QuestJson.string(reward, "value", ""), QuestJson.longValue(reward, "amount", 1L)));
            }
            // The description is kept untrimmed because the style ranges below are built against
            // its exact length.
            String description = QuestJson.string(source, "description", "");
            // Missing order fields become Integer.MAX_VALUE, so they compare after any given
            // order. canAcceptFromJournal defaults to whether startPolicy is "journal_accept" in
            // any case, and an explicit value overrides that.
            quests.add(new Entry(QuestJson.string(source, "id", ""), QuestJson.string(source, "packId", ""),
                    QuestJson.string(source, "packTitle", ""), QuestJson.string(source, "chapterId", ""),
                    QuestJson.string(source, "chapterTitle", ""), QuestJson.integer(source, "packOrder", Integer.MAX_VALUE),
                    QuestJson.integer(source, "chapterOrder", Integer.MAX_VALUE),
                    QuestJson.integer(source, "questOrder", Integer.MAX_VALUE),
                    QuestJson.string(source, "title", ""), description,
                    RichTextStyleSupport.styles(
                            QuestJson.array(source, "descriptionStyles"), description.length()),
                    TextBoxAlignment.from(source,
                            TextBoxAlignment.key("description"),
                            TextBoxAlignment.LEFT),
                    QuestJson.string(source, "state", "unknown").toLowerCase(Locale.ROOT),
                    QuestJson.string(source, "startPolicy", "dialogue").toLowerCase(Locale.ROOT),
                    QuestJson.bool(source, "canAcceptFromJournal",
                            "journal_accept".equalsIgnoreCase(QuestJson.string(source, "startPolicy", ""))),
                    QuestJson.bool(source, "tracked", false),
                    QuestJson.bool(source, "sourceMissing", false), objectives, rewards));
        }
        return new QuestJournalViewModel(QuestJson.string(root, "trackedQuest", ""), quests, QuestJson.object(root, "gui"));
    }

    /**
     * Linear search in snapshot order with a trimmed id; the first equal id wins, and null is
     * returned when none matches.
     */
    public Entry quest(String id) {
        String target = clean(id);
        for (Entry entry : quests) if (entry.id().equals(target)) return entry;
        return null;
    }

    public record Entry(String id, String packId, String packTitle, String chapterId, String chapterTitle,
                        int packOrder, int chapterOrder, int questOrder,
                        String title, String description, List<RichTextStyleSupport.Style> descriptionStyles,
                        TextBoxAlignment descriptionAlignment,
                        String state, String startPolicy, boolean canAcceptFromJournal,
                        boolean tracked, boolean sourceMissing,
                        List<Objective> objectives, List<Reward> rewards) {
        /**
         * Convenience form without pack or chapter data: orders are Integer.MAX_VALUE, alignment
         * is LEFT, and journal acceptance follows whether startPolicy trims to "journal_accept",
         * ignoring case.
         */
        public Entry(String id, String title, String description, List<RichTextStyleSupport.Style> descriptionStyles,
                     String state, String startPolicy, boolean tracked, boolean sourceMissing,
                     List<Objective> objectives, List<Reward> rewards) {
            this(id, "", "", "", "", Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                    title, description, descriptionStyles, TextBoxAlignment.LEFT,
                    state, startPolicy, "journal_accept".equalsIgnoreCase(clean(startPolicy)),
                    tracked, sourceMissing, objectives, rewards);
        }

        public Entry(String id, String title, String description, List<RichTextStyleSupport.Style> descriptionStyles,
                     String state, boolean tracked, boolean sourceMissing,
                     List<Objective> objectives, List<Reward> rewards) {
            // Defaults startPolicy to "dialogue", so canAcceptFromJournal is false.
            this(id, title, description, descriptionStyles, state, "dialogue", tracked, sourceMissing,
                    objectives, rewards);
        }

        public Entry {
            id = clean(id); packId = clean(packId); packTitle = clean(packTitle);
            chapterId = clean(chapterId); chapterTitle = clean(chapterTitle);
            // Title is trimmed but description is not, which keeps the character positions in
            // descriptionStyles valid.
            title = clean(title); description = description == null ? "" : description;
            descriptionStyles = List.copyOf(descriptionStyles == null ? List.of() : descriptionStyles);
            descriptionAlignment = descriptionAlignment == null
                    ? TextBoxAlignment.LEFT : descriptionAlignment;
            // Lowercases the state and maps "ready_to_turn_in" to "ready", so "READY_TO_TURN_IN"
            // from a snapshot becomes "ready" and the checks below only need the short form.
            state = normalizeUiState(state);
            startPolicy = clean(startPolicy).toLowerCase(Locale.ROOT);
            objectives = Collections.unmodifiableList(new ArrayList<>(objectives == null ? List.of() : objectives));
            rewards = Collections.unmodifiableList(new ArrayList<>(rewards == null ? List.of() : rewards));
        }

        /**
         * Abandoning is allowed only in "active" and "ready", the same set the in_progress filter
         * matches.
         */
        public boolean canAbandon() { return "active".equals(state) || "ready".equals(state); }
        /**
         * Needs both the available state and the journal acceptance flag.
         */
        public boolean canAccept() { return "available".equals(state) && canAcceptFromJournal; }
        public boolean matches(String query, String stateFilter) {
            String filter = clean(stateFilter).toLowerCase(Locale.ROOT);
            // "" and "all" accept every state, and "finished" groups completed, failed and
            // cooldown. Any other filter must equal the state exactly, so "available" matches only
            // available entries.
            boolean stateMatches = switch (filter) {
                case "", "all" -> true;
                case "in_progress" -> "active".equals(state) || "ready".equals(state);
                case "finished" -> "completed".equals(state) || "failed".equals(state) || "cooldown".equals(state);
                default -> filter.equals(state);
            };
            if (!stateMatches) return false;
            String needle = clean(query).toLowerCase(Locale.ROOT);
            // An empty query matches everything. Otherwise the trimmed, lowercased query must
            // appear in the title, description, pack title or chapter title. For example, query "
            // Wolf " with filter "in_progress" matches a "ready" entry titled "Wolf Hunt".
            return needle.isEmpty() || title.toLowerCase(Locale.ROOT).contains(needle)
                    || description.toLowerCase(Locale.ROOT).contains(needle)
                    || packTitle.toLowerCase(Locale.ROOT).contains(needle)
                    || chapterTitle.toLowerCase(Locale.ROOT).contains(needle);
        }
    }

    public record Objective(String id, String kind, String type, String mode, String title,
                            long progress, long required, boolean complete,
                            int depth, boolean available, boolean optional, TargetVisual targetVisual) {
        public Objective(String id, String kind, String type, String mode, String title,
                         long progress, long required, boolean complete, int depth,
                         boolean available, boolean optional) {
            this(id, kind, type, mode, title, progress, required, complete, depth, available,
                    optional, TargetVisual.NONE);
        }

        /**
         * Short form for a plain leaf objective at depth 0, available and not optional, with no
         * target visual.
         */
        public Objective(String id, String type, String title, long progress, long required,
                         boolean complete) {
            this(id, "leaf", type, "leaf", title, progress, required, complete, 0, true, false,
                    TargetVisual.NONE);
        }
        /**
         * Trims the strings, keeps depth at 0 or more and replaces a null visual with NONE.
         * progress and required are kept as given.
         */
        public Objective { id = clean(id); kind = clean(kind); type = clean(type); mode = clean(mode);
            title = clean(title); depth = Math.max(0, depth); targetVisual = targetVisual == null ? TargetVisual.NONE : targetVisual; }
        /**
         * Only a kind of exactly "group" counts; kind is trimmed but not lowercased, so "Group" is
         * not a group.
         */
        public boolean group() { return "group".equals(kind); }
    }

    /** Presentation-only target visual; kind and id are cleared unless both are valid. */
    public record TargetVisual(String kind, String id) {
        /**
         * Shared empty instance used when no valid target is set.
         */
        public static final TargetVisual NONE = new TargetVisual("", "");
        public TargetVisual {
            kind = clean(kind).toLowerCase(Locale.ROOT);
            id = clean(id).toLowerCase(Locale.ROOT);
            // kind must be entity, item or block, and id must be namespace:path in lowercase
            // letters, digits, '_', '.' or '-', with '/' also allowed in the path. After
            // lowercasing, "Item" with "Mod:Iron_Ingot" passes as "item"/"mod:iron_ingot", while
            // "iron_ingot" without a colon clears both fields.
            if (!List.of("entity", "item", "block").contains(kind) || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                kind = ""; id = "";
            }
        }
        static TargetVisual parse(JsonObject source) {
            return new TargetVisual(QuestJson.string(source, "kind", ""), QuestJson.string(source, "id", ""));
        }
        /**
         * True only for a validated pair, since the constructor clears both fields together.
         */
        public boolean present() { return !kind.isBlank() && !id.isBlank(); }
    }

    public record Reward(String id, String type, String value, long amount) {
        public Reward {
            // amount is kept as given, including zero or negative values.
            id = clean(id); type = clean(type); value = clean(value);
        }
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }
    private static String normalizeUiState(String value) {
        String state = clean(value).toLowerCase(Locale.ROOT);
        return "ready_to_turn_in".equals(state) ? "ready" : state;
    }
}
