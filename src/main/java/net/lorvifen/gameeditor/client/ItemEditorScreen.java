/*
 * Client screen for editing one item definition held as a JSON object. Its widgets sit on four
 * pages (definition, tooltip, rules, attributes) and are built from the draft and from editor-side
 * fields. syncDraft writes typed values and those fields back into the draft before most actions
 * that rebuild widgets, preview, save or send requests. Lore lines form a list with
 * identity-tracked checkboxes, drag reordering, clipboard shortcuts and a styled text field for
 * the selected line. The pickers read data loaded locally or, when the JSON pipeline is
 * server-authoritative, sent by the server through receiveServerJsonLoadResult, which may reopen a
 * picker that is still pending.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.GuiMakerOpenRequest;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.item.DrmItemStackFactory;
import net.lorvifen.gameeditor.item.ItemDefinition;
import net.lorvifen.gameeditor.item.ItemDefinitionIndex;
import net.lorvifen.gameeditor.item.ItemEditorSettings;
import net.lorvifen.gameeditor.item.ItemEditorSettingsIndex;
import net.lorvifen.gameeditor.item.TooltipTemplateDefinitionIndex;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.stat.StatSetDefinition;
import net.lorvifen.gameeditor.stat.StatSetIndex;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * The overrides below are the hooks this screen fills in for its DatabaseJsonEditorScreen base:
 * JSON kind and file name, draft reset, sync and load, widget building, rendering, and mouse,
 * keyboard and overlay input.
 */
final class ItemEditorScreen extends DatabaseJsonEditorScreen {
    /**
     * Pretty-printing Gson shared by all instances. It serializes the draft for
     * ItemDefinition.fromJson, so the draft passes through text before it is parsed back, and it
     * also builds the give-test payload.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Allowed operation values for both the attribute modifier and the scaling entry. pullToggles
     * replaces any other stored value with "add", and chooseOperation only offers these three.
     */
    private static final List<String> OPERATIONS = List.of("add", "multiply_base", "multiply_total");
    /**
     * Allowed slot names. pullToggles maps an unknown stored slot to "any", and chooseSlot offers
     * only these seven.
     */
    private static final List<String> SLOTS = List.of(
            "any",
            "mainhand",
            "offhand",
            "head",
            "chest",
            "legs",
            "feet"
    );
    /**
     * Geometry of the template-item slot in the left panel: an 80 px hit square at (38, 142), with
     * a 72 px slot texture and a 60 px item centred inside it. The texture is inset 4 px and the
     * item 10 px on each side.
     */
    private static final int TEMPLATE_SLOT_X = 38;
    private static final int TEMPLATE_SLOT_Y = 142;
    private static final int TEMPLATE_SLOT_SIZE = 80;
    private static final int TEMPLATE_SLOT_TEXTURE_SIZE = 72;
    private static final int TEMPLATE_ITEM_SIZE = 60;
    /**
     * Id of the last give-test request, whose acknowledgement sets the status; -1 when none is
     * awaited.
     */
    private long testItemRequestId = -1L;

    /**
     * The item definition being edited. Widgets read from it and syncDraft writes back into it; it
     * starts as the defaults' root and is replaced on reset or load.
     */
    private JsonObject draft = ItemDefinition.defaults().root();
    /**
     * Editor-side copies of draft values that switches and pickers change rather than text boxes.
     * pullToggles loads them from the draft and syncDraft writes them back, so they are pulled
     * again whenever the draft is replaced.
     */
    private boolean enabled = true;
    private boolean unbreakable;
    /**
     * Index of the visible page: 0 definition, 1 tooltip, 2 rules, and any other value the
     * attributes page.
     */
    private int itemPage;
    /**
     * Lore list rectangle, set in buildContentWidgets for page 1 and read by renderLoreRows and by
     * drag auto-scrolling.
     */
    private int loreListX;
    private int loreListY;
    private int loreListWidth;
    private int loreListHeight;
    /**
     * Row layout of the lore list. It answers hit tests (contains, at), row bounds and
     * scroll-wheel moves during dragging.
     */
    private final EditorLabelList completeLoreRows = new EditorLabelList();
    /**
     * Captions collected by the EditorFormStyle forms while widgets are built and drawn by
     * completeFormCaptions in renderContent. The list is cleared at the start of each build so
     * captions do not pile up.
     */
    private final List<EditorFormStyle.Caption> formCaptions = new ArrayList<>();
    private String carrier = "weapon";
    private String category = "generic";
    private String rarity = "common";
    private String statSet = "";
    private String itemSetId = "";
    private String tooltipTemplateId = "";
    private boolean showStats = true;
    private String modifierOperation = "add";
    private String modifierSlot = "mainhand";
    private String scalingOperation = "add";
    private String scalingSlot = "mainhand";
    /**
     * While true, syncDraft derives the id from the display name on each sync. Loading a file or
     * saving turns it off so the stored id stays fixed; reset turns it back on.
     */
    private boolean autoId = true;
    /**
     * Which first entry a pending stat picker edits: "requirement", "bonus" or "scaling". It stays
     * non-blank while the picker waits so a late server stat index can reopen it for the same
     * target, and it is cleared once a value is chosen.
     */
    private String statPickerTarget = "";
    /**
     * Choice list for the stat picker, rebuilt for each opening from the selected stat set.
     */
    private final List<DatabaseJsonEditorScreen.ChoiceEntry> availableStats = new ArrayList<>();
    /**
     * Stat set JSON objects from the local index or from the server's stat_index answer. Each set
     * is matched by its "id", and its "stats" array feeds the stat picker.
     */
    private final List<JsonObject> availableStatSets = new ArrayList<>();
    /**
     * Tooltip layout summaries as objects with id, displayName and sourcePath, from the local
     * index or from the server's tooltip_layout_index answer.
     */
    private final List<JsonObject> availableTooltipLayouts = new ArrayList<>();
    /**
     * Set while the tooltip template picker is meant to be open, so a late layout index reopens
     * the picker with fresh choices instead of only rebuilding the page. It is cleared when a
     * layout is chosen.
     */
    private boolean tooltipPickerOpen;
    private ItemEditorSettings editorSettings = ItemEditorSettings.defaults();
    /**
     * Index of the lore line shown in the text box. It is clamped to the list bounds before use
     * because lines can be removed or moved.
     */
    private int selectedLore;
    /**
     * Drag state for lore reordering. loreDragFrom is the pressed row, or -1 when no press is
     * armed; loreDragTarget is the row to insert at; loreDragX/Y is the press point for the drag
     * threshold; lorePointerX/Y is the current pointer for the ghost; loreDragging tells whether
     * the threshold was passed.
     */
    private int loreDragFrom = -1;
    private int loreDragTarget = -1;
    private double loreDragX;
    private double loreDragY;
    private double lorePointerX;
    private double lorePointerY;
    private boolean loreDragging;
    /**
     * Checked lore lines, keyed by object identity. Gson JsonElement equality compares content, so
     * two lines with the same text would merge in an ordinary set. Entries must be the very
     * elements held in the lore array, which is why edits that replace an element move its check
     * mark.
     */
    private final Set<JsonElement> checkedLore = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Screen rectangles of the lore rows as last laid out by renderLoreRows, used by
     * handleContentClick to map a click to a line.
     */
    private final List<LoreRow> loreRows = new ArrayList<>();
    /**
     * Styled editor for the selected lore line. It is reset to null at each rebuild and stays null
     * unless page 1 shows at least one lore line.
     */
    private EditorStyledMultilineField loreField;

    ItemEditorScreen(int entityId, DialogueDocument original) {
        super(entityId, original, "lorvifen.item_editor.title");
        // Support data is loaded first, which in server-authoritative mode also sends three load
        // requests. pullToggles then copies the default draft's values into the editor fields.
        refreshSupportData();
        pullToggles();
    }

    @Override
    protected String jsonKind() {
        return "item_definition";
    }

    @Override
    protected String titleText() {
        return tr("lorvifen.item_editor.title");
    }

    @Override
    protected String subtitleText() {
        return "";
    }

    @Override
    protected void resetDraft() {
        // Check marks refer to elements of the old draft, so they are dropped before the draft is
        // replaced. autoId returns so a new item again derives its id from its name.
        checkedLore.clear();
        draft = ItemDefinition.defaults().root();
        autoId = true;
        pullToggles();
    }

