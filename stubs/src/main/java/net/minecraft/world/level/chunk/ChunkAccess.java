// Stand-in for Minecraft's ChunkAccess: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.level.chunk;

import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

/** One 16x16 column of a level's blocks. */
public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public abstract BlockState getBlockState(BlockPos pos);

    protected abstract int getMinY();

    protected abstract int getMaxY();

    /** Hands every block of this column that passes the filter to the output. */
    public void findBlocks(Predicate<BlockState> filter, BiConsumer<BlockPos, BlockState> output) {
        int minX = chunkPos.x() << 4;
        int minZ = chunkPos.z() << 4;
        for (int y = getMinY(); y <= getMaxY(); y++) {
            for (int x = minX; x < minX + 16; x++) {
                for (int z = minZ; z < minZ + 16; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = getBlockState(pos);
                    if (!state.isAir() && filter.test(state)) output.accept(pos, state);
                }
            }
        }
    }
}
