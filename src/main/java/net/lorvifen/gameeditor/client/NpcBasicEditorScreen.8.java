package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;

final class NpcBasicEditorScreen extends LorvifenEditorScreen {
    private final EditorFilePathBar filePathBar = new EditorFilePathBar();
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private final EditorLabelList completeFlyoutRows = new EditorLabelList();
    private final NpcLabelRows completeDropRows = new NpcLabelRows();
    private final NpcLabelRows completeDeathRows = new NpcLabelRows();
    private EditBox completeSearchBox;
    private JsonObject data;
    private JsonObject carriedStack;
    private Flyout flyout;
    private int flyoutScroll;
    private String flyoutSearch = "";
    private boolean flyoutSearchFocused;
    private boolean flyoutScrollbarDragging;
    private int tab;
    private boolean dropTableOpen;
    private int dropTableScroll;
    private boolean colorPickerOpen;
    private int dropEditingIndex = -1;
    private boolean deathRulesOpen;
    private int deathRuleEditingIndex = -1;
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;
    private int lastMainPreviewScale = 80;
    private int lastMainPreviewBaseY = -1;
    private String hitboxDragKind = "";
    private int colorPickerR = 255;
    private int colorPickerG = 255;
    private int colorPickerB = 255;
    private boolean deleteConfirmOpen;
    private String status = "Loading NPC basic data...";