    @Override
    protected void syncDraft() {
        // Pending style changes from the lore field are flushed first, before the selected lore
        // line is rewritten below.
        if (loreField != null) {
            loreField.flushStyles();
        }
        // The name box is read with the draft's stored name as fallback. When autoId is on, the id
        // follows the name, and a name that normalizes to an empty id stores "item".
        String name = field("displayName", StatSetDefinition.string(
                draft, "displayName", "Item"
        ));
        draft.addProperty("displayName", name);
        if (autoId) {
            String derived = StatSetDefinition.normalizeId(name);
            draft.addProperty("id", derived.isBlank() ? "item" : derived);
        }
        draft.addProperty("category", category);
        // The carrier is recomputed from the category on every sync through the editor settings,
        // with the current carrier passed as the fallback.
        carrier = editorSettings.carrierFor(category, carrier);
        draft.addProperty("carrier", carrier);
        draft.addProperty("statSet", statSet);
        draft.addProperty("setId", itemSetId);
        // The penalty box is parsed with 100 as the fallback and clamped to 0..100: "150" stores
        // 100 and "-20" stores 0.
        draft.addProperty(
                "requirementFailurePenaltyPercent",
                clamp(
                        integer(field(
                                "requirementFailurePenaltyPercent",
                                Integer.toString(StatSetDefinition.integer(
                                        draft,
                                        "requirementFailurePenaltyPercent",
                                        100
                                ))
                        ), 100),
                        0,
                        100
                )
        );
        draft.addProperty("enabled", enabled);
        // Stack size is clamped to 1..64, so "0" stores 1 and "99" stores 64; the box allows at
        // most 3 characters.
        draft.addProperty("maxStackSize", clamp(
                integer(field("maxStack", Integer.toString(StatSetDefinition.integer(
                        draft, "maxStackSize", 1
                ))), 1),
                1,
                64
        ));
        draft.addProperty("rarity", rarity);

        // Only the selected lore line is written from the text box. A plain string line is turned
        // into an object here, so after each sync the selected line is an object with a text
        // property.
        JsonArray lore = array(draft, "lore");
        if (lore.size() > 0) {
            selectedLore = clamp(selectedLore, 0, lore.size() - 1);
            JsonElement selectedValue = lore.get(selectedLore);
            JsonObject selectedObject = selectedValue.isJsonObject()
                    ? selectedValue.getAsJsonObject()
                    : new JsonObject();
            String previousText = loreText(lore, selectedLore);
            String nextText = field("loreText", previousText);
            selectedObject.addProperty("text", nextText);
            // translationKey is recomputed only when the text changed, so the flag on unchanged
            // text is kept as stored.
            if (!nextText.equals(previousText)) {
                selectedObject.addProperty(
                        "translationKey",
                        LorvifenGameEditorText.looksLikeTranslationKey(field("loreText", ""))
                );
            }
            // Replacing the object also replaces its previous JsonElement identity,
            // so keep the checkbox meaning deterministic after editing the selected row.
            if (checkedLore.remove(lore.get(selectedLore))) {
                // The fresh object takes over the old element's check mark; otherwise the row
                // would lose its checkbox state when its element identity changes.
                checkedLore.add(selectedObject);
            }
            lore.set(selectedLore, selectedObject);
        }

        JsonObject tooltip = StatSetDefinition.object(draft, "tooltip");
        tooltip.addProperty("showStats", showStats);
        tooltip.addProperty("templateId", tooltipTemplateId);

        // Durability max is floored at 0, so a negative entry stores 0; 0 is also the parse
        // fallback for the box.
        JsonObject durability = StatSetDefinition.object(draft, "durability");
        durability.addProperty("max", Math.max(
                0,
                integer(
                        field("durability", Integer.toString(StatSetDefinition.integer(
                                durability,
                                "max",
                                0
                        ))),
                        0
                )
        ));
        durability.addProperty("unbreakable", unbreakable);
        // The four first-entry syncs run after the simple fields. Each removes its first entry
        // when that entry lacks the stat or attribute it needs, so an incomplete requirement,
        // bonus, modifier or scaling is not kept.
        syncRequirement();
        syncBonus();
        syncModifier();
        syncScaling();
    }

    @Override
    protected String currentJson() {
        // The draft is round-tripped through ItemDefinition so the saved text uses that class's
        // own output. If parsing yields null, the raw draft JSON is returned instead.
        ItemDefinition definition = ItemDefinition.fromJson(GSON.toJson(draft));
        return definition == null ? GSON.toJson(draft) : definition.toJson();
    }

    @Override
    protected String suggestedFileName() {
        // The file name comes from the id, with "item" as the fallback both for a missing id and
        // for sanitizeFile.
        return sanitizeFile(StatSetDefinition.string(draft, "id", "item"), "item");
    }

    @Override
    protected void applyLoadedJson(String path, String json) {
        // An unparsable file leaves the current draft, autoId and selection untouched and only
        // sets the status.
        ItemDefinition definition = ItemDefinition.fromJson(json);
        if (definition == null) {
            status = tr("lorvifen.database_editor.status.invalid_json");
            return;
        }
        draft = definition.root();
        // Loaded items keep their stored id. The selection restarts at the first lore line, and
        // the editor fields are refreshed from the new draft.
        autoId = false;
        selectedLore = 0;
        pullToggles();
    }

    @Override
    protected void afterSuccessfulSave() {
        autoId = false;
        // The local definition index is reloaded only in local mode; in server-authoritative mode
        // no local reload happens.
        if (!jsonPipeline.serverAuthoritative()) {
            ItemDefinitionIndex.reload();
        }
    }

    /** The server's answer to the last give-test request; answers to anything else are ignored. */
    void receiveTestItemResult(long requestId, int npcId, String editorId, String actionId, String targetId,
            boolean success, String message) {
        // Answers are matched on request id, editor id and action id; any other acknowledgement
        // leaves the status unchanged.
        if (requestId != testItemRequestId || !"item_editor".equals(editorId) || !"give_test".equals(actionId)) return;
        // Clearing the id makes a repeated answer for the same request be ignored.
        testItemRequestId = -1L;
        statusError = !success;
        // A failure shows the server's message, or an empty status when none was sent.
        status = success ? tr("lorvifen.item_editor.status.test_given") : message == null ? "" : message;
    }

    @Override
    protected void addTopbarActions(int innerX) {
        // Three top-bar buttons at x offsets 0, 102 and 210 with widths 94, 100 and 112, leaving 8
        // px between them.
        addButton(
                innerX,
                16,
                94,
                tr("lorvifen.item_editor.item_list"),
                button -> openItemTemplatePicker()
        );
        addButton(
                innerX + 102,
                16,
                100,
                tr("lorvifen.item_editor.give_test"),
                button -> {
                    // The draft is synced first so the payload carries the id that the current
                    // name or loaded file gives. The returned request id is stored so only its
                    // acknowledgement updates the status.
                    syncDraft();
                    JsonObject payload = new JsonObject();
                    payload.addProperty("id", StatSetDefinition.string(draft, "id", ""));
                    testItemRequestId = LorvifenGameEditorNetwork.editorActionAcknowledged(
                            "item_editor",
                            entityId,
                            "give_test",
                            "",
                            GSON.toJson(payload)
                    );
                    status = tr("lorvifen.item_editor.status.give_requested");
                }
        );
        addButton(
                innerX + 210,
                16,
                112,
                tr("lorvifen.item_editor.global_settings"),
                button -> {
                    // Unsaved field values are synced into the draft before the settings screen
                    // replaces this one.
                    syncDraft();
                    EditorGuiScaleGuard.openEditorScreen(
                            new ItemEditorSettingsScreen(entityId, document)
                    );
                }
        );
    }

