/*
 * Draws a multiline edit box with rich-text styles, a selection highlight and a blinking cursor,
 * and turns mouse positions back into character offsets for clicks and drags. Both drawing and
 * hit-testing walk the field's own wrapped-line iterator with the same geometry: text inset 4 px,
 * rows 9 px tall, shifted up by the rounded scroll amount. Each row's pixel widths come from the
 * styled width helper measured from the row start, so bold or other styled runs line up in both
 * directions. Selections read back from the field are normalized into a start-before-end record.
 */
package net.lorvifen.gameeditor.client;

import java.util.List;

import net.lorvifen.gameeditor.api.client.EditorMultilineUi;
import net.lorvifen.gameeditor.client.compat.MultiLineEditBox;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Whence;

final class EditorRichTextFieldRenderer {

    private EditorRichTextFieldRenderer() {
    }

    /**
     * Draws the framed surface and then the text.
     */
    static void render(GuiGraphicsExtractor graphics, Font font, MultiLineEditBox field, String text, List<RichTextStyleSupport.Style> styles) {
        render(graphics, font, field, text, styles, true);
    }

    /**
     * Draws only text, selection and cursor, leaving the background to the caller.
     */
    static void renderText(GuiGraphicsExtractor graphics, Font font, MultiLineEditBox field, String text, List<RichTextStyleSupport.Style> styles) {
        render(graphics, font, field, text, styles, false);
    }

    /**
     * Returns without drawing if graphics, font or field is null; width and height are floored at
     * 32 px for layout.
     */
    private static void render(GuiGraphicsExtractor graphics, Font font, MultiLineEditBox field, String text, List<RichTextStyleSupport.Style> styles, boolean drawSurface) {
        if (graphics == null || font == null || field == null) {
            return;
        }

        int x = field.getX();
        int y = field.getY();
        int width = Math.max(32, field.getWidth());
        int height = Math.max(32, field.getHeight());
        boolean focused = field.isFocused();
        if (drawSurface) {
            // The skin renderer is tried first, and the plain fill and outline are only drawn when
            // it reports it did not draw; the frame reaches 2 px outside the field.
            if (!DrmUiSkinRenderer.drawClientTextField(graphics, x - 2, y - 2, width + 4, height + 4, focused)) {
                graphics.fill(x - 2, y - 2, x + width + 2, y + height + 2, focused ? 0xFF162538 : 0xFF080D14);
                graphics.outline(x - 2, y - 2, width + 4, height + 4, focused ? 0xFF9DC5FF : 0xFF5A6573);
            }
        }

        // Without a text field the surface may already be drawn but no text follows.
        MultilineTextField content = textField(field);
        if (content == null) {
            return;
        }
        Iterable<?> entries = content.iterateLines();
        // An explicit text overrides the field value, and every line range and style offset is
        // then read against that string.
        String draw = text == null ? content.value() : text;
        List<RichTextStyleSupport.Style> safeStyles = styles == null ? List.of() : styles;
        int textX = x + 4;
        int textY = y + 4;
        int innerWidth = Math.max(1, width - 8);
        int innerHeight = Math.max(1, height - 8);
        int scroll = (int) Math.round(EditorMultilineUi.scrollAmount(field));
        int cursor = content.cursor();
        Selection selection = selection(field);
        boolean cursorVisible = focused && (System.currentTimeMillis() / 300L) % 2L == 0L;
        boolean drawnCursor = false;
        int row = 0;
        for (Object entry : entries) {
            // Line bounds are clamped into the drawn string, so a line list longer than an
            // overriding text never indexes past its end.
            int begin = clamp(EditorMultilineUi.beginIndex(entry), 0, draw.length());
            int end = clamp(EditorMultilineUi.endIndex(entry), begin, draw.length());
            // The row counter advances for every line, including culled ones, so positions stay
            // correct under scroll; row 3 with scroll 20 lands at textY + 27 - 20 = textY + 7.
            int rowY = textY + row++ * 9 - scroll;
            // Skips rows lying wholly above the text area or starting below its bottom.
            if (rowY + 9 < textY || rowY > textY + innerHeight) {
                continue;
            }
            if (selection != null) {
                // Intersects the selection with this row so a multi-row selection is painted row
                // by row.
                int selectionStart = Math.max(begin, selection.start());
                int selectionEnd = Math.min(end, selection.end());
                if (selectionStart < selectionEnd) {
                    int startX = textX + RichTextDrawSupport.editorWidthRange(font, draw, safeStyles, begin, selectionStart);
                    int endX = textX + RichTextDrawSupport.editorWidthRange(font, draw, safeStyles, begin, selectionEnd);
                    graphics.fill(startX, rowY - 1, endX, rowY + 9, 0x993A7BFF);
                }
            }
            if (begin < end) {
                RichTextDrawSupport.drawEditorRange(graphics, font, draw, safeStyles, begin, end, textX, rowY, 0xFFE0E0E0);
            }
            // drawnCursor limits the cursor to one row; at a wrap point, where the offset is both
            // one row's end and the next row's begin, it appears on the earlier row.
            int safeCursor = clamp(cursor, 0, draw.length());
            if (!drawnCursor && cursorVisible && safeCursor >= begin && safeCursor <= end) {
                int cursorX = textX + RichTextDrawSupport.editorWidthRange(font, draw, safeStyles, begin, safeCursor);
                // Keeps the caret inside the inner text area even when the measured width
                // overruns.
                cursorX = clamp(cursorX, textX, textX + innerWidth - 1);
                graphics.fill(cursorX, rowY - 1, cursorX + 1, rowY + 10, 0xFFFFFFFF);
                drawnCursor = true;
            }
        }
    }

