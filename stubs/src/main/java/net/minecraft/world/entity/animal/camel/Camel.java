// Stand-in for Minecraft's Camel: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.entity.animal.camel;

import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** A vanilla mob whose animations are AnimationState fields, the members the mod's entity-model clips reflect on. */
public class Camel extends PathfinderMob {
    public final AnimationState idleAnimationState = new AnimationState();
    public final AnimationState sitAnimationState = new AnimationState();
    public final AnimationState dashAnimationState = new AnimationState();

    public Camel(EntityType<? extends Camel> type, Level level) {
        super(type, level);
    }
}
