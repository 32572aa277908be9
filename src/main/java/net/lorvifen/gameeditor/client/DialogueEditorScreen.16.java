package net.lorvifen.gameeditor.client;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi;
import net.lorvifen.gameeditor.api.client.EditorMultilineScrollbar;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.sounds.SoundManager;

/**
 * Dialogue editor screen. It keeps parallel registries of the widgets it builds (styled buttons,
 * fields, overlays, blueprint cards) and routes mouse input through a fixed priority chain before
 * the ordinary widgets see it.
 */
final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    /**
     * Pairs a button with its full label and the number of characters to show; addStreamingButton
     * stores at least 4 here.
     */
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

    /**
     * Layout and label record for a drawn button. The button is null for entries made by
     * addDisabledButton, which have no widget behind them.
     */
    private static final class StyledButton {
        final Button button;

        int x;

        int y;

        int width;

        int height = 20;

        String label;

        boolean overlay;

        boolean disabled;

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay) {
            this(button, x, y, width, label, overlay, false);
        }

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay, boolean disabled) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.label = label;
            this.overlay = overlay;
            this.disabled = disabled;
        }
    }

    /**
     * Button with no default look that plays the editor's own click sound instead of the default
     * one.
     */
    private static final class SilentButton extends InvisibleButton {
        private final int silentX;

        private final int silentY;

        private final int silentWidth;

        private final int silentHeight;

        SilentButton(int x, int y, int width, int height, Button.OnPress press) {
            super(x, y, width, height, press);
            silentX = x;
            silentY = y;
            silentWidth = width;
            silentHeight = height;
        }

        @Override
        public void playDownSound(SoundManager soundManager) {
            DrmUiSounds.playButtonClick(soundManager);
        }

        @Override
        public ScreenRectangle getRectangle() {
            return new ScreenRectangle(DialogueEditorScreen.widgetX(this, silentX), DialogueEditorScreen.widgetY(this, silentY), DialogueEditorScreen.widgetWidth(this, silentWidth), DialogueEditorScreen.widgetHeight(this, silentHeight));
        }
    }

    private static final class FieldStyle {
        final EditBox box;

        int x;

        int y;

        int width;

        int height;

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

        int x;

        int y;

        int width;

        int height;

        MultilineFieldStyle(MultiLineEditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    private final Map<String, EditBox> completeSearchBoxes = new HashMap<>();

    private final DialogueDocument draft;

    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();

    /**
     * Identity-based, so two buttons are only treated as the same entry when they are the same
     * instance.
     */
    private final Set<Button> nodeListButtons = Collections.newSetFromMap(new IdentityHashMap<>());

    private final List<StreamButton> streamButtons = new ArrayList<>();

    private final List<StyledButton> styledButtons = new ArrayList<>();

    private final List<FieldStyle> fieldStyles = new ArrayList<>();

    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();

    private final List<Button> overlayButtons = new ArrayList<>();

    private final List<EditBox> overlayBoxes = new ArrayList<>();

    private final List<BlueprintCard> blueprintCards = new ArrayList<>();

    private final Map<String, EditBox> boxes = new HashMap<>();

    private final Map<String, MultiLineEditBox> multilineBoxes = new HashMap<>();

    private EditBox commandInputBox;

    private BlueprintRect blueprintGraphRect;

    private final ApplyManager applyManager = new ApplyManager();

    private BlueprintRect textStyleRect;

    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();

    private boolean draggingChoicePulsePalette;

    private boolean draggingNodeTextSelection;

    /**
     * Insertion order is kept, so the selection order stays stable for whatever iterates the
     * selection.
     */
    private final LinkedHashSet<String> selectedNodeNames = new LinkedHashSet<>();

    private boolean draggingNodeSelection;

    private int page;

    private boolean setsCollapsed;

    private String fileFlyoutMode;

    private String selectFlyoutKey;

    private int selectFlyoutScroll;

    private boolean draggingSelectScrollbar;

    private boolean draggingFileFlyoutScrollbar;

    private int selectFlyoutX;

    private int selectFlyoutY;

    private int selectFlyoutWidth;

    private String selectPendingValue;

    private String selectFlyoutSearch;

    private String selectSoundVolume = "1";

    private String selectSoundPitch = "1";

    private final Set<String> selectedSoundNamespaces = new LinkedHashSet<>();

    private boolean soundNamespaceListOpen;

    /**
     * An empty name means no card is being dragged; checked with isBlank.
     */
    private String draggingBlueprintName = "";

    private double draggingBlueprintOffsetX;

    private double draggingBlueprintOffsetY;

    private boolean blueprintDragMoved;

    /**
     * An empty type means no list drag is active.
     */
    private String draggingListType = "";

    /**
     * Divided into card sizes during a drag, where it is floored at 0.05.
     */
    private double blueprintZoom = 1.0;

    private boolean draggingPageScrollbar;

    private int pageScrollbarGrabOffsetY;

    private boolean draggingSidebarResize;

    private int sidebarResizeGrabOffsetX;

    private boolean sidebarResizeHasPendingNodeName;

    private String sidebarResizePendingNodeName = "";

    private void addDisabledButton(int x, int y, int width, String label) {
        width = EditorControlStyle.actionWidth(label, width);
        // The null button marks a disabled entry. A null label is stored as "" and the width is at
        // least 24.
        styledButtons.add(new StyledButton(null, x, y, java.lang.Math.max(24, width), label == null ? "" : label, false, true));
    }

    private Button addOverlayButton(int x, int y, int width, String label, Button.OnPress press) {
        width = EditorControlStyle.actionWidth(label, width);
        Button widget = addButton(x, y, width, label, press);
        overlayButtons.add(widget);
        setStyledOverlay(widget);
        return widget;
    }

    private Button addSilentOverlayButton(int x, int y, int width, String label, Button.OnPress press) {
        width = EditorControlStyle.actionWidth(label, width);
        width = java.lang.Math.max(24, width);
        // Always 20 high, unlike node rows, whose height follows the label.
        Button widget = addRenderableWidget(new DialogueEditorScreen.SilentButton(x, y, width, 20, press));
        styledButtons.add(new StyledButton(widget, x, y, width, label == null ? "" : label, true));
        EditorSoundPreviewUi.narrate(widget, label);
        overlayButtons.add(widget);
        return widget;
    }

    private Button addNodeListButton(int x, int y, int width, String label, boolean selected, Button.OnPress press) {
        // The row height comes from how the label lays out at this width, so long names give
        // taller rows.
        int h = EditorFormStyle.height(font, label, width, EditorFormStyle.Role.ROW);
        Button widget = addRenderableWidget(new DialogueEditorScreen.SilentButton(x, y, width, h, press));
        styledButtons.add(new StyledButton(widget, x, y, width, label, false));
        nodeListButtons.add(widget);
        return widget;
    }

    private Button addStreamingButton(int x, int y, int width, String label, int visibleChars, Button.OnPress press) {
        Button widget = addButton(x, y, width, streamText(label, visibleChars), press);
        // Stores the full text and at least 4 visible characters, while the initial label uses the
        // raw count.
        streamButtons.add(new StreamButton(widget, label == null ? "" : label, Math.max(4, visibleChars)));
        return widget;
    }

    private void addPickerButton(String selectKey, int x, int y, int width, String label) {
        addButton(x, y, width, label, button -> {
            // Visible fields are synced first so typed values survive the rebuild that follows.
            syncVisibleFields();
            if (isSharedItemSelectKey(selectKey)) {
                // Shared item keys open the item picker and skip the flyout; the choice is
                // applied, then the screen is rebuilt.
                LorvifenRpgMakerClientApi.openItemPicker(this, currentSelectValue(selectKey), id -> {
                    applyManager.applySelectValue(selectKey, id);
                    init();
                });
                return;
            }
            selectFlyoutKey = selectKey;
            selectFlyoutScroll = 0;
            selectFlyoutX = x;
            // Anchors the flyout 22 px down, just under the 20 px button. The picker flyout is at
            // least 220 wide.
            selectFlyoutY = y + 22;
            selectFlyoutWidth = java.lang.Math.max(220, width);
            selectPendingValue = currentSelectValue(selectKey);
            selectFlyoutSearch = "";
            // Sound keys load the stored volume and pitch, reset the namespace filter to every
            // namespace among the values, and collapse the namespace list.
            if (isSoundSelectKey(selectKey)) {
                selectSoundVolume = soundVolumeForSelect(selectKey);
                selectSoundPitch = soundPitchForSelect(selectKey);
                selectedSoundNamespaces.clear();
                selectedSoundNamespaces.addAll(soundNamespaces(selectValues(selectKey)));
                soundNamespaceListOpen = false;
            }
            // Clears any file flyout so only the select flyout is open after reopen.
            fileFlyoutMode = "";
            reopen(page);
        });
    }

    private void addSelectButton(String selectKey, int x, int y, int width, String label, JsonObject object, String key, String[] values, String fallback) {
        String value = DialogueDocument.string(object, key, fallback);
        addButton(x, y, width, label + ": " + displaySelectValue(selectKey, value), button -> {
            syncVisibleFields();
            if (isSharedItemSelectKey(selectKey)) {
                LorvifenRpgMakerClientApi.openItemPicker(this, currentSelectValue(selectKey), id -> {
                    applyManager.applySelectValue(selectKey, id);
                    init();
                });
                return;
            }
            // These two keys build their values from the current document. The values passed in
            // are used for every other key.
            String[] dropdownValues = "route.goto".equals(selectKey) || "action.value".equals(selectKey) ? selectValues(selectKey) : values;
            // A plain inline dropdown is only used for non-empty lists that are not sound, FTB
            // Quests, shop, teleporter or advancement keys; those use the searchable flyout below.
            if (dropdownValues.length > 0 && !isSoundSelectKey(selectKey) && !isFtbQuestSelectKey(selectKey) && !selectKey.endsWith(".shop") && !selectKey.endsWith(".teleporter") && !selectKey.endsWith(".advancement")) {
                List<EditorInlineDropdown.Option> options = Arrays.stream(dropdownValues).map(id -> new EditorInlineDropdown.Option(id, displaySelectValue(selectKey, id))).toList();
                EditorDropdownLayer.open(this, font, button, options, currentSelectValue(selectKey), editorWidth(), editorHeight(), renderScale(), id -> {
                    applyManager.applySelectValue(selectKey, id);
                    reopen(page);
                });
                return;
            }
            selectFlyoutKey = selectKey;
            selectFlyoutScroll = 0;
            selectFlyoutX = x;
            selectFlyoutY = y + 22;
            // Unlike addPickerButton, the flyout width here is not raised to 220.
            selectFlyoutWidth = width;
            selectPendingValue = currentSelectValue(selectKey);
            selectFlyoutSearch = "";
            if (isSoundSelectKey(selectKey)) {
                selectSoundVolume = soundVolumeForSelect(selectKey);
                selectSoundPitch = soundPitchForSelect(selectKey);
                selectedSoundNamespaces.clear();
                selectedSoundNamespaces.addAll(soundNamespaces(dropdownValues));
                soundNamespaceListOpen = false;
            }
            fileFlyoutMode = "";
            reopen(page);
        });
        if (values.length > 0 || "route.goto".equals(selectKey) || "action.value".equals(selectKey)) {
            // Takes the last styled entry to be the button just added, and marks it as a choice
            // control.
            formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
        }
    }

    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        // Fields are at least 24 wide and always 18 high.
        int safeWidth = java.lang.Math.max(24, width);
        // Search boxes are reused so their typed text survives a rebuild
        EditBox widget = ("fileFlyoutSearch".equals(key) || "selectSearch".equals(key)) ? completeSearchBoxes.get(key) : null;
        if (widget == null) {
            widget = new EditorTextField(font, x, y, safeWidth, 18, LorvifenGameEditorText.literal(key));
        }
        EditorOwnerFormFlow.widget(widget, new EditorOwnerFormFlow.Rect(x, y, safeWidth, 18));
        setBoxMaxLength(widget, maxLength);
        setBoxBordered(widget, false);
        // Only writes when the text differs, so a reused search box that already holds the value
        // is left as it is.
        if (!getBoxValue(widget).equals(value == null ? "" : value)) {
            setBoxValue(widget, value);
        }
        // A later box with the same key replaces the earlier map entry, while fieldStyles keeps
        // both.
        boxes.put(key, widget);
        fieldStyles.add(new FieldStyle(widget, x, y, safeWidth, 18));
        addRenderableWidget(widget);
        return widget;
    }

    private EditBox addOverlayBox(String key, int x, int y, int width, String value, int maxLength) {
        EditBox widget = addBox(key, x, y, width, value, maxLength);
        overlayBoxes.add(widget);
        return widget;
    }

    private void attachCommandSuggestions(EditBox input) {
        commandInputBox = input;
        refreshCommandPreviewSuggestions();
    }

    private MultiLineEditBox addMultilineBox(String key, int x, int y, int width, int height, String value, int maxLength, int maxHeight) {
        // Multiline fields are at least 48 by 36.
        MultiLineEditBox widget = new EditorMultilineField(font, x, y, java.lang.Math.max(48, width), java.lang.Math.max(36, height), LorvifenGameEditorText.literal(key), LorvifenGameEditorText.literal(""));
        setMultilineMaxLength(widget, maxLength);
        setMultilineValue(widget, value == null ? "" : value);
        setMultilineValueListener(widget, next -> {
            int nextHeight = computeMultilineHeight(next, width, maxHeight);
            // Read before the height is changed, so the comparison below sees the old height.
            int oldHeight = widgetHeight(widget, height);
            setWidgetHeight(widget, nextHeight);
            if ("nodeText".equals(key) && page == 1) {
                // Styles are shifted using both the old and the new text, so this must run before
                // the node's text is overwritten.
                adjustNodeTextStylesForEdit(currentNode(), DialogueDocument.string(currentNode(), "text", ""), next == null ? "" : next);
                DialogueDocument.putString(currentNode(), "text", next == null ? "" : next);
                syncTextFx(currentNode());
                if (nextHeight != oldHeight) {
                    // Relayout only when the height actually changed, not on every keystroke.
                    relayoutMultilineField(key);
                }
            }
        });
        multilineBoxes.put(key, widget);
        multilineFieldStyles.add(new MultilineFieldStyle(widget, x, y, java.lang.Math.max(48, width), java.lang.Math.max(36, height)));
        addRenderableWidget(widget);
        return widget;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // An open dropdown gets the click first and hides everything beneath it.
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) {
            return true;
        }
        return handleMouseClicked(mouseX, mouseY, button);
    }

    /**
     * Each handler below may consume the click, so the order is the priority: flyouts and menus,
     * then overlays, drags and rows, then blueprint cards, then plain widgets.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        double mx = toEditorMouse(mouseX);
        double my = toEditorMouse(mouseY);
        if (completeClick(mx, my, button)) {
            return true;
        }
        if (textAlignment.isOpen()) {
            // While the alignment flyout is open, it decides every click, even ones it rejects.
            return textAlignment.clickFlyout(mx, my, button);
        }
        if (textAlignment.clickButton(mx, my, button, editorWidth(), editorHeight())) {
            // Closes the text style menu when the alignment button takes the click.
            textStyleRect = null;
            return true;
        }
        if (button == 1 && openNodeTextStyleMenu(mx, my)) {
            return true;
        }
        if (handleTextStyleMenuClick(mx, my, button)) {
            return true;
        }
        if (button == 0 && handleOverlayClick(mx, my)) {
            return true;
        }
        if (handleCommandSuggestionMouseClicked(mx, my, button)) {
            return true;
        }
        // Gets both the raw and the editor-space coordinates.
        if (button == 0 && beginNodeTextSelectionDrag(mouseX, mouseY, mx, my)) {
            return true;
        }
        Layout l = layout();
        boolean insideBody = insideContentBody(mx, my, l);
        if (button == 0 && updateChoicePulsePalette(mx, my)) {
            draggingChoicePulsePalette = true;
            return true;
        }
        if (button == 0 && page != 6 && !setsCollapsed && sidebarResizeRect(l).contains(mx, my)) {
            // Records whether a node name box exists and its text before syncVisibleFields runs.
            sidebarResizeHasPendingNodeName = boxes.get("nodeName") != null;
            sidebarResizePendingNodeName = boxes.get("nodeName") == null ? "" : field("nodeName");
            syncVisibleFields();
            // Grab offset from the sidebar edge at left + 8 + sidebarWidth. With left 10 and width
            // 150 the edge is at 168, so a click at 170 gives 2.
            sidebarResizeGrabOffsetX = (int) Math.round(mx) - (l.left + 8 + l.sidebarWidth);
            draggingSidebarResize = true;
            return true;
        }
        if (button == 0 && beginNodeSelectionDrag(mx, my)) {
            return true;
        }
        if (button == 0 && handleNodeRowClick(mx, my)) {
            return true;
        }
        if (button == 0 && pageScrollbarContains(mx, my, l)) {
            pageScrollbarGrabOffsetY = pageScrollbarGrabOffset(my, l);
            draggingPageScrollbar = true;
            // Applied at once, so a click on the track moves the thumb without waiting for a drag.
            updatePageScrollbarDrag(my);
            return true;
        }
        if (button == 0 && handleRouteRowClick(mx, my)) {
            return true;
        }
        if (button == 0 && handleChoiceRowClick(mx, my)) {
            return true;
        }
        if (button == 0 && handleConditionRowClick(mx, my)) {
            return true;
        }
        if (button == 0 && handleActionRowClick(mx, my)) {
            return true;
        }
        if (button == 0 && page == 6) {
            // Topmost card first
            for (int i = blueprintCards.size() - 1; i >= 0; i--) {
                BlueprintCard card = blueprintCards.get(i);
                if (card.contains(mx, my)) {
                    syncVisibleFields();
                    selectedNodeNames.clear();
                    // A click on a card makes it the current node, clears the multi-selection and
                    // starts a drag. The moved flag separates a plain click from a drag.
                    draft.root().addProperty("current", card.name);
                    resetNestedSelection();
                    draggingBlueprintName = card.name;
                    // The offset is kept in world space so the card does not jump under the cursor
                    // at any zoom.
                    draggingBlueprintOffsetX = blueprintWorldX(mx) - card.worldX;
                    draggingBlueprintOffsetY = blueprintWorldY(my) - card.worldY;
                    blueprintDragMoved = false;
                    return true;
                }
            }
        }
        // Scrollable widgets outside the content body are skipped, so fields scrolled out of view
        // cannot take clicks. The first widget that accepts gets focus.
        for (GuiEventListener widget : children()) {
            if (isScrollableWidget(widget, l) && !insideBody) {
                continue;
            }
            if (completeAllows(widget, mx, my) && invokeMouseClicked(widget, mx, my, button)) {
                invokeFocus(widget);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        // Dropdown drags come first, as with clicks.
        if (EditorDropdownLayer.drag(this, mouseY)) {
            return true;
        }
        return handleMouseDragged(mouseX, mouseY, button, dx, dy);
    }

    private boolean handleMouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        double mx = toEditorMouse(mouseX);
        double my = toEditorMouse(mouseY);
        // Multiline scrollbar drags win over every other drag.
        for (MultiLineEditBox scrollTarget : multilineBoxes.values()) {
            if (EditorMultilineScrollbar.dragged(scrollTarget, mx, my, button)) {
                return true;
            }
        }
        if (textAlignment.dragFlyout(mx, my, button)) {
            return true;
        }
        if (completeDrag(mx, my, button)) {
            return true;
        }
        if (button == 0 && draggingChoicePulsePalette) {
            updateChoicePulsePalette(mx, my);
            return true;
        }
        // The deltas go through the same mapping as the positions, so widgets get editor-space
        // movement.
        double sdx = toEditorMouse(mouseX + dx) - mx;
        double sdy = toEditorMouse(mouseY + dy) - my;
        if (button == 0 && draggingSidebarResize) {
            updateSidebarResize(mx, false);
            return true;
        }
        if (button == 0 && draggingNodeSelection) {
            updateNodeSelectionDrag(mx, my);
            return true;
        }
        if (button == 0 && !draggingListType.isBlank()) {
            updateListDrag(mx, my);
            return true;
        }
        if (button == 0 && updateTextStylePaletteFromMouse(mx, my)) {
            return true;
        }
        if (button == 0 && draggingNodeTextSelection) {
            MultiLineEditBox textBox = multilineBoxes.get("nodeText");
            boolean handled = textBox != null && invokeMouseDragged(textBox, mx, my, button, sdx, sdy);
            // While selecting node text, the drag is consumed whenever the box exists, even if it
            // did not handle it.
            return handled || textBox != null;
        }
        if (button == 0 && draggingSelectScrollbar) {
            updateSelectFlyoutScrollbarDrag(my);
            return true;
        }
        if (button == 0 && draggingFileFlyoutScrollbar) {
            updateFileFlyoutScrollbarDrag(my);
            return true;
        }
        if (button == 0 && draggingPageScrollbar) {
            updatePageScrollbarDrag(my);
            return true;
        }
        if (button == 0 && page == 6 && !draggingBlueprintName.isBlank()) {
            BlueprintCard active = null;
            for (BlueprintCard card : blueprintCards) {
                if (card.name.equals(draggingBlueprintName)) {
                    active = card;
                    break;
                }
            }
            if (active == null) {
                // The dragged card may no longer exist after a rebuild; the drag is then not
                // consumed.
                return false;
            }
            // Used before the graph has been drawn: inset 18 on each side, 74 at the top and 18 at
            // the bottom.
            BlueprintRect r = blueprintGraphRect == null ? new BlueprintRect(layout().left + 18, layout().top + 74, layout().width - 36, layout().height - 92) : blueprintGraphRect;
            // Card size without zoom, used to keep the card inside the graph area
            int baseW = Math.max(1, (int) Math.round(active.width / Math.max(0.05, blueprintZoom)));
            int baseH = Math.max(1, (int) Math.round(active.height / Math.max(0.05, blueprintZoom)));
            // Margins of 6 on the left, 8 at the top and 6 on the right and bottom.
            int minX = r.x + 6, minY = r.y + 8;
            int maxX = r.x + blueprintWorldSpan(r.width) - baseW - 6;
            int maxY = r.y + blueprintWorldSpan(r.height) - baseH - 6;
            // Math.max keeps the range valid when a card is larger than the graph; it is then
            // pinned at the minimum.
            int worldX = clamp((int) Math.round(blueprintWorldX(mx) - draggingBlueprintOffsetX), minX, Math.max(minX, maxX));
            int worldY = clamp((int) Math.round(blueprintWorldY(my) - draggingBlueprintOffsetY), minY, Math.max(minY, maxY));
            active.worldX = worldX;
            active.worldY = worldY;
            active.x = blueprintScreenX(worldX);
            active.y = blueprintScreenY(worldY);
            // The world position is what gets stored; the screen position is derived from it.
            storeBlueprintPosition(active.name, worldX, worldY);
            blueprintDragMoved = true;
            return true;
        }
        Layout l = layout();
        boolean insideBody = insideContentBody(mx, my, l);
        // Same body filtering as for clicks.
        for (GuiEventListener widget : children()) {
            if (isScrollableWidget(widget, l) && !insideBody) {
                continue;
            }
            if (completeAllows(widget, mx, my) && invokeMouseDragged(widget, mx, my, button, sdx, sdy)) {
                return true;
            }
        }
        return false;
    }
}
