// Stand-in for Minecraft's LevelChunk: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A column of a level; reads its blocks from the level. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    protected int getMinY() {
        return level.getMinY();
    }

    @Override
    protected int getMaxY() {
        return level.getMaxY();
    }
}
