package net.lorvifen.gameeditor.client;
import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorControlUi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.currency.CurrencyDefinitionService;
import net.lorvifen.gameeditor.hudmaker.DrmHudSkinRenderer;
import net.lorvifen.gameeditor.layout.ConfigFormLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;

/**
 * Editor screen for currency definitions and HUD layout. Widgets and their style records are
 * rebuilt by init() after each change.
 */
final class HudMakerScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private final int entityId;
    private final List<CurrencyDefinitionService.Entry> currencyEntries = new ArrayList<>();
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final HudMakerLabelUi labelUi = new HudMakerLabelUi();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private HudTab activeTab = HudTab.CURRENCY_LAYOUT;
    private String statusKey = "lorvifen.hud_maker.status.ready";
    private String statusText = "";
    private boolean dirty;
    private CurrencyDefinitionService.Draft currencyDraft = CurrencyDefinitionService.Draft.defaults("new_currency");
    private int selectedCurrencyIndex;
    private int currencyScroll;
    private String currencySearch = "";
    private JsonObject hudLayoutDraft;
    private boolean layoutPreviewLiveBalances;
    private int previewRefreshSerial;

    /**
     * Drawn rectangle of an edit box, kept separate from the box itself because the text area is
     * inset.
     */
    private static final class FieldStyle {
        final EditBox box;
        int x;
        int y;
        int width;
        int height;

        FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Drawn rectangle and label for a button whose own rendering is replaced by drawStyledButtons.
     */
    private static final class StyledButton {
        final Button button;
        int x;
        int y;
        int width;
        int height;
        final String label;
        final boolean disabled;
        final DrmUiSkinRenderer.ToolbarIcon toolbarIcon;

        StyledButton(Button button, int x, int y, int width, int height, String label, boolean disabled) {
            this(button, x, y, width, height, label, disabled, null);
        }

        StyledButton(Button button, int x, int y, int width, int height, String label, boolean disabled, DrmUiSkinRenderer.ToolbarIcon toolbarIcon) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.disabled = disabled;
            this.toolbarIcon = toolbarIcon;
        }
    }

    private void cycleHudBindingSource() {
        // Copy typed field values into the draft before changing it, because init() rebuilds the
        // boxes from the draft and would drop unsynced edits.
        syncHudDefinitionFields();
        JsonObject selected = selectedHudElement();
        if (selected == null) return;
        String elementType = stringValue(selected, "type", "GROUP").trim().toUpperCase(Locale.ROOT);
        if (!"BAR".equals(elementType) && !"TEXT".equals(elementType)) return;
        JsonObject currentBinding = objectValue(selected, "binding");
        String current = hudBindingSource(currentBinding);
        int index = HUD_BINDING_SOURCES.indexOf(current);
        // indexOf returns -1 for an unknown source, so the +1 wraps it to the first entry. With 4
        // sources, index -1 gives (0+4)%4 = 0 and index 3 gives (4+4)%4 = 0. Adding size keeps the
        // left side from going negative.
        String next = HUD_BINDING_SOURCES.get((index + 1 + HUD_BINDING_SOURCES.size()) % HUD_BINDING_SOURCES.size());
        JsonObject renderer = mutableObject(selected, "renderer");
        // A blank source removes the binding. For TEXT the binding's format is first copied into
        // renderer.text, so the displayed text survives the removal.
        if (next.isBlank()) {
            if ("TEXT".equals(elementType)) {
                renderer.addProperty("text", stringValue(currentBinding, "format", stringValue(renderer, "text", "")));
            }
            selected.remove("binding");
        } else {
            JsonObject binding = mutableObject(selected, "binding");
            binding.addProperty("type", next);
            if ("BAR".equals(elementType)) {
                // Bars always read the ratio field, and this overwrites any field already set.
                binding.addProperty("field", "ratio");
            } else if (stringValue(binding, "format", "").isBlank()) {
                binding.addProperty("format", firstNonBlank(stringValue(renderer, "text", ""), "{current}/{max}"));
            }
            // Custom NPC sources need these params. Only missing keys are added, so values the
            // user already entered survive cycling.
            if (isCustomNpcBinding(next)) {
                JsonObject params = mutableObject(binding, "params");
                if (!params.has("key")) params.addProperty("key", "");
                if (!params.has("maxKey")) params.addProperty("maxKey", "");
                if (!params.has("max")) params.addProperty("max", "100");
            }
        }
        markStatus("lorvifen.hud_maker.status.hud_changed", true);
        init();
    }

    private static String hudBindingSource(JsonObject binding) {
        return stringValue(binding, "type", "").trim().toUpperCase(Locale.ROOT);
    }

    private static boolean isCustomNpcBinding(String source) {
        return "CUSTOM_NPCS_TEMPDATA".equals(source) || "CUSTOM_NPCS_STOREDDATA".equals(source);
    }

    private String hudBindingSourceLabel(String source) {
        // A null source is labelled as none, and unknown sources are shown raw.
        return switch (source == null ? "" : source) {
            case "VANILLA_HEALTH" -> tr("lorvifen.hud_maker.hud.source.health");
            case "VANILLA_ARMOR" -> tr("lorvifen.hud_maker.hud.source.armor");
            case "VANILLA_FOOD" -> tr("lorvifen.hud_maker.hud.source.food");
            case "VANILLA_AIR" -> tr("lorvifen.hud_maker.hud.source.air");
            case "VANILLA_EXPERIENCE" -> tr("lorvifen.hud_maker.hud.source.experience");
            case "IRONS_SPELLBOOKS_MANA" -> tr("lorvifen.hud_maker.hud.source.irons_mana");
            case "COMBAT_ROLL_STAMINA" -> tr("lorvifen.hud_maker.hud.source.combat_roll");
            case "CUSTOM_NPCS_TEMPDATA" -> tr("lorvifen.hud_maker.hud.source.cnpc_tempdata");
            case "CUSTOM_NPCS_STOREDDATA" -> tr("lorvifen.hud_maker.hud.source.cnpc_storeddata");
            case "" -> tr("lorvifen.hud_maker.hud.source.none");
            default -> source;
        };
    }

    private void cycleHudSkin() {
        syncHudDefinitionFields();
        JsonObject selected = selectedHudElement();
        if (selected == null) return;
        String type = stringValue(selected, "type", "GROUP").trim().toUpperCase(Locale.ROOT);
        JsonObject renderer = mutableObject(selected, "renderer");
        // BAR elements only cycle gauge skins. Every other type, including the GROUP default, gets
        // the portrait and currency skins.
        List<String> skins = "BAR".equals(type)
                ? List.of("NONE", "DRM_GAUGE")
                : List.of("NONE", "DRM_PORTRAIT", "DRM_CURRENCY_PANEL", "DRM_CURRENCY_ICON");
        String current = DrmHudSkinRenderer.normalizeSkin(stringValue(renderer, "skin", "NONE"));
        int index = skins.indexOf(current);
        // Same wrap as the binding cycle. A skin that is not in this type's list (for example
        // DRM_PORTRAIT on a BAR) gives index -1 and moves to NONE.
        renderer.addProperty("skin", skins.get((index + 1 + skins.size()) % skins.size()));
        markStatus("lorvifen.hud_maker.status.hud_changed", true);
        init();
    }



    private String hudToggleLabel(String labelKey, boolean value) {
        return currencyToggleLabel(labelKey, value);
    }

    private List<CurrencyDefinitionService.Entry> filteredCurrencyEntries() {
        return CurrencyDefinitionService.filter(currencyEntries, currencySearch);
    }

    private void syncCurrencyFields() {
        // The currency boxes exist only on the CURRENCY tab. Each rawFieldOr falls back to the
        // draft's current value.
        if (activeTab != HudTab.CURRENCY || currencyDraft == null) return;
        syncCurrencySearchOnly();
        String id = rawFieldOr("currencyId", currencyDraft.id()).trim();
        String name = rawFieldOr("currencyName", currencyDraft.name()).trim();
        // The draft is rebuilt whole. Fields that have no box here are carried over unchanged, and
        // the translation-key flag is recomputed from the new name.
        currencyDraft = new CurrencyDefinitionService.Draft(
                currencyDraft.loadedFileName(),
                id,
                name,
                LorvifenGameEditorText.looksLikeTranslationKey(name),
                rawFieldOr("currencyFormat", currencyDraft.displayFormat()).trim(),
                rawFieldOr("currencyItemIcon", currencyDraft.itemIcon()).trim(),
                rawFieldOr("currencyItemNbt", currencyDraft.itemNbt()).trim(),
                currencyDraft.deathRule(),
                parseInt(rawFieldOr("currencyDeathLoss", Integer.toString(currencyDraft.deathLossPercent())), currencyDraft.deathLossPercent()),
                currencyDraft.enabled(),
                currencyDraft.autoConvertOnPickup(),
                currencyDraft.physicalItemEnabled(),
                currencyDraft.physicalItemName(),
                currencyDraft.physicalItemNameTranslationKey(),
                currencyDraft.physicalItemId(),
                currencyDraft.physicalItemValue(),
                currencyDraft.conversionItems());
    }

    private void syncCurrencySearchOnly() {
        currencySearch = rawFieldOr("currencySearch", currencySearch).trim();
    }

    private void handleCurrencyBoxInput(String key) {
        if (activeTab != HudTab.CURRENCY || key == null || key.isBlank()) return;
        // A search edit resets scrolling and rebuilds the list, but does not mark the draft dirty.
        if ("currencySearch".equals(key)) {
            syncCurrencySearchOnly();
            currencyScroll = 0;
            init();
            return;
        }
        if (key.startsWith("currency")) {
            // Every other currency field edit marks unsaved changes. Clearing statusText makes
            // status() show statusKey.
            dirty = true;
            statusKey = "lorvifen.hud_maker.status.currency_changed";
            statusText = "";
        }
    }

    private void toggleCurrencyEnabled() {
        syncCurrencyFields();
        CurrencyDefinitionService.Draft d = currencyDraftOrDefault();
        currencyDraft = new CurrencyDefinitionService.Draft(d.loadedFileName(), d.id(), d.name(), d.nameTranslationKey(), d.displayFormat(), d.itemIcon(), d.itemNbt(),
                d.deathRule(), d.deathLossPercent(), !d.enabled(), d.autoConvertOnPickup(), d.physicalItemEnabled(), d.physicalItemName(),
                d.physicalItemNameTranslationKey(), d.physicalItemId(), d.physicalItemValue(), d.conversionItems());
        markStatus("lorvifen.hud_maker.status.currency_changed", true);
        init();
    }

    private void toggleCurrencyConvert() {
        syncCurrencyFields();
        CurrencyDefinitionService.Draft d = currencyDraftOrDefault();
        currencyDraft = new CurrencyDefinitionService.Draft(d.loadedFileName(), d.id(), d.name(), d.nameTranslationKey(), d.displayFormat(), d.itemIcon(), d.itemNbt(),
                d.deathRule(), d.deathLossPercent(), d.enabled(), !d.autoConvertOnPickup(), d.physicalItemEnabled(), d.physicalItemName(),
                d.physicalItemNameTranslationKey(), d.physicalItemId(), d.physicalItemValue(), d.conversionItems());
        markStatus("lorvifen.hud_maker.status.currency_changed", true);
        init();
    }

    private void toggleCurrencyDeathRule() {
        syncCurrencyFields();
        CurrencyDefinitionService.Draft d = currencyDraftOrDefault();
        // Any rule other than LOSE, including an unknown one, toggles to LOSE.
        String next = "LOSE".equals(d.deathRule()) ? "KEEP" : "LOSE";
        // Switching to LOSE with a loss of 0 or less sets it to 100, so LOSE is never a no-op.
        // Switching to KEEP leaves the percent as it is.
        int loss = "LOSE".equals(next) && d.deathLossPercent() <= 0 ? 100 : d.deathLossPercent();
        currencyDraft = new CurrencyDefinitionService.Draft(d.loadedFileName(), d.id(), d.name(), d.nameTranslationKey(), d.displayFormat(), d.itemIcon(), d.itemNbt(),
                next, loss, d.enabled(), d.autoConvertOnPickup(), d.physicalItemEnabled(), d.physicalItemName(),
                d.physicalItemNameTranslationKey(), d.physicalItemId(), d.physicalItemValue(), d.conversionItems());
        markStatus("lorvifen.hud_maker.status.currency_changed", true);
        init();
    }

    /**
     * Created lazily from the existing entries the first time it is needed.
     */
    private CurrencyDefinitionService.Draft currencyDraftOrDefault() {
        if (currencyDraft == null) currencyDraft = CurrencyDefinitionService.newDraft(currencyEntries);
        return currencyDraft;
    }

    private JsonObject hudLayoutDraftOrDefault() {
        if (hudLayoutDraft == null) hudLayoutDraft = CurrencyHudOverlay.editorHudLayout();
        return hudLayoutDraft;
    }

    private boolean serverJson() {
        return ClientServerContext.useServerJson(entityId);
    }

    private Path gameDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        // Falls back to the working directory when no client instance exists.
        return minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
    }

    private String currencyToggleLabel(String labelKey, boolean value) {
        return tr(labelKey) + ": " + tr(value ? "lorvifen.hud_maker.value.on" : "lorvifen.hud_maker.value.off");
    }

    private String currencyDeathRuleLabel(CurrencyDefinitionService.Draft draft) {
        return "LOSE".equals(draft.deathRule()) ? tr("lorvifen.hud_maker.currency.death_lose") : tr("lorvifen.hud_maker.currency.death_keep");
    }

    /**
     * The preview id is chosen in this order: the draft id, then the first live balance key, then
     * the selected entry, then "new_currency".
     */
    private String previewCurrencyId() {
        CurrencyDefinitionService.Draft draft = currencyDraft;
        if (draft != null && !draft.id().isBlank()) return draft.id();
        Map<String, Long> balances = CurrencyHudOverlay.snapshot();
        if (!balances.isEmpty()) return balances.keySet().iterator().next();
        if (!currencyEntries.isEmpty()) {
            // Clamp so a stale selection index still points inside a list that has shrunk.
            CurrencyDefinitionService.Entry entry = currencyEntries.get(clamp(selectedCurrencyIndex, 0, currencyEntries.size() - 1));
            if (entry != null && !entry.id().isBlank()) return entry.id();
        }
        return "new_currency";
    }

    private String previewCurrencyName() {
        CurrencyDefinitionService.Draft draft = currencyDraft;
        if (draft != null && !draft.name().isBlank()) return draft.name();
        String id = previewCurrencyId();
        CurrencyDefinition definition = CurrencyHudOverlay.definitionForId(id);
        if (definition != null && !definition.name().isBlank()) return definition.name();
        return id == null || id.isBlank() ? "Currency" : id;
    }

    private long previewCurrencyAmount() {
        Map<String, Long> balances = CurrencyHudOverlay.snapshot();
        // Live mode shows the balance for the preview id, or else the first balance. Negative
        // balances show as 0.
        if (layoutPreviewLiveBalances && !balances.isEmpty()) {
            String id = previewCurrencyId();
            Long exact = balances.get(id);
            if (exact != null) return Math.max(0L, exact);
            Long first = balances.values().iterator().next();
            return Math.max(0L, first == null ? 0L : first);
        }
        // Sample amount: serial 5 gives 1239, and a negative serial is treated as 0.
        return 1234L + Math.max(0, previewRefreshSerial);
    }

    private String formatPreviewAmount(long amount) {
        // Locale.ROOT gives comma grouping: 1234567 becomes "1,234,567".
        return String.format(Locale.ROOT, "%,d", Math.max(0L, amount));
    }

    private String saveError(CurrencyDefinitionService.SaveStatus status) {
        // The switch has no default, so adding a SaveStatus constant breaks compilation until it
        // is mapped here.
        return switch (status) {
            case OK -> tr("lorvifen.hud_maker.status.currency_saved");
            case INVALID_ID -> tr("lorvifen.hud_maker.status.currency_invalid_id");
            case INVALID_ITEM -> tr("lorvifen.hud_maker.status.currency_invalid_item");
            case INVALID_PHYSICAL_ID -> tr("lorvifen.hud_maker.status.currency_invalid_physical_id");
            case DUPLICATE_PHYSICAL_ID -> tr("lorvifen.hud_maker.status.currency_duplicate_physical_id");
            case FILE_REQUIRED -> tr("lorvifen.hud_maker.status.currency_file_required");
            case DUPLICATE_FILE -> tr("lorvifen.hud_maker.status.currency_duplicate_file");
            case DUPLICATE_ID -> tr("lorvifen.hud_maker.status.currency_duplicate_id");
            case IO_ERROR -> tr("lorvifen.hud_maker.status.currency_io_error");
        };
    }

    private Button addButton(int x, int y, int width, String key, Consumer<Button> action) {
        return addButtonText(x, y, width, tr(key), action);
    }

    private Button addToolbarButton(int x, int y, int width, String key, DrmUiSkinRenderer.ToolbarIcon icon, Consumer<Button> action) {
        return addToolbarButtonText(x, y, width, tr(key), icon, action);
    }

    private Button addToolbarButtonText(int x, int y, int width, String text, DrmUiSkinRenderer.ToolbarIcon icon, Consumer<Button> action) {
        // Toolbar buttons are at least 24 wide and always 18 tall.
        int safeWidth = Math.max(24, width);
        Button button = addRenderableWidget(new InvisibleButton(x, y, safeWidth, 18, b -> action.accept(b)));
        styledButtons.add(new StyledButton(button, x, y, safeWidth, 18, text == null ? "" : text, false, icon));
        return button;
    }

    private Button addButtonText(int x, int y, int width, String text, Consumer<Button> action) {
        // Buttons in the header band (y below 50) are 20 tall, and all others are 18.
        return addFlowButtonText(x, y, width, y < 50 ? 20 : 18, text, action);
    }

    private Button addFlowButtonText(int x, int y, int width, int height, String text, Consumer<Button> action) {
        int safeWidth = Math.max(24, width);
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, height, b -> action.accept(b)));
        button.setMessage(LorvifenGameEditorText.literal(text == null ? "" : text));
        StyledButton style = new StyledButton(button, x, y, safeWidth, height, text == null ? "" : text, false);
        styledButtons.add(style);
        // labelUi may move or resize the control. The callback keeps the drawn rectangle in step
        // with it.
        labelUi.control(font, button, x, y, safeWidth, height, style.label, y < 50,
                r -> { style.x = r.x(); style.y = r.y(); style.width = r.width(); style.height = r.height(); });
        return button;
    }

    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        if (Set.of("hudTextColor", "hudBackgroundColor", "hudFrameColor", "hudFillColor", "hudLossColor")
                .contains(key)) return addColorBox(key, x, y, width, value, maxLength);
        return addPlainBox(key, x, y, width, value, maxLength);
    }

    private EditBox addColorBox(String key, int x, int y, int width, String value, int maxLength) {
        // The box gives up 36 px for the swatch at x+width-28. Width 120 gives an 84 px box and a
        // 20 px swatch at x+92.
        EditBox box = addPlainBox(key, x, y, Math.max(36, width - 36), value, maxLength);
        Button swatch = addRenderableWidget(EditorControlUi.swatchButton(
                x + width - 28, y, () -> EditorControlUi.parseColor(box.getValue(), -1),
                LorvifenGameEditorText.literal(LorvifenGameEditorText.translate("lorvifen.controls.color")), b -> {
                    // Sync before opening the picker so typed edits are kept. The chosen colour is
                    // written back into the box and synced again.
                    syncActiveFields();
                    EditorColorPickerScreen.open(this,
                            LorvifenGameEditorText.literal(LorvifenGameEditorText.translate("lorvifen.controls.color")),
                            box.getValue(), chosen -> { box.setValue(chosen); syncActiveFields(); });
                }));
        labelUi.control(font, swatch, x + width - 28, y, 20, 20, "", true, r -> {});
        return box;
    }

    private EditBox addPlainBox(String key, int x, int y, int width, String value, int maxLength) {
        // The text box sits inset 5,4 inside an 18-tall backdrop. It is drawn borderless because
        // drawFieldBackdrops paints the frame.
        EditBox box = new EditBox(font, x + 5, y + 4, Math.max(12, width - 10), 10, LorvifenGameEditorText.literal(key));
        box.setBordered(false);
        box.setMaxLength(maxLength);
        box.setValue(value == null ? "" : value);
        boxes.put(key, box);
        FieldStyle style = new FieldStyle(box, x, y, Math.max(24, width), 18);
        fieldStyles.add(style);
        labelUi.field(box, x, y, Math.max(24, width), 18,
                r -> { style.x = r.x(); style.y = r.y(); style.width = r.width(); style.height = r.height(); });
        return addRenderableWidget(box);
    }

    private void markStatus(String key, boolean markDirty) {
        statusKey = key;
        statusText = "";
        // Dirty is sticky: a false flag never clears earlier changes.
        dirty = dirty || markDirty;
    }

    private String status() {
        // A literal statusText takes precedence over the translated key.
        return statusText != null && !statusText.isBlank() ? statusText : tr(statusKey);
    }

    private void closeEditor() {
        // Tell the network to release this entity's editor before the screen closes.
        LorvifenGameEditorNetwork.releaseEditor(entityId);
        onClose();
    }

    private void drawFieldBackdrops(GuiGraphics graphics) {
        for (FieldStyle field : fieldStyles) {
            // Clip and unclip are paired through finally, so a failed draw cannot leave the clip
            // active for later widgets.
            boolean flowClipped = labelUi.clip(graphics, field.box);
            try {
            boolean focused = isFocusedWidget(field.box);
            // When the skin renderer returns false, draw a flat field: fill, a top highlight strip
            // and an outline.
            if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, focused)) {
                graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height, focused ? 0xFF162538 : 0xFF141B25);
                graphics.fill(field.x + 1, field.y + 1, field.x + field.width - 1, field.y + 4, focused ? 0x553A7BFF : 0x221F5C9A);
                graphics.renderOutline(field.x, field.y, field.width, field.height, focused ? 0xFF9DC5FF : 0xFF5A6573);
            }
            } finally {
                labelUi.unclip(graphics, flowClipped);
            }
        }
    }

    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        for (StyledButton button : styledButtons) {
            boolean flowClipped = labelUi.clip(graphics, button.button);
            try {
            // Hover needs labelUi to allow the point as well as the point lying inside the styled
            // rectangle, edges included.
            boolean hovered = !button.disabled && labelUi.allows(button.button, mouseX, mouseY) && mouseX >= button.x && mouseX <= button.x + button.width && mouseY >= button.y && mouseY <= button.y + button.height;
            int fill = button.disabled ? 0xFF1B1F25 : hovered ? 0xFF2C3440 : 0xFF20252D;
            int border = button.disabled ? 0xFF303742 : hovered ? 0xFF9DC5FF : 0xFF48515F;
            boolean toolbarTextured = button.toolbarIcon == null
                    ? DrmUiSkinRenderer.drawClientToolbarButton(graphics, font, button.x, button.y, button.width, button.height, button.label, !button.disabled, hovered)
                    : DrmUiSkinRenderer.drawClientToolbarButton(graphics, font, button.x, button.y, button.width, button.height, button.toolbarIcon, button.label, !button.disabled, hovered);
            // The flat fallback is used only when neither toolbar nor button textures were drawn.
            if (!toolbarTextured && !DrmUiSkinRenderer.drawClientButton(graphics, button.x, button.y, button.width, button.height, !button.disabled, hovered)) {
                graphics.fill(button.x, button.y, button.x + button.width, button.y + button.height, fill);
                graphics.fill(button.x + 1, button.y + 1, button.x + button.width - 1, button.y + 4, button.disabled ? 0x111F5C9A : hovered ? 0x334E8DFF : 0x221F5C9A);
                graphics.renderOutline(button.x, button.y, button.width, button.height, border);
            }
            if (!toolbarTextured) {
            List<String> lines = ConfigFormLayout.wrap(button.label, Math.max(1, button.width - 10), font::width);
            // Wrapped lines are 10 px apart and centred vertically, at least 4 px from the top.
            // Height 18 with one line gives an offset of 4.
            int textY = button.y + Math.max(4, (button.height - lines.size() * 10) / 2);
            for (String line : lines) {
                graphics.drawString(font, line, button.x + (button.width - font.width(line)) / 2, textY, button.disabled ? 0xFF7F8896 : hovered ? 0xFFFFFFFF : DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
                textY += 10;
            }
            }
            } finally {
                labelUi.unclip(graphics, flowClipped);
            }
        }
    }

}
