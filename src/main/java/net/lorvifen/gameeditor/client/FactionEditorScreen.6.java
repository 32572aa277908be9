package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.faction.FactionSettings;
import net.lorvifen.gameeditor.faction.FactionTextStyleSupport;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;

/**
 * Editor screen for faction settings. Edits go to the JSON draft, which is snapshotted into the
 * undo history after each change. The text-style and color-picker modals are open only while their
 * rect fields are non-null.
 */
final class FactionEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private enum Tab {
        STATUSES("lorvifen.faction_editor.tab.statuses"),
        FACTION_MANAGEMENT("lorvifen.faction_editor.tab.manage"),
        PRESENTATION("lorvifen.faction_editor.tab.presentation"),
        RUNTIME_SCREEN("lorvifen.faction_editor.tab.runtime_screen");

        private final String translationKey;

        Tab(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    private enum PickerPurpose {
        HOSTILE,
        STATE_SCOPE
    }

    private record FactionCatalog(int id, String name, String color, boolean hidden) {
    }

    /**
     * Pretty-printed without HTML escaping, so characters such as < and & stay literal in undo
     * snapshots.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private record ModalRect(int x, int y, int width, int height) {
        private boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<TextLabel> labels = new ArrayList<>();

    private final Map<String, Integer> fullRowOffsets = new HashMap<>();
    private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
    private boolean completeStyleReady;
    private final List<HitRow> settingsRows = new ArrayList<>();
    private final List<HitRow> factionPickerRows = new ArrayList<>();
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private JsonObject draft = FactionSettings.defaults().toJson();
    private Tab activeTab = Tab.STATUSES;
    private boolean dirty;
    private boolean factionPickerScrollbarDragging;
    private PickerPurpose factionPickerPurpose = PickerPurpose.HOSTILE;
    private int factionPickerScroll;
    private final Set<Integer> factionPickerSelection = new LinkedHashSet<>();
    private int settingsScroll;
    private String selectedSettingsEntry = "@active/settings.json";
    private String settingsSaveAsName = "faction_settings";
    private boolean settingsScrollbarDragging;
    private ModalRect textStyleRect;
    private ModalRect textStylePaletteRect;
    private ModalRect textStyleBoldRect;
    private ModalRect textStyleItalicRect;
    private ModalRect textStyleUnderlineRect;
    private ModalRect textStyleStrikeRect;
    private ModalRect textStyleApplyRect;
    private ModalRect textStyleClearRect;
    private ModalRect textStyleCloseRect;
    private ModalRect colorPickerRect;
    private String colorPickerField = "";
    private int colorPickerRgb = 0xFFFFFF;
    /**
     * -1 marks that no description selection has been captured yet; set only when the style menu
     * opens.
     */
    private int textStyleStart = -1;
    private int textStyleEnd = -1;
    /**
     * 224 is 0xE0, the same neutral gray that initTextStyleDraft resets to.
     */
    private int textStyleR = 224;
    private int textStyleG = 224;
    private int textStyleB = 224;
    private boolean textStyleBold;
    private boolean textStyleItalic;
    private boolean textStyleUnderline;
    private boolean textStyleStrike;
    private boolean textStyleClearPending;
    private String status = "";
    private ListViewport settingsViewport;
    private ListViewport factionPickerViewport;

    private void renderFactionPicker(GuiGraphics graphics, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        String titleKey = factionPickerPurpose == PickerPurpose.HOSTILE
                ? "lorvifen.faction_editor.faction_picker.hostile_title"
                : "lorvifen.faction_editor.faction_picker.scope_title";
        String helpKey = factionPickerPurpose == PickerPurpose.HOSTILE
                ? "lorvifen.faction_editor.faction_picker.hostile_help"
                : "lorvifen.faction_editor.faction_picker.scope_help";
        graphics.drawString(font, tr(titleKey), layout.titleX(), layout.titleY(), 0xFFA7FF70, false);
        graphics.drawString(font, tr(helpKey), layout.extensionX(), layout.extensionY() + 6, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        var entries = filteredFactionPickerEntries();
        // completeRows refills factionPickerRows and records the scroll under this key. The labels
        // passed here must match the entries list indexed in the loop below.
        factionPickerViewport = completeRows("factionPickerViewport", new ListViewport(layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight(), 0, layout.listHeight()), factionPickerRows, entries.stream().map(entry -> entry.name + "  [#" + entry.id + "]").toList(), factionPickerScroll, 30);
        // Scroll is read back after completeRows so the stored value follows what completeRows
        // recorded.
        factionPickerScroll = fullRowOffsets.getOrDefault("factionPickerViewport", 0);
        // The scissor is disabled in finally so an exception while drawing rows cannot leave
        // clipping on.
        GuiPoseScissor.push(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight()); try {
        for (HitRow hit : factionPickerRows) {
            // hit.index indexes into the same entries list built this frame.
            int index = hit.index; FactionCatalog entry = entries.get(index); boolean checked = factionPickerSelection.contains(entry.id); boolean hovered = hit.contains(mouseX, mouseY);
            drawEditorListCard(graphics, hit, checked, hovered, parseColor(entry.color, 0xFF6E747D));
            graphics.fill(hit.x + 4, hit.y + 5, hit.x + 16, hit.y + 17, checked ? 0xFF4A4F57 : 0xFF141B25);
            graphics.renderOutline(hit.x + 4, hit.y + 5, 12, 12, parseColor(entry.color, 0xFF6E747D));
            if (checked) graphics.drawString(font, "x", hit.x + 7, hit.y + 7, 0xFFF1F5F9, false);
            String label = entry.name + "  [#" + entry.id + "]";
            // Hidden factions are drawn in a dimmer caption color.
            drawCompleteCaption(graphics, label, hit.x + 22, hit.y + 6, hit.width - 30, entry.hidden ? 0xFF8A929E : 0xFFF1F5F9);
        }
        } finally { graphics.disableScissor(); }
        drawListScrollbar(graphics, factionPickerViewport, factionPickerScroll, factionPickerScrollbarDragging);
        renderOverlayControls(graphics, mouseX, mouseY, 0);
    }

    private void renderSettingsLoad(GuiGraphics graphics, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.drawString(font, tr("lorvifen.faction_editor.file.load_title"), layout.titleX(), layout.titleY(), 0xFFA7FF70, false);
        graphics.drawString(font, tr("lorvifen.faction_editor.file.load_help"), layout.extensionX(), layout.extensionY() + 6, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        var entries = filteredSettingsEntries();
        // Same pattern as the faction picker: rows and scroll are rebuilt, then the scroll is read
        // back from fullRowOffsets.
        settingsViewport = completeRows("settingsViewport", new ListViewport(layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight(), 0, layout.listHeight()), settingsRows, entries.stream().map(this::settingsEntryLabel).toList(), settingsScroll, 14);

        settingsScroll = fullRowOffsets.getOrDefault("settingsViewport", 0);
        GuiPoseScissor.push(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight()); try {
        for (HitRow hit : settingsRows) {
            int index = hit.index; String entry = entries.get(index); drawFlyoutListRow(graphics, hit, entry.equals(selectedSettingsEntry), hit.contains(mouseX, mouseY)); String label = settingsEntryLabel(entry);
            drawCompleteCaption(graphics, label, hit.x + 6, hit.y + 6, hit.width - 14, 0xFFF1F5F9);
        }
        } finally { graphics.disableScissor(); }
        drawListScrollbar(graphics, settingsViewport, settingsScroll, settingsScrollbarDragging);
        renderOverlayControls(graphics, mouseX, mouseY, 0);
    }

    private static void drawFlyoutListRow(GuiGraphics graphics, HitRow row, boolean selected, boolean hovered) {
        EditorJsonViewer.drawRow(graphics, new EditorJsonViewer.RowRect(row.x, row.y, row.width, row.height), selected, hovered);
    }

    private void renderSettingsSaveAs(GuiGraphics graphics, int mouseX, int mouseY) {
        EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.drawString(font, tr("lorvifen.faction_editor.file.save_as_title"), layout.titleX(), layout.titleY(), 0xFFA7FF70, false);
        graphics.drawString(font, tr("lorvifen.faction_editor.file.name"), layout.nameLabelX(), layout.nameLabelY(), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(font, tr("lorvifen.faction_editor.file.path"), layout.pathLabelX(), layout.pathLabelY(), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        String file = sanitizePresetFile(settingsSaveAsName);
        // A blank sanitized name shows a placeholder path instead of an empty file name.
        String path = "factions/presets/" + (file.isBlank() ? "<name>.json" : file);
        // Width rounds down to a multiple of 6 with a floor of 48. For example, pathWidth 200
        // gives 198 and pathWidth 20 gives 48. Height is one fifth of the panel but at least 18.
        boundedLabel(graphics, "faction.99512", path, layout.pathX(), layout.pathY(), Math.max(12, Math.max(8, layout.pathWidth() / 6) * 6), Math.max(18, layout.height() / 5), DrmUiTextColors.secondary(), false);
        renderOverlayControls(graphics, mouseX, mouseY, 0);
    }

    /**
     * Returns true whenever the click lands in the description box on the presentation tab, even
     * if it only sets a status message.
     */
    private boolean openDescriptionTextStyleMenu(double mouseX, double mouseY) {
        if (activeTab != Tab.PRESENTATION) return false;
        MultiLineEditBox box = multilineFields.get("presentation.description");
        if (box == null || !inside(mouseX, mouseY, box.getX(), box.getY(), box.getWidth(), box.getHeight())) return false;
        MultilineTextField textField = multilineTextField(box);
        if (textField == null || !multilineTextHasSelection(textField)) { status = tr("lorvifen.faction_editor.text.select_first"); return true; }
        var selection = multilineTextSelection(textField);
        // Selection begin and end can come in either order depending on drag direction, so they
        // are normalized.
        int start = Math.min(stringViewBegin(selection), stringViewEnd(selection));
        int end = Math.max(stringViewBegin(selection), stringViewEnd(selection));
        // Bounds are clamped to the text length, and end never drops below start.
        String text = multilineTextValue(textField); start = clamp(start, 0, text.length()); end = clamp(end, start, text.length());
        if (end <= start) { status = tr("lorvifen.faction_editor.text.select_first"); return true; }
        textStyleStart = start; textStyleEnd = end; initTextStyleDraft();
        // Centered with at least 20px on each side. For example, with editorWidth 400 the width is
        // 360 and x is 20.
        int width = Math.min(520, editorWidth() - 40);
        int height = 276;
        textStyleRect = new ModalRect((editorWidth() - width) / 2, (editorHeight() - height) / 2, width, height); completeStyleReady = false;
        return true;
    }

    /**
     * Resets to plain gray text, then adopts the format of the last stored style overlapping the
     * selection.
     */
    private void initTextStyleDraft() {
        textStyleR = 0xE0; textStyleG = 0xE0; textStyleB = 0xE0; textStyleBold = false; textStyleItalic = false; textStyleUnderline = false; textStyleStrike = false; textStyleClearPending = false;
        var styles = descriptionStyles(value("presentation.description").length());
        FactionSettings.TextStyle selected = null;
        // The last style overlapping the selection wins.
        for (FactionSettings.TextStyle style : styles) if (style.start() < textStyleEnd && style.end() > textStyleStart) selected = style;
        if (selected == null) return;
        int color = parseColor(selected.color(), 0xFFE0E0E0);
        textStyleR = (color >> 16) & 0xFF; textStyleG = (color >> 8) & 0xFF; textStyleB = color & 0xFF;
        textStyleBold = selected.bold(); textStyleItalic = selected.italic(); textStyleUnderline = selected.underline(); textStyleStrike = selected.strikethrough();
    }

    /**
     * Every path returns true, so while the style menu is open it consumes all clicks. The label
     * flow gets the first chance, then a click outside the modal or with a non-left button closes
     * it.
     */
    private boolean handleTextStyleMenuClick(double mouseX, double mouseY, int button) {
        if (textStyleRect == null) return false;
        if (styleLabels.click(mouseX, mouseY, button)) return true;
        if (!textStyleRect.contains(mouseX, mouseY)) { closeTextStyleMenu(); return true; }
        if (button != 0) { closeTextStyleMenu(); return true; }
        // A palette hit consumes the click before the buttons are tested.
        if (styleLabels.allows("palette", mouseX, mouseY) && updateTextStylePalette(mouseX, mouseY)) return true;
        // Toggling any format cancels a pending clear, so Apply then writes a style instead of
        // removing one.
        if (styleLabels.allows("action:0", mouseX, mouseY) && textStyleBoldRect.contains(mouseX, mouseY)) { textStyleBold = !textStyleBold; textStyleClearPending = false; }
        else if (styleLabels.allows("action:1", mouseX, mouseY) && textStyleItalicRect.contains(mouseX, mouseY)) { textStyleItalic = !textStyleItalic; textStyleClearPending = false; }
        else if (styleLabels.allows("action:2", mouseX, mouseY) && textStyleUnderlineRect.contains(mouseX, mouseY)) { textStyleUnderline = !textStyleUnderline; textStyleClearPending = false; }
        else if (styleLabels.allows("action:3", mouseX, mouseY) && textStyleStrikeRect.contains(mouseX, mouseY)) { textStyleStrike = !textStyleStrike; textStyleClearPending = false; }
        else if (styleLabels.allows("action:4", mouseX, mouseY) && textStyleApplyRect.contains(mouseX, mouseY)) applyTextStyleToSelection(textStyleClearPending);
        else if (styleLabels.allows("action:5", mouseX, mouseY) && textStyleClearRect.contains(mouseX, mouseY)) textStyleClearPending = true;
        else if (styleLabels.allows("action:6", mouseX, mouseY) && textStyleCloseRect.contains(mouseX, mouseY) || !textStyleRect.contains(mouseX, mouseY)) closeTextStyleMenu();
        return true;
    }

    private boolean updateTextStylePalette(double mouseX, double mouseY) {
        // Null until the palette has been drawn at least once.
        if (textStylePaletteRect == null || !textStylePaletteRect.contains(mouseX, mouseY)) return false;
        // The mouse position is rounded and made relative to the palette's top-left corner.
        int rgb = textStyleColorFromPalette((int) Math.round(mouseX) - textStylePaletteRect.x(), (int) Math.round(mouseY) - textStylePaletteRect.y(), textStylePaletteRect.width(), textStylePaletteRect.height());
        textStyleR = (rgb >> 16) & 0xFF; textStyleG = (rgb >> 8) & 0xFF; textStyleB = rgb & 0xFF; textStyleClearPending = false;
        return true;
    }

    /**
     * A null replacement clears styling in the range. With no selected faction or an empty range
     * the menu just closes.
     */
    private void applyTextStyleToSelection(boolean clearOnly) {
        FactionCatalog selected = selectedCatalog(factionCatalog());
        if (selected == null || textStyleEnd <= textStyleStart) { closeTextStyleMenu(); return; }
        JsonObject entry = presentation(selected.id);
        FactionSettings.TextStyle replacement = clearOnly ? null : new FactionSettings.TextStyle(textStyleStart, textStyleEnd, textStyleHexColor(), textStyleBold, textStyleItalic, textStyleUnderline, textStyleStrike);
        entry.add("descriptionStyles", FactionTextStyleSupport.replaceSelection(array(entry, "descriptionStyles"), textStyleStart, textStyleEnd, replacement));
        // The snapshot is taken after the style array is replaced, so undo history holds the
        // post-change draft.
        dirty = true; undoHistory.record(GSON.toJson(draft), "description-style"); status = tr(clearOnly ? "lorvifen.faction_editor.text.style_cleared" : "lorvifen.faction_editor.text.style_applied"); closeTextStyleMenu();
    }

    private void closeTextStyleMenu() {
        // Every hit rect is nulled so a later open cannot match rects left from the previous
        // session. Resetting completeStyleReady forces the label flow to be rebuilt.
        textStyleRect = null; completeStyleReady = false; textStylePaletteRect = null; textStyleBoldRect = null; textStyleItalicRect = null; textStyleUnderlineRect = null; textStyleStrikeRect = null; textStyleApplyRect = null; textStyleClearRect = null; textStyleCloseRect = null;
    }

    private void renderTextStyleMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        if (textStyleRect == null) return;
        int x = textStyleRect.x(), y = textStyleRect.y(), w = textStyleRect.width();
        // The label flow is reset and given its region only once per open, not every frame.
        if (!completeStyleReady) { styleLabels.reset("faction.style"); styleLabels.region(x + 8, y + 8, w - 16, textStyleRect.height() - 16); completeStyleReady = true; }
        // The z offset of 850 lifts the modal above the editor. popPose runs in finally so the
        // pose stack stays balanced if drawing throws.
        styleLabels.beginFrame(); graphics.pose().pushPose(); graphics.pose().translate(0, 0, 850); try {
        EditorFlyoutUi.drawInnerPanel(graphics, x, y, w, textStyleRect.height());
        styleLabels.text("title", font, tr("lorvifen.faction_editor.text.palette"), x + 16, y + 14, w - 32, 0xFFA7FF70, false, false);
        styleLabels.text("target", font, tr("lorvifen.faction_editor.text.target"), x + 16, y + 32, w - 32, DrmUiTextColors.secondary(), false, false);
        styleLabels.text("rgb", font, "R " + textStyleR + "   G " + textStyleG + "   B " + textStyleB, x + 16, y + 52, w - 32, DrmUiTextColors.primary(), false, false);
        styleLabels.content("swatch", x+16,y+72,w-32,26,r->{int color=0xFF000000|(textStyleR<<16)|(textStyleG<<8)|textStyleB; graphics.fill(r.x(),r.y(),r.x()+r.width(),r.y()+r.height(),color); EditorLabelUi.drawControl(graphics,font,LorvifenGameEditorText.literal(textStyleHexColor()),r.x(),r.y(),r.width(),r.height(),4,true,textStyleReadableColor(),false);});
        styleLabels.content("palette",x+16,y+108,w-32,122,r->{textStylePaletteRect=new ModalRect(r.x(),r.y(),r.width(),r.height());drawTextStylePalette(graphics);});
        List<String> labels=List.of("B","I","U","S",tr("lorvifen.faction_editor.text.apply"),tr("lorvifen.faction_editor.text.clear"),tr("lorvifen.faction_editor.text.close"));
        LabelFlowLayout.Flow flow=LabelFlowLayout.actions(labels,x+16,y+242,w-32,6,36,w-32,font::width);
        // Index order is the contract with handleTextStyleMenuClick: 0-3 are B/I/U/S, 4 is Apply,
        // 5 is Clear, and 6 is Close via default. Rects are captured while drawing, so clicks test
        // the rects from the last rendered frame.
        for(LabelFlowLayout.Cell cell:flow.cells()){int i=cell.index();styleLabels.content("action:"+i,cell.x(),cell.y(),cell.width(),cell.height(),r->{ModalRect rect=new ModalRect(r.x(),r.y(),r.width(),r.height());switch(i){case 0->textStyleBoldRect=rect;case 1->textStyleItalicRect=rect;case 2->textStyleUnderlineRect=rect;case 3->textStyleStrikeRect=rect;case 4->textStyleApplyRect=rect;case 5->textStyleClearRect=rect;default->textStyleCloseRect=rect;}boolean selected=i==0?textStyleBold:i==1?textStyleItalic:i==2?textStyleUnderline:i==3?textStyleStrike:i==5&&textStyleClearPending;drawTextStyleButton(graphics,rect,labels.get(i),selected,mouseX,mouseY);});}
        styleLabels.text("guide",font,tr(textStyleClearPending?"lorvifen.faction_editor.text.clear_pending":"lorvifen.faction_editor.text.apply_help"),x+16,flow.bottom()+12,w-32,DrmUiTextColors.secondary(),false,false); styleLabels.draw(graphics,font);
        } finally { graphics.pose().popPose(); }
    }

    private void drawTextStylePalette(GuiGraphics graphics) {
        EditorRgbPalette.draw(graphics, textStylePaletteRect.x(), textStylePaletteRect.y(), textStylePaletteRect.width(), textStylePaletteRect.height());
    }

    private void drawTextStyleButton(GuiGraphics graphics, ModalRect rect, String label, boolean active, int mouseX, int mouseY) {
        boolean hovered = rect.contains(mouseX, mouseY);
        int fill = hovered ? 0xFF2E4A70 : active ? 0xFF345A32 : 0xFF20252D;
        DrmUiSkinRenderer.drawClientControl(graphics, rect.x(), rect.y(), rect.width(), rect.height(), true, hovered || active);
        EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(label),
                rect.x(), rect.y(), rect.width(), rect.height(), 3, true, 0xFFFFFFFF, false);
    }

    private String textStyleHexColor() {
        // Locale.ROOT keeps the formatting locale-independent. For example, 224, 224, 224 gives
        // "#E0E0E0".
        return String.format(Locale.ROOT, "#%02X%02X%02X", textStyleR, textStyleG, textStyleB);
    }

    private int textStyleReadableColor() {
        // Rec. 709 luma weights. White (255) is at or above 150 and gets dark text, while pure red
        // (about 54) gets white text.
        double luminance = 0.2126 * textStyleR + 0.7152 * textStyleG + 0.0722 * textStyleB;
        return luminance >= 150 ? 0xFF111820 : 0xFFFFFFFF;
    }

    private static int textStyleColorFromPalette(int x, int y, int width, int height) {
        return EditorRgbPalette.colorAt(x, y, width, height);
    }

    private void openColorPicker(String field, String currentColor) {
        // A null field is stored as an empty string.
        colorPickerField = field == null ? "" : field;
        // Falls back to white when the current color cannot be parsed.
        colorPickerRgb = parseColorValue(currentColor, 0xFFFFFF);
        int width = Math.min(500, editorWidth() - 40);
        int height = 250;
        colorPickerRect = new ModalRect((editorWidth() - width) / 2, (editorHeight() - height) / 2, width, height);
        // Runs after colorPickerRect is set, since the sub-rects are laid out from it.
        layoutColorPickerRects();
    }

}
