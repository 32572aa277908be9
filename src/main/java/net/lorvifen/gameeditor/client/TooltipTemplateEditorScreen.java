/*
 * Edits one tooltip template held as a mutable JSON draft: a display name, a derived or fixed id,
 * an enabled flag, four frame colours and an ordered array of typed components. Widgets are built
 * from the draft in buildContentWidgets. syncDraft copies their current text back into the draft,
 * and each action calls it before changing state or calling init(), so typed edits are not lost.
 * The boolean toggle fields mirror the selected component's flags and are re-read by
 * pullComponentToggles whenever the selection or the component changes. The component list records
 * its row hit boxes while rendering, and handleContentClick uses them to change the selection.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.item.TooltipTemplateDefinition;
import net.lorvifen.gameeditor.item.TooltipTemplateDefinitionIndex;
import net.lorvifen.gameeditor.stat.StatSetDefinition;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;

final class TooltipTemplateEditorScreen extends DatabaseJsonEditorScreen {
    /**
     * Pretty-printing Gson used to hand the draft to TooltipTemplateDefinition.fromJson and as the
     * fallback output of currentJson.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Every accepted component type; type() and defaultComponent treat any other name as "text",
     * and this list is what the type chooser offers.
     */
    private static final List<String> TYPES = List.of("section", "text", "pair", "divider", "spacer", "image");
    /**
     * Choices offered for a section component's "source" property.
     */
    private static final List<String> SECTIONS = List.of("set", "bonuses", "requirements", "scaling", "lore");

    /**
     * Root of the template being edited; it is mutated in place, and the components array and
     * frame object live inside it.
     */
    private JsonObject draft = TooltipTemplateDefinition.defaults().root();
    /**
     * Mirrors draft "enabled" so the top-bar switch can show and flip it.
     */
    private boolean enabled = true;
    /**
     * While true, syncDraft derives "id" from the display name on every sync; loading or saving
     * clears it so an existing id is kept.
     */
    private boolean autoId = true;
    /**
     * These three mirror the selected component's translation-key flags; syncDraft writes them
     * back, and pullComponentToggles refreshes them.
     */
    private boolean translationKey;
    private boolean leftTranslationKey;
    private boolean rightTranslationKey;
    /**
     * Index into the components array; it can be 0 while the array is empty, in which case
     * selectedComponent() returns null.
     */
    private int selectedComponent;
    /**
     * Hit boxes of the visible list rows, rebuilt on every render and read by handleContentClick.
     */
    private final ArrayList<Row> componentRows = new ArrayList<>();

    TooltipTemplateEditorScreen(int entityId, DialogueDocument document) {
        super(entityId, document, "lorvifen.tooltip_template_editor.title");
        // Derives the enabled flag and toggle mirrors from the default draft before any widget is
        // built.
        pullState();
    }

    @Override
    protected String jsonKind() {
        return "item_tooltip_template";
    }

    @Override
    protected String titleText() {
        return tr("lorvifen.tooltip_template_editor.title");
    }

    @Override
    protected String subtitleText() {
        return tr("lorvifen.tooltip_template_editor.subtitle");
    }

    @Override
    protected void resetDraft() {
        draft = TooltipTemplateDefinition.defaults().root();
        // A fresh draft starts with the first component selected and the id tracking the name
        // again.
        selectedComponent = 0;
        autoId = true;
        pullState();
    }

    @Override
    protected void syncDraft() {
        // field() returns the box's current text; the draft's stored value is passed as the
        // fallback.
        String name = field("displayName", StatSetDefinition.string(draft, "displayName", "Tooltip Template"));
        draft.addProperty("displayName", name);
        if (autoId) {
            String id = StatSetDefinition.normalizeId(name);
            // A name that normalizes to a blank id still yields a usable id, "tooltip_template".
            draft.addProperty("id", id.isBlank() ? "tooltip_template" : id);
        }
        draft.addProperty("enabled", enabled);
        JsonObject frame = StatSetDefinition.object(draft, "frame");
        frame.addProperty("backgroundStart", field("backgroundStart",
                StatSetDefinition.string(frame, "backgroundStart", "#F0100010")));
        frame.addProperty("backgroundEnd", field("backgroundEnd",
                StatSetDefinition.string(frame, "backgroundEnd", "#F0100010")));
        frame.addProperty("borderStart", field("borderStart",
                StatSetDefinition.string(frame, "borderStart", "#FF505000")));
        frame.addProperty("borderEnd", field("borderEnd",
                StatSetDefinition.string(frame, "borderEnd", "#FF28007F")));
        // Only the selected component has widgets on screen, so only it is written back and the
        // other components stay as they are.
        JsonObject component = selectedComponent();
        if (component == null) {
            return;
        }
        // Section has no case because its only property, "source", is written directly by the
        // chooser callback and has no text box.
        switch (type(component)) {
            case "text" -> {
                component.addProperty("text", field("text", StatSetDefinition.string(component, "text", "")));
                // The flag comes from the switch mirror field, not from a text box.
                component.addProperty("translationKey", translationKey);
                component.addProperty("color", field("color", StatSetDefinition.string(component, "color", "#D8DDE8")));
                component.addProperty("font", field("font", StatSetDefinition.string(component, "font", "")));
            }
            case "pair" -> {
                component.addProperty("left", field("left", StatSetDefinition.string(component, "left", "")));
                component.addProperty("right", field("right", StatSetDefinition.string(component, "right", "")));
                component.addProperty("leftTranslationKey", leftTranslationKey);
                component.addProperty("rightTranslationKey", rightTranslationKey);
                component.addProperty("leftColor", field("leftColor",
                        StatSetDefinition.string(component, "leftColor", "#D8DDE8")));
                component.addProperty("rightColor", field("rightColor",
                        StatSetDefinition.string(component, "rightColor", "#A7FF70")));
                component.addProperty("font", field("font", StatSetDefinition.string(component, "font", "")));
                // Numeric boxes go through integer() with the same number as the default, so a box
                // holding text such as "abc" stores 12 here.
                component.addProperty("gap", integer(field("gap", "12"), 12));
            }
            case "divider" -> {
                component.addProperty("color", field("color",
                        StatSetDefinition.string(component, "color", "#80556172")));
                // A width of 0 is the default divider width both here and in defaultComponent.
                component.addProperty("width", integer(field("width", "0"), 0));
                component.addProperty("thickness", integer(field("thickness", "1"), 1));
            }
            case "spacer" -> component.addProperty("height", integer(field("height", "4"), 4));
            case "image" -> {
                component.addProperty("texture", field("texture", StatSetDefinition.string(component, "texture", "")));
                component.addProperty("width", integer(field("width", "16"), 16));
                component.addProperty("height", integer(field("height", "16"), 16));
                component.addProperty("u", integer(field("u", "0"), 0));
                component.addProperty("v", integer(field("v", "0"), 0));
                component.addProperty("textureWidth", integer(field("textureWidth", "256"), 256));
                component.addProperty("textureHeight", integer(field("textureHeight", "256"), 256));
            }
            default -> {
            }
        }
    }

    @Override
    protected String currentJson() {
        // Round-trips the draft through TooltipTemplateDefinition so the output is its normalized
        // form; if that parse yields null, the raw draft is printed instead.
        TooltipTemplateDefinition normalized = TooltipTemplateDefinition.fromJson(GSON.toJson(draft));
        return normalized == null ? GSON.toJson(draft) : normalized.toJson();
    }

    @Override
    protected String suggestedFileName() {
        // The file name follows the current id, with "tooltip_template" used when the id is
        // missing.
        return sanitizeFile(StatSetDefinition.string(draft, "id", "tooltip_template"), "tooltip_template");
    }

    @Override
    protected void applyLoadedJson(String path, String json) {
        TooltipTemplateDefinition loaded = TooltipTemplateDefinition.fromJson(json);
        // On a failed parse only the status text changes; the current draft and selection are
        // kept.
        if (loaded == null) {
            status = tr("lorvifen.database_editor.status.invalid_json");
            return;
        }
        draft = loaded.root();
        selectedComponent = 0;
        // A loaded template keeps its stored id even if the display name is edited afterwards.
        autoId = false;
        pullState();
    }

    @Override
    protected void afterSuccessfulSave() {
        // Once saved, the id is frozen so later renames do not write to a different file name.
        autoId = false;
        // The local index is reloaded only when the server is not authoritative over the data.
        if (!jsonPipeline.serverAuthoritative()) {
            TooltipTemplateDefinitionIndex.reload();
        }
    }

    @Override
    protected void addTopbarActions(int startX) {
        addButton(startX, 16, 112, tr("lorvifen.tooltip_template_editor.back_to_items"), button -> {
            // Writes pending box text into the draft before leaving; nothing is saved by this
            // button.
            syncDraft();
            EditorGuiScaleGuard.openEditorScreen(new ItemEditorScreen(entityId, document));
        });
        addSwitch(startX + 120, 16, 86, tr("lorvifen.common.enabled"), enabled, button -> {
            // Syncing first keeps typed text, because init() builds the widgets again from the
            // draft.
            syncDraft();
            enabled = !enabled;
            draft.addProperty("enabled", enabled);
            init();
        });
    }

    @Override
    protected void buildContentWidgets() {
        // Re-reads the mirrors so switches built below show what the draft currently holds.
        pullState();
        addBox("displayName", 118, 124, 186,
                StatSetDefinition.string(draft, "displayName", "Tooltip Template"), 128);
        JsonObject frame = StatSetDefinition.object(draft, "frame");
        // Colour boxes allow 9 characters, the length of the default strings such as "#F0100010".
        addBox("backgroundStart", 164, 184, 140,
                StatSetDefinition.string(frame, "backgroundStart", "#F0100010"), 9);
        addBox("backgroundEnd", 164, 212, 140,
                StatSetDefinition.string(frame, "backgroundEnd", "#F0100010"), 9);
        addBox("borderStart", 164, 260, 140,
                StatSetDefinition.string(frame, "borderStart", "#FF505000"), 9);
        addBox("borderEnd", 164, 288, 140,
                StatSetDefinition.string(frame, "borderEnd", "#FF28007F"), 9);
        // List buttons are added even with no components, so an empty template can still gain its
        // first one.
        addButton(338, 438, 58, tr("lorvifen.common.add"), button -> addComponent());
        addButton(402, 438, 66, tr("lorvifen.common.remove"), button -> removeComponent());
        addButton(474, 438, 56, tr("lorvifen.item_editor.move_up"), button -> moveComponent(-1));
        addButton(536, 438, 62, tr("lorvifen.item_editor.move_down"), button -> moveComponent(1));
        JsonObject component = selectedComponent();
        // With nothing selected, neither the type button nor any property editors are created.
        if (component == null) {
            return;
        }
        addButton(724, 124, 204, tr("lorvifen.tooltip_template_editor.type") + ": " + type(component), button -> {
            syncDraft();
            // The chosen value goes to replaceType, which swaps in a default component of that
            // type and drops the old component's properties.
            openStringChoice(tr("lorvifen.tooltip_template_editor.select_type"),
                    tr("lorvifen.tooltip_template_editor.component_help"), type(component), TYPES, this::replaceType);
        });
        buildComponentWidgets(component);
    }

    /**
     * Adds the property editors for the selected component's type, at positions matching the
     * labels drawn in renderComponentLabels.
     */
    private void buildComponentWidgets(JsonObject component) {
        switch (type(component)) {
            case "section" -> addButton(724, 172, 204,
                    tr("lorvifen.tooltip_template_editor.source") + ": " + StatSetDefinition.string(component, "source", "lore"),
                    button -> {
                        syncDraft();
                        openStringChoice(tr("lorvifen.tooltip_template_editor.select_source"),
                                tr("lorvifen.tooltip_template_editor.section_help"),
                                StatSetDefinition.string(component, "source", "lore"), SECTIONS, value -> {
                                    // The callback looks up the selection again when the choice is
                                    // made, instead of writing to the captured object.
                                    JsonObject current = selectedComponent();
                                    if (current != null) {
                                        current.addProperty("source", value);
                                    }
                                });
                    });
            case "text" -> {
                addMultilineBox("text", 650, 184, 278, 70,
                        StatSetDefinition.string(component, "text", ""), 1024);
                addSwitch(650, 262, 136, tr("lorvifen.tooltip_template_editor.translation_key"),
                        translationKey, button -> {
                            syncDraft();
                            translationKey = !translationKey;
                            // Non-null here because these switches are built only when a component
                            // is selected; the flag is written straight into the component so it
                            // survives the rebuild.
                            selectedComponent().addProperty("translationKey", translationKey);
                            init();
                        });
                addColorBox("color", 724, 302, 204,
                        StatSetDefinition.string(component, "color", "#D8DDE8"), 9);
                addBox("font", 724, 340, 204, StatSetDefinition.string(component, "font", ""), 128);
            }
            case "pair" -> {
                addBox("left", 724, 172, 204, StatSetDefinition.string(component, "left", ""), 512);
                addBox("right", 724, 200, 204, StatSetDefinition.string(component, "right", ""), 512);
                addSwitch(650, 228, 136, tr("lorvifen.tooltip_template_editor.left_translation"),
                        leftTranslationKey, button -> {
                            syncDraft();
                            leftTranslationKey = !leftTranslationKey;
                            selectedComponent().addProperty("leftTranslationKey", leftTranslationKey);
                            init();
                        });
                addSwitch(792, 228, 136, tr("lorvifen.tooltip_template_editor.right_translation"),
                        rightTranslationKey, button -> {
                            syncDraft();
                            rightTranslationKey = !rightTranslationKey;
                            selectedComponent().addProperty("rightTranslationKey", rightTranslationKey);
                            init();
                        });
                addColorBox("leftColor", 724, 276, 204,
                        StatSetDefinition.string(component, "leftColor", "#D8DDE8"), 9);
                addColorBox("rightColor", 724, 304, 204,
                        StatSetDefinition.string(component, "rightColor", "#A7FF70"), 9);
                addBox("font", 724, 342, 204, StatSetDefinition.string(component, "font", ""), 128);
                // The box shows the stored gap, 12 when absent; syncDraft parses it back.
                addBox("gap", 724, 380, 80, Integer.toString(StatSetDefinition.integer(component, "gap", 12)), 3);
            }
            case "divider" -> {
                addColorBox("color", 724, 172, 204,
                        StatSetDefinition.string(component, "color", "#80556172"), 9);
                addBox("width", 724, 210, 92,
                        Integer.toString(StatSetDefinition.integer(component, "width", 0)), 4);
                addBox("thickness", 836, 210, 92,
                        Integer.toString(StatSetDefinition.integer(component, "thickness", 1)), 1);
            }
            case "spacer" -> addBox("height", 724, 172, 92,
                    Integer.toString(StatSetDefinition.integer(component, "height", 4)), 2);
            case "image" -> {
                addBox("texture", 724, 172, 204,
                        StatSetDefinition.string(component, "texture", ""), 256);
                addBox("width", 724, 220, 92,
                        Integer.toString(StatSetDefinition.integer(component, "width", 16)), 4);
                addBox("height", 836, 220, 92,
                        Integer.toString(StatSetDefinition.integer(component, "height", 16)), 4);
                addBox("u", 724, 268, 92, Integer.toString(StatSetDefinition.integer(component, "u", 0)), 4);
                addBox("v", 836, 268, 92, Integer.toString(StatSetDefinition.integer(component, "v", 0)), 4);
                addBox("textureWidth", 724, 316, 92,
                        Integer.toString(StatSetDefinition.integer(component, "textureWidth", 256)), 4);
                addBox("textureHeight", 836, 316, 92,
                        Integer.toString(StatSetDefinition.integer(component, "textureHeight", 256)), 4);
            }
            default -> {
            }
        }
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The panels are at least 330 px tall and grow with the editor height.
        int height = Math.max(330, editorHeight() - 130);
        drawPanel(graphics, 24, 98, 292, height);
        drawPanel(graphics, 328, 98, 282, height);
        // The right-hand panel takes the remaining width, with a minimum of 318 px.
        drawPanel(graphics, 622, 98, Math.max(318, editorWidth() - 646), height);
        DrmUiSkinRenderer.drawClientColumnDivider(graphics, 322, 98, height, -11181710);
        DrmUiSkinRenderer.drawClientColumnDivider(graphics, 616, 98, height, -11181710);
        heading(graphics, "lorvifen.tooltip_template_editor.definition", 38, 110);
        label(graphics, tr("lorvifen.common.name"), 38, 130);
        heading(graphics, "lorvifen.tooltip_template_editor.frame", 38, 158);
        label(graphics, tr("lorvifen.tooltip_template_editor.background_start"), 38, 190);
        label(graphics, tr("lorvifen.tooltip_template_editor.background_end"), 38, 218);
        label(graphics, tr("lorvifen.tooltip_template_editor.border_start"), 38, 266);
        label(graphics, tr("lorvifen.tooltip_template_editor.border_end"), 38, 294);
        int noteY = 332;
        // The compatibility note is wrapped to 260 px and drawn at 10 px per line, starting at y
        // 332.
        for (FormattedCharSequence line : font.split(
                LorvifenGameEditorText.literal(tr("lorvifen.tooltip_template_editor.compatibility_note")), 260)) {
            graphics.text(font, line, 38, noteY, DrmUiTextColors.secondary());
            noteY += 10;
        }
        heading(graphics, "lorvifen.tooltip_template_editor.components", 338, 110);
        renderComponentRows(graphics);
        heading(graphics, "lorvifen.tooltip_template_editor.selected_component", 636, 110);
        renderComponentLabels(graphics);
    }

    private void renderComponentRows(GuiGraphicsExtractor graphics) {
        // Rows are rebuilt from scratch each frame, so stale hit boxes never outlive a removal or
        // a reorder.
        componentRows.clear();
        JsonArray values = components();
        // Keeps the selection in range after edits; an empty list clamps it to 0.
        selectedComponent = clamp(selectedComponent, 0, Math.max(0, values.size() - 1));
        // Shows a window of at most 10 rows that keeps the selection fifth where possible. With 25
        // items and 12 selected, start is clamp(8, 0, 15) = 8, so items 8 to 17 show; with 23
        // selected, start is clamp(19, 0, 15) = 15.
        int start = values.size() <= 10 ? 0 : clamp(selectedComponent - 4, 0, values.size() - 10);
        for (int row = 0; row < Math.min(10, values.size()); row++) {
            int index = start + row;
            JsonObject value = objectAt(values, index);
            // A non-object entry is listed as "?" with an empty detail.
            String type = value == null ? "?" : type(value);
            String detail = switch (type) {
                case "section" -> StatSetDefinition.string(value, "source", "lore");
                case "text" -> StatSetDefinition.string(value, "text", "");
                case "pair" -> StatSetDefinition.string(value, "left", "") + " | "
                        + StatSetDefinition.string(value, "right", "");
                case "image" -> StatSetDefinition.string(value, "texture", "");
                default -> "";
            };
            // Rows sit 29 px apart and are 26 px tall, leaving a 3 px gap.
            int y = 138 + row * 29;
            drawListRow(graphics, 338, y, 260, 26, index == selectedComponent,
                    (index + 1) + ". " + type, detail);
            // The hit box stores the absolute array index, not the row number within the window.
            componentRows.add(new Row(338, y, 260, 26, index));
        }
    }

    /**
     * Draws the captions for the selected component's editors; it draws nothing when no component
     * is selected.
     */
    private void renderComponentLabels(GuiGraphicsExtractor graphics) {
        JsonObject component = selectedComponent();
        if (component == null) {
            return;
        }
        switch (type(component)) {
            case "section" -> label(graphics, tr("lorvifen.tooltip_template_editor.source"), 636, 178);
            case "text" -> {
                label(graphics, tr("lorvifen.tooltip_template_editor.text"), 636, 168);
                label(graphics, tr("lorvifen.tooltip_template_editor.color"), 636, 308);
                label(graphics, tr("lorvifen.tooltip_template_editor.font"), 636, 346);
            }
            case "pair" -> {
                label(graphics, tr("lorvifen.tooltip_template_editor.left"), 636, 178);
                label(graphics, tr("lorvifen.tooltip_template_editor.right"), 636, 206);
                label(graphics, tr("lorvifen.tooltip_template_editor.left_color"), 636, 282);
                label(graphics, tr("lorvifen.tooltip_template_editor.right_color"), 636, 310);
                label(graphics, tr("lorvifen.tooltip_template_editor.font"), 636, 348);
                label(graphics, tr("lorvifen.tooltip_template_editor.gap"), 636, 386);
            }
            case "divider" -> {
                label(graphics, tr("lorvifen.tooltip_template_editor.color"), 636, 178);
                label(graphics, tr("lorvifen.tooltip_template_editor.width"), 636, 216);
                label(graphics, tr("lorvifen.tooltip_template_editor.thickness"), 822, 216);
            }
            case "spacer" -> label(graphics, tr("lorvifen.tooltip_template_editor.height"), 636, 178);
            case "image" -> {
                label(graphics, tr("lorvifen.tooltip_template_editor.texture"), 636, 178);
                label(graphics, tr("lorvifen.tooltip_template_editor.size"), 636, 226);
                label(graphics, tr("lorvifen.tooltip_template_editor.uv"), 636, 274);
                label(graphics, tr("lorvifen.tooltip_template_editor.texture_size"), 636, 322);
            }
            default -> {
            }
        }
    }

    @Override
    protected boolean handleContentClick(double mouseX, double mouseY, int button) {
        // Only the primary mouse button selects rows.
        if (button != 0) {
            return false;
        }
        for (Row row : componentRows) {
            if (row.contains(mouseX, mouseY)) {
                // Must run before the index changes, because syncDraft writes the boxes into
                // whichever component is selected at that moment.
                syncDraft();
                selectedComponent = row.index();
                // Loads the newly selected component's flags into the switch mirrors before
                // rebuilding.
                pullComponentToggles();
                init();
                return true;
            }
        }
        return false;
    }

    private void addComponent() {
        syncDraft();
        // A new component is always a default text component appended at the end, and it becomes
        // the selection.
        components().add(defaultComponent("text"));
        selectedComponent = components().size() - 1;
        pullComponentToggles();
        init();
    }

    private void removeComponent() {
        syncDraft();
        JsonArray values = components();
        if (values.size() > 0) {
            // Removes the clamped selection. With 3 items and index 2 removed, the size drops to 2
            // and the clamp below moves the selection to 1.
            values.remove(clamp(selectedComponent, 0, values.size() - 1));
        }
        selectedComponent = clamp(selectedComponent, 0, Math.max(0, values.size() - 1));
        pullComponentToggles();
        init();
    }

    private void moveComponent(int direction) {
        syncDraft();
        JsonArray values = components();
        // With fewer than two components there is nothing to reorder.
        if (values.size() < 2) {
            return;
        }
        int from = clamp(selectedComponent, 0, values.size() - 1);
        // Clamping turns a move of the first item up, or the last item down, into from == to, and
        // the list stays as it is.
        int to = clamp(from + direction, 0, values.size() - 1);
        if (from != to) {
            // The element at "from" is copied out before its slot is overwritten, completing the
            // swap.
            JsonElement first = values.get(from).deepCopy();
            values.set(from, values.get(to).deepCopy());
            values.set(to, first);
            selectedComponent = to;
        }
        init();
    }

    /**
     * Relies on the caller having already synced; the component is replaced wholesale with
     * defaults, then the switch mirrors are re-read.
     */
    private void replaceType(String type) {
        JsonArray values = components();
        if (selectedComponent >= 0 && selectedComponent < values.size()) {
            values.set(selectedComponent, defaultComponent(type));
            pullComponentToggles();
        }
    }

    /**
     * Builds a component holding every property that its type's editors and syncDraft read, with
     * the same defaults they use.
     */
    private static JsonObject defaultComponent(String type) {
        JsonObject value = new JsonObject();
        // The stored type falls back to "text" for names outside TYPES.
        value.addProperty("type", TYPES.contains(type) ? type : "text");
        switch (type) {
            case "section" -> value.addProperty("source", "lore");
            case "text" -> {
                value.addProperty("text", "");
                value.addProperty("translationKey", false);
                value.addProperty("color", "#D8DDE8");
                value.addProperty("font", "");
            }
            case "pair" -> {
                value.addProperty("left", "");
                value.addProperty("right", "");
                value.addProperty("leftTranslationKey", false);
                value.addProperty("rightTranslationKey", false);
                value.addProperty("leftColor", "#D8DDE8");
                value.addProperty("rightColor", "#A7FF70");
                value.addProperty("font", "");
                value.addProperty("gap", 12);
            }
            case "divider" -> {
                value.addProperty("color", "#80556172");
                value.addProperty("width", 0);
                value.addProperty("thickness", 1);
            }
            case "spacer" -> value.addProperty("height", 4);
            case "image" -> {
                value.addProperty("texture", "");
                value.addProperty("width", 16);
                value.addProperty("height", 16);
                value.addProperty("u", 0);
                value.addProperty("v", 0);
                value.addProperty("textureWidth", 256);
                value.addProperty("textureHeight", 256);
            }
            default -> {
            }
        }
        return value;
    }

    /**
     * Re-derives all mirror state from the draft; it is used after any wholesale change to the
     * draft.
     */
    private void pullState() {
        enabled = StatSetDefinition.bool(draft, "enabled", true);
        // The selection is clamped before the toggles are read, so they come from a component that
        // exists.
        selectedComponent = clamp(selectedComponent, 0, Math.max(0, components().size() - 1));
        pullComponentToggles();
    }

    private void pullComponentToggles() {
        JsonObject value = selectedComponent();
        // With no selected component, every flag reads as false.
        translationKey = value != null && StatSetDefinition.bool(value, "translationKey", false);
        leftTranslationKey = value != null && StatSetDefinition.bool(value, "leftTranslationKey", false);
        rightTranslationKey = value != null && StatSetDefinition.bool(value, "rightTranslationKey", false);
    }

    private JsonArray components() {
        // A missing or non-array "components" value is replaced by a new empty array attached to
        // the draft, so callers can add to the result directly.
        JsonElement value = draft.get("components");
        if (value != null && value.isJsonArray()) {
            return value.getAsJsonArray();
        }
        JsonArray result = new JsonArray();
        draft.add("components", result);
        return result;
    }

    private JsonObject selectedComponent() {
        return objectAt(components(), selectedComponent);
    }

    /**
     * Returns null for an out-of-range index or a non-object entry instead of throwing.
     */
    private static JsonObject objectAt(JsonArray values, int index) {
        return index >= 0 && index < values.size() && values.get(index).isJsonObject()
                ? values.get(index).getAsJsonObject() : null;
    }

    private static String type(JsonObject value) {
        // A missing or unknown "type" is treated as "text" for display and editing.
        String type = StatSetDefinition.string(value, "type", "text");
        return TYPES.contains(type) ? type : "text";
    }

    private void heading(GuiGraphicsExtractor graphics, String key, int x, int y) {
        // Headings take a translation key and are drawn in a fixed colour without shadow.
        graphics.text(font, tr(key), x, y, -7489537, false);
    }

    private void label(GuiGraphicsExtractor graphics, String text, int x, int y) {
        graphics.text(font, text, x, y, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
    }

    /**
     * Screen-space hit box of one list row, tied to the index of the component it shows.
     */
    private record Row(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }
}
