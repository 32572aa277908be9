/*
 * Shows a centred panel whose buttons choose how the NPC shop editor is opened: load an existing
 * shop, use the current or default shop, create a new one, or cancel back to the editor select
 * screen. A help overlay can sit on top of it. Everything is drawn in a virtual editor space
 * scaled from a 960x540 base, and every mouse event is divided by renderScale() before hit
 * testing. Each button is a widget that handles input, paired with a StyledButton record that
 * drawStyledButtons paints by hand inside a scrolling viewport below the header. While help is
 * open, click, wheel and drag input goes to the overlay instead of the panel.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.client.compat.DrmInput;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.language.I18n;

/** Lets the user choose the shop source before entering the shop editor. */
final class NpcShopSelectScreen extends LorvifenEditorScreen {
    /**
     * A negative id picks the default-shop label and action instead of the current shop.
     */
    private final int entityId;
    private final DialogueDocument dialogue;
    private final ShopDocument currentShop;
    private final List<StyledButton> styledButtons = new ArrayList<>();
    /**
     * columnScroll is the vertical pixel offset of the viewport content. columnGrab is where the
     * pointer held the scrollbar thumb. columnDragging is true only between a left press on the
     * bar and the next release.
     */
    private int columnScroll;
    private int columnGrab;
    private boolean columnDragging;
    private boolean helpOpen;
    private final LabelViewportGroup labelViewports =
            new LabelViewportGroup();
    /**
     * The close-button rectangle is recomputed on every help overlay draw and then read by the
     * click test; 22 is only a starting value before the first draw.
     */
    private int helpCloseH = 22;
    private int helpCloseX;
    private int helpCloseY;
    private int helpCloseW;

    NpcShopSelectScreen(final int entityId, final DialogueDocument dialogue,
                        final ShopDocument currentShop) {
        super(LorvifenGameEditorText.literal("Lorvifen RPG Maker - NPC Shop"));
        this.entityId = entityId;
        // A null dialogue or shop falls back to an empty dialogue or the default shop, so later
        // code never checks for null.
        this.dialogue = dialogue == null ? DialogueDocument.empty() : dialogue.copy();
        this.currentShop = currentShop == null ? ShopDocument.defaults() : currentShop.copy();
    }

    @Override
    protected void init() {
        EditorSessionMemory.rememberActiveEditorScreen("npc_shop", "source", entityId);
        // init can run more than once for the same screen, for example after a resize, so old
        // widgets and their styled twins are both discarded to keep the two lists in step.
        this.clearEditorWidgets();
        this.styledButtons.clear();
        final SourceLayout layout = sourceLayout();
        // 348 px is the widest a button gets in the 420-wide panel; addButton narrows it to fit
        // the label.
        int buttonW = layout.width - 72;
        int cy = layout.top + sourceHeaderHeight() + 12;
        // The help button sits at top + 18, above the viewport's top edge, so it is drawn without
        // scrolling and clicks on it are not shifted.
        this.addButton(layout.left + layout.width - 62, layout.top + 18, 34,
                tr("lorvifen.editor.select.help_button"), b -> helpOpen = true);
        final Button load = this.addButton(layout.left + 28, cy, buttonW,
                tr("lorvifen.editor.select.load_existing_shop"), b -> openLoadShop());
        // Buttons are stacked using each one's real height, which depends on its label, with an 8
        // px gap and 12 px before cancel.
        cy += load.getHeight() + 8;
        final Button current = this.addButton(layout.left + 28, cy, buttonW,
                tr(entityId >= 0 ? "lorvifen.editor.select.use_current_shop"
                        : "lorvifen.editor.select.use_default_shop"), b -> openCurrentShop());
        cy += current.getHeight() + 8;
        final Button created = this.addButton(layout.left + 28, cy, buttonW,
                tr("lorvifen.editor.select.create_new_shop"), b -> openCreateShop());
        cy += created.getHeight() + 12;
        this.addButton(layout.left + 28, cy, buttonW, tr("lorvifen.editor.select.cancel"),
                b -> this.returnToEditorSelect());
    }

