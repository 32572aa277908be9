/*
 * Holds one quest pack open for editing and changes it in place: the pack JSON, which holds
 * chapters, the questIndex and other fields, plus a map of quest JSON objects keyed by local id. A
 * quest's chapter is recorded in two places, in each chapter's "quests" array and in the "chapter"
 * field of its questIndex entry, and assignQuestToChapter and moveQuestTo write both.
 * synchronizeIndex rebuilds the questIndex from the quest map after quests are added, removed or
 * renamed, and before snapshot() packages the state. Objectives form a tree of objects linked by
 * "children" arrays. Objectives and rewards are matched by object identity, so callers pass back
 * the objects these methods returned. New ids are a base followed by _2, _3 and so on until one is
 * free, and acceptSaved replaces the state in place after a save.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.gameeditor.text.TextBoxAlignment;

public final class QuestEditorDocument {
    /**
     * Local id of the pack. renamePack also writes it into the pack's "id" field, and removeQuest
     * and renameQuest use it to build the packId:questId form of dependency references.
     */
    private String packId;
    /**
     * Revision from the loaded or last saved snapshot. renamePack clears it to an empty string and
     * acceptSaved replaces it.
     */
    private String revision;
    /**
     * Final, so acceptSaved replaces the contents of this object rather than the object itself,
     * and a reference earlier returned by pack() still points at the live pack.
     */
    private final JsonObject pack;
    /**
     * Insertion order sets the order of questIds() and of the rebuilt questIndex. That is why
     * renameQuest rebuilds the whole map instead of removing and re-adding one key.
     */
    private final LinkedHashMap<String, JsonObject> quests = new LinkedHashMap<>();

    private QuestEditorDocument(QuestPackSnapshot snapshot) {
        this.packId = snapshot.packId();
        this.revision = snapshot.revision();
        this.pack = snapshot.pack();
        this.quests.putAll(snapshot.quests());
        // The pack and each quest come out of loading with an explicit description alignment, left
        // when none was set.
        normalizeDescriptionAlignment(this.pack);
        this.quests.values().forEach(QuestEditorDocument::normalizeDescriptionAlignment);
    }

    public static QuestEditorDocument from(QuestPackSnapshot snapshot) {
        // A null snapshot yields the default pack named "new_quest_pack".
        return new QuestEditorDocument(snapshot == null ? QuestPackSnapshot.defaults("new_quest_pack") : snapshot);
    }

    public static QuestEditorDocument defaults() {
        return from(QuestPackSnapshot.defaults("new_quest_pack"));
    }

    public String packId() {
        return packId;
    }

    public String revision() {
        return revision;
    }

    public JsonObject pack() {
        return pack;
    }

    public List<String> questIds() {
        // List.copyOf gives an unmodifiable list that later additions or removals in the map do
        // not change.
        return List.copyOf(quests.keySet());
    }

    public JsonObject quest(String id) {
        // The id goes through QuestJson.localId, the same reduction the other methods apply to
        // ids, before lookup. Returns null when no quest has that key.
        return quests.get(QuestJson.localId(id));
    }

    public List<JsonObject> chapters() {
        // Builds a new list on each call holding the live chapter objects and skipping array
        // entries that are not objects. Editing a returned chapter edits the pack, but adding to
        // or removing from the list does not.
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement element : QuestJson.array(pack, "chapters")) {
            if (element != null && element.isJsonObject()) {
                out.add(element.getAsJsonObject());
            }
        }
        return out;
    }

    /**
     * Linear scan that returns the first chapter whose reduced id matches, or null. A chapter
     * without an id compares as the empty string.
     */
    public JsonObject chapter(String requestedId) {
        String id = QuestJson.localId(requestedId);
        for (JsonObject chapter : chapters()) {
            if (id.equals(QuestJson.localId(QuestJson.string(chapter, "id", "")))) {
                return chapter;
            }
        }
        return null;
    }

    public String addChapter() {
        // Takes "new_chapter", or "new_chapter_2" and so on when taken, and an order 100 above the
        // current maximum, so orders 100 and 300 give 400.
        String id = nextChapterId("new_chapter");
        JsonObject chapter = new JsonObject();
        chapter.addProperty("id", id);
        chapter.addProperty("title", "New Chapter");
        chapter.addProperty("order", nextChapterOrder());
        chapter.add("quests", new JsonArray());
        JsonArray chapters = QuestJson.array(pack, "chapters");
        // The chapters array is attached only when the pack lacked it, the same pattern described
        // for rewards below.
        if (!pack.has("chapters")) {
            pack.add("chapters", chapters);
        }
        chapters.add(chapter);
        return id;
    }

    /**
     * Fails when the chapter is unknown, when the new id reduces to blank, or when another chapter
     * already has it. Renaming to the same id succeeds.
     */
    public boolean renameChapter(String oldId, String requested) {
        JsonObject chapter = chapter(oldId);
        String oldClean = QuestJson.localId(oldId);
        String next = QuestJson.localId(requested);
        if (chapter == null || next.isBlank() || !oldClean.equals(next) && chapter(next) != null) {
            return false;
        }
        chapter.addProperty("id", next);
        JsonObject index = QuestJson.object(pack, "questIndex");
        // Each index entry found for the old id is repointed at the new id. Re-adding the entry
        // keeps it in the index whether or not it was present before.
        for (String questId : questIdsForChapter(oldClean)) {
            JsonObject entry = QuestJson.object(index, questId);
            entry.addProperty("chapter", next);
            index.add(questId, entry);
        }
        return true;
    }

    /**
     * Removes the first chapter whose reduced id matches and rehomes its quests. Returns false
     * when no chapter matches.
     */
    public boolean removeChapter(String requestedId) {
        String id = QuestJson.localId(requestedId);
        JsonArray chapters = QuestJson.array(pack, "chapters");
        int index = -1;
        for (int i = 0; i < chapters.size(); i++) {
            JsonElement element = chapters.get(i);
            if (element != null && element.isJsonObject() && id.equals(QuestJson.localId(QuestJson.string(element.getAsJsonObject(), "id", "")))) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return false;
        }
        // The affected quests are collected before removal because questIdsForChapter finds the
        // chapter by id to read its "quests" array.
        List<String> affected = questIdsForChapter(id);
        chapters.remove(index);
        // The fallback is the first remaining chapter with a non-blank id.
        String fallback = chapters().stream().map(value -> QuestJson.localId(QuestJson.string(value, "id", ""))).filter(value -> !value.isBlank()).findFirst().orElse("");
        // When no usable chapter is left but quests were displaced, a "general" chapter is created
        // to receive them. With nothing displaced, the pack may be left with no chapters at all.
        if (fallback.isBlank() && !affected.isEmpty()) {
            fallback = addChapterWithId("general", "General");
        }
        for (String questId : affected) {
            // assignQuestToChapter strips each quest from every chapter array, appends it to the
            // fallback and writes the fallback into its index entry.
            assignQuestToChapter(questId, fallback);
        }
        return true;
    }

    /**
     * Shifts a chapter by delta, clamped to the ends of the array, then renumbers every chapter's
     * order as 100, 200, 300 in array order. For example, moving the last of three chapters by +1
     * clamps to index 2, which equals from, so it returns false without renumbering.
     */
    public boolean moveChapter(String requestedId, int delta) {
        String id = QuestJson.localId(requestedId);
        JsonArray chapters = QuestJson.array(pack, "chapters");
        int from = -1;
        for (int i = 0; i < chapters.size(); i++) {
            JsonElement element = chapters.get(i);
            if (element != null && element.isJsonObject() && id.equals(QuestJson.localId(QuestJson.string(element.getAsJsonObject(), "id", "")))) {
                from = i;
                break;
            }
        }
        // The clamp is computed before the not-found check. With from = -1 the method still
        // returns false on the next line.
        int to = Math.max(0, Math.min(chapters.size() - 1, from + delta));
        if (from < 0 || from == to) {
            return false;
        }
        moveArrayElement(chapters, from, to);
        for (int i = 0; i < chapters.size(); i++) {
            JsonElement element = chapters.get(i);
            if (element != null && element.isJsonObject()) {
                element.getAsJsonObject().addProperty("order", (i + 1) * 100);
            }
        }
        return true;
    }

    /**
     * Moves a chapter to an absolute index clamped into range, so target 9 in a four-chapter pack
     * becomes index 3. Needs at least two chapters and an actual change, and renumbers orders
     * afterwards.
     */
    public boolean moveChapterTo(String requestedId, int targetIndex) {
        String id = QuestJson.localId(requestedId);
        JsonArray chapters = QuestJson.array(pack, "chapters");
        int from = -1;
        for (int i = 0; i < chapters.size(); i++) {
            JsonElement element = chapters.get(i);
            if (element != null && element.isJsonObject() && id.equals(QuestJson.localId(QuestJson.string(element.getAsJsonObject(), "id", "")))) {
                from = i;
                break;
            }
        }
        if (from < 0 || chapters.size() < 2) {
            return false;
        }
        int to = Math.max(0, Math.min(chapters.size() - 1, targetIndex));
        if (from == to) {
            return false;
        }
        moveArrayElement(chapters, from, to);
        normalizeChapterOrder(chapters);
        return true;
    }

    /**
     * Lists the chapter's quests from its "quests" array in array order, then adds any other quest
     * whose chapterIdForQuest resolves here, in map order. Ids missing from the quest map, repeats
     * and entries that are not strings are skipped.
     */
    public List<String> questIdsForChapter(String requestedChapter) {
        String chapterId = QuestJson.localId(requestedChapter);
        JsonObject chapter = chapter(chapterId);
        List<String> out = new ArrayList<>();
        if (chapter != null) {
            for (JsonElement element : QuestJson.array(chapter, "quests")) {
                // Entries that getAsString rejects are skipped by the catch.
                try {
                    String id = QuestJson.localQuestId(element.getAsString());
                    if (!id.isBlank() && quests.containsKey(id) && !out.contains(id)) {
                        out.add(id);
                    }
                } catch (RuntimeException ignored) {
                }
            }
        }
        // This picks up quests placed only through their questIndex entry, which do not appear in
        // the chapter's array.
        for (String questId : quests.keySet()) {
            if (chapterId.equals(chapterIdForQuest(questId)) && !out.contains(questId)) {
                out.add(questId);
            }
        }
        return out;
    }

    /**
     * The "chapter" field of the questIndex entry wins. Only when it is blank are the chapter
     * arrays scanned, returning the first chapter that lists the quest. Returns an empty string
     * when neither source places the quest, and where the two disagree the index decides.
     */
    public String chapterIdForQuest(String questId) {
        String cleanQuest = QuestJson.localId(questId);
        JsonObject entry = QuestJson.object(QuestJson.object(pack, "questIndex"), cleanQuest);
        String indexed = QuestJson.localId(QuestJson.string(entry, "chapter", ""));
        if (!indexed.isBlank()) {
            return indexed;
        }
        for (JsonObject chapter : chapters()) {
            String chapterId = QuestJson.localId(QuestJson.string(chapter, "id", ""));
            for (JsonElement element : QuestJson.array(chapter, "quests")) {
                try {
                    if (cleanQuest.equals(QuestJson.localQuestId(element.getAsString()))) {
                        return chapterId;
                    }
                } catch (RuntimeException ignored) {
                }
            }
        }
        return "";
    }

    /**
     * Places a quest in one chapter, or in none when the requested id is blank. Fails for an
     * unknown quest or for a non-blank chapter that does not exist.
     */
    public boolean assignQuestToChapter(String questId, String requestedChapter) {
        String cleanQuest = QuestJson.localId(questId);
        String chapterId = QuestJson.localId(requestedChapter);
        if (!quests.containsKey(cleanQuest) || !chapterId.isBlank() && chapter(chapterId) == null) {
            return false;
        }
        // The quest's bare id is removed from every chapter first, so it is no longer listed in
        // its previous chapter.
        for (JsonObject value : chapters()) {
            removeString(QuestJson.array(value, "quests"), cleanQuest);
        }
        if (!chapterId.isBlank()) {
            JsonObject destination = chapter(chapterId);
            JsonArray members = QuestJson.array(destination, "quests");
            // The quest is appended at the end. Re-adding the array attaches it when the chapter
            // had none.
            members.add(cleanQuest);
            destination.add("quests", members);
        }
        JsonObject index = QuestJson.object(pack, "questIndex");
        JsonObject entry = QuestJson.object(index, cleanQuest);
        // A blank chapterId is stored as an empty string, which chapterIdForQuest treats as
        // unindexed. The arrays it then falls back to no longer list the quest.
        entry.addProperty("chapter", chapterId);
        index.add(cleanQuest, entry);
        // Re-adding covers a pack that had no questIndex yet.
        pack.add("questIndex", index);
        return true;
    }

    /**
     * Stores x and y in the quest's index entry, clamping negatives to zero, so (-5, 20) is stored
     * as (0, 20). synchronizeIndex keeps these fields because it starts each entry from a copy of
     * the old one.
     */
    public boolean setQuestPosition(String questId, int x, int y) {
        String cleanQuest = QuestJson.localId(questId);
        if (!quests.containsKey(cleanQuest)) {
            return false;
        }
        JsonObject index = QuestJson.object(pack, "questIndex");
        JsonObject entry = QuestJson.object(index, cleanQuest);
        entry.addProperty("x", Math.max(0, x));
        entry.addProperty("y", Math.max(0, y));
        index.add(cleanQuest, entry);
        pack.add("questIndex", index);
        return true;
    }

    /**
     * Inserts the quest into the destination chapter's array. targetIndex is read as a position in
     * the list as it was before the quest was taken out.
     */
    public boolean moveQuestTo(String questId, String requestedChapter, int targetIndex) {
        String cleanQuest = QuestJson.localId(questId);
        String chapterId = QuestJson.localId(requestedChapter);
        JsonObject destination = chapter(chapterId);
        JsonObject entry = quests.get(cleanQuest);
        if (entry == null || destination == null) {
            return false;
        }
        String previousChapter = chapterIdForQuest(cleanQuest);
        // The old position has to be read before the removal below. It comes from
        // questIdsForChapter, so quests known only through the index count toward it.
        int previousIndex = questIdsForChapter(previousChapter).indexOf(cleanQuest);
        for (JsonObject value : chapters()) {
            removeString(QuestJson.array(value, "quests"), cleanQuest);
        }
        JsonArray target = QuestJson.array(destination, "quests");
        List<JsonElement> values = new ArrayList<>();
        // JsonArray cannot insert at a position, so its contents are copied out, edited as a list,
        // and written back into the same array object.
        for (JsonElement value : target) {
            values.add(value);
        }
        // Moving within a chapter removes the source before the target index is interpreted, so shift the
        // index down when the quest came from an earlier position.
        int to = targetIndex;
        // Example: for chapter [a, b, c], moving a to 2 gives previousIndex 0, which is below 2,
        // so to becomes 1, and inserting into [b, c] gives [b, a, c].
        if (previousChapter.equals(chapterId) && previousIndex >= 0 && previousIndex < to) {
            to--;
        }
        // Clamped to 0..size, so an index past the end appends.
        to = Math.max(0, Math.min(values.size(), to));
        values.add(to, new JsonPrimitive(cleanQuest));
        while (target.size() > 0) {
            target.remove(target.size() - 1);
        }
        values.forEach(target::add);
        // The chapter is written on the quest object itself as well as in its index entry.
        entry.addProperty("chapter", chapterId);
        JsonObject index = QuestJson.object(pack, "questIndex");
        JsonObject indexEntry = QuestJson.object(index, cleanQuest);
        indexEntry.addProperty("chapter", chapterId);
        index.add(cleanQuest, indexEntry);
        pack.add("questIndex", index);
        // Reports no change only when the quest stays in its chapter at its old index. Moving a to
        // 1 in [a, b, c] shifts to 0, which equals previousIndex, so it returns false.
        return !previousChapter.equals(chapterId) || previousIndex != to;
    }

    public QuestPackSnapshot snapshot() {
        // The index is rebuilt first so the snapshot's questIndex matches the quest map at that
        // moment.
        synchronizeIndex();
        return new QuestPackSnapshot(packId, revision, pack, quests);
    }

    /**
     * Takes on a saved snapshot. Pack keys are replaced with deep copies of the saved ones and the
     * quest map is refilled. A null snapshot changes nothing.
     */
    public void acceptSaved(QuestPackSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        packId = snapshot.packId();
        revision = snapshot.revision();
        replaceObject(pack, snapshot.pack());
        quests.clear();
        quests.putAll(snapshot.quests());
    }

    public boolean renamePack(String requested) {
        String id = QuestJson.localId(requested);
        // A blank id returns false, and an id equal to the current one returns true with no
        // change. Otherwise the id is stored in the field and in the pack's "id", and the revision
        // is cleared.
        if (id.isBlank() || id.equals(packId)) {
            return !id.isBlank();
        }
        packId = id;
        revision = "";
        pack.addProperty("id", id);
        return true;
    }

    public String addQuest() {
        // Targets the first chapter with a non-blank id.
        String chapterId = chapters().stream()
            .map(value -> QuestJson.localId(QuestJson.string(value, "id", "")))
            .filter(value -> !value.isBlank())
            .findFirst()
            .orElse("");
        if (chapterId.isBlank()) {
            // New quests always go into a chapter; create one when the pack has none.
            chapterId = addChapterWithId("general", "General");
        }
        return addQuest(chapterId);
    }

    /**
     * Creates "new_quest", or "new_quest_2" and so on, with default settings: manual accept
     * through NPC interaction, automatic completion, empty prerequisites and an empty "all"
     * objective group, no rewards or turn-in actions, and a repeat mode of "never".
     */
    public String addQuest(String requestedChapter) {
        String id = nextId("new_quest");
        JsonObject quest = new JsonObject();
        quest.addProperty("schemaVersion", 1);
        quest.addProperty("id", id);
        quest.addProperty("title", "New Quest");
        quest.addProperty("description", "");
        quest.addProperty(TextBoxAlignment.key("description"), TextBoxAlignment.LEFT.serializedName());
        quest.addProperty("startPolicy", "manual_accept");
        JsonArray acceptSources = new JsonArray();
        acceptSources.add("npc_interaction");
        quest.add("acceptSources", acceptSources);
        quest.addProperty("completionMode", "automatic");
        JsonObject visibility = new JsonObject();
        visibility.addProperty("mode", "after_dependencies");
        visibility.addProperty("hideDetailsUntilActive", false);
        quest.add("visibility", visibility);
        JsonObject prerequisites = new JsonObject();
        prerequisites.addProperty("mode", "all");
        prerequisites.addProperty("requiredState", "completed");
        prerequisites.addProperty("conditionsEnabled", true);
        prerequisites.addProperty("conditionMode", "and");
        prerequisites.add("quests", new JsonArray());
        prerequisites.add("conditions", new JsonArray());
        quest.add("prerequisites", prerequisites);
        JsonObject objectives = new JsonObject();
        objectives.addProperty("mode", "all");
        objectives.add("children", new JsonArray());
        quest.add("objectives", objectives);
        quest.add("rewards", new JsonArray());
        JsonObject actions = new JsonObject();
        actions.add("onTurnIn", new JsonArray());
        quest.add("actions", actions);
        JsonObject repeat = new JsonObject();
        repeat.addProperty("mode", "never");
        quest.add("repeat", repeat);
        // The quest goes into the map first because assignQuestToChapter rejects ids that are not
        // in it.
        quests.put(id, quest);
        String chapterId = QuestJson.localId(requestedChapter);
        // A blank or unknown chapter leaves the quest unassigned. synchronizeIndex still gives it
        // an index entry with its file path and dependencies.
        if (!chapterId.isBlank() && chapter(chapterId) != null) {
            assignQuestToChapter(id, chapterId);
        }
        synchronizeIndex();
        return id;
    }

    /**
     * Creates a fresh chapter through addChapter and deep-copies every other source field onto it.
     * "id", "quests" and "order" are skipped, so the pasted chapter keeps its new id and order and
     * starts with no quests.
     */
    public String pasteChapter(JsonObject source) {
        String id = addChapter();
        JsonObject target = chapter(id);
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            if (!List.of("id", "quests", "order").contains(entry.getKey())) {
                target.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        return id;
    }

    public String pasteQuest(JsonObject source, String chapter) {
        // The id is the source id plus "_copy", so "intro" becomes "intro_copy", or "intro_copy_2"
        // when that is taken. A source without an id uses "quest".
        String id = nextId(QuestJson.localId(QuestJson.string(source, "id", "quest")) + "_copy");
        JsonObject copy = source.deepCopy();
        copy.addProperty("id", id);
        quests.put(id, copy);
        // A missing, blank or unknown chapter falls back to the first chapter, or to a new one
        // made by addChapter when the pack has none.
        if (chapter == null || chapter.isBlank() || chapter(chapter) == null) {
            chapter = chapters().isEmpty() ? addChapter() : QuestJson.string(chapters().get(0), "id", "");
        }
        assignQuestToChapter(id, chapter);
        synchronizeIndex();
        return id;
    }

    /**
     * Rewrites prerequisite references between pasted quests. Each key is a source id with a
     * colon, because the pack part is cut at the first colon, and each value is the pasted copy's
     * id. With "a:q1"→"q1_copy" and "a:q2"→"q2_copy", the reference "q1" in q2_copy expands to
     * "a:q1" and is replaced by "q1_copy". References outside the map are left as they are.
     */
    public void remapPastedDependencies(Map<String, String> ids) {
        for (Map.Entry<String, String> mapping : ids.entrySet()) {
            String sourcePack = mapping.getKey().substring(0, mapping.getKey().indexOf(':'));
            JsonObject copy = quest(mapping.getValue());
            if (copy == null) {
                continue;
            }
            JsonArray refs = QuestJson.array(QuestJson.object(copy, "prerequisites"), "quests");
            for (int i = 0; i < refs.size(); i++) {
                // Entries that are not primitives are skipped.
                if (refs.get(i).isJsonPrimitive()) {
                    String ref = refs.get(i).getAsString();
                    String absolute = ref.contains(":") ? ref : sourcePack + ":" + ref;
                    if (ids.containsKey(absolute)) {
                        refs.set(i, new JsonPrimitive(ids.get(absolute)));
                    }
                }
            }
        }
    }

    /**
     * Appends a deep copy under the quest's objective root and renews every id in the copied
     * subtree. Returns null for an unknown quest.
     */
    public JsonObject pasteObjective(String questId, JsonObject source) {
        JsonObject root = objectiveRoot(questId);
        if (root == null) {
            return null;
        }
        JsonObject copy = source.deepCopy();
        JsonArray children = QuestJson.array(root, "children");
        // Re-adding attaches the children array when the root had none.
        root.add("children", children);
        children.add(copy);
        // Ids are renewed after the copy joins the tree, so each new id is checked against the
        // nodes of the copy that were already renamed.
        renewObjectiveIds(questId, copy);
        return copy;
    }

    /**
     * Gives the node its id plus "_copy" ("objective_copy" when it has none), using the first free
     * suffix across the quest's objectives, then does the same for each descendant, parent before
     * children.
     */
    private void renewObjectiveIds(String questId, JsonObject value) {
        value.addProperty("id", nextObjectiveId(questId, QuestJson.localId(QuestJson.string(value, "id", "objective")) + "_copy"));
        for (JsonElement child : QuestJson.array(value, "children")) {
            if (child.isJsonObject()) {
                renewObjectiveIds(questId, child.getAsJsonObject());
            }
        }
    }

    /**
     * Returns an empty string for an unknown quest. Otherwise the copy is placed in the same
     * chapter as the original and its title gains " Copy", using the quest id when the title
     * yields no plain text.
     */
    public String duplicateQuest(String questId) {
        JsonObject source = quest(questId);
        if (source == null) {
            return "";
        }
        String id = nextId(QuestJson.localId(questId) + "_copy");
        JsonObject copy = source.deepCopy();
        copy.addProperty("id", id);
        copy.addProperty("title", QuestJson.plainText(copy.get("title"), questId) + " Copy");
        JsonObject sourceInfo = new JsonObject();
        // The copy's "source" is replaced by an object of type "native", whatever the original
        // held.
        sourceInfo.addProperty("type", "native");
        copy.add("source", sourceInfo);
        quests.put(id, copy);
        String chapterId = chapterIdForQuest(questId);
        if (!chapterId.isBlank()) {
            assignQuestToChapter(id, chapterId);
        }
        synchronizeIndex();
        return id;
    }

    /**
     * Deletes the quest and removes its id from other quests' prerequisite lists, in both bare and
     * packId:id form, and from every chapter array. synchronizeIndex then drops its index entry
     * because the index is rebuilt from the map.
     */
    public boolean removeQuest(String questId) {
        String id = QuestJson.localId(questId);
        if (id.isBlank() || quests.remove(id) == null) {
            return false;
        }
        for (JsonObject quest : quests.values()) {
            JsonArray dependencies = QuestJson.array(QuestJson.object(quest, "prerequisites"), "quests");
            removeString(dependencies, id, packId + ":" + id);
        }
        for (JsonElement chapterElement : QuestJson.array(pack, "chapters")) {
            if (chapterElement != null && chapterElement.isJsonObject()) {
                removeString(QuestJson.array(chapterElement.getAsJsonObject(), "quests"), id);
            }
        }
        synchronizeIndex();
        return true;
    }

    /**
     * Fails when either id reduces to blank, when the old quest is unknown, or when the new id is
     * taken. The same id returns true with nothing changed.
     */
    public boolean renameQuest(String oldId, String requested) {
        String oldClean = QuestJson.localId(oldId);
        String next = QuestJson.localId(requested);
        if (oldClean.isBlank() || next.isBlank() || !quests.containsKey(oldClean) || !oldClean.equals(next) && quests.containsKey(next)) {
            return false;
        }
        if (oldClean.equals(next)) {
            return true;
        }
        // Rebuilding the map keeps the renamed quest at its old position in iteration order.
        LinkedHashMap<String, JsonObject> reordered = new LinkedHashMap<>();
        for (Map.Entry<String, JsonObject> entry : quests.entrySet()) {
            if (entry.getKey().equals(oldClean)) {
                entry.getValue().addProperty("id", next);
                reordered.put(next, entry.getValue());
            } else {
                reordered.put(entry.getKey(), entry.getValue());
            }
        }
        quests.clear();
        quests.putAll(reordered);
        for (JsonObject quest : quests.values()) {
            JsonArray dependencies = QuestJson.array(QuestJson.object(quest, "prerequisites"), "quests");
            // Prerequisite references are rewritten in both bare and packId-qualified form.
            replaceString(dependencies, oldClean, next, packId + ":" + oldClean, packId + ":" + next);
        }
        for (JsonElement chapterElement : QuestJson.array(pack, "chapters")) {
            if (chapterElement != null && chapterElement.isJsonObject()) {
                // Chapter arrays are matched on bare ids only. Passing blank full forms turns off
                // the qualified match in replaceString.
                replaceString(QuestJson.array(chapterElement.getAsJsonObject(), "quests"), oldClean, next, "", "");
            }
        }
        // The index is rebuilt under the new key, and the quest's chapter is found again through
        // the rewritten chapter arrays.
        synchronizeIndex();
        return true;
    }

    /**
     * Returns leaf objectives depth-first. Root children [g with children [x, y], z] yield x, y,
     * z, and a child with an empty "children" array is returned even when it is a group.
     */
    public List<JsonObject> objectives(String questId) {
        JsonObject quest = quest(questId);
        List<JsonObject> out = new ArrayList<>();
        if (quest != null) {
            collectObjectives(QuestJson.object(quest, "objectives"), out);
        }
        return out;
    }

    /**
     * Creates and attaches a root with mode "all" and empty children when the quest has none, so
     * even lookups through this method can add that field. Returns null for an unknown quest.
     */
    public JsonObject objectiveRoot(String questId) {
        JsonObject quest = quest(questId);
        if (quest == null) {
            return null;
        }
        JsonObject root = QuestJson.object(quest, "objectives");
        if (!quest.has("objectives")) {
            root.addProperty("mode", "all");
            root.add("children", new JsonArray());
            quest.add("objectives", root);
        }
        return root;
    }

    /**
     * Pre-order search from the root, the root included, returning the first node whose reduced id
     * matches. A blank id returns null before the root is read or created.
     */
    public JsonObject findObjective(String questId, String objectiveId) {
        String localId = QuestJson.localId(objectiveId);
        if (localId.isBlank()) {
            return null;
        }
        JsonObject root = objectiveRoot(questId);
        return root == null ? null : findObjectiveIn(root, localId);
    }

    public JsonObject objectiveParent(String questId, JsonObject target) {
        JsonObject root = objectiveRoot(questId);
        // Returns the node whose "children" array holds target by identity, or null.
        return root == null || target == null ? null : findObjectiveParent(root, target);
    }

    /**
     * Rejects a blank id and an id already held by another node in the quest's tree. Keeping the
     * node's own current id is allowed.
     */
    public boolean renameObjective(String questId, JsonObject target, String requested) {
        String next = QuestJson.localId(requested);
        if (target == null || next.isBlank()) {
            return false;
        }
        JsonObject existing = findObjective(questId, next);
        if (existing != null && existing != target) {
            return false;
        }
        target.addProperty("id", next);
        return true;
    }

    /**
     * Appends under requestedParent, or under the root when it is null. A null or blank type
     * becomes the dialogue signal type before QuestJson.typeId, and the type's default fields are
     * then filled in.
     */
    public JsonObject addObjective(String questId, JsonObject requestedParent, String requestedType) {
        JsonObject quest = quest(questId);
        if (quest == null) {
            return null;
        }
        // The first free id across all objective nodes, for example "new_objective", then
        // "new_objective_2".
        String id = nextObjectiveId(questId, "new_objective");
        JsonObject objective = new JsonObject();
        objective.addProperty("id", id);
        objective.addProperty("type", QuestJson.typeId(requestedType == null || requestedType.isBlank()
            ? "lorvifen_rpg_maker:dialogue_signal" : requestedType));
        objective.addProperty("title", "New Objective");
        objective.addProperty("required", 1);
        applyObjectiveTypeDefaults(objective);
        JsonObject parent = requestedParent == null ? objectiveRoot(questId) : requestedParent;
        JsonArray children = QuestJson.array(parent, "children");
        parent.add("children", children);
        children.add(objective);
        return objective;
    }

    /**
     * Appends an empty group with requiredCount 1 and a normalized mode under the given parent or
     * the root. Returns null for an unknown quest.
     */
    public JsonObject addObjectiveGroup(String questId, JsonObject requestedParent, String mode) {
        JsonObject root = objectiveRoot(questId);
        if (root == null) {
            return null;
        }
        JsonObject parent = requestedParent == null ? root : requestedParent;
        JsonObject group = new JsonObject();
        group.addProperty("id", nextObjectiveId(questId, "new_group"));
        group.addProperty("title", "New Objective Group");
        group.addProperty("mode", normalizeGroupMode(mode));
        group.addProperty("requiredCount", 1);
        group.add("children", new JsonArray());
        JsonArray children = QuestJson.array(parent, "children");
        parent.add("children", children);
        children.add(group);
        return group;
    }

    /**
     * Appends a deep copy at the end of the target's parent, with the id plus "_copy" and the
     * title plus " Copy". Returns null when the target is not in this quest's tree.
     */
    public JsonObject duplicateObjective(String questId, JsonObject target) {
        JsonObject parent = objectiveParent(questId, target);
        if (target == null || parent == null) {
            return null;
        }
        JsonObject copy = target.deepCopy();
        copy.addProperty("id", nextObjectiveId(questId, QuestJson.localId(QuestJson.string(target, "id", "objective")) + "_copy"));
        copy.addProperty("title", QuestJson.plainText(copy.get("title"), "Objective") + " Copy");
        QuestJson.array(parent, "children").add(copy);
        // Descendants are renewed after the copy is attached, so their new ids avoid the copy's
        // own new id.
        for (JsonElement child : QuestJson.array(copy, "children")) {
            if (child.isJsonObject()) {
                renewObjectiveIds(questId, child.getAsJsonObject());
            }
        }
        return copy;
    }

    /**
     * Finds the target by identity and moves it by delta within its parent, clamped to the ends.
     * For example, the first child moved by -1 clamps to 0 and returns false.
     */
    public boolean moveObjective(String questId, JsonObject target, int delta) {
        JsonObject parent = objectiveParent(questId, target);
        if (parent == null || target == null || delta == 0) {
            return false;
        }
        JsonArray children = QuestJson.array(parent, "children");
        int from = identityIndex(children, target);
        int to = Math.max(0, Math.min(children.size() - 1, from + delta));
        if (from < 0 || from == to) {
            return false;
        }
        moveArrayElement(children, from, to);
        return true;
    }

    public JsonObject addObjective(String questId) {
        // Adds a dialogue signal objective directly under the root.
        return addObjective(questId, objectiveRoot(questId), "lorvifen_rpg_maker:dialogue_signal");
    }

    public boolean removeObjective(String questId, JsonObject target) {
        JsonObject quest = quest(questId);
        // Removes the first identity match anywhere under "objectives". It reads through
        // QuestJson.object rather than objectiveRoot, so it does not give a quest an objectives
        // field.
        return quest != null && target != null && removeObjectiveFrom(QuestJson.object(quest, "objectives"), target);
    }

    /**
     * Returns the live reward objects, skipping entries that are not objects. Returns an empty
     * list for an unknown quest.
     */
    public List<JsonObject> rewards(String questId) {
        JsonObject quest = quest(questId);
        List<JsonObject> out = new ArrayList<>();
        if (quest != null) {
            for (JsonElement element : QuestJson.array(quest, "rewards")) {
                if (element != null && element.isJsonObject()) {
                    out.add(element.getAsJsonObject());
                }
            }
        }
        return out;
    }

    public JsonObject addReward(String questId) {
        JsonObject quest = quest(questId);
        if (quest == null) {
            return null;
        }
        // Starts at "new_reward" and suffixes until the id is unused among the quest's rewards;
        // the reward is 10 xp.
        String id = nextChildId(rewards(questId), "new_reward");
        JsonObject reward = new JsonObject();
        reward.addProperty("id", id);
        reward.addProperty("type", "lorvifen_rpg_maker:xp");
        reward.addProperty("amount", 10);
        JsonArray rewards = QuestJson.array(quest, "rewards");
        // When "rewards" is absent the array is detached, so attach it to the quest.
        if (!quest.has("rewards")) {
            quest.add("rewards", rewards);
        }
        rewards.add(reward);
        return reward;
    }

    /**
     * Appends a deep copy whose id is the target's id plus "_copy" ("reward_copy" when it has
     * none), made unique among this quest's rewards.
     */
    public JsonObject duplicateReward(String questId, JsonObject target) {
        JsonObject quest = quest(questId);
        if (quest == null || target == null) {
            return null;
        }
        JsonObject copy = target.deepCopy();
        copy.addProperty("id", nextChildId(rewards(questId), QuestJson.localId(QuestJson.string(target, "id", "reward")) + "_copy"));
        JsonArray values = QuestJson.array(quest, "rewards");
        values.add(copy);
        // Re-adding attaches the array when the quest had no "rewards".
        quest.add("rewards", values);
        return copy;
    }

    /**
     * Rejects a blank id or one that reduces to the same id as another reward. The target is
     * excluded by identity.
     */
    public boolean renameReward(String questId, JsonObject target, String requested) {
        String next = QuestJson.localId(requested);
        if (target == null || next.isBlank()) {
            return false;
        }
        for (JsonObject reward : rewards(questId)) {
            if (reward != target && next.equals(QuestJson.localId(QuestJson.string(reward, "id", "")))) {
                return false;
            }
        }
        target.addProperty("id", next);
        return true;
    }

    /**
     * Moves a reward found by identity by delta, clamped to the ends of the list.
     */
    public boolean moveReward(String questId, JsonObject target, int delta) {
        JsonObject quest = quest(questId);
        if (quest == null || target == null || delta == 0) {
            return false;
        }
        JsonArray values = QuestJson.array(quest, "rewards");
        int from = identityIndex(values, target);
        int to = Math.max(0, Math.min(values.size() - 1, from + delta));
        if (from < 0 || from == to) {
            return false;
        }
        moveArrayElement(values, from, to);
        return true;
    }

    /**
     * Index-based variant. An out-of-range from fails, and the target is clamped, so 9 in a
     * three-reward list becomes 2.
     */
    public boolean moveRewardTo(String questId, int from, int targetIndex) {
        JsonObject quest = quest(questId);
        if (quest == null) {
            return false;
        }
        JsonArray values = QuestJson.array(quest, "rewards");
        if (from < 0 || from >= values.size()) {
            return false;
        }
        int to = Math.max(0, Math.min(values.size() - 1, targetIndex));
        if (from == to) {
            return false;
        }
        moveArrayElement(values, from, to);
        return true;
    }

    /**
     * Reorders the action list named by event, such as "onTurnIn", by index. The re-adds below
     * keep the array and the actions object attached to the quest.
     */
    public boolean moveAction(String questId, String event, int from, int targetIndex) {
        JsonObject quest = quest(questId);
        if (quest == null) {
            return false;
        }
        JsonObject actions = QuestJson.object(quest, "actions");
        JsonArray values = QuestJson.array(actions, event);
        if (from < 0 || from >= values.size()) {
            return false;
        }
        int to = Math.max(0, Math.min(values.size() - 1, targetIndex));
        if (from == to) {
            return false;
        }
        moveArrayElement(values, from, to);
        actions.add(event, values);
        quest.add("actions", actions);
        return true;
    }

    public boolean removeReward(String questId, JsonObject target) {
        JsonObject quest = quest(questId);
        if (quest == null || target == null) {
            return false;
        }
        JsonArray rewards = QuestJson.array(quest, "rewards");
        for (int i = 0; i < rewards.size(); i++) {
            // Identity match: only the exact object passed in is removed, and only its first
            // occurrence.
            if (rewards.get(i) == target) {
                rewards.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the questIndex with one entry per quest, in map order. Each entry starts as a deep
     * copy of the old entry for that key, which keeps fields such as x and y. "file" is set to
     * quests/<id>.json, for example quests/intro.json, and "dependencies" to a copy of the
     * prerequisite list. Entries for ids no longer in the map are dropped.
     */
    private void synchronizeIndex() {
        JsonObject previous = QuestJson.object(pack, "questIndex");
        JsonObject next = new JsonObject();
        for (Map.Entry<String, JsonObject> entry : quests.entrySet()) {
            JsonElement old = previous.get(entry.getKey());
            JsonObject index = old != null && old.isJsonObject() ? old.getAsJsonObject().deepCopy() : new JsonObject();
            index.addProperty("file", "quests/" + entry.getKey() + ".json");
            index.add("dependencies", QuestJson.array(QuestJson.object(entry.getValue(), "prerequisites"), "quests").deepCopy());
            // This reads the old index, which is still on the pack because the new one is attached
            // only at the end. A blank result leaves whatever chapter value was copied over.
            String chapterId = chapterIdForQuest(entry.getKey());
            if (!chapterId.isBlank()) {
                index.addProperty("chapter", chapterId);
            }
            next.add(entry.getKey(), index);
        }
        pack.add("questIndex", next);
    }

    /**
     * Falls back to a suffixed id when the requested one is taken, and uses the id as title when
     * the title is blank.
     */
    private String addChapterWithId(String requested, String title) {
        String base = QuestJson.localId(requested);
        String id = chapter(base) == null ? base : nextChapterId(base);
        JsonObject chapter = new JsonObject();
        chapter.addProperty("id", id);
        chapter.addProperty("title", title == null || title.isBlank() ? id : title);
        chapter.addProperty("order", nextChapterOrder());
        chapter.add("quests", new JsonArray());
        JsonArray chapters = QuestJson.array(pack, "chapters");
        // Re-adding unconditionally works whether or not the array was already attached.
        pack.add("chapters", chapters);
        chapters.add(chapter);
        return id;
    }

    /**
     * Tries base, then base_2 up to base_9999, then a millisecond timestamp suffix. For example, a
     * taken "general" gives "general_2".
     */
    private String nextChapterId(String base) {
        String clean = QuestJson.localId(base);
        if (chapter(clean) == null) {
            return clean;
        }
        for (int i = 2; i < 10_000; i++) {
            if (chapter(clean + "_" + i) == null) {
                return clean + "_" + i;
            }
        }
        return clean + "_" + System.currentTimeMillis();
    }

    /**
     * Returns the maximum order plus 100, counting a missing order as 0, so a pack without
     * chapters gets 100.
     */
    private int nextChapterOrder() {
        int max = 0;
        for (JsonObject chapter : chapters()) {
            max = Math.max(max, QuestJson.integer(chapter, "order", 0));
        }
        return max + 100;
    }

    /**
     * Collects every node below the root, but not the root itself, and picks the first free id.
     * Going through objectiveRoot creates the root when it is missing.
     */
    private String nextObjectiveId(String questId, String base) {
        List<JsonObject> values = new ArrayList<>();
        JsonObject root = objectiveRoot(questId);
        if (root != null) {
            collectObjectiveNodes(root, values);
        }
        return nextChildId(values, QuestJson.localId(base));
    }

    /**
     * The same suffix scheme as nextChapterId, checked against the quest map keys. base is used as
     * given, without localId.
     */
    private String nextId(String base) {
        if (!quests.containsKey(base)) {
            return base;
        }
        for (int i = 2; i < 10_000; i++) {
            if (!quests.containsKey(base + "_" + i)) {
                return base + "_" + i;
            }
        }
        return base + "_" + System.currentTimeMillis();
    }

    /**
     * Suffix 1 stands for the bare base, then base_2 and on. Ids are compared raw, not reduced, so
     * existing "new_reward" and "new_reward_2" give "new_reward_3".
     */
    private static String nextChildId(List<JsonObject> values, String base) {
        for (int suffix = 1; suffix < 10_000; suffix++) {
            String candidate = suffix == 1 ? base : base + "_" + suffix;
            boolean found = false;
            for (JsonObject value : values) {
                if (candidate.equals(QuestJson.string(value, "id", ""))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return candidate;
            }
        }
        return base + "_" + System.currentTimeMillis();
    }

    /**
     * A node without children that has a type counts as a leaf itself. Otherwise children that
     * have children are recursed into, and every child without children is added whatever its
     * type.
     */
    private static void collectObjectives(JsonObject node, List<JsonObject> out) {
        JsonArray children = QuestJson.array(node, "children");
        if (children.size() == 0 && node.has("type")) {
            out.add(node);
            return;
        }
        for (JsonElement element : children) {
            if (element != null && element.isJsonObject()) {
                JsonObject child = element.getAsJsonObject();
                if (QuestJson.array(child, "children").size() > 0) {
                    collectObjectives(child, out);
                } else {
                    out.add(child);
                }
            }
        }
    }

    /**
     * Pre-order list of every descendant, excluding the starting node.
     */
    private static void collectObjectiveNodes(JsonObject node, List<JsonObject> out) {
        for (JsonElement element : QuestJson.array(node, "children")) {
            if (element != null && element.isJsonObject()) {
                JsonObject child = element.getAsJsonObject();
                out.add(child);
                collectObjectiveNodes(child, out);
            }
        }
    }

    /**
     * Pre-order search, so a matching parent is found before any matching descendant.
     */
    private static JsonObject findObjectiveIn(JsonObject node, String id) {
        if (id.equals(QuestJson.localId(QuestJson.string(node, "id", "")))) {
            return node;
        }
        for (JsonElement element : QuestJson.array(node, "children")) {
            if (element != null && element.isJsonObject()) {
                JsonObject found = findObjectiveIn(element.getAsJsonObject(), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Children are compared by identity. Each child is checked before its subtree, and the direct
     * parent is returned.
     */
    private static JsonObject findObjectiveParent(JsonObject node, JsonObject target) {
        JsonArray children = QuestJson.array(node, "children");
        for (JsonElement element : children) {
            if (element == target) {
                return node;
            }
            if (element != null && element.isJsonObject()) {
                JsonObject found = findObjectiveParent(element.getAsJsonObject(), target);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Fills type-specific defaults: an item in possession mode, an entity for kills, a location
     * target in the overworld at [0, 64, 0] with radius 4, a faction comparison, or an
     * unresolved-mapping reason. Any other type gets a "signal" equal to the objective's id, so
     * "new_objective_2" signals "new_objective_2".
     */
    private static void applyObjectiveTypeDefaults(JsonObject objective) {
        String type = QuestJson.typeId(QuestJson.string(objective, "type", "dialogue_signal"));
        switch (type) {
            case "lorvifen_rpg_maker:item" -> {
                objective.addProperty("item", "minecraft:stone");
                objective.addProperty("itemMode", "possession");
            }
            case "lorvifen_rpg_maker:kill" -> objective.addProperty("entity", "minecraft:zombie");
            case "lorvifen_rpg_maker:location" -> {
                JsonObject target = new JsonObject();
                target.addProperty("dimension", "minecraft:overworld");
                JsonArray position = new JsonArray();
                position.add(0);
                position.add(64);
                position.add(0);
                target.add("position", position);
                target.addProperty("radius", 4);
                objective.add("target", target);
            }
            case "lorvifen_rpg_maker:faction_score" -> {
                objective.addProperty("faction", "0");
                objective.addProperty("op", ">=");
            }
            case "lorvifen_rpg_maker:external_unresolved" -> objective.addProperty("reason", "Manual mapping required.");
            default -> objective.addProperty("signal", QuestJson.string(objective, "id", "signal"));
        }
    }

    /**
     * Trims and lowercases the mode, keeping any, sequence and required_count. Null and every
     * other value become "all", so " Sequence " gives "sequence" and "both" gives "all".
     */
    private static String normalizeGroupMode(String mode) {
        String clean = mode == null ? "all" : mode.trim().toLowerCase();
        return switch (clean) {
            case "any", "sequence", "required_count" -> clean;
            default -> "all";
        };
    }

    /**
     * Reads the description alignment, using LEFT when the object yields none, and writes it back
     * so the key is present afterwards. A null owner is ignored.
     */
    private static void normalizeDescriptionAlignment(JsonObject owner) {
        if (owner == null) {
            return;
        }
        TextBoxAlignment.put(owner, TextBoxAlignment.key("description"),
            TextBoxAlignment.from(owner, TextBoxAlignment.key("description"), TextBoxAlignment.LEFT));
    }

    /**
     * Uses reference equality, so two objects with equal content are told apart.
     */
    private static int identityIndex(JsonArray array, JsonObject target) {
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i) == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the element and then inserts it, so to indexes the list without the moved element:
     * [a, b, c] from 0 to 2 gives [b, c, a]. The array is emptied and refilled in place, so
     * parents holding it see the new order.
     */
    private static void moveArrayElement(JsonArray array, int from, int to) {
        List<JsonElement> copy = new ArrayList<>();
        for (JsonElement element : array) {
            copy.add(element);
        }
        JsonElement moved = copy.remove(from);
        copy.add(to, moved);
        while (array.size() > 0) {
            array.remove(array.size() - 1);
        }
        for (JsonElement element : copy) {
            array.add(element);
        }
    }

    /**
     * Assigns orders 100, 200, 300 in array order, skipping entries that are not objects.
     */
    private static void normalizeChapterOrder(JsonArray chapters) {
        for (int i = 0; i < chapters.size(); i++) {
            JsonElement element = chapters.get(i);
            if (element != null && element.isJsonObject()) {
                element.getAsJsonObject().addProperty("order", (i + 1) * 100);
            }
        }
    }

    /**
     * Depth-first identity removal of the first occurrence, checking each child before descending
     * into it.
     */
    private static boolean removeObjectiveFrom(JsonObject node, JsonObject target) {
        JsonArray children = QuestJson.array(node, "children");
        for (int i = 0; i < children.size(); i++) {
            JsonElement element = children.get(i);
            if (element == target) {
                children.remove(i);
                return true;
            }
            if (element != null && element.isJsonObject() && removeObjectiveFrom(element.getAsJsonObject(), target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks backwards so that removing an element does not skip the one after it. Entries that
     * getAsString rejects are left in place.
     */
    private static void removeString(JsonArray array, String... values) {
        for (int i = array.size() - 1; i >= 0; i--) {
            try {
                String text = array.get(i).getAsString();
                for (String value : values) {
                    if (value.equals(text)) {
                        array.remove(i);
                        break;
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * A bare match becomes newLocal. When oldFull is not blank, a full match becomes newFull, so
     * "p:q1" becomes "p:q2" when renaming q1 to q2 in pack p. Entries that are not strings are
     * skipped.
     */
    private static void replaceString(JsonArray array, String oldLocal, String newLocal, String oldFull, String newFull) {
        for (int i = 0; i < array.size(); i++) {
            try {
                String text = array.get(i).getAsString();
                if (oldLocal.equals(text)) {
                    array.set(i, new JsonPrimitive(newLocal));
                } else if (!oldFull.isBlank() && oldFull.equals(text)) {
                    array.set(i, new JsonPrimitive(newFull));
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * The keys are copied to a list first so the key set is not modified while it is being
     * iterated. Values are deep copies, so later edits to source do not reach target.
     */
    private static void replaceObject(JsonObject target, JsonObject source) {
        for (String key : List.copyOf(target.keySet())) {
            target.remove(key);
        }
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            target.add(entry.getKey(), entry.getValue().deepCopy());
        }
    }
}
