// Stand-in for Minecraft's Pig: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Pig extends PathfinderMob {
    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
    }
}
