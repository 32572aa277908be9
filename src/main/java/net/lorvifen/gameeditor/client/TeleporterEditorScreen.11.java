package net.lorvifen.gameeditor.client;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.teleporter.TeleporterDocument;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Whence;
import net.minecraft.client.gui.components.events.GuiEventListener;

final class TeleporterEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver
{
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();

    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final List<TextLabel> labels = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final EditorOwnerFormFlow pickerForms = new EditorOwnerFormFlow();
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    /**
     * Keyed by identity, so each StyledButton instance maps to its own widget.
     */
    private final Map<StyledButton, Button> nativeFormButtons = new IdentityHashMap<>();
    private final List<ConditionHitRow> conditionRows = new ArrayList<>();

    private TeleporterDocument draft = TeleporterDocument.defaults();
    private String categorySearch = "";
    private String selectedDestination = "";
    private String destinationSearch = "";
    private DestinationDetailTab destinationDetailTab = DestinationDetailTab.INFO;
    /**
     * While false, edits do not mark the draft dirty.
     */
    private boolean loaded = true;
    private boolean dirty = false;
    private FlyoutMode flyoutMode = FlyoutMode.NONE;
    private Section activeSection = Section.CATEGORIES;
    private PickerMode pickerMode = PickerMode.NONE;
    private int pickerAnchorX;
    private int pickerAnchorY;
    private ListViewport fileViewport;
    private ListViewport pickerViewport;

    private ScrollTarget scrollbarDragging = ScrollTarget.NONE;
    private int scrollbarGrabOffsetY;
    private boolean draggingDescriptionSelection;

    private ModalRect textStyleRect;

    private enum FlyoutMode { NONE, LOAD, IMPORT }
    private enum Section { CATEGORIES, INTERACTION, DESTINATIONS, PRESENTATION }
    private enum PickerMode { NONE, GUI, GLOBAL_LOCK, DESTINATION_LOCK, DESTINATION_CATEGORY, COMMAND_TIMING, SOUND, IMPORT_COORDINATE }
    private enum ConditionScope { INTERACTION, DESTINATION }
    private enum DestinationDetailTab { INFO, CONDITIONS, COMMANDS }

    /**
     * Geometry as laid out, with the width already floored at 24.
     */
    private static final class FieldStyle
    {
        EditBox box;
        int x;
        int y;
        int width;
        int height;

        private FieldStyle(
                EditBox box,
                int x,
                int y,
                int width,
                int height
        )
        {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        EditBox box()
        {
            return box;
        }

        int x()
        {
            return x;
        }

        int y()
        {
            return y;
        }

        int width()
        {
            return width;
        }

        int height()
        {
            return height;
        }

    }

    private static final class MultilineFieldStyle
    {
        MultiLineEditBox box;
        int x;
        int y;
        int width;
        int height;

        private MultilineFieldStyle(
                MultiLineEditBox box,
                int x,
                int y,
                int width,
                int height
        )
        {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        MultiLineEditBox box()
        {
            return box;
        }

        int x()
        {
            return x;
        }

        int y()
        {
            return y;
        }

        int width()
        {
            return width;
        }

        int height()
        {
            return height;
        }

    }

    private static final class TextLabel
    {
        int x;
        int y;
        String text;
        int color;
        int width;

        private TextLabel(int x, int y, String text, int color)
        {
            // Without a width the label is given an unbounded width.
            this(x, y, text, color, Integer.MAX_VALUE);
        }

        private TextLabel(int x, int y, String text, int color, int width)
        {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
            this.width = width;
        }

        int x() { return x; }
        int y() { return y; }
        String text() { return text; }
        int color() { return color; }
        int width() { return width; }

    }

    private static final class StyledButton
    {
        int x;
        int y;
        int width;
        int height;
        String label;
        boolean active;

        private StyledButton(int x, int y, int width, int height, String label)
        {
            this(x, y, width, height, label, false);
        }

        private StyledButton(int x, int y, int width, int height, String label, boolean active)
        {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.active = active;
        }

        int x() { return x; }
        int y() { return y; }
        int width() { return width; }
        int height() { return height; }
        String label() { return label; }
        boolean active() { return active; }

    }

    /**
     * Column geometry shared by one layout pass; top and bottom bound every column.
     */
    private record EditorLayout(int top, int bottom, int leftX, int leftW, int middleX, int middleW, int rightX, int rightW) {}

