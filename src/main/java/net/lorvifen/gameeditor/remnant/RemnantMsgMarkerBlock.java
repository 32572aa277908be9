package net.lorvifen.gameeditor.remnant;

import net.lorvifen.gameeditor.LorvifenGameEditorBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The remnant marker block. FACING is the anchor face it sits on (the anchor is the block behind
 * it), ROTATION the quarter turns of a floor or ceiling marker, and CUSTOM_MODEL hides the block's
 * own model while a visual entity or the hidden appearance stands in. The saved marker record
 * holds everything else.
 */
public final class RemnantMsgMarkerBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final IntegerProperty ROTATION = IntegerProperty.create("rotation", 0, RemnantMarkerOrientation.ROTATION_STEPS - 1);
    public static final BooleanProperty CUSTOM_MODEL = BooleanProperty.create("custom_model");

    /**
     * Markers take no room and, like the message entities they replace, are not worn away by
     * ordinary players: breaking one takes creative mode.
     */
    public RemnantMsgMarkerBlock() {
        super(BlockBehaviour.Properties.of()
                .setId(ResourceKey.create(Registries.BLOCK, LorvifenGameEditorBlocks.REMNANT_MSG_MARKER_ID))
                .noCollision()
                .strength(-1.0F, 3600000.0F));
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP).setValue(ROTATION, 0).setValue(CUSTOM_MODEL, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ROTATION, CUSTOM_MODEL);
    }

    public static RemnantMsgMarkerBlock registered() {
        return LorvifenGameEditorBlocks.REMNANT_MSG_MARKER.get();
    }

    /** A null face means UP; the rotation is wrapped into 0..3, so -1 gives 3. */
    public BlockState stateForPlacement(Direction face, int rotation) {
        return defaultBlockState()
                .setValue(FACING, face == null ? Direction.UP : face)
                .setValue(ROTATION, RemnantMarkerOrientation.normalize(rotation));
    }

    public static boolean isMarker(BlockState state) {
        return state != null && state.getBlock() instanceof RemnantMsgMarkerBlock;
    }

    /**
     * Returns the same state object when nothing changes (callers compare by identity to skip
     * setBlock), and any state that is not a marker unchanged.
     */
    public static BlockState withCustomModel(BlockState state, boolean custom) {
        if (!isMarker(state) || !state.hasProperty(CUSTOM_MODEL) || state.getValue(CUSTOM_MODEL) == custom) {
            return state;
        }
        return state.setValue(CUSTOM_MODEL, custom);
    }

    /**
     * The main hand's click, with or without the setter in it: the server opens the setter or the
     * view through the interaction service.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            return RemnantMarkerInteractionService.use(serverLevel, pos, serverPlayer, InteractionHand.MAIN_HAND);
        }
        return InteractionResult.SUCCESS;
    }

    /** A broken marker takes its record and visual along; the game removes the block itself. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (level instanceof ServerLevel serverLevel) {
            RemnantMarkerRemovalService.removeByMarkerPos(serverLevel, pos, false);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
