package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenSafePaths;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.dialogue.DialogueListSelection;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.minecraft.client.gui.components.Button;

final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    /**
     * Keyed by identity because ConditionRow does not override equals, so two rows with the same
     * fields stay separate entries. Each row object maps to the labels that were built for it.
     */
    private final Map<Object, List<Label>> declaredRowLabels = new IdentityHashMap<>();
    private final Map<Object, List<StyledButton>> declaredRowControls = new IdentityHashMap<>();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final DialogueDocument draft;

    private final List<Label> labels = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<BlueprintCard> blueprintCards = new ArrayList<>();
    private final DialogueListSelection checkedRows = new DialogueListSelection();
    private final List<ConditionRow> conditionRows = new ArrayList<>();
    private BlueprintRect blueprintDetailRect;
    private BlueprintRect blueprintGraphRect;
    private int page;
    private int nodeConditionIndex;
    private int routeConditionIndex;
    private int choiceConditionIndex;
    private String fileFlyoutMode;
    private int fileFlyoutScroll;
    private String importSelectedPath;
    private String selectFlyoutKey;
    private String selectFlyoutSearch;
    private double blueprintZoom = 1.0;
    /**
     * The values offered by the guiSource selector. The selector falls back to "default".
     */
    private static final String[] GUI_SOURCES = new String[]{"default", "custom"};

    private static final class ConditionRow {
        int x;
        int y;
        int width;
        int height;
        final String owner;
        final int index;
        final boolean active;

        ConditionRow(int x, int y, int width, int height, String owner, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.owner = owner;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= this.y && mouseY <= this.y + this.height;
        }

        /**
         * The delete hotspot is a 16 by 16 square, inset 6px from the right edge and 5px from the
         * top of the row.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= this.x + this.width - 22 && mouseX <= this.x + this.width - 6
                    && mouseY >= this.y + 5 && mouseY <= this.y + 21;
        }
    }

    private static final class BlueprintCard {
        int x;
        int y;
        final int width;
        final int height;
        int worldX;
        int worldY;
        final String name;
        final boolean active;
        final String title;
        final String meta;
        final String text;
        final String detail;

        BlueprintCard(int x, int y, int width, int height, int worldX, int worldY, String name, boolean active, String title, String meta, String text, String detail) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.worldX = worldX;
            this.worldY = worldY;
            this.name = name;
            this.active = active;
            this.title = title;
            this.meta = meta;
            this.text = text;
            this.detail = detail;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= this.y && mouseY <= this.y + this.height;
        }

        /**
         * Integer division rounds the center down for odd sizes.
         */
        int centerX() {
            return this.x + this.width / 2;
        }

        int centerY() {
            return this.y + this.height / 2;
        }
    }

    /**
     * Candidates are added in this order: the absolute path, the gui folder, the default file for
     * the sample names, the name with its prefix stripped, then the customnpcs dc_gui folder.
     * Blank or null input yields an empty list.
     */
    private List<Path> dialogueGuiFileCandidates(String raw) {
        List<Path> candidates = new ArrayList<Path>();
        // Backslashes become slashes before normalizing, so Windows-style input resolves the same
        // way.
        String clean = DialogueEditorScreen.normalizeGuiJsonPath(raw == null ? "" : raw.trim().replace('\\', '/'));
        if (clean.isBlank()) {
            return candidates;
        }
        Path direct = LorvifenSafePaths.absolute(clean);
        if (direct != null) {
            candidates.add(direct);
        }

        Path root = this.gameDirectory();
        String stripped = DialogueEditorScreen.stripGuiPrefix(clean);
        LorvifenSafePaths.addResolved(candidates, LorvifenEditorPaths.gui(root), clean);
        // Both sample names also resolve to default_dialogue_gui.json.
        if ("sample_gui.json".equalsIgnoreCase(stripped) || "default_sample_gui.json".equalsIgnoreCase(stripped)) {
            LorvifenSafePaths.addResolved(candidates, LorvifenEditorPaths.gui(root), "default_dialogue_gui.json");
        }
        if (!stripped.equals(clean)) {
            LorvifenSafePaths.addResolved(candidates, LorvifenEditorPaths.gui(root), stripped);
        }
        LorvifenSafePaths.addResolved(candidates, root.resolve("customnpcs").resolve("dc_data").resolve("dc_gui"), clean);
        return candidates;
    }

    private JsonObject loadBundledDialogueGuiJson() {
        // try-with-resources accepts a null resource and skips closing it, so the null check
        // inside still runs.
        try (InputStream stream = DialogueEditorScreen.bundledDialogueGuiStream("default_dialogue_gui.json", "default_sample_gui.json", "sample_gui.json")) {
            if (stream == null) {
                return null;
            }
            JsonObject parsed = GSON.fromJson(new String(stream.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            // Only an object with an "elements" array is accepted. A parse failure or any other
            // shape returns null.
            return parsed == null || !this.hasElements(parsed) ? null : parsed;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * The first resource that exists wins. Null or blank names are skipped.
     */
    private static InputStream bundledDialogueGuiStream(String ... fileNames) {
        ClassLoader loader = DialogueEditorScreen.class.getClassLoader();
        for (String fileName : fileNames) {
            if (fileName == null || fileName.isBlank()) {
                continue;
            }
            InputStream stream = loader.getResourceAsStream("lorvifen_rpg_maker_defaults/gui/" + fileName);
            if (stream != null) {
                return stream;
            }
        }
        return null;
    }

    private JsonObject optionalObject(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private boolean hasElements(JsonObject object) {
        JsonElement element = object == null ? null : object.get("elements");
        return element != null && element.isJsonArray();
    }

    /**
     * Replaces textFx with JSON null when every entry is null, an empty array or an empty object.
     * An empty textFx object is nulled as well. Any other value leaves the node unchanged.
     */
    private void cleanupTextFx(JsonObject node) {
        JsonObject textFx = this.textFxObject(node, false);
        if (textFx == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : textFx.entrySet()) {
            JsonElement value = entry.getValue();
            if (value == null || value.isJsonNull()) {
                continue;
            }
            if (value.isJsonArray() && value.getAsJsonArray().size() == 0) {
                continue;
            }
            if (value.isJsonObject() && value.getAsJsonObject().size() == 0) {
                continue;
            }
            return;
        }
        node.add("textFx", JsonNull.INSTANCE);
    }

    private void buildFxGuiPage(int x, int y, int width) {
        JsonObject root = this.draft.root();
        JsonObject gui = DialogueDocument.object(root, "dialogueDefaultGui");
        this.labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.default_gui_2e4198")));
        y += 24;
        this.addSelectButton("guiSource", x, y - 5, 124, LorvifenGameEditorText.translate("lorvifen.editor.ui.gui_type_220714"), gui, "guiSource", GUI_SOURCES, "default");
        this.labels.add(new Label(x + 146, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.file_2c3caf")));
        // The file box is kept between 120 and 320. For example, a width of 600 gives 600 - 330 =
        // 270.
        int guiFileWidth = Math.min(320, Math.max(120, width - 330));
        this.addBox("guiFileName", x + 184, y - 4, guiFileWidth, DialogueDocument.string(gui, "guiJsonFileName", "default_dialogue_gui.json"), 160);
        this.addButton(x + 192 + guiFileWidth, y - 5, 24, EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen.editor.select.search")), button -> {
            this.syncVisibleFields();
            this.fileFlyoutMode = "guiSearch";
            this.fileFlyoutScroll = 0;
            this.importSelectedPath = "";
            this.selectFlyoutKey = "";
            this.selectFlyoutSearch = "";
            this.reopen(this.page);
        });
        this.addButton(x + 222 + guiFileWidth, y - 5, 86, LorvifenGameEditorText.translate("lorvifen.editor.ui.set_default_6eaa24"), button -> this.setCurrentDialogueGuiAsDefault());
        y += 28;
        this.labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.hud_maker.hud.selected")));
        // Shows guiJsonPath when it is set, and otherwise the file name.
        this.labels.add(new Label(x + 70, y, DialogueEditorScreen.firstNonBlank(DialogueDocument.string(gui, "guiJsonPath", ""), DialogueDocument.string(gui, "guiJsonFileName", "default_dialogue_gui.json")), 0x8DB7FF));
    }

    private void buildBlueprintPage(int x, int y, int width) {
        String setName = this.currentSetName();
        this.labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.blueprint_06992d"), 0xFFFFFF));
        this.labels.add(new Label(x + 82, y, "Set: " + setName, 0x8DB7FF));
        // The zoom is shown as a rounded percentage, so 1.25 shows as 125%.
        this.labels.add(new Label(x + 236, y, "Zoom " + Math.round(this.blueprintZoom * 100.0) + "%", 0xD8DDE8));
        this.addButton(x + width - 62, y - 5, 62, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.close"), button -> {
            this.syncVisibleFields();
            this.reopen(0);
        });
        y += 24;
        // Page 6 leaves a 22px bottom margin; every other page leaves 62.
        int bottom = this.layout().top + this.layout().height - (this.page == 6 ? 22 : 62);
        int height = Math.max(120, bottom - y);
        // The detail panel appears only from 720px wide and is 260 to 310 wide. A width of 1000
        // gives 250, raised to 260. A width of 1400 gives 350, lowered to 310.
        int detailWidth = width >= 720 ? Math.min(310, Math.max(260, width / 4)) : 0;
        int gap = detailWidth > 0 ? 14 : 0;
        int graphWidth = width - detailWidth - gap;
        int graphX = x;
        int graphY = y;
        this.blueprintGraphRect = new BlueprintRect(graphX, graphY, graphWidth, height);
        int worldGraphWidth = this.blueprintWorldSpan(graphWidth);
        int worldGraphHeight = this.blueprintWorldSpan(height);
        int worldBottom = graphY + worldGraphHeight;
        int detailX = graphX + graphWidth + gap;
        if (detailWidth > 0) {
            this.blueprintDetailRect = new BlueprintRect(detailX, graphY, detailWidth, height);
        }

        List<String> names = this.nodeNamesInSet(setName);
        if (names.isEmpty()) {
            this.labels.add(new Label(graphX + 12, graphY + 14, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_nodes_in_this_set_6ef5ed"), 0xD8DDE8));
            return;
        }

        // The card width is kept between 176 and 260. For example, a graph width of 600 gives (600
        // - 42) / 2 = 279, which is capped to 260.
        int cardWidth = Math.max(176, Math.min(260, (graphWidth - 42) / 2));
        int cardHeight = 96;
        // Columns are counted with a 24px gap, while placement below steps by cardWidth + 18. For
        // example, a world width of 900 and cards 260 wide give 900 / 284 = 3 columns.
        int columns = Math.max(1, worldGraphWidth / (cardWidth + 24));
        int i = 0;
        String current = this.currentName();
        while (i < names.size()) {
            String name = names.get(i);
            JsonObject node = this.nodeByName(name);
            int col = i % columns;
            int row = i / columns;
            int worldX = graphX + 12 + col * (cardWidth + 18);
            int worldY = graphY + 12 + row * (cardHeight + 24);
            // The on-screen size scales with zoom but never drops below 128 by 70. At zoom 0.5 a
            // 260 by 96 card still draws at 130 by 70.
            int screenW = Math.max(128, (int)Math.round(cardWidth * this.blueprintZoom));
            int screenH = Math.max(70, (int)Math.round(cardHeight * this.blueprintZoom));
            int bx = this.blueprintScreenX(worldX);
            int by = this.blueprintScreenY(worldY);
            // The fit test uses the default grid slot, before any stored position is applied.
            // Building stops at the first card whose slot overflows, so none of the later cards
            // are created. The warning appears only when even the first card does not fit.
            if (by + screenH > bottom) {
                if (i == 0) {
                    this.labels.add(new Label(bx, by, LorvifenGameEditorText.translate("lorvifen.editor.ui.not_enough_space_for_blueprint_9e431e"), 0xFFB4B4));
                }
                break;
            }
            String positionKey = this.blueprintPositionKey(setName, name);
            // Stored positions replace the grid slot. They are then clamped so the card stays
            // inside the world graph area.
            worldX = this.blueprintStoredInt(positionKey, "x", worldX);
            worldY = this.blueprintStoredInt(positionKey, "y", worldY);
            // The Math.max keeps the clamp range from inverting when the area is narrower than a
            // card. In that case the card is pinned to the left inset.
            worldX = DialogueEditorScreen.clamp(worldX, graphX + 6, Math.max(graphX + 6, graphX + worldGraphWidth - cardWidth - 6));
            worldY = DialogueEditorScreen.clamp(worldY, graphY + 8, Math.max(graphY + 8, worldBottom - cardHeight - 6));
            bx = this.blueprintScreenX(worldX);
            by = this.blueprintScreenY(worldY);
            boolean active = name.equals(current);
            Math.max(10, (screenW - 24) / 6);
            this.blueprintCards.add(new BlueprintCard(bx, by, screenW, screenH, worldX, worldY, name, active, name, this.nodeType(node).toUpperCase() + " / " + this.setNameOf(node), this.localizedNodeText(node, "(empty)"), this.blueprintDetail(node)));
            ++i;
        }
        if (detailWidth > 0) {
            this.buildBlueprintDetailLabels(detailX + 14, graphY + 14, detailWidth - 28, height - 28);
        }
    }

    private void buildBlueprintDetailLabels(int x, int y, int width, int height) {
        JsonObject node = this.currentNode();
        int limitY = y + height;
        this.labels.add(new Label(x, y, this.currentName(), 0xFFFFFF));
        y += 16;
        this.labels.add(new Label(x, y, this.nodeType(node) + " / " + this.setNameOf(node), 0x8DB7FF));
        y += 24;
        this.labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.text_7d4e42"), 0x8DB7FF));
        y += 14;
        this.labels.add(new Label(x, y, this.localizedNodeText(node, "(empty)"), 0xE8ECF5));
        y += 28;
        this.labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.routes_cc0ad6"), 0x8DB7FF));
        y += 14;
        JsonArray routes = DialogueDocument.array(node, "routes");
        // Routes are listed only for start nodes that have at least one. Every other node shows
        // the no-routes label even if it has routes.
        if ("start".equals(this.nodeType(node)) && routes.size() > 0) {
            for (int i = 0; i < routes.size(); ++i) {
                // Missing or non-object entries are shown as a default route with an empty goto.
                JsonObject route = this.objectAt(routes, i, DialogueDocument.defaultRoute(""));
                this.labels.add(new Label(x, y, "Route " + (i + 1) + " -> " + DialogueDocument.string(route, "goto", ""), 0xD8DDE8));
                y += 14;
            }
        } else {
            this.labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_routes_c15d71"), 0xAEB7C5));
            y += 14;
        }
        y += 12;
        this.labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.choices_actions_54dbb3"), 0x8DB7FF));
        y += 14;
        JsonArray choices = DialogueDocument.array(node, "choice");
        if (choices.size() == 0) {
            this.labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_choices_c2da96"), 0xAEB7C5));
            return;
        }
        for (int i = 0; i < choices.size(); ++i) {
            JsonObject choice = this.choiceAt(choices, i);
            this.labels.add(new Label(x, y, "Choice " + (i + 1) + ": " + this.localizedChoiceLabel(choice, i, "(empty)"), 0xE8ECF5));
            y += 14;
            JsonArray actions = DialogueDocument.array(choice, "actions");
            if (actions.size() == 0) {
                this.labels.add(new Label(x + 8, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_actions_b6403c"), 0xAEB7C5));
                y += 14;
                continue;
            }
            for (int j = 0; j < actions.size(); ++j) {
                JsonObject action = this.objectAt(actions, j, DialogueDocument.defaultAction("goto", ""));
                this.labels.add(new Label(x + 8, y, this.actionSummary(action), 0xAEB7C5));
                y += 14;
            }
        }
    }

    private void addConditionNav(int x, int y, JsonArray conditions, int index, String prefix) {
        this.addButton(x, y, 48, LorvifenGameEditorText.translate("lorvifen.editor.ui.prev_e96fea"), button -> {
            this.syncVisibleFields();
            if ("node".equals(prefix)) {
                this.nodeConditionIndex = Math.max(0, this.nodeConditionIndex - 1);
            } else if ("route".equals(prefix)) {
                this.routeConditionIndex = Math.max(0, this.routeConditionIndex - 1);
            } else {
                this.choiceConditionIndex = Math.max(0, this.choiceConditionIndex - 1);
            }
            this.reopen(this.page);
        });
        this.addButton(x + 54, y, 48, LorvifenGameEditorText.translate("lorvifen.item_settings.next"), button -> {
            this.syncVisibleFields();
            if ("node".equals(prefix)) {
                // There is no upper bound here. addConditionListEditor clamps the index to the
                // list size when the page is built again.
                ++this.nodeConditionIndex;
            } else if ("route".equals(prefix)) {
                ++this.routeConditionIndex;
            } else {
                ++this.choiceConditionIndex;
            }
            this.reopen(this.page);
        });
        this.addButton(x + 108, y, 58, LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.dialogue.delete_current"), button -> {
            this.syncVisibleFields();
            // This removes the index captured when the page was built. The selection then steps
            // back one so it points at an element that still exists, and stays at 0 when the first
            // element is deleted.
            this.removeAt(conditions, index);
            if ("node".equals(prefix)) {
                this.nodeConditionIndex = Math.max(0, this.nodeConditionIndex - 1);
            } else if ("route".equals(prefix)) {
                this.routeConditionIndex = Math.max(0, this.routeConditionIndex - 1);
            } else {
                this.choiceConditionIndex = Math.max(0, this.choiceConditionIndex - 1);
            }
            this.reopen(this.page);
        });
    }

    private int addConditionListEditor(int x, int y, int width, JsonArray conditions, String owner) {
        return this.addConditionListEditor(x, y, width, conditions, owner, true);
    }

    private int addConditionListEditor(int x, int y, int width, JsonArray conditions, String owner, boolean deleteInListHeader) {
        // The stored index is clamped against the current list size on every build, and the
        // clamped value is written back. That is what corrects the unbounded Next button and any
        // index left over from a longer list.
        final int selected = DialogueEditorScreen.clampIndex(this.conditionIndex(owner), conditions.size());
        this.setConditionIndex(owner, selected);
        int listWidth = Math.min(250, Math.max(180, width / 3));
        int rowHeight = 38;
        int remainingHeight = Math.max(34, DialogueEditorScreen.this.contentPanelBottom(DialogueEditorScreen.this.layout()) - y - 42);
        // The choice list grows at 38px per row, with a 34px minimum, up to max(114, half the
        // content body). For example, three conditions give 114. With a 400px body the cap is 200.
        int listHeight = "choice".equals(owner)
                ? Math.min(Math.max(34, conditions.size() * rowHeight), Math.max(114, (DialogueEditorScreen.this.contentPanelBottom(DialogueEditorScreen.this.layout()) - DialogueEditorScreen.this.contentBodyTop(DialogueEditorScreen.this.layout())) / 2))
                : remainingHeight;
        // first is always 0, so index equals i and rows are laid out from the top without offset.
        int first = 0;

        this.addSelectionCheck(x, y - 5, conditions);
        this.labels.add(new Label(x + 30, y, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.conditions.list"), 0x8DB7FF));
        int rowY;
        if (deleteInListHeader) {
            Button deleteConditions = this.addButton(x + 30, y + 16, 62, LorvifenGameEditorText.translate("lorvifen.common.delete"), button -> {
                this.syncVisibleFields();
                this.setConditionIndex(owner, this.checkedRows.delete(conditions, this.conditionIndex(owner)));
                this.reopen(this.page);
            });
            deleteConditions.active = this.checkedRows.any(conditions);
            // Mirrors the disabled look onto the most recently added StyledButton. This only holds
            // while addButton appends its styled counterpart last.
            this.styledButtons.get(this.styledButtons.size() - 1).disabled = !this.checkedRows.any(conditions);
            rowY = y + 42;
        } else {
            rowY = y + 18;
        }
        this.rowViewport("condition", x, rowY, listWidth, listHeight, false);
        for (int i = 0; i < conditions.size(); ++i) {
            // The list sizes are recorded before the row adds anything, so the sublists below hold
            // exactly this row's labels and buttons. List.copyOf snapshots them so that labels
            // added later do not shift into this row.
            int completeLabelStart = this.labels.size();
            int completeButtonStart = this.styledButtons.size();
            int index = first + i;
            JsonObject condition = this.conditionAt(conditions, index);
            this.normalizeConditionForUi(condition);
            boolean active = index == selected;
            int by = rowY + i * rowHeight;
            // The row box is 4px shorter than the row pitch, which leaves a gap between rows.
            this.conditionRows.add(new ConditionRow(x, by, listWidth, rowHeight - 4, owner, index, active));
            String type = DialogueDocument.string(condition, "type", "tag");
            String op = DialogueDocument.string(condition, "op", "==");
            String key = DialogueEditorScreen.firstNonBlank(DialogueDocument.string(condition, "key", ""), DialogueDocument.string(condition, "tag", ""), DialogueDocument.string(condition, "quest", ""));
            this.labels.add(new Label(x + 30, by + 7, (index + 1) + " " + type + " " + op, active ? 0xFFFFFF : 0xD8DDE8));
            this.labels.add(new Label(x + 30, by + 21, key.isBlank() ? "(empty)" : key, active ? 0xA7FF70 : 0xAEB7C5));
            Object completeRow = this.conditionRows.get(this.conditionRows.size() - 1);
            declaredRowLabels.put(completeRow, List.copyOf(this.labels.subList(completeLabelStart, this.labels.size())));
            declaredRowControls.put(completeRow, List.copyOf(this.styledButtons.subList(completeButtonStart, this.styledButtons.size())));
        }

        int editorX = x + listWidth + 16;
        // The editor is at least 120 wide. Otherwise it is bounded by both the width left after
        // the list and the main panel's right edge minus 24.
        int editorWidth = Math.max(120, Math.min(width - listWidth - 16, DialogueEditorScreen.this.layout().mainX + DialogueEditorScreen.this.layout().mainWidth - 24 - editorX));
        String prefix = this.conditionFieldPrefix(owner);
        this.labels.add(new Label(editorX, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.selected_condition_af13b0"), 0x8DB7FF));
        this.labels.add(new Label(editorX + 134, y, this.countLabel(selected, conditions.size()), 0xD8DDE8));
        int detailLabelsStart = this.labels.size();
        int detailFieldsStart = this.fieldStyles.size();
        this.addConditionFields(editorX, y + 28, editorWidth, prefix, this.conditionAt(conditions, selected));

        // The returned bottom is the lowest of the list, the detail labels (counted as 20px tall)
        // and the detail fields, plus 20px of spacing for whatever follows.
        int bottom = rowY + listHeight;
        for (int i = detailLabelsStart; i < this.labels.size(); ++i) {
            bottom = Math.max(bottom, this.labels.get(i).y + 20);
        }
        for (int i = detailFieldsStart; i < this.fieldStyles.size(); ++i) {
            bottom = Math.max(bottom, this.fieldStyles.get(i).y + this.fieldStyles.get(i).height);
        }
        return bottom + 20;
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

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= this.y && mouseY <= this.y + this.height;
        }
    }

    private static final class Label {
        int x;
        int y;
        String text;
        int width;
        int height;
        final int color;

        Label(int x, int y, String text) {
            this(x, y, text, 0xD8DDE8);
        }

        Label(int x, int y, String text, int color) {
            // Every label gets a fixed 1000 by 10 box regardless of its text.
            this.width = 1000;
            this.height = 10;
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
        }
    }
}
