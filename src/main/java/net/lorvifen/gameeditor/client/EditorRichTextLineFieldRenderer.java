/*
 * Single-line edit box counterpart: reads the box's scroll offset, cursor and highlight positions
 * through reflection, draws the visible slice with rich-text styles, selection and blinking
 * cursor, and maps pointer X back to an offset. The drawing rectangle is supplied by the caller,
 * while hit-testing reads the box's own x, y, width and height fields. Clicks write positions back
 * through reflected one-int setters, so reads and writes go through the same name-lookup helpers
 * and silently fall back when a name is not found.
 */
package net.lorvifen.gameeditor.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class EditorRichTextLineFieldRenderer {

    private EditorRichTextLineFieldRenderer() {
    }

    /**
     * Text starts 6 px in and is centered vertically with at least 5 px above it; nothing is drawn
     * when graphics, font or field is null.
     */
    static void render(GuiGraphicsExtractor graphics, Font font, EditBox field, int x, int y, int width, int height, String text, List<RichTextStyleSupport.Style> styles) {
        if (graphics == null || font == null || field == null) {
            return;
        }
        boolean focused = field.isFocused();
        String value = text == null ? "" : text;
        List<RichTextStyleSupport.Style> safeStyles = styles == null ? List.of() : styles;
        // All positions are clamped to the text length; highlight defaults to the cursor, so an
        // unreadable highlight means no selection.
        int displayPos = clamp(intField(field, "f_94100_", "displayPos", 0), 0, value.length());
        int cursor = clamp(intField(field, "f_94101_", "cursorPos", 0), 0, value.length());
        int highlight = clamp(intField(field, "f_94102_", "highlightPos", cursor), 0, value.length());
        int textX = x + 6;
        int textY = y + Math.max(5, (height - 8) / 2);
        int availableWidth = Math.max(1, width - 12);
        // Last offset whose styled width from displayPos still fits the available width.
        int visibleEnd = RichTextDrawSupport.fitEditorEnd(font, value, safeStyles, displayPos, availableWidth);

        // Clips the selection to the visible slice, and the right edge of its fill is capped at
        // the text area's edge.
        int selectionStart = Math.max(displayPos, Math.min(cursor, highlight));
        int selectionEnd = Math.min(visibleEnd, Math.max(cursor, highlight));
        if (selectionEnd > selectionStart) {
            int startX = textX + RichTextDrawSupport.editorWidthRange(font, value, safeStyles, displayPos, selectionStart);
            int endX = textX + RichTextDrawSupport.editorWidthRange(font, value, safeStyles, displayPos, selectionEnd);
            graphics.fill(startX, textY - 1, Math.min(textX + availableWidth, endX), textY + 9, 0x993A7BFF);
        }

        RichTextDrawSupport.drawEditorRange(graphics, font, value, safeStyles, displayPos, visibleEnd, textX, textY, 0xFFE0E0E0);
        // The cursor blinks in 300 ms phases and is drawn only while it lies inside the visible
        // slice.
        if (focused && cursor >= displayPos && cursor <= visibleEnd && (System.currentTimeMillis() / 300L) % 2L == 0L) {
            int cursorX = textX + RichTextDrawSupport.editorWidthRange(font, value, safeStyles, displayPos, cursor);
            cursorX = clamp(cursorX, textX, textX + availableWidth - 1);
            graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 10, 0xFFFFFFFF);
        }
    }

    /**
     * Setting cursor and highlight to one offset collapses any selection; true if either setter
     * was found and invoked.
     */
    static boolean placeCursorAt(EditBox field, Font font, String text, List<RichTextStyleSupport.Style> styles, double mouseX) {
        int cursor = cursorAt(field, font, text, styles, mouseX);
        boolean cursorChanged = invokeInt(field, cursor, "m_94196_", "setCursorPosition");
        boolean highlightChanged = invokeInt(field, cursor, "m_94208_", "setHighlightPos");
        return cursorChanged || highlightChanged;
    }

    /**
     * Moves only the cursor, leaving the highlight as the selection anchor.
     */
    static boolean extendSelectionTo(EditBox field, Font font, String text, List<RichTextStyleSupport.Style> styles, double mouseX) {
        return invokeInt(field, cursorAt(field, font, text, styles, mouseX), "m_94196_", "setCursorPosition");
    }

    private static int cursorAt(EditBox field, Font font, String text, List<RichTextStyleSupport.Style> styles, double mouseX) {
        String value = text == null ? "" : text;
        List<RichTextStyleSupport.Style> safeStyles = styles == null ? List.of() : styles;
        int displayPos = clamp(intField(field, "f_94100_", "displayPos", 0), 0, value.length());
        // The left edge is read from the box's x field, and a pointer at or left of it maps to the
        // first visible offset.
        int textX = intField(field, "f_93620_", "x", 0);
        if (mouseX <= textX) {
            return displayPos;
        }
        int consumed = 0;
        for (int index = displayPos; index < value.length(); ) {
            int next = index + Character.charCount(value.codePointAt(index));
            int width = RichTextDrawSupport.editorWidthRange(font, value, safeStyles, displayPos, next);
            // Midpoint rule: an offset is chosen when the pointer lies left of the middle of the
            // character after it; past the last character the text length is returned.
            if (mouseX < textX + (consumed + width) / 2.0) {
                return index;
            }
            consumed = width;
            index = next;
        }
        return value.length();
    }

    static Selection selection(EditBox field) {
        if (field == null) {
            return null;
        }
        // Order is normalized with min and max, and equal positions give null.
        int cursor = intField(field, "f_94101_", "cursorPos", 0);
        int highlight = intField(field, "f_94102_", "highlightPos", cursor);
        int start = Math.min(cursor, highlight);
        int end = Math.max(cursor, highlight);
        return end > start ? new Selection(start, end) : null;
    }

    static boolean contains(EditBox field, double mouseX, double mouseY) {
        if (field == null) {
            return false;
        }
        // Widens the box by 6 px on each side horizontally and 5 px vertically, with inclusive
        // edges.
        int x = intField(field, "f_93620_", "x", 0) - 6;
        int y = intField(field, "f_93621_", "y", 0) - 5;
        int width = intField(field, "f_93618_", "width", 0) + 12;
        int height = intField(field, "f_93619_", "height", 0) + 10;
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    /**
     * Walks the target's class and then each superclass, trying the first name and then the second
     * on each; the first readable int wins, and any failure, or a null target, falls through to
     * the fallback.
     */
    private static int intField(Object target, String obfuscated, String runtime, int fallback) {
        for (Class<?> type = target == null ? null : target.getClass(); type != null; type = type.getSuperclass()) {
            for (String name : new String[]{obfuscated, runtime}) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.getInt(target);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Try the next mapping/runtime field name.
                }
            }
        }
        return fallback;
    }

    /**
     * Looks up a declared method taking one int on each class up the chain; returns true after the
     * first call that completes, while an exception thrown by the call itself is caught and the
     * search goes on.
     */
    private static boolean invokeInt(Object target, int value, String obfuscated, String runtime) {
        for (Class<?> type = target == null ? null : target.getClass(); type != null; type = type.getSuperclass()) {
            for (String name : new String[]{obfuscated, runtime}) {
                try {
                    Method method = type.getDeclaredMethod(name, int.class);
                    method.setAccessible(true);
                    method.invoke(target, value);
                    return true;
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Try the next mapping/runtime method name.
                }
            }
        }
        return false;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    record Selection(int start, int end) {
    }
}
