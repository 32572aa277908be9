package net.lorvifen.gameeditor.api.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A LorviFen Editor Config screen tab owned by an extension.
 */
public interface LorvifenConfigTab {
    /**
     * Every hook defaults to doing nothing, so an empty implementation is a valid tab.
     * LorvifenConfigTabDescriptor.create relies on this.
     */
    default boolean hasApplyButton() {
        return false;
    }

    default void init(LorvifenConfigTabContext context) {
    }

    default void render(LorvifenConfigTabContext context, GuiGraphicsExtractor graphics, int mouseX,
            int mouseY, float partialTick) {
    }

    /**
     * Applies the current tab state.
     */
    default void apply(LorvifenConfigTabContext context) {
    }

    /**
     * Discards unapplied edits.
     */
    default void discard() {
    }
}