    private void addConditionFormViewport(
            String key,
            ListViewport viewport,
            ConditionScope scope,
            Consumer<ListViewport> save
    )
    {
        // A null viewport registers nothing, so its rows never follow a relayout.
        if (viewport == null) return;
        // One-element array so the callback can update the last seen y; each dy is measured from
        // the previous move, not from the first position.
        int[] oldY = { viewport.y() };
        // When the form flow moves this viewport, the condition rows of the same scope shift by
        // the same dy, clip bounds included. Only y changes in the saved viewport; x, size, total
        // and row height stay as they were.
        fullForms.add(key, viewport.x(), viewport.y(), viewport.width(), viewport.height(), viewport.height(), "", false, r -> {
            int dy = r.y() - oldY[0];
            oldY[0] = r.y();
            for (int i = 0; i < conditionRows.size(); i++) {
                ConditionHitRow row = conditionRows.get(i);
                if (row.scope() == scope) conditionRows.set(i, new ConditionHitRow(row.x(), row.y() + dy, row.width(), row.height(), row.scope(), row.index(), row.active(), row.clipTop + dy, row.clipBottom + dy));
            }
            save.accept(new ListViewport(viewport.x(), r.y(), viewport.width(), viewport.height(), viewport.total(), viewport.visible(), viewport.rowHeight()));
        });
    }

    private Button addSelectionCheck(int x, int y, boolean checked, Button.OnPress press)
    {
        Button button = addButton(x, y, 24, "", press);
        button.setMessage(LorvifenGameEditorText.translatable("lorvifen_rpg_maker.editor.dialogue.select_all"));
        // Styles the StyledButton that addButton just appended; this relies on addButton adding
        // exactly one entry to styledButtons.
        formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHECKBOX, checked));
        return button;
    }

