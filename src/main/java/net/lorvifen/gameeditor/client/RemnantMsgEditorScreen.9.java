package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.remnant.RemnantMsgDefinition;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;

public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
    private boolean completeStyleReady;
    private MultiLineEditBox messageBox;
    private String page = "message";
    private String status = "";
    private BlueprintRect textStyleRect;
    private BlueprintRect textStylePaletteRect;
    private BlueprintRect textStyleBoldRect;
    private BlueprintRect textStyleItalicRect;
    private BlueprintRect textStyleUnderlineRect;
    private BlueprintRect textStyleStrikeRect;
    private BlueprintRect textStyleApplyRect;
    private BlueprintRect textStyleClearRect;
    private BlueprintRect textStyleCloseRect;
    /**
     * -1 marks no stored selection. applyTextStyleToSelection refuses to run on it.
     */
    private int textStyleStart = -1;
    private int textStyleEnd = -1;
    private int textStyleR = 255;
    private int textStyleG = 255;
    private int textStyleB = 255;
    private boolean textStyleBold;
    private boolean textStyleItalic;
    private boolean textStyleUnderline;
    private boolean textStyleStrike;
    private boolean textStyleClearPending;
    private boolean draggingMessageTextSelection;
    private JsonObject draftRoot = RemnantMsgDefinition.defaults("sample_message");

    private record BlueprintRect(int x, int y, int width, int height) {

        boolean contains(double mouseX, double mouseY) {
            return RemnantMsgEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    private record EditorTextStyleSpan(
            int start,
            int end,
            int color,
            boolean bold,
            boolean italic,
            boolean underline,
            boolean strikethrough
    ) {}

    /**
     * Returns the last span whose half-open range [start, end) holds index, so later spans
     * override earlier ones. Returns null when none does.
     */
    private static EditorTextStyleSpan messageStyleAt(List<EditorTextStyleSpan> spans, int index) {
        EditorTextStyleSpan found = null;
        for (EditorTextStyleSpan span : spans) {
            if (span.start() <= index && index < span.end()) {
                found = span;
            }
        }
        return found;
    }

    /**
     * Compares only color and flags, never positions, so adjacent spans with equal formatting
     * count as the same style. Two nulls are equal; one null is not.
     */
    private static boolean sameMessageTextStyle(EditorTextStyleSpan left, EditorTextStyleSpan right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        return left.color() == right.color()
                && left.bold() == right.bold()
                && left.italic() == right.italic()
                && left.underline() == right.underline()
                && left.strikethrough() == right.strikethrough();
    }

    /**
     * Emits the Minecraft section-sign codes l, o, n, m for bold, italic, underline and
     * strikethrough. Color is not included. A null style gives an empty prefix.
     */
    private static String messageStylePrefix(EditorTextStyleSpan style) {
        if (style == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (style.bold()) {
            out.append('\u00a7').append('l');
        }
        if (style.italic()) {
            out.append('\u00a7').append('o');
        }
        if (style.underline()) {
            out.append('\u00a7').append('n');
        }
        if (style.strikethrough()) {
            out.append('\u00a7').append('m');
        }
        return out.toString();
    }

    /**
     * Ignored while the style menu is open, so a click there does not move the caret under the
     * menu.
     */
    private boolean beginMessageTextSelectionDrag(double rawMouseX, double rawMouseY, double editorMouseX, double editorMouseY) {
        if (!"message".equals(page) || textStyleRect != null || messageBox == null) {
            return false;
        }
        int x = widgetX(messageBox, 0);
        int y = widgetY(messageBox, 0);
        int width = widgetWidth(messageBox, 120);
        int height = widgetHeight(messageBox, 48);
        if (!inside(editorMouseX, editorMouseY, x, y, width, height)) {
            return false;
        }
        boolean handledByBox = invokeMouseClicked(messageBox, editorMouseX, editorMouseY, 0);
        // The caret is placed after the box's own click handling so it ends under the pointer,
        // whatever that handling did.
        placeMultilineCursorAt(messageBox, editorMouseX, editorMouseY);
        invokeFocus(messageBox);
        setWidgetFocused(messageBox, true);
        draggingMessageTextSelection = true;
        // Reports handled if either the box consumed the click or it ended focused.
        return handledByBox || isFocusedWidget(messageBox);
    }

    private boolean openMessageTextStyleMenu(double mouseX, double mouseY) {
        if (!"message".equals(page) || messageBox == null) {
            return false;
        }
        int x = widgetX(messageBox, 0);
        int y = widgetY(messageBox, 0);
        int width = widgetWidth(messageBox, 120);
        int height = widgetHeight(messageBox, 48);
        if (!inside(mouseX, mouseY, x, y, width, height)) {
            return false;
        }
        MultilineTextField textField = multilineTextField(messageBox);
        if (textField == null || !multilineTextHasSelection(textField)) {
            return false;
        }
        Object selection = multilineTextSelection(textField);
        // The selection's begin can lie after its end when it was dragged backwards, so both ends
        // are ordered before use.
        int start = Math.min(stringViewBegin(selection), stringViewEnd(selection));
        int end = Math.max(stringViewBegin(selection), stringViewEnd(selection));
        String text = multilineTextValue(textField);
        // end is clamped against the already clamped start, so start <= end <= text.length()
        // holds.
        start = clamp(start, 0, text.length());
        end = clamp(end, start, text.length());
        if (start == end) {
            return false;
        }
        syncMessageBoxText();
        textStyleStart = start;
        textStyleEnd = end;
        textStyleClearPending = false;
        initTextStyleDraftFromSelection();
        // The menu is capped at 420x360 and floored at 80x50. Example: editorWidth 300 gives width
        // 292, and x clamps to the range 4..4.
        int menuWidth = Math.max(80, Math.min(420, editorWidth() - 8));
        int menuHeight = Math.max(50, Math.min(360, editorHeight() - 8));
        int menuX = clamp((int) Math.round(mouseX), 4, editorWidth() - menuWidth - 4);
        int menuY = clamp((int) Math.round(mouseY), 4, editorHeight() - menuHeight - 4);
        textStyleRect = new BlueprintRect(menuX, menuY, menuWidth, menuHeight);
        // Forces drawTextStyleMenu to reset and re-region the label flow for the new menu
        // position.
        completeStyleReady = false;
        return true;
    }

    private void closeTextStyleMenu() {
        textStyleRect = null;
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

    /**
     * Starts from white with no flags. If the selection overlaps a stored style, that style's
     * values are loaded so Apply keeps them unless changed.
     */
    private void initTextStyleDraftFromSelection() {
        textStyleR = 255;
        textStyleG = 255;
        textStyleB = 255;
        textStyleBold = false;
        textStyleItalic = false;
        textStyleUnderline = false;
        textStyleStrike = false;
        JsonObject style = lastOverlappingTextStyle(textStyleStart, textStyleEnd);
        if (style == null) {
            return;
        }
        int color = parseEditorHexColor(DialogueDocument.string(style, "color", "#FFFFFF"), 0xFFFFFF);
        // Splits a 0xRRGGBB value into channels. Example: 0x3366CC gives R 51, G 102, B 204.
        textStyleR = (color >> 16) & 0xFF;
        textStyleG = (color >> 8) & 0xFF;
        textStyleB = color & 0xFF;
        textStyleBold = DialogueDocument.bool(style, "bold", false);
        textStyleItalic = DialogueDocument.bool(style, "italic", false);
        textStyleUnderline = DialogueDocument.bool(style, "underline", false);
        textStyleStrike = DialogueDocument.bool(style, "strikethrough", false);
    }

    /**
     * Returns the last entry in array order whose half-open range overlaps [start, end), or null.
     * An entry with no start/end reads as -1 and never overlaps a range starting at 0 or later.
     */
    private JsonObject lastOverlappingTextStyle(int start, int end) {
        JsonObject found = null;
        for (JsonElement element : array("messageStyles")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject style = element.getAsJsonObject();
            int styleStart = DialogueDocument.intValue(style, "start", -1);
            int styleEnd = DialogueDocument.intValue(style, "end", -1);
            if (styleStart < end && styleEnd > start) {
                found = style;
            }
        }
        return found;
    }

    /**
     * While the menu is open it consumes every click. A right or middle click, or any click
     * outside the menu, closes it.
     */
    private boolean handleTextStyleMenuClick(double mouseX, double mouseY, int button) {
        if (textStyleRect == null) {
            return false;
        }
        // Label-flow clicks take priority over the menu's own buttons.
        if (styleLabels.click(mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0) {
            closeTextStyleMenu();
            return true;
        }
        if (!textStyleRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
            return true;
        }
        // Each button is checked through styleLabels.allows as well as its rect, so a hit area
        // still held from an earlier frame cannot fire when the label flow does not allow it
        // there.
        if (styleLabels.allows("palette", mouseX, mouseY) && updateTextStylePaletteFromMouse(mouseX, mouseY)) {
            return true;
        }
        if (styleLabels.allows("action:0", mouseX, mouseY) && textStyleBoldRect != null && textStyleBoldRect.contains(mouseX, mouseY)) {
            textStyleBold = !textStyleBold;
            // Any style change cancels a pending Clear, so Apply saves the new style instead of
            // removing it.
            textStyleClearPending = false;
            return true;
        }
        if (styleLabels.allows("action:1", mouseX, mouseY) && textStyleItalicRect != null && textStyleItalicRect.contains(mouseX, mouseY)) {
            textStyleItalic = !textStyleItalic;
            textStyleClearPending = false;
            return true;
        }
        if (styleLabels.allows("action:2", mouseX, mouseY) && textStyleUnderlineRect != null && textStyleUnderlineRect.contains(mouseX, mouseY)) {
            textStyleUnderline = !textStyleUnderline;
            textStyleClearPending = false;
            return true;
        }
        if (styleLabels.allows("action:3", mouseX, mouseY) && textStyleStrikeRect != null && textStyleStrikeRect.contains(mouseX, mouseY)) {
            textStyleStrike = !textStyleStrike;
            textStyleClearPending = false;
            return true;
        }
        if (styleLabels.allows("action:4", mouseX, mouseY) && textStyleApplyRect != null && textStyleApplyRect.contains(mouseX, mouseY)) {
            applyTextStyleToSelection(textStyleClearPending, true);
            return true;
        }
        if (styleLabels.allows("action:5", mouseX, mouseY) && textStyleClearRect != null && textStyleClearRect.contains(mouseX, mouseY)) {
            // Clear only arms removal; nothing changes until Apply is pressed.
            textStyleClearPending = true;
            return true;
        }
        if (styleLabels.allows("action:6", mouseX, mouseY) && textStyleCloseRect != null && textStyleCloseRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
            return true;
        }
        if (!textStyleRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
        }
        // Clicks inside the menu that hit no control are still consumed.
        return true;
    }

    /**
     * The palette rect is set only while drawing, so clicks before the first draw fall through
     * here.
     */
    private boolean updateTextStylePaletteFromMouse(double mouseX, double mouseY) {
        if (textStyleRect == null || textStylePaletteRect == null) {
            return false;
        }
        if (!textStylePaletteRect.contains(mouseX, mouseY)) {
            return false;
        }
        // Coordinates are made relative to the palette before sampling, matching the offsets used
        // by drawTextStylePalette.
        int rgb = textStyleColorFromPalette((int) Math.round(mouseX) - textStylePaletteRect.x(), (int) Math.round(mouseY) - textStylePaletteRect.y(), textStylePaletteRect.width(), textStylePaletteRect.height());
        textStyleR = (rgb >> 16) & 0xFF;
        textStyleG = (rgb >> 8) & 0xFF;
        textStyleB = rgb & 0xFF;
        textStyleClearPending = false;
        return true;
    }

    /**
     * Removes every stored style that overlaps [textStyleStart, textStyleEnd) at all, including
     * parts lying outside the selection. Unless clearOnly, it then appends one style covering
     * exactly the selection. A stale or empty range only closes the menu.
     */
    private void applyTextStyleToSelection(boolean clearOnly, boolean closeAfter) {
        if (textStyleStart < 0 || textStyleEnd <= textStyleStart) {
            closeTextStyleMenu();
            return;
        }
        JsonArray styles = array("messageStyles");
        JsonArray next = new JsonArray();
        for (JsonElement element : styles) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject style = element.getAsJsonObject();
            int start = DialogueDocument.intValue(style, "start", -1);
            int end = DialogueDocument.intValue(style, "end", -1);
            // Ranges are half-open, so a style ending exactly at textStyleStart is kept.
            if (start < textStyleEnd && end > textStyleStart) {
                continue;
            }
            next.add(style);
        }
        if (!clearOnly) {
            JsonObject style = new JsonObject();
            style.addProperty("start", textStyleStart);
            style.addProperty("end", textStyleEnd);
            style.addProperty("color", textStyleHexColor());
            style.addProperty("bold", textStyleBold);
            style.addProperty("italic", textStyleItalic);
            style.addProperty("underline", textStyleUnderline);
            style.addProperty("strikethrough", textStyleStrike);
            // The new style is appended last, so lastOverlappingTextStyle and messageStyleAt pick
            // it over older overlapping entries.
            next.add(style);
        }
        draftRoot.add("messageStyles", next);
        if (closeAfter) {
            closeTextStyleMenu();
        }
        status = clearOnly ? "Text style cleared." : "Text style applied.";
    }


    /**
     * Shifts stored style ranges so they follow an edit from before to after. The edit is found as
     * the longest common prefix and suffix. Example: "hello world" to "hello brave world" gives
     * prefix 6, oldChanged 0, newChanged 6 and delta 6, so a range [6,11) over "world" moves to
     * [12,17). Each style object is changed in place.
     */
    private void adjustMessageStylesForEdit(JsonObject root, String before, String after) {
        if (root == null) {
            return;
        }
        String oldText = before == null ? "" : before;
        String newText = after == null ? "" : after;
        if (oldText.equals(newText) || !root.has("messageStyles")) {
            return;
        }
        int prefix = 0;
        int min = Math.min(oldText.length(), newText.length());
        while (prefix < min && oldText.charAt(prefix) == newText.charAt(prefix)) {
            prefix++;
        }
        int oldSuffix = oldText.length();
        int newSuffix = newText.length();
        // The suffix scan stops at prefix so the two scans never count the same character twice.
        // Example: "aa" to "aaa" gives prefix 2, with nothing left to scan, so the change is one
        // inserted character at 2.
        while (oldSuffix > prefix && newSuffix > prefix && oldText.charAt(oldSuffix - 1) == newText.charAt(newSuffix - 1)) {
            oldSuffix--;
            newSuffix--;
        }
        int oldChanged = oldSuffix - prefix;
        int newChanged = newSuffix - prefix;
        int delta = newChanged - oldChanged;
        int changedEnd = prefix + oldChanged;
        JsonArray adjusted = new JsonArray();
        for (JsonElement element : DialogueDocument.array(root, "messageStyles")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject style = element.getAsJsonObject();
            int start = DialogueDocument.intValue(style, "start", -1);
            int end = DialogueDocument.intValue(style, "end", -1);
            // Entries with a missing or inverted range are dropped from the rewritten array, not
            // kept.
            if (start < 0 || end <= start) {
                continue;
            }
            // Text inserted exactly at a range's end (end == prefix) does not grow it. Text
            // inserted exactly at its start (start == changedEnd) shifts the whole range instead.
            if (end <= prefix) {
                // Edit is at/after this range: keep it as-is.
            } else if (start >= changedEnd) {
                start += delta;
                end += delta;
            } else {
                // Text inserted/deleted inside a styled range grows/shrinks that range.
                end += delta;
            }
            // A deletion that covers a range's start can leave it outside the new text. Ranges
            // that clamp to empty are dropped.
            start = clamp(start, 0, newText.length());
            end = clamp(end, start, newText.length());
            if (end <= start) {
                continue;
            }
            style.addProperty("start", start);
            style.addProperty("end", end);
            adjusted.add(style);
        }
        root.add("messageStyles", adjusted);
    }

    private void drawTextStyleMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        if (textStyleRect == null) {
            return;
        }
        int x = textStyleRect.x();
        int y = textStyleRect.y();
        int w = textStyleRect.width();
        // Reset runs once per menu opening. Later frames reuse the label flow and only begin a new
        // frame.
        if (!completeStyleReady) {
            styleLabels.reset("editor.style");
            styleLabels.region(x + 8, y + 8, w - 16, textStyleRect.height() - 16);
            completeStyleReady = true;
        }
        styleLabels.beginFrame();
        graphics.pose().pushPose();
        // Raises the menu on the z axis so it draws above the other editor widgets. The finally
        // block always pops the pose, even if drawing throws.
        graphics.pose().translate(0.0F, 0.0F, 850.0F);
        try {
            EditorFlyoutUi.drawInnerPanel(graphics, x, y, w, textStyleRect.height());
            styleLabels.text("title", font, styleText("title", "RGB Palette"), x + 16, y + 14, w - 32, 0xFFA7FF70, false, false);
            styleLabels.text("target", font, styleText("target", "Selected message text"), x + 16, y + 32, w - 32, DrmUiTextColors.secondary(), false, false);
            styleLabels.text("rgb", font, "R " + textStyleR + "   G " + textStyleG + "   B " + textStyleB, x + 16, y + 52, w - 32, DrmUiTextColors.primary(), false, false);
            styleLabels.content("swatch", x + 16, y + 72, w - 32, 26, r -> {
                int color = 0xFF000000 | (textStyleR << 16) | (textStyleG << 8) | textStyleB;
                graphics.fill(r.x(), r.y(), r.x() + r.width(), r.y() + r.height(), color);
                EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(textStyleHexColor()), r.x(), r.y(), r.width(), r.height(), 4, true, textStyleReadableTextColor(), false);
            });
            styleLabels.content("palette", x + 16, y + 108, w - 32, 122, r -> {
                // Hit rects are rebuilt every frame from where the flow placed each element; the
                // click handlers read them from there.
                textStylePaletteRect = new BlueprintRect(r.x(), r.y(), r.width(), r.height());
                drawTextStylePalette(graphics);
            });
            List<String> labels = List.of("B", "I", "U", "S", styleText("apply", "Apply"), styleText("clear", "Clear"), styleText("close", "Close"));
            // Label index i becomes element "action:i". Indexes 0-3 are toggles, 4 is Apply, 5 is
            // Clear, and anything higher is Close, matching the click handler.
            LabelFlowLayout.Flow flow = LabelFlowLayout.actions(labels, x + 16, y + 242, w - 32, 6, 36, w - 32, font::width);
            for (LabelFlowLayout.Cell cell : flow.cells()) {
                int i = cell.index();
                styleLabels.content("action:" + i, cell.x(), cell.y(), cell.width(), cell.height(), r -> {
                    BlueprintRect rect = new BlueprintRect(r.x(), r.y(), r.width(), r.height());
                    switch (i) {
                        case 0 -> textStyleBoldRect = rect;
                        case 1 -> textStyleItalicRect = rect;
                        case 2 -> textStyleUnderlineRect = rect;
                        case 3 -> textStyleStrikeRect = rect;
                        case 4 -> textStyleApplyRect = rect;
                        case 5 -> textStyleClearRect = rect;
                        default -> textStyleCloseRect = rect;
                    }
                    boolean selected = i == 0 ? textStyleBold : i == 1 ? textStyleItalic : i == 2 ? textStyleUnderline : i == 3 && textStyleStrike;
                    if (i < 4) {
                        drawTextStyleToggle(graphics, rect, labels.get(i), selected, mouseX, mouseY);
                    } else {
                        drawTextStyleButton(graphics, rect, labels.get(i), mouseX, mouseY, i == 4 ? 0xFF2D4A34 : i == 5 ? (textStyleClearPending ? 0xFF6A3030 : 0xFF4A2D34) : 0xFF20252D);
                    }
                });
            }
            styleLabels.text("guide", font, styleText(textStyleClearPending ? "clear_pending" : "apply_guide", textStyleClearPending ? "Clear pending. Press Apply to remove style." : "Pick style, then press Apply to save it."), x + 16, flow.bottom() + 12, w - 32, DrmUiTextColors.secondary(), false, false);
            styleLabels.draw(graphics, font);
            renderTextStyleButtonTooltip(graphics, mouseX, mouseY);
        } finally {
            graphics.pose().popPose();
        }
    }

    private String styleText(String key, String fallback) {
        return LorvifenGameEditorText.translateOrFallback("screen.lorvifen_rpg_maker.remnant.style." + key, fallback);
    }

    private void drawTextStylePalette(GuiGraphics graphics) {
        if (textStylePaletteRect == null) {
            return;
        }
        // The palette is sampled in 3-pixel blocks. Math.min trims the last block in each row and
        // column so it stays inside the rect.
        int step = 3;
        for (int py = 0; py < textStylePaletteRect.height(); py += step) {
            for (int px = 0; px < textStylePaletteRect.width(); px += step) {
                int rgb = textStyleColorFromPalette(px, py, textStylePaletteRect.width(), textStylePaletteRect.height());
                graphics.fill(
                        textStylePaletteRect.x() + px,
                        textStylePaletteRect.y() + py,
                        textStylePaletteRect.x() + Math.min(textStylePaletteRect.width(), px + step),
                        textStylePaletteRect.y() + Math.min(textStylePaletteRect.height(), py + step),
                        0xFF000000 | rgb
                );
            }
        }
        graphics.renderOutline(textStylePaletteRect.x(), textStylePaletteRect.y(), textStylePaletteRect.width(), textStylePaletteRect.height(), 0xFF9DC5FF);
    }

    private void drawTextStyleToggle(GuiGraphics graphics, BlueprintRect rect, String label, boolean active, int mouseX, int mouseY) {
        drawTextStyleButton(graphics, rect, label, mouseX, mouseY, active ? 0xFF345A32 : 0xFF20252D);
    }

    private void drawTextStyleButton(GuiGraphics graphics, BlueprintRect rect, String label, int mouseX, int mouseY, int baseFill) {
        if (rect == null) {
            return;
        }
        boolean hovered = rect.contains(mouseX, mouseY);
        int fill = hovered ? 0xFF2E4A70 : baseFill;
        DrmUiSkinRenderer.drawClientControl(graphics, rect.x(), rect.y(), rect.width(), rect.height(), true, hovered);
        EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(label), rect.x(), rect.y(), rect.width(), rect.height(), 6, true, 0xFFFFFFFF, false);
    }

}
