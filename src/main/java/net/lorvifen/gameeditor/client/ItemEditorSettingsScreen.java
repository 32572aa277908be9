/*
 * Edits the item editor settings JSON: the category and rarity lists, the show-stats switch, the
 * tooltip section order and the four tooltip format strings. All edits land in one mutable Gson
 * tree, draft; pullState copies values from it into the fields that drive widgets, and syncDraft
 * writes box and field values back into the selected category, the selected rarity and the tooltip
 * object. Handlers that change a selection or the tree's structure call syncDraft first, mutate
 * draft, then call pullState and init to rebuild the widgets. Rendering lays out each list and
 * records its cells as Row hit boxes, which handleContentClick tests later, so clicks follow the
 * last drawn layout. A loaded file replaces draft through applyLoadedJson, and saving serializes
 * it through currentJson.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.item.ItemDefinitionIndex;
import net.lorvifen.gameeditor.item.ItemEditorSettings;
import net.lorvifen.gameeditor.item.ItemEditorSettingsIndex;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.stat.StatSetDefinition;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

final class ItemEditorSettingsScreen extends DatabaseJsonEditorScreen {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int ENTRY_VISIBLE_ROWS = 7;
    private static final int ENTRY_LIST_Y = 164;
    private static final int ENTRY_LIST_HEIGHT = 136;
    /**
     * Behavior values offered by the carrier picker; each is also the suffix of its translation
     * key.
     */
    private static final List<String> CARRIERS = List.of(
        "generic", "weapon", "helmet", "chestplate", "leggings", "boots", "consumable");
    /**
     * The tree being edited; categories(), rarities() and the tooltip object are live parts of it,
     * so changing them changes what is saved.
     */
    private JsonObject draft = ItemEditorSettings.defaults().root();
    /**
     * Checked entries are tracked by object identity because Gson compares JsonObject contents, so
     * two entries with the same fields would otherwise count as one.
     */
    private final java.util.Set<com.google.gson.JsonElement> checkedCategories =
        java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private final java.util.Set<com.google.gson.JsonElement> checkedRarities =
        java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /**
     * Which list the copy and paste shortcuts act on; set by clicks and by the add, delete and
     * select-all tools.
     */
    private String listFocus = "category";
    private int selectedCategory; private int selectedRarity; private int selectedSection;
    private int categoryScroll; private int rarityScroll;
    private boolean categoryScrollbarDragging; private boolean rarityScrollbarDragging;
    private int categoryScrollbarGrabOffset; private int rarityScrollbarGrabOffset;
    /**
     * Widget mirrors of the selected category's carrier and the tooltip's showStats flag,
     * refreshed by pullState and written back by syncDraft.
     */
    private String categoryCarrier = "generic"; private boolean showStats = true;
    private final EditorLabelList completeCategories = new EditorLabelList();
    private final EditorLabelList completeRarities = new EditorLabelList();
    private final EditorLabelList completeSections = new EditorLabelList();
    /**
     * Hit boxes from the most recent render, replaced per list kind each time that list is drawn.
     */
    private final List<Row> rows = new ArrayList<>();

    ItemEditorSettingsScreen(int entityId, DialogueDocument document) {
        super(entityId, document, "lorvifen.item_settings.title");
        // Clamps selections against the defaults tree until the requested file arrives through
        // applyLoadedJson.
        pullState();
        jsonPipeline.requestLoad(jsonKind(), "editor_settings.json");
    }

    @Override protected String jsonKind() { return "item_editor_settings"; }
    @Override protected String titleText() { return tr("lorvifen.item_settings.title"); }
    @Override protected String subtitleText() { return tr("lorvifen.item_settings.subtitle"); }
    /**
     * Restores the defaults tree and clears the checks, because identity-based checks on old
     * elements could never match the new tree.
     */
    @Override protected void resetDraft() {
        checkedCategories.clear(); checkedRarities.clear();
        draft = ItemEditorSettings.defaults().root(); selectedCategory = 0; selectedRarity = 0; selectedSection = 0;
        categoryScroll = 0; rarityScroll = 0;
        pullState();
    }

    /**
     * Must run before anything rebuilds widgets or changes a selection, since the boxes still show
     * the previously selected entry and their edits would be lost or applied to the wrong entry.
     * Each value is read through field with the stored JSON value as fallback.
     */
    @Override protected void syncDraft() {
        JsonObject category = selected(categories(), selectedCategory);
        if (category != null) {
            String name = field("categoryName", StatSetDefinition.string(category, "name", "Category"));
            category.addProperty("name", name);
            category.addProperty("carrier", categoryCarrier);
        }
        JsonObject rarity = selected(rarities(), selectedRarity);
        if (rarity != null) {
            rarity.addProperty("name", field("rarityName", StatSetDefinition.string(rarity, "name", "Rarity")));
            rarity.addProperty("color", field("rarityColor", StatSetDefinition.string(rarity, "color", "#D8DDE8")));
        }
        JsonObject tooltip = StatSetDefinition.object(draft, "tooltip");
        tooltip.addProperty("showStats", showStats);
        tooltip.addProperty("requirementFormat", field("requirementFormat",
            StatSetDefinition.string(tooltip, "requirementFormat", "{stat}: {required}")));
        tooltip.addProperty("bonusFormat", field("bonusFormat",
            StatSetDefinition.string(tooltip, "bonusFormat", "{stat}: +{amount}")));
        tooltip.addProperty("scalingFormat", field("scalingFormat",
            StatSetDefinition.string(tooltip, "scalingFormat", "{stat}: +{per_point} {attribute}/point")));
        tooltip.addProperty("attributeFormat", field("attributeFormat",
            StatSetDefinition.string(tooltip, "attributeFormat", "{attribute}: {amount}")));
    }

    /**
     * Round-trips the draft through ItemEditorSettings so the saved text is its normalized form;
     * if parsing yields null, the raw pretty-printed draft is returned instead.
     */
    @Override protected String currentJson() {
        ItemEditorSettings normalized = ItemEditorSettings.fromJson(GSON.toJson(draft));
        return (normalized == null ? GSON.toJson(draft) : normalized.toJson());
    }
    @Override protected String suggestedFileName() { return "editor_settings.json"; }
    /**
     * On invalid input the status is set and the current draft, checks and selections stay
     * untouched.
     */
    @Override protected void applyLoadedJson(String path, String json) {
        ItemEditorSettings loaded = ItemEditorSettings.fromJson(json);
        if (loaded == null) { status = tr("lorvifen.database_editor.status.invalid_json"); return; }
        checkedCategories.clear(); checkedRarities.clear();
        draft = loaded.root(); selectedCategory = 0; selectedRarity = 0; selectedSection = 0;
        categoryScroll = 0; rarityScroll = 0;
        pullState();
    }
    /**
     * Local indices are reloaded only when the pipeline is not server-authoritative.
     */
    @Override protected void afterSuccessfulSave() {
        if (!jsonPipeline.serverAuthoritative()) {
            ItemEditorSettingsIndex.reload();
            ItemDefinitionIndex.reload();
        }
    }

    @Override protected void addTopbarActions(int startX) {
        addButton(startX, 16, 156, tr("lorvifen.item_settings.back"), button -> {
            syncDraft(); EditorGuiScaleGuard.openEditorScreen(new ItemEditorScreen(entityId, document));
        });
    }

    /**
     * pullState runs first so the boxes and buttons below are built from values that match the
     * current draft. The name and behavior widgets appear only when a category exists, and
     * likewise for rarity.
     */
    @Override protected void buildContentWidgets() {
        pullState();
        JsonObject category = selected(categories(), selectedCategory), rarity = selected(rarities(), selectedRarity);
        if (category != null) {
            addBox("categoryName", 38, 326, 250, StatSetDefinition.string(category, "name", "Category"), 96);
            addButton(38, 364, 250, tr("lorvifen.item_settings.behavior") + ": " + categoryCarrier,
                button -> openCarrierPicker());
        }
        addSettingsTools("category", 38, 136, categories(), checkedCategories);
        if (rarity != null) {
            addBox("rarityName", 326, 326, 232, StatSetDefinition.string(rarity, "name", "Rarity"), 96);
            addColorBox("rarityColor", 326, 364, 232, StatSetDefinition.string(rarity, "color", "#D8DDE8"), 16);
        }
        addSettingsTools("rarity", 326, 136, rarities(), checkedRarities);
        JsonObject tooltip = StatSetDefinition.object(draft, "tooltip");
        // The new flag is written straight into the tree because init calls pullState, which
        // rereads showStats from draft and would otherwise restore the old value.
        addSwitch(604, 120, 166, tr("lorvifen.item_settings.show_stats"), showStats, button -> {
            syncDraft(); showStats = !showStats;
            StatSetDefinition.object(draft, "tooltip").addProperty("showStats", showStats);
            init();
        });
        addButton(604, 296, 78, tr("lorvifen.item_settings.move_up"), button -> moveSection(-1));
        addButton(690, 296, 78, tr("lorvifen.item_settings.move_down"), button -> moveSection(1));
        // Format boxes are between 180 and 300 wide: an editor width of 1000 gives 1000 - 730 - 24
        // = 246, while 900 gives 146, which is raised to 180.
        int formatX = 730, formatW = Math.min(300, Math.max(180, editorWidth() - formatX - 24));
        addBox("requirementFormat", formatX, 328, formatW, StatSetDefinition.string(tooltip,
            "requirementFormat", "{stat}: {required}"), 256);
        addBox("bonusFormat", formatX, 360, formatW, StatSetDefinition.string(tooltip,
            "bonusFormat", "{stat}: +{amount}"), 256);
        addBox("scalingFormat", formatX, 392, formatW, StatSetDefinition.string(tooltip,
            "scalingFormat", "{stat}: +{per_point} {attribute}/point"), 256);
        addBox("attributeFormat", formatX, 424, formatW, StatSetDefinition.string(tooltip,
            "attributeFormat", "{attribute}: {amount}"), 256);
    }

    @Override protected void renderContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Panels are at least 330 tall: an editor height of 400 gives 270, raised to 330, while
        // 600 gives 470.
        int height = Math.max(330, editorHeight() - 130);
        drawPanel(graphics, 24, 98, 276, height); drawPanel(graphics, 312, 98, 260, height);
        drawPanel(graphics, 584, 98, Math.max(352, editorWidth() - 608), height);
        drawTextWithinWidth(graphics, tr("lorvifen.item_settings.categories"), 38, 110, completeTextWidth(38),
            0xFF8DB7FF, false);
        drawTextWithinWidth(graphics, tr("lorvifen.item_settings.rarities"), 326, 110, completeTextWidth(326),
            0xFF8DB7FF, false);
        drawTextWithinWidth(graphics, tr("lorvifen.item_settings.tooltip"), 598, 110, completeTextWidth(598),
            0xFF8DB7FF, false);
        renderEntries(graphics, categories(), 38, ENTRY_LIST_Y, 250, selectedCategory, "category");
        renderEntries(graphics, rarities(), 326, ENTRY_LIST_Y, 232, selectedRarity, "rarity");
        label(graphics, tr("lorvifen.common.name"), 38, 314); label(graphics, tr("lorvifen.item_settings.behavior"), 38, 352);
        label(graphics, tr("lorvifen.common.name"), 326, 314); label(graphics, tr("lorvifen.item_settings.color"), 326, 352);
        drawTextWithinWidth(graphics, tr("lorvifen.item_settings.section_order"), 598, 150,
            completeTextWidth(598), 0xFF8DB7FF, false);
        renderSections(graphics);
        label(graphics, tr("lorvifen.item_settings.requirement_format"), 598, 334);
        label(graphics, tr("lorvifen.item_settings.bonus_format"), 598, 366);
        label(graphics, tr("lorvifen.item_settings.scaling_format"), 598, 398);
        label(graphics, tr("lorvifen.item_settings.attribute_format"), 598, 430);
        drawTextWithinWidth(graphics, tr("lorvifen.item_settings.placeholder_help"), 598, 462,
            completeTextWidth(598), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    }

    /**
     * Only the left button is handled. A click must pass labelAllows for the row's list, lie
     * inside that list's area and inside the row itself; the first matching row wins.
     */
    @Override protected boolean handleContentClick(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        for (Row row : rows) {
                if (!labelAllows("settings." + row.kind, mouseX, mouseY)) continue;
                EditorLabelList list = row.kind.equals("category")
                    ? completeCategories : row.kind.equals("rarity") ? completeRarities : completeSections;
                if (!list.contains(mouseX, mouseY) || !row.contains(mouseX, mouseY)) continue;
                syncDraft();
                listFocus = row.kind;
                // The leading 28 pixels of a category or rarity row act as its checkbox
                if (!row.kind.equals("section") && mouseX < row.x + 28) {
                    JsonArray values = row.kind.equals("category") ? categories() : rarities();
                    java.util.Set<com.google.gson.JsonElement> checked = row.kind.equals("category")
                        ? checkedCategories : checkedRarities;
                    com.google.gson.JsonElement value = values.get(row.index);
                    // Set.add returns false when the element is already checked, so a second click
                    // on the same box unchecks it.
                    if (!checked.add(value)) checked.remove(value);
                    init(); return true;
                }
                switch (row.kind) {
                    case "category" -> selectedCategory = row.index;
                    case "rarity" -> selectedRarity = row.index;
                    case "section" -> selectedSection = row.index;
                }
                // A new selection needs pullState so the carrier and scroll follow it before init
                // rebuilds the boxes.
                pullState(); init(); return true;
        }
        return false;
    }

    /**
     * Scrolling, dragging and releasing are not consumed here, so each returns false.
     */
    @Override protected boolean handleContentScroll(double mouseX, double mouseY, double delta) { return false; }

    @Override protected boolean handleContentDrag(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }
    @Override protected boolean handleContentRelease(double mouseX, double mouseY, int button) { return false; }

    /**
     * Draws one category or rarity list with the entry name and id on each row.
     */
    private void renderEntries(GuiGraphicsExtractor graphics, JsonArray values, int x, int y, int width, int selected, String kind) {
        EditorLabelList list = kind.equals("category") ? completeCategories : completeRarities;
        java.util.Set<com.google.gson.JsonElement> checked = kind.equals("category") ? checkedCategories : checkedRarities;
        // Drops checks on elements no longer in the array, compared by identity, for example after
        // a delete or paste.
        checked.removeIf(v -> values.asList().stream().noneMatch(e -> e == v));
        // The bounds test keeps the predicate from calling values.get with an index outside the
        // array.
        list.checkedRows(i -> i >= 0 && i < values.size() && checked.contains(values.get(i)));
        List<List<Component>> labels = new ArrayList<>();
        for (JsonElement element : values) {
            JsonObject value = element.getAsJsonObject();
            labels.add(List.of(LorvifenGameEditorText.literal(StatSetDefinition.string(value, "name", "")),
                LorvifenGameEditorText.literal(StatSetDefinition.string(value, "id", ""))));
        }
        // The callback receives the laid-out cells and replaces this kind's Row entries, so clicks
        // hit the rows as they were just drawn.
        completeRows(graphics, "settings." + kind, list, labels, x, y, width, 136, selected,
            completeMouseX, completeMouseY, cells -> {
                rows.removeIf(row -> kind.equals(row.kind));
                for (LabelFlowLayout.Cell cell : cells)
                    rows.add(new Row(cell.x(), cell.y(), cell.width(), cell.height(), kind, cell.index()));
            });
    }

    /**
     * Numbers each section from 1 and labels it with the translation for its section key, then
     * stores the cells as section rows.
     */
    private void renderSections(GuiGraphicsExtractor graphics) {
        JsonArray order = StatSetDefinition.object(draft, "tooltip").getAsJsonArray("sectionOrder");
        List<List<Component>> labels = new ArrayList<>();
        for (int i = 0; i < order.size(); i++) labels.add(List.of(LorvifenGameEditorText.literal(
            (i + 1) + ". " + tr("lorvifen.item_settings.section." + order.get(i).getAsString()))));
        completeRows(graphics, "settings.section", completeSections, labels, 604, 168, 164, 118,
            selectedSection, completeMouseX, completeMouseY, cells -> {
                rows.removeIf(row -> "section".equals(row.kind));
                for (LabelFlowLayout.Cell cell : cells)
                    rows.add(new Row(cell.x(), cell.y(), cell.width(), cell.height(), "section", cell.index()));
            });
    }

    private void openCarrierPicker() {
        syncDraft();
        java.util.List<ChoiceEntry> entries = new java.util.ArrayList<>();
        for (String value : CARRIERS) {
            entries.add(choice(value, tr("lorvifen.item_settings.behavior." + value), value));
        }
        openChoice(tr("lorvifen.item_settings.select_behavior"), tr("lorvifen.item_settings.behavior_help"),
            categoryCarrier, entries, carrier -> {
                categoryCarrier = carrier;
                JsonObject category = selected(categories(), selectedCategory);
                if (category != null) category.addProperty("carrier", carrier);
            });
    }

    private void addSettingsTools(String kind, int x, int y, JsonArray values, java.util.Set<com.google.gson.JsonElement> checked) {
        // The select-all box shows as checked only when the list is non-empty and every entry is
        // checked.
        boolean all = values.size() > 0 && values.asList().stream().allMatch(checked::contains);
        addSelectionCheckbox(x, y, all, b -> {
            syncDraft(); listFocus = kind;
            EditorListClipboard.toggleAll(values, checked); init();
        });
        addButton(x + 30, y, 52, tr("lorvifen.common.add"), b -> {
            listFocus = kind; if (kind.equals("category")) addCategory(); else addRarity();
        });
        addButton(x + 88, y, 64, tr("lorvifen.common.delete"), b -> {
            listFocus = kind; if (kind.equals("category")) removeCategory(); else removeRarity();
        }).active = values.size() > 1 && values.asList().stream().anyMatch(checked::contains);
    }

    /**
     * Section order has no clipboard support. After the shortcut is accepted, the C key copies the
     * checked entries, or the selected entry as targets decides, and any other accepted key
     * pastes.
     */
    @Override protected boolean handleListShortcut(int key, int modifiers) {
        if (listFocus.equals("section") || !EditorListClipboard.shortcut(this, key, modifiers)) return false;
        syncDraft();
        boolean category = listFocus.equals("category");
        JsonArray values = category ? categories() : rarities();
        java.util.Set<com.google.gson.JsonElement> checked = category ? checkedCategories : checkedRarities;
        String type = "item.settings." + listFocus;
        if (key == GLFW.GLFW_KEY_C) EditorListClipboard.copy(type,
            EditorListClipboard.targets(values, checked, category ? selectedCategory : selectedRarity));
        else {
            JsonArray pasted = EditorListClipboard.read(type);
            // Pasted entries replace the checked set, so only the new copies end up checked.
            checked.clear();
            for (JsonElement value : pasted) {
                JsonObject copy = value.getAsJsonObject();
                // Each pasted object gets a fresh id built from its own id plus _copy; if that is
                // taken, uniqueId appends _2, _3 and so on.
                copy.addProperty("id", uniqueId(values, StatSetDefinition.string(copy, "id", listFocus) + "_copy"));
                values.add(copy); checked.add(copy);
            }
            pullState(); init();
        }
        return true;
    }

    private void addCategory() {
        syncDraft();
        // The id seed uses the count after adding, for example category_4 when three categories
        // exist, with a numeric suffix if that id is already used.
        JsonArray values = categories(); String id = uniqueId(values, "category_" + (values.size() + 1));
        values.add(ItemEditorSettings.category(id, tr("lorvifen.item_settings.new_category"), "generic"));
        // The new entry becomes the selection so its name and behavior boxes open for editing.
        selectedCategory = values.size() - 1; pullState(); init();
    }

    private void removeCategory() {
        syncDraft();
        JsonArray values = categories();
        // At least one category always remains.
        if (values.size() <= 1) return;
        // Walks backwards so removing index i does not shift entries still to be visited, and
        // stops once one entry is left. Only checked entries are removed: with three categories
        // all checked, indices 2 and 1 go and index 0 stays.
        for (int i = values.size() - 1; i >= 0 && values.size() > 1; i--)
            if (checkedCategories.remove(values.get(i))) values.remove(i);
        selectedCategory = clamp(selectedCategory, 0, values.size() - 1);
        pullState(); init();
    }

    private void selectCategory(int direction) {
        // Moves the selection by one step, held between the first and last category.
        syncDraft(); selectedCategory = clamp(selectedCategory + direction, 0, Math.max(0, categories().size() - 1));
        pullState(); init();
    }

    private void addRarity() {
        syncDraft();
        // Same scheme as addCategory, with a default color for the new rarity.
        JsonArray values = rarities(); String id = uniqueId(values, "rarity_" + (values.size() + 1));
        values.add(ItemEditorSettings.rarity(id, tr("lorvifen.item_settings.new_rarity"), "#D8DDE8"));
        selectedRarity = values.size() - 1; pullState(); init();
    }

    private void removeRarity() {
        syncDraft();
        JsonArray values = rarities();
        // At least one rarity always remains.
        if (values.size() <= 1) return;
        // Backward walk with the same keep-one rule as removeCategory.
        for (int i = values.size() - 1; i >= 0 && values.size() > 1; i--)
            if (checkedRarities.remove(values.get(i))) values.remove(i);
        selectedRarity = clamp(selectedRarity, 0, values.size() - 1);
        pullState(); init();
    }

    private void selectRarity(int direction) {
        syncDraft(); selectedRarity = clamp(selectedRarity + direction, 0, Math.max(0, rarities().size() - 1));
        pullState(); init();
    }

    private void moveSection(int direction) {
        syncDraft();
        JsonArray order = StatSetDefinition.object(draft, "tooltip").getAsJsonArray("sectionOrder");
        // Both ends are clamped, so moving the first section up gives from equal to to and nothing
        // is swapped.
        int from = clamp(selectedSection, 0, order.size() - 1), to = clamp(from + direction, 0, order.size() - 1);
        if (from != to) {
            // Swaps deep copies of the two entries in place and lets the selection follow the
            // moved section.
            JsonElement first = order.get(from).deepCopy(), second = order.get(to).deepCopy();
            order.set(from, second); order.set(to, first); selectedSection = to;
        }
        init();
    }

    /**
     * Brings every derived field into line with draft: clamps the selections, scrolls the lists so
     * the selection shows, and reads the carrier, the showStats flag and the section selection
     * back from the tree.
     */
    private void pullState() {
        JsonArray categories = categories(), rarities = rarities();
        selectedCategory = clamp(selectedCategory, 0, Math.max(0, categories.size() - 1));
        selectedRarity = clamp(selectedRarity, 0, Math.max(0, rarities.size() - 1));
        categoryScroll = ensureVisible(categoryScroll, selectedCategory, categories.size());
        rarityScroll = ensureVisible(rarityScroll, selectedRarity, rarities.size());
        JsonObject category = selected(categories, selectedCategory);
        categoryCarrier = category == null ? "generic" : StatSetDefinition.string(category, "carrier", "generic");
        JsonObject tooltip = StatSetDefinition.object(draft, "tooltip");
        showStats = StatSetDefinition.bool(tooltip, "showStats", true);
        JsonArray order = tooltip.getAsJsonArray("sectionOrder");
        // A missing sectionOrder array leaves the section selection at 0.
        selectedSection = clamp(selectedSection, 0, Math.max(0, order == null ? 0 : order.size() - 1));
    }

    private JsonArray categories() { return array(draft, "categories"); }
    private JsonArray rarities() { return array(draft, "rarities"); }
    /**
     * A missing or non-array value is replaced by a new empty array attached to root, so callers
     * can always add to the result and the change reaches the draft.
     */
    private static JsonArray array(JsonObject root, String key) {
        JsonElement value = root.get(key);
        if (value != null && value.isJsonArray()) return value.getAsJsonArray();
        JsonArray result = new JsonArray();
        root.add(key, result);
        return result;
    }
    /**
     * Clamps the index into range and returns null when the array is empty or the element there is
     * not an object.
     */
    private static JsonObject selected(JsonArray values, int index) {
        return values.size() > 0 && values.get(clamp(index, 0, values.size() - 1)).isJsonObject()
            ? values.get(clamp(index, 0, values.size() - 1)).getAsJsonObject() : null;
    }
    /**
     * Returns the normalized seed if no entry uses it, otherwise tries base_2, base_3 and so on
     * until a free id is found.
     */
    private static String uniqueId(JsonArray values, String seed) {
        String base = StatSetDefinition.normalizeId(seed), candidate = base.isBlank() ? "entry" : base;
        int suffix = 2; while (containsId(values, candidate)) candidate = base + "_" + suffix++;
        return candidate;
    }
    /**
     * Non-object elements are ignored when matching ids.
     */
    private static boolean containsId(JsonArray values, String id) {
        for (JsonElement value : values)
            if (value.isJsonObject() && id.equals(StatSetDefinition.string(value.getAsJsonObject(), "id", ""))) return true;
        return false;
    }
    private void label(GuiGraphicsExtractor graphics, String text, int x, int y) {
        drawTextWithinWidth(graphics, text, x, y, completeTextWidth(x), DrmUiTextColors.primary(),
            DrmUiTextColors.shadowEnabled());
    }

    /**
     * Nothing is drawn when every row fits. For 14 entries with 7 visible the thumb is max(18, 136
     * * 7 / 14) = 68 tall, travel is 68 and the maximum scroll is 7, so scroll 3 puts the thumb 68
     * * 3 / 7 = 29 pixels down. Plain fills are drawn only when the skinned scrollbar reports that
     * it drew nothing.
     */
    private void drawEntryScrollbar(GuiGraphicsExtractor graphics, int x, int y, int total, int visible, int scroll,
                                    boolean dragging) {
        if (total <= visible || visible <= 0) return;
        int maxScroll = Math.max(1, total - visible), thumbHeight = entryThumbHeight(total, visible);
        int travel = Math.max(1, ENTRY_LIST_HEIGHT - thumbHeight);
        int thumbY = y + travel * clamp(scroll, 0, maxScroll) / maxScroll;
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, x, y, 4, ENTRY_LIST_HEIGHT,
            thumbY, thumbHeight, true, dragging)) return;
        graphics.fill(x, y, x + 4, y + ENTRY_LIST_HEIGHT, 0x66202A36);
        graphics.fill(x, thumbY, x + 4, thumbY + thumbHeight, dragging ? 0xFFA7FF70 : 0xFF6FA8FF);
    }

    private boolean beginEntryScrollbarDrag(double mouseX, double mouseY, String kind) {
        // The track x is the list's left edge plus its width minus 5: 38 + 250 - 5 for categories
        // and 326 + 232 - 5 for rarities.
        int x = "category".equals(kind) ? 283 : 553;
        JsonArray values = "category".equals(kind) ? categories() : rarities();
        // The hit area is 10 pixels wide, starting 3 pixels left of the track, and it is active
        // only when the entries exceed the visible rows.
        if (values.size() <= ENTRY_VISIBLE_ROWS || !inside(mouseX, mouseY, x - 3, ENTRY_LIST_Y,
            10, ENTRY_LIST_HEIGHT)) return false;
        int scroll = "category".equals(kind) ? categoryScroll : rarityScroll;
        int thumbHeight = entryThumbHeight(values.size(), ENTRY_VISIBLE_ROWS);
        int maxScroll = Math.max(1, values.size() - ENTRY_VISIBLE_ROWS);
        int travel = Math.max(1, ENTRY_LIST_HEIGHT - thumbHeight);
        int thumbY = ENTRY_LIST_Y + travel * clamp(scroll, 0, maxScroll) / maxScroll;
        // Grabbing the thumb keeps the pointer's offset within it; clicking elsewhere on the track
        // centres the thumb on the pointer.
        int grabOffset = mouseY >= thumbY && mouseY <= thumbY + thumbHeight
            ? clamp((int)Math.round(mouseY) - thumbY, 0, thumbHeight) : thumbHeight / 2;
        if ("category".equals(kind)) {
            categoryScrollbarDragging = true;
            categoryScrollbarGrabOffset = grabOffset;
            categoryScroll = scrollFromMouse(mouseY, values.size(), grabOffset);
        } else {
            rarityScrollbarDragging = true;
            rarityScrollbarGrabOffset = grabOffset;
            rarityScroll = scrollFromMouse(mouseY, values.size(), grabOffset);
        }
        return true;
    }

    /**
     * A negative delta moves one row down the list and a positive one moves one row up, held
     * between 0 and the last full page.
     */
    private static int scrolled(int current, int total, double delta) {
        return clamp(current + (delta < 0 ? 1 : -1), 0, Math.max(0, total - ENTRY_VISIBLE_ROWS));
    }

    /**
     * Maps the thumb's top position to a scroll row. With 14 entries, maxScroll is 7 and travel is
     * 68; a mouse at y 232 with grab offset 34 gives relative 232 - 164 - 34 = 34, and 34 * 7 / 68
     * = 3.5 rounds to 4.
     */
    private static int scrollFromMouse(double mouseY, int total, int grabOffset) {
        int maxScroll = Math.max(0, total - ENTRY_VISIBLE_ROWS);
        if (maxScroll <= 0) return 0;
        int thumbHeight = entryThumbHeight(total, ENTRY_VISIBLE_ROWS);
        int travel = Math.max(1, ENTRY_LIST_HEIGHT - thumbHeight);
        int relative = clamp((int)Math.round(mouseY) - ENTRY_LIST_Y - grabOffset, 0, travel);
        return clamp(Math.round(relative * maxScroll / (float)travel), 0, maxScroll);
    }

    private static int entryThumbHeight(int total, int visible) {
        // The thumb is proportional to the visible share but never shorter than 18: 100 entries
        // with 7 visible give 136 * 7 / 100 = 9, raised to 18.
        return Math.max(18, ENTRY_LIST_HEIGHT * visible / Math.max(1, total));
    }

    /**
     * Moves the scroll by the least amount that shows the selection. With 12 entries the maximum
     * scroll is 5; from scroll 0 with row 9 selected, 9 is at least 0 + 7, so the scroll becomes 9
     * - 7 + 1 = 3.
     */
    private static int ensureVisible(int scroll, int selected, int total) {
        int maxScroll = Math.max(0, total - ENTRY_VISIBLE_ROWS), next = clamp(scroll, 0, maxScroll);
        if (selected < next) next = selected;
        if (selected >= next + ENTRY_VISIBLE_ROWS) next = selected - ENTRY_VISIBLE_ROWS + 1;
        return clamp(next, 0, maxScroll);
    }

    /**
     * One laid-out cell's rectangle, plus its list kind and its index in that list's JSON array or
     * section order.
     */
    private record Row(int x, int y, int width, int height, String kind, int index) {
        boolean contains(double x, double y) { return DatabaseJsonEditorScreen.inside(x, y, this.x, this.y, width, height); }
    }
}
