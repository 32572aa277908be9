package net.lorvifen.gameeditor.client;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorControlUi;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;

final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();

    private final List<Label> overlayLabels = new ArrayList<>();
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    /**
     * Membership is by reference, so distinct Button instances never collide even if they compare
     * equal.
     */
    private final Set<Button> nodeListButtons = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final List<ButtonHighlight> buttonHighlights = new ArrayList<>();
    private final List<ButtonHighlight> overlayHighlights = new ArrayList<>();
    private final List<Button> overlayButtons = new ArrayList<>();
    private final List<EditBox> overlayBoxes = new ArrayList<>();

    private final List<ImportEntryCard> importEntryCards = new ArrayList<>();

    private final List<NodeRow> nodeRows = new ArrayList<>();
    private BlueprintRect fileFlyoutRect;
    private BlueprintRect selectFlyoutRect;

    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();

    private int page;
    private int pageScroll;
    private int maxPageScroll;
    private boolean draggingPageScrollbar;
    private int pageScrollbarGrabOffsetY;
    private BlueprintRect closeConfirmRect;
    private BlueprintRect closeDiscardRect;
    private BlueprintRect closeCancelRect;
    private BlueprintRect deleteConfirmRect;
    private BlueprintRect deleteConfirmYesRect;
    private BlueprintRect deleteConfirmCancelRect;
    private static final class Layout {
        final int left;
        final int top;
        final int width;
        final int height;
        final int sidebarWidth;
        final int mainX;
        final int mainWidth;

        Layout(int left, int top, int width, int height, int sidebarWidth, int mainX, int mainWidth) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.sidebarWidth = sidebarWidth;
            this.mainX = mainX;
            this.mainWidth = mainWidth;
        }
    }

    /**
     * Start is inclusive and end exclusive, both char offsets into the node text. Colour holds
     * RGB, and the alpha is added at draw time.
     */
    private static final class EditorTextStyleSpan {
        final int start;
        final int end;
        final int color;
        final boolean bold;
        final boolean italic;
        final boolean underline;
        final boolean strikethrough;

        EditorTextStyleSpan(int start, int end, int color, boolean bold, boolean italic, boolean underline, boolean strikethrough) {
            this.start = start;
            this.end = end;
            this.color = color;
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
            this.strikethrough = strikethrough;
        }
    }

    private static final class StyledButton {
        final Button button;
        int x;
        int y;
        int width;
        int height = 20;
        String label;
        boolean overlay;
        boolean disabled;

        /**
         * This constructor creates an enabled button. The height defaults to 20 unless changed
         * later.
         */
        StyledButton(Button button, int x, int y, int width, String label, boolean overlay) {
            this(button, x, y, width, label, overlay, false);
        }

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay, boolean disabled) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.label = label;
            this.overlay = overlay;
            this.disabled = disabled;
        }
    }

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

    private static final class MultilineFieldStyle {
        final MultiLineEditBox box;
        int x;
        int y;
        int width;
        int height;

        MultilineFieldStyle(MultiLineEditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    private static final class ButtonHighlight {
        int x;
        int y;
        int width;
        int height;
        final int color;

        ButtonHighlight(int x, int y, int width, int height, int color) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.color = color;
        }
    }
    private static final class BlueprintRect {
        int x;
        int y;
        int width;
        int height;

        BlueprintRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(double mouseX, double mouseY) {
            // Both edges are inclusive, so a point on the right or bottom edge counts as inside.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private static final class Label {
        int x;
        int y;
        String text;
        /**
         * The default width of 1000 and height of 10 apply unless a caller sets other values.
         */
        int width = 1000;
        int height = 10;
        final int color;

        Label(int x, int y, String text) {
            this(x, y, text, 14212584);
        }

        Label(int x, int y, String text, int color) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
        }
    }

    /**
     * Splits [start, end) into runs of equal style and draws them left to right, advancing by each
     * run's measured width. Spans are built against the full text length, so offsets are absolute
     * indices into text, not relative to start.
     */
    private void drawStyledEditorTextRange(GuiGraphics graphics, String text, int start, int end, int x, int y, int defaultColor) {
        List<EditorTextStyleSpan> spans = editorTextStyleSpans(text == null ? 0 : text.length());
        int segmentStart = start;
        EditorTextStyleSpan active = editorStyleAt(spans, start);
        int cursorX = x;
        for (int offset = start; offset < end; ) {
            EditorTextStyleSpan nextStyle = editorStyleAt(spans, offset);
            if (!sameEditorTextStyle(active, nextStyle)) {
                cursorX += drawStyledEditorSegment(graphics, text.substring(segmentStart, offset), active, cursorX, y, defaultColor);
                segmentStart = offset;
                active = nextStyle;
            }
            // Advance by whole code points so a surrogate pair is never split between two
            // substrings when the style changes inside the range.
            offset += Character.charCount(text.codePointAt(offset));
        }
        if (segmentStart < end) {
            drawStyledEditorSegment(graphics, text.substring(segmentStart, end), active, cursorX, y, defaultColor);
        }
    }

    private int drawStyledEditorSegment(GuiGraphics graphics, String segment, EditorTextStyleSpan style, int x, int y, int defaultColor) {
        if (segment == null || segment.isEmpty()) {
            return 0;
        }
        String render = editorStylePrefix(style) + segment;
        // Span colours are masked to 24-bit RGB and forced opaque, so 0xE0E0E0 draws as
        // 0xFFE0E0E0. The default colour is used unchanged when no span applies.
        int color = style == null ? defaultColor : 0xff000000 | (style.color & 0xffffff);
        graphics.drawString(font, render, x, y, color, false);
        // The width is measured on the prefixed string, so the cursor advance matches what
        // drawString rendered, including any bold widening.
        int width = font.width(render);
        if (style != null && style.underline) {
            // The underline and strike lines are filled manually at fixed offsets below the
            // baseline row, using the same colour and measured width as the text.
            graphics.fill(x, y + 10, x + width, y + 11, color);
        }
        if (style != null && style.strikethrough) {
            graphics.fill(x, y + 5, x + width, y + 6, color);
        }
        return width;
    }

    private List<EditorTextStyleSpan> editorTextStyleSpans(int textLength) {
        List<EditorTextStyleSpan> spans = new ArrayList<>();
        // Style spans exist only on page 1. On any other page the text draws in the default colour
        // with no decoration.
        if (page != 1) {
            return spans;
        }
        for (JsonElement element : DialogueDocument.array(currentNode(), "textStyles")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            // A missing start (-1) clamps to 0. End is clamped to at least start, so a missing end
            // collapses the span to zero length and it is dropped. Example: start -1, end 5, text
            // length 3 gives the span 0..3.
            int start = clamp(DialogueDocument.intValue(object, "start", -1), 0, textLength);
            int end = clamp(DialogueDocument.intValue(object, "end", -1), start, textLength);
            if (end <= start) {
                continue;
            }
            spans.add(new EditorTextStyleSpan(
                start,
                end,
                parseEditorHexColor(DialogueDocument.string(object, "color", "#E0E0E0"), 0xe0e0e0),
                DialogueDocument.bool(object, "bold", false),
                DialogueDocument.bool(object, "italic", false),
                DialogueDocument.bool(object, "underline", false),
                DialogueDocument.bool(object, "strikethrough", false)
            ));
        }
        return spans;
    }

    private static EditorTextStyleSpan editorStyleAt(List<EditorTextStyleSpan> spans, int index) {
        EditorTextStyleSpan found = null;
        for (EditorTextStyleSpan span : spans) {
            // There is no break, so when spans overlap the last matching one in the array wins for
            // that index. The end is exclusive.
            if (span.start <= index && index < span.end) {
                found = span;
            }
        }
        return found;
    }

    private static boolean sameEditorTextStyle(EditorTextStyleSpan left, EditorTextStyleSpan right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        // Only visual fields are compared, not offsets, so adjacent spans with identical styling
        // merge into one drawn segment. Two nulls compare equal through the identity check above.
        return left.color == right.color
            && left.bold == right.bold
            && left.italic == right.italic
            && left.underline == right.underline
            && left.strikethrough == right.strikethrough;
    }

    // Builds the section-sign formatting codes for the span's text decorations.
    private static String editorStylePrefix(EditorTextStyleSpan style) {
        if (style == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (style.bold) {
            out.append('\u00A7').append('l');
        }
        if (style.italic) {
            out.append('\u00A7').append('o');
        }
        if (style.underline) {
            out.append('\u00A7').append('n');
        }
        if (style.strikethrough) {
            out.append('\u00A7').append('m');
        }
        return out.toString();
    }

    private void renderChildWidget(GuiEventListener listener, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (listener instanceof Renderable renderable) {
            // The clip is released in finally so an exception while rendering cannot leave it
            // active. Listeners that are not Renderable are skipped.
            int clip = completeClip(graphics, listener);
            try {
                renderable.render(graphics, mouseX, mouseY, partialTick);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
    }

    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY, boolean overlayOnly) {
        for (StyledButton button : styledButtons) {
            if (button.overlay != overlayOnly) continue;
            drawCompleteButton(graphics, button, mouseX, mouseY);
        }
    }

    /**
     * Also splits scrollable content buttons from fixed ones, so each group can be drawn in its
     * own pass.
     */
    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY, boolean overlayOnly, Layout l, boolean contentOnly) {
        for (StyledButton button : styledButtons) {
            if (button.overlay != overlayOnly) continue;
            if (isScrollableButton(button, l) != contentOnly) continue;
            drawCompleteButton(graphics, button, mouseX, mouseY);
        }
    }

    private void drawCompleteButton(GuiGraphics graphics, StyledButton button, int mouseX, int mouseY) {
        // Buttons without a backing widget use the StyledButton itself as the key for clipping and
        // hit tests.
        Object key = button.button == null ? button : button.button;
        int clip = completeClip(graphics, key);
        try {
            // Hover needs the button enabled, allowed at this point by completeAllows, and the
            // cursor within its bounds.
            boolean hovered = !button.disabled && completeAllows(key, mouseX, mouseY) && inside(mouseX, mouseY, button.x, button.y, button.width, button.height);
            boolean active = isHighlighted(button.x, button.y, button.width, button.height, button.overlay);
            // Renderers are tried in priority order and the first that draws wins. Each early
            // return still reaches the finally, so the clip is always released.
            if (EditorControlUi.drawFindAction(graphics, font, button.x, button.y, button.width, button.height, button.label, !button.disabled, hovered, true)) {
                return;
            }
            EditorFormStyle.State state = formStyles.get(button);
            if (state != null) {
                EditorFormStyle.draw(graphics, font, button.x, button.y, button.width, button.height, button.label, state.role(), state.selected(), !button.disabled, hovered);
                return;
            }
            if (nodeListButtons.contains(button.button)) {
                // A node list row shows as selected when an active NodeRow's vertical range covers
                // this button's y: r.y <= y < r.y + height.
                EditorFormStyle.draw(graphics, font, button.x, button.y, button.width, button.height, button.label, EditorFormStyle.Role.ROW, nodeRows.stream().anyMatch(r -> r.active && r.y <= button.y && r.y + r.height > button.y), !button.disabled, hovered);
                return;
            }
            // Toolbar skinning applies only to non-overlay buttons. Overlay buttons fall through
            // to the arrow and generic control styles.
            if (!button.overlay && DrmUiSkinRenderer.drawClientToolbarButton(graphics, font, button.x, button.y, button.width, button.height, button.label, !button.disabled, hovered)) {
                return;
            }
            DrmUiSkinRenderer.ArrowDirection arrow = DrmUiSkinRenderer.arrowDirection(button.label);
            if (arrow != null && DrmUiSkinRenderer.drawClientArrowButton(graphics, button.x, button.y, button.width, button.height, arrow, !button.disabled)) {
                return;
            }
            DrmUiSkinRenderer.drawClientControl(graphics, button.x, button.y, button.width, button.height, !button.disabled, active || hovered);
            int color = button.disabled ? -8419178 : DrmUiTextColors.primary();
            if (!DrmUiSkinRenderer.drawClientCheckboxContent(graphics, font, button.x, button.y, button.width, button.height, button.label, color)) {
                EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(button.label), button.x, button.y, button.width, button.height, 4, true, color, false);
            }
        } finally {
            completeUnclip(graphics, clip);
        }
    }

    private void drawFieldBackdrops(GuiGraphics graphics, Layout l, boolean contentOnly) {
        for (FieldStyle field : fieldStyles) {
            // Overlay field backdrops are skipped here and drawn by drawOverlayFieldBackdrops
            // during the overlay pass, so they sit above the scrim with their boxes.
            if (overlayBoxes.contains(field.box)) continue;
            if (isScrollableWidget(field.box, l) != contentOnly) continue;
            drawFieldBackdrop(graphics, field);
        }
    }

    private void drawOverlayFieldBackdrops(GuiGraphics graphics) {
        for (FieldStyle field : fieldStyles) {
            if (overlayBoxes.contains(field.box)) {
                drawFieldBackdrop(graphics, field);
            }
        }
    }

    private void drawFieldBackdrop(GuiGraphics graphics, FieldStyle field) {
        int clip = completeClip(graphics, field.box);
        try {
            boolean focused = isFocusedWidget(field.box);
            int fill = focused ? -15325896 : -15459547;
            int border = focused ? -6437377 : -10853005;
            // The skin renderer takes precedence. The flat fill, the 3 px top highlight strip and
            // the outline are only the fallback.
            if (DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, focused)) {
                return;
            }
            graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height, fill);
            graphics.fill(field.x + 1, field.y + 1, field.x + field.width - 1, field.y + 4, focused ? 1429896191 : 572480666);
            graphics.renderOutline(field.x, field.y, field.width, field.height, border);
        } finally {
            completeUnclip(graphics, clip);
        }
    }

    private void drawMultilineFieldBackdrops(GuiGraphics graphics, Layout l) {
        for (MultilineFieldStyle field : multilineFieldStyles) {
            // Only multiline boxes inside the scrollable area get a backdrop. The geometry comes
            // from widgetX/Y/Width/Height, with the stored values passed alongside.
            if (!isScrollableWidget(field.box, l)) continue;
            int x = widgetX(field.box, field.x);
            int y = widgetY(field.box, field.y);
            int width = widgetWidth(field.box, field.width);
            int height = widgetHeight(field.box, field.height);
            boolean focused = isFocusedWidget(field.box);
            int fill = focused ? -15721172 : -16249580;
            int border = focused ? -6437377 : -10853005;
            if (DrmUiSkinRenderer.drawClientTextField(graphics, x, y, width, height, focused)) {
                // The skinned path uses continue, not return, so the remaining fields still draw.
                continue;
            }
            graphics.fill(x, y, x + width, y + height, fill);
            graphics.fill(x + 1, y + 1, x + width - 1, y + 4, focused ? 1429896191 : 572480666);
            graphics.renderOutline(x, y, width, height, border);
        }
    }

    private boolean isHighlighted(int x, int y, int width, int height, boolean overlayOnly) {
        List<ButtonHighlight> highlights = overlayOnly ? overlayHighlights : buttonHighlights;
        for (ButtonHighlight highlight : highlights) {
            // Matching is fuzzy: position within 2 px and size within 4 px. Example: a highlight
            // at (100, 40, 60, 20) marks a button at (101, 42, 62, 20).
            if (Math.abs(highlight.x - x) <= 2 && Math.abs(highlight.y - y) <= 2
                && Math.abs(highlight.width - width) <= 4 && Math.abs(highlight.height - height) <= 4) {
                return true;
            }
        }
        return false;
    }

    private void updatePageScrollLimit(Layout l) {
        // Both values are always zeroed, so the page content never scrolls here.
        maxPageScroll = 0;
        pageScroll = 0;
    }

    private void drawPageScrollbar(GuiGraphics graphics, Layout l) {
    }

    private boolean pageScrollbarContains(double mouseX, double mouseY, Layout l) {
        return false;
    }

    private void updatePageScrollbarDrag(double mouseY) {
        // Page 6 and an empty scroll range never scroll. The drag is cancelled and the offset
        // reset.
        if (page == 6 || maxPageScroll <= 0) {
            draggingPageScrollbar = false;
            pageScroll = 0;
            return;
        }
        syncVisibleFields();
        Layout l = layout();
        int top = contentBodyTop(l);
        int bottom = contentPanelBottom(l);
        int height = Math.max(1, bottom - top);
        // The thumb height is proportional to the visible share of the content, with a minimum of
        // 24. Example: height 200 and maxPageScroll 100 give thumbH 40000/300 = 133 and travel 67.
        int thumbH = Math.max(24, height * height / Math.max(height + maxPageScroll, 1));
        int travel = Math.max(1, height - thumbH);
        // Subtracting the grab offset keeps the thumb under the point where it was grabbed.
        // Example: mouseY = top + 40 with offset 10 gives relative 30, so pageScroll = round(30 *
        // 100 / 67) = 45.
        int relative = clamp((int) Math.round(mouseY) - top - clamp(pageScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        pageScroll = clamp(Math.round((float) (relative * maxPageScroll) / travel), 0, maxPageScroll);
        // init() rebuilds the widgets at the new scroll position. syncVisibleFields runs first so
        // field contents survive the rebuild.
        init();
    }

    private int pageScrollbarGrabOffset(double mouseY, Layout l) {
        if (page == 6 || maxPageScroll <= 0) {
            return 0;
        }
        int top = contentBodyTop(l);
        int bottom = contentPanelBottom(l);
        int height = Math.max(1, bottom - top);
        int thumbH = Math.max(24, height * height / Math.max(height + maxPageScroll, 1));
        // This uses the same thumb formula as updatePageScrollbarDrag, so a drag that starts here
        // does not make the thumb jump.
        int thumbY = top + ((height - thumbH) * pageScroll) / Math.max(maxPageScroll, 1);
        return clamp((int) Math.round(mouseY) - thumbY, 0, thumbH);
    }

    private void renderOverlays(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean modal = hasModalOverlay();
        // The label frame and the flyout layer start only for modal overlays. The finally ends the
        // flyout only in that case, keeping begin and end paired even if drawing throws.
        if (modal) {
            completeLabels.beginFrame();
        }
        if (modal) {
            EditorFlyoutUi.begin(graphics, editorWidth(), editorHeight());
        }
        try {
            if (fileFlyoutRect != null) {
                // The JSON viewer shell is laid out from the full editor size rather than from
                // fileFlyoutRect.
                if (fileFlyoutUsesJsonViewer()) {
                    EditorJsonViewer.drawShell(graphics, EditorJsonViewer.layout(editorWidth(), editorHeight()));
                } else {
                    drawFlyoutPanel(graphics, fileFlyoutRect);
                }
                drawImportEntryCards(graphics);
                drawFileFlyoutScrollBar(graphics);
            }
            if (selectFlyoutRect != null) {
                drawFlyoutPanel(graphics, selectFlyoutRect);
                drawSelectEntryCards(graphics);
                drawSelectFlyoutScrollBar(graphics);
            }
            if (closeConfirmRect != null) {
                drawFlyoutPanel(graphics, closeConfirmRect);
                drawConfirmButton(graphics, closeDiscardRect, "Discard", mouseX, mouseY, -8766918);
                drawConfirmButton(graphics, closeCancelRect, LorvifenGameEditorText.translate("lorvifen.editor.labels.cancel_77dfd2"), mouseX, mouseY, -14337190);
            }
            if (deleteConfirmRect != null) {
                drawFlyoutPanel(graphics, deleteConfirmRect);
                drawConfirmButton(graphics, deleteConfirmYesRect, LorvifenGameEditorText.translate("lorvifen.editor.labels.delete_f6fdbe"), mouseX, mouseY, -8766918);
                drawConfirmButton(graphics, deleteConfirmCancelRect, LorvifenGameEditorText.translate("lorvifen.editor.labels.cancel_77dfd2"), mouseX, mouseY, -14337190);
            }
            for (Label label : overlayLabels) {
                drawCompleteCaption(graphics, label);
            }
            // Field backdrops are drawn before the edit boxes so the boxes render on top of them.
            drawOverlayFieldBackdrops(graphics);
            for (EditBox box : overlayBoxes) {
                int clip = completeClip(graphics, box);
                try {
                    box.render(graphics, mouseX, mouseY, partialTick);
                } finally {
                    completeUnclip(graphics, clip);
                }
            }
            for (Button button : overlayButtons) {
                int clip = completeClip(graphics, button);
                try {
                    button.render(graphics, mouseX, mouseY, partialTick);
                } finally {
                    completeUnclip(graphics, clip);
                }
            }
            drawStyledButtons(graphics, mouseX, mouseY, true);
            for (ButtonHighlight highlight : overlayHighlights) {
                drawHighlight(graphics, highlight);
            }
            drawCompleteBars(graphics, true);
            drawTextStyleMenu(graphics, mouseX, mouseY);
            // The alignment flyout is drawn last so it stays above every other overlay element.
            if (textAlignment.isOpen()) {
                textAlignment.renderFlyout(
                    graphics,
                    font,
                    mouseX,
                    mouseY,
                    new EditorTextAlignmentControl.Labels(
                        LorvifenGameEditorText.translate("lorvifen.text_alignment.title"),
                        LorvifenGameEditorText.translate("lorvifen.text_alignment.left"),
                        LorvifenGameEditorText.translate("lorvifen.text_alignment.center"),
                        LorvifenGameEditorText.translate("lorvifen.text_alignment.right")
                    )
                );
            }
        } finally {
            if (modal) {
                EditorFlyoutUi.end(graphics);
            }
        }
    }

    private void drawBlurScrim(GuiGraphics graphics) {
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
    }

    private void drawFlyoutPanel(GuiGraphics graphics, BlueprintRect rect) {
        EditorFlyoutUi.drawPanel(graphics, rect.x, rect.y, rect.width, rect.height);
    }

    private void drawConfirmButton(GuiGraphics graphics, BlueprintRect rect, String label, int mouseX, int mouseY, int activeFill) {
        // A null rect draws nothing. These rects are only set while their dialog is shown.
        if (rect == null) {
            return;
        }
        boolean hovered = rect.contains(mouseX, mouseY);
        int fill = hovered ? activeFill : -14670547;
        int border = hovered ? -6437377 : -12037793;
        DrmUiSkinRenderer.drawClientControl(graphics, rect.x, rect.y, rect.width, rect.height, true, hovered);
        // The label is inset 4 px horizontally and 2 px vertically, with width and height kept at
        // least 1.
        completeLabels.draw(graphics, font, rect, label, rect.x + 4, rect.y + 2, Math.max(1, rect.width - 8), Math.max(1, rect.height - 4), -1, false, true, null);
    }

    private void drawImportEntryCards(GuiGraphics graphics) {
        for (ImportEntryCard card : importEntryCards) {
            // Each card is clipped on its own so a card partly outside the visible area is cut
            // off.
            int clip = completeClip(graphics, card);
            try {
                boolean selected = importCardSelected(card);
                DrmUiSkinRenderer.drawClientListCard(graphics, card.x, card.y, card.width, card.height, selected, false);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawFileFlyoutScrollBar(GuiGraphics graphics) {
    }

    private boolean fileFlyoutScrollbarContains(double mouseX, double mouseY) {
        return false;
    }

}
