/*
 * Shared drawing helpers for screens: a translucent scrim over the whole screen, and a pass that
 * renders every child of a screen that is Renderable.
 */
package net.lorvifen.gameeditor.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

final class RemnantScreenRenderHelper {
    private RemnantScreenRenderHelper() {
    }

    static void drawScrim(GuiGraphicsExtractor graphics, int width, int height) {
        graphics.fill(0, 0, width, height, 0x90000000);
    }

    static void renderWidgets(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // A null screen draws nothing, and children that only handle events without being
        // Renderable are skipped.
        if (screen == null) return;
        for (GuiEventListener child : screen.children()) {
            if (child instanceof Renderable renderable) {
                renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
            }
        }
    }
}
