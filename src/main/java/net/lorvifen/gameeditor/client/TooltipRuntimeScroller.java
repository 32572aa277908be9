/*
 * Keeps a single tooltip on screen and scrollable after the code that showed it stops calling
 * show. show records the content, font and screen and asks the shared TooltipRuntimeScrollState
 * for a view, and it keeps them only when that view can scroll. register must run once to install
 * screen listeners. Those listeners redraw the kept tooltip after the screen renders, pass wheel,
 * press, drag and release input to the scroll state, and clear everything when the screen changes,
 * the GUI size changes, the pointer leaves the keep-alive area or the screen closes. All state is
 * static, so at most one tooltip is kept at a time.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

final class TooltipRuntimeScroller {
    private static final TooltipRuntimeScrollState STATE = new TooltipRuntimeScrollState();
    private static Screen activeScreen;
    private static Content content;
    private static Font font;
    /**
     * Reset at the start of each screen render and set by draw, so the post-render listener does
     * not draw a second time in a frame where show already drew.
     */
    private static boolean drawnThisFrame;

    private TooltipRuntimeScroller() {
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Render.Pre event) -> {
            Screen owner = event.getScreen();
            GuiGraphicsExtractor graphics = event.getGuiGraphics();
            int mouseX = event.getMouseX();
            int mouseY = event.getMouseY();
            drawnThisFrame = false;
            // The kept tooltip is dropped when a different screen renders, the GUI size no longer
            // matches the view, or the pointer has left the keep-alive area.
            if (activeScreen != owner || !STATE.matchesScreen(graphics.guiWidth(), graphics.guiHeight())
                    || !STATE.keepAlive(mouseX, mouseY)) {
                clear();
            }
            // While a thumb drag is active, the scroll follows the pointer's Y position every
            // frame before anything is drawn.
            if (activeScreen == owner && STATE.dragging()) {
                STATE.drag(mouseY);
            }
        });
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Render.Post event) -> {
            Screen owner = event.getScreen();
            GuiGraphicsExtractor graphics = event.getGuiGraphics();
            int mouseX = event.getMouseX();
            int mouseY = event.getMouseY();
            if (activeScreen == owner && content != null && !drawnThisFrame
                    && STATE.keepAlive(mouseX, mouseY)) {
                draw(graphics);
            }
        });
        NeoForge.EVENT_BUS.addListener((ScreenEvent.MouseScrolled.Pre event) -> {
            // The wheel event is cancelled only when the scroll state reports that it consumed it,
            // so the screen still scrolls when the pointer is elsewhere.
            if (activeScreen == event.getScreen() && STATE.wheel(event.getMouseX(), event.getMouseY(), event.getScrollDeltaY())) {
                event.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener((ScreenEvent.MouseButtonPressed.Pre event) -> {
            Screen owner = event.getScreen();
            double x = event.getMouseX();
            double y = event.getMouseY();
            int button = event.getButton();
            if (activeScreen != owner || STATE.view() == null) {
                return;
            }
            // Any click inside the view is swallowed, but only the left button starts a press. A
            // click outside the view that is also outside the keep-alive area clears the tooltip
            // without being cancelled.
            if (STATE.view().contains(x, y)) {
                if (button == 0) {
                    STATE.press(x, y);
                }
                event.setCanceled(true);
            } else if (!STATE.keepAlive(x, y)) {
                clear();
            }
        });
        NeoForge.EVENT_BUS.addListener((ScreenEvent.MouseButtonReleased.Pre event) -> {
            // A release is consumed only when a drag was in progress, so ordinary releases still
            // reach the screen.
            if (activeScreen == event.getScreen() && event.getButton() == 0 && STATE.dragging()) {
                STATE.release();
                event.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Closing event) -> {
            if (activeScreen == event.getScreen()) {
                clear();
            }
        });
    }

    static void show(Content next, Font nextFont, GuiGraphicsExtractor graphics, int screenWidth,
            int screenHeight, int mouseX, int mouseY) {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (activeScreen != screen || !STATE.matchesScreen(screenWidth, screenHeight)) {
            clear();
        }
        // While the user hovers over or drags a scrollable tooltip, new content is ignored and the
        // kept one is redrawn, so moving over other slots does not replace it mid-scroll.
        if (content != null && STATE.view() != null && STATE.view().maxScroll() > 0
                && (STATE.dragging() || STATE.view().contains(mouseX, mouseY))) {
            draw(graphics);
            return;
        }
        activeScreen = screen;
        content = next;
        font = nextFont;
        TooltipRuntimeScrollState.View view = STATE.show(next.scrollKey(), screenWidth, screenHeight,
                mouseX, mouseY, next.width(), next.height());
        draw(graphics);
        // A tooltip that needs no scrolling is still drawn once this frame, but it is not kept.
        if (view.maxScroll() == 0) {
            clear();
        }
    }

    private static void draw(GuiGraphicsExtractor graphics) {
        if (content == null || STATE.view() == null) {
            return;
        }
        TooltipRuntimeScrollState.View view = STATE.view();
        // Content is drawn in the view's translated and scaled space, and the scissor rectangle is
        // given in unscaled units of content width by logical height.
        graphics.nextStratum();
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate((float) view.x(), (float) view.y());
            graphics.pose().scale((float) view.scale(), (float) view.scale());
            GuiPoseScissor.push(graphics, 0, 0, content.width(), view.logicalHeight());
            try {
                content.renderViewport(font, graphics, view.logicalHeight(), STATE.scroll());
            } finally {
                // The scissor is disabled in finally so a failing renderViewport cannot leave
                // clipping active for the rest of the screen.
                graphics.nextStratum();
                graphics.disableScissor();
            }
        } finally {
            graphics.pose().popMatrix();
        }
        // The scrollbar is drawn in screen pixels, outside the scaled pose, to the right of the
        // content.
        if (view.maxScroll() > 0) {
            TooltipCanvasScrollPolicy.Scrollbar bar = view.bar(STATE.scroll());
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(0F, 0F);
                // For example, a barWidth of 10 gives a visualWidth of 6 and a half-width of 3, so
                // x lands at view.x + contentPixels + 7 and the fallback track spans x - 3 to x +
                // 3.
                int visualWidth = Math.max(2, view.barWidth() - 4);
                int width = Math.max(1, visualWidth / 2);
                int x = view.x() + view.contentPixels() + view.barWidth() - width;
                // The plain fills are used only when the skin renderer reports that it did not
                // draw a scrollbar.
                if (!DrmUiSkinRenderer.drawScrollbar(graphics, content.profile(), x, view.y(), width,
                        view.heightPixels(), bar.thumbStart(), bar.thumbLength(), true,
                        STATE.dragging())) {
                    graphics.fill(x - width, view.y(), x + width, view.y() + view.heightPixels(),
                            0xCC18202C);
                    graphics.fill(x - width, bar.thumbStart(), x + width,
                            bar.thumbStart() + bar.thumbLength(), 0xFFA7C8FF);
                }
                graphics.nextStratum();
            } finally {
                graphics.pose().popMatrix();
            }
        }
        drawnThisFrame = true;
    }

    /**
     * Resets every static field together with the scroll state, so no stale screen or content
     * survives.
     */
    private static void clear() {
        content = null;
        font = null;
        activeScreen = null;
        STATE.clear();
    }

    /**
     * renderViewport receives the visible height and the scroll offset, both in the content's own
     * unscaled units, and must draw only that slice starting at local origin 0,0.
     */
    interface Content {
        int width();

        int height();

        String scrollKey();

        UiRenderProfile profile();

        void renderViewport(Font font, GuiGraphicsExtractor graphics, int viewportHeight, int scroll);
    }
}
