package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.faction.FactionTextStyleSupport;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;

final class FactionEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private enum Tab {
        STATUSES("lorvifen.faction_editor.tab.statuses"),
        FACTION_MANAGEMENT("lorvifen.faction_editor.tab.manage"),
        PRESENTATION("lorvifen.faction_editor.tab.presentation"),
        RUNTIME_SCREEN("lorvifen.faction_editor.tab.runtime_screen");

        private final String translationKey;

        Tab(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    private record FactionLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX, int rightW) {}

    private static final class FieldStyle {
        private EditBox box;
        private int x, y, width, height;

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
        private MultiLineEditBox box;
        private int x, y, width, height;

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

    private record FactionCatalog(int id, String name, String color, boolean hidden) {}

    private static final class StyledButton {
        private Button button;
        private int x, y, width, height;
        private String label;
        private boolean disabled;

        private StyledButton(Button button, int x, int y, int width, int height, String label, boolean disabled) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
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

        boolean disabled() {
            return disabled;
        }
    }

    private static final class ColorSwatchButton {
        private Button button;
        private int x, y, width, height;
        private String field;
        private String fallbackColor;

        private ColorSwatchButton(Button button, int x, int y, int width, int height, String field, String fallbackColor) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.field = field;
            this.fallbackColor = fallbackColor;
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

        String field() {
            return field;
        }

        String fallbackColor() {
            return fallbackColor;
        }
    }

    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<ColorSwatchButton> colorSwatchButtons = new ArrayList<>();
    private final List<TextLabel> labels = new ArrayList<>();
    private final Map<String, LabelFlowLayout.Rows> fullRowMetrics = new HashMap<>();
    private final Map<String, Integer> fullRowOffsets = new HashMap<>();
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    private final List<HitRow> stateRows = new ArrayList<>();
    private final List<HitRow> managedFactionRows = new ArrayList<>();
    private final List<HitRow> factionRows = new ArrayList<>();
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();

    private Tab activeTab = Tab.STATUSES;
    private boolean loaded;
    private boolean dirty;
    private boolean catalogDirty;
    private boolean guiPickerOpen;
    private boolean factionPickerOpen;
    private boolean settingsLoadOpen;
    private boolean settingsSaveAsOpen;
    private boolean closeConfirmOpen;
    private boolean guiScrollbarDragging;
    private int stateScroll;
    private int managedFactionScroll;
    private int factionScroll;

    private JsonArray availableFactions = new JsonArray();
    private ModalRect textStyleRect;
    private ModalRect colorPickerRect;
    private ListViewport stateViewport;
    private ListViewport managedFactionViewport;
    private ListViewport factionViewport;
    private int overlayChildStart = Integer.MAX_VALUE;

    // While a blocking flyout is open only the inputs added for it take part.
    private List<GuiEventListener> inputWidgets() {
        List<GuiEventListener> result = new ArrayList<>();
        List<? extends GuiEventListener> childList = children();
        // With no blocking flyout open the scan starts at index 0, so every edit box on the screen
        // takes part.
        int from = blockingFlyoutOpen() ? baseEnd(overlayChildStart, childList.size()) : 0;
        for (int index = from; index < childList.size(); index++) {
            GuiEventListener listener = childList.get(index);
            if (listener instanceof EditBox || listener instanceof MultiLineEditBox) result.add(listener);
        }
        return result;
    }

    /**
     * Matches by identity against the children from the overlay start onward; a null listener, or
     * no blocking flyout, is never an overlay child.
     */
    private boolean isOverlayChild(GuiEventListener listener) {
        if (listener == null || !blockingFlyoutOpen()) return false;
        List<? extends GuiEventListener> childList = children();
        int from = baseEnd(overlayChildStart, childList.size());
        for (int index = from; index < childList.size(); index++) {
            if (childList.get(index) == listener) return true;
        }
        return false;
    }

    // Escape closes the innermost open overlay first; only then the screen itself.
    @Override
    public void onClose() {
        // These two branches call init() so the widgets are rebuilt without the overlay; the other
        // overlays close through their own helpers.
        if (closeConfirmOpen) {
            closeConfirmOpen = false;
            init();
            return;
        }
        if (guiPickerOpen) {
            guiPickerOpen = false;
            guiScrollbarDragging = false;
            init();
            return;
        }
        if (factionPickerOpen) {
            closeFactionPicker();
            return;
        }
        if (settingsLoadOpen || settingsSaveAsOpen) {
            closeSettingsFlyouts();
            return;
        }
        if (textAlignment.isOpen()) {
            textAlignment.close();
            return;
        }
        if (textStyleRect != null) {
            closeTextStyleMenu();
            return;
        }
        if (colorPickerRect != null) {
            closeColorPicker();
            return;
        }
        requestClose();
    }

