// Stand-in for Minecraft's BlockItem: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    /** Places the block's default state where the click points (the clicked block when replaceable). */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPlaceContext place = new BlockPlaceContext(context);
        Level level = place.getLevel();
        BlockPos pos = place.getClickedPos();
        if (!level.getBlockState(pos).canBeReplaced(place) || !level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL)) {
            return InteractionResult.FAIL;
        }
        Player player = place.getPlayer();
        if (player == null || !player.getAbilities().instabuild) place.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
