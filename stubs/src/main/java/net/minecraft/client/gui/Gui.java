// Stand-in for Minecraft's Gui: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The in-game GUI layer: holds the open screen. */
public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    private Screen screen;
    private Component overlayMessage;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() { return screen; }

    public ChatComponent getChat() { return chat; }

    /** The message shown above the hotbar, or null. */
    public Component getOverlayMessage() { return overlayMessage; }

    public void setOverlayMessage(Component message) {
        overlayMessage = message;
        chat.notifyOverlay(message);
    }

    /** Tells the open screen it is removed, then opens the new one at the window's GUI size (null closes). */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null) old.removed();
        screen = next;
        minecraft.screen = next;
        if (next != null) {
            next.added();
            next.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }
}
