/*
 * Provides an editor screen for a stat set JSON document. It keeps one mutable JsonObject draft,
 * builds widgets from it on every init(), and copies typed text back with syncDraft before any
 * action that changes the draft or rebuilds the widgets. The left column lists stats, the centre
 * column edits set-level fields and the selected stat, and the right column is a scrollable
 * inspector for that stat's cost and its first attribute effect. Toggle and dropdown values are
 * cached in fields that pullToggles refreshes from the draft. GUI and currency picks go through a
 * load request on jsonPipeline and are only accepted when receiveServerJsonLoadResult gets a
 * matching answer.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.GuiMakerOpenRequest;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.stat.StatSetDefinition;
import net.lorvifen.gameeditor.stat.StatSetIndex;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Fills in the DatabaseJsonEditorScreen hooks for the stat_set kind. All edits land in draft. The
 * boolean and string fields below are caches of draft values, so pullToggles must run after draft
 * or selectedStat changes.
 */
final class StatBuilderScreen extends DatabaseJsonEditorScreen {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Root object being edited; its stats array is created on demand by stats().
     */
    private JsonObject draft = StatSetDefinition.defaults().root();
    /**
     * Index into the stats array. selectedStat() and renderStatRows clamp it, so it may be out of
     * range between a deletion and the next use.
     */
    private int selectedStat;
    /**
     * Pixel offset subtracted from the y of every inspector widget and label; kept within 0 to
     * maxInspectorScroll().
     */
    private int inspectorScroll;
    private boolean inspectorDragging;
    /**
     * Distance from the thumb top to the pointer when a drag began, so the thumb does not jump
     * under the cursor.
     */
    private double inspectorGrab;
    private boolean setEnabled = true;
    private boolean keybindOpenEnabled = true;
    private boolean statEnabled = true;
    /**
     * While true, syncDraft derives the set id from its name. Loading or saving turns it off so an
     * existing file keeps its id.
     */
    private boolean autoSetId = true;
    private String costProvider = "experience";
    private String effectOperation = "add";
    private final EditorLabelList completeStats = new EditorLabelList();
    /**
     * Identity-based set, so two stats with identical content are still checked separately.
     * Entries no longer in the array are pruned with retainAll.
     */
    private final Set<JsonElement> checkedStats = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Hit areas from the last render, filled by the layout callback in renderStatRows and read by
     * handleContentClick.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Path whose GUI load answer is awaited; blank means no GUI request is pending.
     * requestedCurrencyPath works the same way for currencies.
     */
    private String requestedGuiPath = "";
    private String requestedCurrencyPath = "";
    StatBuilderScreen(int entityId, DialogueDocument document) { super(entityId, document, "lorvifen.stat_builder.title"); }
    @Override protected String jsonKind() { return "stat_set"; }
    @Override protected String titleText() { return tr("lorvifen.stat_builder.title"); }
    @Override protected String subtitleText() { return tr("lorvifen.stat_builder.subtitle"); }
    /**
     * Restores id tracking and the first selection, then refreshes the cached toggles so the
     * widgets show the default set's values.
     */
    @Override protected void resetDraft() { draft = StatSetDefinition.defaults().root(); autoSetId = true; selectedStat = 0; pullToggles(); }
    /**
     * Every field read passes the value already stored in the draft as its fallback.
     */
    @Override protected void syncDraft() {
        String setName = field("setName", StatSetDefinition.string(draft, "name", "Default Stats"));
        draft.addProperty("name", setName);
        // A normalized id that comes out blank falls back to stat_set.
        if (autoSetId) {
            String generated = StatSetDefinition.normalizeId(setName);
            draft.addProperty("id", generated.isBlank() ? "stat_set" : generated);
        }
        draft.addProperty("enabled", setEnabled);
        draft.addProperty("allowKeybindOpen", keybindOpenEnabled);
        // Set-level values are written even when there are no stats; everything below needs a
        // selected stat object.
        JsonObject stat = selectedStat(); if (stat == null) return;
        stat.addProperty("name", field("statName", StatSetDefinition.string(stat, "name", "Stat")));
        stat.addProperty("description", field("description", StatSetDefinition.string(stat, "description", "")));
        stat.addProperty("enabled", statEnabled);
        int min = integer(field("min", Integer.toString(StatSetDefinition.integer(stat, "min", 0))), 0);
        // max is raised to at least min, so min 10 and max 5 store max 10. The default is then
        // clamped into that range, so 20 becomes 10.
        int max = Math.max(min, integer(field("max", Integer.toString(StatSetDefinition.integer(stat, "max", 99))), 99));
        stat.addProperty("min", min); stat.addProperty("max", max);
        // Default text that does not parse becomes 0 before clamping, so with min 5 it is stored
        // as 5.
        stat.addProperty("default", clamp(integer(field("default", "0"), 0), min, max));
        JsonObject cost = StatSetDefinition.object(stat, "cost");
        cost.addProperty("provider", costProvider);
        // Cost floors: base is at least 1, step at least 0, multiplier at least 0. So base "0"
        // stores 1 and step "-3" stores 0, while unparsable text falls back to 1, 0 and 1.
        cost.addProperty("base", Math.max(1L, longValue(field("costBase", Long.toString(StatSetDefinition.longValue(cost, "base", 1L))), 1L)));
        cost.addProperty("step", Math.max(0L, longValue(field("costStep", Long.toString(StatSetDefinition.longValue(cost, "step", 0L))), 0L)));
        cost.addProperty("multiplier", Math.max(0D, decimal(field("costMultiplier", Double.toString(StatSetDefinition.decimal(cost, "multiplier", 1D))), 1D)));
        // create=true adds an empty attribute effect when none exists, so the fields below always
        // have a target. The last line removes it again when no attribute is chosen, so an
        // untouched stat gains no empty effect.
        JsonObject effect = firstAttributeEffect(stat, true);
        String attribute = StatSetDefinition.string(effect, "attribute", "");
        effect.addProperty("attribute", attribute);
        effect.addProperty("operation", effectOperation);
        effect.addProperty("base", decimal(field("effectBase", Double.toString(StatSetDefinition.decimal(effect, "base", 0D))), 0D));
        effect.addProperty("perPoint", decimal(field("effectPerPoint", Double.toString(StatSetDefinition.decimal(effect, "perPoint", 0D))), 0D));
        if (attribute.isBlank()) removeEffect(stat, effect);
    }
    /**
     * Round-trips the draft through StatSetDefinition to produce normalized output. If that parse
     * fails, the raw pretty-printed draft is returned instead.
     */
    @Override protected String currentJson() {
        StatSetDefinition normalized = StatSetDefinition.fromJson(GSON.toJson(draft));
        return normalized == null ? GSON.toJson(draft) : normalized.toJson();
    }
    /**
     * Uses the set id as the file name, sanitized, with stat_set as the fallback.
     */
    @Override protected String suggestedFileName() { return sanitizeFile(StatSetDefinition.string(draft, "id", "stat_set"), "stat_set"); }
    /**
     * Invalid JSON leaves the current draft untouched and only reports a status.
     */
    @Override protected void applyLoadedJson(String path, String json) {
        StatSetDefinition loaded = StatSetDefinition.fromJson(json);
        if (loaded == null) { status = tr("lorvifen.database_editor.status.invalid_json"); return; }
        draft = loaded.root(); autoSetId = false; selectedStat = 0; pullToggles();
    }
    /**
     * After a save, the id stops following the name. The local index is reloaded only when the
     * pipeline is not server-authoritative.
     */
    @Override protected void afterSuccessfulSave() { autoSetId = false; if (!jsonPipeline.serverAuthoritative()) StatSetIndex.reload(); }
    @Override protected void addTopbarActions(int startX) {
        // Opens the GUI maker on the stat_allocation type with the set's current layout path. A
        // layout saved there writes its path back into the draft.
        addButton(startX, 16, 96, tr("lorvifen.stat_builder.open_gui"), button -> {
            syncDraft(); String gui = StatSetDefinition.string(draft, "gui", "default_stat_gui.json");
            EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(new GuiMakerOpenRequest(entityId, document, "stat_allocation", gui, this)).onLayoutSaved(path -> draft.addProperty("gui", path)));
        });
        // The order is sync, flip, write, then init. Syncing first keeps typed text, because init
        // rebuilds every box from the draft.
        addSwitch(startX + 104, 16, 90, tr("lorvifen.common.enabled"), setEnabled, button -> { syncDraft(); setEnabled = !setEnabled; draft.addProperty("enabled", setEnabled); init(); });
        // With a server-authoritative pipeline, the id is sent as an editor action. Otherwise the
        // local index is reloaded and activated, and a failure reports its message and returns
        // before the requested status is set.
        addButton(startX + 202, 16, 92, tr("lorvifen.stat_builder.set_active"), button -> {
            syncDraft(); String id = StatSetDefinition.string(draft, "id", "");
            if (jsonPipeline.serverAuthoritative()) {
                JsonObject payload = new JsonObject(); payload.addProperty("id", id);
                LorvifenGameEditorNetwork.editorAction("stat_builder", entityId, "set_active", GSON.toJson(payload));
            } else try { StatSetIndex.reload(); StatSetIndex.setActive(id); } catch (Exception exception) { status = tr("lorvifen.stat_builder.status.active_failed") + ": " + clean(exception.getMessage()); return; }
            status = tr("lorvifen.stat_builder.status.active_requested") + ": " + id;
        });
    }

    /**
     * Runs on each init. The scroll is re-clamped because the editor height may have changed, and
     * checked stats no longer in the array are dropped.
     */
    @Override protected void buildContentWidgets() {
        inspectorScroll = clamp(inspectorScroll, 0, maxInspectorScroll());
        checkedStats.retainAll(stats().asList()); pullToggles();
        int centerX = 338; int rightX = 628;
        addBox("setName", centerX, 118, 250, StatSetDefinition.string(draft, "name", "Default Stats"), 128);
        addButton(centerX, 148, 250, pickerLabel("lorvifen.common.gui", StatSetDefinition.string(draft, "gui", "default_stat_gui.json")), button -> openGuiPicker());
        addSwitch(centerX, 178, 250, tr("lorvifen.stat_builder.allow_keybind_open"), keybindOpenEnabled, button -> { syncDraft(); keybindOpenEnabled = !keybindOpenEnabled; draft.addProperty("allowKeybindOpen", keybindOpenEnabled); init(); });
        // The select-all box shows as checked only when the list is non-empty and every stat is
        // checked.
        addSelectionCheckbox(38, 130, stats().size() > 0 && stats().asList().stream().allMatch(checkedStats::contains), button -> { syncDraft(); EditorListClipboard.toggleAll(stats(), checkedStats); init(); });
        // Delete is enabled only while at least one stat is checked.
        addButton(66, 130, 62, tr("lorvifen.common.add"), button -> addStat()); addButton(136, 130, 82, tr("lorvifen.common.delete"), button -> removeStat()).active = !checkedStats.isEmpty();

        // Without a selected stat object, only the set-level controls and the list are built.
        JsonObject stat = selectedStat(); if (stat == null) return;
        addBox("statName", centerX, 234, 250, StatSetDefinition.string(stat, "name", "Stat"), 128);
        addBox("description", centerX, 264, 250, StatSetDefinition.string(stat, "description", ""), 256);
        addButton(centerX, 294, 250, pickerLabel("lorvifen.common.icon_item", StatSetDefinition.string(stat, "iconItem", "")), button -> openIconPicker());
        addBox("min", centerX, 336, 70, Integer.toString(StatSetDefinition.integer(stat, "min", 0)), 8);
        addBox("max", centerX + 88, 336, 70, Integer.toString(StatSetDefinition.integer(stat, "max", 99)), 8);
        addBox("default", centerX + 176, 336, 74, Integer.toString(StatSetDefinition.integer(stat, "default", 0)), 8);
        addSwitch(centerX, 374, 120, tr("lorvifen.common.stat_enabled"), statEnabled, button -> { syncDraft(); statEnabled = !statEnabled; JsonObject selected = selectedStat(); if (selected != null) selected.addProperty("enabled", statEnabled); init(); });

        JsonObject cost = StatSetDefinition.object(stat, "cost");
        // The dropdown callback writes the chosen provider straight into the selected stat's cost
        // as well as the cache, so the next syncDraft keeps it.
        addInspectorButton(rightX, 128, tr("lorvifen.stat_builder.cost_provider") + ": " + costProviderLabel(costProvider), button -> { syncDraft(); openDropdownChoice(tr("lorvifen.stat_builder.select.cost_provider"), tr("lorvifen.stat_builder.cost"), costProvider, List.of(choice("item", tr("lorvifen.stat_builder.cost_provider.item"), ""), choice("experience", tr("lorvifen.stat_builder.cost_provider.experience"), ""), choice("currency", tr("lorvifen.stat_builder.cost_provider.currency"), "")), value -> { costProvider = value; JsonObject selected = selectedStat(); if (selected != null) StatSetDefinition.object(selected, "cost").addProperty("provider", value); }); });
        // The second inspector row depends on the provider: a currency picker, an item picker, or
        // nothing for experience.
        if ("currency".equals(costProvider)) addInspectorButton(rightX, 160, pickerLabel("lorvifen.common.currency_id", StatSetDefinition.string(cost, "currencyId", "")), button -> openCurrencyPicker());
        else if ("item".equals(costProvider)) addInspectorButton(rightX, 160, pickerLabel("lorvifen.stat_builder.cost_item", StatSetDefinition.string(cost, "itemId", "")), button -> openCostItemPicker());
        addInspectorBox("costBase", rightX, 198, 88, Long.toString(StatSetDefinition.longValue(cost, "base", 1L)), 19);
        addInspectorBox("costStep", rightX + 104, 198, 88, Long.toString(StatSetDefinition.longValue(cost, "step", 0L)), 19);
        addInspectorBox("costMultiplier", rightX + 208, 198, 88, Double.toString(StatSetDefinition.decimal(cost, "multiplier", 1D)), 16);

        // create=false returns a detached empty object when the stat has no attribute effect, so
        // building widgets adds no effect.
        JsonObject effect = firstAttributeEffect(stat, false);
        addInspectorControl(rightX, effectsY() + 16, 160, pickerLabel("lorvifen.common.attribute", StatSetDefinition.string(effect, "attribute", "")), button -> openAttributePicker());
        addInspectorControl(rightX + 172, effectsY() + 16, 124, operationLabel(effectOperation), button -> {
            syncDraft();
            openDropdownChoice(tr("lorvifen.stat_builder.select.operation"), tr("lorvifen.stat_builder.attribute_effect"), effectOperation, List.of(choice("add", operationLabel("add"), tr("lorvifen.stat_builder.operation.add.help")), choice("multiply_base", operationLabel("multiply_base"), tr("lorvifen.stat_builder.operation.multiply_base.help")), choice("multiply_total", operationLabel("multiply_total"), tr("lorvifen.stat_builder.operation.multiply_total.help"))), value -> {
                effectOperation = normalizeOperation(value); JsonObject selected = selectedStat(); if (selected != null) firstAttributeEffect(selected, true).addProperty("operation", effectOperation);
            });
        });
        addInspectorBox("effectBase", rightX, effectsY() + 62, 120, Double.toString(StatSetDefinition.decimal(effect, "base", 0D)), 16);
        addInspectorBox("effectPerPoint", rightX + 152, effectsY() + 62, 120, Double.toString(StatSetDefinition.decimal(effect, "perPoint", 0D)), 16);
    }
    private String operationLabel(String operation) { return tr("lorvifen.stat_builder.operation." + normalizeOperation(operation)); }
    private void addInspectorButton(int x, int y, String label, Button.OnPress press) {
        // Width is the label width plus 24, at least 80, and capped to end 24 px before the
        // editor's right edge. A 40 px label gets 80; a 300 px label at x 628 in a 900 px editor
        // gets min(248, 324) = 248.
        int width = Math.min(editorWidth() - x - 24, Math.max(80, font.width(label) + 24));
        addInspectorControl(x, y, width, label, press);
    }
    private int inspectorBottom() { return editorHeight() - 40; }
    private int effectsY() { return 272; }
    /**
     * Inspector content ends at effectsY() + 122 = 394, and the maximum scroll is how far that
     * passes inspectorBottom(). An editor height of 380 gives bottom 340 and a maximum of 54,
     * while a height of 500 gives 0.
     */
    private int maxInspectorScroll() { return Math.max(0, effectsY() + 122 - inspectorBottom()); }
    /**
     * A row counts as visible only if it lies wholly between y 106 and inspectorBottom() after
     * scrolling. Partly visible rows are skipped, not clipped.
     */
    private boolean inspectorRowVisible(int y, int height) { return y - inspectorScroll >= 106 && y - inspectorScroll + height <= inspectorBottom(); }
    private void addInspectorControl(int x, int y, int width, String label, Button.OnPress press) { if (inspectorRowVisible(y, 20)) addButton(x, y - inspectorScroll, width, label, press); }
    private void addInspectorBox(String key, int x, int y, int width, String value, int maxLength) { if (inspectorRowVisible(y, 20)) addBox(key, x, y - inspectorScroll, width, value, maxLength); }
    @Override protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float tick) {
        // The panels are at least 300 px tall, and the right panel is at least 322 px wide.
        int height = Math.max(300, editorHeight() - 130);
        drawPanel(g, 24, 98, 210, height); drawPanel(g, 246, 98, 356, height); drawPanel(g, 614, 98, Math.max(322, editorWidth() - 638), height);
        DrmUiSkinRenderer.drawClientColumnDivider(g, 240, 98, height, 0xFF556172); DrmUiSkinRenderer.drawClientColumnDivider(g, 608, 98, height, 0xFF556172);
        drawTextWithinWidth(g, tr("lorvifen.stat_builder.stats"), 36, 110, completeTextWidth(36), 0xFF8DB7FF, false);
        drawTextWithinWidth(g, tr("lorvifen.stat_builder.set_settings"), 260, 110, completeTextWidth(260), 0xFF8DB7FF, false);
        drawTextWithinWidth(g, tr("lorvifen.common.name"), 260, 124, completeTextWidth(260), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawTextWithinWidth(g, tr("lorvifen.stat_builder.selected_stat"), 260, 212, completeTextWidth(260), 0xFF8DB7FF, false);
        drawTextWithinWidth(g, tr("lorvifen.common.name"), 260, 240, completeTextWidth(260), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawTextWithinWidth(g, tr("lorvifen.common.description"), 260, 270, completeTextWidth(260), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawTextWithinWidth(g, tr("lorvifen.common.minimum"), 338, 318, completeTextWidth(338), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        drawTextWithinWidth(g, tr("lorvifen.common.maximum"), 426, 318, completeTextWidth(426), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        drawTextWithinWidth(g, tr("lorvifen.common.default"), 514, 318, completeTextWidth(514), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        // Inspector labels go through label(), which applies the scroll offset and the same
        // visibility test as the widgets.
        label(g, "lorvifen.stat_builder.cost", 628, 110, 296); label(g, "lorvifen.common.base", 628, 182, 88); label(g, "lorvifen.common.step", 732, 182, 88); label(g, "lorvifen.common.multiplier", 836, 182, 88); label(g, "lorvifen.stat_builder.cost.formula", 628, 228, editorWidth() - 652); label(g, "lorvifen.stat_builder.cost.rounding", 628, 242, editorWidth() - 652);
        label(g, "lorvifen.stat_builder.attribute_effect", 628, effectsY(), 296); label(g, "lorvifen.stat_builder.effect.base", 628, effectsY() + 46, 120); label(g, "lorvifen.item_editor.per_point", 780, effectsY() + 46, 120); label(g, "lorvifen.stat_builder.effect.formula", 628, effectsY() + 90, editorWidth() - 652); label(g, "lorvifen.stat_builder.operation." + normalizeOperation(effectOperation) + ".help", 628, effectsY() + 104, editorWidth() - 652);
        // Stat rows are drawn last, and drawing them also refreshes the rows hit areas.
        inspectorDivider(g, 258); drawInspectorScrollbar(g); renderStatRows(g);
    }
    private void label(GuiGraphicsExtractor g, String key, int x, int y, int width) { if (!inspectorRowVisible(y, 9)) return; drawTextWithinWidth(g, tr(key), x, y - inspectorScroll, width, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled()); }
    private void inspectorDivider(GuiGraphicsExtractor g, int y) { if (inspectorRowVisible(y, 1)) g.fill(628, y - inspectorScroll, editorWidth() - 40, y - inspectorScroll + 1, 0xFF556172); }
    /**
     * Thumb size is proportional to viewport / (viewport + max scroll), at least 28. long math
     * keeps the product from overflowing. A viewport of 234 with max 54 gives 234 * 234 / 288 =
     * 190.
     */
    private int thumbHeight() { int viewport = inspectorBottom() - 106; return Math.max(28, (int) ((long) viewport * viewport / (viewport + maxInspectorScroll()))); }
    /**
     * Maps scroll 0..max onto the track from 106 to bottom minus the thumb height. Max(1) guards
     * the division when nothing scrolls. Scroll 27 with track 44 and max 54 gives 106 + 22 = 128.
     */
    private int thumbY() { return 106 + (int) ((long) inspectorScroll * (inspectorBottom() - 106 - thumbHeight()) / Math.max(1, maxInspectorScroll())); }
    private void drawInspectorScrollbar(GuiGraphicsExtractor g) { if (maxInspectorScroll() == 0) return; int x = editorWidth() - 34; g.fill(x, 106, x + 6, inspectorBottom(), 0xFF202832); g.fill(x, thumbY(), x + 6, thumbY() + thumbHeight(), 0xFF8DB7FF); }
    /**
     * Does nothing when the clamped value is unchanged. Otherwise it syncs first, because init
     * rebuilds the boxes and rows scrolled out of view get no widget.
     */
    private void scrollInspector(int value) { int next = clamp(value, 0, maxInspectorScroll()); if (next == inspectorScroll) return; syncDraft(); inspectorScroll = next; init(); }
    /**
     * Only the wheel over the inspector column scrolls it, 28 px per unit of delta; a positive
     * delta moves content toward the top.
     */
    @Override protected boolean handleContentScroll(double x, double y, double delta) { if (x < 614 || x > editorWidth() - 24 || y < 98 || y > inspectorBottom()) return false; scrollInspector(inspectorScroll - (int) Math.round(delta * 28)); return true; }
    /**
     * The inverse of thumbY. The pointer minus the grab offset is scaled from the track length
     * onto the scroll range.
     */
    @Override protected boolean handleContentDrag(double x, double y, int button, double dx, double dy) { if (!inspectorDragging) return false; int track = inspectorBottom() - 106 - thumbHeight(); scrollInspector((int) Math.round((y - 106 - inspectorGrab) * maxInspectorScroll() / Math.max(1, track))); return true; }
    /**
     * Reports true only when a drag was active, so other releases pass through.
     */
    @Override protected boolean handleContentRelease(double x, double y, int button) { boolean dragging = inspectorDragging; inspectorDragging = false; return dragging; }
    /**
     * A left click on the 14 px scrollbar strip starts a drag. A click outside the thumb uses half
     * the thumb height as the grab offset, so the immediate drag centres the thumb on the pointer.
     */
    @Override protected boolean handleContentClick(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        if (maxInspectorScroll() > 0 && mouseX >= editorWidth() - 38 && mouseX <= editorWidth() - 24 && mouseY >= 106 && mouseY <= inspectorBottom()) {
            inspectorDragging = true; inspectorGrab = mouseY >= thumbY() && mouseY <= thumbY() + thumbHeight() ? mouseY - thumbY() : thumbHeight() / 2D; handleContentDrag(mouseX, mouseY, button, 0, 0); return true;
        }
        // The first 28 px of a row toggle its check mark, and the rest selects the stat. Syncing
        // first makes pending edits land on the previously selected stat.
        for (Row row : rows) if (labelAllows("stats.list", mouseX, mouseY) && completeStats.contains(mouseX, mouseY) && row.contains(mouseX, mouseY)) { syncDraft(); if (mouseX < row.x() + 28) { JsonElement value = stats().get(row.index); if (!checkedStats.add(value)) checkedStats.remove(value); init(); return true; } selectedStat = row.index; pullToggles(); init(); return true; }
        return false;
    }
    /**
     * The path is not assigned here. A load is requested, and the reply handler assigns it only if
     * the file is a stat_allocation GUI.
     */
    private void openGuiPicker() { syncDraft(); String current = StatSetDefinition.string(draft, "gui", "default_stat_gui.json"); openJsonChoice("gui", tr("lorvifen.stat_builder.select.gui"), tr("lorvifen.stat_builder.select.gui_help"), current, path -> choice(path, path, ""), path -> { requestedGuiPath = path; jsonPipeline.requestLoad("gui", path); status = tr("lorvifen.database_editor.status.loading"); }); }
    private void openIconPicker() { syncDraft(); JsonObject stat = selectedStat(); if (stat == null) return; LorvifenRpgMakerClientApi.openItemPicker(this, StatSetDefinition.string(stat, "iconItem", ""), true, pick -> { stat.addProperty("iconItem", pick); init(); }); }
    /**
     * Shows each file by its base name and requests a load; the reply handler stores the loaded
     * definition's id, not the path.
     */
    private void openCurrencyPicker() { syncDraft(); JsonObject stat = selectedStat(); if (stat == null) return; JsonObject cost = StatSetDefinition.object(stat, "cost"); String current = StatSetDefinition.string(cost, "currencyId", ""); openJsonChoice("currency", tr("lorvifen.stat_builder.select.currency"), tr("lorvifen.stat_builder.select.currency_help"), current, path -> choice(path, jsonBaseName(path), path), path -> { requestedCurrencyPath = path; jsonPipeline.requestLoad("currency", path); status = tr("lorvifen.database_editor.status.loading"); }); }
    private void openCostItemPicker() { syncDraft(); JsonObject stat = selectedStat(); if (stat == null) return; JsonObject cost = StatSetDefinition.object(stat, "cost"); LorvifenRpgMakerClientApi.openItemPicker(this, StatSetDefinition.string(cost, "itemId", ""), pick -> { cost.addProperty("itemId", pick); init(); }); }
    private void openAttributePicker() {
        syncDraft(); JsonObject stat = selectedStat(); if (stat == null) return; JsonObject effect = firstAttributeEffect(stat, true); String current = StatSetDefinition.string(effect, "attribute", "");
        List<DatabaseJsonEditorScreen.ChoiceEntry> entries = new ArrayList<>(); entries.add(choice("", tr("lorvifen.common.not_selected"), ""));
        Arrays.stream(EditorValueProvider.attributeIds()).forEach(attribute -> entries.add(choice(attribute, attribute, "")));
        // The list starts with an empty "not selected" choice. Picking it leaves the attribute
        // blank, so the next syncDraft removes the effect.
        openAttributeChoice(tr("lorvifen.stat_builder.select.attribute"), tr("lorvifen.stat_builder.select.attribute_help"), current, entries, value -> firstAttributeEffect(selectedStat(), true).addProperty("attribute", value));
    }
    /**
     * Gives "label: value", or the not-selected text when the cleaned value is blank.
     */
    private String pickerLabel(String key, String value) { String selected = clean(value); return tr(key) + ": " + (selected.isBlank() ? tr("lorvifen.common.not_selected") : selected); }
    /**
     * Any unknown provider is shown as experience, which matches how pullToggles reads it.
     */
    private String costProviderLabel(String provider) { return switch (provider) { case "item" -> tr("lorvifen.stat_builder.cost_provider.item"); case "currency" -> tr("lorvifen.stat_builder.cost_provider.currency"); default -> tr("lorvifen.stat_builder.cost_provider.experience"); }; }
    /**
     * "currencies\Gold.JSON" becomes "Gold": backslashes are turned into slashes, the last segment
     * is kept, and the extension is stripped case-insensitively.
     */
    private static String jsonBaseName(String path) { String clean = path == null ? "" : path.trim().replace('\\', '/'); int slash = clean.lastIndexOf('/'); if (slash >= 0) clean = clean.substring(slash + 1); return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean.substring(0, clean.length() - 5) : clean; }
    /**
     * Answers are matched by kind and normalized path. The pending path is cleared before
     * checking, so a repeated answer is ignored; anything unmatched goes to the base class.
     */
    @Override public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
        String cleanPath = path == null ? "" : path.trim().replace('\\', '/');
        if ("gui".equals(kind) && !requestedGuiPath.isBlank() && requestedGuiPath.equals(cleanPath)) { requestedGuiPath = ""; syncDraft(); if (success && EditorJsonViewer.matchesGuiTypeJson(json, "stat_allocation")) { draft.addProperty("gui", cleanPath); status = tr("lorvifen.stat_builder.status.gui_selected") + ": " + cleanPath; } else status = tr("lorvifen.stat_builder.status.invalid_gui"); init(); return; }
        if ("currency".equals(kind) && !requestedCurrencyPath.isBlank() && requestedCurrencyPath.equals(cleanPath)) { requestedCurrencyPath = ""; syncDraft(); CurrencyDefinition definition = success ? CurrencyDefinition.fromJson(json) : null; JsonObject selected = selectedStat(); if (definition != null && selected != null) { StatSetDefinition.object(selected, "cost").addProperty("currencyId", definition.id()); status = tr("lorvifen.stat_builder.status.currency_selected") + ": " + definition.id(); } else status = tr("lorvifen.stat_builder.status.invalid_currency"); init(); return; }
        super.receiveServerJsonLoadResult(requestId, kind, path, success, json, message);
    }
    private void renderStatRows(GuiGraphicsExtractor graphics) {
        // Clamps the selection each frame; an empty list yields 0.
        JsonArray values = stats(); selectedStat = clamp(selectedStat, 0, Math.max(0, values.size() - 1));
        // Entries that are not objects are labelled with the default name "Stat".
        List<List<Component>> labels = new ArrayList<>(); for (JsonElement value : values) { JsonObject stat = value.isJsonObject() ? value.getAsJsonObject() : new JsonObject(); labels.add(List.of(LorvifenGameEditorText.literal(StatSetDefinition.string(stat, "name", "Stat")))); }
        checkedStats.retainAll(values.asList()); completeStats.checkedRows(i -> i >= 0 && i < values.size() && checkedStats.contains(values.get(i)));
        // The list has at least 20 px of height. Its layout callback replaces rows with the cells
        // just laid out, each keeping its stats index.
        completeRows(graphics, "stats.list", completeStats, labels, 34, 158, 192, Math.max(20, editorHeight() - 202), selectedStat, completeMouseX, completeMouseY, cells -> { rows.clear(); for (LabelFlowLayout.Cell cell : cells) rows.add(new Row(cell.x(), cell.y(), cell.width(), cell.height(), cell.index())); });
    }
    private void addStat() {
        // Tries stat_N with N = size + 1 and counts up until unused. With stat_1 and stat_3
        // present, it tries stat_3, finds it taken, and uses stat_4.
        syncDraft(); JsonArray stats = stats(); int suffix = stats.size() + 1; String id = "stat_" + suffix; while (containsStat(id)) id = "stat_" + (++suffix);
        stats.add(StatSetDefinition.defaultStat(id, "New Stat", "minecraft:nether_star")); selectedStat = stats.size() - 1; pullToggles(); status = tr("lorvifen.stat_builder.status.added"); init();
    }
    /**
     * Iterates backwards so each removal leaves the indices still to visit unchanged, then clears
     * the checks and re-clamps the selection.
     */
    private void removeStat() { syncDraft(); JsonArray stats = stats(); if (stats.size() == 0) return; if (checkedStats.isEmpty()) return; for (int i = stats.size() - 1; i >= 0; i--) if (checkedStats.contains(stats.get(i))) stats.remove(i); checkedStats.clear(); selectedStat = clamp(selectedStat, 0, Math.max(0, stats.size() - 1)); pullToggles(); status = tr("lorvifen.stat_builder.status.removed"); init(); }
    private void pullToggles() {
        // With no selected stat, statEnabled reads as true and the provider and operation fall
        // back to experience and add.
        setEnabled = StatSetDefinition.bool(draft, "enabled", true); keybindOpenEnabled = StatSetDefinition.bool(draft, "allowKeybindOpen", true); JsonObject stat = selectedStat(); statEnabled = stat == null || StatSetDefinition.bool(stat, "enabled", true);
        JsonObject cost = stat == null ? new JsonObject() : StatSetDefinition.object(stat, "cost"); costProvider = switch (StatSetDefinition.string(cost, "provider", "experience")) { case "item" -> "item"; case "currency" -> "currency"; default -> "experience"; };
        JsonObject effect = stat == null ? new JsonObject() : firstAttributeEffect(stat, false); effectOperation = normalizeOperation(StatSetDefinition.string(effect, "operation", "add"));
    }
    /**
     * Key 67 copies the checked or selected rows. Any other shortcut accepted by
     * EditorListClipboard pastes.
     */
    @Override protected boolean handleListShortcut(int key, int modifiers) {
        if (!EditorListClipboard.shortcut(this, key, modifiers)) return false;
        syncDraft(); JsonArray values = stats();
        if (key == 67) EditorListClipboard.copy("stat.rows", EditorListClipboard.targets(values, checkedStats, selectedStat));
        else { for (JsonElement value : EditorListClipboard.read("stat.rows")) { JsonObject row = value.getAsJsonObject(); String base = StatSetDefinition.string(row, "id", "stat") + "_copy"; String id = base; int n = 2; while (containsStat(id)) id = base + (n++); row.addProperty("id", id); values.add(row); checkedStats.add(row); } selectedStat = Math.max(0, values.size() - 1); pullToggles(); init(); }
        return true;
    }
    /**
     * A missing or non-array value is replaced by a new empty array attached to the draft, so
     * callers can add to the result.
     */
    private JsonArray stats() { JsonElement value = draft.get("stats"); if (value != null && value.isJsonArray()) return value.getAsJsonArray(); JsonArray result = new JsonArray(); draft.add("stats", result); return result; }
    /**
     * Returns null when the list is empty or the entry is not an object, and clamps the index as a
     * side effect.
     */
    private JsonObject selectedStat() { JsonArray stats = stats(); if (stats.size() == 0) return null; selectedStat = clamp(selectedStat, 0, stats.size() - 1); return stats.get(selectedStat).isJsonObject() ? stats.get(selectedStat).getAsJsonObject() : null; }
    private boolean containsStat(String id) { for (JsonElement value : stats()) if (value.isJsonObject() && id.equals(StatSetDefinition.string(value.getAsJsonObject(), "id", ""))) return true; return false; }
    /**
     * Entries without a type count as attribute effects through the default. An effects array is
     * attached even when create is false, and then a detached empty object is returned.
     */
    private static JsonObject firstAttributeEffect(JsonObject stat, boolean create) {
        JsonElement effectsValue = stat.get("effects"); JsonArray effects; if (effectsValue != null && effectsValue.isJsonArray()) effects = effectsValue.getAsJsonArray(); else { effects = new JsonArray(); stat.add("effects", effects); }
        for (JsonElement value : effects) if (value.isJsonObject() && "attribute".equalsIgnoreCase(StatSetDefinition.string(value.getAsJsonObject(), "type", "attribute"))) return value.getAsJsonObject();
        if (!create) return new JsonObject(); JsonObject effect = StatSetDefinition.attributeEffect("", 0D); effects.add(effect); return effect;
    }
    private static void removeEffect(JsonObject stat, JsonObject effect) { JsonElement value = stat.get("effects"); if (value != null && value.isJsonArray()) value.getAsJsonArray().remove(effect); }
    private static String nextOperation(String operation) { return switch (normalizeOperation(operation)) { case "add" -> "multiply_base"; case "multiply_base" -> "multiply_total"; default -> "add"; }; }
    /**
     * Any value other than the two multiply modes becomes add, including null.
     */
    private static String normalizeOperation(String operation) { return "multiply_base".equals(operation) || "multiply_total".equals(operation) ? operation : "add"; }
    /**
     * One laid-out list cell with its index into the stats array.
     */
    private record Row(int x, int y, int width, int height, int index) { boolean contains(double mouseX, double mouseY) { return DatabaseJsonEditorScreen.inside(mouseX, mouseY, x, y, width, height); } }
}