    @Override
    public void render(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                       final float delta) {
        renderScreen(graphics, mouseX, mouseY, delta);
    }

    /** Main screen children only; the help overlay is drawn manually. */
    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
        // Escape closes the help overlay first and leaves the screen only on a second press.
        if (keyCode == InputConstants.KEY_ESCAPE) {
            if (helpOpen) helpOpen = false;
            else this.returnToEditorSelect();
            return true;
        }
        // Other keys are not handled here and report false.
        return false;
    }

    @Override
    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        return handleMouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY,
                                 final double scrollX, final double scrollY) {
        if (helpOpen) {
            // Wheel input goes only to the help text viewport while help is open, in editor
            // coordinates.
            return labelViewports.wheel(mouseX / renderScale(), mouseY / renderScale(), scrollY);
        }
        return columnWheel(mouseX, mouseY, scrollY);
    }

    @Override
    public boolean mouseDragged(final double mouseX, final double mouseY, final int button,
                                final double dragX, final double dragY) {
        if (helpOpen) {
            return labelViewports.dragged(mouseX / renderScale(), mouseY / renderScale(), button);
        }
        return columnDrag(mouseY, button);
    }

    @Override
    public boolean mouseReleased(final double mouseX, final double mouseY, final int button) {
        final boolean consumed = columnDragging;
        columnDragging = false;
        // The non-short-circuit | makes labelViewports.released run even when a column drag also
        // ends.
        return labelViewports.released(button) | consumed;
    }

    private boolean handleMouseClicked(final double rawMouseX, final double rawMouseY, final int button) {
        // Mouse coordinates are turned into editor units once, so all rectangles below compare in
        // the same space.
        final double mouseX = rawMouseX / renderScale();
        double mouseY = rawMouseY / renderScale();
        if (helpOpen) {
            // While help is open every click is consumed; only a left click inside the close
            // rectangle closes it.
            if (labelViewports.clicked(mouseX, mouseY, button)) return true;
            if (button == 0 && inside(mouseX, mouseY, helpCloseX, helpCloseY, helpCloseW, helpCloseH)) {
                helpOpen = false;
            }
            return true;
        }
        final EditorListScrollbar.Geometry bar = columnBar();
        if (button == 0 && bar.contains(mouseX, mouseY)) {
            columnDragging = true;
            // Keeping the grab offset makes the thumb stay under the pointer instead of jumping to
            // centre on it.
            columnGrab = bar.grabOffset(mouseY);
            columnScroll = EditorListScrollbar.scrollFromMouse(bar, mouseY, columnGrab);
            return true;
        }
        final LabelFlowLayout.Cell viewport = sourceViewport();
        // Inside the viewport the pointer is moved into content coordinates: with scroll 30, a
        // click at y 150 tests widgets at y 180. Clicks at or below the viewport top but outside
        // it are dropped, so scrolled-away buttons cannot be hit. Clicks above the viewport pass
        // through unchanged.
        if (viewport.contains(mouseX, mouseY)) mouseY += columnScroll;
        else if (mouseY >= viewport.y()) return false;
        for (final GuiEventListener child : children()) {
            if (DrmInput.mouseClicked(child, mouseX, mouseY, button)) return true;
        }
        return false;
    }

    private void renderScreen(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                              final float delta) {
        // The label viewport group is reset each frame before the overlay registers its viewport
        // again.
        labelViewports.beginFrame();
        final double scale = renderScale();
        final int editorMouseX = (int) Math.round(mouseX / scale);
        final int editorMouseY = (int) Math.round(mouseY / scale);
        // All drawing until popMatrix is in editor units; the matching popMatrix is at the end of
        // this method.
        graphics.pose().pushMatrix();
        graphics.pose().scale((float) scale, (float) scale);
        final int screenWidth = editorWidth();
        final int screenHeight = editorHeight();
        final SourceLayout layout = sourceLayout();
        graphics.fill(0, 0, screenWidth, screenHeight, 0xD0101116);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, layout.left, layout.top,
                layout.width, layout.height, 0xF0181D24, 0xFF6A7689);
        drawPanel(graphics, layout.left + 18, layout.top + sourceHeaderHeight(),
                layout.width - 36, layout.height - sourceHeaderHeight() - 16);
        int headerY = layout.top + 18;
        // The title's drawn height plus 4 moves the subtitle down, the same sum sourceHeaderHeight
        // uses.
        headerY += EditorLabelUi.draw(graphics, this.font,
                LorvifenGameEditorText.literal(tr("lorvifen.editor.select.title")),
                layout.left + 24, headerY, 300, 0xA7FF70, false) + 4;
        EditorLabelUi.draw(graphics, this.font,
                LorvifenGameEditorText.literal(tr("lorvifen.editor.select.shop_source")),
                layout.left + 24, headerY, 372, 0xAEB7C5, false);
        // Widgets render first with editor-space mouse coordinates, then the styled buttons, then
        // the help overlay last so it covers everything.
        super.render(graphics, editorMouseX, editorMouseY, delta);
        drawStyledButtons(graphics, editorMouseX, editorMouseY);
        if (helpOpen) renderHelpOverlay(graphics);
        graphics.pose().popMatrix();
    }

    private Button addButton(final int x, final int y, final int width, final String label,
                             final Button.OnPress action) {
        // The width is the text width plus 20, capped by the requested width and never below 24: a
        // 100 px label in a 348 slot gives 120, a 400 px label gives 348.
        final int actualWidth = Math.max(24, Math.min(width, this.font.width(label) + 20));
        final int height = EditorLabelUi.controlHeight(
                this.font, LorvifenGameEditorText.literal(label), actualWidth, 12);
        final Button button = this.addRenderableWidget(
                new InvisibleButton(x, y, actualWidth, height, action));
        button.setMessage(LorvifenGameEditorText.literal(label));
        // The styled record copies the widget's rectangle exactly, so what is painted matches what
        // is clicked.
        this.styledButtons.add(new StyledButton(x, y, actualWidth, height, label));
        return button;
    }

    private void clearEditorWidgets() {
        // Iterates over a copy because removeWidget changes the children list during the loop.
        for (final GuiEventListener child : List.copyOf(super.children())) this.removeWidget(child);
    }

    private void drawPanel(final GuiGraphicsExtractor graphics, final int x, final int y,
                           final int width, final int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height,
                0xB51F2228, 0xFF3A3F4A);
    }

    private void renderHelpOverlay(final GuiGraphicsExtractor graphics) {
        // The overlay is at most 520x320, keeps at least 28 px free on each side, and is centred
        // in editor space.
        int helpW = Math.min(520, editorWidth() - 56);
        int helpH = Math.min(320, editorHeight() - 56);
        int hx = (editorWidth() - helpW) / 2;
        int hy = (editorHeight() - helpH) / 2;
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, hx, hy, helpW, helpH);
        // The close button is sized from its text, capped at 140 px, and its rectangle is saved in
        // fields for handleMouseClicked.
        helpCloseW = Math.min(140, this.font.width(tr("lorvifen.editor.select.close")) + 20);
        helpCloseH = EditorLabelUi.controlHeight(this.font,
                LorvifenGameEditorText.literal(tr("lorvifen.editor.select.close")), helpCloseW, 12);
        helpCloseX = hx + helpW - helpCloseW - 18;
        helpCloseY = hy + 18;
        DrmUiSkinRenderer.drawClientControl(graphics, helpCloseX, helpCloseY,
                helpCloseW, helpCloseH, true, false);
        EditorLabelUi.drawControl(graphics, this.font,
                LorvifenGameEditorText.literal(tr("lorvifen.editor.select.close")),
                helpCloseX, helpCloseY, helpCloseW, helpCloseH, 6, true,
                DrmUiTextColors.primary(), false);
        int titleY = hy + 22;
        final int titleH = EditorLabelUi.draw(graphics, this.font,
                LorvifenGameEditorText.literal(tr("lorvifen.editor.select.shop_help.title")),
                hx + 24, titleY, Math.max(1, helpW - helpCloseW - 64), 0xA7FF70, false);
        // The help text starts 30 px below whichever is taller, the title or the close button, and
        // scrolls within the area ending 20 px above the overlay bottom.
        final int contentY = hy + Math.max(titleH + 30, helpCloseH + 30);
        labelViewports.draw(graphics, this.font, "help",
                tr("lorvifen.editor.select.shop_help.desc"),
                hx + 24, contentY, helpW - 48, hy + helpH - 20 - contentY, 0xAEB7C5,
                false, false, null);
    }

    private void drawStyledButtons(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        // Clamping before drawing pulls the scroll back into range if the layout shrank since the
        // last frame.
        clampColumn();
        final LabelFlowLayout.Cell viewport = sourceViewport();
        for (final StyledButton styled : styledButtons) {
            // A button counts as scrolled content when its top is at or below the viewport top;
            // the help button is above it and is drawn without clipping or offset.
            final boolean content = styled.y >= viewport.y();
            if (content) {
                // Content is clipped to the viewport and moved up by the scroll amount, so buttons
                // keep their init positions.
                GuiPoseScissor.push(graphics, viewport.x(), viewport.y(),
                        viewport.width(), viewport.height());
                graphics.pose().pushMatrix();
                graphics.pose().translate(0.0F, -columnScroll);
            }
            // The pointer gets the same shift as the content so hover matches the moved drawing.
            final int pointerY = content ? mouseY + columnScroll : mouseY;
            final boolean hovered = inside(mouseX, pointerY, styled.x, styled.y,
                    styled.width, styled.height);
            DrmUiSkinRenderer.drawClientControl(graphics, styled.x, styled.y, styled.width,
                    styled.height, true, hovered);
            EditorLabelUi.drawControl(graphics, this.font, LorvifenGameEditorText.literal(styled.label),
                    styled.x, styled.y, styled.width, styled.height, 6, true,
                    hovered ? 0xFFE8ECF5 : DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
            // The translate and the scissor are undone in reverse order of setup before the next
            // button.
            if (content) {
                graphics.nextStratum();
                graphics.pose().popMatrix();
                graphics.disableScissor();
            }
        }
        // The scrollbar is drawn after all buttons, outside any clip.
        EditorListScrollbar.draw(graphics, columnBar(), columnDragging);
    }

    private LabelFlowLayout.Cell sourceViewport() {
        final SourceLayout layout = sourceLayout();
        // The viewport starts 8 px below the header, is inset 24 px horizontally, and is at least
        // 1 px tall.
        return new LabelFlowLayout.Cell(0, layout.left + 24,
                layout.top + sourceHeaderHeight() + 8, layout.width - 48,
                Math.max(1, layout.height - sourceHeaderHeight() - 24));
    }

    private EditorListScrollbar.Geometry columnBar() {
        final LabelFlowLayout.Cell viewport = sourceViewport();
        // Total height comes from the unclamped content height while the viewport uses the
        // possibly clamped panel. When content needs 300 but the panel is cut to 180, the content
        // is 120 px taller than the viewport, and that excess is what scrolls.
        final int total = Math.max(1, sourcePanelHeight() - sourceHeaderHeight() - 24);
        return EditorListScrollbar.of(viewport.x(), viewport.y(),
                viewport.width(), viewport.height(), total, viewport.height(), columnScroll);
    }

    private void clampColumn() {
        // Keeps columnScroll within 0 and the bar's maxScroll.
        columnScroll = Math.max(0, Math.min(columnScroll, columnBar().maxScroll()));
    }

    private boolean columnWheel(final double mouseX, final double mouseY, final double delta) {
        if (!sourceViewport().contains(mouseX / renderScale(), mouseY / renderScale())) return false;
        // Each wheel step moves 30 px, and a positive scrollY scrolls toward the top: scroll 60
        // with delta 1 becomes 30.
        columnScroll = (int) (columnScroll - Math.round(delta * 30.0));
        clampColumn();
        return true;
    }

    private boolean columnDrag(final double mouseY, final int button) {
        // Only a left-button drag that started on the bar moves the scroll.
        if (!columnDragging || button != 0) return false;
        columnScroll = EditorListScrollbar.scrollFromMouse(
                columnBar(), mouseY / renderScale(), columnGrab);
        return true;
    }

    private int sourceHeaderHeight() {
        // This must match the header drawing in renderScreen: 20 px, the title wrapped at 300, a 4
        // px gap, and the subtitle wrapped at 372.
        return 20
                + EditorLabelUi.height(this.font,
                        LorvifenGameEditorText.literal(tr("lorvifen.editor.select.title")), 300)
                + 4
                + EditorLabelUi.height(this.font,
                        LorvifenGameEditorText.literal(tr("lorvifen.editor.select.shop_source")), 372);
    }

    private int actionHeight(final String label) {
        return EditorLabelUi.controlHeight(
                this.font, LorvifenGameEditorText.literal(label), 348, 12);
    }

    private int sourcePanelHeight() {
        // The content height is the header plus 48 px of margins, plus each action's height and an
        // 8 px gap; the label list must match the buttons created in init.
        int total = sourceHeaderHeight() + 48;
        for (final String label : List.of(
                tr("lorvifen.editor.select.load_existing_shop"),
                tr(entityId >= 0 ? "lorvifen.editor.select.use_current_shop"
                        : "lorvifen.editor.select.use_default_shop"),
                tr("lorvifen.editor.select.create_new_shop"),
                tr("lorvifen.editor.select.cancel"))) {
            total += actionHeight(label) + 8;
        }
        return total;
    }

    private SourceLayout sourceLayout() {
        final int panelW = 420;
        // The panel gets its full content height unless the window is shorter, but never less than
        // 180; the top stays at least 28 px from the edge.
        final int panelH = Math.min(sourcePanelHeight(), Math.max(180, editorHeight() - 56));
        final int left = (editorWidth() - panelW) / 2;
        final int top = Math.max(28, (editorHeight() - panelH) / 2);
        return new SourceLayout(left, top, panelW, panelH);
    }

    private void openLoadShop() {
        // The load, current and create actions each replace this screen with the shop editor
        // through EditorGuiScaleGuard.
        EditorGuiScaleGuard.openEditorScreen(NpcShopEditorScreen.openLoadShop(entityId, dialogue, currentShop));
    }

    private void openCurrentShop() {
        EditorGuiScaleGuard.openEditorScreen(new NpcShopEditorScreen(entityId, dialogue,
                entityId >= 0 ? currentShop.copy() : ShopDocument.defaults()));
    }

    private void openCreateShop() {
        EditorGuiScaleGuard.openEditorScreen(NpcShopEditorScreen.openCreateShop(entityId, dialogue));
    }

    private void returnToEditorSelect() {
        // Going back uses openUnscaledScreen instead of the editor-scaled path used for the shop
        // editor.
        EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, dialogue));
    }

    private int editorWidth() {
        // Width, height and scale all derive from the same 960x540 base, so layout math and mouse
        // conversion stay consistent.
        return EditorScale.editorWidth(this.width, renderScale(), 960);
    }

    private int editorHeight() {
        return EditorScale.editorHeight(this.height, renderScale(), 540);
    }

    private double renderScale() {
        return EditorScale.renderScale(this.width, this.height, 960, 540);
    }

    private static boolean inside(final double px, final double py, final int x,
                                  final int y, final int width, final int height) {
        // Edges are inclusive on all four sides.
        return px >= x && px <= x + width && py >= y && py <= y + height;
    }

    private record SourceLayout(int left, int top, int width, int height) {
    }

    private static String tr(final String key) {
        return I18n.get(key);
    }

    private record StyledButton(int x, int y, int width, int height, String label) {}
}
