package net.lorvifen.gameeditor.client;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.remnant.RemnantMsgDefinition;
import net.lorvifen.gameeditor.remnant.RemnantMsgEditorController;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Whence;
import net.minecraft.client.gui.components.events.GuiEventListener;

public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    /**
     * Both fields are resolved once per class load. The helpers below treat a null field as
     * unavailable and return null, "" or 0 instead.
     */
    private static final Field MULTILINE_TEXT_FIELD = findFieldByType(MultiLineEditBox.class, MultilineTextField.class);
    private static final Field MULTILINE_SCROLL_AMOUNT = findFieldByType(MultiLineEditBox.class, double.class);
    private final List<StyledButton> styledButtons = new ArrayList<>();
    /**
     * LinkedHashMap keeps boxes in the order they were added.
     */
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    private JsonObject draftRoot = RemnantMsgDefinition.defaults("sample_message");

    private static boolean invokeMouseClicked(GuiEventListener listener, double mouseX, double mouseY, int button) {
        return listener != null && listener.mouseClicked(mouseX, mouseY, button);
    }

    private static boolean invokeMouseDragged(GuiEventListener listener, double mouseX, double mouseY, int button, double dragX, double dragY) {
        return listener != null && listener.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private static boolean invokeMouseReleased(GuiEventListener listener, double mouseX, double mouseY, int button) {
        return listener != null && listener.mouseReleased(mouseX, mouseY, button);
    }

    private static boolean invokeCharTyped(GuiEventListener listener, char codePoint, int modifiers) {
        return listener != null && listener.charTyped(codePoint, modifiers);
    }

    /**
     * Any lookup or invocation failure yields null, the same as a null target.
     */
    private static Object invokeNoArgOptional(Object target, String runtimeName, String mappedName) {
        if (target == null) {
            return null;
        }
        try {
            Method method = findMethodInHierarchy(target.getClass(), runtimeName, mappedName);
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static MultilineTextField multilineTextField(MultiLineEditBox box) {
        if (box == null || MULTILINE_TEXT_FIELD == null) {
            return null;
        }
        try {
            return (MultilineTextField) MULTILINE_TEXT_FIELD.get(box);
        } catch (IllegalAccessException | RuntimeException ignored) {
            return null;
        }
    }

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
        if (box == null || MULTILINE_SCROLL_AMOUNT == null) {
            return 0.0D;
        }
        try {
            return MULTILINE_SCROLL_AMOUNT.getDouble(box);
        } catch (IllegalAccessException | RuntimeException ignored) {
            return 0.0D;
        }
    }

    private static int stringViewBegin(Object view) {
        return stringViewIndex(view, "f_238590_", "beginIndex");
    }

    private static int stringViewEnd(Object view) {
        return stringViewIndex(view, "f_238654_", "endIndex");
    }

    // Reads a line view index through its accessor, falling back to the backing field.
    private static int stringViewIndex(Object view, String runtimeName, String mappedName) {
        Object value = invokeNoArgOptional(view, runtimeName, mappedName);
        if (value instanceof Number number) {
            return number.intValue();
        }
        // Reached when there is no accessor or it returned a non-number. If the field read also
        // fails, the result is 0.
        try {
            Field field = findFieldInHierarchy(view.getClass(), runtimeName, mappedName);
            return field.getInt(view);
        } catch (ReflectiveOperationException ignored) {
            return 0;
        }
    }

    private boolean placeMultilineCursorAt(MultiLineEditBox box, double mouseX, double mouseY) {
        MultilineTextField textField = multilineTextField(box);
        Iterable<?> lines = multilineTextLines(textField);
        String value = multilineTextValue(textField);
        if (textField == null || lines == null) {
            return false;
        }

        int textX = widgetX(box, 0) + 4;
        int textY = widgetY(box, 0) + 4;
        int scroll = (int) Math.round(multilineScrollAmount(box));
        // Each text line is treated as 9 pixels tall, measured from 4 pixels inside the box. For
        // example, with the box at y 20, textY is 24; a click at y 50 with scroll 18 gives (50 -
        // 24 + 18) / 9 = 4.9, so line 4. A click above the text with no scroll gives a negative
        // line, raised to 0.
        int targetLine = Math.max(0, (int) Math.floor((mouseY - textY + scroll) / 9.0D));

        int lineIndex = 0;
        int lastEnd = 0;
        for (Object line : lines) {
            // Clamping keeps begin in [0, length] and end in [begin, length], so the substring
            // calls in cursorIndexForLine cannot go out of range even if a view reports stale
            // indices.
            int begin = clamp(stringViewBegin(line), 0, value.length());
            int end = clamp(stringViewEnd(line), begin, value.length());
            lastEnd = end;
            if (lineIndex == targetLine) {
                return setMultilineCursor(textField, cursorIndexForLine(value, begin, end, textX, mouseX));
            }
            lineIndex++;
        }

        // This runs only when the loop found no line at targetLine. With no lines at all and a
        // target of 0, the cursor goes to 0. Otherwise it goes to the end of the text, because
        // lastEnd never exceeds value.length().
        int fallback = targetLine <= 0 ? 0 : Math.max(lastEnd, value.length());
        return setMultilineCursor(textField, fallback);
    }

    private int cursorIndexForLine(String value, int begin, int end, int textX, double mouseX) {
        if (mouseX <= textX || begin >= end) {
            return begin;
        }
        int previousWidth = 0;
        for (int i = begin; i < end; i++) {
            int nextWidth = font.width(value.substring(begin, i + 1));
            // The cursor lands before character i when the click is left of that character's
            // middle, and after it otherwise. For example, with textX 10 and widths 6 for one
            // character and 12 for two, the first middle is 10 + (0 + 6) / 2 = 13. The second is
            // 10 + (6 + 12) / 2 = 19, so mouseX 14 returns begin + 1.
            double midpoint = textX + (previousWidth + nextWidth) / 2.0D;
            if (mouseX < midpoint) {
                return i;
            }
            previousWidth = nextWidth;
        }
        return end;
    }

    private static boolean setMultilineCursor(MultilineTextField textField, int cursor) {
        if (textField == null) {
            return false;
        }
        // Selecting is switched off first so the seek moves the cursor instead of extending a
        // selection. A negative index is raised to 0.
        textField.setSelecting(false);
        textField.seekCursor(Whence.ABSOLUTE, Math.max(0, cursor));
        return true;
    }

    /**
     * Names are tried in order, and the first field that can be set wins. A field that exists but
     * cannot take an int raises a runtime exception, and the loop moves on to the next name.
     * Returns false when none worked or the target is null.
     */
    private static boolean setIntFieldAny(Object target, int value, String... names) {
        for (String name : names) {
            try {
                if (target == null) {
                    return false;
                }
                Field field = findFieldInHierarchy(target.getClass(), name, name);
                field.setInt(target, value);
                return true;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Try the next field name.
            }
        }
        return false;
    }

    /**
     * A field that is found but does not hold a Runnable also falls through to the next name.
     * Nothing tells the caller whether anything ran.
     */
    private static void invokeRunnableFieldAny(Object target, String... names) {
        for (String name : names) {
            try {
                if (target == null) {
                    return;
                }
                Field field = findFieldInHierarchy(target.getClass(), name, name);
                Object value = field.get(target);
                if (value instanceof Runnable runnable) {
                    runnable.run();
                    return;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Try the next field name.
            }
        }
    }

    /**
     * Returns null both when no name matches and when the matched method itself returns null, so
     * callers cannot tell these cases apart.
     */
    private static Object invokeNoArgAny(Object target, String... names) {
        for (String name : names) {
            try {
                if (target == null) {
                    return null;
                }
                Method method = findMethodInHierarchy(target.getClass(), name, name);
                return method.invoke(target);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Try the next method name.
            }
        }
        return null;
    }

    private static Object staticField(Class<?> type, String fieldName) throws ReflectiveOperationException {
        Field field = findFieldInHierarchy(type, fieldName, fieldName);
        return field.get(null);
    }

    private static Object fieldValue(Object target, String fieldName) throws ReflectiveOperationException {
        if (target == null) {
            return null;
        }
        Field field = findFieldInHierarchy(target.getClass(), fieldName, fieldName);
        return field.get(target);
    }

    /**
     * The method is tried first, then the field. A non-numeric result is parsed from its string
     * form, and a parse failure on the method path still falls back to the field. methodName is
     * used as both lookup names.
     */
    private static int intValue(Object target, String methodName, String fieldName, int fallback) {
        if (target == null) {
            return fallback;
        }
        try {
            Method method = findMethodInHierarchy(target.getClass(), methodName, methodName);
            Object value = method.invoke(target);
            if (value instanceof Number number) {
                return number.intValue();
            }
            return Integer.parseInt(String.valueOf(value));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            try {
                Object value = fieldValue(target, fieldName);
                if (value instanceof Number number) {
                    return number.intValue();
                }
                return Integer.parseInt(String.valueOf(value));
            } catch (ReflectiveOperationException | RuntimeException ignoredToo) {
                return fallback;
            }
        }
    }

    /**
     * Null results and any failure give "". Non-null values are converted by componentString and
     * trimmed.
     */
    private static String stringValue(Object target, String methodName, String fieldName) {
        if (target == null) {
            return "";
        }
        try {
            Method method = findMethodInHierarchy(target.getClass(), methodName, methodName);
            Object value = method.invoke(target);
            return value == null ? "" : componentString(value).trim();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            try {
                Object value = fieldValue(target, fieldName);
                return value == null ? "" : componentString(value).trim();
            } catch (ReflectiveOperationException | RuntimeException ignoredToo) {
                return "";
            }
        }
    }

    /**
     * Each class is checked for runtimeName, then for mappedName, before moving to its superclass.
     * getDeclaredMethod sees only members declared on that exact class, so inherited members need
     * this walk. The exception reports only runtimeName.
     */
    private static Method findMethodInHierarchy(Class<?> type, String runtimeName, String mappedName, Class<?>... parameterTypes) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(runtimeName, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException runtimeMissing) {
                try {
                    Method method = current.getDeclaredMethod(mappedName, parameterTypes);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException mappedMissing) {
                    current = current.getSuperclass();
                }
            }
        }
        throw new NoSuchMethodException(runtimeName);
    }

    /**
     * Same lookup order as findMethodInHierarchy: both names on each class, then the superclass.
     * The returned field is already made accessible.
     */
    private static Field findFieldInHierarchy(Class<?> type, String runtimeName, String mappedName) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(runtimeName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException runtimeMissing) {
                try {
                    Field field = current.getDeclaredField(mappedName);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException mappedMissing) {
                    current = current.getSuperclass();
                }
            }
        }
        throw new NoSuchFieldException(runtimeName);
    }

    /**
     * A missing box, or a box that returns null, yields the fallback. A null fallback becomes "".
     */
    private String rawFieldOr(String key, String fallback) {
        EditBox box = boxes.get(key);
        if (box == null) {
            return fallback == null ? "" : fallback;
        }
        Object value = box.getValue();
        return value == null ? (fallback == null ? "" : fallback) : value.toString();
    }

    private String string(String key, String fallback) {
        return string(draftRoot, key, fallback);
    }

    /**
     * Gson throws when getAsString is called on an object or array. That, a missing key or a JSON
     * null all give the fallback.
     */
    private static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * A missing or null key and any conversion error give the fallback.
     */
    private boolean bool(String key, boolean fallback) {
        try {
            JsonElement element = draftRoot == null ? null : draftRoot.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private void putString(String key, String value) {
        // A null value is stored as "", so a later read of this key returns "" rather than the
        // fallback.
        draftRoot.addProperty(key, value == null ? "" : value);
    }

    private void putBool(String key, boolean value) {
        draftRoot.addProperty(key, value);
    }

    private static void put(JsonObject object, String key, String value) {
        object.addProperty(key, value == null ? "" : value);
    }

    /**
     * Moves to the next entry, wrapping around at the end, and matches without regard to case. A
     * blank current value is treated as fallback. A value not in the list restarts at values[0].
     * For example, {a, b, c} with "C" gives "a".
     */
    private static String nextValue(String[] values, String current, String fallback) {
        if (values.length == 0) {
            return fallback;
        }
        String clean = current == null || current.isBlank() ? fallback : current;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(clean)) {
                return values[(i + 1) % values.length];
            }
        }
        return values[0];
    }

    private static String ensureJson(String value) {
        return RemnantMsgEditorController.ensureJson(value);
    }

    private static String stripJson(String value) {
        return RemnantMsgEditorController.stripJson(value);
    }

    /**
     * Returns the first non-blank value, trimmed, or "" when every value is null or blank.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    private static String translated(String key, String fallback) {
        return LorvifenGameEditorText.translateOrFallback(key, fallback);
    }

    private static String onOff(boolean value) {
        return value
            ? LorvifenGameEditorText.translate("lorvifen.editor.labels.on_387d7a")
            : LorvifenGameEditorText.translate("lorvifen.editor.labels.off_ad5048");
    }

    /**
     * Both edges count as inside, so a rectangle at x 0 with width 10 accepts x from 0 to 10.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static void setMultilineMaxLength(MultiLineEditBox box, int maxLength) {
        box.setCharacterLimit(maxLength);
    }

    private static void setMultilineValue(MultiLineEditBox box, String value) {
        box.setValue(value == null ? "" : value);
    }

    private static void setMultilineValueListener(MultiLineEditBox box, Consumer<String> listener) {
        box.setValueListener(listener);
    }

    private static String getMultilineValue(MultiLineEditBox box) {
        return box == null ? "" : box.getValue();
    }

    private static int widgetX(Object widget, int fallback) {
        return intField(widget, "f_93620_", "x", fallback);
    }

    private static int widgetY(Object widget, int fallback) {
        return intField(widget, "f_93621_", "y", fallback);
    }

    private static int widgetWidth(Object widget, int fallback) {
        return intField(widget, "f_93618_", "width", fallback);
    }

    private static int widgetHeight(Object widget, int fallback) {
        return intField(widget, "f_93619_", "height", fallback);
    }

    private static int intField(Object target, String runtimeName, String mappedName, int fallback) {
        if (target == null) {
            return fallback;
        }
        try {
            Field field = findFieldInHierarchy(target.getClass(), runtimeName, mappedName);
            return field.getInt(target);
        } catch (ReflectiveOperationException ignored) {
            return fallback;
        }
    }

    private static String getBoxValue(EditBox box) {
        return box == null ? "" : box.getValue();
    }

    private static void setBoxValue(EditBox box, String value) {
        if (box != null) {
            box.setValue(value == null ? "" : value);
        }
    }

    private record RemnantLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX, int rightW) {
    }

    private record EditListLayout(int x, int y, int width, int height, int visibleRows) {
        boolean contains(double mouseX, double mouseY) {
            return RemnantMsgEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }

        /**
         * Ten pixels are kept back only when the rows overflow the visible count, and the width
         * never drops below 24. For example, width 100 with 12 rows and 8 visible gives 90, while
         * width 30 gives 24.
         */
        int contentWidth(int total) {
            return Math.max(24, width - (total > visibleRows ? 10 : 0));
        }
    }

    private static final class StyledButton {
        Button button;
        int x;
        int y;
        int width;
        int height;
        String label;
        Button.OnPress press;
        boolean switchStyle;
        boolean active;
        boolean disabled;

        private StyledButton(Button button, int x, int y, int width, int height, String label, Button.OnPress press, boolean switchStyle, boolean active, boolean disabled) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.press = press;
            this.switchStyle = switchStyle;
            this.active = active;
            this.disabled = disabled;
        }

        Button button() {
            return button;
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

        String label() {
            return label;
        }

        Button.OnPress press() {
            return press;
        }

        boolean switchStyle() {
            return switchStyle;
        }

        boolean active() {
            return active;
        }

        boolean disabled() {
            return disabled;
        }
    }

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

    private record BlueprintRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return RemnantMsgEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    private static final class HitRow {
        int x;
        int y;
        int width;
        int height;
        int index;
        int clipTop;
        int clipBottom;

        HitRow(int x, int y, int width, int height, int index) {
            this(x, y, width, height, index, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        private HitRow(int x, int y, int width, int height, int index, int clipTop, int clipBottom) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.clipTop = clipTop;
            this.clipBottom = clipBottom;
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

        int index() {
            return index;
        }

        int clipTop() {
            return clipTop;
        }

        int clipBottom() {
            return clipBottom;
        }

        /**
         * The clip top counts as inside and the clip bottom does not. The short constructor's
         * MIN_VALUE and MAX_VALUE bounds mean the row is never clipped.
         */
        boolean contains(double mx, double my) {
            return my >= clipTop && my < clipBottom && inside(mx, my, x, y, width, height);
        }
    }

    private static final class SelectRow {
        int x;
        int y;
        int width;
        int height;
        String value;
        int clipTop;
        int clipBottom;

        SelectRow(int x, int y, int width, int height, String value) {
            this(x, y, width, height, value, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        private SelectRow(int x, int y, int width, int height, String value, int clipTop, int clipBottom) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.value = value;
            this.clipTop = clipTop;
            this.clipBottom = clipBottom;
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

        String value() {
            return value;
        }

        int clipTop() {
            return clipTop;
        }

        int clipBottom() {
            return clipBottom;
        }

        /**
         * Uses the same clip rule as HitRow: the top counts as inside and the bottom does not.
         */
        boolean contains(double mx, double my) {
            return my >= clipTop && my < clipBottom && inside(mx, my, x, y, width, height);
        }
    }

    private record EditorTextStyleSpan(int start, int end, int color, boolean bold, boolean italic, boolean underline, boolean strikethrough) {
    }

    private record FactionSelectEntry(int id, String name) {
    }

    private static final class FtbQuestEntry {
        final String id;
        final String title;

        /**
         * Null id or title is stored as "", so readers never see null.
         */
        FtbQuestEntry(String id, String title) {
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
        }
    }

    private Button addChoice(int x, int y, int width, String label, Button.OnPress press) {
        Button button = addButton(x, y, width, label, press);
        // Tags the last entry of styledButtons, so this is correct only while the button just made
        // by addButton is that entry.
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
            new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
        return button;
    }

    private Button addPage(int x, int y, int width, String label, boolean selected, Button.OnPress press) {
        Button button = addButton(x, y, width, label, press);
        // Uses the same last-entry rule as addChoice. selected marks the current page.
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
            new EditorFormStyle.State(EditorFormStyle.Role.PAGE, selected));
        return button;
    }

    private String triggerLabel() {
        // A missing messageTrigger key reads as every_view. If no translation exists, the raw
        // trigger id is shown.
        return triggerLabel(string("messageTrigger", "every_view"));
    }

    private String triggerLabel(String trigger) {
        return LorvifenGameEditorText.translate("lorvifen.editor.labels.trigger_231bd4")
            + LorvifenGameEditorText.translateOrFallback("lorvifen.remnant.trigger." + trigger, trigger);
    }
}
