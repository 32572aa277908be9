package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.client.compat.DrmInput;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

final class NpcBasicEditorScreen extends LorvifenEditorScreen {
    /**
     * Keyed by object identity, not JsonElement equality, so two global factions with identical
     * JSON still check independently. An entry matches only the exact element instance read from
     * data.
     */
    private final Set<JsonElement> checkedGlobalFactions = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final EditorOwnerFormFlow captionFlow = new EditorOwnerFormFlow();
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private final EditorLabelList completeFlyoutRows = new EditorLabelList();
    private final EditorLabelList completeGlobalRows = new EditorLabelList();
    private final NpcLabelRows completeDropRows = new NpcLabelRows();
    private final NpcLabelRows completeDeathRows = new NpcLabelRows();
    private EditBox completeSearchBox;
    private final int entityId;
    private final Screen returnScreen;
    /**
     * Insertion order matters here for focus traversal.
     */
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    private JsonObject data;
    private JsonObject carriedStack;
    private Flyout flyout;
    private int flyoutScroll;
    private String flyoutSearch = "";
    private boolean flyoutSearchFocused;
    private boolean flyoutScrollbarDragging;
    private int flyoutScrollbarGrabOffsetY;
    /**
     * -1 means no help step is active.
     */
    private int activeHelpStep = -1;
    private int tab;
    private boolean dropTableOpen;
    private boolean dropTableScrollbarDragging;
    private int dropTableScrollbarGrabOffsetY;
    private boolean colorPickerOpen;
    private int dropEditingIndex = -1;
    private boolean deathRulesOpen;
    private boolean deathRulesScrollbarDragging;
    private int deathRulesScrollbarGrabOffsetY;
    private int deathRuleEditingIndex = -1;
    private int factionSubTab;
    private int globalFactionIndex;
    private int combatAiScroll;
    private boolean combatAiScrollbarDragging;
    private int combatAiScrollbarGrabOffsetY;
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;
    private boolean forceClosing;
    private String savedSnapshot = "";
    /**
     * The undo history keeps at most 80 snapshots.
     */
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;
    private boolean previewFollowCursor = true;
    private boolean previewOrbitDragging;
    private float previewYaw;
    private float previewPitch;
    private String hitboxDragKind = "";
    private boolean deleteConfirmOpen;
    private String status = "Loading NPC basic data...";

    private void clickPlayerSlot(int inventorySlot) {
        // While an item is carried, a click on a player slot only drops it, and picking up needs a
        // second click.
        if (carriedStack != null && !text(carriedStack, "item", "").isBlank()) {
            carriedStack = null;
            status = "Cleared carried item.";
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return;
        }

        Inventory inventory = minecraft.player.getInventory();
        // The index must fall inside the non-equipment item list, and empty stacks are ignored.
        if (inventorySlot < 0 || inventorySlot >= inventory.getNonEquipmentItems().size()) {
            return;
        }

        ItemStack stack = inventory.getNonEquipmentItems().get(inventorySlot);
        if (stack == null || stack.isEmpty()) {
            return;
        }
        carriedStack = stackJson(stack);
        status = "Carrying " + text(carriedStack, "item", "") + " x" + intFrom(carriedStack, "count", 1) + ".";
    }

    private String targetLabel(String target) {
        if ("rightHand".equals(target)) {
            return "Right Hand";
        }
        if ("leftHand".equals(target)) {
            return "Left Hand";
        }
        if ("projectile".equals(target)) {
            return "Projectile";
        }
        if (target.startsWith("armor.")) {
            int index = parseTrailingIndex(target);
            String[] armorNames = {"Head", "Chest", "Legs", "Boots"};
            // Indexes 0 to 3 map to Head, Chest, Legs, Boots. Anything else falls back to a
            // 1-based number. For example, "armor.2" gives Legs, while an unparsable "armor.x"
            // yields -1 and so "Armor 0".
            return index >= 0 && index < armorNames.length ? armorNames[index] : "Armor " + (index + 1);
        }
        if (target.startsWith("drop.")) {
            return "Drop " + (parseTrailingIndex(target) + 1);
        }
        return target;
    }