    /**
     * The hit test is half-open, and every button is 20 px tall.
     */
    private record ModelPathButton(int x, int y, int width, String caption, boolean available, Runnable choose) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + 20;
        }
    }

    private record FlyoutRow(String label, String detail, Runnable action, String filePath, boolean directory) {
        /**
         * This form is for rows that are not files: the path is empty and the row is not a
         * directory.
         */
        FlyoutRow(String label, String detail, Runnable action) {
            this(label, detail, action, "", false);
        }
    }

    /**
     * Maps between screen pixels and world blocks. centerX is the screen X of world X 0, and baseY
     * is the screen Y of world Y 0.
     */
    private static final class HitboxCanvas {

        final int clipX;

        final int clipY;

        final int clipW;

        final int clipH;

        final int centerX;

        final int baseY;

        final int planeY;

        final float pixelsPerBlock;

        HitboxCanvas(int clipX, int clipY, int clipW, int clipH, int centerX, int baseY, int planeY, float pixelsPerBlock) {
            this.clipX = clipX;
            this.clipY = clipY;
            this.clipW = clipW;
            this.clipH = clipH;
            this.centerX = centerX;
            this.baseY = baseY;
            this.planeY = planeY;
            this.pixelsPerBlock = pixelsPerBlock;
        }
    }

    // ── Hitbox canvas ────────────────────────────────────────────────────
    private boolean handleHitboxPreviewClick(double mouseX, double mouseY, int button) {
        HitboxCanvas canvas = mainHitboxCanvas();
        if (canvas != null && inside(mouseX, mouseY, canvas.clipX, canvas.clipY, canvas.clipW, canvas.clipH)) {
            syncFields();
            return handleHitboxBoxClick(canvas, mouseX, mouseY, button);
        }

        return false;
    }

    private boolean handleHitboxBoxClick(HitboxCanvas canvas, double mouseX, double mouseY, int button) {
        if (button != 0 /* left button */) {
            return false;
        }

        final float w = hitboxWidth();
        final float h = hitboxHeight();
        final float ox = hitboxOffsetX();
        final float oy = hitboxOffsetY();
        // The eye handle is a 24 px square centred on the eye line, and it is tested before the
        // box handle. Where the two overlap, the eye handle wins.
        final int eyeY = Math.round(canvas.baseY - hitboxEyeHeight() * canvas.pixelsPerBlock);
        if (inside(mouseX, mouseY, canvas.centerX - 12, eyeY - 12, 24, 24)) {
            hitboxDragKind = "eyeHeight";
            status = "Dragging NPC eye height.";
            return true;
        }

        // Screen Y is inverted, so the top edge uses offset plus half height and the bottom edge
        // uses offset minus half height.
        final int right = Math.round(canvas.centerX + (ox + w * 0.5F) * canvas.pixelsPerBlock);
        final int top = Math.round(canvas.baseY - (oy + h * 0.5F) * canvas.pixelsPerBlock);
        final int left = Math.round(canvas.centerX + (ox - w * 0.5F) * canvas.pixelsPerBlock);
        final int bottom = Math.round(canvas.baseY - (oy - h * 0.5F) * canvas.pixelsPerBlock);
        // abs keeps the size positive even if left and right come out swapped.
        final int boxWidth = Math.abs(right - left);
        final int boxHeight = Math.abs(bottom - top);
        // Boxes under 28 px on either axis get a 28 px grab target centred on the box. A 10 px
        // wide box at left 100 gets a target from 91 to 119.
        final int targetWidth = Math.max(28, boxWidth);
        final int targetHeight = Math.max(28, boxHeight);
        final int targetLeft = (left + right - targetWidth) / 2;
        final int targetTop = (top + bottom - targetHeight) / 2;
        // This fallback applies only to small boxes. Larger boxes must be grabbed by the corner
        // handle.
        final boolean tinyBoxTarget = (boxWidth < 28 || boxHeight < 28)
                && inside(mouseX, mouseY, targetLeft, targetTop, targetWidth, targetHeight);
        // The resize handle is a 24 px square centred on the box's top-right corner.
        if (inside(mouseX, mouseY, right - 12, top - 12, 24, 24) || tinyBoxTarget) {
            hitboxDragKind = "boxResize";
            status = "Dragging hitbox size.";
            return true;
        }

        return false;
    }

    private void updateHitboxDrag(double mouseX, double mouseY) {
        HitboxCanvas canvas = mainHitboxCanvas();
        if (canvas == null) {
            return;
        }

        // Screen Y grows downward, so world Y is baseY minus mouse Y. At 80 pixels per block, a
        // mouse 40 px right of centerX and 80 px above baseY gives world (0.5, 1.0).
        final float worldX = (float) ((mouseX - canvas.centerX) / canvas.pixelsPerBlock);
        final float worldY = (float) ((canvas.baseY - mouseY) / canvas.pixelsPerBlock);
        final JsonObject display = section("display");
        if ("boxResize".equals(hitboxDragKind)) {
            final float offsetX = hitboxOffsetX();
            final float offsetY = hitboxOffsetY();
            // Width is twice the distance from the box centre, clamped to 0.05..6 blocks. With
            // worldX 0.5 and offsetX 0 this stores 1.0.
            display.addProperty("hitboxWidth", formatHitboxFloat(clampFloat(Math.abs(worldX - offsetX) * 2.0F, 0.05F, 6.0F)));
            // Height uses the same rule but is clamped to 0.05..8 blocks.
            display.addProperty("hitboxHeight", formatHitboxFloat(clampFloat(Math.abs(worldY - offsetY) * 2.0F, 0.05F, 8.0F)));
            // Keeps the box bottom at world Y=0.
            display.addProperty("hitboxOffsetY", formatHitboxFloat(hitboxHeight() * 0.5F));
        } else if ("eyeHeight".equals(hitboxDragKind)) {
            // Eye height follows the mouse directly and is clamped to 0..8 blocks.
            display.addProperty("hitboxEyeHeight", formatHitboxFloat(clampFloat(worldY, 0.0F, 8.0F)));
        }
    }

    /**
     * There is no canvas unless the main tab is shown and data is loaded. Callers treat null as
     * "no hitbox interaction".
     */
    private HitboxCanvas mainHitboxCanvas() {
        if (tab != 0 || data == null) {
            return null;
        }

        final int x = editorWidth() - 326;
        final int y = 122;
        final int width = 250;
        final int height = 330;
        // A stored scale outside 4..140 is clamped before building the canvas.
        final int scale = clamp(lastMainPreviewScale, 4, 140);
        final int centerX = x + Math.max(120, width) / 2;
        final int defaultBaseY = y + Math.max(180, height) - 44;
        // A negative stored base Y means none has been recorded yet, so the default applies: 122 +
        // 330 - 44 = 408. A recorded value is kept between y + 86 and 8 px above the canvas
        // bottom.
        final int baseY = lastMainPreviewBaseY < 0 ? defaultBaseY : clamp(lastMainPreviewBaseY, y + 86, y + Math.max(180, height) - 8);
        return hitboxCanvas(x, y, Math.max(120, width), Math.max(180, height), centerX, baseY, scale);
    }

    /**
     * This modal consumes every click, including right clicks and misses, so nothing beneath it
     * reacts while it is open.
     */
    private boolean handleDeleteConfirmClick(double mouseX, double mouseY, int button) {
        if (button /* left button */ != 0) {
            return true;
        }

        final int w = 460;
        final int h = 164;
        final int x = (editorWidth() - w) / 2;
        final int y = (editorHeight() - h) / 2;
        if (inside(mouseX, mouseY, x + w - 214, y + h - 44, 92, 26)) {
            confirmDeleteNpc();
            return true;
        }

        if (inside(mouseX, mouseY, x + w - 106, y + h - 44, 88, 26)) {
            deleteConfirmOpen = false;
            return true;
        }

        return true;
    }

    /**
     * The three buttons are save and leave, leave without saving, and cancel. Only cancel keeps
     * the editor open, and it also drops any pending return to the apply UI.
     */
    private boolean handleCloseConfirmClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }

        final int w = 500;
        final int h = 164;
        final int x = (editorWidth() - w) / 2;
        final int y = (editorHeight() - h) / 2;
        if (inside(mouseX, mouseY, x + w - 344, y + h - 44, 118, 26)) {
            saveAndLeave();
            return true;
        }

        if (inside(mouseX, mouseY, x + w - 214, y + h - 44, 104, 26)) {
            leaveEditorWithoutPrompt();
            return true;
        }

        if (inside(mouseX, mouseY, x + w - 98, y + h - 44, 80, 26)) {
            closeConfirmOpen = false;
            returnToApplyUiPending = false;
            return true;
        }

        return true;
    }

    private boolean handleColorPickerClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }

        final int screenWidth = editorWidth();
        final int screenHeight = editorHeight();
        final int w = Math.min(640, screenWidth - 120);
        final int h = 360;
        final int x = (screenWidth - w) / 2;
        final int y = (screenHeight - h) / 2;
        // Apply, clear and restore all close the picker and call init() to rebuild the widgets.
        if (inside(mouseX, mouseY, x + w - 204, y + h - 38, 88, 24)) {
            applyColorPickerValue();
            colorPickerOpen = false;
            init();
            return true;
        }

        if (inside(mouseX, mouseY, x + w - 304, y + h - 38, 88, 24)) {
            clearColorPickerValue();
            colorPickerOpen = false;
            init();
            return true;
        }

        if (inside(mouseX, mouseY, x + w - 104, y + h - 38, 88, 24)) {
            restoreColorPickerValue();
            colorPickerOpen = false;
            init();
            return true;
        }

        int paletteX = x + 18;
        int paletteY = y + 112;
        int paletteW = w - 36;
        int paletteH = 154;
        if (inside(mouseX, mouseY, paletteX, paletteY, paletteW, paletteH)) {
            int rgb = colorFromPalette((int) mouseX - paletteX, (int) mouseY - paletteY, paletteW, paletteH);
            // Unpacks 0xRRGGBB. For example, 0x3366CC gives R 51, G 102, B 204.
            colorPickerR = rgb >> 16 & 255;
            colorPickerG = rgb >> 8 & 255;
            colorPickerB = rgb & 255;
        }

        return true;
    }

    private boolean handleFlyoutClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }

        int w = flyoutWidth();
        int previewW = flyoutPreviewWidth();
        flyoutRowHeight();
        List<FlyoutRow> rows = prepareCompleteFlyoutRows();
        int h = flyoutHeight();
        int x = (editorWidth() - w) / 2;
        int y = (editorHeight() - h) / 2;
        int contentOffset = flyoutContentOffset();
        if (inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24)) {
            // Captured while the flyout is still set, because it is cleared just below.
            boolean rebuild = texturePreviewFlyout();
            flyout = null;
            flyoutScroll = 0;
            flyoutSearch = "";
            flyoutSearchFocused = false;
            flyoutScrollbarDragging = false;
            // Widgets are rebuilt only when a texture preview flyout closes.
            if (rebuild) {
                init();
            }

            return true;
        }

        if (isFileAssetFlyout()) {
            for (ModelPathButton control : modelFileNavigation(x + 26, y + 46, w - 52)) {
                if (filePathBar.click(mouseX, mouseY, button)) {
                    return true;
                }

                // A navigation button consumes the click even when it is unavailable. Its action
                // only runs when it is available.
                if (control.contains(mouseX, mouseY)) {
                    if (button == 0 && control.available()) {
                        control.choose().run();
                    }

                    return true;
                }
            }
        }

        // The close branch above has already returned, so flyout is still non-null here.
        if (flyout.searchable()) {
            final int searchX = x + 96;
            final int searchY = y + 56 + contentOffset;
            final int searchW = Math.max(120, w - 240 - previewW);
            if (inside(mouseX, mouseY, searchX, searchY, searchW, 20)) {
                flyoutSearchFocused = true;
                if (isFileAssetFlyout()) {
                    ensureCompleteSearch(searchX, searchY, searchW);
                    completeSearchBox.setFocused(true);
                }

                // The search box may not exist for flyouts that do not hold file assets.
                if (completeSearchBox != null) {
                    completeSearchBox.mouseClicked(mouseX, mouseY, button);
                }

                return true;
            }
        }

        if (completeLabels.clicked(mouseX, mouseY, button) || completeFlyoutRows.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }

        // A click that lands on no widget drops search focus before the row lookup.
        flyoutSearchFocused = false;
        int index = completeFlyoutRows.at(mouseX, mouseY);
        // The index is checked against rows because the list may report a position with no
        // matching row.
        if (index >= 0 && index < rows.size()) {
            rows.get(index).action.run();
        }

        return true;
    }

    private boolean handleDeathRulesClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }

        final int w = Math.min(780, editorWidth() - 160);
        final int h = deathRulesModalHeight();
        final int x = (editorWidth() - w) / 2;
        final int y = (editorHeight() - h) / 2;
        if (inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24)) {
            deathRulesOpen = false;
            deathRuleEditingIndex = -1;
            init();
            return true;
        }

        if (inside(mouseX, mouseY, x + w - 224, y + 18, 92, 24)) {
            addDeathRule();
            return true;
        }

        JsonArray rules = deathRules();
        int listX = x + 26;
        int listY = y + 96;
        List<Integer> rowHeights = new ArrayList<>();
        for (int i = 0; i < rules.size(); i++) {
            // Row height is the taller of the faction and operation labels plus 16, with a 42 px
            // minimum. Two 18 px labels give 42.
            rowHeights.add(Math.max(42, Math.max(
                    EditorLabelUi.height(font, LorvifenGameEditorText.literal(deathRuleFactionLabel(deathRule(i))), 252),
                    EditorLabelUi.height(font, LorvifenGameEditorText.literal(deathRuleOpLabel(deathRule(i))), 104)) + 16));
        }

        // The viewport height is kept at least 1 even in a very short window.
        completeDeathRows.bounds(listX, listY, w - 52, Math.max(1, h - 120), rowHeights);
        if (completeDeathRows.click(mouseX, mouseY, button)) {
            return true;
        }

        if (completeDeathRows.contains(mouseX, mouseY)) {
            for (LabelFlowLayout.Cell cell : completeDeathRows.visible()) {
                int index = cell.index();
                int rowY = cell.y();
                int rowH = cell.height();
                // Columns, left to right: faction (260 px), operation (112 px), points field (96
                // px), then delete near the modal's right edge.
                if (inside(mouseX, mouseY, listX, rowY + 8, 260, Math.max(24, rowH - 16))) {
                    openDeathRuleFactionFlyout(index);
                    return true;
                }

                if (inside(mouseX, mouseY, listX + 278, rowY + 8, 112, Math.max(24, rowH - 16))) {
                    cycleDeathRuleOp(index);
                    return true;
                }

                if (inside(mouseX, mouseY, listX + 410, rowY + 9, 96, 22)) {
                    deathRuleEditingIndex = index;
                    return true;
                }

                int deleteX = x + w - 128;
                if (inside(mouseX, mouseY, deleteX, rowY + 8, 76, Math.max(24, rowH - 16))) {
                    deleteDeathRule(index);
                    return true;
                }
            }
        }

        // A click outside any control ends points editing.
        deathRuleEditingIndex = -1;
        return true;
    }

    /**
     * Right clicks reach the slot handler so it can tell buttons apart. The other controls react
     * only to left clicks.
     */
    private boolean handleDropTableClick(double mouseX, double mouseY, int button) {
        final int w = Math.min(860, editorWidth() - 160);
        final int h = Math.min(560, editorHeight() - 80);
        final int x = (editorWidth() - w) / 2;
        final int y = (editorHeight() - h) / 2;
        if (button == 0 && inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24)) {
            dropTableOpen = false;
            dropEditingIndex = -1;
            carriedStack = null;
            init();
            return true;
        }

        if (button == 0 && inside(mouseX, mouseY, x + w - 224, y + 18, 92, 24)) {
            addDropEntry();
            return true;
        }

        JsonArray drops = ensureArray(section("inventory"), "drops", 0);
        int listX = x + 34;
        int listY = y + 92;
        List<Integer> rowHeights = new ArrayList<>();
        for (int i = 0; i < drops.size(); i++) {
            // Entries that are not objects are measured as empty drops.
            JsonObject item = drops.get(i).isJsonObject() ? drops.get(i).getAsJsonObject() : new JsonObject();
            String id = text(item, "item", "");
            // Blank items show a 1-based "Empty drop n" label. Row height is label height plus 30,
            // with a 54 px minimum.
            rowHeights.add(Math.max(54, EditorLabelUi.height(font,
                    LorvifenGameEditorText.literal(id.isBlank() ? "Empty drop " + (i + 1) : id), Math.max(1, w - 352)) + 30));
        }

        completeDropRows.bounds(listX, listY, w - 72, Math.max(1, h - 240), rowHeights);
        if (completeDropRows.click(mouseX, mouseY, button)) {
            return true;
        }

        if (completeDropRows.contains(mouseX, mouseY)) {
            for (LabelFlowLayout.Cell cell : completeDropRows.visible()) {
                int index = cell.index();
                int rowY = cell.y();
                cell.height();
                if (inside(mouseX, mouseY, listX + 12, rowY + 6, 36, 36)) {
                    clickTargetSlot("drop." + index, button);
                    return true;
                }

                if (button == 0 && inside(mouseX, mouseY, listX + w - 278, rowY + 15, 72, 22)) {
                    dropEditingIndex = index;
                    return true;
                }

                if (button == 0 && inside(mouseX, mouseY, listX + w - 184, rowY + 14, 68, 24)) {
                    deleteDropEntry(index);
                    return true;
                }
            }
        }

        int playerSlot = modalPlayerSlotAt(mouseX, mouseY, x + 34, y + h - 112);
        if (button == 0 && playerSlot >= 0) {
            clickPlayerSlot(playerSlot);
            return true;
        }

        dropEditingIndex = -1;
        return true;
    }

    /**
     * While points are being edited, every key is consumed. Backspace on an empty value leaves it
     * empty.
     */
    private boolean editDeathRuleKey(int keyCode) {
        if (deathRuleEditingIndex < 0) {
            return true;
        }

        String value = deathRulePointsValue(deathRuleEditingIndex);
        if (keyCode == 259 /* backspace */) {
            setDeathRulePoints(deathRuleEditingIndex, value.isEmpty() ? "" : value.substring(0, value.length() - 1));
            return true;
        }

        if (keyCode == 261 /* delete */) {
            setDeathRulePoints(deathRuleEditingIndex, "");
            return true;
        }

        if (keyCode == 257 /* enter */ || keyCode == 335 /* keypad enter */) {
            deathRuleEditingIndex = -1;
            return true;
        }

        return true;
    }

    private boolean editDeathRuleChar(char codePoint) {
        if (deathRuleEditingIndex < 0) {
            return true;
        }

        JsonObject rule = deathRule(deathRuleEditingIndex);
        String value = deathRulePointsValue(deathRuleEditingIndex);
        // At most 8 digits are kept, and further digits are ignored.
        if (codePoint >= '0' && codePoint <= '9') {
            if (value.length() < 8) {
                setDeathRulePoints(deathRuleEditingIndex, value + codePoint);
            }

            return true;
        }

        // A minus sign is accepted only as the first character, and only for "set" rules.
        if (codePoint == '-' && "set".equals(deathRuleOp(rule)) && value.isBlank()) {
            setDeathRulePoints(deathRuleEditingIndex, "-");
        }

        return true;
    }

    private void addDropEntry() {
        // syncFields runs before the array changes so field values are written against the current
        // indices.
        syncFields();
        JsonArray drops = ensureArray(section("inventory"), "drops", 0);
        final JsonObject entry = emptyStack();
        entry.addProperty("chance", "100");
        drops.add(entry);
        dropEditingIndex = drops.size() - 1;
        // Scrolls so the new last entry is visible. With 12 drops and 5 visible rows, the scroll
        // becomes 7.
        dropTableScroll = Math.max(0, drops.size() - dropVisibleRows(Math.min(560, editorHeight() - 80)));
        status = "Drop entry added.";
    }

    private void deleteDropEntry(int index) {
        syncFields();
        JsonArray drops = ensureArray(section("inventory"), "drops", 0);
        if (index >= 0 && index < drops.size()) {
            drops.remove(index);
            // Keeps the edit cursor on the same entry after a deletion. Editing 3 and deleting 1
            // moves the cursor to 2. Deleting the edited entry ends editing.
            if (dropEditingIndex == index) {
                dropEditingIndex = -1;
            } else if (dropEditingIndex > index) {
                dropEditingIndex--;
            }

            // Scroll is re-clamped because the list is now shorter.
            dropTableScroll = clamp(dropTableScroll, 0, Math.max(0, drops.size() - dropVisibleRows(Math.min(560, editorHeight() - 80))));
            status = "Drop entry deleted.";
        }
    }

    private boolean editDropChanceKey(int keyCode) {
        if (dropEditingIndex < 0) {
            return true;
        }

        String value = dropChanceValue(dropEditingIndex);
        if (keyCode == 259 /* backspace */) {
            setDropChance(dropEditingIndex, value.isEmpty() ? "" : value.substring(0, value.length() - 1));
            return true;
        }

        if (keyCode == 261 /* delete */) {
            setDropChance(dropEditingIndex, "");
            return true;
        }

        if (keyCode == 257 /* enter */ || keyCode == 335 /* keypad enter */) {
            dropEditingIndex = -1;
            return true;
        }

        return true;
    }

    private boolean editDropChanceChar(char codePoint) {
        if (dropEditingIndex < 0) {
            return true;
        }

        // Accepts digits and a single dot, up to 8 characters, for example "12.5". A second dot is
        // ignored.
        if ((codePoint >= '0' && codePoint <= '9') || codePoint == '.') {
            String value = dropChanceValue(dropEditingIndex);
            if (value.length() < 8 && (codePoint != '.' || !value.contains("."))) {
                setDropChance(dropEditingIndex, value + codePoint);
            }
        }

        return true;
    }

    private String dropChanceValue(int index) {
        final JsonArray drops = ensureArray(section("inventory"), "drops", 0);
        // A missing or non-object entry reads as the default "100", the same value new entries
        // get.
        final JsonObject drop = index >= 0 && index < drops.size() && drops.get(index).isJsonObject()
                ? drops.get(index).getAsJsonObject()
                : new JsonObject();
        return text(drop, "chance", "100");
    }

}
