/*
 * Edits a server's quest packs: each init rebuilds the whole widget set from the session's
 * document and selection, so every button handler changes state and then calls rebuild. Button
 * changes go through edit, which records an undo step before the change and marks the pack changed
 * after it; text fields do the same per keystroke without rebuilding. Network replies arrive in
 * receiveResponse, which fills the pack list, score targets or import catalog, or replaces the
 * session's document, and then rebuilds. The session holds the document, selection, undo history
 * and dirty flag that all these paths share.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.QuestImportAdapter;
import net.lorvifen.gameeditor.api.QuestImportAdapterRegistry;
import net.lorvifen.gameeditor.api.QuestObjectiveType;
import net.lorvifen.gameeditor.api.QuestObjectiveTypeRegistry;
import net.lorvifen.gameeditor.api.QuestRewardType;
import net.lorvifen.gameeditor.api.QuestRewardTypeRegistry;
import net.lorvifen.gameeditor.api.client.QuestObjectiveEditorRegistry;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.quest.QuestEditorDocument;
import net.lorvifen.gameeditor.quest.QuestJson;
import net.lorvifen.gameeditor.quest.QuestNetwork;
import net.lorvifen.gameeditor.quest.QuestPackSnapshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;

/**
 * Quest-pack editor. The tree lists the server's quest packs and the open pack's chapters and
 * quests; the workspace edits the selected pack, chapter or quest with its objectives, rewards and After
 * Complete score actions. Packs are loaded, validated, saved and deleted through QuestNetwork, and
 * an import source's catalog and preview replace the open pack with an unsaved one. The source
 * mode picks the start: load_existing asks for a pack from the list, the others begin a new pack.
 */
final class QuestEditorScreen extends LorvifenEditorScreen {
    /**
     * Cycled by next(), so a quest whose stored policy is missing shows and starts from the first
     * entry.
     */
    private static final List<String> START_POLICIES = List.of("manual_accept", "dialogue", "journal_accept",
            "auto_when_available", "first_progress");
    /**
     * A missing completion mode reads as the first entry, automatic.
     */
    private static final List<String> COMPLETION_MODES = List.of("automatic", "turn_in");
    /**
     * Key inside a quest's "actions" object that holds the list the screen labels After Complete
     * actions.
     */
    private static final String AFTER_COMPLETE = "onTurnIn";
    /**
     * Values cycled by an item objective's mode button.
     */
    private static final List<String> ITEM_MODES = List.of("possession", "acquire", "delivery");
    /**
     * Comparison operators cycled by a faction score objective's Op button; a missing op reads as
     * ">=".
     */
    private static final List<String> SCORE_OPS = List.of(">=", ">", "<=", "<", "==", "!=");
    /**
     * Values cycled by an xp reward's mode button; the button always writes the "mode" key.
     */
    private static final List<String> XP_MODES = List.of("points", "levels");

    /**
     * Only passed back to the select screen when the editor closes.
     */
    private final int entityId;
    /**
     * A null document becomes an empty one; this screen never edits it and hands it back on close.
     */
    private final DialogueDocument editorDocument;
    /**
     * Trimmed and lower-cased, with null meaning create_new; only load_existing changes the
     * opening status text.
     */
    private final String sourceMode;
    /**
     * Owns the open document, the current selection, undo/redo history and the dirty flag.
     */
    private final QuestEditorSession session = new QuestEditorSession(null);
    /**
     * Pack summaries from the latest "list" reply, drawn as tree rows in reply order.
     */
    private final List<JsonObject> packs = new ArrayList<>();
    /**
     * Filled by the score_targets reply, customnpcs entries first and then dnpc ones.
     */
    private final List<ScoreTarget> scoreTargets = new ArrayList<>();
    /**
     * Catalog entries from the latest import_catalog reply.
     */
    private final List<JsonObject> importEntries = new ArrayList<>();
    /**
     * Ids toggled in the import panel; the set keeps click order and drops duplicates, and is sent
     * as-is with the preview request.
     */
    private final Set<String> importSelection = new LinkedHashSet<>();
    /**
     * Plain text drawn by render; cleared on each init because the labels belong to the widgets
     * being rebuilt.
     */
    private final List<Label> labels = new ArrayList<>();
    private QuestEditorLayout layout;
    /**
     * Source whose catalog was requested; the catalog reply may overwrite it with the adapter id
     * it reports.
     */
    private String importAdapter = "";
    /**
     * While true the workspace shows the import list in place of the selected pack, chapter or
     * quest.
     */
    private boolean importOpen;
    /**
     * Grows without limit; floorMod maps it onto the current adapter list, so 5 with 3 adapters
     * picks index 2.
     */
    private int importSourceIndex;
    /**
     * Picks the objective type offered by Add objective, mapped the same way with floorMod.
     */
    private int objectiveTypeIndex;
    /**
     * Index into the quest's After Complete array of the selected action, or -1 for none.
     */
    private int actionIndex = -1;
    /**
     * Index of the first tree row drawn; addTree clamps it to the row count.
     */
    private int treeScroll;
    private String status = "";
    private boolean statusError;
    /** Key of the action that waits for a second click before unsaved changes are dropped. */
    private String pendingDiscard = "";
    /**
     * Set by the first Delete click; the second click sends the delete, and any edit or confirmed
     * discard clears it.
     */
    private boolean deleteArmed;
    /**
     * init runs again on every rebuild and resize, so this keeps the list requests and opening
     * status to the first call.
     */
    private boolean initialized;

