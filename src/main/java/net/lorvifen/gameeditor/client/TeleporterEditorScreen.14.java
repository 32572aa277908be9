package net.lorvifen.gameeditor.client;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueConditionGroupEditorModel;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.EditorViewport;
import net.lorvifen.gameeditor.teleporter.TeleporterDocument;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Client screen for editing a teleporter document, split into categories, interaction,
 * destinations and presentation sections. It also receives JSON sent by the server.
 */
final class TeleporterEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    /**
     * LinkedHashMap keeps creation order, so inputWidgets lists fields in the order they were
     * added.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();

    private final List<HitRow> categoryRows = new ArrayList<>();
    private final List<HitRow> destinationRows = new ArrayList<>();
    private final List<ConditionHitRow> conditionRows = new ArrayList<>();
    private Section activeSection = Section.CATEGORIES;
    private PickerMode pickerMode = PickerMode.NONE;
    private String pickerSelection = "";
    private int pickerAnchorX;
    private int pickerAnchorY;
    private int pickerAnchorWidth;
    private DragTarget dragTarget = DragTarget.NONE;
    private double dragGrabOffsetX;
    private double dragGrabOffsetY;
    private int dragSourceWidth;
    private int dragSourceHeight;

    private int editorHeight() {
        return EditorViewport.height(height, renderScale(), 512);
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
    }

    // Builds a random identifier with the given prefix that is not yet in the existing set.
    private static String internalId(String prefix, Set<String> existing) {
        // A null set is treated as empty. The loop draws a new random 12-hex-digit suffix until
        // the id is not in the set.
        Set<String> safe = existing == null ? Set.of() : existing;
        String candidate;
        do {
            candidate = TeleporterDocument.identifier(prefix, "entry") + "_"
                    + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        } while (safe.contains(candidate));
        return candidate;
    }

    private static void setString(JsonObject target, String key, String value) {
        if (target == null) return;
        // A null target is ignored. A null value is stored as an empty string, and any other value
        // is trimmed.
        target.addProperty(key, value == null ? "" : value.trim());
    }

    private static int parseInt(String value, int fallback) {
        try {
            // Null and blank text fail to parse and return the fallback.
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static double parseDouble(String value, double fallback) {
        try {
            double parsed = Double.parseDouble(value == null ? "" : value.trim());
            // "NaN" and "Infinity" parse without error, so non-finite results are turned into the
            // fallback here.
            return Double.isFinite(parsed) ? parsed : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static float parseFloat(String value, float fallback) {
        // This goes through parseDouble, so it follows the same trimming and fallback rules.
        double parsed = parseDouble(value, fallback);
        return Double.isFinite(parsed) ? (float) parsed : fallback;
    }

    private static String numberText(double value) {
        // Whole numbers are written without a fraction: 3.0 becomes "3", while 2.5 stays "2.5".
        if (value == Math.rint(value)) {
            return Long.toString(Math.round(value));
        }
        return Double.toString(value);
    }

    private static String stripJson(String text) {
        String value = text == null ? "" : text.trim();
        // The suffix check ignores case, so " Spawn.JSON " becomes "Spawn".
        return value.toLowerCase(Locale.ROOT).endsWith(".json") ? value.substring(0, value.length() - 5) : value;
    }

    // A pending value of -2 accepts any response.
    private static boolean requestMatches(long pending, long response) {
        return pending == -2L || pending == response;
    }

    private static String safeMessage(String value) {
        // Null or blank messages are shown as "unknown".
        return value == null || value.isBlank() ? "unknown" : value;
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // The range is half-open: the right and bottom edges are outside. A zero or negative size
        // is never hit.
        return width > 0 && height > 0 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String tr(String key, Object... args) {
        return I18n.get(key, args);
    }

    private String sectionTitle() {
        return tr(
                switch (activeSection) {
                    case CATEGORIES -> "lorvifen.teleporter_editor.nav.categories";
                    case INTERACTION ->
                            "lorvifen.teleporter_editor.nav.interaction";
                    case DESTINATIONS ->
                            "lorvifen.teleporter_editor.nav.destinations";
                    case PRESENTATION ->
                            "lorvifen.teleporter_editor.nav.presentation";
                });
    }

    private static void setBoxBordered(EditBox box, boolean bordered) {
        box.setBordered(bordered);
    }

    private static void setBoxMaxLength(EditBox box, int length) {
        box.setMaxLength(length);
    }

    private static void setBoxValue(EditBox box, String value) {
        box.setValue(value == null ? "" : value);
    }

    private static String getBoxValue(EditBox box) {
        return box == null ? "" : box.getValue();
    }

    private static void setBoxResponder(EditBox box, Consumer<String> responder) {
        box.setResponder(responder);
    }

    private static void setBoxHint(EditBox box, Component hint) {
        box.setHint(hint);
    }

    private List<GuiEventListener> inputWidgets() {
        List<GuiEventListener> inputs = new ArrayList<>();
        inputs.addAll(fields.values());
        inputs.addAll(multilineFields.values());
        return inputs;
    }

    private GuiEventListener focusedWidget() {
        return getFocused();
    }

    private boolean isFocusedWidget(GuiEventListener widget) {
        return focusedWidget() == widget;
    }

    private static boolean invokeMouseClicked(GuiEventListener widget, double mouseX, double mouseY, int button) {
        return widget != null && widget.mouseClicked(mouseX, mouseY, button);
    }

    private static boolean invokeMouseDragged(
            GuiEventListener widget, double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return widget != null && widget.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    private static boolean invokeMouseReleased(GuiEventListener widget, double mouseX, double mouseY, int button) {
        return widget != null && widget.mouseReleased(mouseX, mouseY, button);
    }

    private static boolean invokeKeyPressed(GuiEventListener widget, int keyCode, int scanCode, int modifiers) {
        return widget != null && widget.keyPressed(keyCode, scanCode, modifiers);
    }

    private static boolean invokeCharTyped(GuiEventListener widget, char codePoint, int modifiers) {
        return widget != null && widget.charTyped(codePoint, modifiers);
    }

    private void invokeFocus(GuiEventListener field) {
        // Focus moves to the field first, then the form flow is asked to reveal it.
        EditorFocusTraversal.focusWidget(this, children(), field);
        fullForms.reveal(field);
    }

    private void openPickerDropdown() {
        // The mode is captured and the field reset to NONE while the list is open. The callback
        // puts the captured mode back so applyPickerSelection runs with the mode that opened the
        // list, not with NONE.
        PickerMode mode = pickerMode;
        // The options are built before pickerMode is cleared below.
        List<EditorInlineDropdown.Option> options = pickerEntries().stream()
                .map(entry -> new EditorInlineDropdown.Option(entry.value(), entry.label()))
                .toList();
        String current = pickerSelection;
        pickerMode = PickerMode.NONE;
        // This button only gives the dropdown a position and a 20-pixel height. Pressing it does
        // nothing, and it is never added to the screen.
        Button anchor = new EditorOwnerFormFlow.Control(
                pickerAnchorX, pickerAnchorY, pickerAnchorWidth, 20, ignored -> {});
        EditorDropdownLayer.open(
                this,
                font,
                anchor,
                options,
                current,
                editorWidth(),
                editorHeight(),
                renderScale(),
                id -> {
                    pickerMode = mode;
                    pickerSelection = id;
                    applyPickerSelection();
                });
    }

    private void openConditionValueDropdown(
            Button anchor,
            ConditionScope scope,
            String key,
            String[] options,
            String fallback) {
        // This runs before the model is built, so the current value is read after the fields are
        // synced.
        syncFields();
        DialogueConditionGroupEditorModel groups =
                new DialogueConditionGroupEditorModel(conditionGroup(scope));
        groups.select(conditionIndex(scope));
        // The fallback is shown as current when the selected condition has no value for this key.
        String current = DialogueDocument.string(groups.selected(), key, fallback);
        List<EditorInlineDropdown.Option> entries = Arrays.stream(options)
                .map(
                        option ->
                                new EditorInlineDropdown.Option(
                                        option,
                                        "scope".equals(key)
                                                ? tr("screen.lorvifen.condition.scope." + option)
                                                : "valueType".equals(key)
                                                ? tr(
                                                "screen.lorvifen.condition.value_type."
                                                        + option)
                                                : option))
                .toList();
        EditorDropdownLayer.open(
                this,
                font,
                anchor,
                entries,
                current,
                editorWidth(),
                editorHeight(),
                renderScale(),
                id ->
                        mutateConditionGroup(
                                scope,
                                model -> {
                                    // The operator goes through setSelectedOperator. Every other
                                    // key is written straight onto the selected condition.
                                    if ("op".equals(key)) {
                                        model.setSelectedOperator(id);
                                    } else {
                                        model.selected().addProperty(key, id);
                                    }
                                }));
    }

    @Override
    public void removed() {
        // The dropdown layer is closed before the screen goes away so it does not outlive it.
        EditorDropdownLayer.close(this);
        super.removed();
    }

    private enum FlyoutMode {
        NONE, LOAD, IMPORT
    }

    private enum ImportMode {
        FULL, COORDINATES
    }

    private enum Section {
        CATEGORIES,
        INTERACTION,
        DESTINATIONS,
        PRESENTATION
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

    private enum SoundSlot {
        DEPARTURE("departureSound"),
        ARRIVAL("arrivalSound");

        private final String jsonKey;

        SoundSlot(String jsonKey) {
            this.jsonKey = jsonKey;
        }

        String jsonKey() {
            return jsonKey;
        }
    }

    private enum ConditionScope {
        INTERACTION, DESTINATION
    }

    private enum ScrollTarget {
        NONE, CATEGORY, DESTINATION, INTERACTION_CONDITIONS, DESTINATION_CONDITIONS, COMMANDS, FILE, PICKER
    }

    private enum DestinationDetailTab {
        INFO,
        CONDITIONS,
        COMMANDS
    }

    private enum DragTarget {
        NONE, CATEGORY, DESTINATION, INTERACTION_CONDITION, DESTINATION_CONDITION
    }

    private record EditorLayout(int top, int bottom, int leftX, int leftW, int middleX, int middleW, int rightX,
                                int rightW) {
    }

    private static final class TextLabel {
        int x, y, color, width;
        String text;

        private TextLabel(int x, int y, String text, int color) {
            this(x, y, text, color, Integer.MAX_VALUE);
        }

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
    }

    private record SectionSeparator(int x, int y, int width, String label) {
    }

    private static final class FieldStyle {
        EditBox box;
        int x, y, width, height;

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

    private static final class MultilineFieldStyle {
        MultiLineEditBox box;
        int x, y, width, height;

        private MultilineFieldStyle(MultiLineEditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        MultiLineEditBox box() {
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
        int x, y, width, height;
        String label;
        boolean active;

        private StyledButton(int x, int y, int width, int height, String label) {
            this(x, y, width, height, label, false);
        }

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
    }

    private record PickerEntry(String value, String label) {
    }

    private static final class HitRow {
        int x, y, width, height, index;
        int clipTop;
        int clipBottom;

        private HitRow(int x, int y, int width, int height, int index) {
            // The default clip band has no limits, so only the row bounds matter.
            this(x, y, width, height, index, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        private HitRow(int x, int y, int width, int height, int index,
                       int clipTop, int clipBottom) {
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

        boolean contains(double mx, double my) {
            // A row must also lie inside its clip band, so parts scrolled past a viewport edge
            // cannot be clicked.
            return my >= clipTop && my < clipBottom
                    && inside(mx, my, x, y, width, height);
        }
    }

    private static final class ConditionHitRow {
        int x, y, width, height, index;
        ConditionScope scope;
        boolean active;
        int clipTop;
        int clipBottom;

        private ConditionHitRow(int x, int y, int width, int height, ConditionScope scope, int index, boolean active) {
            this(x, y, width, height, scope, index, active,
                    Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        private ConditionHitRow(int x, int y, int width, int height,
                                ConditionScope scope, int index, boolean active,
                                int clipTop, int clipBottom) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scope = scope;
            this.index = index;
            this.active = active;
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

        ConditionScope scope() {
            return scope;
        }

        int index() {
            return index;
        }

        boolean active() {
            return active;
        }

        int clipTop() {
            return clipTop;
        }

        int clipBottom() {
            return clipBottom;
        }

        boolean contains(double mx, double my) {
            return my >= clipTop && my < clipBottom
                    && inside(mx, my, x, y, width, height);
        }
    }

    private record ListViewport(
            int x, int y, int width, int height, int total, int visible, int rowHeight
    ) {
        ListViewport withTotal(int newTotal) {
            // A negative total is stored as 0.
            return new ListViewport(x, y, width, height, Math.max(0, newTotal), visible, rowHeight);
        }

        boolean contains(double mx, double my) {
            return inside(mx, my, x, y, width, height);
        }

        int maxScroll() {
            // Visible counts as at least 1, so total 20 and visible 5 give 15, and an empty list
            // gives 0.
            return Math.max(0, total - Math.max(1, visible));
        }

        ListScrollbar scrollbar(int scroll) {
            // The bar is 4 pixels wide, 5 pixels in from the right edge, and inset 2 pixels at the
            // top and bottom.
            int barX = x + width - 5;
            int barY = y + 2;
            int barWidth = 4;
            int barHeight = Math.max(1, height - 4);
            int max = maxScroll();
            if (max <= 0) {
                // When nothing can scroll, the bar is marked not visible and its thumb fills the
                // whole track.
                return new ListScrollbar(barX, barY, barWidth, barHeight, barY, barHeight, false);
            }
            // The thumb is proportional to the visible share but never shorter than 18. Height 104
            // gives barHeight 100, and with visible 5 and total 20 the thumb is 100*5/20 = 25.
            int thumbHeight = Math.max(18, barHeight * Math.max(1, visible) / Math.max(1, total));
            int travel = Math.max(1, barHeight - thumbHeight);
            int clamped = clamp(scroll, 0, max);
            return new ListScrollbar(barX, barY, barWidth, barHeight,
                    barY + travel * clamped / max, thumbHeight, true);
        }

        int scrollFromMouse(double mouseY, int grabOffset) {
            // Thumb size and track do not depend on the scroll value, so scrollbar(0) is enough to
            // get the geometry.
            ListScrollbar bar = scrollbar(0);
            int max = maxScroll();
            if (!bar.visible() || max <= 0) return 0;
            // Travel is at least 1 so the division below can never be by zero.
            int travel = Math.max(1, bar.height - bar.thumbHeight);
            int desiredThumbY = clamp((int) Math.round(mouseY)
                    - bar.y - clamp(grabOffset, 0, bar.thumbHeight), 0, travel);
            // This maps the thumb position back to a scroll value. With barHeight 100, thumbHeight
            // 18, travel 82 and max 10, a desiredThumbY of 41 gives round(41*10/82) = 5.
            return clamp(Math.round((float) (desiredThumbY * max) / travel),
                    0, max);
        }
    }

    private record ListScrollbar(
            int x, int y, int width, int height, int thumbY, int thumbHeight, boolean visible
    ) {

        boolean contains(double mx, double my) {
            // The hit area reaches 6 pixels past each side of the 4-pixel bar so it is easier to
            // grab.
            return visible && mx >= x - 6 && mx <= x + width + 6
                    && my >= y && my <= y + height;
        }

        boolean thumbContains(double my) {
            return visible && my >= thumbY && my <= thumbY + thumbHeight;
        }

        int grabOffset(double my) {
            // The offset is measured from the thumb top and kept within the thumb height.
            return clamp((int) Math.round(my) - thumbY, 0, thumbHeight);
        }
    }

    private record ModalRect(int x, int y, int width, int height) {
        boolean contains(double mx, double my) {
            return inside(mx, my, x, y, width, height);
        }
    }

    /**
     * Records where inside the source row the drag started, so the dragged copy keeps that point
     * under the cursor.
     */
    private void captureListDragGeometry(double mouseX, double mouseY,
                                         int index) {
        int sourceX = 0;
        int sourceY = 0;
        int sourceWidth = 0;
        int sourceHeight = 0;
        if (dragTarget == DragTarget.CATEGORY || dragTarget == DragTarget.DESTINATION) {
            List<HitRow> source = dragTarget == DragTarget.CATEGORY
                    ? categoryRows : destinationRows;
            for (HitRow row : source) {
                if (row.index() == index) {
                    sourceX = row.x();
                    sourceY = row.y();
                    sourceWidth = row.width();
                    sourceHeight = row.height();
                    break;
                }
            }
        } else {
            // Any target other than CATEGORY or DESTINATION is looked up among condition rows.
            // Everything except INTERACTION_CONDITION uses the destination scope.
            ConditionScope scope = dragTarget == DragTarget.INTERACTION_CONDITION
                    ? ConditionScope.INTERACTION : ConditionScope.DESTINATION;
            for (ConditionHitRow row : conditionRows) {
                if (row.scope() == scope && row.index() == index) {
                    sourceX = row.x();
                    sourceY = row.y();
                    sourceWidth = row.width();
                    sourceHeight = row.height();
                    break;
                }
            }
        }
        ListViewport viewport = viewportForDrag(dragTarget);
        // Without a matching row, fall back to a row-sized box at the viewport origin.
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            sourceX = viewport == null ? 0 : viewport.x();
            sourceY = viewport == null ? 0 : viewport.y();
            // With no viewport the box is 140 by 24. Otherwise it is the viewport width minus 8
            // (at least 40) by the row height minus 4 (at least 20).
            sourceWidth = viewport == null ? 140 : Math.max(40, viewport.width - 8);
            sourceHeight = viewport == null ? 24 : Math.max(20, viewport.rowHeight - 4);
        }
        dragGrabOffsetX = mouseX - sourceX;
        dragGrabOffsetY = mouseY - sourceY;
        dragSourceWidth = sourceWidth;
        dragSourceHeight = sourceHeight;
    }

    private Button addChoice(int x, int y, int width, String label,
                             Button.OnPress pressed) {
        Button button = addButton(x, y, width, label, pressed);
        // The style is keyed on the last StyledButton. This relies on addButton having just
        // appended the one that matches the returned Button. The same holds for addPage and
        // addToggle.
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
        return button;
    }

    private Button addPage(int x, int y, int width, String label,
                           boolean selected, Button.OnPress pressed) {
        Button button = addButton(x, y, width, label, pressed);
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.PAGE, selected));
        return button;
    }

    private Button addToggle(int x, int y, int width, String label,
                             boolean enabled, Button.OnPress pressed) {
        Button button = addButton(x, y, width, label, pressed);
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.SWITCH, enabled));
        return button;
    }
}
