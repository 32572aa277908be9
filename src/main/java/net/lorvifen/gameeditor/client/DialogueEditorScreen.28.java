package net.lorvifen.gameeditor.client;
import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Whence;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.sounds.SoundManager;

final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private final List<StyledButton> styledButtons = new ArrayList<>();

    /**
     * Matches by identity and updates only the first registered entry. It does nothing if the
     * button was never added to styledButtons.
     */
    private void setStyledOverlay(Button button) {
        for (StyledButton styledButton : styledButtons) {
            if (styledButton.button == button) {
                styledButton.overlay = true;
                return;
            }
        }
    }

    private void setStyledLabel(Button button, String label) {
        for (StyledButton styledButton : styledButtons) {
            if (styledButton.button == button) {
                // A null label is stored as an empty string so rendering never sees null.
                styledButton.label = label == null ? "" : label;
                return;
            }
        }
    }

    private static final class StyledButton {
        final Button button;
        /**
         * Only height has an initializer; x, y and width always come from the constructor, and
         * height stays 20.
         */
        int x, y, width, height = 20;
        String label;
        boolean overlay;
        boolean disabled;

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay) {
            this(button, x, y, width, label, overlay, false);
        }

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay, boolean disabled) {
            this.button = button; this.x = x; this.y = y; this.width = width;
            this.label = label; this.overlay = overlay; this.disabled = disabled;
        }
    }

    private static String streamText(String text, int visibleChars) {
        return text == null ? "" : text;
    }

    private static String firstNonBlank(String a, String b, String fallback) {
        // Whitespace-only strings count as blank. The chosen string is returned untrimmed.
        if (a != null && !a.isBlank()) {
            return a;
        }
        if (b != null && !b.isBlank()) {
            return b;
        }
        return fallback;
    }

    private static String firstNonBlank(String a, String b) {
        return firstNonBlank(a, b, "");
    }

    private static String errorDetail(String message) {
        // Null or blank messages become "unknown error", and any other message is trimmed.
        return message != null && !message.isBlank() ? message.trim() : "unknown error";
    }

    // Returns the trimmed value if it is a whole number, otherwise the fallback.
    private static String numericText(String value, String fallback) {
        // Only an optional leading minus and digits are accepted. "+5", "1e3" and "1,000" fall
        // back, " 12 " returns "12", and values too large for int still pass as text.
        String raw = value == null ? "" : value.trim();
        if (raw.matches("-?\\d+")) {
            return raw;
        }
        return fallback;
    }

    // Returns the trimmed value if it is a whole or decimal number, otherwise the fallback.
    private static String numberText(String value, String fallback) {
        String raw = value == null ? "" : value.trim();
        // A decimal needs digits on both sides of the point, so "3." and ".5" fall back while
        // "-2.25" is kept.
        if (raw.matches("-?\\d+(\\.\\d+)?")) {
            return raw;
        }
        return fallback;
    }

    private static boolean isNumericComparison(String op) {
        // Only the ordering operators count; equality and any other operator return false.
        return ">".equals(op) || ">=".equals(op) || "<".equals(op) || "<=".equals(op);
    }

    private static void setBoxMaxLength(EditBox box, int maxLength) {
        box.setMaxLength(maxLength);
    }

    private static void setBoxBordered(EditBox box, boolean bordered) {
        box.setBordered(bordered);
    }

    private static void setBoxValue(EditBox box, String value) {
        // Null is stored as an empty string.
        box.setValue(value == null ? "" : value);
    }

    private static String getBoxValue(EditBox box) {
        // A null box reads as an empty string.
        return box == null ? "" : box.getValue();
    }

    private static void setMultilineMaxLength(MultiLineEditBox box, int maxLength) {
        box.setCharacterLimit(maxLength);
    }

    private static void setMultilineValue(MultiLineEditBox box, String value) {
        // Null is stored as an empty string.
        box.setValue(value == null ? "" : value);
    }

    private static void setMultilineValueListener(MultiLineEditBox box, Consumer<String> listener) {
        box.setValueListener(listener);
    }

    private static String getMultilineValue(MultiLineEditBox box) {
        // A null box reads as an empty string.
        return box == null ? "" : box.getValue();
    }

    private static void setWidgetHeight(Object widget, int height) {
        // Widgets that are not AbstractWidget are left unchanged.
        if (widget instanceof AbstractWidget abstractWidget) {
            abstractWidget.setHeight(height);
        }
    }

    private static void setButtonMessage(Button button, String text) {
        // A null button is ignored.
        if (button != null) {
            button.setMessage(LorvifenGameEditorText.literal(text));
        }
    }

    /**
     * These position readers return the caller's fallback for anything that is not an
     * AbstractWidget.
     */
    private static int widgetY(Object widget, int fallback) {
        return widget instanceof AbstractWidget abstractWidget ? abstractWidget.getY() : fallback;
    }

    private static int widgetX(Object widget, int fallback) {
        return widget instanceof AbstractWidget abstractWidget ? abstractWidget.getX() : fallback;
    }

    private static int widgetWidth(Object widget, int fallback) {
        return widget instanceof AbstractWidget abstractWidget ? abstractWidget.getWidth() : fallback;
    }

    private static int widgetHeight(Object widget, int fallback) {
        return widget instanceof AbstractWidget abstractWidget ? abstractWidget.getHeight() : fallback;
    }

    private static MultilineTextField multilineTextField(MultiLineEditBox box) {
        return MultilineEditBoxAccess.textField(box);
    }

    /**
     * Each of these accessors turns a null text field into a neutral default: empty text, no
     * lines, cursor 0, no selection.
     */
    private static String multilineTextValue(MultilineTextField textField) {
        return textField == null ? "" : textField.value();
    }

    private static Iterable<?> multilineTextLines(MultilineTextField textField) {
        return textField == null ? null : textField.iterateLines();
    }

    private static int multilineTextCursor(MultilineTextField textField) {
        return textField == null ? 0 : textField.cursor();
    }

    private static boolean multilineTextHasSelection(MultilineTextField textField) {
        return textField != null && textField.hasSelection();
    }

    private static Object multilineTextSelection(MultilineTextField textField) {
        return textField == null ? null : textField.getSelected();
    }

    private static double multilineScrollAmount(MultiLineEditBox box) {
        return MultilineEditBoxAccess.scrollAmount(box);
    }

    private static int stringViewBegin(Object view) {
        return MultilineEditBoxAccess.beginIndex(view);
    }

    private static int stringViewEnd(Object view) {
        return MultilineEditBoxAccess.endIndex(view);
    }

    private boolean placeMultilineCursorAt(MultiLineEditBox box, double editorMouseX, double editorMouseY) {
        MultilineTextField textField = multilineTextField(box);
        Iterable<?> lines = multilineTextLines(textField);
        String value = multilineTextValue(textField);
        if (textField == null || lines == null) return false;

        int textX = widgetX(box, 0) + 4;
        int textY = widgetY(box, 0) + 4;
        int scroll = (int) Math.round(multilineScrollAmount(box));
        // Text is inset 4 px inside the box and each line is 9 px tall, with the scroll offset
        // added back. Example: box at y 100 gives textY 104; with scroll 18 and mouse at y 130,
        // (130 - 104 + 18) / 9 = 4.9, which floors to line 4. Clicks above the text clamp to line
        // 0.
        int targetLine = Math.max(0, (int) Math.floor((editorMouseY - textY + scroll) / 9.0D));
        int lineIndex = 0;
        int lastEnd = 0;
        for (Object line : lines) {
            // Line bounds are clamped into the current value, so an out-of-range line view can
            // never make substring throw later.
            int begin = clamp(stringViewBegin(line), 0, value.length());
            int end = clamp(stringViewEnd(line), begin, value.length());
            lastEnd = end;
            if (lineIndex == targetLine) {
                return setMultilineCursor(textField, cursorIndexForLine(value, begin, end, textX, editorMouseX), box);
            }
            lineIndex++;
        }

        // Reached only when the target line is past the last line, or when there are no lines at
        // all. Past the end puts the cursor at the end of the text; with no lines and target 0 it
        // goes to 0.
        int fallback = targetLine <= 0 ? 0 : Math.max(lastEnd, value.length());
        return setMultilineCursor(textField, fallback, box);
    }

    /**
     * Puts the cursor before character i when the mouse is left of that character's horizontal
     * midpoint. Example: textX 10 and 6 px glyphs give a midpoint of 13 for the first character,
     * so x 12 yields begin and x 14 yields begin + 1. Empty lines and clicks at or left of the
     * text edge return begin.
     */
    private int cursorIndexForLine(String value, int begin, int end, int textX, double editorMouseX) {
        if (editorMouseX <= textX || begin >= end) return begin;
        int previousWidth = 0;
        for (int i = begin; i < end; i++) {
            // Width is measured on the whole prefix rather than summed per character, so the
            // midpoints follow the font's own measurement of the run.
            int nextWidth = font.width(value.substring(begin, i + 1));
            double midpoint = textX + (previousWidth + nextWidth) / 2.0D;
            if (editorMouseX < midpoint) return i;
            previousWidth = nextWidth;
        }
        return end;
    }

    /**
     * The cursor is clamped to [0, length]. When textField is non-null, box must also be non-null
     * because it is focused unconditionally.
     */
    private static boolean setMultilineCursor(MultilineTextField textField, int cursor, MultiLineEditBox box) {
        if (textField == null) return false;
        int safeCursor = Math.max(0, Math.min(cursor, textField.value().length()));
        // Selecting is turned off before the seek so the jump moves the cursor instead of
        // extending a selection.
        textField.setSelecting(false);
        textField.seekCursor(Whence.ABSOLUTE, safeCursor);
        box.setFocused(true);
        return true;
    }

    private void invokeFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    private void setWidgetFocused(Object widget, boolean focused) {
        // Only GuiEventListener instances can take focus; anything else is ignored.
        if (widget instanceof GuiEventListener listener) {
            listener.setFocused(focused);
        }
    }

    private boolean isFocusedWidget(GuiEventListener listener) {
        return getFocused() == listener;
    }

    /**
     * The focused child gets the character first. Other children are then tried in children()
     * order, and the first that consumes it stops the search.
     */
    private boolean invokeCharTypedForChildren(char codePoint, int modifiers) {
        for (GuiEventListener listener : children()) {
            if (isFocusedWidget(listener) && invokeCharTyped(listener, codePoint, modifiers)) {
                return true;
            }
        }
        for (GuiEventListener listener : children()) {
            if (isFocusedWidget(listener)) continue;
            if (invokeCharTyped(listener, codePoint, modifiers)) {
                return true;
            }
        }
        return false;
    }

    private static boolean invokeMouseClicked(GuiEventListener listener, double mouseX, double mouseY, int button) {
        // These forwarders treat a null listener as not handling the event.
        return listener != null && listener.mouseClicked(mouseX, mouseY, button);
    }

    private static boolean invokeCharTyped(GuiEventListener listener, char codePoint, int modifiers) {
        return listener != null && listener.charTyped(codePoint, modifiers);
    }

    private static boolean invokeMouseScrolled(GuiEventListener listener, double mouseX, double mouseY, double scrollX, double scrollY) {
        return listener != null && listener.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private static boolean invokeMouseDragged(GuiEventListener listener, double mouseX, double mouseY, int button, double dragX, double dragY) {
        return listener != null && listener.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private static boolean invokeMouseReleased(GuiEventListener listener, double mouseX, double mouseY, int button) {
        return listener != null && listener.mouseReleased(mouseX, mouseY, button);
    }

    // Walks up the class hierarchy, trying the runtime name first and then the mapped name.
    private static Method findMethodInHierarchy(Class<?> type, String runtimeName, String mappedName, Class<?>... parameterTypes) throws NoSuchMethodException {
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                Method method = cursor.getDeclaredMethod(runtimeName, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                try {
                    Method method = cursor.getDeclaredMethod(mappedName, parameterTypes);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignoredAgain) {
                    cursor = cursor.getSuperclass();
                }
            }
        }
        throw new NoSuchMethodException(runtimeName + " / " + mappedName);
    }

    /**
     * Same search order as the method lookup, but the field is returned without changing its
     * accessibility.
     */
    private static Field findFieldInHierarchy(Class<?> type, String runtimeName, String mappedName) throws NoSuchFieldException {
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                return cursor.getDeclaredField(runtimeName);
            } catch (NoSuchFieldException ignored) {
                try {
                    return cursor.getDeclaredField(mappedName);
                } catch (NoSuchFieldException ignoredAgain) {
                    cursor = cursor.getSuperclass();
                }
            }
        }
        throw new NoSuchFieldException(runtimeName + " / " + mappedName);
    }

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

    private final class ApplyManager {
        void syncVisibleFields() {
            applyVisibleFieldsDirect();
        }

        void applySelectValue(String key, String value) {
            JsonObject object = selectObject(key);
            // Does nothing when no object is found for the key.
            if (object != null) object.addProperty(selectProperty(key), value);
        }
    }

    private static final class StreamButton {
        final Button button;
        final String text;
        final int chars;

        StreamButton(Button button, String text, int chars) {
            this.button = button;
            this.text = text;
            this.chars = chars;
        }
    }

    private static final class SilentButton extends InvisibleButton {
        private final int silentX;
        private final int silentY;
        private final int silentWidth;
        private final int silentHeight;

        SilentButton(int x, int y, int width, int height, Button.OnPress press) {
            super(x, y, width, height, press);
            this.silentX = x;
            this.silentY = y;
            this.silentWidth = width;
            this.silentHeight = height;
        }

        @Override
        public void playDownSound(SoundManager soundManager) {
            DrmUiSounds.playButtonClick(soundManager);
        }

        @Override
        public ScreenRectangle getRectangle() {
            return new ScreenRectangle(
                    DialogueEditorScreen.widgetX(this, silentX),
                    DialogueEditorScreen.widgetY(this, silentY),
                    DialogueEditorScreen.widgetWidth(this, silentWidth),
                    DialogueEditorScreen.widgetHeight(this, silentHeight));
        }
    }

    private static final class FieldStyle {
        final EditBox box;
        int x, y, width, height;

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
        int x, y, width, height;

        MultilineFieldStyle(MultiLineEditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    private static final class ButtonHighlight {
        int x, y, width, height;
        final int color;

        ButtonHighlight(int x, int y, int width, int height, int color) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.color = color;
        }
    }

    private static final class Layout {
        final int left, top, width, height, sidebarWidth, mainX, mainWidth;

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

    private static final class ImportEntry {
        final String name;
        final Path path;

        ImportEntry(String name, Path path) {
            this.name = name;
            this.path = path;
        }
    }

    private static final class ImportEntryCard {
        int x, y, width, height;
        final String name;
        final Path path;
        final boolean selected;

        ImportEntryCard(int x, int y, int width, int height, String name, Path path, boolean selected) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.name = name;
            this.path = path;
            this.selected = selected;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            // The delete hit area is a 16 px square 6 px in from the right edge and 5 px down.
            // Example: x 100, width 200 gives x 278 to 294 and y + 5 to y + 21. All bounds here
            // are inclusive, so contains covers width + 1 pixels.
            return mouseX >= x + width - 22 && mouseX <= x + width - 6 && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    private static final class SelectEntryCard {
        int x, y, width, height;
        final String value;
        final String display;
        final boolean selected;

        SelectEntryCard(int x, int y, int width, int height, String value, String display, boolean selected) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.value = value == null ? "" : value;
            // A blank display text falls back to the value, so a card always shows something
            // non-null.
            this.display = display == null || display.isBlank() ? this.value : display;
            this.selected = selected;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private static final class DialogueItemTarget {
        final String key;
        final String label;

        DialogueItemTarget(String key, String label) {
            this.key = key == null ? "" : key;
            // A blank label falls back to the key.
            this.label = label == null || label.isBlank() ? this.key : label;
        }
    }

    private static final class FtbQuestEntry {
        final String id;
        final String title;

        FtbQuestEntry(String id, String title) {
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
        }

        String display() {
            // Example: title "Start" and id "q1" give "Start [q1]"; a blank title shows just the
            // id.
            return title.isBlank() ? id : title + " [" + id + "]";
        }
    }

    private static final class NodeRow {
        int x, y, width, height;
        final int index;
        final String name;
        final boolean active;

        NodeRow(int x, int y, int width, int height, int index, String name, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.name = name == null ? "" : name;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private static final class ChoiceRow {
        int x, y, width, height;
        final int index;
        final boolean active;

        ChoiceRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            // Same delete hit area as the import cards: 16 px square, 6 px from the right, 5 px
            // down.
            return mouseX >= x + width - 22 && mouseX <= x + width - 6 && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    private static final class RouteRow {
        int x, y, width, height;
        final int index;
        final boolean active;

        RouteRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            // Never reports a hit, so route rows never offer deletion through this check.
            return false;
        }
    }

    private static final class ConditionRow {
        int x, y, width, height;
        final String owner;
        final int index;
        final boolean active;

        ConditionRow(int x, int y, int width, int height, String owner, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.owner = owner;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            // Same delete hit area as the other rows.
            return mouseX >= x + width - 22 && mouseX <= x + width - 6 && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    private static final class ActionRow {
        int x, y, width, height;
        final int index;
        final boolean active;

        ActionRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6 && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    private static final class BlueprintCard {
        int x, y;
        final int width, height;
        int worldX, worldY;
        final String name;
        final boolean active;
        final String title;
        final String meta;
        final String text;
        final String detail;

        BlueprintCard(int x, int y, int width, int height, int worldX, int worldY, String name, boolean active,
                      String title, String meta, String text, String detail) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.worldX = worldX;
            this.worldY = worldY;
            this.name = name;
            this.active = active;
            this.title = title;
            this.meta = meta;
            this.text = text;
            this.detail = detail;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        int centerX() {
            // Integer division rounds down. Example: x 10 and width 75 give 47.
            return x + width / 2;
        }

        int centerY() {
            return y + height / 2;
        }
    }

    private static final class BlueprintRect {
        int x, y, width, height;

        BlueprintRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private static final class Label {
        int x, y;
        String text;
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
}
