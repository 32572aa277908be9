// Stand-in for Minecraft's BlockBehaviour: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    /**
     * Accepts properties with no block id in this stub, unlike Minecraft, whose constructor fails
     * when the id was not set.
     */
    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** A right click on the block (with an empty hand, or an item that left the click to the block). */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public static class Properties {
        ResourceKey<Block> id;
        boolean air;
        boolean noCollision;
        float destroyTime;
        float explosionResistance;

        public static Properties of() {
            return new Properties();
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public ResourceKey<Block> id() {
            return id;
        }

        public Properties air() {
            this.air = true;
            return this;
        }

        public boolean isAir() {
            return air;
        }

        boolean replaceable;

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public boolean isReplaceable() {
            return replaceable || air;
        }

        public Properties noCollision() {
            this.noCollision = true;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }
    }
}