    @Override
    protected void buildContentWidgets() {
        // Each rebuild starts without a lore field and with fresh captions and rows. It re-pulls
        // the editor fields from the draft so switches and pickers show its current values.
        loreField = null;
        pullToggles();
        formCaptions.clear();
        loreRows.clear();
        String[] pageKeys = {
                "lorvifen.item_editor.definition",
                "lorvifen.item_editor.tooltip",
                "lorvifen.item_editor.rules",
                "lorvifen.item_editor.attributes"
        };
        // Page tabs run left to right from x 248, each as wide as its title plus 18 with 6 px
        // gaps. A 40 px title gives a 58 px tab, and the next tab starts at 312.
        int pageX = 248;
        for (int index = 0; index < pageKeys.length; index++) {
            int target = index;
            String pageTitle = tr(pageKeys[index]);
            int width = font.width(pageTitle) + 18;
            addPage(
                    pageX,
                    108,
                    width,
                    pageTitle,
                    itemPage == index,
                    button -> {
                        // Switching page syncs first, so values typed into the boxes of the page
                        // being left are stored before the rebuild.
                        syncDraft();
                        itemPage = target;
                        init();
                    }
            );
            pageX += width + 6;
        }
        // The form spans the right panel minus 280 px; pages 2 and 3 split it into two columns.
        int formWidth = editorWidth() - 280;
        EditorFormStyle.Form form = new EditorFormStyle.Form(
                font,
                248,
                146,
                formWidth,
                formCaptions
        );

        if (itemPage == 0) {
            form.section(tr("lorvifen.item_editor.definition"));
            EditorFormStyle.Rect enabledRow = form.row(
                    tr("lorvifen.item_editor.enable_definition"),
                    40
            );
            // Each switch syncs the draft, flips its field, writes the field into the draft and
            // calls init() so the switch redraws in its new state.
            addSwitch(
                    enabledRow.x(),
                    enabledRow.y(),
                    40,
                    "",
                    enabled,
                    button -> {
                        syncDraft();
                        enabled = !enabled;
                        draft.addProperty("enabled", enabled);
                        init();
                    }
            );
            itemBox(form, "displayName", tr("lorvifen.common.name"), StatSetDefinition.string(
                    draft,
                    "displayName",
                    "Item"
            ), 280, 128);
            itemChoice(
                    form,
                    tr("lorvifen.item_editor.category"),
                    category,
                    button -> openCategoryPicker()
            );
            itemChoice(
                    form,
                    tr("lorvifen.item_editor.rarity"),
                    rarity,
                    button -> openRarityPicker()
            );
            // Box sizes: stack is 72 px wide with 3 characters, durability 72 px with 8
            // characters.
            itemBox(form, "maxStack", tr("lorvifen.editor.form.item.stack"), Integer.toString(
                    StatSetDefinition.integer(draft, "maxStackSize", 1)
            ), 72, 3);
            itemBox(
                    form,
                    "durability",
                    tr("lorvifen.editor.form.item.durability"),
                    Integer.toString(StatSetDefinition.integer(
                            StatSetDefinition.object(draft, "durability"),
                            "max",
                            0
                    )),
                    72,
                    8
            );
            EditorFormStyle.Rect row = form.row(tr("lorvifen.item_editor.unbreakable"), 40);
            addSwitch(
                    row.x(),
                    row.y(),
                    40,
                    "",
                    unbreakable,
                    button -> {
                        syncDraft();
                        unbreakable = !unbreakable;
                        StatSetDefinition.object(draft, "durability").addProperty(
                                "unbreakable",
                                unbreakable
                        );
                        init();
                    }
            );
        } else if (itemPage == 1) {
            form.section(tr("lorvifen.item_editor.tooltip"));
            itemChoice(
                    form,
                    tr("lorvifen.item_editor.tooltip_template"),
                    tooltipTemplateId.isBlank()
                            ? tr("lorvifen.common.not_selected")
                            : tooltipTemplateId,
                    button -> openTooltipTemplatePicker()
            );
            // Both tooltip action buttons share one row. The second starts after the first
            // button's width (text + 18) plus an 8 px gap, which is where the + 26 comes from.
            int actionY = form.y;
            addButton(
                    form.x,
                    actionY,
                    font.width(tr("lorvifen.item_editor.unlink_tooltip")) + 18,
                    tr("lorvifen.item_editor.unlink_tooltip"),
                    button -> {
                        syncDraft();
                        tooltipTemplateId = "";
                        StatSetDefinition.object(draft, "tooltip").addProperty("templateId", "");
                        init();
                    }
            );
            addButton(
                    form.x + font.width(tr("lorvifen.item_editor.unlink_tooltip")) + 26,
                    actionY,
                    font.width(tr("lorvifen.item_editor.open_tooltip_maker")) + 18,
                    tr("lorvifen.item_editor.open_tooltip_maker"),
                    button -> {
                        syncDraft();
                        // The maker opens with the source path of the linked layout, or an empty
                        // path when no entry in availableTooltipLayouts has that id.
                        LorvifenRpgMakerClientApi.openTooltipMaker(new GuiMakerOpenRequest(
                                entityId,
                                document,
                                "tooltip",
                                tooltipSourcePath(tooltipTemplateId),
                                this
                        ));
                    }
            );
            form.y += 28;
            EditorFormStyle.Rect row = form.row(tr("lorvifen.item_editor.show_stats"), 40);
            addSwitch(
                    row.x(),
                    row.y(),
                    40,
                    "",
                    showStats,
                    button -> {
                        syncDraft();
                        showStats = !showStats;
                        StatSetDefinition.object(draft, "tooltip")
                                .addProperty("showStats", showStats);
                        init();
                    }
            );
            JsonArray lore = array(draft, "lore");
            // Checks on elements no longer in the lore array are dropped first, matched by
            // identity, so allChecked and the delete button only count live lines.
            checkedLore.removeIf(element -> lore.asList().stream().noneMatch(value -> value == element));
            // The header checkbox is checked only when the list has lines and every line is
            // checked. Pressing it clears all checks when all were checked, and otherwise checks
            // every line.
            boolean allChecked = lore.size() > 0
                    && lore.asList().stream().allMatch(checkedLore::contains);
            int groupX = form.x + 30;
            int groupY = form.y;
            addSelectionCheckbox(
                    form.x,
                    groupY,
                    allChecked,
                    button -> {
                        syncDraft();
                        if (allChecked) {
                            checkedLore.clear();
                        } else {
                            for (JsonElement element : lore) {
                                checkedLore.add(element);
                            }
                        }
                        init();
                    }
            );
            String[] groupKeys = {
                    "lorvifen.common.add",
                    "lorvifen.common.delete",
                    "lorvifen.item_editor.move_up",
                    "lorvifen.item_editor.move_down"
            };
            // Action buttons start 30 px right of the checkbox and are spaced by text width + 18
            // plus 8 px. Index 0 adds, 1 deletes checked lines, 2 moves the selected line up and 3
            // moves it down.
            for (int action = 0; action < groupKeys.length; action++) {
                int localAction = action;
                String label = tr(groupKeys[action]);
                int width = font.width(label) + 18;
                Button control = addButton(groupX, groupY, width, label, button -> {
                    if (localAction == 0) {
                        addLore();
                    } else if (localAction == 1) {
                        removeLore();
                    } else {
                        moveLore(localAction == 2 ? -1 : 1);
                    }
                });
                if (localAction == 1) {
                    // Delete is disabled while nothing is checked, since removeLore only removes
                    // checked lines.
                    control.active = !checkedLore.isEmpty();
                }
                groupX += width + 8;
            }
            form.y += 28;
            // The lore list rectangle is recorded here for renderLoreRows and drag scrolling; it
            // is at most 520 px wide and 116 px tall.
            loreListX = form.x;
            loreListY = form.y;
            loreListWidth = Math.min(520, form.width);
            loreListHeight = 116;
            form.y += loreListHeight + 10;
            // The text box for the selected line is only built when there are lines. Its key
            // routes creation to the styled field in createMultilineField, with a 512-character
            // limit.
            if (lore.size() > 0) {
                selectedLore = clamp(selectedLore, 0, lore.size() - 1);
                form.note(tr("lorvifen.item_editor.selected_tooltip_line"));
                addMultilineBox(
                        "loreText",
                        form.x,
                        form.y,
                        Math.min(520, form.width),
                        48,
                        loreText(lore, selectedLore),
                        512
                );
                form.y += 56;
            }
        } else if (itemPage == 2) {
            form.section(tr("lorvifen.item_editor.rules"));
            itemChoice(
                    form,
                    tr("lorvifen.item_editor.stat_set"),
                    statSet.isBlank() ? tr("lorvifen.common.not_selected") : statSet,
                    button -> openStatSetPicker()
            );
            itemChoice(
                    form,
                    tr("lorvifen.item_editor.item_set"),
                    itemSetId.isBlank() ? tr("lorvifen.common.not_selected") : itemSetId,
                    button -> openItemSetPicker()
            );
            int actionY = form.y;
            addButton(
                    form.x,
                    actionY,
                    font.width(tr("lorvifen.item_editor.unlink_item_set")) + 18,
                    tr("lorvifen.item_editor.unlink_item_set"),
                    button -> {
                        syncDraft();
                        itemSetId = "";
                        draft.addProperty("setId", "");
                        init();
                    }
            );
            addButton(
                    form.x + font.width(tr("lorvifen.item_editor.unlink_item_set")) + 26,
                    actionY,
                    font.width(tr("lorvifen.item_editor.open_item_set")) + 18,
                    tr("lorvifen.item_editor.open_item_set"),
                    button -> {
                        syncDraft();
                        EditorGuiScaleGuard.openEditorScreen(
                                new ItemSetEditorScreen(entityId, document)
                        );
                    }
            );
            form.y += 34;
            // Two columns share the form width minus a 24 px gutter. A 500 px form gives two 238
            // px columns, the second starting 262 px right of the first.
            int twoColumnWidth = (formWidth - 24) / 2;
            EditorFormStyle.Form requirementForm = new EditorFormStyle.Form(
                    font,
                    form.x,
                    form.y,
                    twoColumnWidth,
                    formCaptions
            );
            requirementForm.section(tr("lorvifen.item_editor.requirement_stat"));
            // firstObject returns a detached empty object when there is no entry, so reading
            // defaults here adds nothing to the draft.
            JsonObject requirement = firstObject(array(draft, "requirements"));
            itemChoice(
                    requirementForm,
                    tr("lorvifen.common.stat"),
                    StatSetDefinition.string(
                            requirement,
                            "stat",
                            tr("lorvifen.common.not_selected")
                    ),
                    button -> openStatPicker("requirement")
            );
            itemBox(requirementForm, "requirementMinimum", tr("lorvifen.item_editor.minimum"), Integer.toString(
                    StatSetDefinition.integer(requirement, "minimum", 0)
            ), 72, 8);
            itemBox(
                    requirementForm,
                    "requirementFailurePenaltyPercent",
                    tr("lorvifen.item_editor.requirement_failure_penalty"),
                    Integer.toString(StatSetDefinition.integer(
                            draft,
                            "requirementFailurePenaltyPercent",
                            100
                    )),
                    72,
                    3
            );
            EditorFormStyle.Form bonusForm = new EditorFormStyle.Form(
                    font,
                    form.x + twoColumnWidth + 24,
                    form.y,
                    twoColumnWidth,
                    formCaptions
            );
            bonusForm.section(tr("lorvifen.item_editor.stat_bonus"));
            JsonObject bonus = firstObject(array(draft, "statBonuses"));
            itemChoice(
                    bonusForm,
                    tr("lorvifen.common.stat"),
                    StatSetDefinition.string(
                            bonus,
                            "stat",
                            tr("lorvifen.common.not_selected")
                    ),
                    button -> openStatPicker("bonus")
            );
            itemBox(bonusForm, "bonusAmount", tr("lorvifen.common.amount"), Integer.toString(
                    StatSetDefinition.integer(bonus, "amount", 0)
            ), 72, 8);
            bonusForm.note(tr("lorvifen.item_editor.requirement_note"));
        } else {
            int twoColumnWidth = (formWidth - 24) / 2;
            // The attributes page replaces the single form with a left column for the modifier and
            // a right column for scaling, both starting at the top of the form area.
            form = new EditorFormStyle.Form(
                    font,
                    248,
                    146,
                    twoColumnWidth,
                    formCaptions
            );
            form.section(tr("lorvifen.item_editor.attributes"));
            JsonObject modifier = firstObject(array(draft, "attributeModifiers"));
            itemChoice(
                    form,
                    tr("lorvifen.common.attribute"),
                    attributeValue(modifier),
                    button -> openAttributePicker("modifier")
            );
            // Decimal amounts are shown with Double.toString, so a stored 2 appears as "2.0";
            // these boxes allow up to 16 characters.
            itemBox(form, "modifierAmount", tr("lorvifen.common.amount"), Double.toString(
                    StatSetDefinition.decimal(modifier, "amount", 0.0D)
            ), 80, 16);
            itemChoice(
                    form,
                    tr("lorvifen.common.operation"),
                    modifierOperation,
                    button -> chooseOperation(false)
            );
            itemChoice(
                    form,
                    tr("lorvifen.common.slot"),
                    modifierSlot,
                    button -> chooseSlot(false)
            );
            form = new EditorFormStyle.Form(
                    font,
                    248 + twoColumnWidth + 24,
                    146,
                    twoColumnWidth,
                    formCaptions
            );
            form.section(tr("lorvifen.item_editor.scaling"));
            JsonObject scaling = firstObject(array(draft, "scaling"));
            itemChoice(
                    form,
                    tr("lorvifen.common.stat"),
                    StatSetDefinition.string(
                            scaling,
                            "stat",
                            tr("lorvifen.common.not_selected")
                    ),
                    button -> openStatPicker("scaling")
            );
            itemChoice(
                    form,
                    tr("lorvifen.common.attribute"),
                    attributeValue(scaling),
                    button -> openAttributePicker("scaling")
            );
            itemBox(form, "scalingPerPoint", tr("lorvifen.item_editor.per_point"), Double.toString(
                    StatSetDefinition.decimal(scaling, "perPoint", 0.0D)
            ), 80, 16);
            itemChoice(
                    form,
                    tr("lorvifen.common.operation"),
                    scalingOperation,
                    button -> chooseOperation(true)
            );
            itemChoice(
                    form,
                    tr("lorvifen.common.slot"),
                    scalingSlot,
                    button -> chooseSlot(true)
            );
        }
    }

