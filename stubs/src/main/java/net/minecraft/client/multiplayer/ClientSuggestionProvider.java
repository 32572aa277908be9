// Stand-in for Minecraft's ClientSuggestionProvider: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.multiplayer;

import net.minecraft.commands.SharedSuggestionProvider;

/** The client-side command source that the client's command tree is completed with. */
public class ClientSuggestionProvider implements SharedSuggestionProvider {
}
