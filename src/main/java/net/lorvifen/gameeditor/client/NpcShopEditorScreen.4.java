package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorControlUi;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

final class NpcShopEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private final EditorFilePathBar filePathBar = new EditorFilePathBar();

    private final List<ShopItem> items = new ArrayList<>();
    private final List<ShopFileRow> shopFileRows = new ArrayList<>();
    private final List<CurrencyRow> currencyRows = new ArrayList<>();
    private final List<PreviewItemRow> previewItemRows = new ArrayList<>();
    private final List<OverlayButton> overlayButtons = new ArrayList<>();
    private final Map<String, EditBox> boxes = new HashMap<>();
    private int selectedIndex;
    private boolean shopLoadOpen;
    private boolean shopSaveAsOpen;
    private boolean shopGuiPickerOpen;
    private boolean shopPreviewOpen;
    private boolean currencyModeFlyoutOpen;
    private boolean currencyPickerOpen;
    private boolean currencyItemPickerOpen;
    private boolean currencyJsonPickerOpen;
    private boolean barterOpen;
    private JsonArray barterDraft = new JsonArray();
    private int shopLoadScroll;
    private int shopLoadIndex;
    private int shopGuiScroll;
    private int currencyPickerScroll;
    private int currencyPickerIndex;
    private int currencyItemPickerScroll;
    private int currencyItemPickerIndex;
    private int currencyJsonPickerScroll;
    private int currencyJsonPickerIndex;
    private int shopPreviewSelectedIndex;
    private final List<CurrencyDefinition> currencyPickerEntries = new ArrayList<>();
    private boolean returnToApplyUiPending;
    private int closeConfirmX;
    private int closeConfirmY;
    private int closeConfirmW;
    private int closeConfirmH;
    private int closeDiscardX;
    private int closeDiscardY;
    private int closeDiscardW;
    private int closeDiscardH;
    private int closeCancelX;
    private int closeCancelY;
    private int closeCancelW;
    private int closeCancelH;
    private boolean deleteConfirmOpen;
    private boolean queueScaledTooltip;
    private ItemStack queuedTooltipStack = ItemStack.EMPTY;
    private int queuedTooltipMouseX;
    private int queuedTooltipMouseY;

    private record FieldStyle(EditBox box, int x, int y, int width, int height) {
    }

    private record PreviewItemRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= this.y && mouseY <= this.y + this.height;
        }
    }

    private record ShopFileRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= this.y && mouseY <= this.y + this.height;
        }
    }

    private record CurrencyRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= this.y && mouseY <= this.y + this.height;
        }
    }

    private record OverlayButton(int x, int y, int width, int height, String label, Runnable action) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= this.y && mouseY <= this.y + this.height;
        }
    }

    /**
     * Every click while an overlay is open is consumed, since all paths return true. The order
     * decides who wins. The file path bar, completion and the description style editor come first.
     * Barter text boxes take any mouse button. After that, only the left button reaches the rest.
     */
    private boolean handleShopOverlayClick(double mouseX, double mouseY, int button) {
        if (this.filePathBar.click(mouseX, mouseY, button)) {
            return true;
        }
        if (this.completeClick(mouseX, mouseY, button)) {
            return true;
        }
        if (this.descriptionStyleOpen()) {
            this.descriptionField().clickStyle(mouseX, mouseY, button);
            return true;
        }
        // Barter box keys are indexed by draft entry, so this loop must stay in step with however
        // many "barterItem"/"barterCount" boxes were built for the current draft size.
        if (this.barterOpen) {
            for (int i = 0; i < this.barterDraft.size(); ++i) {
                if (!this.handleOverlayBoxClick("barterItem" + i, mouseX, mouseY, button) && !this.handleOverlayBoxClick("barterCount" + i, mouseX, mouseY, button)) continue;
                return true;
            }
        }
        // Non-left clicks are swallowed here rather than passed through, so a right click never
        // reaches the widgets under the overlay.
        if (button != 0) {
            return true;
        }
        // While the delete confirmation is showing, it alone decides the click. Search boxes,
        // buttons and list rows behind it are skipped.
        if (this.deleteConfirmOpen) {
            return this.handleDeleteConfirmClick(mouseX, mouseY);
        }
        if (this.handleOverlayBoxClick("shopSaveAsName", mouseX, mouseY, button)) {
            return true;
        }
        if (this.handleOverlayBoxClick("shopLoadSearch", mouseX, mouseY, button)) {
            return true;
        }
        if (this.handleOverlayBoxClick("shopGuiSearch", mouseX, mouseY, button)) {
            return true;
        }
        if (this.handleOverlayBoxClick("currencyItemSearch", mouseX, mouseY, button)) {
            return true;
        }
        if (this.handleOverlayBoxClick("currencyJsonSearch", mouseX, mouseY, button)) {
            return true;
        }
        // Overlay buttons and rows are the rects recorded by the last draw, so hit-testing always
        // matches what was on screen in the previous frame.
        for (OverlayButton overlayButton : this.overlayButtons) {
            if (!overlayButton.contains(mouseX, mouseY)) continue;
            overlayButton.action.run();
            return true;
        }
        if (this.shopPreviewOpen) {
            if (this.beginShopPreviewScrollbarDrag(mouseX, mouseY)) {
                return true;
            }
            for (PreviewItemRow row : this.previewItemRows) {
                if (!row.contains(mouseX, mouseY)) continue;
                this.shopPreviewSelectedIndex = row.index();
                // The preview index is kept as clicked, but selectedIndex is clamped into the item
                // list. With an empty list the upper bound is max(0, -1) = 0.
                this.selectedIndex = this.clamp(row.index(), 0, Math.max(0, this.items.size() - 1));
                // Rebuilds the widgets so the editor fields show the newly selected item.
                this.init();
                return true;
            }
        }
        if (this.shopLoadOpen) {
            if (this.beginShopLoadScrollbarDrag(mouseX, mouseY)) {
                return true;
            }
            for (ShopFileRow row : this.shopFileRows) {
                if (!row.contains(mouseX, mouseY)) continue;
                this.shopLoadIndex = row.index();
                return true;
            }
        }
        if (this.shopGuiPickerOpen) {
            if (this.beginShopGuiScrollbarDrag(mouseX, mouseY)) {
                return true;
            }
            // The shop GUI picker and the currency JSON picker reuse shopFileRows. Only one of
            // these lists is drawn at a time, so the same row rects mean different things per open
            // overlay.
            for (ShopFileRow row : this.shopFileRows) {
                if (!row.contains(mouseX, mouseY)) continue;
                this.chooseShopGuiRow(row.index());
                return true;
            }
        }
        if (this.currencyPickerOpen) {
            for (CurrencyRow row : this.currencyRows) {
                if (!row.contains(mouseX, mouseY)) continue;
                this.currencyPickerIndex = row.index();
                return true;
            }
        }
        if (this.currencyJsonPickerOpen) {
            for (ShopFileRow row : this.shopFileRows) {
                if (!row.contains(mouseX, mouseY)) continue;
                this.currencyJsonPickerIndex = row.index();
                return true;
            }
        }
        if (this.currencyItemPickerOpen) {
            // The search text is synced before the row lookup, so this runs on every click while
            // the item picker is open, even one that hits no row.
            this.syncCurrencyItemSearch();
            for (CurrencyRow row : this.currencyRows) {
                if (!row.contains(mouseX, mouseY)) continue;
                this.currencyItemPickerIndex = row.index();
                return true;
            }
        }
        // A left click that hits nothing inside the panel closes the overlay. A click inside empty
        // panel space keeps it open.
        if (!this.shopOverlayRectContains(mouseX, mouseY)) {
            this.closeShopOverlay();
        }
        return true;
    }

    private void renderScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        double scale = this.renderScale();
        int editorMouseX = (int)Math.round(this.toEditorMouse(mouseX));
        int editorMouseY = (int)Math.round(this.toEditorMouse(mouseY));
        // A scale within 0.01 of 1 is treated as unscaled, so no matrix push is needed and
        // tooltips are not queued.
        if (Math.abs(scale - 1.0) < 0.01) {
            this.queueScaledTooltip = false;
            // While a dropdown is open, the screen underneath gets mouse coordinates of -1000.
            // Nothing there shows hover, but the dropdown itself still gets the real position.
            this.renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, partialTick);
            EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
            return;
        }
        // Tooltips requested while scaled are queued and drawn afterwards at unscaled mouse coordinates.
        this.queueScaledTooltip = true;
        // Cleared each frame so that only a tooltip requested during this frame's scaled pass is
        // shown.
        this.queuedTooltipStack = ItemStack.EMPTY;
        this.queuedTooltipMouseX = mouseX;
        this.queuedTooltipMouseY = mouseY;
        graphics.pose().pushMatrix();
        graphics.pose().scale((float)scale, (float)scale);
        this.renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, partialTick);
        EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
        graphics.pose().popMatrix();
        this.queueScaledTooltip = false;
        if (!this.queuedTooltipStack.isEmpty()) {
            // Drawn after popMatrix at the raw mouse position, so the tooltip is neither scaled
            // nor offset by the editor transform.
            graphics.setTooltipForNextFrame(this.font, this.queuedTooltipStack, this.queuedTooltipMouseX, this.queuedTooltipMouseY);
            this.queuedTooltipStack = ItemStack.EMPTY;
        }
    }

    private void renderScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.drawShopWorkspace(graphics, mouseX, mouseY, partialTick);
    }

    private void drawShopOverlay(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!this.shopOverlayOpen()) {
            return;
        }
        if (this.descriptionStyleOpen()) {
            this.descriptionField().renderStyle(graphics, mouseX, mouseY);
            return;
        }
        // Button and preview rects are rebuilt from scratch by the draw methods below. The click
        // handler reads whatever this pass leaves behind.
        this.overlayButtons.clear();
        this.previewItemRows.clear();
        if (this.barterOpen) {
            this.drawBarterEditor(graphics, mouseX, mouseY, partialTick);
            return;
        }
        if (this.currencyModeFlyoutOpen) {
            this.drawCurrencyModeFlyout(graphics, mouseX, mouseY);
            return;
        }
        int screenWidth = this.editorWidth();
        int screenHeight = this.editorHeight();
        boolean jsonViewerOpen = this.shopLoadOpen || this.shopGuiPickerOpen;
        EditorFlyoutUi.LoadLayout loadLayout = jsonViewerOpen ? EditorJsonViewer.layout(screenWidth, screenHeight) : null;
        EditorFlyoutUi.SaveAsLayout saveAsLayout = this.shopSaveAsOpen ? EditorFlyoutUi.jsonSaveAsLayout(screenWidth, screenHeight) : null;
        // These size formulas must match shopOverlayRectContains, or outside-click closing will
        // disagree with the drawn panel. Example at width 1000: the preview is min(940, max(620,
        // 920)) = 920 wide at x = 40; other panels are 460 wide at x = 270.
        int w = jsonViewerOpen ? loadLayout.width() : (this.shopSaveAsOpen ? saveAsLayout.width() : (this.shopPreviewOpen ? Math.min(940, Math.max(620, screenWidth - 80)) : Math.min(460, Math.max(320, screenWidth - 80))));
        int x = jsonViewerOpen ? loadLayout.x() : (this.shopSaveAsOpen ? saveAsLayout.x() : (screenWidth - w) / 2);
        // Example at height 600: a list overlay is min(360, max(220, 450)) = 360 tall, drawn at
        // the fixed y of 92. Overlays without a list are a fixed 164 tall.
        int h = jsonViewerOpen ? loadLayout.height() : (this.shopSaveAsOpen ? saveAsLayout.height() : (this.shopPreviewOpen ? Math.min(560, Math.max(360, screenHeight - 100)) : (this.overlayListOpen() ? Math.min(360, Math.max(220, screenHeight - 150)) : 164)));
        int y = jsonViewerOpen ? loadLayout.y() : (this.shopSaveAsOpen ? saveAsLayout.y() : (this.shopPreviewOpen ? Math.max(36, (screenHeight - h) / 2) : 92));
        if (jsonViewerOpen) {
            EditorJsonViewer.drawShell(graphics, loadLayout);
        } else {
            EditorFlyoutUi.drawPanel(graphics, x, y, w, h);
        }
        // Only one body is drawn, in this priority order. If several flags are set, the earlier
        // one wins, even though the panel size came from the chain above.
        if (this.shopPreviewOpen) {
            this.drawShopPreviewOverlay(graphics, x, y, w, h, mouseX, mouseY);
        } else if (this.shopLoadOpen) {
            this.drawShopLoadOverlay(graphics, x, y, w, h, mouseX, mouseY);
        } else if (this.shopSaveAsOpen) {
            this.drawShopSaveAsOverlay(graphics, mouseX, mouseY, partialTick);
        } else if (this.shopGuiPickerOpen) {
            this.drawShopGuiPickerOverlay(graphics, x, y, w, h, mouseX, mouseY);
        } else if (this.currencyPickerOpen) {
            this.drawCurrencyPickerOverlay(graphics, x, y, w, h, mouseX, mouseY);
        } else if (this.currencyJsonPickerOpen) {
            this.drawCurrencyJsonPickerOverlay(graphics, x, y, w, h, mouseX, mouseY);
        } else if (this.currencyItemPickerOpen) {
            this.drawCurrencyItemPickerOverlay(graphics, x, y, w, h, mouseX, mouseY, partialTick);
        }
        // The delete confirmation is drawn last so it sits on top of whichever body is open.
        if (this.deleteConfirmOpen) {
            this.drawDeleteConfirm(graphics, mouseX, mouseY);
        }
    }

    private boolean shopOverlayOpen() {
        if (this.descriptionStyleOpen()) {
            return true;
        }
        // Must list every flag that opens an overlay. A flag missing here would leave its overlay
        // undrawn.
        return this.barterOpen || this.shopLoadOpen || this.shopSaveAsOpen || this.shopGuiPickerOpen || this.shopPreviewOpen || this.currencyModeFlyoutOpen || this.currencyPickerOpen || this.currencyJsonPickerOpen || this.currencyItemPickerOpen || this.deleteConfirmOpen;
    }

    private boolean overlayListOpen() {
        return this.shopLoadOpen || this.shopGuiPickerOpen || this.currencyPickerOpen || this.currencyJsonPickerOpen || this.currencyItemPickerOpen;
    }

    private boolean shopOverlayRectContains(double mouseX, double mouseY) {
        if (this.barterOpen) {
            return EditorJsonViewer.contains(EditorJsonViewer.layout(this.editorWidth(), this.editorHeight()), mouseX, mouseY);
        }
        if (this.currencyModeFlyoutOpen) {
            int x = this.currencyModeFlyoutX();
            int y = this.currencyModeFlyoutY();
            int w = this.currencyModeFlyoutW();
            int h = this.currencyModeFlyoutH();
            return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        }
        int screenWidth = this.editorWidth();
        int screenHeight = this.editorHeight();
        // The shop load and GUI pickers use the JSON viewer layout. Every other panel falls
        // through to the centred formulas, which mirror drawShopOverlay.
        if (!this.shopLoadOpen && !this.shopGuiPickerOpen) {
            if (this.shopSaveAsOpen) {
                EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(screenWidth, screenHeight);
                return mouseX >= saveAs.x() && mouseX <= saveAs.x() + saveAs.width() && mouseY >= saveAs.y() && mouseY <= saveAs.y() + saveAs.height();
            }
            int w = this.shopPreviewOpen ? Math.min(940, Math.max(620, screenWidth - 80)) : Math.min(460, Math.max(320, screenWidth - 80));
            int x = (screenWidth - w) / 2;
            int h = this.shopPreviewOpen ? Math.min(560, Math.max(360, screenHeight - 100)) : (this.overlayListOpen() ? Math.min(360, Math.max(220, screenHeight - 150)) : 164);
            int y = this.shopPreviewOpen ? Math.max(36, (screenHeight - h) / 2) : 92;
            return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        }
        return EditorJsonViewer.contains(EditorJsonViewer.layout(screenWidth, screenHeight), mouseX, mouseY);
    }

    private int shopListVisibleRows() {
        int h = Math.min(360, Math.max(220, this.editorHeight() - 150));
        // Rows are 26 high after 120 pixels of chrome. At the maximum height of 360 that gives 9
        // rows, at the minimum of 220 it gives 3, and never fewer than 1.
        return Math.max(1, (h - 120) / 26);
    }

    private int shopLoadVisibleRows() {
        return EditorJsonViewer.visibleRows(EditorJsonViewer.layout(this.editorWidth(), this.editorHeight()));
    }

    /**
     * The flags are checked in the same order as activeOverlayScroll and setActiveOverlayScroll,
     * so size, scroll and visible rows all describe the same list.
     */
    private int activeOverlayListSize() {
        if (this.shopLoadOpen) {
            return this.filteredShopLoadIndices().size();
        }
        if (this.shopGuiPickerOpen) {
            return this.shopGuiRows().size();
        }
        if (this.currencyPickerOpen) {
            return this.currencyPickerEntries.size();
        }
        if (this.currencyJsonPickerOpen) {
            return this.filteredCurrencyJsonFiles().size();
        }
        if (this.currencyItemPickerOpen) {
            return this.filteredCurrencyItemEntries().size();
        }
        return 0;
    }

    private int activeOverlayVisibleRows() {
        if (this.shopLoadOpen) {
            return this.shopLoadVisibleRows();
        }
        if (this.currencyItemPickerOpen) {
            int h = Math.min(360, Math.max(220, this.editorHeight() - 150));
            // Item rows are taller, at 42 with 164 pixels of chrome, so a 360-high panel shows 4
            // rows.
            return Math.max(1, (h - 164) / 42);
        }
        if (this.currencyPickerOpen) {
            int h = Math.min(360, Math.max(220, this.editorHeight() - 150));
            // Currency rows are 34 high with 122 pixels of chrome, so a 360-high panel shows 7
            // rows.
            return Math.max(1, (h - 122) / 34);
        }
        if (this.currencyJsonPickerOpen) {
            return this.shopListVisibleRows();
        }
        return this.shopListVisibleRows();
    }

    private int activeOverlayScroll() {
        if (this.shopLoadOpen) {
            return this.shopLoadScroll;
        }
        if (this.shopGuiPickerOpen) {
            return this.shopGuiScroll;
        }
        if (this.currencyPickerOpen) {
            return this.currencyPickerScroll;
        }
        if (this.currencyJsonPickerOpen) {
            return this.currencyJsonPickerScroll;
        }
        if (this.currencyItemPickerOpen) {
            return this.currencyItemPickerScroll;
        }
        return 0;
    }

    private void setActiveOverlayScroll(int value) {
        if (this.shopLoadOpen) {
            this.shopLoadScroll = value;
        } else if (this.shopGuiPickerOpen) {
            this.shopGuiScroll = value;
        } else if (this.currencyPickerOpen) {
            this.currencyPickerScroll = value;
        } else if (this.currencyJsonPickerOpen) {
            this.currencyJsonPickerScroll = value;
        } else if (this.currencyItemPickerOpen) {
            // With no list overlay open, the value is dropped.
            this.currencyItemPickerScroll = value;
        }
    }

    private void addOverlayButtonRect(int x, int y, int width, int height, String label, Runnable action) {
        width = EditorControlStyle.actionWidth(label, width);
        // Buttons are widened to fit their label, with a floor of 24x16 so tiny rects stay
        // clickable. A null label is stored as an empty string so later equals and width calls do
        // not need null checks.
        this.overlayButtons.add(new OverlayButton(x, y, Math.max(24, width), Math.max(16, height), label == null ? "" : label, action));
    }

    private boolean handleOverlayBoxClick(String key, double mouseX, double mouseY, int button) {
        // A key with no box simply reports no hit, so overlays whose boxes were never created can
        // still be probed safely.
        EditBox box = this.boxes.get(key);
        if (box != null && this.invokeMouseClicked(box, mouseX, mouseY, button)) {
            this.invokeFocus(box);
            return true;
        }
        return false;
    }

    private void drawOverlayBox(GuiGraphicsExtractor graphics, String key, int mouseX, int mouseY, float partialTick) {
        FieldStyle field = this.fieldStyleFor(key);
        if (field == null) {
            return;
        }
        boolean focused = this.isFocusedWidget(field.box);
        // The plain fill and outline are only a fallback when the skin renderer reports it drew
        // nothing.
        if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, focused)) {
            graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height, focused ? -15325896 : -15459547);
            graphics.outline(field.x, field.y, field.width, field.height, focused ? -6437377 : -10853005);
        }
        field.box.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void drawOverlayButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (OverlayButton button : this.overlayButtons) {
            // When drawFindAction handles the button, the default drawing is skipped entirely.
            if (EditorControlUi.drawFindAction(graphics, this.font, button.x, button.y, button.width, button.height, button.label, true, this.inside(mouseX, mouseY, button.x, button.y, button.width, button.height), true)) continue;
            boolean hovered = button.contains(mouseX, mouseY);
            // The labels "[x]" and "[ ]" are drawn as a checked or unchecked 20x20 box, whatever
            // the recorded button size. Only the click rect uses the full width and height.
            if (button.label.equals("[x]") || button.label.equals("[ ]")) {
                if (!DrmUiSkinRenderer.drawClientCheckbox(graphics, button.x, button.y, 20, 20, button.label.equals("[x]"))) {
                    graphics.outline(button.x + 4, button.y + 4, 12, 12, -6436157);
                    if (button.label.equals("[x]")) {
                        graphics.fill(button.x + 7, button.y + 7, button.x + 13, button.y + 13, -6436157);
                    }
                }
                continue;
            }
            if (!DrmUiSkinRenderer.drawClientButton(graphics, button.x, button.y, button.width, button.height, true, hovered)) {
                int fill = hovered ? -13880256 : -14670547;
                int border = hovered ? -6437377 : -12037793;
                graphics.fill(button.x, button.y, button.x + button.width, button.y + button.height, fill);
                graphics.fill(button.x + 1, button.y + 1, button.x + button.width - 1, button.y + 4, hovered ? 860786175 : 572480666);
                graphics.outline(button.x, button.y, button.width, button.height, border);
            }
            String text = button.label;
            // The text is centred but starts at least 4 pixels in, so labels wider than the button
            // are left-aligned instead of spilling off the left edge.
            int textX = button.x + Math.max(4, (button.width - this.font.width(text)) / 2);
            graphics.text(this.font, text, textX, button.y + 6, DrmTextColor.legacy(hovered ? -1 : DrmUiTextColors.primary()), DrmUiTextColors.shadowEnabled());
        }
    }

    private void drawCloseConfirm(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int screenWidth = this.editorWidth();
        int screenHeight = this.editorHeight();
        // The layout is written to fields so the click handling hit-tests the same rects that were
        // drawn. Example at width 1200: the dialog is min(420, max(320, 400)) = 400 wide.
        this.closeConfirmW = Math.min(420, Math.max(320, screenWidth / 3));
        this.closeConfirmH = 128;
        this.closeConfirmX = (screenWidth - this.closeConfirmW) / 2;
        this.closeConfirmY = (screenHeight - this.closeConfirmH) / 2;
        this.closeDiscardW = 92;
        this.closeDiscardH = 20;
        this.closeCancelW = 88;
        this.closeCancelH = 20;
        // Both buttons are anchored to the right edge. Discard spans 206 to 114 pixels from the
        // right, and Cancel spans 106 to 18, leaving an 8-pixel gap and an 18-pixel margin.
        this.closeDiscardX = this.closeConfirmX + this.closeConfirmW - 206;
        this.closeDiscardY = this.closeConfirmY + this.closeConfirmH - 34;
        this.closeCancelX = this.closeConfirmX + this.closeConfirmW - 106;
        this.closeCancelY = this.closeDiscardY;
        EditorFlyoutUi.drawPanel(graphics, this.closeConfirmX, this.closeConfirmY, this.closeConfirmW, this.closeConfirmH);
        graphics.text(this.font, LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.npc_basic.close.title"), this.closeConfirmX + 18, this.closeConfirmY + 16, DrmTextColor.legacy(-5767312), false);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.current_npc_shop_has_unsaved_changes_5f68c9"), this.closeConfirmX + 18, this.closeConfirmY + 44, DrmTextColor.legacy(DrmUiTextColors.primary()), DrmUiTextColors.shadowEnabled());
        graphics.text(this.font, this.returnToApplyUiPending ? "Discard changes and return to Apply UI?" : "Discard changes and close?", this.closeConfirmX + 18, this.closeConfirmY + 62, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
        this.drawCloseConfirmButton(graphics, this.closeDiscardX, this.closeDiscardY, this.closeDiscardW, this.closeDiscardH, "Discard", mouseX, mouseY, -8766918);
        this.drawCloseConfirmButton(graphics, this.closeCancelX, this.closeCancelY, this.closeCancelW, this.closeCancelH, "Cancel", mouseX, mouseY, -14337190);
    }
}