    /**
     * Returns the integer after the last '.'. For example, "drop.3" gives 3. Null, no dot, a
     * trailing dot or a non-integer suffix all give -1.
     */
    private int parseTrailingIndex(String value) {
        int index = value == null ? -1 : value.lastIndexOf('.');
        if (index < 0 || index + 1 >= value.length()) {
            return -1;
        }
        try {
            return Integer.parseInt(value.substring(index + 1));
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * Missing keys, JSON null and values of the wrong type all yield defaultValue instead of
     * throwing.
     */
    private static int intFrom(JsonObject object, String key, int defaultValue) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) {
            return defaultValue;
        }
        try {
            return element.getAsInt();
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    private static boolean boolFrom(JsonObject object, String key, boolean defaultValue) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) {
            return defaultValue;
        }
        try {
            return element.getAsBoolean();
        } catch (RuntimeException ignored) {
            // Fall back to parsing text values.
        }
        String textValue = text(object, key, Boolean.toString(defaultValue));
        // Text fallback is case-insensitive for true/on and false/off. Any other value yields
        // defaultValue.
        if ("1".equals(textValue) || "true".equalsIgnoreCase(textValue) || "on".equalsIgnoreCase(textValue)) {
            return true;
        }
        if ("0".equals(textValue) || "false".equalsIgnoreCase(textValue) || "off".equalsIgnoreCase(textValue)) {
            return false;
        }
        return defaultValue;
    }