    @Override
    protected void renderContent(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        // Two panels: a 208 px left one for the template slot and name, and a right one for the
        // form. Both end 122 px above the editor's bottom edge, with a divider between them at x
        // 236.
        int panelHeight = editorHeight() - 122;
        drawPanel(graphics, 24, 98, 208, panelHeight);
        drawPanel(graphics, 240, 98, editorWidth() - 264, panelHeight);
        DrmUiSkinRenderer.drawClientColumnDivider(
                graphics,
                236,
                98,
                panelHeight,
                -11181710
        );
        // Captions gathered by the forms during the last build are drawn before the lore list.
        completeFormCaptions(graphics, formCaptions);
        if (itemPage == 1) {
            renderLoreRows(graphics);
            // While a drag is active, an insertion marker is drawn at the target row and a ghost
            // label with the dragged line's text follows the pointer.
            if (loreDragging && loreDragTarget >= 0) {
                LabelFlowLayout.Cell target =
                        completeLoreRows.rowBounds(loreDragTarget);
                EditorListDragUi.drawInsertionMarker(
                        graphics,
                        target.x(),
                        target.y(),
                        target.width()
                );
                EditorListDragUi.drawGhost(
                        graphics,
                        lorePointerX,
                        lorePointerY,
                        12.0D,
                        8.0D,
                        Math.min(loreListWidth, 320),
                        24,
                        editorWidth(),
                        editorHeight(),
                        rect -> EditorLabelUi.drawControl(
                                graphics,
                                font,
                                LorvifenGameEditorText.literal(loreText(
                                        array(draft, "lore"),
                                        loreDragFrom
                                )),
                                rect.x(),
                                rect.y(),
                                rect.width(),
                                rect.height(),
                                6,
                                false,
                                -5767312,
                                false
                        )
                );
            }
        }
        String templateItem = StatSetDefinition.string(draft, "templateItem", "");

        int slotX = TEMPLATE_SLOT_X;
        int slotY = TEMPLATE_SLOT_Y;
        // The texture is centred in the 80 px slot: (80 - 72) / 2 = 4, so it starts at (42, 146).
        // When the skin texture is not drawn, a filled and outlined square is drawn in its place.
        int textureX = slotX + (TEMPLATE_SLOT_SIZE - TEMPLATE_SLOT_TEXTURE_SIZE) / 2;
        int textureY = slotY + (TEMPLATE_SLOT_SIZE - TEMPLATE_SLOT_TEXTURE_SIZE) / 2;
        if (!DrmUiSkinRenderer.drawClientScaledItemSlot(
                graphics,
                textureX,
                textureY,
                TEMPLATE_SLOT_TEXTURE_SIZE,
                TEMPLATE_SLOT_TEXTURE_SIZE
        )) {
            graphics.fill(
                    textureX,
                    textureY,
                    textureX + TEMPLATE_SLOT_TEXTURE_SIZE,
                    textureY + TEMPLATE_SLOT_TEXTURE_SIZE,
                    -15591133
            );
            graphics.outline(
                    textureX,
                    textureY,
                    TEMPLATE_SLOT_TEXTURE_SIZE,
                    TEMPLATE_SLOT_TEXTURE_SIZE,
                    -12959926
            );
        }
        // The template item is drawn 60 px large with a 10 px inset, at (48, 152); ids that give
        // an empty stack draw nothing.
        if (!templateItem.isBlank()) {
            ItemStack stack = stackFromItemId(templateItem);
            if (!stack.isEmpty()) {
                ItemRenderUtil.renderScaled(
                        graphics,
                        stack,
                        slotX + (TEMPLATE_SLOT_SIZE - TEMPLATE_ITEM_SIZE) / 2,
                        slotY + (TEMPLATE_SLOT_SIZE - TEMPLATE_ITEM_SIZE) / 2,
                        TEMPLATE_ITEM_SIZE
                );
            }
        }
        String templateLabel = templateItem.isBlank()
                ? tr("lorvifen.common.not_selected")
                : templateItem;
        // Text starts 16 px below the slot, at y 238. The template label and then the display name
        // are wrapped to 180 px at 11 px per line, with a 16 px gap between them.
        int textY = TEMPLATE_SLOT_Y + TEMPLATE_SLOT_SIZE + 16;
        for (String line : EditorFormStyle.wrap(
                font,
                tr("lorvifen.item_editor.template") + ": " + templateLabel,
                180
        )) {
            drawTextWithinWidth(
                    graphics,
                    line,
                    38,
                    textY,
                    completeTextWidth(38),
                    DrmUiTextColors.secondary(),
                    false
            );
            textY += 11;
        }
        textY += 16;
        for (String line : EditorFormStyle.wrap(
                font,
                StatSetDefinition.string(draft, "displayName", ""),
                180
        )) {
            drawTextWithinWidth(
                    graphics,
                    line,
                    38,
                    textY,
                    completeTextWidth(38),
                    DrmUiTextColors.primary(),
                    false
            );
            textY += 11;
        }
    }

    @Override
    protected void renderContentForeground(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        // Nothing happens unless the pointer is over the template slot.
        if (!inside(mouseX, mouseY, TEMPLATE_SLOT_X, TEMPLATE_SLOT_Y,
                TEMPLATE_SLOT_SIZE, TEMPLATE_SLOT_SIZE
        )) {
            return;
        }
        // The hover preview is built from the current, unsaved field values.
        syncDraft();
        // The draft is serialized and reparsed into an ItemDefinition to build the preview stack;
        // an empty stack shows no tooltip.
        ItemStack stack = DrmItemStackFactory.preview(
                ItemDefinition.fromJson(GSON.toJson(draft))
        );
        if (!stack.isEmpty()) {
            graphics.setTooltipForNextFrame(font, stack, mouseX, mouseY);
        }
    }

    /**
     * Draws one line in the primary colour, limited to the width left from x, with shadow set by
     * the text colour settings.
     */
    private void label(GuiGraphicsExtractor graphics, String value, int x, int y) {
        drawTextWithinWidth(
                graphics,
                value,
                x,
                y,
                completeTextWidth(x),
                DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled()
        );
    }

