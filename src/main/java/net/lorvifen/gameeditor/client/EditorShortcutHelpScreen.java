/*
 * Shows a modal help panel over the parent screen that lists the editor's keyboard shortcuts. It
 * has a Close button, plus an Editor Guide button when a guide action is given. Rendering draws
 * the parent, or an opaque fill when there is none, beneath the modal and then the centred panel.
 * The same position helpers place the buttons for drawing and for hit-testing, which keeps the two
 * aligned. Closing by button, by key code 256 or through onClose reopens the parent via
 * EditorGuiScaleGuard. The guide button closes first and then runs its action.
 */
package net.lorvifen.gameeditor.client;

import java.util.List;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

final class EditorShortcutHelpScreen extends LorvifenEditorScreen {
    private static final int PANEL_WIDTH = 380;
    private static final int PANEL_HEIGHT = 212;
    private final Screen parent;
    /**
     * Optional. When it is null the guide button is neither drawn nor clickable, and the panel is
     * 8 pixels shorter.
     */
    private final Runnable editorGuideAction;

    EditorShortcutHelpScreen(Screen parent) {
        this(parent, null);
    }

    EditorShortcutHelpScreen(Screen parent, Runnable editorGuideAction) {
        super(LorvifenGameEditorText.literal(tr("title", "Editor Help")));
        this.parent = parent;
        this.editorGuideAction = editorGuideAction;
    }

    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderScreen(graphics, mouseX, mouseY, partialTick);
    }

    private void renderScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        EditorFlyoutUi.renderModal(graphics, width, height,
                () -> renderParent(graphics, mouseX, mouseY, partialTick),
                () -> renderHelp(graphics, mouseX, mouseY));
    }

    /**
     * Drawing the parent's render state keeps the editor visible behind the modal. Without a
     * parent, the whole screen is filled with a dark opaque colour.
     */
    private void renderParent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (parent != null) {
            parent.extractRenderState(graphics, mouseX, mouseY, partialTick);
        } else {
            graphics.fill(0, 0, width, height, 0xFF111820);
        }
    }

    private void renderHelp(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int x = panelX();
        int y = panelY();
        int h = panelHeight();
        EditorFlyoutUi.drawPanel(graphics, x, y, PANEL_WIDTH, h);
        // The thin accent strip is drawn only when the textured style is off.
        if (!ClientUiStyleSettings.current().texture()) {
            graphics.fill(x + 1, y + 1, x + PANEL_WIDTH - 1, y + 4, 0x553F7FD8);
        }
        graphics.text(font, tr("title", "Editor Help"), x + 16, y + 14, DrmTextColor.legacy(0xFFA7FF70), false);
        graphics.text(font, tr("subtitle", "Keyboard shortcuts"), x + 16, y + 31, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());

        DrmUiSkinRenderer.drawClientDivider(graphics, x + 16, y + 48, PANEL_WIDTH - 32, 0xFF313945);
        drawShortcutRow(graphics, x + 16, y + 60, "Ctrl+Z", tr("undo", "Undo"));
        drawShortcutRow(graphics, x + 16, y + 86, "Ctrl+Shift+Z", tr("redo_shift", "Redo"));
        drawShortcutRow(graphics, x + 16, y + 112, "Ctrl+Y", tr("redo_y", "Redo"));
        drawShortcutRow(graphics, x + 16, y + 138, "Ctrl+S", tr("save", "Save"));

        // The button row sits 32 pixels above the panel bottom. handleMouseClicked recomputes the
        // same value, so both places must change together.
        int actionY = y + h - 32;
        if (editorGuideAction != null) {
            drawButton(graphics, guideX(), actionY, 116, 20, tr("editor_guide", "Editor Guide"), mouseX, mouseY);
        }
        drawButton(graphics, closeX(), actionY, 72, 20, tr("close", "Close"), mouseX, mouseY);
    }

    private void drawShortcutRow(GuiGraphicsExtractor g, int x, int y, String shortcut, String description) {
        int keyWidth = 112;
        // When the skin renderer returns false, a flat fill and outline are drawn instead.
        if (!DrmUiSkinRenderer.drawClientLabelCard(g, x, y, keyWidth, 20)) {
            g.fill(x, y, x + keyWidth, y + 20, 0xFF111820);
            g.outline(x, y, keyWidth, 20, 0xFF48515F);
        }
        // Centres the text in the 112-pixel key box but keeps it at least 6 pixels from the left
        // edge. A 40-pixel label starts at x+36, while a 130-pixel label starts at x+6 and runs
        // past the box.
        int keyX = x + Math.max(6, (keyWidth - font.width(shortcut)) / 2);
        g.text(font, shortcut, keyX, y + 6, DrmTextColor.legacy(DrmUiTextColors.primary()), DrmUiTextColors.shadowEnabled());
        g.text(font, description, x + keyWidth + 16, y + 6, DrmTextColor.legacy(DrmUiTextColors.primary()), DrmUiTextColors.shadowEnabled());
    }

    private void drawButton(GuiGraphicsExtractor g, int x, int y, int w, int h, String label, int mouseX, int mouseY) {
        boolean hovered = inside(mouseX, mouseY, x, y, w, h);
        if (!DrmUiSkinRenderer.drawClientButton(g, x, y, w, h, true, hovered)) {
            g.fill(x, y, x + w, y + h, hovered ? 0xFF2C3440 : 0xFF20252D);
            g.outline(x, y, w, h, hovered ? 0xFF9DC5FF : 0xFF48515F);
        }
        // Same centring as the shortcut keys, with a 4-pixel minimum inset.
        int textX = x + Math.max(4, (w - font.width(label)) / 2);
        g.text(font, label, textX, y + 6, DrmTextColor.legacy(hovered ? 0xFFFFFFFF : DrmUiTextColors.primary()), DrmUiTextColors.shadowEnabled());
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return handleMouseClicked(mouseX, mouseY, button);
    }

    /**
     * Every click is consumed, including non-left buttons and clicks that miss both buttons.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }
        // This must match actionY in renderHelp, otherwise clicks and drawn buttons drift apart.
        int actionY = panelY() + panelHeight() - 32;
        if (inside(mouseX, mouseY, closeX(), actionY, 72, 20)) {
            DrmUiSounds.playButtonClick();
            closeHelp();
            return true;
        }
        if (editorGuideAction != null && inside(mouseX, mouseY, guideX(), actionY, 116, 20)) {
            DrmUiSounds.playButtonClick();
            // The parent is reopened before the guide action runs. In the reverse order, reopening
            // the parent would replace any screen the action opens.
            closeHelp();
            editorGuideAction.run();
            return true;
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only key code 256 closes the panel, but every key is reported as handled.
        if (keyCode == 256) {
            closeHelp();
        }
        return true;
    }

    @Override
    public void onClose() {
        closeHelp();
    }

    private void closeHelp() {
        EditorGuiScaleGuard.openEditorScreen(parent);
    }

    private int panelX() {
        // Centred horizontally, but held at least 12 pixels from the left edge. A width of 300
        // gives max(12, -40) = 12.
        return Math.max(12, (width - PANEL_WIDTH) / 2);
    }

    private int panelY() {
        return Math.max(12, (height - panelHeight()) / 2);
    }

    /**
     * 212 pixels with the guide button, 204 without.
     */
    private int panelHeight() {
        return editorGuideAction == null ? PANEL_HEIGHT - 8 : PANEL_HEIGHT;
    }

    private int guideX() {
        return panelX() + 16;
    }

    private int closeX() {
        return panelX() + PANEL_WIDTH - 88;
    }

    /**
     * Edges are inclusive, so the hit area reaches x + w and y + h.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    private static String tr(String suffix, String fallback) {
        return LorvifenGameEditorText.translateOrFallback("lorvifen.editor.shortcut_help." + suffix, fallback);
    }
}
