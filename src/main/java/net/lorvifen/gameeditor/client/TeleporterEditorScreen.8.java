package net.lorvifen.gameeditor.client;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.EditorMultilineScrollbar;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.teleporter.TeleporterDocument;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.events.GuiEventListener;

final class TeleporterEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final List<TextLabel> labels = new ArrayList<>();
    private final EditorOwnerFormFlow pickerForms = new EditorOwnerFormFlow();
    private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
    private boolean completeStyleReady;
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    private String selectedDestination = "";
    private boolean dirty;
    private String status = "";

    private ModalRect textStyleRect;
    private ModalRect textStylePaletteRect;
    private ModalRect textStyleBoldRect;
    private ModalRect textStyleItalicRect;
    private ModalRect textStyleUnderlineRect;
    private ModalRect textStyleStrikeRect;
    private ModalRect textStyleApplyRect;
    private ModalRect textStyleClearRect;
    private ModalRect textStyleCloseRect;
    /**
     * -1 on both ends means no selected range. Apply treats end <= start as nothing to style.
     */
    private int textStyleStart = -1;
    private int textStyleEnd = -1;
    private int textStyleR = 0xe0;
    private int textStyleG = 0xe0;
    private int textStyleB = 0xe0;
    private boolean textStyleBold;
    private boolean textStyleItalic;
    private boolean textStyleUnderline;
    private boolean textStyleStrike;
    private boolean textStyleClearPending;

    private static final class FieldStyle {
        EditBox box;
        int x;
        int y;
        int width;
        int height;

        private FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        EditBox box() {
            return box;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }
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
            return box;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }
    }

    /**
     * A hit rectangle in screen coordinates, as last drawn.
     */
    private record ModalRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    private void initTextStyleDraft() {
        textStyleR = 0xe0;
        textStyleG = 0xe0;
        textStyleB = 0xe0;
        textStyleBold = false;
        textStyleItalic = false;
        textStyleUnderline = false;
        textStyleStrike = false;
        textStyleClearPending = false;
        RichTextStyleSupport.Style selected = null;
        String text = multilineValue("destination.description");
        // When several styles overlap the selection, the last one in list order sets the draft,
        // because the loop never stops early. With no overlap, the draft keeps the neutral 0xe0
        // grey set above.
        for (RichTextStyleSupport.Style style : descriptionStyles(text.length())) {
            if (style.start() < textStyleEnd && style.end() > textStyleStart) {
                selected = style;
            }
        }
        if (selected == null) {
            return;
        }
        int color = RichTextStyleSupport.color(selected, 0xffe0e0e0);
        // Unpacks ARGB, with the shift applied before the mask. For example, 0xffe0e0e0 gives R =
        // G = B = 224.
        textStyleR = color >> 16 & 0xff;
        textStyleG = color >> 8 & 0xff;
        textStyleB = color & 0xff;
        textStyleBold = selected.bold();
        textStyleItalic = selected.italic();
        textStyleUnderline = selected.underline();
        textStyleStrike = selected.strikethrough();
    }

    private boolean handleTextStyleMenuClick(double mouseX, double mouseY, int button) {
        if (textStyleRect == null) {
            return false;
        }
        // Returns true in every branch once the menu is open, so no click reaches the widgets
        // underneath while it shows. The label flow gets the first chance at the click.
        if (styleLabels.click(mouseX, mouseY, button)) {
            return true;
        }
        if (!textStyleRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
            return true;
        }
        if (button != 0) {
            closeTextStyleMenu();
            return true;
        }
        // The palette is tested before the buttons. A click inside it sets the colour and stops
        // there.
        if (styleLabels.allows("palette", mouseX, mouseY) && updateTextStylePalette(mouseX, mouseY)) {
            return true;
        }

        if (styleLabels.allows("action:0", mouseX, mouseY) && textStyleBoldRect.contains(mouseX, mouseY)) {
            // Every toggle, and every palette pick, cancels a pending Clear. Apply then writes a
            // style again instead of removing one.
            textStyleBold = !textStyleBold;
            textStyleClearPending = false;
        } else if (styleLabels.allows("action:1", mouseX, mouseY) && textStyleItalicRect.contains(mouseX, mouseY)) {
            textStyleItalic = !textStyleItalic;
            textStyleClearPending = false;
        } else if (styleLabels.allows("action:2", mouseX, mouseY) && textStyleUnderlineRect.contains(mouseX, mouseY)) {
            textStyleUnderline = !textStyleUnderline;
            textStyleClearPending = false;
        } else if (styleLabels.allows("action:3", mouseX, mouseY) && textStyleStrikeRect.contains(mouseX, mouseY)) {
            textStyleStrike = !textStyleStrike;
            textStyleClearPending = false;
        } else if (styleLabels.allows("action:4", mouseX, mouseY) && textStyleApplyRect.contains(mouseX, mouseY)) {
            // Apply clears instead of styling only when Clear was the last action.
            applyTextStyleToSelection(textStyleClearPending);
        } else if (styleLabels.allows("action:5", mouseX, mouseY) && textStyleClearRect.contains(mouseX, mouseY)) {
            textStyleClearPending = true;
        } else if (styleLabels.allows("action:6", mouseX, mouseY) && textStyleCloseRect.contains(mouseX, mouseY)
                || !textStyleRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
        }
        return true;
    }

    private boolean updateTextStylePalette(double mouseX, double mouseY) {
        if (textStylePaletteRect != null && textStylePaletteRect.contains(mouseX, mouseY)) {
            // Palette coordinates are relative to its top-left corner, with the mouse position
            // rounded to whole pixels.
            int rgb = EditorRgbPalette.colorAt((int) Math.round(mouseX) - textStylePaletteRect.x(),
                    (int) Math.round(mouseY) - textStylePaletteRect.y(),
                    textStylePaletteRect.width(), textStylePaletteRect.height());
            textStyleR = rgb >> 16 & 0xff;
            textStyleG = rgb >> 8 & 0xff;
            textStyleB = rgb & 0xff;
            textStyleClearPending = false;
            return true;
        }
        return false;
    }

    private void applyTextStyleToSelection(boolean clearOnly) {
        JsonObject destination = selectedDestination();
        // An empty or inverted selection changes nothing and only closes the menu.
        if (destination == null || textStyleEnd <= textStyleStart) {
            closeTextStyleMenu();
            return;
        }
        // A null replacement removes the styles in the selected range. Otherwise one style
        // covering exactly start..end is written.
        RichTextStyleSupport.Style replacement = clearOnly ? null
                : new RichTextStyleSupport.Style(textStyleStart, textStyleEnd, textStyleHexColor(),
                textStyleBold, textStyleItalic, textStyleUnderline, textStyleStrike);
        destination.add("descriptionStyles", RichTextStyleSupport.replaceSelection(
                TeleporterDocument.array(destination, "descriptionStyles"), textStyleStart, textStyleEnd, replacement));
        dirty = true;
        status = tr(clearOnly
                ? "lorvifen.teleporter_editor.text.style_cleared"
                : "lorvifen.teleporter_editor.text.style_applied");
        // The menu is closed before init() rebuilds the widgets from the changed document.
        closeTextStyleMenu();
        init();
    }

    private void closeTextStyleMenu() {
        textStyleRect = null;
        // Resetting this flag makes the next opening lay the label flow out again for the new menu
        // rectangle.
        completeStyleReady = false;
        textStylePaletteRect = null;
        textStyleBoldRect = null;
        textStyleItalicRect = null;
        textStyleUnderlineRect = null;
        textStyleStrikeRect = null;
        textStyleApplyRect = null;
        textStyleClearRect = null;
        textStyleCloseRect = null;
    }

    private void renderTextStyleMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        if (textStyleRect == null) {
            return;
        }
        int x = textStyleRect.x();
        int y = textStyleRect.y();
        int w = textStyleRect.width();
        // The label region is laid out once per opening, not every frame.
        if (!completeStyleReady) {
            styleLabels.reset("teleporter.style");
            styleLabels.region(x + 8, y + 8, w - 16, textStyleRect.height() - 16);
            completeStyleReady = true;
        }
        styleLabels.beginFrame();
        graphics.pose().pushPose();
        // Lifts the menu in depth so it draws over the edit boxes rendered earlier. The finally
        // block keeps the pose stack balanced even if drawing throws.
        graphics.pose().translate(0.0F, 0.0F, 850.0F);
        try {
            EditorFlyoutUi.drawInnerPanel(graphics, x, y, w, textStyleRect.height());
            styleLabels.text("title", font, tr("lorvifen.teleporter_editor.text.palette"),
                    x + 16, y + 14, w - 32, 0xffa7ff70, false, false);
            styleLabels.text("target", font, tr("lorvifen.teleporter_editor.text.target"),
                    x + 16, y + 32, w - 32, DrmUiTextColors.secondary(), false, false);
            styleLabels.text("rgb", font,
                    "R " + textStyleR + "   G " + textStyleG + "   B " + textStyleB,
                    x + 16, y + 52, w - 32, DrmUiTextColors.primary(), false, false);
            styleLabels.content("swatch", x + 16, y + 72, w - 32, 26, r -> {
                int color = 0xff000000 | textStyleR << 16 | textStyleG << 8 | textStyleB;
                graphics.fill(r.x(), r.y(), r.x() + r.width(), r.y() + r.height(), color);
                EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(textStyleHexColor()),
                        r.x(), r.y(), r.width(), r.height(), 4, true, textStyleReadableColor(), false);
            });
            styleLabels.content("palette", x + 16, y + 108, w - 32, 122, r -> {
                // Hit rectangles are only assigned while the menu renders. Clicks are therefore
                // tested against where each control was last drawn.
                textStylePaletteRect = new ModalRect(r.x(), r.y(), r.width(), r.height());
                EditorRgbPalette.draw(graphics, textStylePaletteRect.x(), textStylePaletteRect.y(),
                        textStylePaletteRect.width(), textStylePaletteRect.height());
            });
            List<String> labels = List.of("B", "I", "U", "S",
                    tr("lorvifen.teleporter_editor.text.apply"),
                    tr("lorvifen.teleporter_editor.text.clear"),
                    tr("lorvifen.teleporter_editor.text.close"));
            LabelFlowLayout.Flow flow = LabelFlowLayout.actions(labels,
                    x + 16, y + 242, w - 32, 6, 36, w - 32, font::width);
            for (LabelFlowLayout.Cell cell : flow.cells()) {
                int i = cell.index();
                styleLabels.content("action:" + i, cell.x(), cell.y(), cell.width(), cell.height(), r -> {
                    ModalRect rect = new ModalRect(r.x(), r.y(), r.width(), r.height());
                    // The indices follow the label list: 0 to 3 are B, I, U, S, then 4 is apply
                    // and 5 is clear. Anything higher is close.
                    switch (i) {
                        case 0 -> textStyleBoldRect = rect;
                        case 1 -> textStyleItalicRect = rect;
                        case 2 -> textStyleUnderlineRect = rect;
                        case 3 -> textStyleStrikeRect = rect;
                        case 4 -> textStyleApplyRect = rect;
                        case 5 -> textStyleClearRect = rect;
                        default -> textStyleCloseRect = rect;
                    }
                    // Apply and close never show as active. Clear shows active only while it is
                    // pending.
                    boolean selected = i == 0 ? textStyleBold
                            : i == 1 ? textStyleItalic
                            : i == 2 ? textStyleUnderline
                            : i == 3 ? textStyleStrike
                            : i == 5 && textStyleClearPending;
                    drawTextStyleButton(graphics, rect, labels.get(i), selected, mouseX, mouseY);
                });
            }
            styleLabels.text("guide", font,
                    tr(textStyleClearPending
                            ? "lorvifen.teleporter_editor.text.clear_pending"
                            : "lorvifen.teleporter_editor.text.apply_help"),
                    x + 16, flow.bottom() + 12, w - 32, DrmUiTextColors.secondary(), false, false);
            styleLabels.draw(graphics, font);
        } finally {
            graphics.pose().popPose();
        }
    }

    private void drawTextStyleButton(GuiGraphics graphics, ModalRect rect, String label,
                                     boolean active, int mouseX, int mouseY) {
        boolean hovered = rect != null && rect.contains(mouseX, mouseY);
        int fill = hovered ? 0xff2e4a70 : active ? 0xff345a32 : 0xff20252d;
        DrmUiSkinRenderer.drawClientControl(graphics, rect.x(), rect.y(), rect.width(), rect.height(),
                true, hovered || active);
        EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(label), rect.x(), rect.y(),
                rect.width(), rect.height(), 3, true, 0xffffffff, false);
    }

    private String textStyleHexColor() {
        // Locale.ROOT keeps ASCII hex digits in any locale. For example, 224, 16, 255 gives
        // "#E010FF".
        return String.format(Locale.ROOT, "#%02X%02X%02X",
                textStyleR, textStyleG, textStyleB);
    }

    private int textStyleReadableColor() {
        // Rec. 709 luma weights. The default grey gives 224, which is at least 150, so the text is
        // dark. Pure blue gives about 18, so the text is white.
        double luminance = 0.2126 * textStyleR + 0.7152 * textStyleG + 0.0722 * textStyleB;
        return luminance >= 150.0 ? 0xff111820 : 0xffffffff;
    }

    private void renderFieldBackdrops(GuiGraphics graphics) {
        for (FieldStyle style : fieldStyles) {
            // Both clips are applied per box and released in the reverse order in finally, so a
            // failing draw leaves no scissor behind.
            boolean formClip = fullForms.clip(graphics, style.box());
            boolean pickerClip = pickerForms.clip(graphics, style.box());
            try {
                boolean focused = isFocusedWidget(style.box());
                // The flat fill, top highlight strip and outline are drawn only when the skin
                // renderer does not draw the field.
                if (!DrmUiSkinRenderer.drawClientTextField(graphics, style.x(), style.y(),
                        style.width(), style.height(), focused)) {
                    graphics.fill(style.x(), style.y(), style.x() + style.width(), style.y() + style.height(), focused ? 0xff162538 : 0xff141b25);
                    graphics.fill(style.x() + 1, style.y() + 1, style.x() + style.width() - 1, style.y() + 4, focused ? 0x553a7bff : 0x221f5c9a);
                    graphics.renderOutline(style.x(), style.y(), style.width(), style.height(), focused ? 0xff9dc5ff : 0xff5a6573);
                }
            } finally {
                pickerForms.unclip(graphics, pickerClip);
                fullForms.unclip(graphics, formClip);
            }
        }
        // Multiline backdrops are drawn without the form clips used above.
        for (MultilineFieldStyle style : multilineFieldStyles) {
            boolean focused = isFocusedWidget(style.box());
            if (!DrmUiSkinRenderer.drawClientTextField(graphics, style.x(), style.y(),
                    style.width(), style.height(), focused)) {
                graphics.fill(style.x(), style.y(), style.x() + style.width(), style.y() + style.height(),
                        focused ? 0xff101d2c : 0xff080d14);
                graphics.fill(style.x() + 1, style.y() + 1, style.x() + style.width() - 1,
                        style.y() + 4, focused ? 0x553a7bff : 0x221f5c9a);
                graphics.renderOutline(style.x(), style.y(), style.width(), style.height(),
                        focused ? 0xff9dc5ff : 0xff5a6573);
            }
        }
    }

    private void renderWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (GuiEventListener listener : children()) {
            boolean formClip = fullForms.clip(graphics, listener);
            boolean pickerClip = pickerForms.clip(graphics, listener);
            try {
                // Only single and multiline edit boxes are drawn here. Other children are skipped.
                if (listener instanceof EditBox box) {
                    box.render(graphics, mouseX, mouseY, partialTick);
                } else if (listener instanceof MultiLineEditBox box) {
                    renderMultilineText(graphics, box);
                }
            } finally {
                pickerForms.unclip(graphics, pickerClip);
                fullForms.unclip(graphics, formClip);
            }
        }
    }

    private void renderMultilineText(GuiGraphics graphics, MultiLineEditBox box) {
        MultilineTextField textField = multilineTextField(box);
        // Without access to the inner text field, this falls back to the box's own rendering.
        if (textField == null) {
            box.render(graphics, 0, 0, 0f);
            return;
        }
        Iterable<?> lines = textField.iterateLines();
        String value = textField.value();
        // Text is inset 5 px left and 6 px top, with 10 px less usable size. The minimum of 1
        // keeps a tiny box from producing a negative viewport.
        int x = box.getX() + 5;
        int y = box.getY() + 6;
        int width = Math.max(1, box.getWidth() - 10);
        int height = Math.max(1, box.getHeight() - 10);
        int scroll = (int) Math.round(multilineScrollAmount(box));
        int cursor = clamp(textField.cursor(), 0, value.length());
        Object selection = multilineTextHasSelection(textField)
                ? multilineTextSelection(textField)
                : null;
        int selectionStart = selection == null ? -1 : stringViewBegin(selection);
        int selectionEnd = selection == null ? -1 : stringViewEnd(selection);
        // The cursor blinks, toggling every 300 ms.
        boolean showCursor = isFocusedWidget(box) && System.currentTimeMillis() / 300L % 2L == 0L;
        boolean cursorDrawn = false;
        int lineIndex = 0;
        enableEditorScissor(graphics, x, y, x + width, y + height);
        try {
            for (Object line : lines) {
                int begin = clamp(stringViewBegin(line), 0, value.length());
                int end = clamp(stringViewEnd(line), begin, value.length());
                // Lines are a fixed 9 px apart. Lines entirely outside the viewport are skipped,
                // but they still advance the line index.
                int lineY = y + lineIndex++ * 9 - scroll;
                if (lineY + 9 < y || lineY > y + height) {
                    continue;
                }
                if (selection != null) {
                    // The selection ends may arrive in either order, so they are normalised with
                    // min and max. They are then cut to this line. For example, selection 12..4 on
                    // a line spanning 0..8 highlights 4..8.
                    int highlightStart = Math.max(begin, Math.min(selectionStart, selectionEnd));
                    int highlightEnd = Math.min(end, Math.max(selectionStart, selectionEnd));
                    if (highlightStart < highlightEnd) {
                        int highlightX1 = x + font.width(value.substring(begin, highlightStart));
                        int highlightX2 = x + font.width(value.substring(begin, highlightEnd));
                        graphics.fill(highlightX1, lineY - 1, highlightX2, lineY + 9, 0x993a7bff);
                    }
                }
                if (end > begin) {
                    drawStyledDescriptionRange(graphics, value, begin, end, x, lineY, 0xffe0e6ef);
                }
                // The cursor is drawn at most once. When it sits on a boundary that ends one line
                // and begins the next, the first line reached gets it.
                if (!cursorDrawn && showCursor && cursor >= begin && cursor <= end) {
                    int cursorX = x + font.width(value.substring(begin, cursor));
                    // Capped so a cursor at the end of a full line stays inside the scissor.
                    graphics.fill(Math.min(x + width - 1, cursorX), lineY - 1,
                            Math.min(x + width, cursorX + 1), lineY + 10, 0xffffffff);
                    cursorDrawn = true;
                }
            }
        } finally {
            graphics.disableScissor();
        }
        EditorMultilineScrollbar.draw(graphics, box);
    }

    private void drawStyledDescriptionRange(GuiGraphics graphics, String text, int start, int end,
                                            int x, int y, int defaultColor) {
        // Styles are resolved against the whole text length, not just this line, so offsets stay
        // absolute.
        List<RichTextStyleSupport.Style> styles = descriptionStyles(text == null ? 0 : text.length());
        int segmentStart = start;
        int cursorX = x;
        RichTextStyleSupport.Style active = RichTextStyleSupport.styleAt(styles, start);
        // Steps by code point, not by char, so a surrogate pair is never split across two
        // segments. Consecutive characters with the same look are drawn as one string, and each
        // segment starts where the previous one's measured width ended.
        for (int offset = start; offset < end; offset += Character.charCount(text.codePointAt(offset))) {
            RichTextStyleSupport.Style next = RichTextStyleSupport.styleAt(styles, offset);
            if (sameTextStyle(active, next)) {
                continue;
            }
            cursorX += drawStyledSegment(graphics, text.substring(segmentStart, offset), active, cursorX, y, defaultColor);
            segmentStart = offset;
            active = next;
        }
        if (segmentStart < end) {
            drawStyledSegment(graphics, text.substring(segmentStart, end), active, cursorX, y, defaultColor);
        }
    }

    private int drawStyledSegment(GuiGraphics graphics, String segment, RichTextStyleSupport.Style style,
                                  int x, int y, int defaultColor) {
        if (segment == null || segment.isEmpty()) {
            return 0;
        }
        // Bold and italic travel as formatting codes in the string. Colour is passed separately,
        // and underline and strikethrough are drawn as fills. The returned width is measured on
        // the prefixed string, so the next segment starts after any bold widening.
        String render = textStylePrefix(style) + segment;
        int color = RichTextStyleSupport.color(style, defaultColor);
        graphics.drawString(font, render, x, y, color, false);
        int width = font.width(render);
        if (style != null && style.underline()) {
            graphics.fill(x, y + 9, x + width, y + 10, color);
        }
        if (style != null && style.strikethrough()) {
            graphics.fill(x, y + 5, x + width, y + 6, color);
        }
        return width;
    }

    private List<RichTextStyleSupport.Style> descriptionStyles(int textLength) {
        JsonObject destination = selectedDestination();
        return destination == null
                ? List.of()
                : RichTextStyleSupport.styles(TeleporterDocument.array(destination, "descriptionStyles"), textLength);
    }

    /**
     * Compares only appearance, never the ranges, so adjacent styles that look alike merge into
     * one segment. The identity check also covers both being null, meaning unstyled.
     */
    private static boolean sameTextStyle(RichTextStyleSupport.Style left, RichTextStyleSupport.Style right) {
        return left == right || left != null && right != null
                && left.color().equals(right.color())
                && left.bold() == right.bold()
                && left.italic() == right.italic()
                && left.underline() == right.underline()
                && left.strikethrough() == right.strikethrough();
    }

    private static String textStylePrefix(RichTextStyleSupport.Style style) {
        if (style == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (style.bold()) {
            out.append('§').append('l');
        }
        if (style.italic()) {
            out.append('§').append('o');
        }
        return out.toString();
    }

    private void enableEditorScissor(GuiGraphics graphics, int x1, int y1, int x2, int y2) {
        double scale = renderScale();
        // Floor on the start edge and ceil on the end edge keep partially covered pixels inside
        // the scaled clip.
        graphics.enableScissor((int) Math.floor(x1 * scale), (int) Math.floor(y1 * scale),
                (int) Math.ceil(x2 * scale), (int) Math.ceil(y2 * scale));
    }

}
