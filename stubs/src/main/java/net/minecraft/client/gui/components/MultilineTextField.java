// Stand-in for Minecraft's MultilineTextField: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.KeyEvent;

/**
 * The text of a multi-line box: its value, cursor and selection, and its lines (broken at line
 * breaks and wrapped to the width).
 */
public class MultilineTextField {
    public static final int NO_CHARACTER_LIMIT = Integer.MAX_VALUE;
    private static final int KEY_ENTER = 40, KEY_BACKSPACE = 42, KEY_DELETE = 76, KEY_RIGHT = 79, KEY_LEFT = 80,
            KEY_DOWN = 81, KEY_UP = 82, KEY_HOME = 74, KEY_END = 77, KEY_KP_ENTER = 88, KEY_A = 4;

    private final Font font;
    private final int width;
    private final List<StringView> displayLines = new ArrayList<>();
    private String value = "";
    private int cursor;
    private int selectCursor;
    private boolean selecting;
    private int characterLimit = NO_CHARACTER_LIMIT;
    private Consumer<String> valueListener = value -> {};

    public MultilineTextField(Font font, int width) {
        this.font = font;
        this.width = width;
        reflowDisplayLines();
    }

    public int characterLimit() { return characterLimit; }

    public void setCharacterLimit(int limit) {
        characterLimit = limit < 0 ? NO_CHARACTER_LIMIT : limit;
    }

    public boolean hasCharacterLimit() { return characterLimit != NO_CHARACTER_LIMIT; }

    public void setValueListener(Consumer<String> listener) { this.valueListener = listener; }

    public String value() { return value; }

    public void setValue(String text) {
        value = truncate(text);
        cursor = value.length();
        selectCursor = cursor;
        onValueChange();
    }

    public int cursor() { return cursor; }

    public void setSelecting(boolean selecting) { this.selecting = selecting; }

    public boolean hasSelection() { return selectCursor != cursor; }

    public StringView getSelected() {
        return new StringView(Math.min(selectCursor, cursor), Math.max(selectCursor, cursor));
    }

    public String getSelectedText() {
        StringView selected = getSelected();
        return value.substring(selected.beginIndex(), selected.endIndex());
    }

    public Iterable<StringView> iterateLines() { return List.copyOf(displayLines); }

    public int getLineCount() { return displayLines.size(); }

    public StringView getLineView(int line) {
        return displayLines.get(Math.max(0, Math.min(displayLines.size() - 1, line)));
    }

    public int getLineAtCursor() {
        for (int i = 0; i < displayLines.size(); i++) {
            StringView line = displayLines.get(i);
            if (cursor >= line.beginIndex() && cursor <= line.endIndex()) return i;
        }
        return displayLines.size() - 1;
    }

    /** Replaces the selection with the text, as far as the character limit allows. */
    public void insertText(String text) {
        if (text.isEmpty() && !hasSelection()) return;
        StringView selected = getSelected();
        int room = characterLimit - (value.length() - (selected.endIndex() - selected.beginIndex()));
        String inserted = truncateTo(text, Math.max(0, room));
        value = value.substring(0, selected.beginIndex()) + inserted + value.substring(selected.endIndex());
        cursor = selected.beginIndex() + inserted.length();
        selectCursor = cursor;
        onValueChange();
    }

    /** Deletes the selection, or characters from the cursor (negative: backwards). */
    public void deleteText(int count) {
        if (!hasSelection()) selectCursor = Math.max(0, Math.min(value.length(), cursor + count));
        insertText("");
    }

    public void seekCursor(Whence whence, int position) {
        int target = switch (whence) {
            case ABSOLUTE -> position;
            case RELATIVE -> cursor + position;
            case END -> value.length() + position;
        };
        cursor = Math.max(0, Math.min(value.length(), target));
        if (!selecting) selectCursor = cursor;
    }

    public void seekCursorLine(int lines) {
        if (lines == 0) return;
        int current = getLineAtCursor();
        StringView from = displayLines.get(current);
        int column = font.width(value.substring(from.beginIndex(), cursor));
        StringView to = getLineView(current + lines);
        String text = value.substring(to.beginIndex(), to.endIndex());
        seekCursor(Whence.ABSOLUTE, to.beginIndex() + font.plainSubstrByWidth(text, column).length());
    }

    public boolean keyPressed(KeyEvent event) {
        selecting = event.hasShiftDown();
        // Select-all is the only Ctrl shortcut here. Minecraft's field also copies, cuts and
        // pastes through the clipboard, and moves by words with Ctrl and the arrow keys.
        if (event.hasControlDown() && event.key() == KEY_A) {
            cursor = value.length();
            selectCursor = 0;
            return true;
        }
        switch (event.key()) {
            case KEY_ENTER, KEY_KP_ENTER -> insertText("\n");
            case KEY_BACKSPACE -> deleteText(-1);
            case KEY_DELETE -> deleteText(1);
            case KEY_RIGHT -> seekCursor(Whence.RELATIVE, 1);
            case KEY_LEFT -> seekCursor(Whence.RELATIVE, -1);
            case KEY_DOWN -> seekCursorLine(1);
            case KEY_UP -> seekCursorLine(-1);
            case KEY_HOME -> seekCursor(Whence.ABSOLUTE, getLineView(getLineAtCursor()).beginIndex());
            case KEY_END -> seekCursor(Whence.ABSOLUTE, getLineView(getLineAtCursor()).endIndex());
            default -> {
                selecting = false;
                return false;
            }
        }
        selecting = false;
        return true;
    }

    private void onValueChange() {
        reflowDisplayLines();
        valueListener.accept(value);
    }

    private String truncate(String text) { return truncateTo(text, characterLimit); }

    private static String truncateTo(String text, int limit) {
        return text.length() > limit ? text.substring(0, limit) : text;
    }

    /** Lines break at line breaks, and wrap at the last space that fits the width (else mid-word). */
    private void reflowDisplayLines() {
        displayLines.clear();
        // Wraps after a fixed count of width / Font.CHAR_WIDTH characters per line. Minecraft's
        // font splitter wraps by measured glyph widths, so here text with narrow or wide glyphs
        // can break earlier or later than in Minecraft.
        int perLine = Math.max(1, width / Font.CHAR_WIDTH);
        int start = 0;
        while (true) {
            int end = start, lastSpace = -1;
            while (end < value.length() && value.charAt(end) != '\n' && end - start < perLine) {
                if (value.charAt(end) == ' ') lastSpace = end;
                end++;
            }
            if (end >= value.length()) {
                displayLines.add(new StringView(start, value.length()));
                return;
            }
            char next = value.charAt(end);
            if (next == '\n') {
                displayLines.add(new StringView(start, end));
                start = end + 1;
            } else if (next == ' ') {
                displayLines.add(new StringView(start, end));
                start = end + 1;
            } else if (lastSpace > start) {
                displayLines.add(new StringView(start, lastSpace));
                start = lastSpace + 1;
            } else {
                displayLines.add(new StringView(start, end));
                start = end;
            }
        }
    }

    /** A part of the value, from beginIndex (inclusive) to endIndex (exclusive). */
    public record StringView(int beginIndex, int endIndex) {}
}
