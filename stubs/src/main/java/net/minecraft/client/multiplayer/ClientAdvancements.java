// Stand-in for Minecraft's ClientAdvancements: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.multiplayer;

import net.minecraft.advancements.AdvancementTree;

/** The advancements the server sent this client. */
public class ClientAdvancements {
    private final AdvancementTree tree = new AdvancementTree();

    public AdvancementTree getTree() { return tree; }
}
