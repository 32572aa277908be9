package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenPlatform;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorMultilineScrollbar;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueConditionPanel;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.remnant.RemnantMsgActionPanel;
import net.lorvifen.gameeditor.remnant.RemnantMsgConditionPanel;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;

public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private record RemnantLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX, int rightW) {}
    private record EditListLayout(int x, int y, int width, int height, int visibleRows) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }

        /**
         * Never narrower than 24, e.g. a width of 180 with 12 rows and 10 visible rows gives 170.
         */
        int contentWidth(int total) {
            // Leaves room for the scrollbar when the rows overflow.
            return Math.max(24, width - (total > visibleRows ? 10 : 0));
        }
    }

    /**
     * Mutable holder pairing an edit box with the position and size its backdrop is drawn at.
     */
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
    /**
     * Character offsets into the message text, with start inclusive and end exclusive, as built by
     * messageTextStyleSpans.
     */
    private record EditorTextStyleSpan(int start, int end, int color, boolean bold, boolean italic, boolean underline, boolean strikethrough) {}

    private final List<StyledButton> obscuredStyledButtons = new ArrayList<>();
    private final List<FieldStyle> obscuredFieldStyles = new ArrayList<>();
    private boolean obscuredMessageBoxVisible;

    private MultiLineEditBox messageBox;
    private boolean awaitingInitialMessage;

    private String loadedFile = "sample_message.json";
    private String page = "message";
    private String selectFlyoutKey = "";
    private int selectedMessageAction;

    /**
     * Order matters: the backdrops go under the field boxes, and the buttons are drawn last so
     * they sit on top of the fields and the message text.
     */
    private void renderObscuredControls(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawFieldBackdrops(graphics, obscuredFieldStyles);
        for (FieldStyle field : obscuredFieldStyles) {
            field.box().render(graphics, mouseX, mouseY, partialTick);
        }
        if (obscuredMessageBoxVisible && messageBox != null) {
            renderMessageBoxText(graphics);
        }
        drawStyledButtons(graphics, mouseX, mouseY, obscuredStyledButtons);
    }

    private void drawLeftPanel(GuiGraphics graphics, RemnantLayout layout) {
        int x = layout.leftX() + 12;
        int y = layout.top() + 12;
        int w = layout.leftW() - 24;
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.pages_600584"), x, y, completeCaptionWidth(x), -7489537, false);
        int ty = y + 164;
        // A blank file name is shown as the unsaved label. Wrapped lines advance 11 px.
        String file = loadedFile.isBlank() ? LorvifenGameEditorText.translate("lorvifen.editor.form.unsaved") : loadedFile;
        for (String line : EditorFormStyle.wrap(font, file, w)) {
            remnantCaption(graphics, line, x, ty, completeCaptionWidth(x), DrmUiTextColors.secondary(), false);
            ty += 11;
        }
        ty += 16;
        remnantCaption(graphics, "ID", x, ty, completeCaptionWidth(x), -7489537, false);
        ty += 16;
        for (String line : EditorFormStyle.wrap(font, string("id", ""), w)) {
            remnantCaption(graphics, line, x, ty, completeCaptionWidth(x), DrmUiTextColors.secondary(), false);
            ty += 11;
        }
    }

    /**
     * Any page name other than the three list pages falls back to the message panel. The title is
     * drawn after the panel so it stays on top.
     */
    private void drawMainPanel(GuiGraphics graphics, RemnantLayout layout, int mouseX, int mouseY) {
        int x = layout.mainX();
        int y = layout.top();
        if ("use_conditions".equals(page)) {
            drawConditionPanel(graphics, layout, true, mouseX, mouseY);
        } else if ("message_conditions".equals(page)) {
            drawConditionPanel(graphics, layout, false, mouseX, mouseY);
        } else if ("message_actions".equals(page)) {
            drawActionPanel(graphics, layout, mouseX, mouseY);
        } else {
            drawMessagePanel(graphics, layout);
        }
        remnantCaption(graphics, pageTitle(), x + 12, y + 12, completeCaptionWidth(x + 12), -7489537, false);
    }

    private void drawMessagePanel(GuiGraphics graphics, RemnantLayout layout) {
        // Until the first message arrives, only the loading caption is shown, not the field
        // labels.
        if (awaitingInitialMessage) {
            remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.list.loading"),
                    layout.mainX() + 18, layout.top() + 58, 240, DrmUiTextColors.secondary(), false);
            return;
        }

        int x = layout.mainX();
        int y = layout.top();
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.name"), x + 18, y + 58, completeCaptionWidth(x + 18), DrmUiTextColors.primary(), false);
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.field.gui"), x + 18, y + 90, completeCaptionWidth(x + 18), DrmUiTextColors.primary(), false);
        remnantCaption(graphics, LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.remnant.message"), x + 18, y + 144, completeCaptionWidth(x + 18), DrmUiTextColors.primary(), false);
    }

    private void drawRulePanelBoundaries(GuiGraphics graphics, RemnantLayout layout) {
        // Dividers are drawn only on the list pages. The vertical one at +192 separates the list
        // from the detail column, which starts at +204.
        if (!hasEditableListPage()) {
            return;
        }
        DrmUiSkinRenderer.drawClientDivider(
                graphics,
                layout.mainX() + 8,
                layout.top() + 66,
                layout.mainW() - 16,
                -11181710);
        DrmUiSkinRenderer.drawClientVerticalDivider(
                graphics,
                layout.mainX() + 192,
                layout.top() + 70,
                Math.max(1, layout.bottom() - layout.top() - 78),
                -11181710);
    }

    private void drawConditionPanel(GuiGraphics graphics, RemnantLayout layout, boolean useConditions, int mouseX, int mouseY) {
        int x = layout.mainX();
        int y = layout.top();
        String arrayKey = useConditions ? "useConditions" : "messageConditions";
        JsonArray conditions = array(arrayKey);
        EditListLayout list = editListLayout(layout);
        int listX = list.x();
        int listY = list.y();
        list.contentWidth(conditions.size());
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.conditions.list"), listX + 28, y + 74, completeCaptionWidth(listX + 28), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        if (conditions.size() == 0) {
            remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_conditions_e3c598"), listX, listY + 12, completeCaptionWidth(listX), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        }
        drawCompleteEditList(graphics, list, conditions, false, conditionIndex(useConditions));
        int detailX = x + 204;
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.condition_detail_956a30"), detailX, y + 74, completeCaptionWidth(detailX), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        JsonObject selected = selectedCondition(useConditions);
        if (selected == null) {
            return;
        }
        drawDetailLabels(graphics, detailX, y + 96, conditionDetailLabels(selected));
        if ("cnpc_stored_data".equals(conditionType(selected))) {
            // CustomNPCs not being loaded takes precedence over the scope check. The scope
            // defaults to "player", and any scope other than context_entity produces no warning.
            String warning = !LorvifenPlatform.isModLoaded("customnpcs")
                    ? translated("screen.lorvifen.condition.customnpcs_unavailable", "CustomNPCs is unavailable; this condition evaluates false.")
                    : "context_entity".equals(DialogueConditionPanel.normalizeScope(string(selected, "scope", "player")))
                    ? translated("screen.lorvifen.condition.context_entity_required", "Context Entity requires an NPC-driven check.")
                    : "";
            if (!warning.isBlank()) {
                remnantCaption(graphics, warning, detailX, y + 288, completeCaptionWidth(detailX), -19861, false);
            }
        }
    }

    private void drawActionPanel(GuiGraphics graphics, RemnantLayout layout, int mouseX, int mouseY) {
        int x = layout.mainX();
        int y = layout.top();
        JsonArray actions = array("messageActions");
        EditListLayout list = editListLayout(layout);
        int listX = list.x();
        int listY = list.y();
        list.contentWidth(actions.size());
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.action_list_67f349"), listX + 28, y + 74, completeCaptionWidth(listX + 28), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        if (actions.size() == 0) {
            remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_actions_b6403c"), listX, listY + 12, completeCaptionWidth(listX), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        }
        drawCompleteEditList(graphics, list, actions, true, selectedMessageAction);
        int detailX = x + 204;
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.action_detail_8c01e1"), detailX, y + 74, completeCaptionWidth(detailX), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        JsonObject selected = selectedAction();
        if (selected == null) {
            return;
        }
        drawDetailLabels(graphics, detailX, y + 96, actionDetailLabels(selected));
    }

    private String[] conditionDetailLabels(JsonObject condition) {
        return RemnantMsgConditionPanel.detailLabels(condition);
    }

    private String[] actionDetailLabels(JsonObject action) {
        return RemnantMsgActionPanel.detailLabels(action);
    }

    private void drawDetailLabels(GuiGraphics graphics, int x, int y, String... labels) {
        for (int i = 0; i < labels.length; i++) {
            // Each detail label row is 32 px below the previous one.
            remnantCaption(graphics, labels[i], x, y + i * 32, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        }
    }

    private void drawRightPanel(GuiGraphics graphics, RemnantLayout layout) {
        int x = layout.rightX() + 12;
        int y = layout.top() + 12;
        int w = layout.rightW() - 24;
        // While a select flyout is open, its caption replaces the whole summary.
        if (!selectFlyoutKey.isBlank()) {
            remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.select_value_9f8937"), x, y, completeCaptionWidth(x), -7489537, false);
            return;
        }
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.json_static_09e46c"), x, y, completeCaptionWidth(x), -7489537, false);
        // The width is rounded down to a multiple of 6 with a floor of 48, e.g. w = 100 gives 16 *
        // 6 = 96 and w = 30 gives 8 * 6 = 48.
        remnantCaption(graphics, string("name", ""), x, y + 38, Math.max(12, Math.max(8, w / 6) * 6), -5767312, false);
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.labels.enabled_0af149") + onOff(bool("enabled", true)), x, y + 54, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, "GUI: " + string("gui", ""), x, y + 70, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.labels.use_gate_bb71ab") + onOff(bool("useConditionsEnabled", false)) + " / " + modeText("useConditionMode"), x, y + 110, completeCaptionWidth(x), -19861, false);
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.labels.use_conditions_5f1c23") + array("useConditions").size(), x, y + 126, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.labels.view_gate_d80db9") + onOff(bool("messageConditionsEnabled", false)) + " / " + modeText("messageConditionMode"), x, y + 158, completeCaptionWidth(x), -19861, false);
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.labels.view_conditions_4bb4e7") + array("messageConditions").size(), x, y + 174, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.labels.view_actions_74799b") + onOff(bool("messageActionsEnabled", false)), x, y + 206, completeCaptionWidth(x), -19861, false);
        remnantCaption(graphics, triggerLabel(), x, y + 222, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.labels.actions_5ae924") + array("messageActions").size(), x, y + 238, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
    }

    /**
     * The message box is left out here; renderMessageBoxText draws its frame and styled text
     * instead.
     */
    private void renderWidgetsExceptMessageBox(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (GuiEventListener listener : children()) {
            if (listener == messageBox) {
                continue;
            }
            renderChildWidget(listener, graphics, mouseX, mouseY, partialTick);
        }
    }

    private void renderChildWidget(GuiEventListener listener, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (listener instanceof Renderable renderable) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    private void renderMessageBoxText(GuiGraphics graphics) {
        if (messageBox == null) {
            return;
        }
        int x = widgetX(messageBox, 0);
        int y = widgetY(messageBox, 0);
        int w = Math.max(32, widgetWidth(messageBox, 120));
        int h = Math.max(32, widgetHeight(messageBox, 48));
        boolean focused = isFocusedWidget(messageBox);
        if (!DrmUiSkinRenderer.drawClientTextField(graphics, x - 2, y - 2, w + 4, h + 4, focused)) {
            graphics.fill(x - 2, y - 2, x + w + 2, y + h + 2, focused ? -15325896 : -16249580);
            graphics.renderOutline(x - 2, y - 2, w + 4, h + 4, focused ? -6437377 : -10853005);
        }
        MultilineTextField textField = multilineTextField(messageBox);
        String value = multilineTextValue(textField);
        Iterable<?> lines = multilineTextLines(textField);
        // The frame is already drawn at this point, so a box with no text field or no lines still
        // shows an empty frame.
        if (textField == null || lines == null) {
            return;
        }

        int textX = x + 4;
        int textY = y + 4;
        int textW = Math.max(1, w - 8);
        int textH = Math.max(1, h - 8);
        int scroll = (int) Math.round(multilineScrollAmount(messageBox));
        int cursor = multilineTextCursor(textField);
        // Cursor blinks on a 600 ms cycle: visible for 300 ms, hidden for 300 ms, and only while
        // the box has focus.
        boolean showCursor = focused && (System.currentTimeMillis() / 300L) % 2L == 0L;
        Object selection = multilineTextHasSelection(textField) ? multilineTextSelection(textField) : null;
        int selectionStart = selection == null ? -1 : stringViewBegin(selection);
        int selectionEnd = selection == null ? -1 : stringViewEnd(selection);
        int lineIndex = 0;
        boolean cursorDrawn = false;
        for (Object line : lines) {
            int begin = stringViewBegin(line);
            int end = stringViewEnd(line);
            // Each wrapped line is 9 px tall and the box's scroll amount shifts every line up by
            // that many pixels.
            int lineY = textY + lineIndex * 9 - scroll;
            lineIndex++;
            // Lines lying wholly above or below the text area are skipped, but lineIndex was
            // already advanced so later lines keep their positions.
            if (lineY + 9 < textY || lineY > textY + textH) {
                continue;
            }

            // Line offsets are clamped to the current text length so the substring calls below
            // cannot throw, and safeEnd is never below safeBegin.
            int safeBegin = clamp(begin, 0, value.length());
            int safeEnd = clamp(end, safeBegin, value.length());
            if (selection != null) {
                // The selection ends may come in either order, so they are sorted and intersected
                // with this line's range; no fill is drawn when the selection misses the line.
                int highlightStart = Math.max(safeBegin, Math.min(selectionStart, selectionEnd));
                int highlightEnd = Math.min(safeEnd, Math.max(selectionStart, selectionEnd));
                if (highlightStart < highlightEnd) {
                    int highlightX1 = textX + font.width(value.substring(safeBegin, highlightStart));
                    int highlightX2 = textX + font.width(value.substring(safeBegin, highlightEnd));
                    graphics.fill(highlightX1, lineY - 1, highlightX2, lineY + 9, -1724220417);
                }
            }
            if (safeBegin < safeEnd) {
                drawStyledMessageTextRange(graphics, value, safeBegin, safeEnd, textX, lineY, 0xFFE0E0E0);
            }

            int safeCursor = clamp(cursor, 0, value.length());
            // A cursor at a wrap point is both the end of one line and the start of the next, so
            // cursorDrawn keeps it on the first of those lines only.
            if (!cursorDrawn && showCursor && safeCursor >= safeBegin && safeCursor <= safeEnd) {
                int cursorX = textX + font.width(value.substring(safeBegin, safeCursor));
                // Keeps the 1 px cursor inside the text area even when the line is wider than the
                // box.
                cursorX = Math.min(textX + textW - 1, Math.max(textX, cursorX));
                graphics.fill(cursorX, lineY - 1, cursorX + 1, lineY + 10, 0xFFFFFFFF);
                cursorDrawn = true;
            }
        }
        EditorMultilineScrollbar.draw(graphics, messageBox);
    }

    /**
     * Walks the range one code point at a time so a surrogate pair is never split, and draws one
     * segment each time the style changes. Each segment starts where the previous one's width
     * ended.
     */
    private void drawStyledMessageTextRange(GuiGraphics graphics, String text, int start, int end, int x, int y, int defaultColor) {
        List<EditorTextStyleSpan> spans = messageTextStyleSpans(text == null ? 0 : text.length());
        int segmentStart = start;
        EditorTextStyleSpan active = messageStyleAt(spans, start);
        int cursorX = x;
        for (int offset = start; offset < end; ) {
            EditorTextStyleSpan nextStyle = messageStyleAt(spans, offset);
            if (!sameMessageTextStyle(active, nextStyle)) {
                cursorX += drawStyledMessageSegment(graphics, text.substring(segmentStart, offset), active, cursorX, y, defaultColor);
                segmentStart = offset;
                active = nextStyle;
            }
            offset += Character.charCount(text.codePointAt(offset));
        }
        // Draws the last run, which the loop never reaches because it only draws when the style
        // changes.
        if (segmentStart < end) {
            drawStyledMessageSegment(graphics, text.substring(segmentStart, end), active, cursorX, y, defaultColor);
        }
    }

    private int drawStyledMessageSegment(GuiGraphics graphics, String segment, EditorTextStyleSpan style, int x, int y, int defaultColor) {
        if (segment == null || segment.isEmpty()) {
            return 0;
        }
        String render = messageStylePrefix(style) + segment;
        // The span's color keeps its RGB bits and is forced fully opaque, e.g. 0x123456 becomes
        // 0xFF123456. Text without a span uses the caller's default color.
        int color = style == null ? defaultColor : 0xFF000000 | (style.color() & 0x00FFFFFF);
        graphics.drawString(font, render, x, y, color, false);
        // The width includes the style prefix, so underline, strikethrough and the next segment's
        // x line up with the drawn string.
        int width = font.width(render);
        if (style != null && style.underline()) {
            graphics.fill(x, y + 10, x + width, y + 11, color);
        }
        if (style != null && style.strikethrough()) {
            graphics.fill(x, y + 5, x + width, y + 6, color);
        }
        return width;
    }

    /**
     * Spans are clamped to the text so that 0 <= start < end <= textLength. A missing start counts
     * as 0. A missing end clamps to start, which leaves an empty span that is dropped.
     */
    private List<EditorTextStyleSpan> messageTextStyleSpans(int textLength) {
        List<EditorTextStyleSpan> spans = new ArrayList<>();
        for (JsonElement element : array("messageStyles")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            int start = clamp(DialogueDocument.intValue(object, "start", -1), 0, textLength);
            int end = clamp(DialogueDocument.intValue(object, "end", -1), start, textLength);
            if (end <= start) {
                continue;
            }
            spans.add(new EditorTextStyleSpan(
                    start,
                    end,
                    parseEditorHexColor(DialogueDocument.string(object, "color", "#E0E0E0"), 0xE0E0E0),
                    DialogueDocument.bool(object, "bold", false),
                    DialogueDocument.bool(object, "italic", false),
                    DialogueDocument.bool(object, "underline", false),
                    DialogueDocument.bool(object, "strikethrough", false)
            ));
        }
        return spans;
    }

}
