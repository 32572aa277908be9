/*
 * Holds the quest document being edited, together with a reset baseline, a dirty flag, a selection
 * path (a kind plus chapter, quest, objective and reward ids) and a 100-step undo history of
 * whole-pack JSON snapshots. Callers call beforeMutation before changing the document and changed
 * afterwards, which marks it dirty and repairs the selection. Loading, saving, resetting, undoing
 * and redoing replace or rebuild the document and then run normalizeSelection. That keeps the
 * selected ids pointing at existing entries, falling back to a coarser selection kind when they do
 * not.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.quest.QuestEditorDocument;
import net.lorvifen.gameeditor.quest.QuestJson;
import net.lorvifen.gameeditor.quest.QuestPackSnapshot;

/**
 * Owns the mutable quest editor document, its selection and its undo history.
 */
final class QuestEditorSession {
    enum SelectionKind { PACK, CHAPTER, QUEST, OBJECTIVE, REWARD, ACTION }

    private QuestEditorDocument document;
    /**
     * The baseline that reset rebuilds from; replace takes it from the document, and acceptSaved
     * takes it from the saved snapshot.
     */
    private QuestPackSnapshot resetSnapshot;
    private final EditorUndoHistory history = new EditorUndoHistory(100);
    private boolean dirty;
    private SelectionKind selectionKind = SelectionKind.PACK;
    /**
     * These ids are never null, because clean maps null to "" and trims; a blank id means nothing
     * is selected at that level.
     */
    private String chapterId = "";
    private String questId = "";
    private String objectiveId = "";
    private String rewardId = "";

    QuestEditorSession(QuestEditorDocument initial) {
        replace(initial == null ? QuestEditorDocument.defaults() : initial, false);
    }

    QuestEditorDocument document() { return document; }
    QuestPackSnapshot resetSnapshot() { return resetSnapshot; }
    boolean dirty() { return dirty; }
    SelectionKind selectionKind() { return selectionKind; }
    String chapterId() { return chapterId; }
    String questId() { return questId; }
    String objectiveId() { return objectiveId; }
    String rewardId() { return rewardId; }

    /**
     * Starts fresh on the given document: the baseline becomes its current snapshot and the undo
     * history restarts there, so earlier steps cannot be undone across a replace.
     */
    void replace(QuestEditorDocument next, boolean isDirty) {
        document = next == null ? QuestEditorDocument.defaults() : next;
        resetSnapshot = document.snapshot();
        dirty = isDirty;
        normalizeSelection();
        history.reset(document.snapshot().toJson());
    }

    /** Accepts a saved snapshot as the new reset baseline and clears the history. */
    void acceptSaved(QuestPackSnapshot saved) {
        document.acceptSaved(saved);
        // The caller's snapshot becomes the baseline, not one read back from the document.
        resetSnapshot = saved;
        dirty = false;
        normalizeSelection();
        history.reset(document.snapshot().toJson());
    }

    void reset() {
        // Rebuilds the document from the baseline and clears the history; the selection survives
        // where it is still valid.
        document = QuestEditorDocument.from(resetSnapshot);
        dirty = false;
        normalizeSelection();
        history.reset(document.snapshot().toJson());
    }

    /** Captures the state immediately before a mutation. */
    void beforeMutation(String group) {
        // A null group is stored as an empty group name.
        history.record(document.snapshot().toJson(), group == null ? "" : group);
    }

    void changed() {
        dirty = true;
        normalizeSelection();
    }

    /**
     * The current JSON goes to the history with the request; a null or blank result leaves the
     * document unchanged and returns false.
     */
    boolean undo() { return restore(history.undo(document.snapshot().toJson())); }
    boolean redo() { return restore(history.redo(document.snapshot().toJson())); }
    boolean canUndo() { return history.canUndo(); }
    boolean canRedo() { return history.canRedo(); }

