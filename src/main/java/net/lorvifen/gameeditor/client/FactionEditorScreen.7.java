package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorMultilineScrollbar;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.faction.FactionSettings;
import net.lorvifen.gameeditor.faction.FactionTextStyleSupport;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;

/**
 * Faction catalog editor.
 */
final class FactionEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    /**
     * HTML escaping is disabled, so characters such as < and & are kept literally in undo
     * snapshots.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Boxes are looked up by field key, including by the color picker and the swatches.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<ColorSwatchButton> colorSwatchButtons = new ArrayList<>();
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);

    private JsonObject draft = FactionSettings.defaults().toJson();
    private boolean dirty;
    private boolean catalogDirty;
    private ModalRect colorPickerRect;
    private ModalRect colorPickerPaletteRect;
    private ModalRect colorPickerApplyRect;
    private ModalRect colorPickerCloseRect;
    private String colorPickerField = "";
    /**
     * The pending picker color, as 24-bit RGB with no alpha.
     */
    private int colorPickerRgb = 0xffffff;
    /**
     * The overlay start indices stay at Integer.MAX_VALUE until a modal registers controls. See
     * baseEnd.
     */
    private int overlayChildStart = Integer.MAX_VALUE;
    private int overlayFieldStyleStart = Integer.MAX_VALUE;
    private int overlayMultilineStyleStart = Integer.MAX_VALUE;
    private int overlayButtonStart = Integer.MAX_VALUE;
    private int overlayColorSwatchStart = Integer.MAX_VALUE;

    private record FactionCatalog(int id, String name, String color, boolean hidden) {}
    private record ModalRect(int x, int y, int width, int height) {
        private boolean contains(double mouseX, double mouseY) { return inside(mouseX, mouseY, x, y, width, height); }
    }

    private static final class MultilineFieldStyle {
        MultiLineEditBox box;
        int x;
        int y;
        int width;
        int height;

        private MultilineFieldStyle(MultiLineEditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        MultiLineEditBox box() {
            return this.box;
        }

        int x() {
            return this.x;
        }

        int y() {
            return this.y;
        }

        int width() {
            return this.width;
        }

        int height() {
            return this.height;
        }
    }

    private static final class StyledButton {
        Button button;
        int x;
        int y;
        int width;
        int height;
        String label;
        boolean disabled;

        private StyledButton(Button button, int x, int y, int width, int height, String label, boolean disabled) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.disabled = disabled;
        }

        Button button() {
            return this.button;
        }

        int x() {
            return this.x;
        }

        int y() {
            return this.y;
        }

        int width() {
            return this.width;
        }

        int height() {
            return this.height;
        }

        String label() {
            return this.label;
        }

        boolean disabled() {
            return this.disabled;
        }
    }

    private static final class ColorSwatchButton {
        Button button;
        int x;
        int y;
        int width;
        int height;
        String field;
        String fallbackColor;

        private ColorSwatchButton(Button button, int x, int y, int width, int height, String field, String fallbackColor) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.field = field;
            this.fallbackColor = fallbackColor;
        }

        Button button() {
            return this.button;
        }

        int x() {
            return this.x;
        }

        int y() {
            return this.y;
        }

        int width() {
            return this.width;
        }

        int height() {
            return this.height;
        }

        String field() {
            return this.field;
        }

        String fallbackColor() {
            return this.fallbackColor;
        }
    }

    private void layoutColorPickerRects() {
        if (this.colorPickerRect == null) return;
        final int modalX = this.colorPickerRect.x();
        final int modalY = this.colorPickerRect.y();
        final int modalWidth = this.colorPickerRect.width();
        // The palette is inset 16 px on each side and starts 72 px down, below the title and
        // preview. The two 62x22 buttons sit 38 px above the bottom edge. Apply is at right-148
        // and Close at right-78, which leaves an 8 px gap, and Close ends 16 px from the right
        // edge.
        this.colorPickerPaletteRect = new ModalRect(modalX + 16, modalY + 72, modalWidth - 32, 116);
        this.colorPickerApplyRect = new ModalRect(modalX + modalWidth - 148, modalY + this.colorPickerRect.height() - 38, 62, 22);
        this.colorPickerCloseRect = new ModalRect(modalX + modalWidth - 78, modalY + this.colorPickerRect.height() - 38, 62, 22);
    }

    /**
     * While the picker is open, every click is consumed (the method returns true), so widgets
     * behind the modal never see it. Any button other than left closes the picker without
     * applying.
     */
    private boolean handleColorPickerClick(double mouseX, double mouseY, int button) {
        if (this.colorPickerRect == null) return false;
        if (button != 0) {
            closeColorPicker();
            return true;
        }
        // A palette click only changes the pending color. The target field is written only through
        // Apply.
        if (updateColorPicker(mouseX, mouseY)) return true;
        if (this.colorPickerApplyRect != null && this.colorPickerApplyRect.contains(mouseX, mouseY)) {
            applyColorPicker();
        } else if ((this.colorPickerCloseRect != null && this.colorPickerCloseRect.contains(mouseX, mouseY)) || !this.colorPickerRect.contains(mouseX, mouseY)) {
            closeColorPicker();
        }
        return true;
    }

    private boolean updateColorPicker(double mouseX, double mouseY) {
        if (this.colorPickerPaletteRect != null && this.colorPickerPaletteRect.contains(mouseX, mouseY)) {
            this.colorPickerRgb = EditorRgbPalette.colorAt((int) Math.round(mouseX) - this.colorPickerPaletteRect.x(),
                    (int) Math.round(mouseY) - this.colorPickerPaletteRect.y(),
                    this.colorPickerPaletteRect.width(), this.colorPickerPaletteRect.height());
            return true;
        }
        return false;
    }

    private void applyColorPicker() {
        // Nothing is written when the field key has no box, but the picker still closes.
        final EditBox target = this.fields.get(this.colorPickerField);
        if (target != null) {
            setBoxValue(target, EditorRgbPalette.hex(this.colorPickerRgb));
            syncActiveTab();
            this.dirty = true;
            // Keys starting with "manage." also mark the catalog as changed.
            if (this.colorPickerField.startsWith("manage.")) this.catalogDirty = true;
            // The snapshot is taken after syncActiveTab, so the recorded draft already contains
            // the new color.
            this.undoHistory.record(GSON.toJson(this.draft), "color-picker");
        }
        closeColorPicker();
    }

    private void closeColorPicker() {
        // A null colorPickerRect is what marks the picker as closed. The other rects are cleared
        // with it, so stale hit areas cannot catch clicks.
        this.colorPickerRect = null;
        this.colorPickerPaletteRect = null;
        this.colorPickerApplyRect = null;
        this.colorPickerCloseRect = null;
        this.colorPickerField = "";
    }

    private void renderColorPicker(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.colorPickerRect == null) return;
        // The layout is rebuilt every frame, so the child rects always follow colorPickerRect.
        // Clicks use the rects from the last frame that was rendered.
        layoutColorPickerRects();
        final int modalX = this.colorPickerRect.x();
        final int modalY = this.colorPickerRect.y();
        final int width = this.colorPickerRect.width();
        EditorFlyoutUi.drawPanel(graphics, modalX, modalY, width, this.colorPickerRect.height());
        graphics.drawString(this.font, tr("lorvifen.faction_editor.color_picker.title"), modalX + 16, modalY + 14, 0xffa7ff70, false);
        graphics.drawString(this.font, tr("lorvifen.faction_editor.color_picker.target"), modalX + 16, modalY + 34, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        final int previewX = modalX + width - 140;
        // OR-ing in 0xff000000 makes the 24-bit color fully opaque. Without it, alpha would be
        // zero and nothing would show.
        graphics.fill(previewX, modalY + 28, modalX + width - 16, modalY + 62, 0xff000000 | this.colorPickerRgb);
        graphics.renderOutline(previewX, modalY + 28, width - 16 - previewX, 34, 0xff9dc5ff);
        graphics.drawString(this.font, EditorRgbPalette.hex(this.colorPickerRgb), previewX + 8, modalY + 40,
                EditorRgbPalette.readableTextColor(this.colorPickerRgb), false);
        EditorRgbPalette.draw(graphics, this.colorPickerPaletteRect.x(), this.colorPickerPaletteRect.y(),
                this.colorPickerPaletteRect.width(), this.colorPickerPaletteRect.height());

        drawTextStyleButton(graphics, this.colorPickerApplyRect, tr("lorvifen.faction_editor.text.apply"), false, mouseX, mouseY);
        drawTextStyleButton(graphics, this.colorPickerCloseRect, tr("lorvifen.faction_editor.text.close"), false, mouseX, mouseY);
    }

    private void renderCloseConfirm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        final ModalRect modal = closeConfirmRect();
        EditorFlyoutUi.drawPanel(graphics, modal.x, modal.y, modal.width, modal.height);
        graphics.drawString(this.font, tr("lorvifen.faction_editor.status.unsaved"), modal.x + 18, modal.y + 18, 0xffa7ff70, false);
        boundedLabel(graphics, "faction.115520",
                tr("screen.lorvifen.faction_editor.title"), modal.x + 18, modal.y + 48,
                Math.max(12, 324), 24, DrmUiTextColors.primary(), false);
        // 層モーダルは表紙 child を再度描画しない
        renderOverlayControls(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws only the controls registered at or after each overlay start index, so a modal repaints
     * its own widgets and not the form beneath it. Backdrops go first, then ordinary widgets, then
     * multiline text, then buttons and swatches, so each layer paints over the one before.
     */
    private void renderOverlayControls(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        final int fieldStart = baseEnd(this.overlayFieldStyleStart, this.fieldStyles.size());
        final int multilineStart = baseEnd(this.overlayMultilineStyleStart, this.multilineFieldStyles.size());
        final int childStart = baseEnd(this.overlayChildStart, children().size());
        final int buttonStart = baseEnd(this.overlayButtonStart, this.styledButtons.size());
        final int swatchStart = baseEnd(this.overlayColorSwatchStart, this.colorSwatchButtons.size());
        renderFieldBackdrops(graphics, fieldStart, this.fieldStyles.size());
        renderMultilineFieldBackdrops(graphics, multilineStart, this.multilineFieldStyles.size());
        renderWidgetsExceptMultiline(graphics, mouseX, mouseY, partialTick, childStart, children().size());
        renderMultilineWidgets(graphics, multilineStart, this.multilineFieldStyles.size());
        renderButtons(graphics, mouseX, mouseY, buttonStart, this.styledButtons.size(), swatchStart, colorSwatchButtons.size());
    }

    private void renderMultilineFieldBackdrops(GuiGraphics graphics, int fromIndex, int toIndex) {
        final int from = clamp(fromIndex, 0, this.multilineFieldStyles.size());
        // to is clamped to at least from, so a reversed or out-of-range request gives an empty
        // loop instead of an exception.
        final int to = clamp(toIndex, from, this.multilineFieldStyles.size());
        for (int index = from; index < to; index++) {
            final MultilineFieldStyle field = this.multilineFieldStyles.get(index);
            // clip reports whether a clip was pushed. It is passed back to unclip in finally, so
            // clipping stays balanced even if drawing throws.
            final boolean formClip = fullForms.clip(graphics, field.box);
            try {
                final boolean focused = isFocusedWidget(field.box);
                // A plain fill and outline are drawn only when the skin renderer does not draw the
                // field.
                if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, focused)) {
                    graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height,
                            focused ? 0xff101d2c : 0xff080d14);
                    graphics.renderOutline(field.x, field.y, field.width, field.height, focused ? 0xff9dc5ff : 0xff5a6573);
                }
            } finally { fullForms.unclip(graphics, formClip); }
        }
    }

    private void renderButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        renderButtons(graphics, mouseX, mouseY, 0, this.styledButtons.size(), 0, this.colorSwatchButtons.size());
    }

    private void renderButtons(GuiGraphics graphics, int mouseX, int mouseY, int buttonFrom, int buttonTo,
                               int swatchFrom, int swatchTo) {
        final int from = clamp(buttonFrom, 0, this.styledButtons.size());
        final int to = clamp(buttonTo, from, this.styledButtons.size());
        for (int index = from; index < to; index++) {
            final StyledButton button = this.styledButtons.get(index);
            final boolean formClip = fullForms.clip(graphics, button.button);
            try {
                // A disabled button never shows a hover state.
                final boolean hovered = !button.disabled && inside(mouseX, mouseY, button.x, button.y, button.width, button.height);
                final EditorFormStyle.State style = this.formStyles.get(button);
                EditorFormStyle.draw(graphics, this.font, button.x, button.y, button.width, button.height,
                        button.label, style == null ? EditorFormStyle.Role.ACTION : style.role(),
                        style != null && style.selected(), !button.disabled, hovered);
            } finally { fullForms.unclip(graphics, formClip); }
        }
        renderColorSwatchButtons(graphics, mouseX, mouseY, swatchFrom, swatchTo);
    }

    private void renderColorSwatchButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        renderColorSwatchButtons(graphics, mouseX, mouseY, 0, this.colorSwatchButtons.size());
    }

    private void renderColorSwatchButtons(GuiGraphics graphics, int mouseX, int mouseY, int fromIndex, int toIndex) {
        final int from = clamp(fromIndex, 0, this.colorSwatchButtons.size());
        final int to = clamp(toIndex, from, this.colorSwatchButtons.size());
        for (int index = from; index < to; index++) {
            final ColorSwatchButton swatch = this.colorSwatchButtons.get(index);
            final boolean formClip = fullForms.clip(graphics, swatch.button);
            try {
                final boolean hovered = inside(mouseX, mouseY, swatch.x, swatch.y, swatch.width, swatch.height);
                // If the stored fallback cannot be parsed, white is used. If the field is missing,
                // the swatch shows the fallback color itself.
                final int fallback = parseColorValue(swatch.fallbackColor, 0xffffff);
                final EditBox field = this.fields.get(swatch.field);
                final int rgb = parseColorValue(field == null ? swatch.fallbackColor : getBoxValue(field), fallback);
                final int contrast = EditorRgbPalette.readableTextColor(rgb);
                DrmUiSkinRenderer.drawClientControl(graphics, swatch.x, swatch.y, swatch.width, swatch.height, true, hovered);
                // The color fill is inset 4 px inside the control, and the contrast outline 3 px.
                // Math.max keeps the outline at least 1 px on very small swatches.
                graphics.fill(swatch.x + 4, swatch.y + 4, swatch.x + swatch.width - 4, swatch.y + swatch.height - 4,
                        0xff000000 | rgb);
                graphics.renderOutline(swatch.x + 3, swatch.y + 3, Math.max(1, swatch.width - 6), Math.max(1, swatch.height - 6), contrast);
            } finally { fullForms.unclip(graphics, formClip); }
        }
    }

    private void renderWidgetsExceptMultiline(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderWidgetsExceptMultiline(graphics, mouseX, mouseY, partialTick, 0, children().size());
    }

    private void renderWidgetsExceptMultiline(GuiGraphics graphics, int mouseX, int mouseY, float partialTick,
                                              int fromIndex, int toIndex) {
        final List<? extends GuiEventListener> childList = children();
        final int from = clamp(fromIndex, 0, childList.size());
        final int to = clamp(toIndex, from, childList.size());
        for (int index = from; index < to; index++) {
            final GuiEventListener listener = childList.get(index);
            final boolean formClip = fullForms.clip(graphics, listener);
            // Multiline boxes are skipped here because their text is drawn by
            // renderMultilineWidgetText, which applies description styles.
            try { if (!(listener instanceof MultiLineEditBox)) renderChildWidget(listener, graphics, mouseX, mouseY, partialTick); }
            finally { fullForms.unclip(graphics, formClip); }
        }
    }

    private void renderMultilineWidgets(GuiGraphics graphics) {
        renderMultilineWidgets(graphics, 0, this.multilineFieldStyles.size());
    }

    private void renderMultilineWidgets(GuiGraphics graphics, int fromIndex, int toIndex) {
        final int from = clamp(fromIndex, 0, this.multilineFieldStyles.size());
        final int to = clamp(toIndex, from, this.multilineFieldStyles.size());
        for (int index = from; index < to; index++) {
            final MultiLineEditBox box = this.multilineFieldStyles.get(index).box;
            final boolean clip = fullForms.clip(graphics, box);
            try { renderMultilineWidgetText(graphics, box); }
            finally { fullForms.unclip(graphics, clip); }
        }
    }

    /**
     * Integer.MAX_VALUE means no overlay has been opened, so the overlay range becomes size..size
     * and nothing is drawn. Any other start is clamped into 0..size, so a start past the end still
     * gives an empty range.
     */
    private static int baseEnd(int overlayStart, int size) {
        return overlayStart == Integer.MAX_VALUE ? size : clamp(overlayStart, 0, size);
    }

    private void renderMultilineWidgetText(GuiGraphics graphics, MultiLineEditBox box) {
        final MultilineTextField textField = multilineTextField(box);
        final String value = multilineTextValue(textField);
        final Iterable<?> lines = multilineTextLines(textField);
        if (textField == null || lines == null) return;
        final int x = box.getX() + 4;
        final int y = box.getY() + 4;
        final int width = Math.max(1, box.getWidth() - 8);
        final int height = Math.max(1, box.getHeight() - 8);
        final int scroll = (int) Math.round(multilineScrollAmount(box));
        final int cursor = multilineTextCursor(textField);
        final boolean focused = isFocusedWidget(box);
        // The cursor blinks on a 600 ms cycle: it shows while currentTimeMillis / 300 is even (0
        // to 299 ms) and hides while it is odd (300 to 599 ms).
        final boolean showCursor = focused && (System.currentTimeMillis() / 300L % 2L) == 0L;
        final Object selection = multilineTextHasSelection(textField) ? multilineTextSelection(textField) : null;
        final int selectionStart = selection == null ? -1 : stringViewBegin(selection);
        final int selectionEnd = selection == null ? -1 : stringViewEnd(selection);
        boolean cursorDrawn = false;
        int lineIndex = 0;
        enableEditorScissor(graphics, x, y, x + width, y + height);
        try {
            for (Object line : lines) {
                // Line bounds are clamped to the current text length, and end is never below
                // begin, so substring cannot throw.
                final int begin = clamp(stringViewBegin(line), 0, value.length());
                final int end = clamp(stringViewEnd(line), begin, value.length());
                // Each wrapped line is 9 px tall and shifted up by the scroll amount. With scroll
                // 18, line index 2 lands exactly at the top edge y.
                final int lineY = y + lineIndex++ * 9 - scroll;
                // Lines that are entirely above or below the visible area are skipped. The scissor
                // would hide them anyway, but this avoids measuring and drawing them.
                if (lineY + 9 < y || lineY > y + height) continue;
                if (selection != null) {
                    // The selection is normalized with min/max so it works in either drag
                    // direction, then cut to this line's [begin, end). A line outside the
                    // selection gets an empty range and no highlight.
                    final int highlightStart = Math.max(begin, Math.min(selectionStart, selectionEnd));
                    final int highlightEnd = Math.min(end, Math.max(selectionStart, selectionEnd));
                    if (highlightStart < highlightEnd) {
                        final int highlightX1 = x + this.font.width(value.substring(begin, highlightStart));
                        final int highlightX2 = x + this.font.width(value.substring(begin, highlightEnd));
                        graphics.fill(highlightX1, lineY - 1, highlightX2, lineY + 9, 0x993a7bff);
                    }
                }
                if (end > begin) drawStyledDescriptionRange(graphics, value, begin, end, x, lineY, 0xffe0e0e0);
                final int safeCursor = clamp(cursor, 0, value.length());
                // The cursor offset can equal the end of one line and the begin of the next.
                // cursorDrawn makes sure it is drawn only once, on the first matching line.
                if (!cursorDrawn && showCursor && safeCursor >= begin && safeCursor <= end) {
                    int cursorX = x + this.font.width(value.substring(begin, safeCursor));
                    // The cursor x is clamped into the box, so a long line cannot push it past the
                    // right edge.
                    cursorX = Math.min(x + width - 1, Math.max(x, cursorX));
                    graphics.fill(cursorX, lineY - 1, cursorX + 1, lineY + 10, 0xffffffff);
                    cursorDrawn = true;
                }
            }
        } finally { disableEditorScissor(graphics); }
        EditorMultilineScrollbar.draw(graphics, box);
    }

    private void drawStyledDescriptionRange(GuiGraphics graphics, String text, int start, int end,
                                            int x, int y, int defaultColor) {
        final List<FactionSettings.TextStyle> styles = descriptionStyles(text == null ? 0 : text.length());
        int segmentStart = start;
        FactionSettings.TextStyle active = FactionTextStyleSupport.styleAt(styles, start);
        int cursorX = x;
        // This steps by code point, so a surrogate pair is never split between two segments.
        for (int offset = start; offset < end; offset += Character.charCount(text.codePointAt(offset))) {
            final FactionSettings.TextStyle next = FactionTextStyleSupport.styleAt(styles, offset);
            // A segment is drawn only when the style changes. Each segment's width moves cursorX
            // forward, so the next segment starts where the previous one ended.
            if (!sameTextStyle(active, next)) {
                cursorX += drawStyledSegment(graphics, text.substring(segmentStart, offset), active, cursorX, y, defaultColor);
                segmentStart = offset;
                active = next;
            }
        }
        // Draws the last open segment, which the loop leaves pending.
        if (segmentStart < end) drawStyledSegment(graphics, text.substring(segmentStart, end), active, cursorX, y, defaultColor);
    }

    private int drawStyledSegment(GuiGraphics graphics, String segment, FactionSettings.TextStyle style,
                                  int x, int y, int defaultColor) {
        if (segment == null || segment.isEmpty()) return 0;
        // Bold, italic, underline and strikethrough are applied as § formatting codes in front of
        // the segment. Color is not a code; it is passed as the draw color.
        final String render = textStylePrefix(style) + segment;
        final int color = style == null ? defaultColor : FactionEditorScreen.parseColor(style.color(), defaultColor);
        graphics.drawString(this.font, render, x, y, color, false);
        // The width is measured on the same prefixed string that is drawn, so bold glyph widths
        // are included in the x advance.
        final int width = this.font.width(render);
        // The underline and strike lines are filled in the segment's color, at y+10 and y+5
        // relative to the text baseline row.
        if (style != null && style.underline()) graphics.fill(x, y + 10, x + width, y + 11, color);
        if (style != null && style.strikethrough()) graphics.fill(x, y + 5, x + width, y + 6, color);
        return width;
    }

    private java.util.List<FactionSettings.TextStyle> descriptionStyles(int textLength) {
        final FactionCatalog selected = selectedCatalog(factionCatalog());
        return selected == null ? java.util.List.of()
                : FactionTextStyleSupport.styles(array(presentation(selected.id), "descriptionStyles"), textLength);
    }

    private static boolean sameTextStyle(FactionSettings.TextStyle left, FactionSettings.TextStyle right) {
        return left == right || left != null && right != null && left.color().equals(right.color())
                && left.bold() == right.bold() && left.italic() == right.italic()
                && left.underline() == right.underline() && left.strikethrough() == right.strikethrough();
    }

    private static String textStylePrefix(FactionSettings.TextStyle style) {
        if (style == null) return "";
        final StringBuilder out = new StringBuilder();
        if (style.bold()) out.append('§').append('l');
        if (style.italic()) out.append('§').append('o');
        if (style.underline()) out.append('§').append('n');
        if (style.strikethrough()) out.append('§').append('m');
        return out.toString();
    }

    private static void renderChildWidget(GuiEventListener listener, GuiGraphics graphics,
                                          int mouseX, int mouseY, float partialTick) {
        if (listener instanceof Renderable renderable) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public List<? extends GuiEventListener> children() { return super.children(); }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) { return handleMouseClicked(mouseX, mouseY, button); }

}