    @Override
    protected boolean handleContentClick(double mouseX, double mouseY, int button) {
        // A right click on the lore text box opens its style popup; other non-left buttons are not
        // handled here.
        if (button == 1
                && loreField != null
                && fieldAllows("loreText", mouseX, mouseY)) {
            return loreField.openStyle(mouseX, mouseY, editorWidth(), editorHeight());
        }
        if (button != 0) {
            return false;
        }
        // A left click on the template slot opens the item picker, like the top-bar item list
        // button.
        if (inside(mouseX, mouseY, TEMPLATE_SLOT_X, TEMPLATE_SLOT_Y, TEMPLATE_SLOT_SIZE, TEMPLATE_SLOT_SIZE)) {
            openItemTemplatePicker();
            return true;
        }
        for (LoreRow row : loreRows) {
            // A row counts only when the label area allows it and the point lies inside both the
            // list viewport and that row's rectangle, so a row rectangle outside the visible list
            // is not hit.
            if (labelAllows("item.lore", mouseX, mouseY)
                    && completeLoreRows.contains(mouseX, mouseY)
                    && row.contains(mouseX, mouseY)) {
                syncDraft();
                // The leftmost 28 px of a row toggle its checkbox. add returns false when the
                // element was already present, so the following remove unchecks it.
                if (mouseX < row.x + 28) {
                    JsonElement value = array(draft, "lore").get(row.index);
                    if (!checkedLore.add(value)) {
                        checkedLore.remove(value);
                    }
                    init();
                    return true;
                }
                // A press elsewhere selects the line and arms a drag from it. The drag only
                // becomes active once the pointer passes EditorListDragUi's threshold.
                selectedLore = row.index;
                loreDragFrom = row.index;
                loreDragTarget = row.index;
                loreDragX = mouseX;
                loreDragY = mouseY;
                loreDragging = false;
                init();
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean handleContentDrag(
            double mouseX,
            double mouseY,
            int button,
            double deltaX,
            double deltaY
    ) {
        if (button == 0 && itemPage == 1 && loreDragFrom >= 0) {
            // The |= keeps the drag active once the threshold was crossed, even if the pointer
            // comes back near the press point.
            loreDragging |= EditorListDragUi.activated(
                    loreDragX,
                    loreDragY,
                    mouseX,
                    mouseY
            );
            lorePointerX = mouseX;
            lorePointerY = mouseY;
            if (loreDragging) {
                // Within 8 px of the list's top or bottom edge, the list scrolls one step toward
                // that edge, so a line can be dragged to rows out of view.
                if (mouseY < loreListY + 8) {
                    completeLoreRows.wheel(mouseX, loreListY + 1, 1.0D);
                } else if (mouseY > loreListY + loreListHeight - 8) {
                    completeLoreRows.wheel(
                            mouseX,
                            loreListY + loreListHeight - 1,
                            -1.0D
                    );
                }
                // The target only changes while the pointer is over a row; between rows the last
                // target is kept.
                int target = completeLoreRows.at(mouseX, mouseY);
                if (target >= 0) {
                    loreDragTarget = target;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean handleContentRelease(
            double mouseX,
            double mouseY,
            int button
    ) {
        // Any left release ends an armed press, even a plain click. The line only moves when a
        // real drag ended over the list on a different row.
        if (button == 0 && loreDragFrom >= 0) {
            if (loreDragging
                    && completeLoreRows.contains(mouseX, mouseY)
                    && loreDragTarget >= 0
                    && loreDragTarget != loreDragFrom) {
                syncDraft();
                JsonArray lore = array(draft, "lore");
                // The line is removed and reinserted through asList, Gson's live list view of the
                // array, at min(target, size). With five lines, dragging index 1 to 3 removes it,
                // leaving four, and inserts it at 3, so it ends up at index 3.
                JsonElement moved = lore.remove(loreDragFrom);
                lore.asList().add(Math.min(
                        loreDragTarget,
                        lore.size()
                ), moved);
                // The selection follows the moved line to its new index.
                selectedLore = loreDragTarget;
            }
            loreDragFrom = -1;
            loreDragging = false;
            init();
            return true;
        }
        return false;
    }

    @Override
    protected boolean handleListShortcut(int keyCode, int modifiers) {
        // Shortcuts only apply on the tooltip page, and only when EditorListClipboard recognises
        // the key combination.
        if (itemPage != 1
                || !EditorListClipboard.shortcut(this, keyCode, modifiers)) {
            return false;
        }
        syncDraft();
        JsonArray lore = array(draft, "lore");
        if (keyCode == GLFW.GLFW_KEY_C) {
            // Copy passes the checked lines and the selected line to EditorListClipboard.targets
            // and stores the result under the "item.lore" clipboard kind.
            EditorListClipboard.copy(
                    "item.lore",
                    EditorListClipboard.targets(
                            lore,
                            checkedLore,
                            selectedLore
                    )
            );
        } else {
            // Any other recognised shortcut pastes: clipboard lines are appended to the lore array
            // with the check set passed along, and the selection moves to the last line.
            EditorListClipboard.append(
                    lore,
                    EditorListClipboard.read("item.lore"),
                    checkedLore
            );
            selectedLore = Math.max(0, lore.size() - 1);
            init();
        }
        return true;
    }

    @Override
    protected EditorMultilineField createMultilineField(
            String key,
            int x,
            int y,
            int width,
            int height,
            String value,
            int maxLength
    ) {
        // Only the lore text box gets the styled field; every other key uses the base
        // implementation.
        if (!"loreText".equals(key)) {
            return super.createMultilineField(
                    key,
                    x,
                    y,
                    width,
                    height,
                    value,
                    maxLength
            );
        }
        // The field is bound to the selected line's object as it is at creation time. Its styles
        // are read from and written to that object's "styles" array, and the field is kept in
        // loreField for the style popup hooks.
        JsonObject styledOwner = array(draft, "lore").get(selectedLore)
                .getAsJsonObject();
        loreField = new EditorStyledMultilineField(
                font,
                x,
                y,
                width,
                height,
                LorvifenGameEditorText.translatable("lorvifen.item_editor.selected_tooltip_line"),
                maxLength,
                value,
                () -> array(styledOwner, "styles"),
                styles -> styledOwner.add("styles", styles)
        );
        return loreField;
    }

    @Override
    protected boolean contentOverlayOpen() {
        // The overlay counts as open exactly while the lore field's style popup is showing; the
        // overlay hooks below forward to it.
        return loreField != null && loreField.styleOpen();
    }

    @Override
    protected void renderContentOverlay(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        if (loreField != null) {
            loreField.renderStyle(graphics, mouseX, mouseY);
        }
    }

    @Override
    protected boolean handleContentOverlayClick(
            double mouseX,
            double mouseY,
            int button
    ) {
        if (loreField != null) {
            loreField.clickStyle(mouseX, mouseY, button);
        }
        // The click is reported as handled even when no lore field exists.
        return true;
    }

    @Override
    protected boolean handleContentOverlayDrag(
            double mouseX,
            double mouseY,
            int button,
            double deltaX,
            double deltaY
    ) {
        return loreField != null && loreField.dragStyle(mouseX, mouseY, button);
    }

    @Override
    protected boolean closeContentOverlay() {
        if (loreField != null) {
            loreField.closeStyle();
        }
        // Closing always reports success, whether or not a lore field was present.
        return true;
    }

    private void openCategoryPicker() {
        syncDraft();
        List<DatabaseJsonEditorScreen.ChoiceEntry> choices = new ArrayList<>();
        // Categories come from the editor settings. Entries that are not objects are skipped, the
        // name falls back to the id, and the description shows the category's carrier, "generic"
        // when absent.
        for (JsonElement element : editorSettings.categories()) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            String id = StatSetDefinition.string(object, "id", "");
            choices.add(choice(
                    id,
                    StatSetDefinition.string(object, "name", id),
                    tr("lorvifen.item_settings.behavior") + ": "
                            + StatSetDefinition.string(object, "carrier", "generic")
            ));
        }
        openDropdownChoice(
                tr("lorvifen.item_editor.select.category"),
                tr("lorvifen.item_editor.select.category_help"),
                category,
                choices,
                value -> {
                    // Choosing a category also recomputes the carrier from the settings and writes
                    // both into the draft, keeping them consistent before the next sync.
                    category = value;
                    carrier = editorSettings.carrierFor(category, carrier);
                    draft.addProperty("category", category);
                    draft.addProperty("carrier", carrier);
                }
        );
    }

    private void openRarityPicker() {
        syncDraft();
        List<DatabaseJsonEditorScreen.ChoiceEntry> choices = new ArrayList<>();
        for (JsonElement element : editorSettings.rarities()) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            String id = StatSetDefinition.string(object, "id", "");
            // The rarity's colour string is shown as the choice description, "#D8DDE8" when
            // absent.
            choices.add(choice(
                    id,
                    StatSetDefinition.string(object, "name", id),
                    StatSetDefinition.string(object, "color", "#D8DDE8")
            ));
        }
        openDropdownChoice(
                tr("lorvifen.item_editor.select.rarity"),
                tr("lorvifen.item_editor.definition"),
                rarity,
                choices,
                value -> {
                    rarity = value;
                    draft.addProperty("rarity", value);
                }
        );
    }

    private void openItemTemplatePicker() {
        syncDraft();
        String current = StatSetDefinition.string(draft, "templateItem", "");
        LorvifenRpgMakerClientApi.openItemPicker(
                this,
                current,
                selected -> {
                    // The picker callback applies the chosen item and calls init() so the name and
                    // stack boxes show the values taken from it.
                    applyItemTemplate(selected);
                    init();
                }
        );
    }

    private void openItemSetPicker() {
        syncDraft();
        openJsonChoice(
                "item_set_definition",
                tr("lorvifen.item_editor.select.item_set"),
                tr("lorvifen.item_editor.select.item_set_help"),
                itemSetId,
                path -> {
                    // Item set choices come from the paths of item_set_definition files; the id is
                    // the file name without .json, normalized.
                    String id = definitionIdFromPath(path);
                    return choice(id, id, path);
                },
                value -> {
                    itemSetId = clean(value);
                    draft.addProperty("setId", itemSetId);
                }
        );
    }

    private void openTooltipTemplatePicker() {
        syncDraft();
        // In local mode the layouts are reloaded from disk before the picker opens. In server mode
        // the picker opens with the last known list, and the flag lets the server's answer reopen
        // it.
        if (!jsonPipeline.serverAuthoritative()) {
            refreshLocalTooltipLayouts();
        }
        tooltipPickerOpen = true;
        openTooltipLayoutChoices();
        if (jsonPipeline.serverAuthoritative()) {
            // The server's layout index reopens this picker when it arrives.
            jsonPipeline.requestLoad("tooltip_layout_index", "");
        }
    }

    private void openTooltipLayoutChoices() {
        List<DatabaseJsonEditorScreen.ChoiceEntry> choices = new ArrayList<>();
        // The list always begins with a blank "not selected" entry. A linked id missing from the
        // known layouts is added as "current value" so it stays visible and selectable.
        choices.add(choice("", tr("lorvifen.common.not_selected"), ""));
        if (!tooltipTemplateId.isBlank()
                && availableTooltipLayouts.stream().noneMatch(value -> tooltipTemplateId.equals(
                StatSetDefinition.string(value, "id", "")
        ))) {
            choices.add(choice(
                    tooltipTemplateId,
                    tooltipTemplateId,
                    tr("lorvifen.item_editor.current_value")
            ));
        }
        for (JsonObject layout : availableTooltipLayouts) {
            String id = StatSetDefinition.string(layout, "id", "");
            // Layouts without an id are skipped. The description is the source path prefixed with
            // gui/, or the legacy label when the layout has no source path.
            if (id.isBlank()) {
                continue;
            }
            String sourcePath = StatSetDefinition.string(layout, "sourcePath", "");
            choices.add(choice(
                    id,
                    StatSetDefinition.string(layout, "displayName", id),
                    sourcePath.isBlank()
                            ? tr("lorvifen.item_editor.tooltip_legacy")
                            : "gui/" + sourcePath
            ));
        }
        openChoice(
                tr("lorvifen.item_editor.select.tooltip_template"),
                tr("lorvifen.item_editor.select.tooltip_template_help"),
                tooltipTemplateId,
                choices,
                value -> {
                    // Selecting stores the cleaned id in the tooltip object and clears the open
                    // flag, so later layout indexes only rebuild the page.
                    tooltipTemplateId = clean(value);
                    StatSetDefinition.object(draft, "tooltip")
                            .addProperty("templateId", tooltipTemplateId);
                    tooltipPickerOpen = false;
                }
        );
    }

    /**
     * Scans the known layouts for one whose id equals the cleaned layoutId and returns its source
     * path, or "" when none matches.
     */
    private String tooltipSourcePath(String layoutId) {
        for (JsonObject layout : availableTooltipLayouts) {
            if (clean(layoutId).equals(
                    StatSetDefinition.string(layout, "id", "")
            )) {
                return StatSetDefinition.string(layout, "sourcePath", "");
            }
        }
        return "";
    }

    private void refreshLocalTooltipLayouts() {
        // Reloads the local template index and replaces the layout list with its summaries, in the
        // id/displayName/sourcePath shape the picker reads.
        TooltipTemplateDefinitionIndex.reload();
        availableTooltipLayouts.clear();
        for (TooltipTemplateDefinitionIndex.Summary summary
                : TooltipTemplateDefinitionIndex.summaries()) {
            JsonObject value = new JsonObject();
            value.addProperty("id", summary.id());
            value.addProperty("displayName", summary.displayName());
            value.addProperty("sourcePath", summary.sourcePath());
            availableTooltipLayouts.add(value);
        }
    }

    private void applyItemTemplate(String itemId) {
        // Blank ids are ignored. Otherwise the template id is stored and, where known, the item's
        // display name and stack size are copied into the draft; with autoId on, the next sync
        // also derives the id from that name.
        String id = clean(itemId);
        if (id.isBlank()) {
            return;
        }
        draft.addProperty("templateItem", id);
        String itemName = EditorValueProvider.itemDisplayName(id);
        if (!itemName.isBlank()) {
            draft.addProperty("displayName", itemName);
        }
        ItemStack stack = stackFromItemId(id);
        if (!stack.isEmpty()) {
            // A vanilla stack size is clamped to the editor's 1..64 range, so 16 stays 16.
            draft.addProperty(
                    "maxStackSize",
                    clamp(stack.getMaxStackSize(), 1, 64)
            );
        }
        status = tr("lorvifen.item_editor.status.template_selected")
                + ": " + id;
    }

    private void openStatSetPicker() {
        syncDraft();
        List<DatabaseJsonEditorScreen.ChoiceEntry> choices = new ArrayList<>();
        choices.add(choice("", tr("lorvifen.common.not_selected"), ""));
        // Stat set choices show the set name with its id as the description; the leading blank
        // entry unlinks the set.
        for (JsonObject set : availableStatSets) {
            String id = StatSetDefinition.string(set, "id", "");
            choices.add(choice(
                    id,
                    StatSetDefinition.string(set, "name", id),
                    id
                    
            ));
        }
        openChoice(
                tr("lorvifen.item_editor.select.stat_set"),
                tr("lorvifen.item_editor.select.stat_set_help"),
                statSet,
                choices,
                value -> {
                    // Switching to another set clears every entry that references a stat.
                    if (!clean(value).equals(statSet)) {
                        // Attribute modifiers are kept, and picking the current set again changes
                        // nothing.
                        statSet = clean(value);
                        draft.addProperty("statSet", statSet);
                        draft.add("requirements", new JsonArray());
                        draft.add("statBonuses", new JsonArray());
                        draft.add("scaling", new JsonArray());
                    }
                }
        );
    }

    private void openStatPicker(String target) {
        openStatPicker(target, true);
    }

    private void openStatPicker(String target, boolean refreshSources) {
        syncDraft();
        // The target is stored on the screen, not only captured in the callback, so
        // receiveServerJsonLoadResult can rebuild the same picker when the stat index arrives.
        statPickerTarget = target == null ? "" : target;
        String currentStat = selectedStatValue(statPickerTarget);
        // The local choices are built first so the picker opens at once with the current data.
        refreshLocalStatChoices(currentStat);
        openChoice(
                tr("lorvifen.item_editor.select.stat"),
                tr("lorvifen.item_editor.select.stat_help"),
                currentStat,
                new ArrayList<>(availableStats),
                value -> {
                    applySelectedStat(statPickerTarget, value);
                    statPickerTarget = "";
                }
        );
        // The server's stat index replaces this list and reopens the picker when it arrives.
        if (refreshSources && jsonPipeline.serverAuthoritative()) {
            jsonPipeline.requestLoad("stat_index", "");
        }
    }

    private void openAttributePicker(String target) {
        syncDraft();
        // The current attribute is read from the first scaling entry for target "scaling", and
        // from the first attribute modifier for any other target.
        String current = "scaling".equals(target)
                ? StatSetDefinition.string(
                        firstObject(array(draft, "scaling")),
                        "attribute",
                        ""
                )
                : StatSetDefinition.string(
                        firstObject(array(draft, "attributeModifiers")),
                        "attribute",
                        ""
                );
        List<DatabaseJsonEditorScreen.ChoiceEntry> choices = new ArrayList<>();
        choices.add(choice("", tr("lorvifen.common.not_selected"), ""));
        // Every attribute id from EditorValueProvider follows the blank entry, labelled with its
        // display name.
        Arrays.stream(EditorValueProvider.attributeIds())
                .forEach(id -> choices.add(choice(
                        id,
                        EditorValueProvider.attributeDisplayName(id),
                        id
                )));
        openChoice(
                tr("lorvifen.item_editor.select.attribute"),
                tr("lorvifen.item_editor.select.attribute_help"),
                current,
                choices,
                value -> {
                    // Picking an attribute creates the first entry if needed. A scaling entry
                    // survives the next sync once it has a stat or an attribute.
                    JsonObject object = ensureFirst(array(
                            draft,
                            "scaling".equals(target) ? "scaling" : "attributeModifiers"
                    ));
                    object.addProperty("attribute", value);
                }
        );
    }

    private void refreshLocalStatChoices(String current) {
        availableStats.clear();
        // Choices are rebuilt from scratch: a blank entry, then the current stat when set so a
        // stat outside the set can still be kept, then the stats of the set whose id equals
        // statSet. When no set matches, only the first two kinds of entry appear.
        availableStats.add(choice("", tr("lorvifen.common.not_selected"), ""));
        if (!clean(current).isBlank()) {
            availableStats.add(choice(
                    current,
                    current,
                    tr("lorvifen.item_editor.current_value")
            ));
        }
        for (JsonObject set : availableStatSets) {
            if (statSet.equals(StatSetDefinition.string(set, "id", ""))) {
                addStatChoices(set);
                return;
            }
        }
    }

    private void addStatChoices(JsonObject set) {
        if (set == null) {
            return;
        }
        // Sets without a "stats" array add nothing. Entries that are not objects, have a blank id,
        // or repeat a value already listed, such as the current stat, are skipped.
        JsonElement rawStats = set.get("stats");
        if (rawStats == null || !rawStats.isJsonArray()) {
            return;
        }
        for (JsonElement element : rawStats.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject stat = element.getAsJsonObject();
            String id = StatSetDefinition.string(stat, "id", "");
            if (id.isBlank() || availableStats.stream().anyMatch(
                    choice -> choice.value().equals(id)
            )) {
                continue;
            }
            availableStats.add(choice(
                    id,
                    StatSetDefinition.string(stat, "name", id),
                    id
            ));
        }
    }

    private String selectedStatValue(String target) {
        // Reads the stat of the first entry for the picker target; an unknown target reads "".
        return switch (target) {
            case "requirement" -> StatSetDefinition.string(
                    firstObject(array(draft, "requirements")),
                    "stat",
                    ""
            );
            case "bonus" -> StatSetDefinition.string(
                    firstObject(array(draft, "statBonuses")),
                    "stat",
                    ""
            );
            case "scaling" -> StatSetDefinition.string(
                    firstObject(array(draft, "scaling")),
                    "stat",
                    ""
            );
            default -> "";
        };
    }

    private void applySelectedStat(String target, String selected) {
        // The target maps to a draft array key; an unknown target makes this a no-op.
        String key = switch (target) {
            case "requirement" -> "requirements";
            case "bonus" -> "statBonuses";
            case "scaling" -> "scaling";
            default -> "";
        };
        if (key.isBlank()) {
            return;
        }
        // Choosing the blank entry removes the first entry of that array. Any other stat creates
        // the first entry if needed and sets its stat.
        if (clean(selected).isBlank()) {
            removeFirst(array(draft, key));
            return;
        }
        ensureFirst(array(draft, key)).addProperty("stat", selected);
    }

    private String pickerLabel(String labelKey, String value) {
        String selected = clean(value);
        return tr(labelKey) + ": "
                + (selected.isBlank()
                        ? tr("lorvifen.common.not_selected")
                        : selected);
    }

    private String attributePickerLabel(String attribute) {
        String value = clean(attribute);
        return tr("lorvifen.common.attribute") + ": "
                + (value.isBlank()
                        ? tr("lorvifen.common.not_selected")
                        : EditorValueProvider.attributeDisplayName(value));
    }

    @Override
    public void receiveServerJsonLoadResult(
            long requestId,
            String kind,
            String path,
            boolean success,
            String json,
            String error
    ) {
        // Server answers are dispatched by kind. Settings, the tooltip layout index and the stat
        // index are handled here, and every other kind goes to the base screen.
        if ("item_editor_settings".equals(kind)) {
            // A failed or unparsable settings answer keeps the current settings. A good one
            // replaces them, re-pulls the fields and rebuilds.
            ItemEditorSettings loaded = success
                    ? ItemEditorSettings.fromJson(json)
                    : null;
            if (loaded != null) {
                editorSettings = loaded;
                pullToggles();
                init();
            }
            return;
        }
        if ("tooltip_layout_index".equals(kind)) {
            receiveTooltipLayoutIndex(success, json);
            return;
        }
        if (!"stat_index".equals(kind)) {
            super.receiveServerJsonLoadResult(
                    requestId,
                    kind,
                    path,
                    success,
                    json,
                    error
            );
            return;
        }
        // A failed stat index answer only sets the status; the current stat sets stay.
        if (!success) {
            if (!success) {
                status = tr("lorvifen.item_editor.status.stat_list_failed");
            }
            return;
        }
        JsonObject index;
        // Parse errors and non-object roots both end in the failed status, with the existing list
        // kept.
        try {
            JsonElement parsed = JsonParser.parseString(json);
            index = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException exception) {
            index = null;
        }
        if (index == null) {
            status = tr("lorvifen.item_editor.status.stat_list_failed");
            return;
        }
        // The list is only replaced after a valid index arrives; each set is stored as a deep copy
        // of the parsed object.
        availableStatSets.clear();
        JsonElement rawSets = index.get("sets");
        if (rawSets != null && rawSets.isJsonArray()) {
            for (JsonElement element : rawSets.getAsJsonArray()) {
                if (element.isJsonObject()) {
                    availableStatSets.add(element.getAsJsonObject().deepCopy());
                }
            }
        }
        // With no stat picker pending the page is rebuilt. Otherwise the choices are rebuilt the
        // same way as in refreshLocalStatChoices, and the picker opens again for the stored
        // target.
        if (statPickerTarget.isBlank()) {
            init();
        } else {
            // Keep an already-open stat picker alive when its authoritative
            // source data arrives after the dialog was created.
            String target = statPickerTarget;
            String current = selectedStatValue(target);
            availableStats.clear();
            availableStats.add(choice(
                    "",
                    tr("lorvifen.common.not_selected"),
                    ""
            ));
            if (!clean(current).isBlank()) {
                availableStats.add(choice(
                        current,
                        current,
                        tr("lorvifen.item_editor.current_value")
                ));
            }
            for (JsonObject set : availableStatSets) {
                if (statSet.equals(StatSetDefinition.string(set, "id", ""))) {
                    addStatChoices(set);
                    break;
                }
            }
            // Reopening here sends no new stat_index request, so the answer does not ask for
            // itself again.
            openChoice(
                    tr("lorvifen.item_editor.select.stat"),
                    tr("lorvifen.item_editor.select.stat_help"),
                    current,
                    new ArrayList<>(availableStats),
                    value -> {
                        applySelectedStat(target, value);
                        statPickerTarget = "";
                    }
            );
        }
    }

    private void receiveTooltipLayoutIndex(boolean success, String json) {
        // Handled like the stat index: a failure only sets the status, and a valid index replaces
        // the layout list. An open tooltip picker is then reopened with the new choices; otherwise
        // the page is rebuilt.
        if (!success) {
            status = tr("lorvifen.item_editor.status.tooltip_list_failed");
            return;
        }
        JsonObject index;
        try {
            JsonElement parsed = JsonParser.parseString(json);
            index = parsed != null && parsed.isJsonObject()
                    ? parsed.getAsJsonObject()
                    : null;
        } catch (RuntimeException exception) {
            index = null;
        }
        if (index == null) {
            status = tr("lorvifen.item_editor.status.tooltip_list_failed");
            return;
        }
        availableTooltipLayouts.clear();
        JsonElement layouts = index.get("layouts");
        if (layouts != null && layouts.isJsonArray()) {
            for (JsonElement element : layouts.getAsJsonArray()) {
                if (element.isJsonObject()) {
                    availableTooltipLayouts.add(element.getAsJsonObject().deepCopy());
                }
            }
        }
        if (tooltipPickerOpen) {
            openTooltipLayoutChoices();
        } else {
            init();
        }
    }

    private static ItemStack stackFromItemId(String itemId) {
        // A failed parse, a missing item or any runtime exception yields ItemStack.EMPTY, so
        // callers only test isEmpty().
        try {
            Identifier id =
                    Identifier.tryParse(clean(itemId));
            Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
            return item == null
                    ? ItemStack.EMPTY
                    : new ItemStack(item);
        } catch (RuntimeException exception) {
            return ItemStack.EMPTY;
        }
    }

    private void refreshSupportData() {
        // Both lists are cleared first, so they only hold data from this load.
        availableStatSets.clear();
        availableTooltipLayouts.clear();
        try {
            // Local indexes are reloaded from disk only in local mode; in either mode the current
            // index contents are read. Any runtime exception falls back to default settings.
            if (!jsonPipeline.serverAuthoritative()) {
                ItemEditorSettingsIndex.reload();
                StatSetIndex.reload();
                TooltipTemplateDefinitionIndex.reload();
            }
            editorSettings = ItemEditorSettingsIndex.current();
            for (StatSetDefinition set : StatSetIndex.all()) {
                availableStatSets.add(set.root());
            }
            for (TooltipTemplateDefinitionIndex.Summary summary
                    : TooltipTemplateDefinitionIndex.summaries()) {
                JsonObject value = new JsonObject();
                value.addProperty("id", summary.id());
                value.addProperty("displayName", summary.displayName());
                value.addProperty("sourcePath", summary.sourcePath());
                availableTooltipLayouts.add(value);
            }
        } catch (RuntimeException exception) {
            editorSettings = ItemEditorSettings.defaults();
        }
        // In server-authoritative mode three loads are requested; their answers arrive in
        // receiveServerJsonLoadResult and replace what was read above.
        if (jsonPipeline.serverAuthoritative()) {
            jsonPipeline.requestLoad("item_editor_settings", "editor_settings.json");
            jsonPipeline.requestLoad("stat_index", "");
            jsonPipeline.requestLoad("tooltip_layout_index", "");
        }
    }

    private void renderLoreRows(GuiGraphicsExtractor graphics) {
        JsonArray lore = array(draft, "lore");
        // The selection is clamped to 0 for an empty list as well, since max(0, -1) keeps the
        // upper bound at 0.
        selectedLore = clamp(selectedLore, 0, Math.max(0, lore.size() - 1));
        List<List<Component>> rows = new ArrayList<>();
        // Each row shows a 1-based number and the line text, so the first line "Sharp edge" reads
        // "1. Sharp edge".
        for (int i = 0; i < lore.size(); i++) {
            rows.add(List.of(LorvifenGameEditorText.literal(
                    (i + 1) + ". " + loreText(lore, i)
            )));
        }
        // The checkbox state of each row is looked up by index in the lore array and then by
        // identity in checkedLore.
        completeLoreRows
                .wrapped(true)
                .checkedRows(index -> index >= 0
                        && index < lore.size()
                        && checkedLore.contains(lore.get(index)));
        completeRows(
                graphics,
                "item.lore",
                completeLoreRows,
                rows,
                loreListX,
                loreListY,
                loreListWidth,
                loreListHeight,
                selectedLore,
                completeMouseX,
                completeMouseY,
                cells -> {
                    // The layout callback replaces loreRows with the rectangles just laid out, so
                    // clicks are tested against what was last drawn.
                    loreRows.clear();
                    for (LabelFlowLayout.Cell cell : cells) {
                        loreRows.add(new LoreRow(
                                cell.x(),
                                cell.y(),
                                cell.width(),
                                cell.height(),
                                cell.index()
                        ));
                    }
                }
        );
    }

    private void addLore() {
        syncDraft();
        // A new line starts empty and untranslated, is appended and is selected, so the text box
        // shows it after the rebuild.
        JsonObject line = new JsonObject();
        line.addProperty("text", "");
        line.addProperty("translationKey", false);
        JsonArray lore = array(draft, "lore");
        lore.add(line);
        selectedLore = lore.size() - 1;
        init();
    }

    private void removeLore() {
        syncDraft();
        JsonArray lore = array(draft, "lore");
        if (lore.size() == 0) {
            return;
        }
        // The selected element is remembered by identity before anything is deleted.
        JsonElement active = lore.get(clamp(selectedLore, 0, lore.size() - 1));
        // Checked lines are removed from the end backwards so earlier indexes stay valid; the
        // check of each removed line is cleared at the same step.
        for (int index = lore.size() - 1; index >= 0; index--) {
            if (checkedLore.remove(lore.get(index))) {
                lore.remove(index);
            }
        }
        // Preserve the same line when possible after a checkbox delete.
        for (int i = 0; i < lore.size(); i++) {
            // With lines A, B, C, D, C selected and A, B checked, C moves to index 0 and stays
            // selected. If the selected line itself was deleted, the old index is clamped:
            // deleting the selected index 3 of four lines leaves 2.
            if (lore.get(i) == active) {
                selectedLore = i;
            }
        }
        selectedLore = clamp(selectedLore, 0, Math.max(0, lore.size() - 1));
        init();
    }

    private void moveLore(int direction) {
        syncDraft();
        JsonArray lore = array(draft, "lore");
        // Fewer than two lines cannot move. The selected line swaps with its neighbour; at the top
        // or bottom the clamped target equals the source and nothing changes.
        if (lore.size() < 2) {
            return;
        }
        int from = clamp(selectedLore, 0, lore.size() - 1);
        int to = clamp(from + direction, 0, lore.size() - 1);
        if (from != to) {
            JsonElement current = lore.get(from);
            JsonElement replacement = lore.get(to);
            lore.set(from, replacement);
            lore.set(to, current);
            selectedLore = to;
        }
        init();
    }

    private void pullToggles() {
        // Copies draft values into the editor fields, with defaults for missing keys; the category
        // falls back to the carrier.
        enabled = StatSetDefinition.bool(draft, "enabled", true);
        carrier = StatSetDefinition.string(draft, "carrier", "generic");
        category = StatSetDefinition.string(draft, "category", carrier);
        rarity = StatSetDefinition.string(draft, "rarity", "common");
        statSet = StatSetDefinition.string(draft, "statSet", "");
        itemSetId = StatSetDefinition.string(draft, "setId", "");
        tooltipTemplateId = StatSetDefinition.string(
                StatSetDefinition.object(draft, "tooltip"),
                "templateId",
                ""
        );
        showStats = StatSetDefinition.bool(
                StatSetDefinition.object(draft, "tooltip"),
                "showStats",
                true
        );
        JsonObject durability = StatSetDefinition.object(draft, "durability");
        unbreakable = StatSetDefinition.bool(durability, "unbreakable", false);
        JsonObject modifier = firstObject(array(draft, "attributeModifiers"));
        // Operation and slot values outside OPERATIONS and SLOTS are replaced, so the dropdowns
        // show an allowed value; a stored slot "ring" becomes "any".
        modifierOperation = normalized(
                OPERATIONS,
                StatSetDefinition.string(modifier, "operation", "add"),
                "add"
        );
        modifierSlot = normalized(
                SLOTS,
                StatSetDefinition.string(modifier, "slot", "any"),
                "any"
        );
        JsonObject scaling = firstObject(array(draft, "scaling"));
        scalingOperation = normalized(
                OPERATIONS,
                StatSetDefinition.string(scaling, "operation", "add"),
                "add"
        );
        scalingSlot = normalized(
                SLOTS,
                StatSetDefinition.string(scaling, "slot", "any"),
                "any"
        );
    }

    private void syncRequirement() {
        JsonArray requirements = array(draft, "requirements");
        JsonObject existing = firstObject(requirements);
        // The stat id is normalized before storing. A blank stat removes the first requirement;
        // otherwise the minimum box is parsed with the stored minimum as the fallback text and 0
        // as the parse fallback.
        String stat = StatSetDefinition.normalizeId(
                StatSetDefinition.string(existing, "stat", "")
        );
        if (stat.isBlank()) {
            removeFirst(requirements);
            return;
        }
        JsonObject value = ensureFirst(requirements);
        value.addProperty("stat", stat);
        value.addProperty("minimum", integer(
                field(
                        "requirementMinimum",
                        Integer.toString(StatSetDefinition.integer(
                                value,
                                "minimum",
                                0
                        ))
                ),
                0
        ));
    }

    private void syncBonus() {
        JsonArray bonuses = array(draft, "statBonuses");
        JsonObject existing = firstObject(bonuses);
        String stat = StatSetDefinition.normalizeId(
                StatSetDefinition.string(existing, "stat", "")
        );
        // Bonuses follow the same pattern as requirements, with the amount stored as a whole
        // number.
        if (stat.isBlank()) {
            removeFirst(bonuses);
            return;
        }
        JsonObject value = ensureFirst(bonuses);
        value.addProperty("stat", stat);
        value.addProperty("amount", integer(
                field(
                        "bonusAmount",
                        Integer.toString(StatSetDefinition.integer(
                                value,
                                "amount",
                                0
                        ))
                ),
                0
        ));
    }

    private void syncModifier() {
        JsonArray modifiers = array(draft, "attributeModifiers");
        JsonObject existing = firstObject(modifiers);
        String attribute = clean(StatSetDefinition.string(existing, "attribute", ""));
        // The first modifier is kept only while an attribute is set. The amount is parsed as a
        // decimal, and the operation and slot come from the editor fields.
        if (attribute.isBlank()) {
            removeFirst(modifiers);
            return;
        }
        JsonObject value = ensureFirst(modifiers);
        value.addProperty("attribute", attribute);
        value.addProperty("amount", decimal(
                field(
                        "modifierAmount",
                        Double.toString(StatSetDefinition.decimal(
                                value,
                                "amount",
                                0.0D
                        ))
                ),
                0.0D
        ));
        value.addProperty("operation", modifierOperation);
        value.addProperty("slot", modifierSlot);
    }

    /**
     * A scaling entry survives a sync while a stat or an attribute is set, so either can be picked
     * first. If both are blank, the first entry is removed.
     */
    private void syncScaling() {
        JsonArray scalings = array(draft, "scaling");
        JsonObject existing = firstObject(scalings);
        String stat = StatSetDefinition.normalizeId(
                StatSetDefinition.string(existing, "stat", "")
        );
        String attribute = clean(StatSetDefinition.string(existing, "attribute", ""));
        if (stat.isBlank() && attribute.isBlank()) {
            removeFirst(scalings);
            return;
        }
        JsonObject value = ensureFirst(scalings);
        // Both stat and attribute are written, even when one of them is blank, along with
        // per-point, operation and slot.
        value.addProperty("stat", stat);
        value.addProperty("attribute", attribute);
        value.addProperty("perPoint", decimal(
                field(
                        "scalingPerPoint",
                        Double.toString(StatSetDefinition.decimal(
                                value,
                                "perPoint",
                                0.0D
                        ))
                ),
                0.0D
        ));
        value.addProperty("operation", scalingOperation);
        value.addProperty("slot", scalingSlot);
    }

    private static JsonArray array(JsonObject root, String key) {
        // Returns the array under key, creating and attaching an empty one when the key is missing
        // or holds a non-array. Even reads can add keys to the draft, and later writes land in it.
        JsonElement element = root.get(key);
        if (element != null && element.isJsonArray()) {
            return element.getAsJsonArray();
        }
        JsonArray created = new JsonArray();
        root.add(key, created);
        return created;
    }

    private static JsonObject firstObject(JsonArray values) {
        // Returns the first element when it is an object, otherwise a fresh detached object;
        // writing to the detached object changes nothing in the array.
        if (values.size() > 0 && values.get(0).isJsonObject()) {
            return values.get(0).getAsJsonObject();
        }
        return new JsonObject();
    }

    private static JsonObject ensureFirst(JsonArray values) {
        // Returns the first object, replacing a non-object first element or appending a new object
        // to an empty array, so writes to the result reach the array.
        if (values.size() > 0 && values.get(0).isJsonObject()) {
            return values.get(0).getAsJsonObject();
        }
        JsonObject created = new JsonObject();
        if (values.size() > 0) {
            values.set(0, created);
        } else {
            values.add(created);
        }
        return created;
    }

    private static void removeFirst(JsonArray values) {
        // Removes index 0 if present; an empty array is left alone.
        if (values.size() > 0) {
            values.remove(0);
        }
    }

    private static String loreText(JsonArray lore, int index) {
        // Out-of-range indexes, such as -1 when no drag is armed, give "". Object lines use "text"
        // and primitive lines their string value.
        if (index < 0 || index >= lore.size()) {
            return "";
        }
        JsonElement element = lore.get(index);
        return element.isJsonObject()
                ? StatSetDefinition.string(element.getAsJsonObject(), "text", "")
                : element.isJsonPrimitive() ? element.getAsString() : "";
    }

    private static String cycle(List<String> values, String current) {
        // Steps to the next value with wrap-around. For three values, "multiply_total" at index 2
        // gives (2 + 1 + 3) % 3 = 0, "add"; an unknown value has index -1 and also gives (-1 + 1 +
        // 3) % 3 = 0.
        int index = values.indexOf(current);
        return values.get((index + 1 + values.size()) % values.size());
    }

    private static String normalized(
            List<String> values,
            String value,
            String fallback
    ) {
        return values.contains(value) ? value : fallback;
    }

    private static String definitionIdFromPath(String path) {
        // Backslashes become slashes so both separators split the path. The last segment loses a
        // .json suffix in any letter case before normalizing, so "sets\Fire.JSON" becomes "Fire".
        String source = clean(path).replace('\\', '/');
        int slash = source.lastIndexOf('/');
        String file = slash >= 0 ? source.substring(slash + 1) : source;
        if (file.toLowerCase(Locale.ROOT).endsWith(".json")) {
            file = file.substring(0, file.length() - 5);
        }
        return StatSetDefinition.normalizeId(file);
    }

    /**
     * Screen rectangle of one laid-out lore row together with the lore index it shows.
     */
    private record LoreRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return DatabaseJsonEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    private String attributeValue(JsonObject object) {
        String value = StatSetDefinition.string(object, "attribute", "");
        // Shows the attribute's display name, or the not-selected text when the attribute is
        // blank.
        return value.isBlank()
                ? tr("lorvifen.common.not_selected")
                : EditorValueProvider.attributeDisplayName(value);
    }

    private void itemBox(
            EditorFormStyle.Form form,
            String key,
            String caption,
            String value,
            int width,
            int maxLength
    ) {
        EditorFormStyle.Rect row = form.row(caption, width);
        // Lays out a captioned row and places a text box under the given key; syncDraft reads the
        // same key back through field.
        addBox(key, row.x(), row.y(), row.width(), value, maxLength);
    }

    private void itemChoice(
            EditorFormStyle.Form form,
            String caption,
            String value,
            Button.OnPress action
    ) {
        // Choice buttons are at least 120 px wide and grow with their text plus 26 px, capped at
        // the form width: a 50 px value gives 120 and a 150 px value 176.
        int width = Math.min(form.width, Math.max(120, font.width(value) + 26));
        EditorFormStyle.Rect row = form.row(caption, width);
        addChoice(row.x(), row.y(), row.width(), value, action);
    }

    private void chooseOperation(boolean scaling) {
        syncDraft();
        openStringChoice(
                tr("lorvifen.item_editor.select.operation"),
                tr(scaling ? "lorvifen.item_editor.scaling" : "lorvifen.item_editor.attributes"),
                scaling ? scalingOperation : modifierOperation,
                OPERATIONS,
                value -> {
                    if (scaling) {
                        scalingOperation = value;
                    } else {
                        modifierOperation = value;
                    }
                    // The chosen operation is stored both in the editor field and in the first
                    // entry, created if needed. syncModifier and syncScaling later keep that entry
                    // only while an attribute or stat is set.
                    ensureFirst(array(
                            draft,
                            scaling ? "scaling" : "attributeModifiers"
                    )).addProperty("operation", value);
                }
        );
    }

    private void chooseSlot(boolean scaling) {
        syncDraft();
        openStringChoice(
                tr("lorvifen.item_editor.select.slot"),
                tr(scaling ? "lorvifen.item_editor.scaling" : "lorvifen.item_editor.attributes"),
                scaling ? scalingSlot : modifierSlot,
                SLOTS,
                value -> {
                    if (scaling) {
                        scalingSlot = value;
                    } else {
                        modifierSlot = value;
                    }
                    // Slots are stored the same way as operations: in the editor field and in the
                    // first entry, which is created if needed.
                    ensureFirst(array(
                            draft,
                            scaling ? "scaling" : "attributeModifiers"
                    )).addProperty("slot", value);
                }
        );
    }

}
