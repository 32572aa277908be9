// Stand-in for Minecraft's EntityProcessor: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.entity;

@FunctionalInterface
public interface EntityProcessor {
    EntityProcessor NOP = entity -> entity;

    Entity process(Entity entity);
}