    QuestEditorScreen(int entityId, DialogueDocument document, String sourceMode) {
        super(LorvifenGameEditorText.literal(tr("title", "Quest Editor")));
        this.entityId = entityId;
        this.editorDocument = document == null ? DialogueDocument.empty() : document.copy();
        this.sourceMode = sourceMode == null ? "create_new" : sourceMode.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Builds toolbar and tree, then one workspace panel: import list, pack, chapter, or quest.
     */
    @Override
    protected void init() {
        // Labels are re-added by the builders below, so stale ones from the previous layout must
        // go first.
        labels.clear();
        if (!initialized) {
            initialized = true;
            QuestNetwork.requestPackList();
            QuestNetwork.requestScoreTargets();
            setStatus("load_existing".equals(sourceMode) ? tr("status.pick", "Pick a quest pack to open.")
                    : tr("status.new", "New quest pack."), false);
        }
        // Layout is recomputed each time so a resized window gets new panel rectangles.
        layout = QuestEditorLayout.of(width, height, 2);
        addToolbar();
        addTree();
        if (importOpen) {
            addImportWidgets();
            // The import panel replaces the selection panels entirely until it is closed or a
            // preview arrives.
            return;
        }
        switch (session.selectionKind()) {
            case PACK -> addPackWidgets();
            case CHAPTER -> addChapterWidgets();
            // Every other selection kind, such as a reward, objective or action, is shown inside
            // its quest's panel.
            default -> addQuestWidgets();
        }
    }

    /**
     * Buttons are placed left to right on two rows; the one-element array lets toolbar() advance x
     * across calls.
     */
    private void addToolbar() {
        QuestEditorLayout.Rect context = layout.context;
        int[] x = {context.x() + 6};
        int row1 = context.y() + 28;
        int row2 = row1 + 24;
        // Starting a new pack drops the open one, so it needs a second click when there are
        // unsaved changes.
        toolbar(x, row1, tr("new_pack", "New pack"), () -> confirmDiscard("new", () -> {
            session.replace(QuestEditorDocument.defaults(), false);
            importOpen = false;
            setStatus(tr("status.new", "New quest pack."), false);
        }));
        // Runs through edit, so adding a chapter is one undo step and selects the new chapter.
        toolbar(x, row1, tr("add_chapter", "Add chapter"), () -> edit("chapter.add",
                () -> session.selectChapter(doc().addChapter())));
        toolbar(x, row1, tr("add_quest", "Add quest"), this::addQuest);
        toolbar(x, row1, tr("validate", "Validate"), () -> {
            // Sends the current in-memory snapshot; the result comes back as a "validate" reply.
            QuestNetwork.validatePack(doc().snapshot().toJson());
            setStatus(tr("status.validating", "Validating..."), false);
        });
        toolbar(x, row1, tr("save", "Save"), this::save);
        // The label flips to Confirm delete after the first click because delete() rebuilds the
        // toolbar.
        toolbar(x, row1, deleteArmed ? tr("confirm_delete", "Confirm delete") : tr("delete", "Delete"), this::delete);
        toolbar(x, row1, tr("close", "Close"), this::onClose);
        // Second row starts again at the left edge.
        x[0] = context.x() + 6;
        Button undo = toolbar(x, row2, tr("undo", "Undo"), () -> history(session.undo()));
        // Undo and redo are disabled while the session has no step in that direction.
        undo.active = session.canUndo();
        Button redo = toolbar(x, row2, tr("redo", "Redo"), () -> history(session.redo()));
        redo.active = session.canRedo();
        toolbar(x, row2, tr("refresh", "Refresh list"), () -> {
            QuestNetwork.requestPackList();
            QuestNetwork.requestScoreTargets();
        });
        List<QuestImportAdapter> adapters = QuestImportAdapterRegistry.all();
        if (!adapters.isEmpty()) {
            // floorMod keeps the index inside the list even after many ">" clicks.
            QuestImportAdapter adapter = adapters.get(Math.floorMod(importSourceIndex, adapters.size()));
            toolbar(x, row2, tr("import", "Import") + ": " + adapter.label(), () -> {
                importAdapter = adapter.id();
                // The catalog reply opens the import panel; nothing changes here until it arrives.
                QuestNetwork.requestImportCatalog(adapter.id());
                setStatus(tr("status.import_catalog", "Reading import source..."), false);
            });
            // The ">" button appears only when there is more than one source to cycle through.
            if (adapters.size() > 1) toolbar(x, row2, ">", () -> {
                importSourceIndex++;
                rebuild();
            });
        }
    }

    /**
     * Collects every tree row first and then draws only the rows that fit from treeScroll down; a
     * row without an action is drawn as a header label.
     */
    private void addTree() {
        QuestEditorLayout.Rect tree = layout.tree;
        List<TreeRow> rows = new ArrayList<>();
        rows.add(new TreeRow(tr("packs", "Quest packs"), null));
        for (JsonObject pack : packs) {
            String id = QuestJson.string(pack, "id", "");
            // Marks the pack whose id matches the open document.
            String marker = id.equals(doc().packId()) ? "> " : "";
            rows.add(new TreeRow(marker + QuestJson.string(pack, "title", id) + " (" + QuestJson.integer(pack, "questCount", 0) + ")",
                    () -> confirmDiscard("open:" + id, () -> {
                        QuestNetwork.requestPack(id);
                        setStatus(tr("status.loading", "Loading") + " " + id, false);
                    })));
        }
        rows.add(new TreeRow(tr("open_pack", "Open pack") + ": " + doc().packId(), null));
        rows.add(new TreeRow(marker(session.selectionKind() == QuestEditorSession.SelectionKind.PACK)
                + QuestJson.plainText(doc().pack().get("title"), doc().packId()), () -> select(session::selectPack)));
        // Quests already shown under a chapter are remembered so the remaining ones can be listed
        // after all chapters with an empty chapter id.
        Set<String> listed = new LinkedHashSet<>();
        for (JsonObject chapter : doc().chapters()) {
            String chapterId = QuestJson.string(chapter, "id", "");
            boolean chapterSelected = session.selectionKind() == QuestEditorSession.SelectionKind.CHAPTER
                    && chapterId.equals(session.chapterId());
            rows.add(new TreeRow(marker(chapterSelected) + "[" + QuestJson.plainText(chapter.get("title"), chapterId) + "]",
                    () -> select(() -> session.selectChapter(QuestJson.string(chapter, "id", "")))));
            for (String questId : doc().questIdsForChapter(chapterId)) {
                listed.add(questId);
                rows.add(questRow(chapterId, questId));
            }
        }
        for (String questId : doc().questIds()) {
            if (!listed.contains(questId)) rows.add(questRow("", questId));
        }
        // Clamps scroll to the last row; for example 12 rows with treeScroll 20 becomes 11.
        treeScroll = Math.max(0, Math.min(treeScroll, rows.size() - 1));
        int y = tree.y() + 4;
        // Rows are 22 pixels apart and a row is drawn only if its 20-pixel button still ends
        // inside the tree panel.
        for (int i = treeScroll; i < rows.size() && y + 20 <= tree.bottom(); i++, y += 22) {
            TreeRow row = rows.get(i);
            if (row.action() == null) labels.add(new Label(tree.x() + 6, y + 6, row.text(), 0xFF8DB7FF));
            else button(tree.x() + 4, y, tree.width() - 8, row.text(), row.action());
        }
    }

    /**
     * A quest row stays highlighted while one of its rewards, objectives or actions is selected,
     * since only pack and chapter selections rule it out.
     */
    private TreeRow questRow(String chapterId, String questId) {
        JsonObject quest = doc().quest(questId);
        boolean selected = session.selectionKind() != QuestEditorSession.SelectionKind.PACK
                && session.selectionKind() != QuestEditorSession.SelectionKind.CHAPTER && questId.equals(session.questId());
        // The quest object is read at click time, so a quest renamed since this row was built still opens.
        return new TreeRow("  " + marker(selected) + QuestJson.plainText(quest.get("title"), questId),
                () -> select(() -> session.selectQuest(chapterId, QuestJson.string(quest, "id", questId))));
    }

    /**
     * Title and description are written straight into the pack JSON; the id goes through
     * renamePack on the document.
     */
    private void addPackWidgets() {
        QuestEditorLayout.Rect area = layout.workspace;
        int x = area.x() + 8;
        int w = Math.min(320, area.width() - 16);
        JsonObject pack = doc().pack();
        field(x, area.y() + 20, w, tr("pack_id", "Pack id"), doc().packId(), value -> doc().renamePack(value));
        field(x, area.y() + 56, w, tr("pack_title", "Pack title"), QuestJson.plainText(pack.get("title"), ""),
                value -> pack.addProperty("title", value));
        field(x, area.y() + 92, w, tr("description", "Description"), QuestJson.plainText(pack.get("description"), ""),
                value -> pack.addProperty("description", value));
        // A blank revision means the pack has not been saved to the server yet.
        String revision = doc().revision().isBlank() ? tr("unsaved", "not saved yet") : doc().revision();
        labels.add(new Label(x, area.y() + 120, tr("revision", "Revision") + ": " + revision, 0xFFCCCCCC));
        labels.add(new Label(x, area.y() + 132, tr("quests", "Quests") + ": " + doc().questIds().size(), 0xFFCCCCCC));
    }

    private void addChapterWidgets() {
        QuestEditorLayout.Rect area = layout.workspace;
        int x = area.x() + 8;
        int w = Math.min(320, area.width() - 16);
        JsonObject chapter = doc().chapter(session.chapterId());
        // A stale chapter id leaves the workspace empty rather than failing.
        if (chapter == null) return;
        field(x, area.y() + 20, w, tr("chapter_id", "Chapter id"), session.chapterId(), value -> {
            // The session follows the rename only when the document accepts it, and it stores the
            // local-id form of the typed value.
            if (doc().renameChapter(session.chapterId(), value)) session.renameSelectedChapter(QuestJson.localId(value));
        });
        field(x, area.y() + 56, w, tr("chapter_title", "Chapter title"), QuestJson.plainText(chapter.get("title"), ""),
                value -> chapter.addProperty("title", value));
        button(x, area.y() + 84, 120, tr("add_quest", "Add quest"), this::addQuest);
        // After removing the chapter the selection moves to the pack, since the chapter no longer
        // exists.
        button(x + 126, area.y() + 84, 120, tr("remove_chapter", "Remove chapter"), () -> edit("chapter.remove", () -> {
            doc().removeChapter(session.chapterId());
            session.selectPack();
        }));
    }

    /**
     * The quest's own fields and rewards fill the primary column; objectives and After Complete
     * actions fill the secondary one.
     */
    private void addQuestWidgets() {
        String questId = session.questId();
        JsonObject quest = doc().quest(questId);
        // A quest id that no longer resolves leaves the workspace empty.
        if (quest == null) return;
        QuestEditorLayout.Split split = layout.infoColumns();
        QuestEditorLayout.Rect info = split.primary();
        int x = info.x() + 2;
        int w = info.width() - 4;
        field(x, info.y() + 14, w, tr("quest_id", "Quest id"), questId, value -> {
            if (doc().renameQuest(session.questId(), value)) session.renameSelectedQuest(QuestJson.localId(value));
        });
        field(x, info.y() + 50, w, tr("quest_title", "Title"), QuestJson.plainText(quest.get("title"), ""),
                value -> quest.addProperty("title", value));
        field(x, info.y() + 86, w, tr("description", "Description"), QuestJson.plainText(quest.get("description"), ""),
                value -> quest.addProperty("description", value));
        String start = QuestJson.string(quest, "startPolicy", START_POLICIES.get(0));
        // The click computes the next policy from the value read when the button was built; edit
        // rebuilds, so the label and next click see the new value.
        button(x, info.y() + 112, w, tr("start_policy", "Start") + ": " + start,
                () -> edit("quest.startPolicy", () -> quest.addProperty("startPolicy", next(START_POLICIES, start))));
        String completion = QuestJson.string(quest, "completionMode", COMPLETION_MODES.get(0));
        button(x, info.y() + 136, w, tr("completion_mode", "Completion") + ": " + completion,
                () -> edit("quest.completionMode", () -> quest.addProperty("completionMode", next(COMPLETION_MODES, completion))));
        button(x, info.y() + 166, w, tr("remove_quest", "Remove quest"), () -> edit("quest.remove", () -> {
            // The chapter id is read before removal; a blank one means the quest had no chapter,
            // so the pack is selected instead.
            String chapterId = session.chapterId();
            doc().removeQuest(session.questId());
            if (chapterId.isBlank()) session.selectPack(); else session.selectChapter(chapterId);
        }));
        addRewardWidgets(x, info.y() + 196, w, questId);
        addObjectiveWidgets(split.secondary(), quest);
    }

    /** The quest's rewards; the selected one shows its id, amount, type and the field its type pays from. */
    private void addRewardWidgets(int x, int y, int w, String questId) {
        labels.add(new Label(x, y, tr("rewards", "Rewards"), 0xFF8DB7FF));
        y += 12;
        // Found while listing, so the detail widgets below only appear for a reward that is both
        // selected and present.
        JsonObject selectedReward = null;
        for (JsonObject reward : doc().rewards(questId)) {
            String id = QuestJson.string(reward, "id", "");
            boolean selected = session.selectionKind() == QuestEditorSession.SelectionKind.REWARD && id.equals(session.rewardId());
            if (selected) selectedReward = reward;
            // A reward without an amount shows 1.
            button(x, y, w, marker(selected) + id + " - " + rewardTypeName(reward) + " " + QuestJson.longValue(reward, "amount", 1L),
                    () -> select(() -> session.selectReward(QuestJson.string(reward, "id", ""))));
            y += 22;
        }
        button(x, y, w / 2 - 2, tr("add_reward", "Add reward"), () -> edit("reward.add", () -> {
            JsonObject added = doc().addReward(session.questId());
            // The new reward is selected only if the document actually added one.
            if (added != null) session.selectReward(QuestJson.string(added, "id", ""));
        }));
        // Without a selected reward only the list and Add reward are shown.
        if (selectedReward == null) return;
        // Copied into an effectively final local so the lambdas below can capture it.
        JsonObject reward = selectedReward;
        button(x + w / 2 + 2, y, w / 2 - 2, tr("remove_reward", "Remove reward"),
                () -> edit("reward.remove", () -> doc().removeReward(session.questId(), reward)));
        y += 24;
        field(x, y + 10, w / 2 - 2, tr("reward_id", "Reward id"), session.rewardId(), value -> {
            if (doc().renameReward(session.questId(), reward, value)) session.renameSelectedReward(QuestJson.localId(value));
        });
        field(x + w / 2 + 2, y + 10, w / 2 - 2, tr("amount", "Amount"), Long.toString(QuestJson.longValue(reward, "amount", 1L)), value -> {
            try {
                // Text is trimmed before parsing, so " 25 " stores 25.
                reward.addProperty("amount", Long.parseLong(value.trim()));
            } catch (NumberFormatException ignored) {
                // Keeps the last valid amount while the text is not a number.
            }
        });
        y += 36;
        // Cycles through the registered reward types; a type missing from the registry leaves
        // index at -1, so the click picks the first.
        button(x, y + 9, w / 2 - 2, tr("type", "Type") + ": " + rewardTypeName(reward), () -> edit("reward.type", () -> {
            List<QuestRewardType> types = QuestRewardTypeRegistry.all();
            String type = QuestJson.typeId(QuestJson.string(reward, "type", ""));
            int index = -1;
            // With 3 types and the current one at index 2, (2 + 1) % 3 picks index 0 again.
            for (int i = 0; i < types.size(); i++) if (types.get(i).id().equals(type)) index = i;
            // An empty registry leaves the type unchanged.
            if (!types.isEmpty()) reward.addProperty("type", types.get((index + 1) % types.size()).id());
        }));
        int half = x + w / 2 + 2;
        // The second field depends on the reward type; the stored type is passed through typeId
        // before matching.
        switch (QuestJson.typeId(QuestJson.string(reward, "type", ""))) {
            case "lorvifen_rpg_maker:item" -> field(half, y + 10, w / 2 - 2, tr("item_id", "Item id"), QuestJson.string(reward, "item", ""),
                    value -> reward.addProperty("item", value.trim()));
            case "lorvifen_rpg_maker:currency" -> field(half, y + 10, w / 2 - 2, tr("currency_id", "Currency id"),
                    QuestJson.string(reward, "currency", ""), value -> reward.addProperty("currency", value.trim()));
            // Commands keep their spaces, unlike item and currency ids, which are trimmed.
            case "lorvifen_rpg_maker:command" -> field(half, y + 10, w / 2 - 2, tr("command", "Command"),
                    QuestJson.string(reward, "command", ""), value -> reward.addProperty("command", value));
            case "lorvifen_rpg_maker:xp" -> {
                // Reads "mode" first, then "xpMode", then "points".
                String mode = QuestJson.string(reward, "mode", QuestJson.string(reward, "xpMode", "points"));
                button(half, y + 9, w / 2 - 2, tr("xp_mode", "Mode") + ": " + mode,
                        () -> edit("reward.mode", () -> reward.addProperty("mode", next(XP_MODES, mode))));
            }
            default -> {
            }
        }
    }

    /**
     * Lists the quest's objectives, offers the type picker and Add objective, shows the selected
     * objective's fields, and ends with the After Complete actions below them.
     */
    private void addObjectiveWidgets(QuestEditorLayout.Rect area, JsonObject quest) {
        String questId = session.questId();
        int x = area.x() + 2;
        int w = area.width() - 4;
        int y = area.y() + 2;
        labels.add(new Label(x, y, tr("objectives", "Objectives"), 0xFF8DB7FF));
        y += 12;
        for (JsonObject objective : doc().objectives(questId)) {
            String id = QuestJson.string(objective, "id", "");
            boolean selected = session.selectionKind() == QuestEditorSession.SelectionKind.OBJECTIVE
                    && id.equals(session.objectiveId());
            button(x, y, w, marker(selected) + QuestJson.plainText(objective.get("title"), id) + " - " + summary(objective),
                    () -> select(() -> session.selectObjective(QuestJson.string(objective, "id", ""))));
            y += 22;
        }
        List<QuestObjectiveType> types = QuestObjectiveTypeRegistry.all();
        if (!types.isEmpty()) {
            QuestObjectiveType type = types.get(Math.floorMod(objectiveTypeIndex, types.size()));
            button(x, y, w / 2 - 2, tr("type", "Type") + ": " + LorvifenGameEditorText.translateIfKey(type.name()), () -> {
                // Cycling the picker changes only screen state, so it records no undo step.
                objectiveTypeIndex++;
                rebuild();
            });
            button(x + w / 2 + 2, y, w / 2 - 2, tr("add_objective", "Add objective"), () -> edit("objective.add", () -> {
                JsonObject added = doc().addObjective(session.questId(), null, type.id());
                // The new objective is selected only if the document returned one.
                if (added != null) session.selectObjective(QuestJson.string(added, "id", ""));
            }));
            y += 24;
        }
        JsonObject objective = doc().findObjective(questId, session.objectiveId());
        // Details appear only while an objective is the selected kind and it still exists in this
        // quest.
        if (session.selectionKind() == QuestEditorSession.SelectionKind.OBJECTIVE && objective != null) {
            field(x, y + 10, w, tr("objective_id", "Objective id"), session.objectiveId(), value -> {
                // As with other renames, the session updates only when the document accepts the
                // new id.
                if (doc().renameObjective(session.questId(), objective, value)) session.renameSelectedObjective(QuestJson.localId(value));
            });
            field(x, y + 46, w / 2 - 2, tr("objective_title", "Objective title"), QuestJson.plainText(objective.get("title"), ""),
                    value -> objective.addProperty("title", value));
            // A missing Required reads as 1.
            field(x + w / 2 + 2, y + 46, w / 2 - 2, tr("required", "Required"), Integer.toString(QuestJson.integer(objective, "required", 1)), value -> {
                try {
                    objective.addProperty("required", Integer.parseInt(value.trim()));
                } catch (NumberFormatException ignored) {
                    // Keeps the last valid amount while the text is not a number.
                }
            });
            // Skips past the id row and the title/required row.
            y += 70;
            y = addObjectiveTypeFields(x, y, w, objective);
            // A registered editor for this type adds a button that opens it in place of the
            // built-in fields.
            QuestObjectiveEditorRegistry.Editor editor = objectiveEditor(objective);
            if (editor != null) {
                button(x, y, w / 2 - 2, LorvifenGameEditorText.translateIfKey(editor.labelKey()), () -> {
                    // The undo step is recorded before the editor opens; the editor gets
                    // session::changed to report its own changes.
                    session.beforeMutation("objective.editor");
                    editor.open(this, objective, session::changed);
                });
            }
            button(x + w / 2 + 2, y, w / 2 - 2, tr("remove_objective", "Remove objective"),
                    () -> edit("objective.remove", () -> doc().removeObjective(session.questId(), objective)));
            y += 24;
        }
        addActionWidgets(x, y + 4, w, quest);
    }

    /** The fields the runtime reads for a built-in objective type; the count is its Required. */
    private int addObjectiveTypeFields(int x, int y, int w, JsonObject objective) {
        int half = x + w / 2 + 2;
        // Only these built-in types get extra fields; the stored type is passed through typeId
        // before matching.
        switch (QuestJson.typeId(QuestJson.string(objective, "type", ""))) {
            case "lorvifen_rpg_maker:item" -> {
                field(x, y + 10, w / 2 - 2, tr("item_id", "Item id"), QuestJson.string(objective, "item", ""),
                        value -> objective.addProperty("item", value.trim()));
                // Reads "itemMode" first, then "mode", then possession; the button writes
                // "itemMode" only.
                String mode = QuestJson.string(objective, "itemMode", QuestJson.string(objective, "mode", "possession"));
                button(half, y + 9, w / 2 - 2, tr("item_mode", "Mode") + ": " + mode,
                        () -> edit("objective.itemMode", () -> objective.addProperty("itemMode", next(ITEM_MODES, mode))));
            }
            case "lorvifen_rpg_maker:kill" -> field(x, y + 10, w, tr("entity_id", "Entity id"), QuestJson.string(objective, "entity", ""),
                    value -> objective.addProperty("entity", value.trim()));
            case "lorvifen_rpg_maker:dialogue_signal" -> field(x, y + 10, w, tr("signal", "Signal"), QuestJson.string(objective, "signal", ""),
                    value -> objective.addProperty("signal", value.trim()));
            case "lorvifen_rpg_maker:faction_score" -> {
                field(x, y + 10, w / 2 - 2, tr("faction", "Faction"), QuestJson.string(objective, "faction", ""),
                        value -> objective.addProperty("faction", value.trim()));
                String op = QuestJson.string(objective, "op", ">=");
                button(half, y + 9, w / 2 - 2, tr("score_op", "Op") + ": " + op,
                        () -> edit("objective.op", () -> objective.addProperty("op", next(SCORE_OPS, op))));
            }
            case "lorvifen_rpg_maker:location" -> {
                JsonObject target = QuestJson.object(objective, "target");
                // Position and radius share the right half, each about a quarter of the width.
                int quarter = w / 4 - 2;
                field(x, y + 10, w / 2 - 2, tr("dimension", "Dimension"), QuestJson.string(target, "dimension", ""), value -> {
                    target.addProperty("dimension", value.trim());
                    // The target is added back after each change so the edit lands in the
                    // objective whether or not the object was already attached to it.
                    objective.add("target", target);
                });
                field(half, y + 10, quarter, tr("position", "Position x y z"), position(target), value -> {
                    // Splits on spaces and commas, so "10, 64 -3" becomes 10, 64 and -3.
                    String[] parts = value.trim().split("[\\s,]+");
                    try {
                        JsonArray position = new JsonArray();
                        for (String part : parts) position.add(Double.parseDouble(part));
                        // Anything but exactly three numbers, such as "10 64", leaves the stored
                        // position untouched.
                        if (position.size() != 3) return;
                        target.add("position", position);
                        objective.add("target", target);
                    } catch (NumberFormatException ignored) {
                        // Keeps the last valid position while the text is not three numbers.
                    }
                });
                field(half + quarter + 4, y + 10, quarter, tr("radius", "Radius"), QuestJson.string(target, "radius", ""), value -> {
                    try {
                        target.addProperty("radius", Double.parseDouble(value.trim()));
                        objective.add("target", target);
                    } catch (NumberFormatException ignored) {
                        // Keeps the last valid radius while the text is not a number.
                    }
                });
            }
            // Other types add no rows, so y is returned unchanged.
            default -> {
                return y;
            }
        }
        // One row of type fields takes 36 pixels.
        return y + 36;
    }

    /** The After Complete actions, with faction score actions aimed at the server's score targets. */
    private void addActionWidgets(int x, int y, int w, JsonObject quest) {
        labels.add(new Label(x, y, tr("after_complete", "After Complete actions"), 0xFF8DB7FF));
        y += 12;
        JsonArray actions = afterComplete(quest);
        // Drops a stale index, for example after undo shortened the list or another kind was
        // selected.
        if (actionIndex >= actions.size() || session.selectionKind() != QuestEditorSession.SelectionKind.ACTION) actionIndex = -1;
        for (int i = 0; i < actions.size(); i++) {
            // Non-object entries are skipped but i still counts them, so actionIndex always
            // matches the array position.
            if (!actions.get(i).isJsonObject()) continue;
            JsonObject action = actions.get(i).getAsJsonObject();
            int index = i;
            // Shows the relation group when set, otherwise the faction.
            String target = QuestJson.string(action, "relationGroup", QuestJson.string(action, "faction", ""));
            button(x, y, w, marker(index == actionIndex) + QuestJson.string(action, "type", "?") + (target.isBlank() ? "" : " " + target), () -> select(() -> {
                session.selectAction();
                actionIndex = index;
            }));
            y += 22;
        }
        // A new action adds 1 to a score and is aimed at the first score target when the server
        // listed any.
        button(x, y, w / 2 - 2, tr("add_score_action", "Add score action"), () -> edit("action.add", () -> {
            JsonObject action = new JsonObject();
            action.addProperty("type", "faction_score");
            action.addProperty("factionOp", "add");
            action.addProperty("amount", 1);
            if (!scoreTargets.isEmpty()) scoreTargets.get(0).applyTo(action);
            // Reads the array again inside the edit so the change applies to the quest as it is at
            // click time.
            JsonArray values = afterComplete(quest);
            values.add(action);
            attachAfterComplete(quest, values);
            session.selectAction();
            // The appended action becomes the selection.
            actionIndex = values.size() - 1;
        }));
        if (actionIndex < 0) return;
        JsonObject action = actions.get(actionIndex).getAsJsonObject();
        button(x + w / 2 + 2, y, w / 2 - 2, tr("remove_action", "Remove action"), () -> edit("action.remove", () -> {
            JsonArray values = afterComplete(quest);
            // Uses the field at click time, which is the index this panel was built for.
            values.remove(actionIndex);
            attachAfterComplete(quest, values);
            actionIndex = -1;
        }));
        // Only faction score actions get the target, faction and amount controls.
        if (!"faction_score".equals(QuestJson.string(action, "type", ""))) return;
        y += 24;
        // The label shows the score source, customnpcs when unset, and the stored faction.
        button(x, y, w, tr("score_target", "Score target") + ": " + QuestJson.string(action, "scoreSource", "customnpcs") + " "
                + QuestJson.string(action, "faction", ""), () -> {
            if (scoreTargets.isEmpty()) {
                // Without server targets the click only reports an error and records no undo step;
                // the faction can still be typed below.
                setStatus(tr("status.no_score_targets", "The server lists no score targets; type a faction."), true);
                return;
            }
            edit("action.target", () -> nextScoreTarget(action).applyTo(action));
        });
        field(x, y + 34, w / 2 - 2, tr("faction", "Faction"), QuestJson.string(action, "faction", ""),
                value -> action.addProperty("faction", value));
        // A missing amount reads as 0 here, unlike rewards, which read as 1.
        field(x + w / 2 + 2, y + 34, w / 2 - 2, tr("amount", "Amount"), Long.toString(QuestJson.longValue(action, "amount", 0L)), value -> {
            try {
                action.addProperty("amount", Long.parseLong(value.trim()));
            } catch (NumberFormatException ignored) {
                // Keeps the last valid amount while the text is not a number.
            }
        });
    }

    /**
     * Toggleable catalog entries with Preview and Cancel buttons pinned to the bottom of the
     * workspace.
     */
    private void addImportWidgets() {
        QuestEditorLayout.Rect area = layout.workspace;
        int x = area.x() + 8;
        int w = Math.min(420, area.width() - 16);
        int y = area.y() + 8;
        labels.add(new Label(x, y, tr("import_entries", "Import entries (none picked imports all)"), 0xFF8DB7FF));
        y += 14;
        for (JsonObject entry : importEntries) {
            String id = QuestJson.string(entry, "id", "");
            // Stops listing when the next row would reach the bottom buttons; entries past that
            // are not shown.
            if (y + 20 > area.bottom() - 26) break;
            String box = importSelection.contains(id) ? "[x] " : "[ ] ";
            button(x, y, w, box + QuestJson.string(entry, "title", id) + " (" + QuestJson.string(entry, "category", "") + ")", () -> {
                // remove returns false when the id was absent, so one click toggles it in or out.
                if (!importSelection.remove(id)) importSelection.add(id);
                rebuild();
            });
            y += 22;
        }
        button(x, area.bottom() - 24, 140, tr("import_preview", "Preview import"), () -> {
            // The preview reply replaces the open pack with the imported one.
            QuestNetwork.requestImportPreview(importAdapter, importSelection);
            setStatus(tr("status.import_preview", "Building import preview..."), false);
        });
        button(x + 146, area.bottom() - 24, 100, tr("cancel", "Cancel"), () -> {
            // Cancel only closes the panel; the open pack is left as it was.
            importOpen = false;
            rebuild();
        });
    }

    /**
     * Handles a server reply for one operation, updates state, and rebuilds the widgets.
     */
    void receiveResponse(String operation, boolean ok, String error, String message, String payload) {
        String op = operation == null ? "" : operation;
        // Failed validate and save replies fall through to their own case so the failing path can
        // be shown; other failures show the message, or the error code when the message is blank.
        if (!ok && !"validate".equals(op) && !"save".equals(op)) {
            setStatus(op + " " + tr("status.failed", "failed") + ": " + (message == null || message.isBlank() ? error : message), true);
            rebuild();
            return;
        }
        // A malformed payload throws while parsing and is reported in the status line instead of
        // closing the screen.
        try {
            switch (op) {
                case "list" -> {
                    packs.clear();
                    for (JsonElement element : QuestJson.array(object(payload), "packs")) {
                        if (element.isJsonObject()) packs.add(element.getAsJsonObject());
                    }
                }
                case "load" -> {
                    // A loaded pack replaces the document and clears import mode and the action
                    // selection.
                    session.replace(QuestEditorDocument.from(QuestPackSnapshot.parse(payload)), false);
                    importOpen = false;
                    actionIndex = -1;
                    setStatus(tr("status.loaded", "Loaded") + " " + doc().packId(), false);
                }
                case "validate", "save" -> {
                    if (!ok) {
                        // The failure's path, when present, is put in front of its message.
                        QuestEditorSaveFeedback.Failure failure = QuestEditorSaveFeedback.failure(message, payload);
                        setStatus(failure.path().isBlank() ? failure.message() : failure.path() + ": " + failure.message(), true);
                    } else if ("save".equals(op)) {
                        // The saved snapshot from the reply is given to the session, and the pack
                        // list is refreshed to pick up the change.
                        session.acceptSaved(QuestPackSnapshot.parse(payload));
                        setStatus(tr("status.saved", "Saved") + " " + doc().packId(), false);
                        QuestNetwork.requestPackList();
                    } else {
                        setStatus(message == null || message.isBlank() ? tr("status.valid", "Quest pack is valid.") : message, false);
                    }
                }
                case "delete" -> {
                    // Status is set before replace so it names the deleted pack rather than the
                    // new default one.
                    setStatus(tr("status.deleted", "Deleted") + " " + doc().packId(), false);
                    session.replace(QuestEditorDocument.defaults(), false);
                    QuestNetwork.requestPackList();
                }
                case "score_targets" -> {
                    JsonObject root = object(payload);
                    scoreTargets.clear();
                    // customnpcs targets come first, so a new score action defaults to the first
                    // customnpcs target when there is one.
                    for (String source : List.of("customnpcs", "dnpc")) {
                        for (JsonElement element : QuestJson.array(root, source)) {
                            if (!element.isJsonObject()) continue;
                            JsonObject target = element.getAsJsonObject();
                            String id = QuestJson.string(target, "id", "");
                            // Entries without an id are skipped; the name falls back to the id.
                            if (!id.isBlank()) scoreTargets.add(new ScoreTarget(source, id, QuestJson.string(target, "name", id)));
                        }
                    }
                }
                case "import_catalog" -> {
                    JsonObject root = object(payload);
                    importAdapter = QuestJson.string(root, "adapter", importAdapter);
                    importEntries.clear();
                    // A new catalog clears any earlier picks.
                    importSelection.clear();
                    for (JsonElement element : QuestJson.array(root, "entries")) {
                        if (element.isJsonObject()) importEntries.add(element.getAsJsonObject());
                    }
                    importOpen = true;
                    setStatus(QuestJson.string(root, "label", importAdapter) + ": " + importEntries.size() + " "
                            + tr("status.entries", "entries"), false);
                }
                case "import_preview" -> {
                    JsonObject root = object(payload);
                    QuestPackSnapshot snapshot = QuestPackSnapshot.parse(QuestJson.object(root, "snapshot").toString());
                    // The imported pack is new to the editor: it stays unsaved until the user saves it.
                    session.replace(QuestEditorDocument.from(snapshot), true);
                    importOpen = false;
                    setStatus(tr("status.imported", "Imported quests") + ": " + doc().questIds().size() + ", "
                            + tr("status.issues", "issues") + ": " + QuestJson.array(root, "report").size(), false);
                }
                default -> {
                    // Unknown operations change nothing and skip the rebuild.
                    return;
                }
            }
        } catch (RuntimeException exception) {
            // The screen still rebuilds after an unreadable reply so the status line shows it.
            setStatus(op + ": " + tr("status.bad_response", "unreadable reply") + " (" + exception.getMessage() + ")", true);
        }
        rebuild();
    }

    /**
     * With the pack selected, or with no chapter in the selection, the quest is added without a
     * chapter; otherwise it goes into the selected chapter.
     */
    private void addQuest() {
        edit("quest.add", () -> {
            String chapterId = session.selectionKind() == QuestEditorSession.SelectionKind.PACK ? "" : session.chapterId();
            String id = chapterId.isBlank() ? doc().addQuest() : doc().addQuest(chapterId);
            // The chapter is asked from the document so the selection matches where the quest was
            // actually placed.
            session.selectQuest(doc().chapterIdForQuest(id), id);
        });
    }

    /**
     * Sends the document's revision together with the current snapshot; the "save" reply finishes
     * the job.
     */
    private void save() {
        QuestNetwork.savePack(doc().revision(), doc().snapshot().toJson());
        setStatus(tr("status.saving", "Saving") + " " + doc().packId(), false);
    }

    private void delete() {
        // A pack with no revision has never been saved, so there is nothing on the server to
        // delete.
        if (doc().revision().isBlank()) {
            setStatus(tr("status.not_on_server", "This pack is not saved on the server."), true);
            return;
        }
        if (!deleteArmed) {
            deleteArmed = true;
            rebuild();
            return;
        }
        // Disarmed before sending so a third click starts the two-step confirmation over.
        deleteArmed = false;
        QuestNetwork.deletePack(doc().packId(), doc().revision());
        setStatus(tr("status.deleting", "Deleting") + " " + doc().packId(), false);
        rebuild();
    }

    /** Records an undo step, applies the change and marks the pack as changed. */
    private void edit(String group, Runnable mutation) {
        session.beforeMutation(group);
        mutation.run();
        session.changed();
        // Any edit cancels a pending delete or discard confirmation.
        deleteArmed = false;
        pendingDiscard = "";
        rebuild();
    }

    /**
     * Runs a selection change, lets the session correct it, then rebuilds.
     */
    private void select(Runnable selection) {
        selection.run();
        session.normalizeSelection();
        rebuild();
    }

    private void history(boolean moved) {
        if (!moved) return;
        // Undo or redo may change the action list, so the action index is dropped instead of
        // pointing at another entry.
        actionIndex = -1;
        rebuild();
    }

    /** Runs the action at once on a clean pack; with unsaved changes only when clicked twice. */
    private void confirmDiscard(String key, Runnable action) {
        // The first click on a dirty pack stores the key; a second click with the same key runs
        // the action, while a different key only moves the warning to it.
        if (session.dirty() && !key.equals(pendingDiscard)) {
            pendingDiscard = key;
            setStatus(tr("status.unsaved", "Unsaved changes: click again to discard them."), true);
            return;
        }
        pendingDiscard = "";
        // Confirming any discard also cancels an armed delete.
        deleteArmed = false;
        action.run();
        rebuild();
    }

    /**
     * Field edits are written straight into the document, one coalesced undo step per field,
     * without rebuilding the widgets so the text box keeps its focus.
     */
    private EditBox field(int x, int y, int width, String label, String value, Consumer<String> onChange) {
        // The label sits 10 pixels above its box.
        labels.add(new Label(x, y - 10, label, 0xFFCCCCCC));
        EditBox box = new EditBox(font, x, y, width, 18, LorvifenGameEditorText.literal(label));
        box.setMaxLength(1024);
        // The value is set before the responder is attached, so filling the box does not count as
        // an edit.
        box.setValue(value);
        box.setResponder(text -> {
            // The group is keyed by the field's label, so typing in one field builds up one undo
            // step.
            session.beforeMutation("field:" + label);
            onChange.accept(text);
            session.changed();
        });
        return addRenderableWidget(box);
    }

    /**
     * Every button is 20 pixels high and runs its action on click.
     */
    private Button button(int x, int y, int width, String text, Runnable action) {
        return addRenderableWidget(Button.builder(LorvifenGameEditorText.literal(text), b -> action.run())
                .bounds(x, y, width, 20).build());
    }

    private Button toolbar(int[] x, int y, String text, Runnable action) {
        // Width fits the text plus padding; the next button starts 4 pixels further right.
        int width = font.width(text) + 14;
        Button button = button(x[0], y, width, text, action);
        x[0] += width + 4;
        return button;
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (QuestEditorLayout.Rect rect : List.of(layout.tree, layout.context, layout.workspace, layout.status)) {
            graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), 0xE0111820);
        }
        QuestEditorLayout.Rect context = layout.context;
        // A trailing * marks unsaved changes.
        graphics.text(font, title.getString() + " - " + doc().packId() + (session.dirty() ? " *" : ""),
                context.x() + 6, context.y() + 8, 0xFF8DB7FF, false);
        for (Label label : labels) graphics.text(font, label.text(), label.x(), label.y(), label.color(), false);
        graphics.text(font, status, layout.status.x() + 4, layout.status.y() + 5, statusError ? 0xFFFF7070 : 0xFFA7FF70, false);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only scrolling over the tree is handled here; each notch moves one row, and up scrolls
        // toward the top.
        if (layout != null && layout.tree.contains(mouseX, mouseY)) {
            treeScroll = Math.max(0, treeScroll - (int) Math.signum(scrollY));
            rebuild();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // GLFW letter key codes equal the upper-case ASCII letters, so 'Z' is the Z key.
        if (hasControlDown() && keyCode == 'Z') {
            history(session.undo());
            return true;
        }
        if (hasControlDown() && keyCode == 'Y') {
            history(session.redo());
            return true;
        }
        // Ctrl+S saves at once, with no confirmation step.
        if (hasControlDown() && keyCode == 'S') {
            save();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Leaving goes through the discard check and then reopens the editor select screen for the
        // same entity and document.
        confirmDiscard("close", () -> EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, editorDocument)));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Replies can arrive before the first init, while font is still null, and then no rebuild is
     * done.
     */
    private void rebuild() {
        if (font != null) rebuildWidgets();
    }

