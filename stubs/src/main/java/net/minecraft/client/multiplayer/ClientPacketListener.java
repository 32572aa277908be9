// Stand-in for Minecraft's ClientPacketListener: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.CommandDispatcher;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The client's connection to the server: the levels the server has, and commands typed on the
 * client, handed to whoever runs them (the host's server).
 */
public class ClientPacketListener {
    private final Set<ResourceKey<Level>> levels = new LinkedHashSet<>();
    private final ClientAdvancements advancements = new ClientAdvancements();
    private final Consumer<String> commandSink;
    private final CommandDispatcher<ClientSuggestionProvider> commands = new CommandDispatcher<>();
    private final ClientSuggestionProvider suggestionsProvider = new ClientSuggestionProvider();

    public ClientPacketListener(Consumer<String> commandSink) {
        this.commandSink = commandSink;
    }

    /** Every payload type the mod registered is served by the in-process connection. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return true; }

    public Set<ResourceKey<Level>> levels() { return levels; }

    public ClientAdvancements getAdvancements() { return advancements; }

    /** The command tree the server sent the client; the host sends none, so it stays empty. */
    public CommandDispatcher<ClientSuggestionProvider> getCommands() { return commands; }

    public ClientSuggestionProvider getSuggestionsProvider() { return suggestionsProvider; }

    /** Sends a command (without the leading slash) to the server. */
    public void sendCommand(String command) { commandSink.accept(command); }
}
