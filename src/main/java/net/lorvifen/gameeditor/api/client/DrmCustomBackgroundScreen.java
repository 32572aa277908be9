/*
 * Abstract DrmScreen base whose background hook is emptied, leaving subclasses to draw their whole
 * screen themselves.
 */
package net.lorvifen.gameeditor.api.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.lorvifen.gameeditor.client.compat.DrmScreen;
import net.minecraft.network.chat.Component;

public abstract class DrmCustomBackgroundScreen extends DrmScreen {
    protected DrmCustomBackgroundScreen(Component title) {
        super(title);
    }

    /**
     * Marked final so no subclass can bring a background draw back through this hook.
     */
    @Override
    public final void renderBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Intentionally draws no background; subclasses render only their own content.
    }
}
