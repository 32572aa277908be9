// Stand-in for Minecraft's PauseScreen: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The game menu shown when the game is paused. */
public class PauseScreen extends Screen {
    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable(showPauseMenu ? "menu.game" : "menu.paused"));
    }
}