    /**
     * Each row is at least 24 tall: the caption's wrapped height plus 12. The caption wraps to the
     * viewport width minus the inset and 12 more, never below 12. On a 200-wide viewport with
     * inset 14 the wrap width is 174.
     */
    private ListViewport completeRows(String key, ListViewport viewport, List<HitRow> hits, List<String> captions, int scroll, int inset) {
        if (viewport == null) return null;
        List<Integer> heights = new ArrayList<>();
        for (String caption : captions) {
            heights.add(Math.max(24, EditorLabelUi.height(font, LorvifenGameEditorText.literal(caption), Math.max(12, viewport.width() - inset - 12)) + 12));
        }
        LabelFlowLayout.Rows metrics = new LabelFlowLayout.Rows(heights, 4);
        fullRowMetrics.put(key, metrics);
        // The clamped offset is stored under the key so callers can read it back and replace a
        // scroll value that has run past the content.
        int offset = metrics.clampScroll(scroll, viewport.height());
        fullRowOffsets.put(key, offset);
        // Hit rows are rebuilt from scratch each pass. Rows scrolled fully out of the viewport get
        // no entry, so a hit's index is the caption index, not its position in this list.
        hits.clear();
        for (int index = 0; index < captions.size(); index++) {
            int y = viewport.y() + metrics.top(index) - offset;
            int height = metrics.height(index);
            // Only rows that intersect the viewport become hit targets.
            if (y + height > viewport.y() && y < viewport.y() + viewport.height()) {
                hits.add(new HitRow(viewport.x(), y, viewport.width() - 10, height, index, viewport.y(), viewport.y() + viewport.height()));
            }
        }
        // The returned viewport carries the full content height as its total and its own height as
        // the visible span, which the scrollbar works from.
        return new ListViewport(viewport.x(), viewport.y(), viewport.width(), viewport.height(), metrics.totalHeight(), viewport.height());
    }

    private void boundedLabel(GuiGraphics graphics, Object key, String text, int x, int y, int width, int height, int color, boolean center) {
        GuiComponentLabelViewport.draw(
                graphics,
                font,
                key,
                text,
                x,
                y,
                Math.max(12, width),
                Math.max(10, height),
                color,
                1f,
                center,
                null
        );
    }

    private void drawCompleteCaption(GuiGraphics graphics, String text, int x, int y, int width, int color) {
        EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(text), x, y, Math.max(12, width), color, false);
    }

    private void populateCompleteRows() {
        java.util.List<String> captions = new java.util.ArrayList<>();
        for (JsonElement element : array(activeStateProfile(), "states")) {
            // A non-object entry is shown as an empty name with 0 points, so the rows stay aligned
            // with the array.
            JsonObject state = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            captions.add(string(state, "name", "") + "  [" + integer(state, "minPoints", 0) + "]");
        }
        stateViewport = completeRows("states", stateViewport, stateRows, captions, stateScroll, 14);
        // Each scroll field is overwritten with the clamped offset so later drags and scrollbar
        // drawing start from a value inside the content.
        stateScroll = fullRowOffsets.getOrDefault("states", 0);
        captions = new java.util.ArrayList<>();
        for (FactionCatalog faction : factionCatalog()) captions.add(faction.name + "  [" + faction.id + "]");
        factionViewport = completeRows("factions", factionViewport, factionRows, captions, factionScroll, 30);
        factionScroll = fullRowOffsets.getOrDefault("factions", 0);
        captions = new java.util.ArrayList<>();
        for (int index : visibleManagedFactionIndexes()) {
            JsonObject faction = availableFactions.get(index).getAsJsonObject();
            int id = integer(faction, "id", -1);
            // A negative or absent id marks a faction not yet saved; it shows the translated badge
            // in place of "#id".
            captions.add(string(faction, "name", "") + "  [" + (id < 0 ? tr("lorvifen.faction_editor.manage.new_badge") : "#" + id) + "]");
        }
        managedFactionViewport = completeRows("managed", managedFactionViewport, managedFactionRows, captions, managedFactionScroll, 14);
        managedFactionScroll = fullRowOffsets.getOrDefault("managed", 0);
    }