    private QuestEditorDocument doc() {
        return session.document();
    }

    private void setStatus(String text, boolean error) {
        status = text == null ? "" : text;
        statusError = error;
    }

    /**
     * Reads actions.onTurnIn from the quest.
     */
    private static JsonArray afterComplete(JsonObject quest) {
        return QuestJson.array(QuestJson.object(quest, "actions"), AFTER_COMPLETE);
    }

    /** Both levels are put back, so a quest that had no action list ends up holding it. */
    private static void attachAfterComplete(JsonObject quest, JsonArray values) {
        JsonObject actions = QuestJson.object(quest, "actions");
        actions.add(AFTER_COMPLETE, values);
        quest.add("actions", actions);
    }

    /**
     * Picks the target after the action's current one; dnpc actions are matched by relation group,
     * others by faction.
     */
    private ScoreTarget nextScoreTarget(JsonObject action) {
        String source = QuestJson.string(action, "scoreSource", "customnpcs");
        String current = "dnpc".equals(source) ? QuestJson.string(action, "relationGroup", "") : QuestJson.string(action, "faction", "");
        int index = -1;
        for (int i = 0; i < scoreTargets.size(); i++) {
            // A target missing from the list leaves index at -1, so the first target is picked;
            // the caller checks that the list is not empty.
            if (scoreTargets.get(i).source().equals(source) && scoreTargets.get(i).id().equals(current)) index = i;
        }
        return scoreTargets.get((index + 1) % scoreTargets.size());
    }

