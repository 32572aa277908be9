// Stand-in for Minecraft's EditBox: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A one-line text field: holds its value, a cursor and a selection, and edits them on keys and characters. */
public class EditBox extends AbstractWidget {
    // Key codes of the input events (see KeyEvent).
    private static final int KEY_BACKSPACE = 42, KEY_DELETE = 76, KEY_RIGHT = 79, KEY_LEFT = 80,
            KEY_HOME = 74, KEY_END = 77, KEY_A = 4, KEY_C = 6, KEY_V = 25, KEY_X = 27;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private boolean bordered = true;
    private boolean editable = true;
    private int textColor = 0xFFE0E0E0;
    private Component hint;
    private String suggestion;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox copyFrom, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (copyFrom != null) setValue(copyFrom.getValue());
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setSuggestion(String suggestion) { this.suggestion = suggestion; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public void setTextColor(int color) { this.textColor = color; }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange(value);
        }
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = highlightPos = value.length();
        onValueChange(value);
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    /** Replaces the selection with the text, as far as the length limit allows, if the filter accepts the result. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos), end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        if (room <= 0) return;
        String inserted = text.length() > room ? text.substring(0, room) : text;
        String next = value.substring(0, start) + inserted + value.substring(end);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = highlightPos = start + inserted.length();
        onValueChange(value);
    }

    /** Deletes the selection, or the given number of characters from the cursor (negative: backwards). */
    public void deleteChars(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) { insertText(""); return; }
        int target = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(target, cursorPos), end = Math.max(target, cursorPos);
        if (start == end) return;
        String next = value.substring(0, start) + value.substring(end);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = highlightPos = start;
        onValueChange(value);
    }

    public int getCursorPosition() { return cursorPos; }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
    }

    public void moveCursorTo(int pos, boolean extendSelection) {
        setCursorPosition(pos);
        if (!extendSelection) highlightPos = cursorPos;
    }

    public void setHighlightPos(int pos) { highlightPos = Math.max(0, Math.min(value.length(), pos)); }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    public boolean canConsumeInput() { return visible && isFocused() && editable; }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        boolean shift = event.hasShiftDown();
        // Only Ctrl with A, C, X or V is handled. Ctrl with Left or Right falls through and moves
        // one character, while Minecraft's field moves by whole words.
        if (event.hasControlDown()) {
            switch (event.key()) {
                case KEY_A -> { cursorPos = value.length(); highlightPos = 0; return true; }
                case KEY_C -> { clipboard(getHighlighted()); return true; }
                case KEY_X -> { clipboard(getHighlighted()); insertText(""); return true; }
                case KEY_V -> {
                    Minecraft minecraft = Minecraft.getInstance();
                    if (minecraft != null) insertText(minecraft.keyboardHandler.getClipboard());
                    return true;
                }
                default -> { }
            }
        }
        switch (event.key()) {
            case KEY_BACKSPACE -> { deleteChars(-1); return true; }
            case KEY_DELETE -> { deleteChars(1); return true; }
            case KEY_LEFT -> { moveCursorTo(cursorPos - 1, shift); return true; }
            case KEY_RIGHT -> { moveCursorTo(cursorPos + 1, shift); return true; }
            case KEY_HOME -> { moveCursorTo(0, shift); return true; }
            case KEY_END -> { moveCursorTo(value.length(), shift); return true; }
            default -> { return false; }
        }
    }

    private static void clipboard(String text) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) minecraft.keyboardHandler.setClipboard(text);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput() || Character.isISOControl(event.codepoint())) return false;
        insertText(event.codepointAsString());
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int textX = bordered ? getX() + 4 : getX();
        String shown = font.plainSubstrByWidth(value, (int) event.x() - textX);
        moveCursorTo(shown.length(), false);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int textX = getX(), textY = getY() + (height - 8) / 2;
        if (bordered) {
            graphics.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF000000);
            textX += 4;
        }
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, textX, textY, 0xFF707070, true);
        } else {
            // The whole value is drawn from its first character, with no horizontal scrolling and
            // no clipping to the box width. Minecraft's field scrolls the text so the cursor stays
            // in view. Because of this, onClick also measures the click from the first character.
            graphics.text(font, value, textX, textY, editable ? textColor : 0xFF707070, true);
            // The suggestion shows only while the value is empty. Minecraft draws it right after
            // the typed text while the cursor is at the end.
            if (value.isEmpty() && suggestion != null) graphics.text(font, suggestion, textX, textY, 0xFF808080, true);
        }
        // Only a steady caret is drawn here, with no blinking and no selection highlight;
        // Minecraft's field has both.
        if (isFocused()) {
            int caretX = textX + font.width(value.substring(0, cursorPos));
            graphics.fill(caretX, textY - 1, caretX + 1, textY + font.lineHeight, 0xFFD0D0D0);
        }
    }
}