    private static String text(JsonObject object, String key, String defaultValue) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) {
            return defaultValue;
        }
        try {
            return element.getAsString();
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    /**
     * Returns the first value that is not blank, trimmed. For example, ("  ", " a ") gives "a". A
     * null array or all-blank input gives "".
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.trim().isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderScreen(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The dropdown layer sees clicks first, so an open dropdown overlays everything below it.
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) {
            return true;
        }
        boolean handled = handleMouseClicked(mouseX, mouseY, button);
        return handled;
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
        // The save shortcut still consumes the key when customization is locked; it just does not
        // save.
        if (EditorShortcutController.save(this, keyCode, modifiers, () -> {
            if (!editorCustomizationLocked()) {
                save();
            }
        })) {
            return true;
        }
        // 256 is the GLFW Escape key. Escape closes only the topmost layer per press, in this
        // order: help tour, delete confirm, close confirm, color picker, drop table, flyout, death
        // rules. Only when none is open does it start leaving the editor.
        if (keyCode == 256) {
            if (activeHelpStep >= 0) {
                activeHelpStep = -1;
                return true;
            }
            if (deleteConfirmOpen) {
                deleteConfirmOpen = false;
                return true;
            }
            if (closeConfirmOpen) {
                closeConfirmOpen = false;
                returnToApplyUiPending = false;
                return true;
            }
            if (colorPickerOpen) {
                colorPickerOpen = false;
                init();
                return true;
            }
            if (dropTableOpen) {
                dropTableOpen = false;
                dropEditingIndex = -1;
                carriedStack = null;
                init();
                return true;
            }
            if (flyout != null) {
                // Decided before the flyout fields are reset. The layout is rebuilt only when this
                // returns true.
                boolean rebuild = texturePreviewFlyout();
                flyout = null;
                flyoutScroll = 0;
                flyoutSearch = "";
                flyoutSearchFocused = false;
                flyoutScrollbarDragging = false;
                if (rebuild) {
                    init();
                }
                return true;
            }
            if (deathRulesOpen) {
                deathRulesOpen = false;
                deathRuleEditingIndex = -1;
                init();
                return true;
            }
            syncFields();
            requestClose();
            return true;
        }
        if (activeHelpStep >= 0) {
            activeHelpStep = -1;
            return true;
        }

        if (deleteConfirmOpen) {
            // 257 and 335 are GLFW Enter and keypad Enter. Every other key is swallowed while the
            // dialog is open.
            if (keyCode == 257 || keyCode == 335) {
                confirmDeleteNpc();
            }
            return true;
        }
        if (closeConfirmOpen) {
            if (keyCode == 257 || keyCode == 335) {
                saveAndLeave();
            }
            return true;
        }
        if (dropTableOpen) {
            return editDropChanceKey(keyCode);
        }
        // Death-rule editing only takes keys when no flyout is open above it.
        if (deathRulesOpen && flyout == null) {
            return editDeathRuleKey(keyCode);
        }
        if (colorPickerOpen) {
            return true;
        }
        if (flyout != null && flyout.searchable() && flyoutSearchFocused) {
            if (completeSearchBox != null) {
                completeSearchBox.keyPressed(keyCode, scanCode, modifiers);
            }
            return true;
        }
        // Tab moves through the boxes in insertion order, because boxes is a LinkedHashMap.
        if (EditorFocusTraversal.handleTab(this, boxes.values(), keyCode, modifiers)) {
            return true;
        }
        GuiEventListener focused = focusedWidget();
        return focused != null && DrmInput.keyPressed(focused, keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (EditorDropdownLayer.character(this)) {
            return true;
        }
        if (activeHelpStep >= 0) {
            return true;
        }
        if (deleteConfirmOpen) {
            return true;
        }
        if (closeConfirmOpen) {
            return true;
        }
        if (dropTableOpen) {
            return editDropChanceChar(codePoint);
        }
        if (deathRulesOpen && flyout == null) {
            return editDeathRuleChar(codePoint);
        }
        if (colorPickerOpen) {
            return true;
        }
        if (flyout != null && flyout.searchable() && flyoutSearchFocused) {
            if (completeSearchBox != null) {
                completeSearchBox.charTyped(codePoint, modifiers);
            }
            return true;
        }
        GuiEventListener focused = focusedWidget();
        return focused != null && DrmInput.charTyped(focused, codePoint, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Mouse positions are converted to layout space by dividing by the render scale. All hit
        // tests below use these values.
        double px = mouseX / renderScale();
        double py = mouseY / renderScale();
        if (completeLabels.wheelOverflow(px, py, scrollY)) {
            return true;
        }
        // The caption flow scrolls only when no modal or help step is open.
        if (!modalOpen() && activeHelpStep < 0 && captionFlow.wheel(px, py, scrollY)) {
            return true;
        }
        if (EditorDropdownLayer.wheel(this, scrollY)) {
            return true;
        }
        double direction = scrollY;
        if (activeHelpStep >= 0) {
            return true;
        }
        if (deleteConfirmOpen || closeConfirmOpen) {
            return true;
        }
        if (dropTableOpen) {
            return completeDropRows.wheel(px, py, direction);
        }
        if (colorPickerOpen) {
            return false;
        }
        if (flyout != null) {
            return completeFlyoutRows.wheel(px, py, direction);
        }
        if (deathRulesOpen) {
            return completeDeathRows.wheel(px, py, direction);
        }
        if (tab == 1 && factionSubTab == 1 && completeGlobalRows.wheel(px, py, direction)) {
            return true;
        }
        if (tab == 2 && flyout == null) {
            // A negative wheel value (scrolling down) moves the content by +32. The result is
            // clamped to [0, maxCombatAiScroll()]. For example, scrolling up at 0 stays at 0, and
            // scrolling down from 0 gives 32.
            combatAiScroll = clamp(combatAiScroll + (direction < 0 ? 32 : -32), 0, maxCombatAiScroll());
            init();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        double px = mouseX / renderScale();
        double py = mouseY / renderScale();
        // Short-circuit order: the first group that claims the drag consumes it, and later groups
        // and scrollbars are not updated.
        if (completeLabels.dragged(px, py, button)
                || captionFlow.drag(px, py, button)
                || completeFlyoutRows.mouseDragged(px, py, button)
                || completeGlobalRows.mouseDragged(px, py, button)
                || completeDropRows.drag(px, py, button)
                || completeDeathRows.drag(px, py, button)) {
            return true;
        }
        if (EditorDropdownLayer.drag(this, mouseY)) {
            return true;
        }
        if (button == 0 && flyoutScrollbarDragging) {
            updateFlyoutScrollbarDrag(mouseY / renderScale());
            return true;
        }
        if (button == 0 && combatAiScrollbarDragging) {
            updateCombatAiScrollbarDrag(mouseY / renderScale());
            return true;
        }
        if (button == 0 && dropTableScrollbarDragging) {
            updateDropTableScrollbarDrag(mouseY / renderScale());
            return true;
        }
        if (button == 0 && deathRulesScrollbarDragging) {
            updateDeathRulesScrollbarDrag(mouseY / renderScale());
            return true;
        }
        if (button == 0 && !hitboxDragKind.isBlank()) {
            updateHitboxDrag(mouseX / renderScale(), mouseY / renderScale());
            return true;
        }
        if (button == 0 && previewOrbitDragging) {
            double scale = renderScale();
            // Deltas are divided by the render scale first. At scale 2, dragging 10 px right
            // lowers yaw by 10 / 2 * 0.80 = 4. Pitch is clamped to [-30, 30].
            previewYaw = wrapPreviewYaw(previewYaw - (float) (dragX / scale) * 0.80F);
            previewPitch = clampPreviewAngle(previewPitch + (float) (dragY / scale) * 0.55F, -30.0F, 30.0F);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Single | rather than || so every group receives the release and clears its own drag
        // state, even when an earlier group already reports that it handled it.
        boolean releasedLabel = completeLabels.released(button)
                | captionFlow.release(button)
                | completeFlyoutRows.mouseReleased(button)
                | completeGlobalRows.mouseReleased(button)
                | completeDropRows.release(button)
                | completeDeathRows.release(button);
        if (releasedLabel) {
            return true;
        }
        if (EditorDropdownLayer.release(this)) {
            return true;
        }
        if (button == 0 && flyoutScrollbarDragging) {
            flyoutScrollbarDragging = false;
            flyoutScrollbarGrabOffsetY = 0;
            return true;
        }
        if (button == 0 && combatAiScrollbarDragging) {
            combatAiScrollbarDragging = false;
            combatAiScrollbarGrabOffsetY = 0;
            return true;
        }
        if (button == 0 && dropTableScrollbarDragging) {
            dropTableScrollbarDragging = false;
            dropTableScrollbarGrabOffsetY = 0;
            return true;
        }
        if (button == 0 && deathRulesScrollbarDragging) {
            deathRulesScrollbarDragging = false;
            deathRulesScrollbarGrabOffsetY = 0;
            return true;
        }
        if (button == 0 && !hitboxDragKind.isBlank()) {
            hitboxDragKind = "";
            init();
            return true;
        }
        if (button == 0 && previewOrbitDragging) {
            previewOrbitDragging = false;
            return true;
        }
        return false;
    }

    @Override
    public void onClose() {
        requestClose();
    }

    private void requestClose() {
        returnToApplyUiPending = false;
        requestLeaveEditor();
    }

    private void requestApplyUi() {
        // A negative entityId has no apply screen to return to, so the request is ignored.
        if (entityId < 0) {
            return;
        }
        returnToApplyUiPending = true;
        requestLeaveEditor();
    }

    private void requestLeaveEditor() {
        syncFields();
        // Once closeWithoutPrompt has set forceClosing, later leave requests skip the
        // unsaved-changes prompt.
        if (!forceClosing && hasUnsavedChanges()) {
            // The confirm prompt must be the only overlay taking input, so every other modal,
            // flyout, help step and the carried item are dropped.
            closeConfirmOpen = true;
            deleteConfirmOpen = false;
            colorPickerOpen = false;
            dropTableOpen = false;
            deathRulesOpen = false;
            deathRuleEditingIndex = -1;
            carriedStack = null;
            flyout = null;
            activeHelpStep = -1;
            return;
        }
        leaveEditorWithoutPrompt();
    }

    private void leaveEditorWithoutPrompt() {
        // The flag is reset before switching screens, so it cannot leak into a later close.
        if (returnToApplyUiPending) {
            returnToApplyUiPending = false;
            closeConfirmOpen = false;
            LorvifenGameEditorClient.returnToNpcApplyScreen(entityId);
            return;
        }
        closeWithoutPrompt();
    }

    private void closeWithoutPrompt() {
        forceClosing = true;
        // The editor is released on the network only when there is no return screen.
        if (returnScreen == null) {
            LorvifenGameEditorNetwork.releaseEditor(entityId);
        }
        Minecraft.getInstance().gui.setScreen(returnScreen);
    }

    private boolean hasUnsavedChanges() {
        if (data == null) {
            return false;
        }
        // Unsaved means the pretty-printed data differs from savedSnapshot, with a null snapshot
        // treated as "". While data is still null, nothing counts as unsaved and leaving never
        // prompts.
        return !dataSnapshot().equals(savedSnapshot == null ? "" : savedSnapshot);
    }

    private String dataSnapshot() {
        return data == null ? "" : GSON.toJson(data);
    }

    private void undoEditorChange() {
        // Pending text-box edits are pushed into data first, so the snapshot handed to the history
        // includes them.
        syncFields();
        restoreUndoSnapshot(undoHistory.undo(dataSnapshot()));
    }

    private void redoEditorChange() {
        syncFields();
        restoreUndoSnapshot(undoHistory.redo(dataSnapshot()));
    }

    private void restoreUndoSnapshot(String snapshot) {
        if (snapshot == null || snapshot.isBlank()) {
            return;
        }
        try {
            // Captured before data is replaced, so the model is reapplied only when the restored
            // snapshot actually changes the model settings.
            String previousModel = GSON.toJson(modelSettings().toJson());
            JsonElement parsed = JsonParser.parseString(snapshot);
            if (!parsed.isJsonObject()) {
                return;
            }
            // True only while the restored data is rebuilt by init(). The finally block clears it
            // even when parsing or init throws. A snapshot that is not a JSON object returns
            // before the flag is set.
            restoringUndoSnapshot = true;
            data = parsed.getAsJsonObject();
            normalizeDisplayDefaults(value("display.previewSize", ""));
            closeConfirmOpen = false;
            deleteConfirmOpen = false;
            colorPickerOpen = false;
            dropTableOpen = false;
            deathRulesOpen = false;
            init();
            String restoredModel = GSON.toJson(modelSettings().toJson());
            if (!restoredModel.equals(previousModel)) {
                applyModelImmediately(false);
            }
        } catch (RuntimeException ignored) {
        } finally {
            restoringUndoSnapshot = false;
        }
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        double mx = mouseX / renderScale();
        double my = mouseY / renderScale();
        if (completeLabels.clicked(mx, my, button)) {
            return true;
        }
        if (activeHelpStep >= 0) {
            return handleHelpTourClick(mx, my, button);
        }
        if (deleteConfirmOpen) {
            return handleDeleteConfirmClick(mx, my, button);
        }
        if (closeConfirmOpen) {
            return handleCloseConfirmClick(mx, my, button);
        }
        if (colorPickerOpen) {
            return handleColorPickerClick(mx, my, button);
        }
        if (dropTableOpen) {
            return handleDropTableClick(mx, my, button);
        }
        if (flyout != null) {
            return handleFlyoutClick(mx, my, button);
        }
        if (deathRulesOpen) {
            return handleDeathRulesClick(mx, my, button);
        }
        if (tab == 1 && factionSubTab == 1) {
            if (completeGlobalRows.mouseClicked(mx, my, button)) {
                return true;
            }
            // The row index counts visible rows only. It is mapped through
            // visibleGlobalFactionIndexes() to reach the entry in globalFactions().
            int rowIndex = completeGlobalRows.at(mx, my);
            if (button == 0 && rowIndex >= 0) {
                LabelFlowLayout.Cell row = completeGlobalRows.rowBounds(rowIndex);
                JsonElement global = globalFactions().get(visibleGlobalFactionIndexes().get(rowIndex));
                // The leftmost 24 px of a row act as its checkbox. A click there toggles the
                // check, and a click anywhere else selects the row.
                if (mx < row.x() + 24) {
                    // Checkbox state is tracked by object identity.
                    if (!checkedGlobalFactions.remove(global)) {
                        checkedGlobalFactions.add(global);
                    }
                    init();
                } else {
                    syncFields();
                    globalFactionIndex = rowIndex;
                    init();
                }
                return true;
            }
        }
        if (completeLabels.clicked(mx, my, button) || captionFlow.click(mx, my, button)) {
            return true;
        }
        // The grab offset is recorded before dragging starts, so the scrollbar thumb keeps its
        // position relative to the cursor.
        if (tab == 2 && button == 0 && combatAiScrollbarContains(mx, my)) {
            combatAiScrollbarGrabOffsetY = combatAiScrollbarGrabOffset(my);
            combatAiScrollbarDragging = true;
            updateCombatAiScrollbarDrag(my);
            return true;
        }
        for (GuiEventListener child : children()) {
            // A child gets the click only where the caption flow allows it. The first child that
            // accepts the click takes focus.
            if (captionFlow.allows(child, mx, my) && DrmInput.mouseClicked(child, mx, my, button)) {
                setFocused(child);
                return true;
            }
        }
        // Checked before the orbit handler, so on tab 0 hitbox handles take priority over rotating
        // the preview.
        if (tab == 0 && data != null && handleHitboxPreviewClick(mx, my, button)) {
            return true;
        }
        if (data != null && handlePreviewOrbitClick(mx, my, button)) {
            return true;
        }
        if (tab == 3 && data != null) {
            String target = targetSlotAt(mx, my);
            if (target != null) {
                clickTargetSlot(target, button);
                return true;
            }
            int inventorySlot = playerSlotAt(mx, my);
            if (inventorySlot >= 0 && button == 0) {
                clickPlayerSlot(inventorySlot);
                return true;
            }
        }
        return false;
    }

    private boolean handlePreviewOrbitClick(double mx, double my, int button) {
        // Preview hit area is x + 12, y 208, 226 by 232. For example, with editorWidth 800 it
        // spans x 486 to 712.
        int x = editorWidth() - 326;
        int y = 122;
        int innerX = x + 12;
        int innerY = y + 86;
        int innerW = 226;
        int innerH = 232;
        if (button != 0 || !inside(mx, my, innerX, innerY, innerW, innerH)) {
            return false;
        }
        previewOrbitDragging = true;
        // The first drag turns off follow-cursor, and init() rebuilds the layout to reflect the
        // change.
        if (previewFollowCursor) {
            previewFollowCursor = false;
            init();
        }
        status = "NPC preview angle unlocked. Drag inside the preview to rotate.";
        return true;
    }

}
