// Stand-in for Minecraft's ClientTooltipComponent: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.neoforged.neoforge.client.gui.ClientTooltipComponentManager;

/** One row of a tooltip as drawn: its size, its text part and its image part. */
public interface ClientTooltipComponent {
    static ClientTooltipComponent create(FormattedCharSequence text) {
        return new ClientTextTooltip(text);
    }

    /** The client form of a tooltip component, from the factory registered for its class. */
    static ClientTooltipComponent create(TooltipComponent component) {
        ClientTooltipComponent client = ClientTooltipComponentManager.createClientTooltipComponent(component);
        if (client != null) return client;
        throw new IllegalArgumentException("Unknown TooltipComponent " + component);
    }

    int getHeight(Font font);

    int getWidth(Font font);

    default void extractText(GuiGraphicsExtractor graphics, Font font, int x, int y) {}

    default void extractImage(Font font, int x, int y, int width, int height, GuiGraphicsExtractor graphics) {}
}