    /** Objective editors are looked up by the stored type, then by its id without namespace. */
    private static QuestObjectiveEditorRegistry.Editor objectiveEditor(JsonObject objective) {
        String type = QuestJson.string(objective, "type", "");
        QuestObjectiveEditorRegistry.Editor editor = QuestObjectiveEditorRegistry.find(type);
        // For example "lorvifen_rpg_maker:kill" falls back to an editor registered as "kill".
        return editor != null || !type.contains(":") ? editor : QuestObjectiveEditorRegistry.find(type.substring(type.indexOf(':') + 1));
    }

    /**
     * The objective editor's summary comes first, then the registered type name, then the bare
     * type id.
     */
    private static String summary(JsonObject objective) {
        QuestObjectiveEditorRegistry.Editor editor = objectiveEditor(objective);
        if (editor != null) return editor.summary(objective);
        String type = QuestJson.typeId(QuestJson.string(objective, "type", ""));
        return QuestObjectiveTypeRegistry.find(type).map(value -> LorvifenGameEditorText.translateIfKey(value.name())).orElse(type);
    }

    /**
     * Shows the registered name, or the type id when no reward type matches.
     */
    private static String rewardTypeName(JsonObject reward) {
        String type = QuestJson.typeId(QuestJson.string(reward, "type", ""));
        return QuestRewardTypeRegistry.find(type).map(value -> LorvifenGameEditorText.translateIfKey(value.name())).orElse(type);
    }

