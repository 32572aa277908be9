package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

final class NpcBasicEditorScreen extends LorvifenEditorScreen {
    private final NpcLabelRows completeDropRows = new NpcLabelRows();
    private final NpcLabelRows completeDeathRows = new NpcLabelRows();
    private int dropTableScroll;
    private boolean dropTableScrollbarDragging;
    private int dropTableScrollbarGrabOffsetY;
    /**
     * -1 means no drop chance field is focused. Row indices start at 0, so -1 never matches a row.
     */
    private int dropEditingIndex = -1;
    private int deathRulesScroll;
    private boolean deathRulesScrollbarDragging;
    private int deathRulesScrollbarGrabOffsetY;
    /**
     * -1 means no rule's points field is focused.
     */
    private int deathRuleEditingIndex = -1;

    /**
     * Draws the 36 main inventory slots as 9 columns by 4 rows on a 24-pixel pitch. The boxes are
     * always drawn, even when there is no client player or the slot has no item.
     */
    private void drawPlayerInventory(GuiGraphicsExtractor graphics, int x, int y) {
        Minecraft minecraft = Minecraft.getInstance();
        Inventory inventory = minecraft != null && minecraft.player != null ? minecraft.player.getInventory() : null;
        for (int slot = 0; slot < 36; slot++) {
            int sx = x + (slot % 9) * 24;
            int sy = y + (slot / 9) * 24;
            // A plain box is drawn only when the skin renderer reports it drew nothing.
            if (!DrmUiSkinRenderer.drawClientItemSlot(graphics, sx, sy, 22, 22)) {
                graphics.fill(sx, sy, sx + 22, sy + 22, 0xFF141B25);
                graphics.outline(sx, sy, 22, 22, 0xFF48515F);
            }
            // Slots past the list's end are drawn empty instead of indexed, so a shorter list
            // cannot throw.
            if (inventory == null || slot >= inventory.getNonEquipmentItems().size()) {
                continue;
            }
            ItemStack stack = inventory.getNonEquipmentItems().get(slot);
            if (stack == null || stack.isEmpty()) {
                continue;
            }
            ItemRenderUtil.renderWithCount(graphics, this.font, stack, sx + 3, sy + 3);
        }
    }

