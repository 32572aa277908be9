package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.currency.CurrencyDefinitionService;
import net.lorvifen.gameeditor.layout.HudComposition;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Focused HUD maker for vanilla HUD replacement and custom-currency HUDs.
 */
final class HudMakerScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private final HudMakerLabelUi labelUi = new HudMakerLabelUi();
    private final EditorLabelList hudTreeRows = new EditorLabelList().editorEntries(true);
    private int hudTreeY;
    private String currencySearch = "";
    private boolean layoutPreviewLiveBalances;
    private HudComposition composition = HudComposition.defaults();
    /**
     * Out-of-range values are allowed here because addHudDefinitionWidgets clamps this index to
     * the element list before using it.
     */
    private int selectedHudElementIndex = 1;
    private int labelMouseX;
    private int labelMouseY;

    /**
     * Starts at -1 so the first draw always scrolls the tree to the selected row.
     */
    private int lastHudSelection = -1;

    /**
     * Screen geometry computed once and passed to each tab's widget builder and draw method. All
     * offsets below are relative to these fields.
     */
    private record HudLayout(int screenWidth, int screenHeight, int panelBottom, int railX, int railY, int railW,
                             int mainX, int centerW, int inspectorX, int inspectorW) {
    }

    /**
     * The parent array and index locate the object inside its containing JSON array. depth drives
     * tree indentation.
     */
    private record HudEditorElement(JsonObject object, int depth, String id, String type, JsonArray parent,
                                    int index) {
    }

    /**
     * Builds the currency form. Button and box positions must stay in step with the label offsets
     * in drawCurrencyWorkspace.
     */
    private void addCurrencyWidgets(HudLayout layout) {
        int formX = layout.mainX + 18;
        int actionY = layout.railY + 40;
        int rowW = layout.centerW - 36;
        int formY = actionY + 28;
        // Must equal labelW in drawCurrencyWorkspace, or the drawn labels will not line up with
        // the boxes.
        int labelW = layout.centerW < 430 ? 78 : 104;
        int fieldX = formX + labelW;
        int fieldW = Math.max(112, layout.centerW - labelW - 44);
        CurrencyDefinitionService.Draft draft = currencyDraftOrDefault();
        // The wide row needs exactly 350 px: 88 + 8 + 118 + 8 + 128. Narrower rows put New on its
        // own line and split the two toggles into halves below it, which pushes the form down to
        // actionY + 58.
        if (rowW < 350) {
            // Each half is at least 82 px. For example, rowW 200 gives (200 - 8) / 2 = 96.
            int halfW = Math.max(82, (rowW - 8) / 2);
            addButton(formX, actionY, Math.min(rowW, 112), "lorvifen.hud_maker.currency.new",
                    button -> startNewCurrencyDraft());
            addButtonText(formX, actionY + 26, halfW,
                    currencyToggleLabel("lorvifen.hud_maker.currency.enabled", draft.enabled()),
                    button -> toggleCurrencyEnabled());
            addButtonText(formX + halfW + 8, actionY + 26, Math.max(82, rowW - halfW - 8),
                    currencyToggleLabel("lorvifen.hud_maker.currency.convert", draft.autoConvertOnPickup()),
                    button -> toggleCurrencyConvert());
            formY = actionY + 58;
        } else {
            addButton(formX, actionY, 88, "lorvifen.hud_maker.currency.new", button -> startNewCurrencyDraft());
            addButtonText(formX + 96, actionY, 118,
                    currencyToggleLabel("lorvifen.hud_maker.currency.enabled", draft.enabled()),
                    button -> toggleCurrencyEnabled());
            addButtonText(formX + 222, actionY, 128,
                    currencyToggleLabel("lorvifen.hud_maker.currency.convert", draft.autoConvertOnPickup()),
                    button -> toggleCurrencyConvert());
        }
        addBox("currencyId", fieldX, formY, fieldW, draft.id(), 96);
        addBox("currencyName", fieldX, formY + 30, fieldW, draft.name(), 128);
        addBox("currencyFormat", fieldX, formY + 60, fieldW, draft.displayFormat(), 64);
        addBox("currencyItemIcon", fieldX, formY + 98, fieldW, draft.itemIcon(), 128);
        addBox("currencyItemNbt", fieldX, formY + 128, fieldW, draft.itemNbt(), 512);
        // Clamped to 92..126 so the 62-px loss box fits after an 8-px gap. For example, fieldW 200
        // gives 122.
        int deathButtonW = Math.min(126, Math.max(92, fieldW - 78));
        addButtonText(fieldX, formY + 166, deathButtonW, currencyDeathRuleLabel(draft),
                button -> toggleCurrencyDeathRule());
        // A maximum length of 3 admits values up to "100".
        addBox("currencyDeathLoss", fieldX + deathButtonW + 8, formY + 166, 62,
                Integer.toString(draft.deathLossPercent()), 3);
        int searchX = layout.inspectorX + 12;
        addBox("currencySearch", searchX, layout.railY + 48, layout.inspectorW - 24, currencySearch, 96);
        addCurrencyRowButtons(layout);
    }


    private void addLayoutWidgets(HudLayout layout) {
        int x = layout.mainX + 18;
        int y = layout.railY + 42;
        int rowW = layout.centerW - 36;
        // Three buttons share the row with two 8-px gaps, clamped to 54..104. For example, rowW
        // 300 gives (300 - 16) / 3 = 94.
        int actionW = Math.max(54, Math.min(104, (rowW - 16) / 3));
        int gap = 8;
        addButton(x, y, actionW, "lorvifen.hud_maker.layout.open_canvas", button -> openHudLayoutCanvas());
        addButton(x + actionW + gap, y, actionW, "lorvifen.hud_maker.layout.load",
                button -> loadHudLayoutDraft(true));
        addButton(x + (actionW + gap) * 2, y, actionW, "lorvifen.hud_maker.layout.save",
                button -> saveHudLayoutDraft());
        addButton(x, y + 24, actionW, "lorvifen.hud_maker.layout.use_default",
                button -> resetHudLayoutDraft());
        // The second-row toggle spans the last two columns (two buttons plus a gap), capped at
        // 132.
        addButtonText(x + actionW + gap, y + 24, Math.min(132, actionW * 2 + gap),
                tr(layoutPreviewLiveBalances
                        ? "lorvifen.hud_maker.layout.preview_live"
                        : "lorvifen.hud_maker.layout.preview_sample"),
                button -> toggleLayoutPreviewSource());
    }

    private void addHudDefinitionWidgets(HudLayout layout) {
        ensureHudDefinitionDraft();
        List<HudEditorElement> elements = hudEditorElements();
        // With no elements this clamps to 0, so selectedHudElement() can still return null. The
        // null check below handles that.
        selectedHudElementIndex = clamp(selectedHudElementIndex, 0, Math.max(0, elements.size() - 1));
        int treeX = layout.mainX + 18;
        int actionY = layout.railY + 82;
        int treeY = layout.railY + 130;
        // Same formula as treeW in drawHudDefinitionWorkspace. Both must match so the focus area
        // and the drawn tree coincide.
        int treeW = Math.min(210, Math.max(150, layout.centerW / 3));
        List<String> labels = List.of(
                tr("lorvifen.hud_maker.hud.add_text"),
                tr("lorvifen.hud_maker.hud.add_bar"),
                tr("lorvifen.hud_maker.hud.add_image"),
                tr("lorvifen.hud_maker.hud.duplicate"),
                tr("lorvifen.hud_maker.hud.delete"),
                tr("lorvifen.hud_maker.hud.up"),
                tr("lorvifen.hud_maker.hud.down")
        );
        // Parallel to labels: each cell.index() picks from both lists, so the two lists must keep
        // the same order and length.
        List<Consumer<Button>> actions = List.of(
                button -> addHudElement("TEXT"),
                button -> addHudElement("BAR"),
                button -> addHudElement("IMAGE"),
                button -> duplicateSelectedHudElement(),
                button -> deleteSelectedHudElement(),
                button -> moveSelectedHudElement(-1),
                button -> moveSelectedHudElement(1)
        );
        // Takes half of the space left below actionY after reserving 80 px, clamped to 76..132.
        int actionViewportHeight = Math.max(76, Math.min(132, (layout.panelBottom - actionY - 80) / 2));
        labelUi.region(treeX, actionY, treeW, actionViewportHeight);
        LabelFlowLayout.Flow flow = LabelFlowLayout.actions(labels, treeX, actionY, treeW,
                6, 30, Math.min(112, treeW), font::width);
        for (LabelFlowLayout.Cell cell : flow.cells()) {
            addFlowButtonText(cell.x(), cell.y(), cell.width(), cell.height(),
                    labels.get(cell.index()), actions.get(cell.index()));
        }
        // Stored in a field because drawHudDefinitionWorkspace reads it for the tree caption and
        // list bounds. Until the widgets are built it is 0.
        hudTreeY = actionY + actionViewportHeight + 20;
        // This height must match the hudTreeRows.bounds call in drawHudDefinitionWorkspace.
        addHudListFocus(treeX, hudTreeY, treeW, Math.max(32, layout.panelBottom - hudTreeY - 46), true);
        JsonObject selected = selectedHudElement();
        if (selected == null) {
            return;
        }
        JsonObject transform = objectValue(selected, "transform");
        JsonObject renderer = objectValue(selected, "renderer");
        JsonObject binding = objectValue(selected, "binding");
        // Trimmed and upper-cased with Locale.ROOT so padded or lower-case types still match. A
        // missing type becomes GROUP, which matches no branch, so only the transform boxes are
        // shown.
        String type = stringValue(selected, "type", "GROUP").trim().toUpperCase(Locale.ROOT);
        String source = hudBindingSource(binding);
        int x = layout.inspectorX + 12;
        int fieldX = x + 64;
        int fieldW = Math.max(70, layout.inspectorW - 88);
        int y = layout.railY + 96;
        // The transform boxes are shown for every element type. Width and height default to 1.
        addBox("hudX", fieldX, y, 54, Integer.toString(intValue(transform, "x", 0)), 5);
        addBox("hudY", fieldX + 62, y, 54, Integer.toString(intValue(transform, "y", 0)), 5);
        addBox("hudW", fieldX, y + 26, 54, Integer.toString(intValue(transform, "width", 1)), 5);
        addBox("hudH", fieldX + 62, y + 26, 54, Integer.toString(intValue(transform, "height", 1)), 5);
        if ("TEXT".equals(type)) {
            addButtonText(fieldX, y + 70, fieldW, hudBindingSourceLabel(source),
                    button -> cycleHudBindingSource());
            int textY = y + 96;
            // A custom NPC binding inserts three parameter rows, moving the text fields from y +
            // 96 down to y + 174.
            if (isCustomNpcBinding(source)) {
                JsonObject params = objectValue(binding, "params");
                addBox("hudBindingKey", fieldX, y + 96, fieldW, stringValue(params, "key", ""), 128);
                addBox("hudBindingMaxKey", fieldX, y + 122, fieldW, stringValue(params, "maxKey", ""), 128);
                addBox("hudBindingMax", fieldX, y + 148, fieldW, stringValue(params, "max", "100"), 24);
                textY = y + 174;
            }
            // Shows the binding format when present, otherwise the renderer text.
            addBox("hudText", fieldX, textY,
                    fieldW, stringValue(binding, "format", stringValue(renderer, "text", "")), 96);
            addBox("hudTextColor", fieldX, textY + 26, fieldW, stringValue(renderer, "color", "#FFFFFF"), 16);
            return;
        }
        if ("IMAGE".equals(type)) {
            addButtonText(fieldX, y + 70, fieldW, stringValue(renderer, "skin", "NONE"), button -> cycleHudSkin());
            addBox("hudImage", fieldX, y + 96, fieldW, stringValue(renderer, "image", ""), 160);
            addBox("hudBackgroundColor", fieldX, y + 122, fieldW,
                    stringValue(renderer, "backgroundColor", "#221118"), 16);
            // The IMAGE default frame color differs from the BAR default further down.
            addBox("hudFrameColor", fieldX, y + 148, fieldW,
                    stringValue(renderer, "frameColor", "#8848515F"), 16);
            JsonObject crop = objectValue(renderer, "imageCrop");
            addButtonText(fieldX, y + 174, fieldW,
                    hudToggleLabel("lorvifen.hud_maker.hud.crop", boolValue(crop, "enabled", false)),
                    button -> toggleHudImageCrop());
            addBox("hudCropX", fieldX, y + 200, 54, Integer.toString(intValue(crop, "x", 0)), 5);
            addBox("hudCropY", fieldX + 62, y + 200, 54, Integer.toString(intValue(crop, "y", 0)), 5);
            // Crop width and height default to 256 when no imageCrop object exists.
            addBox("hudCropW", fieldX, y + 226, 54, Integer.toString(intValue(crop, "w", 256)), 5);
            addBox("hudCropH", fieldX + 62, y + 226, 54, Integer.toString(intValue(crop, "h", 256)), 5);
            return;
        }
        if ("BAR".equals(type)) {
            addButtonText(fieldX, y + 70, fieldW, hudBindingSourceLabel(source),
                    button -> cycleHudBindingSource());
            int rendererY = y + 96;
            // As in the TEXT branch, the NPC parameter rows push the renderer controls down by 78
            // px.
            if (isCustomNpcBinding(source)) {
                JsonObject params = objectValue(binding, "params");
                addBox("hudBindingKey", fieldX, y + 96, fieldW, stringValue(params, "key", ""), 128);
                addBox("hudBindingMaxKey", fieldX, y + 122, fieldW, stringValue(params, "maxKey", ""), 128);
                addBox("hudBindingMax", fieldX, y + 148, fieldW, stringValue(params, "max", "100"), 24);
                rendererY = y + 174;
            }
            addButtonText(fieldX, rendererY, fieldW,
                    stringValue(renderer, "skin", "NONE"), button -> cycleHudSkin());
            addButtonText(fieldX, rendererY + 26, fieldW,
                    stringValue(renderer, "fillMode", "HORIZONTAL_LEFT_TO_RIGHT"),
                    button -> cycleHudFillMode());
            addBox("hudFillColor", fieldX, rendererY + 52, fieldW,
                    stringValue(renderer, "fillColor", "#FF7070"), 16);
            addBox("hudLossColor", fieldX, rendererY + 78, fieldW,
                    stringValue(renderer, "lossColor", "#FFFFD45C"), 16);
            addBox("hudBackgroundColor", fieldX, rendererY + 104, fieldW,
                    stringValue(renderer, "backgroundColor", "#221118"), 16);
            addBox("hudFrameColor", fieldX, rendererY + 130, fieldW,
                    stringValue(renderer, "frameColor", "#00000000"), 16);
            // Loss delay and duration are in ticks, with at most 4 digits each.
            addBox("hudLossDelay", fieldX, rendererY + 156, 54,
                    Integer.toString(intValue(renderer, "lossDelayTicks", 4)), 4);
            addBox("hudLossDuration", fieldX + 62, rendererY + 156, 54,
                    Integer.toString(intValue(renderer, "lossDurationTicks", 10)), 4);
        }
    }

    private void addPreviewWidgets(HudLayout layout) {
        int x = layout.mainX + 18;
        int y = layout.railY + 42;
        int rowW = layout.centerW - 36;
        int actionW = Math.max(54, Math.min(112, (rowW - 16) / 3));
        int gap = 8;
        addButton(x, y, actionW, "lorvifen.hud_maker.action.preview_refresh", button -> refreshHudPreview());
        addButton(x + actionW + gap, y, actionW, "lorvifen.hud_maker.layout.open_canvas", button -> openHudLayoutCanvas());
        addButtonText(x + (actionW + gap) * 2, y, actionW,
                tr(layoutPreviewLiveBalances
                        ? "lorvifen.hud_maker.layout.preview_live"
                        : "lorvifen.hud_maker.layout.preview_sample"),
                button -> toggleLayoutPreviewSource());
    }

    private void addCompositionWidgets(HudLayout layout) {
        int x = layout.mainX + 18;
        int rowW = layout.centerW - 36;
        addButtonText(x, layout.railY + 98, rowW,
                currencyToggleLabel("lorvifen.hud_maker.composition.render_in_creative",
                        composition.renderSurvivalHudInCreative()),
                button -> toggleCreativeHudRendering());
        int y = layout.railY + 174;
        // Each layer takes a 54-px row. The closures capture layer.id() rather than a position, so
        // they still target the right layer after reordering.
        for (HudComposition.HudLayer layer : composition.layers()) {
            int toggleW = Math.min(132, Math.max(96, rowW / 3));
            int upW = 64;
            int downW = 74;
            int downX = x + rowW - downW;
            // Keeps the up button 8 px clear of the toggle. For example, rowW 300 gives toggleW
            // 100 and downX = x + 226, so upX = max(x + 108, x + 154) = x + 154.
            int upX = Math.max(x + toggleW + 8, downX - upW - 8);
            addButtonText(x, y, toggleW,
                    currencyToggleLabel("lorvifen.hud_maker.composition.enabled", layer.enabled()),
                    button -> toggleLayerEnabled(layer.id()));
            addButtonText(upX, y, upW, tr("lorvifen.hud_maker.composition.order_up"),
                    button -> moveLayer(layer.id(), -1));
            addButtonText(downX, y, downW, tr("lorvifen.hud_maker.composition.order_down"),
                    button -> moveLayer(layer.id(), 1));
            y += 54;
        }
    }

    private void addVanillaOverrideWidgets(HudLayout layout) {
        int x = layout.mainX + 18;
        int y = layout.railY + 72;
        // Two columns, each 136..172 wide, with gapX as the column stride including a 12-px gap.
        int buttonW = Math.min(172, Math.max(136, (layout.centerW - 46) / 2));
        int gapX = buttonW + 12;
        // 큐레이션된 MC·모드 토글만 노출합니다. 임의 오버레이 ID 입력 UI는 두지 않습니다.
        addVanillaButton(x, y, buttonW, "lorvifen.hud_maker.vanilla.health", "hideHealth");
        addVanillaButton(x + gapX, y, buttonW, "lorvifen.hud_maker.vanilla.armor", "hideArmor");
        addVanillaButton(x, y + 28, buttonW, "lorvifen.hud_maker.vanilla.food", "hideFood");
        addVanillaButton(x + gapX, y + 28, buttonW, "lorvifen.hud_maker.vanilla.air", "hideAir");
        addVanillaButton(x, y + 56, buttonW, "lorvifen.hud_maker.vanilla.experience_bar", "hideExperienceBar");
        addVanillaButton(x + gapX, y + 56, buttonW, "lorvifen.hud_maker.vanilla.experience_level", "hideExperienceLevel");
        addVanillaButton(x, y + 84, buttonW, "lorvifen.hud_maker.vanilla.hotbar", "hideHotbar");
        addVanillaButton(x + gapX, y + 84, buttonW, "lorvifen.hud_maker.vanilla.crosshair", "hideCrosshair");
        addVanillaButton(x, y + 112, buttonW, "lorvifen.hud_maker.vanilla.bossbar", "hideBossBar");
        addModButton(x, y + 140, buttonW, "lorvifen.hud_maker.mod.irons_mana", "hideIronsSpellbooksMana");
        addModButton(x + gapX, y + 140, buttonW, "lorvifen.hud_maker.mod.combat_roll", "hideCombatRollHud");
        // Spans both columns but never exceeds the row width.
        int canvasW = Math.min(layout.centerW - 36, buttonW * 2 + 12);
        addButtonText(x, y + 176, canvasW, tr("lorvifen.hud_maker.layout.open_canvas"),
                button -> openHudLayoutCanvas());
    }

    /**
     * Vanilla toggles read and write through vanillaOption/toggleVanillaOption. Mod toggles use
     * the separate modOption pair.
     */
    private void addVanillaButton(int x, int y, int width, String labelKey, String option) {
        addButtonText(x, y, width, currencyToggleLabel(labelKey, vanillaOption(option)),
                button -> toggleVanillaOption(option));
    }

    private void addModButton(int x, int y, int width, String labelKey, String option) {
        addButtonText(x, y, width, currencyToggleLabel(labelKey, modOption(option)),
                button -> toggleModOption(option));
    }

    private void addCurrencyRowButtons(HudLayout layout) {
        // Fills the inspector from railY + 92 down to 124 px above panelBottom, less a 12-px
        // margin, and is at least 64 px tall.
        addHudListFocus(layout.inspectorX + 12, layout.railY + 92, layout.inspectorW - 24,
                Math.max(64, layout.panelBottom - 124 - (layout.railY + 92) - 12), false);
    }

    private void drawCurrencyWorkspace(GuiGraphics graphics, HudLayout layout) {
        CurrencyDefinitionService.Draft draft = currencyDraftOrDefault();
        int x = layout.mainX + 18;
        int y = layout.railY + 44;
        // labelW and fieldW repeat the formulas in addCurrencyWidgets and must change together
        // with them.
        int labelW = layout.centerW < 430 ? 78 : 104;
        int formY = layout.railY + 68;
        int fieldX = x + labelW;
        int fieldW = Math.max(112, layout.centerW - labelW - 44);
        drawHudFormText(graphics, tr("lorvifen.hud_maker.summary.currency"), x, y,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.currency.id"), x, formY + 5,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.currency.name"), x, formY + 35,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.currency.format"), x, formY + 65,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.currency.format_help"), fieldX, formY + 84,
                DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.currency.item"), x, formY + 103,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.currency.item_nbt"), x, formY + 133,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.currency.death"), x, formY + 171,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.currency.death_help"), fieldX, formY + 188,
                DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.currency.hud"), x, formY + 209, 0xFF8DB7FF, false);
        // The x offset is capped by fieldW so the label stays within the field column on narrow
        // layouts.
        drawHudFormText(graphics, tr("lorvifen.hud_maker.currency.flash_ticks"), fieldX + Math.min(142, fieldW), formY + 217,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        // A blank loadedFileName means the draft has never been saved. The status line then shows
        // the unsaved text in a different color from a saved path.
        String file = draft.loadedFileName().isBlank() ? tr("lorvifen.hud_maker.currency.unsaved")
                : "currency/definitions/" + draft.loadedFileName();
        drawHudFormText(graphics, file, x, layout.panelBottom - 22,
                draft.loadedFileName().isBlank() ? 0xFFFFB070 : 0xFFA7FF70, false);
        drawHudFormText(graphics, status(), x, layout.panelBottom - 38, 0xFFA7FF70, false);
    }

    private void drawHudDefinitionWorkspace(GuiGraphics graphics, HudLayout layout) {
        JsonObject draft = hudDefinitionDraftOrDefault();
        int x = layout.mainX + 18;
        int y = layout.railY + 44;
        int width = layout.centerW - 36;
        int treeW = Math.min(210, Math.max(150, layout.centerW / 3));
        int previewX = x + treeW + 14;
        int previewW = Math.max(120, width - treeW - 14);
        int previewY = layout.railY + 130;
        // The preview area is at least 142 px tall and is drawn with a 10-px inset on every side.
        int previewH = Math.max(142, layout.panelBottom - previewY - 48);
        drawHudProse(graphics, "drawHudDefinitionWorkspace.559", tr("lorvifen.hud_maker.summary.hud_definition"), x, y,
                hudCaptionWidth(x), 14, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudProse(graphics, "drawHudDefinitionWorkspace.727", "hud/definitions/vanilla/health_bar.json", x, y + 16,
                hudCaptionWidth(x), 14, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        drawHudProse(graphics, "drawHudDefinitionWorkspace.902", tr("lorvifen.hud_maker.hud.tree"),
                x, hudTreeY - 18, treeW, 14, 0xFF8DB7FF, false);
        List<HudEditorElement> elements = hudEditorElements();
        List<List<Component>> entries = new ArrayList<>();
        for (HudEditorElement element : elements) {
            entries.add(List.of(
                    LorvifenGameEditorText.literal("  ".repeat(Math.min(12, element.depth())) + element.id()),
                    LorvifenGameEditorText.literal(element.type())));
        }
        hudTreeRows.entries(entries);
        hudTreeRows.bounds(font, x, hudTreeY, treeW, Math.max(32, layout.panelBottom - hudTreeY - 46));
        hudTreeRows.draw(graphics, font, selectedHudElementIndex, labelMouseX, labelMouseY);
        // Revealing only when the selection changes lets the user scroll the tree freely between
        // changes instead of being snapped back every frame.
        if (lastHudSelection != selectedHudElementIndex) {
            lastHudSelection = selectedHudElementIndex;
            hudTreeRows.reveal(selectedHudElementIndex);
        }
        drawHudProse(graphics, "drawHudDefinitionWorkspace.1688", tr("lorvifen.hud_maker.hud.preview_canvas"), previewX, previewY - 18, previewW, 14, 0xFF8DB7FF, false);
        drawPanel(graphics, previewX, previewY, previewW, previewH);
        drawHudDefinitionCanvas(graphics, draft, previewX + 10, previewY + 10, previewW - 20, previewH - 20);
        drawHudProse(graphics, "drawHudDefinitionWorkspace.1993", status(), x, layout.panelBottom - 38, hudCaptionWidth(x), 14, 0xFFA7FF70, false);
    }
}