    void selectPack() {
        selectionKind = SelectionKind.PACK; chapterId = ""; questId = "";
        objectiveId = ""; rewardId = "";
    }
    void selectChapter(String id) {
        selectionKind = SelectionKind.CHAPTER; chapterId = clean(id);
        questId = ""; objectiveId = ""; rewardId = "";
    }
    void selectQuest(String parentId, String id) {
        selectionKind = SelectionKind.QUEST; chapterId = clean(parentId); questId = clean(id);
        objectiveId = ""; rewardId = "";
    }
    void selectObjective(String id) {
        // Only the objective changes; chapter and quest stay as they were, and any reward is
        // cleared because the two selections are exclusive.
        selectionKind = SelectionKind.OBJECTIVE; objectiveId = clean(id); rewardId = "";
    }
    void selectReward(String id) {
        selectionKind = SelectionKind.REWARD; rewardId = clean(id); objectiveId = "";
    }
    void selectAction() {
        selectionKind = SelectionKind.ACTION; objectiveId = ""; rewardId = "";
    }
    /**
     * These update only the remembered id; the document itself is not changed.
     */
    void renameSelectedQuest(String id) { questId = clean(id); }
    void renameSelectedChapter(String id) { chapterId = clean(id); }
    void renameSelectedObjective(String id) { objectiveId = clean(id); }
    void renameSelectedReward(String id) { rewardId = clean(id); }

    /** Repairs the selection so it only points at entries present in the document. */
    void normalizeSelection() {
        // An unknown chapter falls back to the document's first chapter id, except under PACK,
        // where it is cleared.
        if (document.chapter(chapterId) == null) {
            chapterId = selectionKind == SelectionKind.PACK ? "" : document.chapters().stream()
                    .map(chapter -> QuestJson.string(chapter, "id", ""))
                    .findFirst().orElse("");
        }
        boolean questRequired = selectionKind == SelectionKind.QUEST
                || selectionKind == SelectionKind.OBJECTIVE
                || selectionKind == SelectionKind.REWARD
                || selectionKind == SelectionKind.ACTION;
        // Quest-level kinds need a quest and fall back to the first quest id; the other kinds drop
        // the quest id entirely.
        if (questRequired && document.quest(questId) == null) {
            questId = document.questIds().stream().findFirst().orElse("");
        } else if (!questRequired) {
            questId = "";
        }
        // The chapter that actually contains the quest overrides the selected chapter, which keeps
        // the path consistent.
        if (!questId.isBlank()) {
            String actualChapter = document.chapterIdForQuest(questId);
            if (!actualChapter.isBlank()) chapterId = actualChapter;
        }
        // Objectives and rewards are checked against the quest settled above, so one that is not
        // found under that quest is cleared.
        if (document.findObjective(questId, objectiveId) == null) objectiveId = "";
        boolean rewardValid = document.rewards(questId).stream()
                .anyMatch(reward -> rewardId.equals(QuestJson.string(reward, "id", "")));
        if (!rewardValid) rewardId = "";
        // At most one demotion happens per call: a REWARD whose quest is gone, with no quests
        // left, becomes PACK, while a REWARD whose reward id was cleared becomes QUEST.
        if (selectionKind == SelectionKind.CHAPTER && chapterId.isBlank()) {
            selectionKind = SelectionKind.PACK;
        } else if ((selectionKind == SelectionKind.QUEST
                || selectionKind == SelectionKind.OBJECTIVE
                || selectionKind == SelectionKind.REWARD
                || selectionKind == SelectionKind.ACTION) && questId.isBlank()) {
            selectionKind = SelectionKind.PACK;
        } else if (selectionKind == SelectionKind.OBJECTIVE && objectiveId.isBlank()) {
            selectionKind = SelectionKind.QUEST;
        } else if (selectionKind == SelectionKind.REWARD && rewardId.isBlank()) {
            selectionKind = SelectionKind.QUEST;
        }
    }

    private boolean restore(String snapshotJson) {
        if (snapshotJson == null || snapshotJson.isBlank()) return false;
        try {
            document = QuestEditorDocument.from(QuestPackSnapshot.parse(snapshotJson));
            // A restored state is always marked dirty, even if it matches the saved baseline.
            dirty = true;
            normalizeSelection();
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