    private Button addButton(int x, int y, int width, String label, Button.OnPress press)
    {
        // The label can widen the requested width; the result is still floored at 24.
        width = EditorControlStyle.actionWidth(label, width);
        int safeWidth = Math.max(24, width);
        // Buttons at y >= 50 that are not find buttons get a wrapped caption height; toolbar rows
        // above 50 and find buttons stay at a fixed 20.
        int captionH = y >= 50 && !EditorControlStyle.isFind(label) ? EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.ACTION) : 20;
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, captionH, press));
        if (EditorControlStyle.isFind(label)) button.setMessage(LorvifenGameEditorText.literal(EditorControlStyle.description(label)));
        styledButtons.add(new StyledButton(x, y, safeWidth, captionH, label));
        nativeFormButtons.put(styledButtons.get(styledButtons.size() - 1), button);
        EditorSoundPreviewUi.narrate(button, label);
        return button;
    }

    private Button addNavButton(int x, int y, int width, Section section, String label)
    {
        int safeWidth = Math.max(24, width);
        int captionH = y >= 50 && !EditorControlStyle.isFind(label) ? EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.ACTION) : 20;
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, captionH, ignored -> {
            // Rebuilds only on a real section change. Fields are synced first because init()
            // recreates every widget and would drop unsynced edits.
            if (activeSection != section) {
                syncFields();
                activeSection = section;
                init();
            }
        }));
        styledButtons.add(new StyledButton(x, y, safeWidth, captionH, label, activeSection == section));
        nativeFormButtons.put(styledButtons.get(styledButtons.size() - 1), button);
        formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.PAGE, activeSection == section));
        return button;
    }

    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength)
    {
        return addBox(key, x, y, width, value, maxLength, next -> {
            // Search boxes never mark the draft dirty, and nothing does while loaded is false.
            if (loaded && !key.endsWith(".search")) dirty = true;
        });
    }

    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength, Consumer<String> responder)
    {
        // Fields are at least 24px wide and 20px high, and allow at least one character.
        EditBox box = new EditorTextField(font, x, y, Math.max(24, width), 20, LorvifenGameEditorText.literal(key));
        setBoxBordered(box, false);
        setBoxMaxLength(box, Math.max(1, maxLength));
        setBoxValue(box, value);
        setBoxResponder(box, responder);
        fields.put(key, box);
        fieldStyles.add(new FieldStyle(box, x, y, Math.max(24, width), 20));
        return addRenderableWidget(box);
    }

    private MultiLineEditBox addMultilineBox(String key, int x, int y, int width, int height, String value, int maxLength)
    {
        // Multiline boxes are at least 48x36.
        MultiLineEditBox box = new EditorMultilineField(
                font,
                x,
                y,
                Math.max(48, width),
                Math.max(36, height),
                LorvifenGameEditorText.literal(key),
                LorvifenGameEditorText.literal("")
        );
        setMultilineMaxLength(box, Math.max(1, maxLength));
        setMultilineValue(box, value);
        setMultilineResponder(box, next -> {
            if (loaded) dirty = true;
            // Style ranges are adjusted from the stored description before it is overwritten;
            // reversing these steps would compare the new text with itself. A null edit counts as
            // empty text.
            if ("destination.description".equals(key)) {
                JsonObject destination = selectedDestination();
                if (destination != null) {
                    String before = TeleporterDocument.string(destination, "description", "");
                    String after = next == null ? "" : next;
                    destination.add("descriptionStyles", RichTextStyleSupport.adjustForEdit(
                            TeleporterDocument.array(destination, "descriptionStyles"),
                            before,
                            after
                    ));
                    destination.addProperty("description", after);
                    destination.addProperty("descriptionTranslationKey", LorvifenGameEditorText.looksLikeTranslationKey(after));
                }
            }
        });
        multilineFields.put(key, box);
        multilineFieldStyles.add(new MultilineFieldStyle(box, x, y, Math.max(48, width), Math.max(36, height)));
        return addRenderableWidget(box);
    }

    private String multilineValue(String key)
    {
        MultiLineEditBox box = multilineFields.get(key);
        return box == null ? "" : box.getValue();
    }

    private static void setMultilineMaxLength(MultiLineEditBox box, int length)
    {
        box.setCharacterLimit(length);
    }

    private static void setMultilineValue(MultiLineEditBox box, String value)
    {
        box.setValue(value == null ? "" : value);
    }

    private static void setMultilineResponder(MultiLineEditBox box, Consumer<String> responder)
    {
        box.setValueListener(responder);
    }

    private int addWrappedLabels(int x, int y, int width, String value, int color)
    {
        String full = value == null ? "" : value;
        labels.add(new TextLabel(x, y, full, color, Math.max(12, width)));
        // Number of 12px lines the wrapped text occupies, rounded up.
        return Math.max(1, (EditorLabelUi.height(font, LorvifenGameEditorText.literal(full), Math.max(12, width)) + 11) / 12);
    }

    private void clearTeleporterWidgets()
    {
        // Iterates over a copy because removeWidget changes the children list.
        for (GuiEventListener child : List.copyOf(super.children())) removeWidget(child);
    }

    private boolean dispatchChildren(double x, double y, int button)
    {
        // Copied because a click handler may rebuild the children, for example through init(). The
        // first listener that passes both form-flow gates and takes the click wins focus.
        for (GuiEventListener listener : List.copyOf(children())) {
            if (fullForms.allows(listener, x, y) && pickerForms.allows(listener, x, y) && invokeMouseClicked(listener, x, y, button)) {
                invokeFocus(listener);
                return true;
            }
        }
        return false;
    }

    private boolean beginDescriptionSelectionDrag(double mouseX, double mouseY)
    {
        // Only the destination info tab allows this, and only while the text style modal is
        // closed.
        if (activeSection != Section.DESTINATIONS || destinationDetailTab != DestinationDetailTab.INFO || textStyleRect != null) return false;
        MultiLineEditBox box = multilineFields.get("destination.description");
        if (box == null || !inside(mouseX, mouseY, widgetX(box, 0), widgetY(box, 0), widgetWidth(box, 120), widgetHeight(box, 48))) return false;

        // The box's own click result is kept, but the cursor is then placed by this screen's own
        // hit test. The press counts as handled if the box ended up focused.
        boolean handled = invokeMouseClicked(box, mouseX, mouseY, 0);
        placeMultilineCursorAt(box, mouseX, mouseY);
        invokeFocus(box);
        setWidgetFocused(box, true);
        draggingDescriptionSelection = true;
        return handled || isFocusedWidget(box);
    }

    private boolean placeMultilineCursorAt(MultiLineEditBox box, double mouseX, double mouseY)
    {
        MultilineTextField textField = multilineTextField(box);
        Iterable<?> lines = multilineTextLines(textField);
        String value = multilineTextValue(textField);
        if (textField == null || lines == null) return false;

        // Text starts 5px right of and 6px below the box origin, with 9px lines. Example: mouseY
        // 20px below textY with scroll 0 gives floor(20/9) = line 2.
        int textX = widgetX(box, 0) + 5;
        int textY = widgetY(box, 0) + 6;
        int scroll = (int) Math.round(multilineScrollAmount(box));
        int targetLine = Math.max(0, (int) Math.floor((mouseY - textY + scroll) / 9.0));

        int lineIndex = 0;
        int lastEnd = 0;
        for (Object line : lines) {
            // Line bounds are clamped into the value so substring calls cannot go out of range.
            int begin = clamp(stringViewBegin(line), 0, value.length());
            int end = clamp(stringViewEnd(line), begin, value.length());
            lastEnd = end;
            if (lineIndex == targetLine) return setMultilineCursor(textField, cursorIndexForLine(value, begin, end, textX, mouseX), box);
            lineIndex++;
        }
        // A point above the first line puts the cursor at 0; one below the last line puts it at
        // the end of the text.
        return setMultilineCursor(textField, targetLine <= 0 ? 0 : Math.max(lastEnd, value.length()), box);
    }

    private int cursorIndexForLine(String value, int begin, int end, int textX, double mouseX)
    {
        // Snaps to the nearest character boundary. If the pointer lies left of the midpoint
        // between the width before a character and the width through it, the cursor goes before
        // that character.
        if (mouseX <= textX || begin >= end) return begin;
        int previousWidth = 0;
        for (int index = begin; index < end; index++) {
            int nextWidth = font.width(value.substring(begin, index + 1));
            if (mouseX < textX + (previousWidth + nextWidth) / 2.0) return index;
            previousWidth = nextWidth;
        }
        return end;
    }

    private static boolean setMultilineCursor(MultilineTextField textField, int cursor, MultiLineEditBox box)
    {
        if (textField == null) return false;
        int safeCursor = clamp(cursor, 0, textField.value().length());
        // Selecting is cleared so the seek moves the cursor instead of extending a selection.
        textField.setSelecting(false);
        textField.seekCursor(Whence.ABSOLUTE, safeCursor);
        box.setFocused(true);
        return true;
    }

    private void setWidgetFocused(Object widget, boolean focused)
    {
        if (widget instanceof GuiEventListener listener) listener.setFocused(focused);
    }

    private EditorLayout editorLayout()
    {
        // Left column is fixed at 184px from x=12. The middle column takes 2/5 of the main width,
        // clamped to 236..280, and the right column gets the rest, at least 280. Example:
        // editorWidth 1000 gives middleX 204, mainW 784, middleW 280, rightX 492, rightW 496. The
        // minimums can push columns past a narrow screen.
        int margin = 12;
        int gap = 8;
        int top = 110;
        int bottom = editorHeight() - 12;
        int leftW = 184;
        int leftX = margin;
        int middleX = leftX + leftW + gap;
        int mainW = Math.max(560, editorWidth() - middleX - margin);
        int middleW = Math.min(280, Math.max(236, mainW * 2 / 5));
        int rightX = middleX + middleW + gap;
        int rightW = Math.max(280, editorWidth() - margin - rightX);
        return new EditorLayout(top, bottom, leftX, leftW, middleX, middleW, rightX, rightW);
    }

    private ModalRect closeConfirmRect()
    {
        int width = 440;
        int height = 140;
        return new ModalRect((editorWidth() - width) / 2, (editorHeight() - height) / 2, width, height);
    }

    private ModalRect pickerRect()
    {
        boolean sound = pickerMode == PickerMode.SOUND;
        boolean wide = sound || pickerMode == PickerMode.GUI || pickerMode == PickerMode.IMPORT_COORDINATE;
        // Sound pickers are widest, then GUI and coordinate pickers; every other mode is 380 wide.
        // All sizes are capped to leave 8px per side.
        int width = sound ? Math.min(580, Math.max(460, editorWidth() / 2)) : wide ? Math.min(540, Math.max(360, editorWidth() / 2)) : 380;
        width = Math.min(width, editorWidth() - 16);
        int height = sound ? 328 : wide ? 300 : 248;
        height = Math.min(height, editorHeight() - 16);
        // An anchor of 0 or less means centre on screen. An anchored picker opens 24px below the
        // anchor.
        int preferredX = pickerAnchorX > 0 ? pickerAnchorX : (editorWidth() - width) / 2;
        int preferredY = pickerAnchorY > 0 ? pickerAnchorY + 24 : (editorHeight() - height) / 2;
        // Kept 8px from the sides and never above y=50. The Math.max floors keep the clamp range
        // valid when the picker is nearly as large as the screen.
        int x = clamp(preferredX, 8, Math.max(8, editorWidth() - width - 8));
        int y = clamp(preferredY, 50, Math.max(50, editorHeight() - height - 8));
        return new ModalRect(x, y, width, height);
    }

    private List<JsonObject> filteredDestinations()
    {
        // Trimmed, locale-neutral lowercase match on name or description; a blank search keeps
        // every destination. Entries that are not objects are skipped.
        String needle = destinationSearch == null ? "" : destinationSearch.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : draft.destinations()) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject destination = element.getAsJsonObject();
            String name = TeleporterDocument.string(destination, "name", "").toLowerCase(Locale.ROOT);
            String description = TeleporterDocument.string(destination, "description", "").toLowerCase(Locale.ROOT);
            if (needle.isBlank() || name.contains(needle) || description.contains(needle)) result.add(destination);
        }
        return result;
    }

    private List<JsonObject> filteredCategories()
    {
        String needle = categorySearch == null ? "" : categorySearch.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : draft.categories()) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject category = element.getAsJsonObject();
            String id = TeleporterDocument.string(category, "id", "").toLowerCase(Locale.ROOT);
            // A category without a name is matched by its id a second time.
            String name = TeleporterDocument.string(category, "name", id).toLowerCase(Locale.ROOT);
            if (needle.isBlank() || id.contains(needle) || name.contains(needle)) result.add(category);
        }
        return result;
    }

    private record ModalRect(int x, int y, int width, int height)
    {
        boolean contains(double mouseX, double mouseY)
        {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    private boolean beginScrollbarDrag(double mouseX, double mouseY)
    {
        // Only one group can be dragged: an open flyout takes precedence, then an open picker,
        // then the main lists in this order.
        List<ScrollTarget> targets = flyoutMode != FlyoutMode.NONE ? List.of(ScrollTarget.FILE) : pickerMode != PickerMode.NONE ? List.of(ScrollTarget.PICKER) : List.of(ScrollTarget.CATEGORY, ScrollTarget.DESTINATION, ScrollTarget.INTERACTION_CONDITIONS, ScrollTarget.DESTINATION_CONDITIONS, ScrollTarget.COMMANDS);
        for (ScrollTarget target : targets) {
            ListViewport viewport = viewportForScroll(target);
            if (viewport == null) continue;
            ListScrollbar bar = viewport.scrollbar(scrollForTarget(target));
            if (!bar.contains(mouseX, mouseY)) continue;
            scrollbarDragging = target;
            // Grabbing the thumb keeps its offset so it does not jump. Clicking the track centres
            // the thumb on the pointer and scrolls there at once.
            scrollbarGrabOffsetY = bar.thumbContains(mouseY) ? bar.grabOffset(mouseY) : bar.thumbHeight() / 2;
            updateScrollbarFromMouse(mouseY);
            return true;
        }
        return false;
    }

    private void updateScrollbarFromMouse(double mouseY)
    {
        ListViewport viewport = viewportForScroll(scrollbarDragging);
        if (viewport == null) return;
        int next = viewport.scrollFromMouse(mouseY, scrollbarGrabOffsetY);
        setScrollForTarget(scrollbarDragging, next);
        // Rows are repopulated on every drag step so the list follows the thumb.
        populateCompleteRows();
    }

    private ListViewport viewportForScroll(ScrollTarget target)
    {
        return switch (target) {
            // NONE has no viewport, which makes updateScrollbarFromMouse a no-op when no drag is
            // active.
            case NONE -> null;
            case CATEGORY -> categoryViewport;
            case DESTINATION -> destinationViewport;
            case INTERACTION_CONDITIONS -> interactionConditionViewport;
            case DESTINATION_CONDITIONS -> destinationConditionViewport;
            case COMMANDS -> commandViewport;
            case FILE -> fileViewport;
            case PICKER -> pickerViewport;
        };
    }
}