    private void renderDeleteConfirm(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int w = 460;
        int h = 164;
        int x = (editorWidth() - w) / 2;
        int y = (editorHeight() - h) / 2;
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
        drawModalPanel(graphics, x, y, w, h);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.delete_npc_44c178"), x + 24, y + 22, DrmTextColor.legacy(0xFFA7FF70), false);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.really_delete_this_customnpcs_npc_3fe0eb"), x + 24, y + 58, DrmTextColor.legacy(0xFFE8ECF5), false);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.this_removes_the_targeted_npc_entity_after_confirmation_dea57e"), x + 24, y + 78, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
        // Buttons are placed from the right edge, and each hover test uses the exact rectangle
        // that is drawn.
        drawSimpleButton(graphics, "Delete", x + w - 214, y + h - 44, 92, 26, inside(mouseX, mouseY, x + w - 214, y + h - 44, 92, 26));
        drawSimpleButton(graphics, "Cancel", x + w - 106, y + h - 44, 88, 26, inside(mouseX, mouseY, x + w - 106, y + h - 44, 88, 26));
    }

    private void renderCloseConfirm(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int w = 500;
        int h = 164;
        int x = (editorWidth() - w) / 2;
        int y = (editorHeight() - h) / 2;
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
        drawModalPanel(graphics, x, y, w, h);
        graphics.text(this.font, modelText("close.title", "Unsaved Changes"), x + 24, y + 22, DrmTextColor.legacy(0xFFA7FF70), false);
        graphics.text(this.font, modelText("close.message", "There are unsaved NPC Basic changes."), x + 24, y + 58, DrmTextColor.legacy(0xFFE8ECF5), false);
        graphics.text(this.font, modelText("close.help", "Save changes, discard them, or return to editing."), x + 24, y + 78, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
        drawSimpleButton(graphics, modelText("close.save", "Save & Close"), x + w - 344, y + h - 44, 118, 26, inside(mouseX, mouseY, x + w - 344, y + h - 44, 118, 26));
        drawSimpleButton(graphics, modelText("close.discard", "Discard"), x + w - 214, y + h - 44, 104, 26, inside(mouseX, mouseY, x + w - 214, y + h - 44, 104, 26));
        drawSimpleButton(graphics, modelText("close.cancel", "Cancel"), x + w - 98, y + h - 44, 80, 26, inside(mouseX, mouseY, x + w - 98, y + h - 44, 80, 26));
    }

    private void drawModalTextField(GuiGraphicsExtractor graphics, String value, int x, int y, int width, boolean focused) {
        DrmUiSkinRenderer.drawClientTextField(graphics, x, y, width, 22, focused);
        String display = (value == null ? "" : value) + (focused ? "_" : "");
        // Clip to the field's inner box so the shifted text cannot spill past the border. The
        // width is kept at least 1 for very narrow fields.
        GuiPoseScissor.push(graphics, x + 4, y + 2, Math.max(1, width - 8), 18);
        // Shift the text left so its end, including the caret, stays in view. With width 96 the
        // visible span is 84, so a 100-pixel string is drawn 16 pixels to the left.
        int offset = Math.max(0, this.font.width(display) - (width - 12));
        graphics.text(this.font, display, x + 6 - offset, y + 7, DrmTextColor.legacy(0xFFE8ECF5), false);
        // The scissor is only lifted after the next stratum begins, so the clipped text is flushed
        // first.
        graphics.nextStratum();
        graphics.disableScissor();
    }

    private void renderDeathRules(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int w = Math.min(780, editorWidth() - 160);
        int h = deathRulesModalHeight();
        int x = (editorWidth() - w) / 2;
        int y = (editorHeight() - h) / 2;
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
        drawModalPanel(graphics, x, y, w, h);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.npc_on_death_faction_rules_0a3ed1"), x + 26, y + 24, DrmTextColor.legacy(0xFFA7FF70), false);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.each_row_is_applied_to_the_player_who_killed_this_npc_0ae2a6"), x + 26, y + 48, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
        drawSimpleButton(graphics, "Add", x + w - 224, y + 18, 92, 24, inside(mouseX, mouseY, x + w - 224, y + 18, 92, 24));
        drawSimpleButton(graphics, "Close", x + w - 116, y + 18, 88, 24, inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24));
        JsonArray rules = deathRules();
        int listX = x + 26;
        int listY = y + 96;
        List<Integer> rowHeights = new ArrayList<>();
        // Each row grows to fit its wrapped faction label (252 wide) or operation label (104
        // wide), plus 16 of padding. It is never shorter than 42.
        for (int index = 0; index < rules.size(); index++) rowHeights.add(Math.max(42, Math.max(EditorLabelUi.height(this.font, LorvifenGameEditorText.literal(deathRuleFactionLabel(deathRule(index))), 252), EditorLabelUi.height(this.font, LorvifenGameEditorText.literal(deathRuleOpLabel(deathRule(index))), 104)) + 16));
        this.completeDeathRows.bounds(listX, listY, w - 52, Math.max(1, h - 120), rowHeights);
        graphics.text(this.font, LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.faction"), listX + 8, listY - 20, DrmTextColor.legacy(0xFF8DBBFF), false);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.mode"), listX + 286, listY - 20, DrmTextColor.legacy(0xFF8DBBFF), false);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.points_4b2a6a"), listX + 416, listY - 20, DrmTextColor.legacy(0xFF8DBBFF), false);
        if (rules.size() == 0) {
            graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_rules_press_add_to_create_one_c52488"), listX + 8, listY + 18, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
        }
        // Clipping is undone in the finally block so a failing row cannot leave the clip active
        // for the rest of the frame.
        this.completeDeathRows.clip(graphics);
        try {
            for (LabelFlowLayout.Cell cell : completeDeathRows.visible()) {
                int ruleIndex = cell.index();
                int ry = cell.y();
                int rowH = cell.height();
                JsonObject rule = deathRule(ruleIndex);
                boolean cardHover = inside(mouseX, mouseY, listX, ry, w - 72, rowH - 6);
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, listX, ry, w - 62, rowH - 6, false, cardHover)) {
                    graphics.fill(listX, ry, x + w - 36, ry + rowH - 6, cardHover ? 0xFF263A5A : 0xFF20252D);
                    graphics.outline(listX, ry, w - 62, rowH - 6, cardHover ? 0xFF9DC5FF : 0xFF48515F);
                }
                drawSimpleButton(graphics, deathRuleFactionLabel(rule), listX, ry + 8, 260, Math.max(24, rowH - 16), inside(mouseX, mouseY, listX, ry + 8, 260, Math.max(24, rowH - 16)));
                drawSimpleButton(graphics, deathRuleOpLabel(rule), listX + 278, ry + 8, 112, Math.max(24, rowH - 16), inside(mouseX, mouseY, listX + 278, ry + 8, 112, Math.max(24, rowH - 16)));
                drawModalTextField(graphics, deathRulePointsValue(ruleIndex), listX + 410, ry + 9, 96, ruleIndex == deathRuleEditingIndex);
                int deleteX = x + w - 128;
                drawSimpleButton(graphics, "Delete", deleteX, ry + 8, 76, Math.max(24, rowH - 16), inside(mouseX, mouseY, deleteX, ry + 8, 76, Math.max(24, rowH - 16)));
            }
        } finally {
            this.completeDeathRows.endClip(graphics);
        }
        // The bar is drawn after the clip ends so it is not cut off by the row area.
        this.completeDeathRows.drawBar(graphics);
    }

    private int deathRulesModalHeight() {
        return Math.min(520, editorHeight() - 80);
    }

    private int deathRulesVisibleRows(int modalHeight) {
        // Between 4 and 9 rows are visible. A 520-pixel modal gives (520-120)/42 = 9; a 300-pixel
        // one gives 180/42 = 4.
        return Math.max(4, Math.min(9, (modalHeight - 120) / deathRulesRowHeight()));
    }

    private int deathRulesRowHeight() {
        return 42;
    }

    private boolean deathRulesScrollbarContains(double mouseX, double mouseY, int x, int y, int w, int visible, int total) {
        // No scrollbar is drawn when every rule fits, so there is nothing to hit.
        if (total <= visible) return false;
        int trackX = x + w - 42;
        int trackY = y + 96;
        // The hit strip is 16 pixels wide and starts 5 left of x+w-42, so it covers the 6-pixel
        // track drawn at x+w-40 with slack on both sides.
        return inside(mouseX, mouseY, trackX - 5, trackY, 16, visible * deathRulesRowHeight());
    }

    private void updateDeathRulesScrollbarDrag(double mouseY) {
        int h = deathRulesModalHeight();
        int y = (editorHeight() - h) / 2;
        JsonArray rules = deathRules();
        int visible = deathRulesVisibleRows(h);
        int maxScroll = Math.max(0, rules.size() - visible);
        // When every rule fits, dragging ends and the scroll resets. This also covers a list that
        // shrank while a drag was in progress.
        if (maxScroll <= 0) {
            this.deathRulesScroll = 0;
            this.deathRulesScrollbarDragging = false;
            return;
        }
        int trackY = y + 96;
        int trackH = visible * deathRulesRowHeight();
        // The thumb is proportional to the visible share of rows but never shorter than 18 pixels.
        // The travel is at least 1 so the division below cannot be by zero.
        int thumbH = Math.max(18, trackH * Math.max(1, visible) / Math.max(1, rules.size()));
        int travel = Math.max(1, trackH - thumbH);
        // The grab offset keeps the thumb from jumping under the cursor. It is clamped to the
        // thumb height so a stale offset cannot push the position outside the track.
        int relative = clamp((int) Math.round(mouseY) - trackY - clamp(this.deathRulesScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        // Map the thumb position back to a row offset, rounding to the nearest row. With 9 visible
        // of 18 rules, the track is 378, the thumb 189 and the travel 189, so relative 94 gives
        // 94*9/189 = 4.48, which rounds to scroll 4.
        this.deathRulesScroll = clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
    }

    private void drawDeathRulesScrollbar(GuiGraphicsExtractor graphics, int x, int y, int w, int visible, int total) {
        if (total <= visible || visible <= 0) return;
        int trackX = x + w - 40;
        int trackY = y + 96;
        int trackH = visible * deathRulesRowHeight();
        int thumbH = Math.max(18, trackH * Math.max(1, visible) / Math.max(1, total));
        int travel = Math.max(1, trackH - thumbH);
        // This is the inverse of the drag mapping, so a drag and a redraw put the thumb in the
        // same place.
        int thumbY = trackY + travel * this.deathRulesScroll / Math.max(1, total - visible);
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, trackX, trackY, 6, trackH, thumbY, thumbH, true, this.deathRulesScrollbarDragging)) return;
        graphics.fill(trackX, trackY, trackX + 6, trackY + trackH, 0xAA0B111A);
        graphics.fill(trackX, thumbY, trackX + 6, thumbY + thumbH, this.deathRulesScrollbarDragging ? 0xFFA7FF70 : 0xFF6FA8FF);
    }

    private void renderDropTable(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int w = Math.min(860, editorWidth() - 160);
        int h = Math.min(560, editorHeight() - 80);
        int x = (editorWidth() - w) / 2;
        int y = (editorHeight() - h) / 2;
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
        drawModalPanel(graphics, x, y, w, h);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.npc_drop_table_8e949d"), x + 26, y + 24, DrmTextColor.legacy(0xFFA7FF70), false);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.list_entries_can_be_added_edited_reordered_by_delete_add_or_removed_be8ab6"), x + 26, y + 48, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
        drawSimpleButton(graphics, "Add", x + w - 224, y + 18, 92, 24, inside(mouseX, mouseY, x + w - 224, y + 18, 92, 24));
        drawSimpleButton(graphics, "Close", x + w - 116, y + 18, 88, 24, inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24));
        JsonArray drops = ensureArray(section("inventory"), "drops", 0);
        int listX = x + 34;
        int listY = y + 92;
        List<Integer> rowHeights = new ArrayList<>();
        for (int index = 0; index < drops.size(); index++) {
            // An entry that is not a JSON object is treated as empty and shown as a 1-based "Empty
            // drop" label.
            JsonObject item = drops.get(index).isJsonObject() ? drops.get(index).getAsJsonObject() : new JsonObject();
            String itemName = text(item, "item", "");
            // Row height follows the wrapped item label plus 30 of padding, and is never below 54.
            rowHeights.add(Math.max(54, EditorLabelUi.height(this.font, LorvifenGameEditorText.literal(itemName.isBlank() ? "Empty drop " + (index + 1) : itemName), Math.max(1, w - 352)) + 30));
        }
        // The list height is h-240 so the rows stay clear of the player inventory grid drawn near
        // the bottom of the modal.
        this.completeDropRows.bounds(listX, listY, w - 72, Math.max(1, h - 240), rowHeights);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.item"), listX + 12, listY - 18, DrmTextColor.legacy(0xFF8DBBFF), false);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.chance_2f75a3"), listX + w - 278, listY - 18, DrmTextColor.legacy(0xFF8DBBFF), false);
        if (drops.size() == 0) {
            graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_drops_press_add_to_create_the_first_list_entry_35c6c6"), listX + 12, listY + 16, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
        }
        this.completeDropRows.clip(graphics);
        try {
            for (LabelFlowLayout.Cell cell : completeDropRows.visible()) {
                int index = cell.index();
                int ry = cell.y();
                int rowH = cell.height();
                boolean cardHover = inside(mouseX, mouseY, listX, ry, w - 90, rowH - 6);
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, listX, ry, w - 90, rowH - 6, false, cardHover)) {
                    graphics.fill(listX, ry, x + w - 56, ry + rowH - 6, cardHover ? 0xFF263A5A : 0xFF20252D);
                    graphics.outline(listX, ry, w - 90, rowH - 6, cardHover ? 0xFF9DC5FF : 0xFF48515F);
                }
                // Slot ids take the form "drop.<index>", matching the row's position in the drops
                // array.
                drawTargetSlot(graphics, "drop." + index, listX + 12, ry + 6, false);

                JsonObject drop = drops.get(index).isJsonObject() ? drops.get(index).getAsJsonObject() : new JsonObject();
                String itemId = text(drop, "item", "");
                EditorLabelUi.draw(graphics, this.font, LorvifenGameEditorText.literal(itemId.isBlank() ? "Empty drop " + (index + 1) : itemId), listX + 62, ry + 9, Math.max(1, w - 352), itemId.isBlank() ? 0xFF8F9AAA : 0xFFE8ECF5, false);
                // The count line sits just under the wrapped label. Negative counts are shown as
                // 0.
                graphics.text(this.font, "x" + Math.max(0, intFrom(drop, "count", 0)), listX + 62, ry + 12 + EditorLabelUi.height(this.font, LorvifenGameEditorText.literal(itemId.isBlank() ? "Empty drop " + (index + 1) : itemId), Math.max(1, w - 352)), DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
                boolean focused = index == dropEditingIndex;
                int chanceX = listX + w - 278;
                if (!DrmUiSkinRenderer.drawClientTextField(graphics, chanceX, ry + 15, 72, 22, focused)) {
                    graphics.fill(chanceX, ry + 15, chanceX + 72, ry + 37, focused ? 0xFF162538 : 0xFF141B25);
                    graphics.outline(chanceX, ry + 15, 72, 22, focused ? 0xFF9DC5FF : 0xFF5A6573);
                }
                graphics.text(this.font, dropChanceValue(index), chanceX + 8, ry + 22, DrmTextColor.legacy(0xFFE8ECF5), false);
                drawSimpleButton(graphics, "Delete", listX + w - 184, ry + 14, 68, 24, inside(mouseX, mouseY, listX + w - 184, ry + 14, 68, 24));
            }
        } finally {
            this.completeDropRows.endClip(graphics);
        }
        this.completeDropRows.drawBar(graphics);

        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.player_inventory_92352b"), x + 34, y + h - 134, DrmTextColor.legacy(0xFF8DBBFF), false);
        // The grid is 4 rows of 24 pixels starting 112 above the modal's bottom, so it ends 16
        // above it.
        drawPlayerInventory(graphics, x + 34, y + h - 112);
    }

    private int dropVisibleRows(int modalHeight) {
        int playerTop = modalHeight - 148;
        // Between 3 and 7 rows are visible. A 560-pixel modal gives (560-148-92)/54 = 5.
        return Math.max(3, Math.min(7, (playerTop - 92) / dropRowHeight()));
    }

    private int dropRowHeight() {
        return 54;
    }

    private boolean dropScrollbarContains(double mouseX, double mouseY, int x, int y, int w, int h, int visible, int total) {
        if (total <= visible) return false;
        int trackX = x + w - 50;
        int trackY = y + 92;
        return inside(mouseX, mouseY, trackX - 5, trackY, 16, visible * dropRowHeight());
    }

    private void updateDropTableScrollbarDrag(double mouseY) {
        // This height and position must match renderDropTable, or drags would map against a
        // different track.
        int modalH = Math.min(560, editorHeight() - 80);
        int modalY = (editorHeight() - modalH) / 2;
        JsonArray drops = ensureArray(section("inventory"), "drops", 0);
        int visible = dropVisibleRows(modalH);
        int maxScroll = Math.max(0, drops.size() - visible);
        if (maxScroll <= 0) {
            dropTableScroll = 0;
            dropTableScrollbarDragging = false;
            return;
        }
        int trackY = modalY + 92;
        int trackH = visible * dropRowHeight();
        int thumbH = Math.max(18, trackH * Math.max(1, visible) / Math.max(1, drops.size()));
        int travel = Math.max(1, trackH - thumbH);
        int relative = clamp((int) Math.round(mouseY) - trackY - clamp(dropTableScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        dropTableScroll = clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
    }

    private void drawDropTableScrollbar(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int visible, int total) {
        if (total <= visible || visible <= 0) return;
        int trackX = x + w - 48;
        int trackY = y + 92;
        int trackH = visible * dropRowHeight();
        int thumbH = Math.max(18, trackH * Math.max(1, visible) / Math.max(1, total));
        int travel = Math.max(1, trackH - thumbH);
        int thumbY = trackY + travel * dropTableScroll / Math.max(1, total - visible);
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, trackX, trackY, 6, trackH, thumbY, thumbH, true, dropTableScrollbarDragging)) return;
        graphics.fill(trackX, trackY, trackX + 6, trackY + trackH, 0xAA0B111A);
        graphics.fill(trackX, thumbY, trackX + 6, thumbY + thumbH, dropTableScrollbarDragging ? 0xFFA7FF70 : 0xFF6FA8FF);
    }

    /**
     * The three hand and projectile slots sit 86 pixels apart, and the four armor slots sit 64
     * apart starting 300 to the right. Returns null when no slot is hit.
     */
    private String targetSlotAt(double mouseX, double mouseY) {
        int slotX = 236;
        int slotY = inventoryEquipmentSlotY(92);
        String[] equipment = new String[]{"rightHand", "leftHand", "projectile"};
        for (int index = 0; index < equipment.length; index++) if (inside(mouseX, mouseY, slotX + index * 86, slotY, 36, 36)) return equipment[index];
        for (int index = 0; index < 4; index++) if (inside(mouseX, mouseY, slotX + 300 + index * 64, slotY, 36, 36)) return "armor." + index;
        return null;
    }

    /**
     * This uses the same grid as drawPlayerInventory, anchored at a fixed x of 236. Returns -1
     * when no slot is hit.
     */
    private int playerSlotAt(double mouseX, double mouseY) {
        int x = 236;
        int y = inventoryPlayerSlotY(92);
        for (int slot = 0; slot < 36; slot++) {
            int sx = x + (slot % 9) * 24;
            int sy = y + (slot / 9) * 24;
            if (inside(mouseX, mouseY, sx, sy, 22, 22)) return slot;
        }
        return -1;
    }

    /**
     * The 36-slot grid here must match drawPlayerInventory for the same origin, or clicks would
     * land on the wrong slot. Returns -1 when no slot is hit.
     */
    private int modalPlayerSlotAt(double mouseX, double mouseY, int x, int y) {
        for (int slot = 0; slot < 36; slot++) {
            int sx = x + (slot % 9) * 24;
            int sy = y + (slot / 9) * 24;
            if (inside(mouseX, mouseY, sx, sy, 22, 22)) return slot;
        }
        return -1;
    }

}
