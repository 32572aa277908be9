package net.lorvifen.gameeditor.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.lorvifen.gameeditor.LorvifenGameEditorUtil;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private final EditorLabelList completeCommandRows = new EditorLabelList();
    private final int entityId;
    private final List<Button> overlayButtons = new ArrayList<>();
    private final List<EditBox> overlayBoxes = new ArrayList<>();
    private final List<ImportEntryCard> importEntryCards = new ArrayList<>();
    private final List<SelectEntryCard> selectEntryCards = new ArrayList<>();
    private final Map<String, EditBox> boxes = new HashMap<>();
    private final ClientCommandCompletion commandCompletion = new ClientCommandCompletion();
    private EditBox commandInputBox;
    private final List<String> commandPreviewSuggestions = new ArrayList<>();
    private String commandPreviewQuery;
    private int commandPreviewSelectedIndex;
    private BlueprintRect commandPreviewRect;
    private boolean commandPreviewGuideOnly;
    private BlueprintRect fileFlyoutRect;
    private BlueprintRect selectFlyoutRect;
    private final ApplyManager applyManager = new ApplyManager();
    private BlueprintRect textStyleRect;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private final LinkedHashSet<String> nodeSelectionDragVisited = new LinkedHashSet<>();
    private boolean draggingNodeSelection;
    private int page;
    private String fileFlyoutMode;
    private int fileFlyoutScroll;
    private String importSelectedPath;
    private String selectFlyoutKey;
    private int selectFlyoutScroll;
    private boolean draggingSelectScrollbar;
    private boolean draggingFileFlyoutScrollbar;
    private int selectScrollbarGrabOffsetY;
    private int fileFlyoutScrollbarGrabOffsetY;
    private String selectPendingValue;
    private String selectFlyoutSearch;
    private boolean soundNamespaceListOpen;
    /**
     * An empty string means no list drag is in progress. Callers test it with isBlank.
     */
    private String draggingListType = "";
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;
    private BlueprintRect closeConfirmRect;
    private BlueprintRect closeDiscardRect;
    private BlueprintRect closeCancelRect;
    private boolean deleteConfirmOpen;
    private String deleteConfirmTarget = "";
    private BlueprintRect deleteConfirmRect;
    private BlueprintRect deleteConfirmYesRect;
    private BlueprintRect deleteConfirmCancelRect;

    private static final class Layout {
        final int left;
        final int top;
        final int width;
        final int height;
        final int sidebarWidth;
        final int mainX;
        final int mainWidth;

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

    private static final class ImportEntryCard {
        int x;
        int y;
        int width;
        int height;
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

        /**
         * The bounds are inclusive, so a card of width w accepts w + 1 columns.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * The delete icon is a 16x16 area inset 6 from the right edge and 5 from the top.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6 && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    private static final class SelectEntryCard {
        int x;
        int y;
        int width;
        int height;
        final String value;
        final String display;
        final boolean selected;

        SelectEntryCard(int x, int y, int width, int height, String value, String display, boolean selected) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            // A null value becomes "", and a blank display falls back to the value, so the card
            // always shows some text.
            this.value = value == null ? "" : value;
            this.display = display == null || display.isBlank() ? this.value : display;
            this.selected = selected;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    /**
     * Once any overlay rect exists, this always returns true, so the screen beneath never gets the
     * click. The checks run in this order: delete confirm, close confirm, scrollbars, select
     * cards, import cards, boxes, buttons. A click inside a flyout is swallowed, and a click
     * outside closes it.
     */
    private boolean handleOverlayClick(double mouseX, double mouseY) {
        // A non-null rect is what marks an overlay as shown for click routing.
        boolean hasOverlay = fileFlyoutRect != null || selectFlyoutRect != null || closeConfirmRect != null || deleteConfirmRect != null;
        if (!hasOverlay) {
            return false;
        }
        if (deleteConfirmOpen) {
            if (deleteConfirmYesRect != null && deleteConfirmYesRect.contains(mouseX, mouseY)) {
                // The target is copied before the fields are cleared, so the delete receives the
                // value that was confirmed.
                String target = deleteConfirmTarget;
                deleteConfirmOpen = false;
                deleteConfirmTarget = "";
                deleteSelectedDialogueSet(target);
                reopen(page);
                return true;
            }
            if (deleteConfirmCancelRect != null && deleteConfirmCancelRect.contains(mouseX, mouseY)) {
                deleteConfirmOpen = false;
                deleteConfirmTarget = "";
                init();
                return true;
            }
            // While the delete prompt is open, a click anywhere else is consumed and does nothing.
            return true;
        }
        if (closeConfirmOpen) {
            if (closeDiscardRect != null && closeDiscardRect.contains(mouseX, mouseY)) {
                leaveEditorWithoutPrompt();
                return true;
            }
            if (closeCancelRect != null && closeCancelRect.contains(mouseX, mouseY)) {
                closeConfirmOpen = false;
                returnToApplyUiPending = false;
                init();
                return true;
            }
            // The close prompt is modal in the same way.
            return true;
        }
        if (selectFlyoutScrollbarContains(mouseX, mouseY)) {
            selectScrollbarGrabOffsetY = selectFlyoutScrollbarGrabOffset(mouseY);
            draggingSelectScrollbar = true;
            updateSelectFlyoutScrollbarDrag(mouseY);
            return true;
        }
        if (fileFlyoutScrollbarContains(mouseX, mouseY)) {
            fileFlyoutScrollbarGrabOffsetY = fileFlyoutScrollbarGrabOffset(mouseY);
            draggingFileFlyoutScrollbar = true;
            updateFileFlyoutScrollbarDrag(mouseY);
            return true;
        }
        for (SelectEntryCard card : selectEntryCards) {
            if (completeAllows(card, mouseX, mouseY) && card.contains(mouseX, mouseY)) {
                syncSelectSearchField();
                // For sound keys, an open namespace list toggles the clicked namespace. Otherwise
                // the value is only staged as pending and the flyout stays open. Other keys apply
                // the value at once and reset all flyout state.
                if (isSoundSelectKey(selectFlyoutKey) && soundNamespaceListOpen) {
                    toggleSoundNamespace(card.value);
                } else if (isSoundSelectKey(selectFlyoutKey)) {
                    selectPendingValue = card.value;
                } else {
                    syncVisibleFields();
                    applyManager.applySelectValue(selectFlyoutKey, card.value);
                    selectFlyoutKey = "";
                    selectFlyoutScroll = 0;
                    selectPendingValue = "";
                    selectFlyoutSearch = "";
                }
                reopen(page);
                return true;
            }
        }
        if (isFileFlyoutListMode()) {
            for (ImportEntryCard card : importEntryCards) {
                if (completeAllows(card, mouseX, mouseY) && card.contains(mouseX, mouseY)) {
                    importSelectedPath = card.path.toString();
                    // In export mode a pick resets the scroll and rebuilds. In import mode only
                    // the path is recorded.
                    if ("export".equals(fileFlyoutMode)) {
                        fileFlyoutScroll = 0;
                        reopen(page);
                    }
                    return true;
                }
            }
        }
        for (EditBox box : overlayBoxes) {
            if (completeAllows(box, mouseX, mouseY) && invokeMouseClicked(box, mouseX, mouseY, 0)) {
                invokeFocus(box);
                return true;
            }
        }
        for (Button overlayButton : overlayButtons) {
            if (completeAllows(overlayButton, mouseX, mouseY) && invokeMouseClicked(overlayButton, mouseX, mouseY, 0)) {
                return true;
            }
        }
        if (fileFlyoutRect != null && fileFlyoutRect.contains(mouseX, mouseY)) {
            return true;
        }
        if (selectFlyoutRect != null && selectFlyoutRect.contains(mouseX, mouseY)) {
            return true;
        }
        // A click outside every flyout closes both of them and clears the pending import path and
        // the search text.
        fileFlyoutMode = "";
        selectFlyoutKey = "";
        importSelectedPath = "";
        selectFlyoutSearch = "";
        reopen(page);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        if (EditorDropdownLayer.wheel(this, delta)) {
            return true;
        }
        // While a list row is being dragged, the wheel is swallowed so nothing scrolls under the
        // drag.
        if (!draggingListType.isBlank()) {
            return true;
        }
        // Every hit test below uses editor coordinates, not raw screen coordinates.
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        if (textAlignment.wheelFlyout(editorMouseX, editorMouseY, delta)) {
            return true;
        }
        if (completeWheel(editorMouseX, editorMouseY, delta)) {
            return true;
        }
        if (scrollFileFlyout(editorMouseX, editorMouseY, delta)) {
            return true;
        }
        if (scrollSelectFlyout(editorMouseX, editorMouseY, delta)) {
            return true;
        }
        if (isCommandInputFocused() && commandPreviewRect != null && commandPreviewRect.contains(editorMouseX, editorMouseY)) {
            if (completeCommandRows.wheel(editorMouseX, editorMouseY, delta)) {
                return true;
            }
        }
        if (scrollBlueprintZoom(editorMouseX, editorMouseY, delta)) {
            return true;
        }
        if (scrollRouteRows(editorMouseX, editorMouseY, delta)) {
            return true;
        }
        if (scrollChoiceRows(editorMouseX, editorMouseY, delta)) {
            return true;
        }
        if (scrollConditionRows(editorMouseX, editorMouseY, delta)) {
            return true;
        }
        if (scrollActionRows(editorMouseX, editorMouseY, delta)) {
            return true;
        }
        if (scrollPageContent(editorMouseX, editorMouseY, delta)) {
            return true;
        }
        Layout l = layout();
        boolean inContentBody = insideContentBody(editorMouseX, editorMouseY, l);
        for (GuiEventListener listener : children()) {
            // Scrollable widgets get the wheel only while the pointer is inside the content body.
            // Other children are always offered it.
            if (isScrollableWidget(listener, l) && !inContentBody) {
                continue;
            }
            if (invokeMouseScrolled(listener, editorMouseX, editorMouseY, scrollX, delta)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (EditorDropdownLayer.key(this, keyCode)) {
            return true;
        }
        if (EditorShortcutController.undo(this, keyCode, modifiers, this::undoEditorChange)) {
            return true;
        }
        if (EditorShortcutController.redo(this, keyCode, modifiers, this::redoEditorChange)) {
            return true;
        }
        if (EditorShortcutController.save(this, keyCode, modifiers, this::quickSave)) {
            return true;
        }
        if (handleNodeClipboardShortcut(keyCode, modifiers)) {
            return true;
        }
        // Escape (256) is handled before command suggestions. handleEscapeKey always returns true,
        // so Escape never reaches the default handler.
        if (keyCode == 256) {
            return handleEscapeKey();
        }
        if (handleCommandSuggestionKeyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // Enter or keypad Enter in the node name box renames the node instead of moving focus.
        if ((keyCode == 257 || keyCode == 335) && isFocusedBox("nodeName")) {
            syncVisibleFields();
            renameCurrentNode(field("nodeName"));
            reopen(page);
            return true;
        }
        if (EditorFocusTraversal.handleTab(this, boxes.values(), keyCode, modifiers)) {
            return true;
        }
        // The default handling may have edited the command box, so suggestions are refreshed
        // afterwards.
        boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
        refreshCommandSuggestions();
        return handleSearchInputRefresh(handled);
    }

    /**
     * The innermost open state is closed first, one per press. Page 6 steps back to page 0, and
     * only after all of these is closing the screen requested.
     */
    private boolean handleEscapeKey() {
        if (textAlignment.isOpen()) {
            textAlignment.close();
            return true;
        }
        if (draggingNodeSelection) {
            draggingNodeSelection = false;
            nodeSelectionDragVisited.clear();
            reopen(page);
            return true;
        }
        if (!draggingListType.isBlank()) {
            clearListDrag();
            reopen(page);
            return true;
        }
        if (textStyleRect != null) {
            closeTextStyleMenu();
            return true;
        }
        if (closeConfirmOpen) {
            closeConfirmOpen = false;
            returnToApplyUiPending = false;
            init();
            return true;
        }
        if (!fileFlyoutMode.isBlank() || !selectFlyoutKey.isBlank()) {
            fileFlyoutMode = "";
            selectFlyoutKey = "";
            importSelectedPath = "";
            selectFlyoutSearch = "";
            reopen(page);
            return true;
        }
        if (page == 6) {
            syncVisibleFields();
            reopen(0);
            return true;
        }
        requestClose();
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (EditorDropdownLayer.character(this)) {
            return true;
        }
        boolean handled = invokeCharTypedForChildren(codePoint, modifiers);
        refreshCommandSuggestions();
        return handleSearchInputRefresh(handled);
    }

    private boolean handleCommandSuggestionKeyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isCommandInputFocused()) {
            return false;
        }
        // Refreshed first so the list and index match the current box text before any key is
        // applied.
        refreshCommandPreviewSuggestions();
        // Down (264) and Up (265) are consumed even when there are no rows. Before that, guide
        // rows are filled in if the list is empty.
        if (keyCode == 264 || keyCode == 265) {
            ensureCommandPreviewGuide();
            if (!commandPreviewSuggestions.isEmpty()) {
                if (keyCode == 264) {
                    commandPreviewSelectedIndex = (commandPreviewSelectedIndex + 1) % commandPreviewSuggestions.size();
                } else {
                    // The size is added before the modulo because Java's % keeps the sign of the
                    // dividend. With 3 rows and index 0, Up gives (0 - 1 + 3) % 3 = 2, wrapping to
                    // the last row.
                    commandPreviewSelectedIndex = (commandPreviewSelectedIndex - 1 + commandPreviewSuggestions.size()) % commandPreviewSuggestions.size();
                }
            }
            return true;
        }
        // Enter (257), keypad Enter (335) and Tab (258) take the selected row. Guide-only rows are
        // usage hints, so the key is consumed without inserting anything.
        if (!commandPreviewSuggestions.isEmpty() && (keyCode == 257 || keyCode == 335 || keyCode == 258)) {
            if (!commandPreviewGuideOnly) {
                applyCommandPreviewSuggestion(commandPreviewSuggestions.get(commandPreviewSelectedIndex));
            }
            return true;
        }
        if (keyCode == 258 && !commandPreviewSuggestions.isEmpty()) {
            if (!commandPreviewGuideOnly) {
                applyCommandPreviewSuggestion(commandPreviewSuggestions.get(0));
            }
            return true;
        }
        return false;
    }

    private boolean handleCommandSuggestionMouseClicked(double mouseX, double mouseY, int button) {
        if (isCommandInputFocused() && commandPreviewRect != null && commandPreviewRect.contains(mouseX, mouseY)) {
            if (completeCommandRows.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
            // A negative row means the pointer is not on a row. The upper bound is checked against
            // the suggestion list because the row list may differ in size.
            int row = completeCommandRows.at(mouseX, mouseY);
            if (button == 0 && row >= 0 && row < commandPreviewSuggestions.size()) {
                commandPreviewSelectedIndex = row;
                if (!commandPreviewGuideOnly) {
                    applyCommandPreviewSuggestion(commandPreviewSuggestions.get(row));
                }
            }
            // Any click inside the preview is consumed, even one that misses every row.
            return true;
        }
        return false;
    }

    private boolean handleCommandSuggestionMouseScrolled(double delta) {
        return isCommandInputFocused() && commandPreviewRect != null && !commandPreviewSuggestions.isEmpty();
    }

    private void refreshCommandSuggestions() {
        refreshCommandPreviewSuggestions();
    }

    private void refreshCommandPreviewSuggestions() {
        if (!isCommandInputFocused() || commandInputBox == null) {
            commandCompletion.cancel();
            commandPreviewSuggestions.clear();
            commandPreviewQuery = null;
            commandPreviewRect = null;
            commandPreviewGuideOnly = false;
            return;
        }
        String query = currentCommandQuery();
        // An unchanged query returns early. This keeps the shown list, the selected index and any
        // request in flight when key events do not change the text.
        if (query.equals(commandPreviewQuery)) {
            return;
        }
        commandPreviewQuery = query;
        commandCompletion.cancel();
        commandPreviewSuggestions.clear();
        commandPreviewRect = null;
        commandPreviewGuideOnly = false;
        // With no space yet, the user is still typing the root command. Names are filtered
        // locally, at most 8 are kept, and no request is sent.
        if (!query.contains(" ")) {
            String lowerQuery = query.toLowerCase(Locale.ROOT);
            for (String name : rootCommandNames()) {
                // A blank query lists the first 8 root names in case-insensitive order.
                if (lowerQuery.isBlank() || name.toLowerCase(Locale.ROOT).startsWith(lowerQuery)) {
                    commandPreviewSuggestions.add("/" + name);
                    if (commandPreviewSuggestions.size() >= 8) {
                        break;
                    }
                }
            }
            updateCommandPreviewSelection();
            return;
        }

        CommandDispatcher<?> dispatcher = clientCommandDispatcher();
        Object source = clientCommandSource();
        ensureCommandPreviewGuide();
        commandCompletion.request(query, dispatcher, source, commandNpcUuid(), this::acceptCommandCompletion);
    }

    private String commandNpcUuid() {
        Minecraft minecraft = Minecraft.getInstance();
        // A negative entityId means no entity. An empty string is returned unless the entity is a
        // custom NPC.
        if (minecraft == null || minecraft.level == null || entityId < 0) {
            return "";
        }
        Entity entity = minecraft.level.getEntity(entityId);
        return entity instanceof LivingEntity living && LorvifenGameEditorUtil.isCustomNpc(living)
                ? living.getUUID().toString() : "";
    }

    private void acceptCommandCompletion(ClientCommandCompletion.Result result) {
        Minecraft minecraft = Minecraft.getInstance();
        // Completion may finish after the screen was closed or the command box lost focus; such
        // results are dropped.
        if (result == null || minecraft == null || minecraft.screen != this || !isCommandInputFocused() || commandInputBox == null) {
            return;
        }
        // A completion result can arrive after the text has changed. It is used only if it answers
        // the query that was requested and that query still matches the box, so older results
        // never replace newer ones.
        if (!result.query().equals(commandPreviewQuery) || !result.query().equals(currentCommandQuery())) {
            return;
        }
        commandPreviewSuggestions.clear();
        commandPreviewSuggestions.addAll(result.suggestions());
        commandPreviewGuideOnly = false;
        if (commandPreviewSuggestions.isEmpty()) {
            ensureCommandPreviewGuide();
        }
        updateCommandPreviewSelection();
    }

    private void updateCommandPreviewSelection() {
        // The index stays within 0..size-1, or 0 when the list is empty. Callers read get(index)
        // only after checking that the list is not empty.
        commandPreviewSelectedIndex = commandPreviewSuggestions.isEmpty() ? 0 : clamp(commandPreviewSelectedIndex, 0, commandPreviewSuggestions.size() - 1);
    }

    /**
     * Leading whitespace and every leading slash are stripped, so "  //tp x" becomes "tp x".
     * Trailing spaces are kept because the space test relies on them.
     */
    private String currentCommandQuery() {
        String raw = commandInputBox == null ? "" : getBoxValue(commandInputBox);
        String query = raw == null ? "" : raw.stripLeading();
        while (query.startsWith("/")) {
            query = query.substring(1);
        }
        return query;
    }

    /**
     * Guide rows fill only an empty list. The guide-only flag marks them as hints that must not be
     * inserted.
     */
    private void ensureCommandPreviewGuide() {
        if (!commandPreviewSuggestions.isEmpty() || !isCommandInputFocused()) {
            return;
        }
        commandPreviewSuggestions.addAll(commandUsageGuideSuggestions(currentCommandQuery()));
        if (!commandPreviewSuggestions.isEmpty()) {
            commandPreviewGuideOnly = true;
            commandPreviewSelectedIndex = clamp(commandPreviewSelectedIndex, 0, commandPreviewSuggestions.size() - 1);
        }
    }

    private void applyCommandPreviewSuggestion(String suggestion) {
        if (commandInputBox == null || suggestion == null || suggestion.isBlank()) {
            return;
        }
        // A trailing space is always added. On the next refresh the query then contains a space,
        // so argument completion is requested instead of root-name filtering.
        setBoxValue(commandInputBox, suggestion.endsWith(" ") ? suggestion : suggestion + " ");
        commandPreviewSelectedIndex = 0;
        commandPreviewGuideOnly = false;
        refreshCommandSuggestions();
    }

    private List<String> commandUsageGuideSuggestions(String command) {
        CommandDispatcher<?> dispatcher = clientCommandDispatcher();
        Object source = clientCommandSource();
        return ClientCommandCompletion.usageGuides(command, dispatcher, source);
    }

    private List<String> rootCommandNames() {
        CommandDispatcher<?> dispatcher = clientCommandDispatcher();
        if (dispatcher == null) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        for (CommandNode<?> child : dispatcher.getRoot().getChildren()) {
            if (child == null || child.getName() == null || child.getName().isBlank()) {
                continue;
            }
            names.add(child.getName());
        }
        // Case-insensitive order, so "Give" and "give" sort together.
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private CommandDispatcher<?> clientCommandDispatcher() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = minecraft == null ? null : minecraft.getConnection();
        return connection == null ? null : connection.getCommands();
    }

    private Object clientCommandSource() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = minecraft == null ? null : minecraft.getConnection();
        // Without a connection, the player is used as the source, and it may be null.
        Object provider = connection == null ? (minecraft == null ? null : minecraft.player) : connection.getSuggestionsProvider();
        return provider;
    }

    // Returns the target itself or the first non-null result of a no-argument getter that looks like a suggestion provider.
    private Object findCommandSuggestionSource(Object target) {
        if (target == null) {
            return null;
        }
        Class<?> type = target.getClass();
        if (looksLikeCommandSuggestionSource(type)) {
            return target;
        }
        // getMethods lists only public methods, inherited ones included. A getter that throws is
        // skipped and the next one is tried.
        for (Method method : type.getMethods()) {
            if (method.getParameterCount() != 0 || method.getReturnType() == void.class) {
                continue;
            }
            Class<?> returnType = method.getReturnType();
            if (!looksLikeCommandSuggestionSource(returnType)) {
                continue;
            }
            try {
                Object value = method.invoke(target);
                if (value != null) {
                    return value;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * This walks the name through all interfaces and superclasses, and ends at the null superclass
     * of Object.
     */
    private boolean looksLikeCommandSuggestionSource(Class<?> type) {
        if (type == null) {
            return false;
        }
        String name = type.getName();
        if (name.contains("SuggestionProvider") || name.contains("SharedSuggestionProvider")) {
            return true;
        }
        for (Class<?> iface : type.getInterfaces()) {
            if (looksLikeCommandSuggestionSource(iface)) {
                return true;
            }
        }
        return looksLikeCommandSuggestionSource(type.getSuperclass());
    }

    private boolean isCommandInputFocused() {
        return commandInputBox != null && isFocusedWidget(commandInputBox);
    }

}