    /**
     * Turns off selecting before seeking so any selection collapses to the new cursor; returns
     * false only when no text field is available.
     */
    static boolean placeCursorAt(MultiLineEditBox field, Font font, String text, List<RichTextStyleSupport.Style> styles, double mouseX, double mouseY) {
        MultilineTextField content = textField(field);
        if (content == null) {
            return false;
        }
        int cursor = cursorAt(field, font, content, text, styles, mouseX, mouseY);
        content.setSelecting(false);
        content.seekCursor(Whence.ABSOLUTE, cursor);
        return true;
    }

    /**
     * With selecting on, the seek extends the selection from its existing anchor to the pointer.
     */
    static boolean extendSelectionTo(MultiLineEditBox field, Font font, String text, List<RichTextStyleSupport.Style> styles, double mouseX, double mouseY) {
        MultilineTextField content = textField(field);
        if (content == null) {
            return false;
        }
        int cursor = cursorAt(field, font, content, text, styles, mouseX, mouseY);
        content.setSelecting(true);
        content.seekCursor(Whence.ABSOLUTE, cursor);
        return true;
    }

    private static int cursorAt(MultiLineEditBox field, Font font, MultilineTextField content, String text, List<RichTextStyleSupport.Style> styles, double mouseX, double mouseY) {
        String value = text == null ? content.value() : text;
        Iterable<?> entries = content.iterateLines();
        List<RichTextStyleSupport.Style> safeStyles = styles == null ? List.of() : styles;
        int textX = field.getX() + 4;
        int textY = field.getY() + 4;
        int scroll = (int) Math.round(EditorMultilineUi.scrollAmount(field));
        // Picks the row under the pointer; with scroll 0 and mouseY 25 px below textY, floor(25 /
        // 9) = 2, the third line, and points above the text map to row 0.
        int targetRow = Math.max(0, (int) Math.floor((mouseY - textY + scroll) / 9.0));
        int row = 0;
        int fallback = 0;
        for (Object entry : entries) {
            int begin = clamp(EditorMultilineUi.beginIndex(entry), 0, value.length());
            int end = clamp(EditorMultilineUi.endIndex(entry), begin, value.length());
            // Remembers the end of the last line seen for clicks below every line.
            fallback = end;
            if (row++ != targetRow) {
                continue;
            }
            // A click at or left of the text edge, or on an empty line, lands on the line start.
            if (mouseX <= textX || begin >= end) {
                return begin;
            }
            int consumed = 0;
            // Steps by code point so a surrogate pair is never split.
            for (int index = begin; index < end; ) {
                int next = index + Character.charCount(value.codePointAt(index));
                int width = RichTextDrawSupport.editorWidthRange(font, value, safeStyles, begin, next);
                // Returns the offset before a character when the pointer is left of that
                // character's midpoint; with consumed 10 and width 16 the midpoint is 13, so textX
                // + 12 returns index and textX + 14 moves on.
                if (mouseX < textX + (consumed + width) / 2.0) {
                    return index;
                }
                consumed = width;
                index = next;
            }
            return end;
        }
        // Below the last line the result is the text length; with no lines and the pointer in row
        // 0 it is 0.
        return targetRow <= 0 ? 0 : Math.max(fallback, value.length());
    }

    static Selection selection(MultiLineEditBox field) {
        MultilineTextField content = textField(field);
        if (content == null || !content.hasSelection()) {
            return null;
        }
        Object selected = content.getSelected();
        // The two bounds are ordered with min and max below, and an empty range yields null.
        int first = EditorMultilineUi.beginIndex(selected);
        int second = EditorMultilineUi.endIndex(selected);
        int start = Math.min(first, second);
        int end = Math.max(first, second);
        return end > start ? new Selection(start, end) : null;
    }

    /**
     * Inclusive bounds on the raw widget size, without the 2 px frame or the 32 px minimum used
     * when drawing.
     */
    static boolean contains(MultiLineEditBox field, double mouseX, double mouseY) {
        if (field == null) {
            return false;
        }
        int x = field.getX();
        int y = field.getY();
        int width = field.getWidth();
        int height = field.getHeight();
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    private static MultilineTextField textField(MultiLineEditBox field) {
        return EditorMultilineUi.textField(field);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    record Selection(int start, int end) {
    }
}