    /**
     * Flows every widget, label and list through three regions (left, main, right). Each callback
     * writes the flowed rectangle back into its style entry, so later drawing and hit tests use
     * the flowed positions, not the ones given at creation.
     */
    private void reflowFullForms() {
        FactionLayout layout = factionLayout();
        fullForms.begin(activeTab.name());
        fullForms.region(layout.leftX() + 8, layout.top() + 38, layout.leftW() - 16, layout.bottom() - layout.top() - 46);
        fullForms.region(layout.mainX() + 8, layout.top() + 8, layout.mainW() - 16, layout.bottom() - layout.top() - 16);
        // On the statuses tab the right region stops 8 above the status preview so the flow cannot
        // push controls over it; the height never drops below 20.
        int rightBottom = activeTab == Tab.STATUSES ? statusPreviewY(layout) - 8 : layout.bottom() - 8;
        fullForms.region(layout.rightX() + 8, layout.top() + 8, layout.rightW() - 16, Math.max(20, rightBottom - layout.top() - 8));
        for (FieldStyle field : fieldStyles) {
            fullForms.add(field.box, field.x, field.y, field.width, field.height, field.height, "", false, rect -> {
                field.y = rect.y();
                EditorOwnerFormFlow.widget(field.box, rect);
            });
        }
        for (MultilineFieldStyle field : multilineFieldStyles) {
            fullForms.add(field.box, field.x, field.y, field.width, field.height, field.height, "", false, rect -> {
                field.y = rect.y();
                EditorOwnerFormFlow.widget(field.box, rect);
                // The alignment control sits just above the description box, flush with its right
                // edge: x is the right edge minus the button width, y is the top minus the button
                // height.
                if (field.box == multilineFields.get("presentation.description")) {
                    textAlignment.move(
                            "presentation.description",
                            rect.x() + rect.width() - EditorTextAlignmentControl.buttonWidth(),
                            rect.y() - EditorTextAlignmentControl.buttonHeight()
                    );
                }
            });
        }
        for (StyledButton control : styledButtons) {
            Button button = control.button;
            if (button == null) continue;
            EditorFormStyle.State style = formStyles.get(control);
            // Same caption height rule as addButton; the two must agree or a button changes height
            // on the first reflow.
            int captionHeight = control.y >= 50 && !EditorControlStyle.isFind(control.label)
                    ? EditorFormStyle.height(font, control.label, control.width, style == null ? EditorFormStyle.Role.ACTION : style.role())
                    : 20;
            fullForms.add(button, control.x, control.y, control.width, control.height, captionHeight, control.label, false, rect -> {
                control.x = rect.x();
                control.y = rect.y();
                control.width = rect.width();
                control.height = rect.height();
                EditorOwnerFormFlow.widget(button, rect);
            });
        }
        for (TextLabel label : labels) fullForms.add(label, label.x, label.y, label.width, 10, 10, label.text, true, rect -> {
            label.y = rect.y();
            label.width = rect.width();
        });
        for (ColorSwatchButton control : colorSwatchButtons) {
            fullForms.add(control.button, control.x, control.y, control.width, control.height, control.height, "", false, rect -> {
                control.y = rect.y();
                EditorOwnerFormFlow.widget(control.button, rect);
            });
        }
        // The list viewports are added after all widgets, and their callbacks also move the hit
        // rows.
        addFormViewport("states", stateViewport, stateRows, viewport -> stateViewport = viewport);
        addFormViewport("managed", managedFactionViewport, managedFactionRows, viewport -> managedFactionViewport = viewport);
        addFormViewport("factions", factionViewport, factionRows, viewport -> factionViewport = viewport);
        fullForms.finish(font);
    }

    private void addFormViewport(String key, ListViewport viewport, List<HitRow> rows, Consumer<ListViewport> update) {
        if (viewport == null) return;
        // The array holds the last applied y, so each callback shifts the rows by the change only.
        // A viewport moved from 100 to 130 shifts its rows and clip bounds by 30; a second call at
        // 130 shifts them by 0.
        int[] previousY = {viewport.y()};
        fullForms.add(key, viewport.x(), viewport.y(), viewport.width(), viewport.height(), viewport.height(), "", false, rect -> {
            int dy = rect.y() - previousY[0];
            previousY[0] = rect.y();
            for (int index = 0; index < rows.size(); index++) {
                HitRow row = rows.get(index);
                rows.set(index, new HitRow(row.x(), row.y() + dy, row.width(), row.height(), row.index(), row.clipTop + dy, row.clipBottom + dy));
            }
            // Only y changes; x, width, height and the scroll totals are kept from the viewport
            // captured when this was added.
            update.accept(new ListViewport(viewport.x(), rect.y(), viewport.width(), viewport.height(), viewport.total(), viewport.visible()));
        });
    }

