// Stand-in for Minecraft's Abilities: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
}
