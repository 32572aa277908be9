// Stand-in for Minecraft's NarrationElementOutput: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Takes what the screen reader says about a widget. */
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);

    enum NarratedElementType {
        TITLE, POSITION, HINT, USAGE
    }
}
