package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorMultilineScrollbar;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.faction.FactionSettings;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;

final class FactionEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    /**
     * One shared instance serializes the draft for undo, so the same draft always gives the same
     * text.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();

    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();

    private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();

    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();

    private final List<HitRow> stateRows = new ArrayList<>();

    private final List<HitRow> managedFactionRows = new ArrayList<>();

    private final List<HitRow> factionRows = new ArrayList<>();

    private final List<HitRow> guiRows = new ArrayList<>();

    private final List<HitRow> settingsRows = new ArrayList<>();

    private final List<HitRow> factionPickerRows = new ArrayList<>();

    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);

    /**
     * Starts as the default settings JSON until it is replaced.
     */
    private JsonObject draft = FactionSettings.defaults().toJson();

    private Tab activeTab = Tab.STATUSES;

    private boolean dirty;

    /**
     * 0 means no resize is in progress; drag and release both test for non-zero.
     */
    private int resizingPanel;

    private boolean guiPickerOpen;

    private boolean factionPickerOpen;

    private boolean settingsLoadOpen;

    private boolean settingsSaveAsOpen;

    private boolean closeConfirmOpen;

    private boolean listScrollbarDragging;

    private int listScrollbarGrabOffsetY;

    private boolean guiScrollbarDragging;

    private int guiScrollbarGrabOffsetY;

    private boolean factionPickerScrollbarDragging;

    private int factionPickerScrollbarGrabOffsetY;

    /**
     * Written into every restored undo snapshot as its revision.
     */
    private long activeRevision;

    private int selectedState;

    private int stateScroll;

    private int factionScroll;

    private int selectedManagedFaction;

    private int managedFactionScroll;

    private PickerPurpose factionPickerPurpose = PickerPurpose.HOSTILE;

    private String factionPickerSearch = "";

    private int factionPickerScroll;

    /**
     * Keeps pick order and ignores duplicates. In the STATE_SCOPE mode it holds at most one id.
     */
    private final Set<Integer> factionPickerSelection = new LinkedHashSet<>();

    private boolean factionOrderDragging;

    private boolean factionOrderDragMoved;

    private double factionOrderDragStartX;

    private double factionOrderDragStartY;

    private int guiScroll;

    private String guiSearch = "";

    private String selectedGui = "";

    private int settingsScroll;

    private String settingsSearch = "";

    private String selectedSettingsEntry = "@active/settings.json";

    private boolean settingsScrollbarDragging;

    private int settingsScrollbarGrabOffsetY;

    private ModalRect textStyleRect;

    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();

    private ModalRect colorPickerRect;

    private String status = "";

    private ListViewport guiViewport;

    private ListViewport settingsViewport;

    private ListViewport factionPickerViewport;

    private ListViewport stateViewport;

    private ListViewport managedFactionViewport;

    private ListViewport factionViewport;

    // Index of the first child that belongs to an open overlay.
    private int overlayChildStart = Integer.MAX_VALUE;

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

    private enum PickerPurpose {
        HOSTILE,
        STATE_SCOPE
    }

    /**
     * One entry in the faction picker. Only its id is stored in the picker selection.
     */
    private record FactionCatalog(int id, String name, String color, boolean hidden) {
    }

    /**
     * Position and size of a multiline box. The box is what receives scrollbar drags and releases.
     */
    private static final class MultilineFieldStyle {
        MultiLineEditBox box;
        int x;
        int y;
        int width;
        int height;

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

    /**
     * Routes a press in priority order: label viewport, panel resize, alignment flyout,
     * description alignment button, style menu, color picker, modal dialogs, and finally the base
     * form and its row lists. Every dialog branch returns true even on a miss, so nothing
     * underneath reacts while it is open.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (GuiComponentLabelViewport.clicked(this, mouseX, mouseY, button)) {
            return true;
        }
        double editorX = toEditorMouse(mouseX);
        double editorY = toEditorMouse(mouseY);
        if (beginPanelResize(editorX, editorY, button)) {
            return true;
        }
        // An open alignment flyout takes every press.
        if (textAlignment.isOpen()) {
            return textAlignment.clickFlyout(editorX, editorY, button);
        }
        if (fullForms.allows(multilineFields.get("presentation.description"), editorX, editorY)
                && textAlignment.clickButton(editorX, editorY, button, editorWidth(), editorHeight())) {
            return true;
        }
        if (textStyleRect != null) {
            return handleTextStyleMenuClick(editorX, editorY, button);
        }
        if (colorPickerRect != null) {
            return handleColorPickerClick(editorX, editorY, button);
        }
        // Only overlay children see the press, and it is consumed either way.
        if (closeConfirmOpen) {
            dispatchOverlayChildren(editorX, editorY, button);
            return true;
        }
        if (settingsLoadOpen) {
            // The scrollbar thumb is tried before the overlay widgets and rows, so grabbing it
            // never also selects a row.
            if (button == 0 && beginSettingsScrollbarDrag(editorX, editorY)) {
                return true;
            }
            if (dispatchOverlayChildren(editorX, editorY, button)) {
                return true;
            }
            if (button == 0) {
                List<String> filteredSettings = filteredSettingsEntries();
                for (HitRow row : settingsRows) {
                    // The row index is checked against the current filtered list, so a row with no
                    // matching entry is ignored.
                    if (row.contains(editorX, editorY)
                            && row.index >= 0
                            && row.index < filteredSettings.size()
                    ) {
                        selectedSettingsEntry = filteredSettings.get(row.index);
                        return true;
                    }
                }
            }
            return true;
        }
        if (settingsSaveAsOpen) {
            dispatchOverlayChildren(editorX, editorY, button);
            return true;
        }
        if (guiPickerOpen) {
            if (button == 0 && beginGuiScrollbarDrag(editorX, editorY)) {
                return true;
            }
            if (dispatchOverlayChildren(editorX, editorY, button)) {
                return true;
            }
            if (button == 0) {
                List<String> files = filteredGuiFiles();
                for (HitRow row : guiRows) {
                    if (row.contains(editorX, editorY) && row.index >= 0 && row.index < files.size()) {
                        selectedGui = files.get(row.index);
                        return true;
                    }
                }
            }
            return true;
        }
        if (factionPickerOpen) {
            if (button == 0 && beginFactionPickerScrollbarDrag(editorX, editorY)) {
                return true;
            }
            if (dispatchOverlayChildren(editorX, editorY, button)) {
                return true;
            }
            if (button == 0) {
                List<FactionCatalog> entries = filteredFactionPickerEntries();
                for (HitRow row : factionPickerRows) {
                    if (row.contains(editorX, editorY)
                            && row.index >= 0
                            && row.index < entries.size()
                    ) {
                        int id = entries.get(row.index).id;
                        // A state scope holds a single faction; hostile picks toggle.
                        if (factionPickerPurpose == PickerPurpose.STATE_SCOPE) {
                            factionPickerSelection.clear();
                            factionPickerSelection.add(id);
                        } else if (!factionPickerSelection.remove(id)) {
                            factionPickerSelection.add(id);
                        }
                        return true;
                    }
                }
            }
            return true;
        }
        if (fullForms.allows(multilineFields.get("presentation.description"), editorX, editorY)
                && textAlignment.clickButton(editorX, editorY, button, editorWidth(), editorHeight())) {
            closeTextStyleMenu();
            return true;
        }
        if (button == 1 && openDescriptionTextStyleMenu(editorX, editorY)) {
            return true;
        }
        if (button == 0 && beginListScrollbarDrag(editorX, editorY)) {
            return true;
        }
        if (fullForms.click(editorX, editorY, button)) {
            return true;
        }
        if (dispatchChildren(editorX, editorY, button)) {
            return true;
        }
        // Row lists react only to the left button, and only where fullForms allows the named form
        // at that point.
        if (button == 0) {
            for (HitRow row : stateRows) {
                if (!fullForms.allows("states", editorX, editorY) || !row.contains(editorX, editorY)) {
                    continue;
                }
                // syncActiveTab runs while the old selection is still set. init() then rebuilds
                // the screen for the new selection.
                syncActiveTab();
                selectedState = row.index;
                init();
                return true;
            }
            for (HitRow row : managedFactionRows) {
                if (!fullForms.allows("managed", editorX, editorY) || !row.contains(editorX, editorY)) {
                    continue;
                }
                syncActiveTab();
                selectedManagedFaction = row.index;
                init();
                return true;
            }
            for (HitRow row : factionRows) {
                if (!fullForms.allows("factions", editorX, editorY) || !row.contains(editorX, editorY)) {
                    continue;
                }
                syncActiveTab();
                // Faction rows do not change any selection on a press; they only begin a possible
                // reorder drag.
                beginFactionOrderDrag(row, editorX, editorY);
                return true;
            }
        }
        return false;
    }

    private boolean dispatchChildren(double x, double y, int button) {
        return dispatchChildren(x, y, button, 0, children().size());
    }

    private boolean dispatchOverlayChildren(double x, double y, int button) {
        return dispatchChildren(x, y, button, baseEnd(overlayChildStart, children().size()), children().size());
    }

    private boolean dispatchChildren(double x, double y, int button, int fromInclusive, int toExclusive) {
        // Iterates a snapshot of the children, because a handler may call init() and rebuild the
        // live list partway through the loop.
        List<? extends GuiEventListener> listeners = List.copyOf(children());
        // Both bounds are clamped to the snapshot size, and to is never below from. An
        // out-of-range start therefore gives an empty range rather than an exception.
        int from = clamp(fromInclusive, 0, listeners.size());
        int to = clamp(toExclusive, from, listeners.size());
        for (int index = from; index < to; index++) {
            GuiEventListener listener = listeners.get(index);
            // Only listeners the full-form flow allows at this point receive the click.
            if (fullForms.allows(listener, x, y) && invokeMouseClicked(listener, x, y, button)) {
                // Focus moves only to the listener that consumed the click.
                invokeFocus(listener);
                return true;
            }
        }
        return false;
    }

    /**
     * Drag handlers are tried in a fixed order: panel resize, style labels, multiline scrollbars,
     * alignment flyout, then the rest. The first one that consumes the drag stops the chain.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (resizingPanel != 0 && button == 0) {
            resizePanels(toEditorMouse(mouseX));
            return true;
        } else if (styleLabels.drag(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) {
            return true;
        }
        for (MultilineFieldStyle field : multilineFieldStyles) {
            if (EditorMultilineScrollbar.dragged(
                    field.box,
                    toEditorMouse(mouseX),
                    toEditorMouse(mouseY),
                    button
            )) {
                return true;
            }
        }
        if (textAlignment.dragFlyout(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) {
            return true;
        }
        return handleMouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // A left release always ends a panel resize, before any other handler sees it.
        if (resizingPanel != 0 && button == 0) {
            resizingPanel = 0;
            return true;
        } else if (styleLabels.release(button)) {
            return true;
        }
        // Uses |= rather than || so that released() runs on every box, even after one has already
        // consumed the release.
        boolean internalReleaseWasConsumed = false;
        // The release goes to every multiline scrollbar, not only to the first one that consumes it.
        for (MultilineFieldStyle field : multilineFieldStyles) {
            internalReleaseWasConsumed |= EditorMultilineScrollbar.released(field.box, button);
        }
        if (internalReleaseWasConsumed) {
            return true;
        }
        if (textAlignment.releaseFlyout(button)) {
            return true;
        }
        return handleMouseReleased(mouseX, mouseY, button);
    }

    /**
     * Handles only left-button drags; the label viewport is the one exception. At most one drag
     * branch runs, checked from the color picker down to the plain list scrollbar.
     */
    private boolean handleMouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (GuiComponentLabelViewport.dragged(this, mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0) {
            return false;
        }
        double editorX = toEditorMouse(mouseX);
        double editorY = toEditorMouse(mouseY);
        if (fullForms.drag(editorX, editorY, button)) {
            return true;
        }
        if (colorPickerRect != null) {
            updateColorPicker(editorX, editorY);
            return true;
        } else if (factionOrderDragging) {
            // A row only starts moving once the pointer passes the activation test from the press
            // point. A plain click on a faction row therefore never reorders it. Once set, the
            // moved flag stays set until the drag ends.
            if (!factionOrderDragMoved && EditorListDragUi.activated(
                    factionOrderDragStartX,
                    factionOrderDragStartY,
                    editorX,
                    editorY
            )) {
                factionOrderDragMoved = true;
            }
            if (factionOrderDragMoved) {
                updateFactionOrderDrag(editorX, editorY);
            }
            return true;
        } else if (guiScrollbarDragging) {
            updateGuiScrollFromMouse(editorY);
            return true;
        } else if (settingsScrollbarDragging) {
            updateSettingsScrollFromMouse(editorY);
            return true;
        } else if (factionPickerScrollbarDragging) {
            updateFactionPickerScrollFromMouse(editorY);
            return true;
        } else if (listScrollbarDragging) {
            updateListScrollFromMouse(editorY);
            return true;
        } else {
            GuiEventListener focused = focusedWidget();
            // While an overlay is open, only its own widgets receive drags.
            if (blockingFlyoutOpen() && !isOverlayChild(focused)) {
                return true;
            }
            return focused != null
                    && invokeMouseDragged(
                    focused,
                    editorX,
                    editorY,
                    button,
                    deltaX / renderScale(),
                    deltaY / renderScale()
            );
        }
    }

    private boolean handleMouseReleased(double mouseX, double mouseY, int button) {
        if (GuiComponentLabelViewport.released(this, button)) {
            return true;
        }
        if (button != 0) {
            return false;
        } else if (fullForms.release(button)) {
            return true;
        } else if (factionOrderDragging) {
            // The final position is applied only if the drag actually moved.
            // finishFactionOrderDrag runs either way, so a press with no movement still ends the
            // drag.
            if (factionOrderDragMoved) {
                updateFactionOrderDrag(toEditorMouse(mouseX), toEditorMouse(mouseY));
            }
            finishFactionOrderDrag();
            return true;
        } else if (!guiScrollbarDragging
                && !listScrollbarDragging
                && !settingsScrollbarDragging
                && !factionPickerScrollbarDragging) {
            GuiEventListener focused = focusedWidget();
            if (blockingFlyoutOpen() && !isOverlayChild(focused)) {
                return true;
            }
            return focused != null && invokeMouseReleased(focused, toEditorMouse(mouseX), toEditorMouse(mouseY), button);
        } else {
            // A single left release clears all four scrollbar drags and their grab offsets,
            // whichever one was active.
            guiScrollbarDragging = false;
            listScrollbarDragging = false;
            settingsScrollbarDragging = false;
            factionPickerScrollbarDragging = false;
            guiScrollbarGrabOffsetY = 0;
            listScrollbarGrabOffsetY = 0;
            settingsScrollbarGrabOffsetY = 0;
            factionPickerScrollbarGrabOffsetY = 0;
            return true;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        // While the style menu is open, the wheel goes only to its labels and is always consumed.
        if (textStyleRect != null) {
            styleLabels.wheel(toEditorMouse(mouseX), toEditorMouse(mouseY), delta);
            return true;
        } else if (textAlignment.wheelFlyout(toEditorMouse(mouseX), toEditorMouse(mouseY), delta)) {
            return true;
        }
        return handleMouseScrolled(mouseX, mouseY, delta);
    }

    private boolean handleMouseScrolled(double mouseX, double mouseY, double deltaY) {
        if (GuiComponentLabelViewport.wheel(this, mouseX, mouseY, deltaY)) {
            return true;
        }
        double editorX = toEditorMouse(mouseX);
        double editorY = toEditorMouse(mouseY);
        // Only the sign of the wheel delta counts: up gives -1 and down gives +1, and each notch
        // moves 30 pixels. A delta of 3.0 moves the same as 1.0. Example: stateScroll 45 with one
        // notch down becomes 75, then is clamped to the viewport's maxScroll.
        int notches = deltaY > 0.0 ? -1 : deltaY < 0.0 ? 1 : 0;
        // A zero delta, or an open close confirmation, leaves the scroll unconsumed.
        if (notches == 0 || closeConfirmOpen) {
            return false;
        } else if (settingsLoadOpen) {
            EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
            if (inside(editorX, editorY, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight())) {
                settingsScroll = clamp(
                        settingsScroll + notches * 30,
                        0,
                        settingsViewport == null ? 0 : settingsViewport.maxScroll()
                );
            }
            return true;
        } else if (guiPickerOpen) {
            EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
            if (!inside(editorX, editorY, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight())) {
                return true;
            }
            // With no viewport yet, the upper bound is 0, which pins the scroll to the top.
            guiScroll = clamp(guiScroll + notches * 30, 0, guiViewport == null ? 0 : guiViewport.maxScroll());
            return true;
        } else if (factionPickerOpen) {
            EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
            if (inside(editorX, editorY, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight())) {
                factionPickerScroll = clamp(
                        factionPickerScroll + notches * 30,
                        0,
                        factionPickerViewport == null ? 0 : factionPickerViewport.maxScroll()
                );
            }
            return true;
        } else if (settingsSaveAsOpen || textStyleRect != null || colorPickerRect != null) {
            return true;
        } else {
            // List scrolling applies only to the list of the active tab. The rows are rebuilt
            // afterwards so their hit areas follow the new offset.
            if (activeTab == Tab.STATUSES
                    && stateViewport != null
                    && stateViewport.contains(editorX, editorY)
            ) {
                stateScroll = clamp(stateScroll + notches * 30, 0, stateViewport.maxScroll());
                populateCompleteRows();
                return true;
            } else if (activeTab == Tab.FACTION_MANAGEMENT
                    && managedFactionViewport != null
                    && managedFactionViewport.contains(editorX, editorY)
            ) {
                managedFactionScroll = clamp(
                        managedFactionScroll + notches * 30,
                        0,
                        managedFactionViewport.maxScroll()
                );
                populateCompleteRows();
                return true;
            } else if (activeTab == Tab.PRESENTATION
                    && factionViewport != null
                    && factionViewport.contains(editorX, editorY)
            ) {
                factionScroll = clamp(factionScroll + notches * 30, 0, factionViewport.maxScroll());
                populateCompleteRows();
                return true;
            }
            // Scrolls outside every list fall through to the form flow, which gets the raw delta
            // rather than notches.
            return fullForms.wheel(editorX, editorY, deltaY);
        }
    }

    /**
     * Key codes are the GLFW ones: 256 is Escape, and 257 and 335 are Enter and keypad Enter. List
     * clipboard shortcuts run first. Escape works even while a dialog is open. The style menu,
     * color picker and alignment flyout swallow every other key.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (handleListClipboard(keyCode, modifiers)) {
            return true;
        } else if (keyCode == 256) {
            // Escape closes the alignment flyout first, then the screen.
            if (textAlignment.isOpen()) {
                textAlignment.close();
            } else {
                onClose();
            }
            return true;
        } else if (textStyleRect != null || colorPickerRect != null || textAlignment.isOpen()) {
            return true;
        } else if (!settingsLoadOpen
                && !settingsSaveAsOpen
                && !guiPickerOpen
                && !factionPickerOpen
                && !closeConfirmOpen
                && EditorShortcutController.undo(this, keyCode, modifiers, this::undoEditorChange)
        ) {
            return true;
        } else if (!settingsLoadOpen
                && !settingsSaveAsOpen
                && !guiPickerOpen
                && !factionPickerOpen
                && !closeConfirmOpen
                && EditorShortcutController.redo(this, keyCode, modifiers, this::redoEditorChange)
        ) {
            return true;
        } else if ((keyCode == 257 || keyCode == 335) && settingsLoadOpen) {
            // Enter or keypad Enter confirms the open settings dialog.
            loadSelectedSettings();
            return true;
        } else if ((keyCode == 257 || keyCode == 335) && settingsSaveAsOpen) {
            saveAsPreset();
            return true;
        } else if (!settingsLoadOpen
                && !settingsSaveAsOpen
                && !guiPickerOpen
                && !factionPickerOpen
                && !closeConfirmOpen
                && EditorShortcutController.save(this, keyCode, modifiers, this::save)
        ) {
            return true;
        } else if (EditorFocusTraversal.handleTabWidgets(this, inputWidgets(), keyCode, modifiers)) {
            return true;
        } else {
            GuiEventListener focused = focusedWidget();
            if (blockingFlyoutOpen() && !isOverlayChild(focused)) {
                return true;
            }
            boolean consumed = focused != null && invokeKeyPressed(focused, keyCode, scanCode, modifiers);
            // A consumed key in a dialog's search field refilters the list, so its scroll returns
            // to the top. Outside dialogs, every consumed key records an undo snapshot.
            if (consumed && settingsLoadOpen) {
                settingsSearch = value("settings.search");
                settingsScroll = 0;
            } else if (consumed && guiPickerOpen) {
                guiSearch = value("gui.search");
                guiScroll = 0;
            } else if (consumed && factionPickerOpen) {
                factionPickerSearch = value("faction_picker.search");
                factionPickerScroll = 0;
            } else if (consumed) {
                recordTextEdit();
            }
            return consumed;
        }
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typing is ignored while any modal or the close confirmation is open.
        if (textStyleRect != null || colorPickerRect != null || closeConfirmOpen || textAlignment.isOpen()) {
            return true;
        }
        GuiEventListener focused = focusedWidget();
        if (blockingFlyoutOpen() && !isOverlayChild(focused)) {
            return true;
        }
        boolean consumed = focused != null && invokeCharTyped(focused, codePoint, modifiers);
        if (consumed && settingsLoadOpen) {
            settingsSearch = value("settings.search");
            settingsScroll = 0;
        } else if (consumed && guiPickerOpen) {
            guiSearch = value("gui.search");
            guiScroll = 0;
        } else if (consumed && factionPickerOpen) {
            factionPickerSearch = value("faction_picker.search");
            factionPickerScroll = 0;
        } else if (consumed) {
            recordTextEdit();
        }
        return consumed;
    }

    private void recordTextEdit() {
        syncActiveTab();
        // The draft is synced from the tab before it is serialized for the history.
        undoHistory.record(GSON.toJson(draft), "text-input");
    }

    private void undoEditorChange() {
        syncActiveTab();
        // The current JSON is handed to the history, and whatever it returns is restored. A null
        // or blank result does nothing.
        restoreUndoSnapshot(undoHistory.undo(GSON.toJson(draft)));
    }

    private void redoEditorChange() {
        syncActiveTab();
        restoreUndoSnapshot(undoHistory.redo(GSON.toJson(draft)));
    }

    private void restoreUndoSnapshot(String json) {
        if (json == null || json.isBlank()) {
            return;
        }
        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (parsed == null || !parsed.isJsonObject()) {
                throw new IllegalArgumentException("undo snapshot root is not an object");
            }
            // draft is only replaced after the root has been checked. A malformed or non-object
            // snapshot therefore leaves the current draft untouched and only sets the status.
            draft = parsed.getAsJsonObject().deepCopy();
            // The restored snapshot keeps the revision currently active on the server.
            draft.addProperty("revision", activeRevision);
            // The restored state counts as unsaved, even when it matches what was last saved.
            dirty = true;
            status = tr("lorvifen.faction_editor.status.unsaved");
            init();
        } catch (RuntimeException exception) {
            status = tr("lorvifen.faction_editor.status.validation_failed", safeMessage(exception));
        }
    }
}
