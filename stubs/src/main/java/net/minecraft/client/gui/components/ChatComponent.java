// Stand-in for Minecraft's ChatComponent: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;

/** The chat's messages, newest last; a listener (the host) hears each message as it comes. */
public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();
    private BiConsumer<Component, Boolean> listener = (message, overlay) -> {};

    public void addMessage(Component message) {
        messages.add(message);
        listener.accept(message, false);
    }

    public List<Component> getMessages() { return Collections.unmodifiableList(messages); }

    public void clearMessages(boolean clearSentHistory) { messages.clear(); }

    /** Sets who hears messages: the message and whether it is an overlay message. */
    public void setListener(BiConsumer<Component, Boolean> listener) { this.listener = listener; }

    public void notifyOverlay(Component message) { listener.accept(message, true); }
}
