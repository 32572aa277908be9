package net.lorvifen.gameeditor.spawner;

import net.lorvifen.gameeditor.LorvifenGameEditorUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The spawner block. VISIBLE and CUSTOM_MODEL are kept in step with the settings by
 * NpcSpawnerBlockEntity; the block entity does all the spawning.
 */
public class NpcSpawnerBlock extends Block implements EntityBlock {
    public static final BooleanProperty VISIBLE = BooleanProperty.create("visible");
    public static final BooleanProperty CUSTOM_MODEL = BooleanProperty.create("custom_model");

    public NpcSpawnerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Matches NpcSpawnerSettings.DEFAULT, which is visible, with no appearance entity yet.
        registerDefaultState(stateDefinition.any().setValue(VISIBLE, true).setValue(CUSTOM_MODEL, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(VISIBLE, CUSTOM_MODEL);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NpcSpawnerBlockEntity(pos, state);
    }

    /**
     * Only the server ticks the spawner.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide() || type != NpcSpawnerRegistry.NPC_SPAWNER_ENTITY.get()) {
            return null;
        }
        return (BlockEntityTicker<T>) (BlockEntityTicker<NpcSpawnerBlockEntity>) NpcSpawnerBlockEntity::tick;
    }

    /**
     * An editor opens the spawner editor; anyone else gets no reaction. The server checks the
     * editor again when it opens the screen.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!LorvifenGameEditorUtil.canEdit(player)) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            NpcSpawnerNetworking.open(serverPlayer, pos);
        }
        return InteractionResult.SUCCESS;
    }
}
