package net.lorvifen.gameeditor.client;

import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private final DialogueDocument draft;
    private final EditorJsonPipeline jsonPipeline;

    private final List<Label> labels = new ArrayList<>();
    private final List<Label> overlayLabels = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<ButtonHighlight> buttonHighlights = new ArrayList<>();
    private final List<ImportEntryCard> importEntryCards = new ArrayList<>();
    private final List<NodeRow> nodeRows = new ArrayList<>();
    /**
     * Keyed by identity because the keys are the row objects themselves, both NodeRow and
     * ImportEntryCard. Each build creates new row objects, so two rows never share an entry.
     */
    private final Map<Object, List<Label>> declaredRowLabels = new IdentityHashMap<>();
    private final Map<Object, List<StyledButton>> declaredRowControls = new IdentityHashMap<>();
    private BlueprintRect dialogueSetCardRect;

    private Button dialogueSetPanelTargetButton;
    private BlueprintRect fileFlyoutRect;
    private boolean dialogueSetPasteTargetSelected;
    private final LinkedHashSet<String> selectedNodeNames = new LinkedHashSet<>();
    private int page;
    private int nodeListOffset;
    private boolean setsCollapsed;
    private String fileFlyoutMode;
    private int fileFlyoutScroll;
    private String importSelectedPath;
    private String selectFlyoutSearch;

    private static final class ImportEntry {
        final String name;
        final Path path;

        ImportEntry(String name, Path path) {
            this.name = name;
            this.path = path;
        }
    }

    private static final class Label {
        int x;
        int y;
        String text;
        final int color;
        /**
         * The default 1000 x 10 box applies unless the caller resizes it.
         */
        int width = 1000;
        int height = 10;

        Label(int x, int y, String text) {
            this(x, y, text, 0xD8DDE8);
        }

        Label(int x, int y, String text, int color) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
        }
    }

    private static final class Layout {
        final int left;
        final int top;
        final int width;
        final int height;
        final int sidebarWidth;
        final int mainX;
        final int mainWidth;

        Layout(int left, int top, int width, int height, int sidebarWidth, int mainX, int mainWidth) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.sidebarWidth = sidebarWidth;
            this.mainX = mainX;
            this.mainWidth = mainWidth;
        }
    }

    private static final class ButtonHighlight {
        int x;
        int y;
        int width;
        int height;
        final int color;

        ButtonHighlight(int x, int y, int width, int height, int color) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.color = color;
        }
    }

    private static final class BlueprintRect {
        int x;
        int y;
        int width;
        int height;

        BlueprintRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /**
         * Edges are inclusive, so a rect at x = 10 with width 24 accepts mouseX from 10 to 34.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private static final class NodeRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final String name;
        final boolean active;

        NodeRow(int x, int y, int width, int height, int index, String name, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            // A null name becomes "" so name comparisons never fail on null.
            this.name = name == null ? "" : name;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

    }

    private void buildSidebar(Layout l) {
        int x = l.left + 16;
        int y = l.top + 58;
        // Width never drops below 20, even when the sidebar is narrower than its 16-pixel inset.
        int w = Math.max(20, l.sidebarWidth - 16);
        // When collapsed, only the expand button and the "S" marker are built. The node list, the
        // clipboard controls and the panel paste target are all skipped.
        if (setsCollapsed) {
            addButton(x, y - 6, Math.max(20, w), ">", b -> {
                // Field values are synced before the rebuild so visible input is carried into the
                // reopened screen.
                syncVisibleFields();
                setsCollapsed = false;
                reopen(page);
            });
            labels.add(new Label(x + 6, y + 24, "S", 0x8DB7FF));
            return;
        }
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.dialogue_sets_ca1720"), 0x8DB7FF));
        addButton(x + w - 28, y - 6, 28, "<", b -> {
            syncVisibleFields();
            setsCollapsed = true;
            reopen(page);
        });
        y += 24;
        dialogueSetCardRect = new BlueprintRect(x, y, w, 24);
        y += 30;
        // Two buttons share the row with a 6-pixel gap. With w = 200, half is 97 and the second
        // button starts at x + 103.
        int half = (w - 6) / 2;
        addButton(x, y, half, LorvifenGameEditorText.translate("lorvifen.editor.ui.general_d26b46"), b -> {
            syncVisibleFields();
            addNode("general");
            reopen(0);
        });
        addButton(x + half + 6, y, half, LorvifenGameEditorText.translate("lorvifen.editor.ui.start_0b83cc"), b -> {
            syncVisibleFields();
            selectOrCreateStart();
            reopen(0);
        });
        y += 24;
        if (!nodeNames().isEmpty()) {
            addButton(x, y, half, tr("copy_nodes", "Copy"), b -> copySelectedNodes());
        } else {
            addDisabledButton(x, y, half, tr("copy_nodes", "Copy"));
        }
        // Paste is enabled only after the sets panel was picked as target and the clipboard holds
        // nodes.
        if (dialogueSetPasteTargetSelected && !DialogueNodeClipboard.isEmpty()) {
            addButton(x + half + 6, y, half, tr("paste_nodes", "Paste"), b -> pasteCopiedNodes());
        } else {
            addDisabledButton(x + half + 6, y, half, tr("paste_nodes", "Paste"));
        }
        y += 24;
        String clipboardText = DialogueNodeClipboard.isEmpty()
                ? tr("clipboard_status_empty", "Clipboard: empty")
                : tr("clipboard_status", "Clipboard:") + " " + DialogueNodeClipboard.size();
        labels.add(new Label(x, y + 1, clipboardText, DialogueNodeClipboard.isEmpty() ? 0xAEB7C5 : 0xA7FF70));
        y += 15;

        // With no nodes this is false, so the button offers Select All.
        boolean allSelected = !nodeNames().isEmpty() && selectedNodeNames.containsAll(nodeNames());
        addButton(x, y, half, allSelected
                        ? tr("clear_selection", "Clear")
                        : tr("select_all", "Select All"),
                b -> {
                    // allSelected is the value from build time. The screen is rebuilt after
                    // selection changes, so this label and action stay consistent.
                    if (allSelected) {
                        clearNodeSelection();
                    } else {
                        selectAllNodes();
                    }
                });
        addButton(x + half + 6, y, half,
                tr("delete_current", LorvifenGameEditorText.translate("lorvifen.editor.labels.delete_f6fdbe")), b -> {
            syncVisibleFields();
            deleteCurrentNode();
            reopen(0);
        });
        y += 30;

        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.nodes_72b0d9"), 0x8DB7FF));
        int listY = y + 15;
        int listBottom = contentPanelBottom(l);
        int rowHeight = 24;
        List<String> nodeNames = nodeNames();
        // The offset is reset to 0 on every build. The loop bound of nodeNames.size() keeps
        // get(nodeListOffset + i) in range only while this holds.
        nodeListOffset = 0;
        rowViewport("node", x, listY, w, Math.max(rowHeight, listBottom - listY), false);
        String current = currentName();
        for (int i = 0; i < nodeNames.size(); i++) {
            // Record the list sizes before the row adds anything, so the later subList holds only
            // what this row created.
            int firstDeclaredLabel = labels.size();
            int firstDeclaredControl = styledButtons.size();
            String nodeName = nodeNames.get(nodeListOffset + i);
            JsonObject node = nodeByName(nodeName);
            boolean selected = nodeName.equals(current);
            boolean checked = selectedNodeNames.contains(nodeName);
            // Two-character prefix. '>' marks the current node and '+' marks a checked node, so
            // current and checked gives ">+", checked only gives "+ ", neither gives "  ".
            String selectionMark = selected && checked ? ">+" : selected ? "> " : checked ? "+ " : "  ";
            String type = nodeTypeLabel(node);
            String text = selectionMark + nodeName;
            // Rows are 24 apart, with i = 2 at listY + 48. The hit area is 22 tall, leaving a
            // 2-pixel gap between rows.
            int rowY = listY + i * rowHeight;
            nodeRows.add(new NodeRow(x, rowY, w, rowHeight - 2, nodeListOffset + i, nodeName, selected));
            addNodeListButton(x, rowY, w, nodeName + "  /  " + type, selected, b -> {
                syncVisibleFields();
                draft.root().addProperty("current", nodeName);
                resetNestedSelection();
                reopen(page);
            });
            if (selected) {
                // The highlight is 20 tall, matching the row button rather than the 22-pixel hit
                // area.
                buttonHighlights.add(new ButtonHighlight(x, rowY, w, 20, 0xFF9DC5FF));
            }
            // Remember which labels and controls were created for this row.
            NodeRow completedRow = nodeRows.get(nodeRows.size() - 1);
            // List.copyOf takes a snapshot. A subList view would stop being valid once more labels
            // are added to the backing list.
            declaredRowLabels.put(completedRow, List.copyOf(labels.subList(firstDeclaredLabel, labels.size())));
            declaredRowControls.put(completedRow, List.copyOf(styledButtons.subList(firstDeclaredControl, styledButtons.size())));
        }
        BlueprintRect panel = dialogueSetsPanelRect(l);
        // The panel-wide target is added after every row button, so the buttons sit earlier in the
        // widget list and get clicks first. The panel only receives presses that land outside
        // them.
        dialogueSetPanelTargetButton = (Button) addRenderableWidget(new SilentButton(
                panel.x,
                panel.y,
                panel.width,
                panel.height,
                b -> selectDialogueSetPanelPasteTarget()
        ));
    }

    private static final class SilentButton extends InvisibleButton {
        private final int silentX;
        private final int silentY;
        private final int silentWidth;
        private final int silentHeight;

        SilentButton(int x, int y, int width, int height, Button.OnPress onPress) {
            super(x, y, width, height, onPress);
            this.silentX = x;
            this.silentY = y;
            this.silentWidth = width;
            this.silentHeight = height;
        }

        /**
         * Replaces the default press sound with DrmUiSounds.playButtonClick.
         */
        @Override
        public void playDownSound(SoundManager soundManager) {
            DrmUiSounds.playButtonClick(soundManager);
        }

        @Override
        public ScreenRectangle getRectangle() {
            return new ScreenRectangle(
                    widgetX(this, silentX),
                    widgetY(this, silentY),
                    widgetWidth(this, silentWidth),
                    widgetHeight(this, silentHeight));
        }
    }

    private void buildUtility(Layout l) {
        int x = l.mainX + 12;
        int y = l.top + 58;
        int right = l.mainX + l.mainWidth - 12;
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.set_folder_tools_1c1a1b"), 0x8DB7FF));
        int fy = y + 10;
        int buttonW = Math.min(620, Math.max(220, right - x - 10));
        // -1 is 0xFFFFFFFF, every colour and alpha bit set.
        labels.add(new Label(x + 6, fy + 6, defaultSetFolder(), -1));
    }

    private void buildFileFlyout(Layout l) {
        // fileFlyoutMode must never be null; closing resets it to "". A blank mode means no
        // flyout.
        if (fileFlyoutMode.isBlank()) return;
        // Export and create share the Save-As layout. Import, guiSearch and any other mode
        // continue below.
        if ("export".equals(fileFlyoutMode) || "create".equals(fileFlyoutMode)) {
            buildExportFlyout(l);
            return;
        }
        boolean active = "import".equals(fileFlyoutMode);
        boolean guiSearch = "guiSearch".equals(fileFlyoutMode);
        boolean searchFlyout = active || guiSearch;
        // A missing or blank search becomes "" before trimming, so filtering always gets a
        // non-null string.
        String searchInput = searchFlyout ? firstNonBlank(fieldOr("fileFlyoutSearch", selectFlyoutSearch),
                "").trim() : "";
        List<ImportEntry> entries = active
                ? filteredImportEntries(importEntries(), searchInput)
                : guiSearch ? filteredImportEntries(guiSearchEntries(), searchInput) : List.of();
        // sharedLoad is null outside the two search modes. Every use below is guarded by
        // searchFlyout.
        EditorFlyoutUi.LoadLayout sharedLoad = searchFlyout
                ? EditorJsonViewer.layout(editorWidth(), editorHeight()) : null;
        int searchVisibleRows = searchFlyout ? EditorJsonViewer.visibleRows(sharedLoad) : 0;
        // The plain flyout is a third of mainWidth clamped to 300..420. With mainWidth 900 it is
        // 300, and with 1500 it is 420.
        int w = searchFlyout ? sharedLoad.width() : Math.min(420, Math.max(300, l.mainWidth / 3));
        int h = searchFlyout ? sharedLoad.height() : 112;
        int x = searchFlyout ? sharedLoad.x() : l.mainX + l.mainWidth - w - 12;
        int y = searchFlyout ? sharedLoad.y() : l.top + 112;
        fileFlyoutRect = new BlueprintRect(x, y, w, h);
        boolean creating = "create".equals(fileFlyoutMode);
        String title = active ? LorvifenGameEditorText.translate("lorvifen.editor.labels.load_dialogue_set_9e2feb")
                : guiSearch ? LorvifenGameEditorText.translate("lorvifen.editor.labels.search_gui_json_3099e1")
                : creating ? LorvifenGameEditorText.translate("lorvifen.editor.labels.create_dialogue_set_e65b65")
                : LorvifenGameEditorText.translate("lorvifen.editor.labels.save_dialogue_set_as_6ddb6c");
        String action = active ? LorvifenGameEditorText.translate("lorvifen.editor.labels.load_ddcb77")
                : guiSearch ? LorvifenGameEditorText.translate("lorvifen.editor.labels.use_1d4d43")
                : creating ? LorvifenGameEditorText.translate("lorvifen.editor.labels.create_6e157c")
                : LorvifenGameEditorText.translate("lorvifen.editor.labels.save_as_ae3a12");
        overlayLabels.add(new Label(
                searchFlyout ? sharedLoad.titleX() : x + 18,
                searchFlyout ? sharedLoad.titleY() : y + 14,
                title,
                searchFlyout ? 0xFFA7FF70 : 0xFFFFFF
        ));
        if (searchFlyout) {
            overlayLabels.add(new Label(
                    sharedLoad.extensionX(),
                    sharedLoad.extensionY() + 5,
                    guiSearch ? "Available GUI files" : "Available sets",
                    0xFFA7FF70
            ));
            EditBox searchBox = addOverlayBox(
                    "fileFlyoutSearch",
                    sharedLoad.searchX(),
                    sharedLoad.searchY(),
                    sharedLoad.searchWidth(),
                    searchInput,
                    96
            );
            searchBox.setHint(Component.literal(
                    LorvifenGameEditorText.translateOrFallback("lorvifen.editor.select.search", "Search")));
            // Keep the search text so the next rebuild shows the same filter.
            selectFlyoutSearch = searchInput;
        }
        if (searchFlyout) {
            int listY = sharedLoad.listY();
            // Scroll restarts at 0 on every build, so the clamp below always yields 0.
            fileFlyoutScroll = 0;
            rowViewport("file", sharedLoad.listX(), listY,
                    sharedLoad.listWidth(), sharedLoad.listHeight(), true);
            // With 10 entries and 6 visible rows, maxScroll is 4. It is never negative when fewer
            // entries than rows exist.
            int maxScroll = Math.max(0, entries.size() - searchVisibleRows);
            fileFlyoutScroll = clamp(fileFlyoutScroll, 0, maxScroll);
            if (entries.isEmpty()) {
                overlayLabels.add(new Label(
                        sharedLoad.listX() + 4,
                        listY + 4,
                        guiSearch
                                ? LorvifenGameEditorText.translate("lorvifen.editor.labels.no_gui_json_files_found_7dd6c4")
                                : LorvifenGameEditorText.translate("lorvifen.editor.labels.no_saved_set_folders_517b8f"),
                        0xAEB7C5
                ));
            } else {
                // importSelectedPath must be non-null; it is cleared to "". With nothing chosen,
                // the first entry is preselected so the primary action has a path.
                if (importSelectedPath.isBlank()) {
                    importSelectedPath = entries.get(0).path.toString();
                }
                // The second condition keeps entryIndex inside the list whenever the scroll is
                // above 0.
                for (int i = 0; i < entries.size() && fileFlyoutScroll + i < entries.size(); i++) {
                    int firstDeclaredLabel = overlayLabels.size();
                    int firstDeclaredControl = styledButtons.size();
                    int entryIndex = fileFlyoutScroll + i;
                    ImportEntry entry = entries.get(entryIndex);
                    EditorJsonViewer.RowRect row = EditorJsonViewer.row(sharedLoad, i);
                    boolean selected = entry.path.toString().equals(importSelectedPath);
                    importEntryCards.add(new ImportEntryCard(
                            row.x(),
                            row.y(),
                            row.width(),
                            row.height(),
                            entry.name,
                            entry.path,
                            selected
                    ));
                    ImportEntryCard completedCard = importEntryCards.get(importEntryCards.size() - 1);
                    declaredRowLabels.put(
                            completedCard,
                            List.copyOf(overlayLabels.subList(firstDeclaredLabel, overlayLabels.size())));
                    declaredRowControls.put(
                            completedCard,
                            List.copyOf(styledButtons.subList(firstDeclaredControl, styledButtons.size())));
                }
            }
        } else {
            overlayLabels.add(new Label(x + 18, y + 56, LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.npc_basic.texture_picker.folder")));
            overlayLabels.add(new Label(x + 78, y + 56, defaultSetFolder(), -1));
        }

        if (active) {
            addOverlayButton(
                    sharedLoad.destructiveX(),
                    sharedLoad.footerY(),
                    sharedLoad.destructiveWidth(),
                    LorvifenGameEditorText.translate("lorvifen.editor.labels.delete_f6fdbe"),
                    b -> {
                        syncVisibleFields();
                        // Falls back to the current set name when no entry is selected. init()
                        // rebuilds with the flyout still open, because the mode is not cleared.
                        promptDeleteDialogueSet(firstNonBlank(importSelectedPath, currentSetName()));
                        init();
                    }
            );
        }

        addOverlayButton(
                searchFlyout ? sharedLoad.primaryX() : x + w - 206,
                searchFlyout ? sharedLoad.footerY() : y + h - 30,
                searchFlyout ? sharedLoad.primaryWidth() : 92,
                action,
                b -> {
                    syncVisibleFields();
                    // Load falls back to the current set name. GUI search passes
                    // importSelectedPath as it is, which may be blank.
                    String pathText = firstNonBlank(importSelectedPath, currentSetName());
                    if (active) {
                        jsonPipeline.requestLoad("dialogue_set", pathText);
                    } else if (guiSearch) {
                        // The search text is read from the field before the flyout closes, since
                        // selectFlyoutSearch is kept after closing.
                        selectFlyoutSearch = fieldOr("fileFlyoutSearch", selectFlyoutSearch);
                        applyGuiSearch(importSelectedPath);
                    } else {
                        // Modes other than import and guiSearch that reach this flyout save to the
                        // default set folder.
                        exportDraft(defaultSetFolder());
                    }
                    // Flyout state is cleared after the action. The search text is left untouched.
                    fileFlyoutMode = "";
                    fileFlyoutScroll = 0;
                    importSelectedPath = "";
                    init();
                }
        );
        addOverlayButton(
                searchFlyout ? sharedLoad.cancelX() : x + w - 106,
                searchFlyout ? sharedLoad.footerY() : y + h - 30,
                searchFlyout ? sharedLoad.cancelWidth() : 88,
                LorvifenGameEditorText.translate("lorvifen.editor.labels.cancel_77dfd2"),
                b -> {
                    // Cancel does not sync fields and clears the search, so unsaved input in the
                    // flyout is dropped.
                    fileFlyoutMode = "";
                    fileFlyoutScroll = 0;
                    importSelectedPath = "";
                    selectFlyoutSearch = "";
                    reopen(page);
                }
        );
    }

    private void buildExportFlyout(Layout l) {
        boolean creating = "create".equals(fileFlyoutMode);
        EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        fileFlyoutRect = new BlueprintRect(saveAs.x(), saveAs.y(), saveAs.width(), saveAs.height());
        overlayLabels.add(new Label(
                saveAs.titleX(),
                saveAs.titleY(),
                creating ? LorvifenGameEditorText.translate("lorvifen.editor.labels.create_dialogue_set_e65b65")
                        : LorvifenGameEditorText.translate("lorvifen.editor.labels.save_dialogue_set_as_6ddb6c"),
                0xFFFFFF
        ));
        overlayLabels.add(new Label(
                saveAs.nameLabelX(),
                saveAs.nameLabelY(),
                creating ? "Dialogue Set ID" : "Save As ID"
        ));
        addOverlayBox(
                "setName",
                saveAs.nameX(),
                saveAs.nameY(),
                saveAs.nameWidth(),
                currentSetName(),
                96
        );
        overlayLabels.add(new Label(
                saveAs.pathLabelX(),
                saveAs.pathLabelY(),
                LorvifenGameEditorText.translate("lorvifen.faction_editor.file.path")
        ));
        // The path preview is computed when the flyout is built. It changes only when the screen
        // is rebuilt.
        overlayLabels.add(new Label(
                saveAs.pathX(),
                saveAs.pathY(),
                LorvifenEditorPaths.display(
                        "dialogue_sets/" + setFolderName(fieldOr("setName", currentSetName()))
                ),
                0xA7FF70
        ));
        addOverlayButton(
                saveAs.primaryX(),
                saveAs.footerY(),
                saveAs.primaryWidth(),
                creating ? LorvifenGameEditorText.translate("lorvifen.editor.labels.create_6e157c")
                        : LorvifenGameEditorText.translate("lorvifen.editor.labels.save_as_ae3a12"),
                b -> {
                    syncVisibleFields();
                    // Saves under the typed ID, or under the current set name when the field is
                    // missing.
                    exportDraft(fieldOr("setName", currentSetName()));
                    fileFlyoutMode = "";
                    fileFlyoutScroll = 0;
                    importSelectedPath = "";
                    reopen(page);
                }
        );
        addOverlayButton(
                saveAs.cancelX(),
                saveAs.footerY(),
                saveAs.cancelWidth(),
                LorvifenGameEditorText.translate("lorvifen.editor.labels.cancel_77dfd2"),
                b -> {
                    fileFlyoutMode = "";
                    fileFlyoutScroll = 0;
                    importSelectedPath = "";
                    reopen(page);
                }
        );
    }

}