    /** A location target's position as "x y z", blank when it holds no position. */
    private static String position(JsonObject target) {
        List<String> parts = new ArrayList<>();
        for (JsonElement element : QuestJson.array(target, "position")) {
            // Only primitive entries are shown; nested values are skipped.
            if (element.isJsonPrimitive()) parts.add(element.getAsString());
        }
        return String.join(" ", parts);
    }

    /**
     * A value not in the list has index -1 and yields the first entry; the last entry wraps to the
     * first.
     */
    private static String next(List<String> values, String current) {
        return values.get((values.indexOf(current) + 1) % values.size());
    }

    private static String marker(boolean selected) {
        return selected ? "> " : "";
    }

    /**
     * A blank payload reads as an empty object; a payload that is not a JSON object throws, which
     * receiveResponse reports.
     */
    private static JsonObject object(String payload) {
        return JsonParser.parseString(payload == null || payload.isBlank() ? "{}" : payload).getAsJsonObject();
    }

    /**
     * Keys are looked up under the quest editor prefix, falling back to the English text.
     */
    private static String tr(String key, String fallback) {
        return LorvifenGameEditorText.translateOrFallback("screen.lorvifen.quest_editor." + key, fallback);
    }

    /**
     * A null action makes the row a header label instead of a button.
     */
    private record TreeRow(String text, Runnable action) {}

    private record Label(int x, int y, String text, int color) {}

    /** A faction (customnpcs) or relation group (dnpc) that a faction score action can change. */
    private record ScoreTarget(String source, String id, String name) {
        /**
         * dnpc targets store the id as relation group and the display name as faction; customnpcs
         * targets store the id as faction.
         */
        void applyTo(JsonObject action) {
            action.addProperty("scoreSource", source);
            if ("dnpc".equals(source)) {
                action.addProperty("relationGroup", id);
                action.addProperty("faction", name);
            } else {
                action.addProperty("faction", id);
            }
        }
    }
}
