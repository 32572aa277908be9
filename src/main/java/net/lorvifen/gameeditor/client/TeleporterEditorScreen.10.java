package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueConditionGroupEditorModel;
import net.lorvifen.gameeditor.dialogue.DialogueConditionPanel;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.teleporter.TeleporterCommandTiming;
import net.lorvifen.gameeditor.teleporter.TeleporterDocument;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;

final class TeleporterEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private final int entityId;
    private final DialogueDocument editorDocument;
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final List<TextLabel> labels = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final Map<String, LabelFlowLayout.Rows> fullRowMetrics = new HashMap<>();
    private final Map<String, Integer> fullRowOffsets = new HashMap<>();
    private final EditorOwnerFormFlow pickerForms = new EditorOwnerFormFlow();
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    /**
     * Buttons are mutated in place during reflow, so they are looked up by identity.
     */
    private final Map<StyledButton, Button> nativeFormButtons = new IdentityHashMap<>();
    private final List<HitRow> categoryRows = new ArrayList<>();
    private final List<HitRow> destinationRows = new ArrayList<>();
    private final List<HitRow> commandRows = new ArrayList<>();
    private final List<HitRow> fileRows = new ArrayList<>();
    private final List<HitRow> pickerRows = new ArrayList<>();
    private final List<ConditionHitRow> conditionRows = new ArrayList<>();
    private String selectedDestination = "";
    private int categoryScroll;
    private int destinationScroll;
    private DestinationDetailTab destinationDetailTab = DestinationDetailTab.INFO;
    private int commandScroll;
    private boolean dirty;
    private boolean closeConfirmOpen;
    private FlyoutMode flyoutMode = FlyoutMode.NONE;
    private int fileScroll;
    private boolean saveAsOpen;
    private Section activeSection = Section.CATEGORIES;
    private PickerMode pickerMode = PickerMode.NONE;
    private int pickerScroll;
    private ListViewport fileViewport;
    private ListViewport pickerViewport;
    private ListViewport categoryViewport;
    private ListViewport destinationViewport;
    private ListViewport interactionConditionViewport;
    private ListViewport destinationConditionViewport;
    private ListViewport commandViewport;
    private ModalRect textStyleRect;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();

    private enum FlyoutMode {
        NONE,
        LOAD,
        IMPORT
    }

    private enum PickerMode {
        NONE,
        GUI,
        GLOBAL_LOCK,
        DESTINATION_LOCK,
        DESTINATION_CATEGORY,
        COMMAND_TIMING,
        SOUND,
        IMPORT_COORDINATE
    }

    private enum ConditionScope {
        INTERACTION,
        DESTINATION
    }

    private enum DragTarget {
        NONE,
        CATEGORY,
        DESTINATION,
        INTERACTION_CONDITION,
        DESTINATION_CONDITION
    }

    private static final class TextLabel {
        int x;
        int y;
        String text;
        int color;
        int width;

        private TextLabel(int x, int y, String text, int color, int width) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
            this.width = width;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        String text() {
            return text;
        }

        int color() {
            return color;
        }

        int width() {
            return width;
        }

        /**
         * An unlimited width leaves wrapping to whoever places the label.
         */
        private TextLabel(int x, int y, String text, int color) {
            this(x, y, text, color, Integer.MAX_VALUE);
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

    private static final class StyledButton {
        int x;
        int y;
        int width;
        int height;
        String label;
        boolean active;

        private StyledButton(int x, int y, int width, int height, String label, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.active = active;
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

        boolean active() {
            return active;
        }

        private StyledButton(int x, int y, int width, int height, String label) {
            this(x, y, width, height, label, false);
        }
    }

    private record PickerEntry(String value, String label) {
    }

    private record ModalRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    /**
     * Key handling runs in a fixed order. List clipboard shortcuts apply only when no flyout,
     * picker, save-as prompt, close prompt, text style menu or alignment menu is open, so they
     * never act on a list hidden behind an overlay. The save shortcut comes next and works even
     * with an overlay open.
     */
    private boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        if (flyoutMode == FlyoutMode.NONE && pickerMode == PickerMode.NONE && !saveAsOpen
                && !closeConfirmOpen && textStyleRect == null && !textAlignment.isOpen()
                && handleListClipboard(keyCode, modifiers)) {
            return true;
        }
        if (EditorShortcutController.save(this, keyCode, modifiers, this::save)) {
            return true;
        }
        // Key 256 closes only the topmost open layer per press: alignment menu, text style menu,
        // flyout, picker, save-as prompt, close prompt. Only when none is open does it request a
        // close, which may itself open the close prompt.
        if (keyCode == 256) {
            if (textAlignment.isOpen()) {
                textAlignment.close();
            } else if (textStyleRect != null) {
                closeTextStyleMenu();
            } else if (flyoutMode != FlyoutMode.NONE) {
                closeFlyout();
            } else if (pickerMode != PickerMode.NONE) {
                closePicker();
            } else if (saveAsOpen) {
                saveAsOpen = false;
                init();
            } else if (closeConfirmOpen) {
                closeConfirmOpen = false;
                init();
            } else {
                requestClose();
            }
            return true;
        }
        // Keys 257 and 335 apply a selection only while a picker is open. Otherwise they fall
        // through to tab traversal and the focused widget.
        if ((keyCode == 257 || keyCode == 335) && pickerMode != PickerMode.NONE) {
            applyPickerSelection();
            return true;
        }
        if (EditorFocusTraversal.handleTabWidgets(this, inputWidgets(), keyCode, modifiers)) {
            return true;
        }
        GuiEventListener focused = focusedWidget();
        return focused != null && invokeKeyPressed(focused, keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (EditorDropdownLayer.character(this)) {
            return true;
        }
        // While the close prompt or either text menu is open, characters are swallowed so they
        // never reach the focused field underneath. Pickers and flyouts do not block typing.
        if (closeConfirmOpen || textStyleRect != null || textAlignment.isOpen()) {
            return true;
        }
        GuiEventListener focused = focusedWidget();
        return focused != null && invokeCharTyped(focused, codePoint, modifiers);
    }

    @Override
    public void onClose() {
        requestClose();
    }

    /**
     * Fields are synced before dirty is read. With unsaved changes the screen rebuilds with the
     * close prompt instead of leaving.
     */
    private void requestClose() {
        syncFields();
        if (dirty) {
            closeConfirmOpen = true;
            init();
        } else {
            closeNow();
        }
    }

    private void closeNow() {
        EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, editorDocument));
    }

    /**
     * Builds variable-height rows for one list and records their metrics and clamped scroll under
     * the given key. A null viewport yields null and leaves the hit rows untouched. Each row is
     * the wrapped caption height plus 12, at least 24. For example, a 200-wide viewport with inset
     * 40 wraps at 148; an 18-high caption gives a 30-high row.
     */
    private ListViewport completeRows(String key, ListViewport v, List<HitRow> hits,
            List<String> captions, int scroll, int inset) {
        if (v == null) {
            return null;
        }
        List<Integer> heights = new ArrayList<>();
        for (String caption : captions) {
            heights.add(Math.max(24, EditorLabelUi.height(font, LorvifenGameEditorText.literal(caption),
                    Math.max(12, v.width() - inset - 12)) + 12));
        }
        LabelFlowLayout.Rows metrics = new LabelFlowLayout.Rows(heights, 4);
        fullRowMetrics.put(key, metrics);
        // The clamped offset is stored in fullRowOffsets, and callers must read it back into their
        // scroll field, or a shrunken list keeps scrolling past its end.
        int offset = metrics.clampScroll(scroll, v.height());
        fullRowOffsets.put(key, offset);
        hits.clear();
        for (int i = 0; i < captions.size(); i++) {
            int y = v.y() + metrics.top(i) - offset;
            int h = metrics.height(i);
            // Rows that only partly overlap the viewport are kept. They carry the viewport's top
            // and bottom as clip bounds, and their width leaves 10 pixels free on the right.
            if (y + h > v.y() && y < v.y() + v.height()) {
                hits.add(new HitRow(v.x(), y, v.width() - 10, h, i, v.y(), v.y() + v.height()));
            }
        }
        // Position and row height stay the same. Only the total becomes the measured content
        // height, with the viewport height as the visible extent.
        return new ListViewport(v.x(), v.y(), v.width(), v.height(), metrics.totalHeight(),
                v.height(), v.rowHeight());
    }

    /**
     * These keys must match the ones populateCompleteRows stores under. The destination condition
     * list uses "conditions", not "destination". NONE maps to "", which no list uses.
     */
    private String fullDragKey(DragTarget target) {
        return switch (target) {
            case NONE -> "";
            case CATEGORY -> "category";
            case DESTINATION -> "destination";
            case INTERACTION_CONDITION -> "interaction";
            case DESTINATION_CONDITION -> "conditions";
        };
    }

    /**
     * Boxes are never smaller than 12 wide by 10 high, even for zero or negative sizes.
     */
    private void boundedLabel(GuiGraphics g, Object key, String text, int x, int y, int w, int h,
            int color, boolean center) {
        GuiComponentLabelViewport.draw(g, font, key, text, x, y, Math.max(12, w), Math.max(10, h),
                color, 1f, center, null);
    }

    private void drawCompleteCaption(GuiGraphics g, String text, int x, int y, int width, int color) {
        EditorLabelUi.draw(g, font, LorvifenGameEditorText.literal(text), x, y,
                Math.max(12, width), color, false);
    }

    private int captionHeight(String text, int width) {
        return Math.max(9, EditorLabelUi.wrappedHeight(font, LorvifenGameEditorText.literal(text), width));
    }

    /**
     * Falls back from name to id to "", so an unnamed category still shows its id.
     */
    private String categoryCaption(JsonObject v) {
        return TeleporterDocument.string(v, "name", TeleporterDocument.string(v, "id", ""));
    }

    /**
     * Two lines: the destination name (or id), then its category's name.
     */
    private String destinationCaption(JsonObject v) {
        return TeleporterDocument.string(v, "name", TeleporterDocument.string(v, "id", ""))
                + "\n" + categoryName(TeleporterDocument.string(v, "categoryId", ""));
    }

    /**
     * A missing timing counts as after-teleport. Row numbers shown to the user start at 1.
     */
    private String commandCaption(JsonObject v, int index) {
        TeleporterCommandTiming timing = TeleporterCommandTiming.fromId(
                TeleporterDocument.string(v, "timing", TeleporterCommandTiming.AFTER_TELEPORT.id()));
        return tr("lorvifen.teleporter_editor.command.row", index + 1, tr(timing.translationKey()));
    }

    /**
     * Type defaults to "tag" and operator to "==". A blank key shows a placeholder line so every
     * row keeps two lines.
     */
    private String conditionCaption(JsonObject v, int i) {
        String key = conditionKey(v);
        return (i + 1) + "  "
                + DialogueConditionPanel.normalizeType(DialogueDocument.string(v, "type", "tag"))
                + "  " + DialogueDocument.string(v, "op", "==") + "\n"
                + (key.isBlank() ? tr("lorvifen.teleporter_editor.conditions.empty_key") : key);
    }

    private void populateCompleteRows() {
        categoryViewport = completeRows("category", categoryViewport, categoryRows,
                filteredCategories().stream().map(this::categoryCaption).toList(),
                categoryScroll, 40);
        categoryScroll = fullRowOffsets.getOrDefault("category", 0);
        destinationViewport = completeRows("destination", destinationViewport, destinationRows,
                filteredDestinations().stream().map(this::destinationCaption).toList(),
                destinationScroll, 40);
        destinationScroll = fullRowOffsets.getOrDefault("destination", 0);
        List<String> captions = new ArrayList<>();
        JsonObject selected = selectedDestination();
        JsonArray commands = selected == null ? new JsonArray() : TeleporterDocument.commands(selected);
        for (int i = 0; i < commands.size(); i++) {
            // Entries that are not objects get an empty object, so the row count and indices still
            // match the command array.
            captions.add(commandCaption(commands.get(i).isJsonObject()
                    ? commands.get(i).getAsJsonObject() : new JsonObject(), i));
        }
        commandViewport = completeRows("command", commandViewport, commandRows, captions,
                commandScroll, 40);
        commandScroll = fullRowOffsets.getOrDefault("command", 0);
        conditionRows.clear();
        for (ConditionScope scope : ConditionScope.values()) {
            ListViewport v = scope == ConditionScope.INTERACTION
                    ? interactionConditionViewport : destinationConditionViewport;
            if (v != null) {
                DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(conditionGroup(scope));
                model.select(conditionIndex(scope));
                captions = new ArrayList<>();
                for (int i = 0; i < model.size(); i++) {
                    captions.add(conditionCaption(model.conditionAt(i), i));
                }
                // Condition hit rows are built in a scratch list and then tagged with their scope
                // and selection, because both scopes share conditionRows.
                List<HitRow> rows = new ArrayList<>();
                v = completeRows(scope == ConditionScope.INTERACTION ? "interaction" : "conditions", v,
                        rows, captions, conditionScroll(scope), 40);
                setConditionScroll(scope, fullRowOffsets.getOrDefault(
                        scope == ConditionScope.INTERACTION ? "interaction" : "conditions", 0));
                setConditionViewport(scope, v);
                for (HitRow row : rows) {
                    conditionRows.add(new ConditionHitRow(row.x, row.y, row.width, row.height,
                            scope, row.index, row.index == model.selectedIndex(), row.clipTop,
                            row.clipBottom));
                }
            }
        }
        if (flyoutMode != FlyoutMode.NONE) {
            EditorFlyoutUi.LoadLayout l = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
            // The file list gets a new viewport from the flyout layout on every pass. Its inset of
            // 16 is smaller than the editor lists' 40.
            fileViewport = completeRows("file", new ListViewport(l.listX(), l.listY(), l.listWidth(),
                    l.listHeight(), 0, l.listHeight(), 26), fileRows, filteredFiles(),
                    fileScroll, 16);
            fileScroll = fullRowOffsets.getOrDefault("file", 0);
        }
        if (pickerMode != PickerMode.NONE) {
            ModalRect r = pickerRect();
            // The sound picker's list starts lower, 108 below the modal top instead of 66. It
            // fills down to 42 above the modal bottom, but is never shorter than 24.
            int y = r.y() + (pickerMode == PickerMode.SOUND ? 108 : 66);
            int h = Math.max(24, r.y() + r.height() - 42 - y);
            // An existing picker viewport is reused so the y set by reflowPickerLabels survives
            // later passes.
            pickerViewport = completeRows("picker", pickerViewport == null
                    ? new ListViewport(r.x() + 10, y, r.width() - 20, h, 0, h, 26)
                    : pickerViewport, pickerRows,
                    pickerEntries().stream().map(PickerEntry::label).toList(), pickerScroll, 16);
            pickerScroll = fullRowOffsets.getOrDefault("picker", 0);
        }
    }

    /**
     * Rows are built first so the picker list exists to be placed. Only items above the footer, 34
     * from the modal bottom, join the flow. Rows are rebuilt afterwards so hit rows follow the
     * list's new y.
     */
    private void reflowPickerLabels() {
        if (pickerMode == PickerMode.NONE) {
            return;
        }
        populateCompleteRows();
        ModalRect bounds = pickerRect();
        int footer = bounds.y() + bounds.height() - 34;
        pickerForms.begin("picker:" + pickerMode);
        pickerForms.region(bounds.x() + 8, bounds.y() + 6, bounds.width() - 16,
                Math.max(20, footer - bounds.y() - 10));
        for (int i = 0; i < fieldStyles.size(); i++) {
            FieldStyle f = fieldStyles.get(i);
            if (f.y < footer) {
                pickerForms.add(f.box, f.x, f.y, f.width, f.height, f.height, "", false,
                        r -> {
                            f.y = r.y();
                            EditorOwnerFormFlow.widget(f.box, r);
                        });
            }
        }
        for (int i = 0; i < styledButtons.size(); i++) {
            StyledButton b = styledButtons.get(i);
            Button nativeButton = nativeFormButtons.get(b);
            if (nativeButton != null && b.y < footer) {
                // Find buttons keep a fixed height of 20. Other buttons grow to fit their wrapped
                // label.
                int h = EditorControlStyle.isFind(b.label) ? 20
                        : EditorFormStyle.height(font, b.label, b.width, EditorFormStyle.Role.ACTION);
                pickerForms.add(nativeButton, b.x, b.y, b.width, b.height, h, b.label, false, r -> {
                    b.y = r.y(); b.height = r.height();
                    EditorOwnerFormFlow.widget(nativeButton, r);
                });
            }
        }
        for (int i = 0; i < labels.size(); i++) {
            TextLabel caption = labels.get(i);
            if (caption.y < footer) {
                // Labels are clamped to end 12 pixels inside the modal's right edge. This also
                // bounds labels created with an unlimited width.
                pickerForms.add(caption, caption.x, caption.y, Math.min(caption.width,
                        bounds.x() + bounds.width() - caption.x - 12), 10, 10, caption.text, true,
                        r -> { caption.y = r.y(); caption.width = r.width(); });
            }
        }
        ListViewport original = pickerViewport;
        if (original != null) {
            pickerForms.add("picker-list", original.x(), original.y(), original.width(),
                    original.height(), original.height(), "", false,
                    r -> pickerViewport = new ListViewport(original.x(), r.y(), original.width(),
                            original.height(), original.total(), original.visible(), original.rowHeight()));
        }
        pickerForms.finish(font);
        populateCompleteRows();
    }

    private void reflowFullForms() {
        EditorLayout l = editorLayout();
        // The flow key combines section and detail tab, so each pairing keeps its own flow.
        fullForms.begin(activeSection.name() + ":" + destinationDetailTab);
        fullForms.region(l.leftX() + 8, 58, l.leftW() - 16, l.bottom() - 66);
        // These two sections use one region spanning the middle and right columns. The others flow
        // each column separately.
        if (activeSection == Section.INTERACTION || activeSection == Section.PRESENTATION) {
            fullForms.region(l.middleX() + 8, l.top() + 8, l.rightX() + l.rightW() - l.middleX() - 16,
                    l.bottom() - l.top() - 16);
        } else {
            fullForms.region(l.middleX() + 8, l.top() + 8, l.middleW() - 16, l.bottom() - l.top() - 16);
            fullForms.region(l.rightX() + 8, l.top() + 8, l.rightW() - 16, l.bottom() - l.top() - 16);
        }
        for (FieldStyle f : fieldStyles) {
            fullForms.add(f.box, f.x, f.y, f.width, f.height, f.height, "", false,
                    r -> { f.y = r.y(); EditorOwnerFormFlow.widget(f.box, r); });
        }
        for (MultilineFieldStyle f : multilineFieldStyles) {
            fullForms.add(f.box, f.x, f.y, f.width, f.height, f.height, "", false, r -> {
                f.y = r.y(); EditorOwnerFormFlow.widget(f.box, r);
                // The alignment control follows the description box, sitting on top of the box at
                // its right edge.
                if (f.box == multilineFields.get("destination.description")) {
                    textAlignment.move("destination.description",
                            r.x() + r.width() - EditorTextAlignmentControl.buttonWidth(),
                            r.y() - EditorTextAlignmentControl.buttonHeight());
                }
            });
        }
        for (StyledButton b : styledButtons) {
            Button nativeButton = nativeFormButtons.get(b);
            if (nativeButton == null) {
                continue;
            }
            EditorFormStyle.State state = formStyles.get(b);
            // Buttons above y 50 and find buttons stay 20 high. Others take the wrapped height for
            // their role, or the action role when no style is recorded.
            int h = b.y >= 50 && !EditorControlStyle.isFind(b.label)
                    ? EditorFormStyle.height(font, b.label, b.width,
                    state == null ? EditorFormStyle.Role.ACTION : state.role()) : 20;
            fullForms.add(nativeButton, b.x, b.y, b.width, b.height, h, b.label, false, r -> {
                b.x = r.x();
                b.y = r.y();
                b.width = r.width();
                b.height = r.height();
                EditorOwnerFormFlow.widget(nativeButton, r);
            });
        }
        for (TextLabel caption : labels) {
            fullForms.add(caption, caption.x, caption.y, caption.width, 10, 10, caption.text, true,
                    r -> { caption.y = r.y(); caption.width = r.width(); });
        }
        addFormViewport("category", categoryViewport, categoryRows, v -> categoryViewport = v);
        addFormViewport("destination", destinationViewport, destinationRows,
                v -> destinationViewport = v);
        addFormViewport("command", commandViewport, commandRows, v -> commandViewport = v);
        addConditionFormViewport("interaction", interactionConditionViewport, ConditionScope.INTERACTION,
                v -> interactionConditionViewport = v);
        addConditionFormViewport("conditions", destinationConditionViewport, ConditionScope.DESTINATION,
                v -> destinationConditionViewport = v);
        fullForms.finish(font);
    }

    /**
     * Adds a list viewport to the full-form flow. Its hit rows are moved along with it instead of
     * being rebuilt.
     */
    private void addFormViewport(String key, ListViewport viewport, List<HitRow> rows,
            Consumer<ListViewport> save) {
        if (viewport == null) {
            return;
        }
        // The previous y is held in an array so the callback can update it between calls. Each
        // move then shifts rows and their clip bounds by only the new delta.
        int[] oldY = {viewport.y()};
        fullForms.add(key, viewport.x(), viewport.y(), viewport.width(), viewport.height(),
                viewport.height(), "", false, r -> {
                    int dy = r.y() - oldY[0];
                    oldY[0] = r.y();
                    for (int i = 0; i < rows.size(); i++) {
                        HitRow row = rows.get(i);
                        rows.set(i, new HitRow(row.x(), row.y() + dy, row.width(), row.height(),
                                row.index(), row.clipTop + dy, row.clipBottom + dy));
                    }
                    save.accept(new ListViewport(viewport.x(), r.y(), viewport.width(),
                            viewport.height(), viewport.total(), viewport.visible(),
                            viewport.rowHeight()));
                });
    }

}
