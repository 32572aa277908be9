package net.lorvifen.gameeditor.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

/**
 * Drawing helpers shared by the remnant screens.
 */
final class RemnantScreenRenderHelper {
    private RemnantScreenRenderHelper() {
    }

    static void drawScrim(GuiGraphics graphics, int width, int height) {
        graphics.fill(0, 0, width, height, 0x90000000);
    }

    static void renderWidgets(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (screen == null) return;
        // Draws only children that are also Renderable, in children() order, so later children
        // draw on top.
        for (GuiEventListener child : screen.children()) {
            if (child instanceof Renderable renderable) {
                renderable.render(graphics, mouseX, mouseY, partialTick);
            }
        }
    }
}
