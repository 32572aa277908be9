// Stand-in for Minecraft's ClientTooltipComponent: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

/** One row of a tooltip as drawn: its size, its text part and its image part. */
public interface ClientTooltipComponent {
    static ClientTooltipComponent create(FormattedCharSequence text) {
        return new ClientTextTooltip(text);
    }

    /** The client form of a tooltip component; components here are their own client form. */
    static ClientTooltipComponent create(TooltipComponent component) {
        if (component instanceof ClientTooltipComponent client) return client;
        throw new IllegalArgumentException("Unknown TooltipComponent " + component);
    }

    int getHeight(Font font);

    int getWidth(Font font);

    default void extractText(GuiGraphicsExtractor graphics, Font font, int x, int y) {}

    default void extractImage(Font font, int x, int y, int width, int height, GuiGraphicsExtractor graphics) {}
}
