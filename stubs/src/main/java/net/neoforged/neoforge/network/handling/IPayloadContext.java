// Stand-in for NeoForge's IPayloadContext: a plain replacement so this mod runs here; not NeoForge's code.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** What a payload handler knows: the player of its side, and that side's work queue. */
public interface IPayloadContext {
    Player player();

    void enqueueWork(Runnable task);
}
