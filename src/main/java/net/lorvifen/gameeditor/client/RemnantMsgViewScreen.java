/*
 * Shows a remnant_msg payload full screen. Drawing, payload-specific input and the close rectangle
 * come from a RemnantMsgViewRenderer built from the message text, style JSON, alignment and GUI
 * data. The screen adds a close control, routes mouse events to the renderer first, then to the
 * label viewports, then to its own widgets, and closes the renderer when it leaves. open shows the
 * screen on its own, while openPreview records a parent to return to on close.
 */
package net.lorvifen.gameeditor.client;

import java.util.List;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Full-screen view for remnant_msg payloads.
 */
public final class RemnantMsgViewScreen extends DrmCustomBackgroundScreen {
    private final RemnantMsgViewRenderer renderer;
    /**
     * Stays null for open(), in which case onClose falls back to the default screen close.
     */
    private Screen previewParent;
    private RemnantMsgViewScreen(String message, String messageStylesJson, String messageAlignment,
                                 String gui, String guiJson) {
        super(LorvifenGameEditorText.translatable("lorvifen.gui_maker.type.remnant_msg.title"));
        this.renderer = new RemnantMsgViewRenderer(
                message, messageStylesJson, messageAlignment, gui, guiJson);
    }

    public static void open(String message, String messageStylesJson,
                            String messageAlignment, String gui, String guiJson) {
        Minecraft.getInstance().gui.setScreen(new RemnantMsgViewScreen(
                message, messageStylesJson, messageAlignment, gui, guiJson));
    }

    /** Editor preview that returns to the given parent when closed. */
    public static void openPreview(Screen parent, String message, String styles, String alignment,
                                   String gui, String json) {
        RemnantMsgViewScreen preview = new RemnantMsgViewScreen(
                message, styles, alignment, gui, json);
        preview.previewParent = parent;
        Minecraft.getInstance().gui.setScreen(preview);
    }

    @Override
    protected void init() {
        // Register a close button at the payload's close rect; both variants call onClose().
        RemnantMsgViewRenderer.RuntimeCloseButton close = renderer.runtimeCloseButton(width, height);
        // A payload without a close rectangle gets no widget, so the screen can only be left by
        // other means.
        if (close == null) {
            return;
        }
        RemnantMsgRenderHelper.RuntimeRect rect = close.rect();
        if (close.vanilla()) {
            addRenderableWidget(new RuntimeVanillaButton(rect.x(), rect.y(), rect.w(), rect.h(),
                    close.label(), button -> onClose()) {
                @Override protected void extractContents(GuiGraphicsExtractor graphics,
                                                          int mx, int my, float tick) {
                    // The renderer draws the caption itself; paint the vanilla button without its label.
                    Component narration = getMessage();
                    // The real label is restored in finally, so the button keeps its message for
                    // narration even if drawing throws.
                    setMessage(LorvifenGameEditorText.literal(""));
                    try { super.extractContents(graphics, mx, my, tick); }
                    finally { setMessage(narration); }
                }
            });
        } else {
            InvisibleButton control = (InvisibleButton)addRenderableWidget(new InvisibleButton(
                    rect.x(), rect.y(), rect.w(), rect.h(), button -> onClose()));
            // The invisible control carries the caption as its message but draws nothing itself.
            control.setMessage(LorvifenGameEditorText.literal(close.label()));
        }
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order is scrim, payload, widgets, then the vanilla caption; the label viewport
        // frame is opened before the renderer draws.
        RemnantScreenRenderHelper.drawScrim(graphics, width, height);
        GuiComponentLabelViewport.beginFrame(this);
        renderer.render(graphics, font, width, height);
        RemnantScreenRenderHelper.renderWidgets(this, graphics, mouseX, mouseY, partialTick);
        // Drawn after the widgets so the close caption sits above the vanilla button.
        renderer.renderVanillaCloseCaption(graphics, font, width, height);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        // Leaving through setScreen also triggers removed(), which calls renderer.close() again,
        // so close can run twice on this path.
        renderer.close();
        if (previewParent != null) {
            Minecraft.getInstance().gui.setScreen(previewParent);
        } else {
            super.onClose();
        }
    }

    @Override
    public void removed() {
        renderer.close();
        super.removed();
    }

    @Override public List<? extends GuiEventListener> children() { return super.children(); }
    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Short-circuits in priority order: the renderer, then the label viewports, then the
        // screen's widgets.
        return renderer.mouseClicked(x, y, button)
                || GuiComponentLabelViewport.clicked(this, x, y, button)
                || super.mouseClicked(x, y, button);
    }
    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        return renderer.mouseScrolled(x, y, dy)
                || GuiComponentLabelViewport.wheel(this, x, y, dy)
                || super.mouseScrolled(x, y, dx, dy);
    }
    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return renderer.mouseDragged(x, y, button)
                || GuiComponentLabelViewport.dragged(this, x, y, button)
                || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // A non-short-circuit | so the renderer and the viewports both get the release; the
        // widgets are tried only if neither used it.
        boolean used = renderer.mouseReleased(button)
                | GuiComponentLabelViewport.released(this, button);
        return used || super.mouseReleased(x, y, button);
    }
}
