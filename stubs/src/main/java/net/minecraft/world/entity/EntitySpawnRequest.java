// Stand-in for Minecraft's EntitySpawnRequest: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.entity;

public record EntitySpawnRequest(EntitySpawnReason reason, boolean trusted) {
}