    private Button addButton(int x, int y, int width, String label, Button.OnPress onPress) {
        // Width is first adjusted to the label, then held at 24 or more. Captions on buttons at y
        // 50 or below, and find buttons, keep a fixed height of 20.
        width = EditorControlStyle.actionWidth(label, width);
        int safeWidth = Math.max(24, width);
        int captionHeight = y >= 50 && !EditorControlStyle.isFind(label)
                ? EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.ACTION)
                : 20;
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, captionHeight, onPress));
        // Find buttons show the label's description as their text.
        if (EditorControlStyle.isFind(label)) button.setMessage(LorvifenGameEditorText.literal(EditorControlStyle.description(label)));
        styledButtons.add(new StyledButton(button, x, y, safeWidth, captionHeight, label, false));
        return button;
    }

    private int compactButtonWidth(String label, int minimumWidth, int maximumWidth, int availableWidth) {
        // A null label is measured as the empty string.
        return EditorControlSizing.boundedContentWidth(font.width(label == null ? "" : label), 24, minimumWidth, maximumWidth, availableWidth);
    }

    private Button addColorSwatchButton(int x, int y, int width, String field, String fallbackColor, Button.OnPress onPress) {
        // Swatches are at least 20 wide and always 20 tall. A null field becomes "", and a null
        // fallback becomes "#FFFFFF".
        int safeWidth = Math.max(20, width);
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, 20, onPress));
        colorSwatchButtons.add(new ColorSwatchButton(button, x, y, safeWidth, 20, field == null ? "" : field, fallbackColor == null ? "#FFFFFF" : fallbackColor));
        return button;
    }

    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        EditBox box = new EditorTextField(font, x, y, Math.max(24, width), 20, LorvifenGameEditorText.literal(key));
        setBoxBordered(box, false);
        setBoxMaxLength(box, Math.max(1, maxLength));
        // The value is set before the responder is attached, so filling the box here does not mark
        // the screen dirty.
        setBoxValue(box, value);
        setBoxResponder(box, text -> {
            // Edits count only once loading is finished and no GUI picker is open.
            if (loaded && !guiPickerOpen) dirty = true;
        });
        fields.put(key, box);
        fieldStyles.add(new FieldStyle(box, x, y, Math.max(24, width), 20));
        return addRenderableWidget(box);
    }

    private EditBox addManagedBox(String key, int x, int y, int width, String value, int maxLength) {
        EditBox box = addBox(key, x, y, width, value, maxLength);
        // This replaces the responder set in addBox. Managed fields also mark the catalog dirty,
        // and they do so even while the GUI picker is open.
        setBoxResponder(box, text -> {
            if (loaded) {
                catalogDirty = true;
                dirty = true;
            }
        });
        return box;
    }

    private MultiLineEditBox addMultilineBox(String key, int x, int y, int width, int height, String value, int maxLength) {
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
        setMultilineValueListener(box, text -> {
            if (loaded && !guiPickerOpen) {
                dirty = true;
            }
            if ("presentation.description".equals(key) && activeTab == Tab.PRESENTATION) {
                FactionCatalog selected = selectedCatalog(factionCatalog());
                if (selected != null) {
                    // The styles are adjusted against the stored old text before the description
                    // is overwritten; reversing these two steps would adjust against text that
                    // already matches. A null text is stored as "".
                    JsonObject presentation = presentation(selected.id);
                    String old = string(presentation, "description", "");
                    presentation.add(
                            "descriptionStyles",
                            FactionTextStyleSupport.adjustForEdit(array(presentation, "descriptionStyles"), old, text)
                    );
                    presentation.addProperty("description", text == null ? "" : text);
                }
            }
        });
        multilineFields.put(key, box);
        multilineFieldStyles.add(new MultilineFieldStyle(box, x, y, Math.max(48, width), Math.max(36, height)));
        return addRenderableWidget(box);
    }

    /**
     * Returns the height in 12-pixel rows, rounded up and at least 1. A height of 20 gives (20 +
     * 11) / 12 = 2; a height of 25 gives 3.
     */
    private int addWrappedLabels(int x, int y, int width, String text, int color) {
        String value = text == null ? "" : text;
        labels.add(new TextLabel(x, y, value, color, Math.max(12, width)));
        return Math.max(1, (EditorLabelUi.height(
                font,
                LorvifenGameEditorText.literal(value),
                Math.max(12, width)
        ) + 11) / 12);
    }

    /**
     * Greedy word wrap on whitespace. A single word wider than the width still gets a line of its
     * own. Blank or null text gives one empty line, and the result is never empty.
     */
    private List<String> wrapLabel(String text, int width) {
        String value = text == null ? "" : text.trim();
        if (value.isEmpty()) return List.of("");
        List<String> result = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : value.split("\\s+")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (line.length() == 0 || font.width(candidate) <= width) {
                line.setLength(0);
                line.append(candidate);
            } else {
                result.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        if (line.length() > 0) result.add(line.toString());
        return result.isEmpty() ? List.of("") : List.copyOf(result);
    }

    @Override
    protected void clearWidgets() {
        // Iterates over a copy because removeWidget changes the children list during the loop.
        for (net.minecraft.client.gui.components.events.GuiEventListener child : List.copyOf(super.children())) {
            removeWidget(child);
        }
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
    }

    private void drawListScrollbar(GuiGraphics graphics, ListViewport viewport, int scroll, boolean dragging) {
        // The clip key is chosen by identity with the three list viewports; any other viewport
        // clips as "modal". The finally block removes the clip on every early return.
        boolean clipped = fullForms.clip(graphics, viewport == stateViewport ? "states" : viewport == factionViewport ? "factions" : viewport == managedFactionViewport ? "managed" : "modal");
        try {
        if (viewport == null) return;
        ListScrollbar scrollbar = viewport.scrollbar(scroll);
        if (!scrollbar.visible()) return;
        // When the skin draws the scrollbar, the plain fills below are skipped.
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, scrollbar.x(), scrollbar.y(), scrollbar.width(), scrollbar.height(), scrollbar.thumbY(), scrollbar.thumbHeight(), true, dragging)) {
            return;
        }
        graphics.fill(scrollbar.x(), scrollbar.y(), scrollbar.x() + scrollbar.width(), scrollbar.y() + scrollbar.height(), 1712396320);
        graphics.fill(scrollbar.x(), scrollbar.thumbY(), scrollbar.x() + scrollbar.width(), scrollbar.thumbY() + scrollbar.thumbHeight(), dragging ? -5767312 : -9459457);
        } finally {
            fullForms.unclip(graphics, clipped);
        }
    }

    private boolean beginListScrollbarDrag(double mouseX, double mouseY) {
        // The runtime screen tab has no list, so no drag starts there.
        ListViewport viewport = activeTab == Tab.STATUSES ? stateViewport : activeTab == Tab.FACTION_MANAGEMENT ? managedFactionViewport : activeTab == Tab.PRESENTATION ? factionViewport : null;
        if (viewport == null) return false;
        int currentScroll = activeTab == Tab.STATUSES ? stateScroll : activeTab == Tab.FACTION_MANAGEMENT ? managedFactionScroll : factionScroll;
        ListScrollbar scrollbar = viewport.scrollbar(currentScroll);
        if (!scrollbar.contains(mouseX, mouseY)) return false;
        listScrollbarDragging = true;
        // A press on the thumb keeps the grab point under the cursor; a press elsewhere on the
        // track centres the thumb on the cursor.
        listScrollbarGrabOffsetY = scrollbar.thumbContains(mouseY) ? scrollbar.grabOffset(mouseY) : scrollbar.thumbHeight() / 2;
        // Applied at once so a click on the track jumps there without waiting for a move.
        updateListScrollFromMouse(mouseY);
        return true;
    }

    private void updateListScrollFromMouse(double mouseY) {
        ListViewport viewport = activeTab == Tab.STATUSES ? stateViewport : activeTab == Tab.FACTION_MANAGEMENT ? managedFactionViewport : activeTab == Tab.PRESENTATION ? factionViewport : null;
        if (viewport == null) return;
        int next = viewport.scrollFromMouse(mouseY, listScrollbarGrabOffsetY);
        if (activeTab == Tab.STATUSES) {
            // The rows are rebuilt only when the scroll actually changes. The final else branch
            // serves the presentation tab, since the runtime tab has already returned on its null
            // viewport.
            if (stateScroll == next) return;
            stateScroll = next;
        } else if (activeTab == Tab.FACTION_MANAGEMENT) {
            if (managedFactionScroll == next) return;
            managedFactionScroll = next;
        } else {
            if (factionScroll == next) return;
            factionScroll = next;
        }
        populateCompleteRows();
    }
}
