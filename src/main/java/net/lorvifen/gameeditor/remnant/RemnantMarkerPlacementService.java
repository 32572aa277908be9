/*
 * Places a new remnant marker block when the setter item is used on a block face, or opens the
 * existing marker when that spot is taken. It acts only server-side and runs marker cleanup first.
 * It then checks saved data for a marker at the target cell or on the same anchor face, and only
 * after that tests whether the target block can be replaced. A new record is stored before the
 * block is placed and removed if placement fails. PlacementResult tells the caller both the
 * interaction result and whether the setter item should be used up.
 */
package net.lorvifen.gameeditor.remnant;

import java.util.UUID;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class RemnantMarkerPlacementService {
    private static final BlockPos ZERO_BLOCK = new BlockPos(0, 0, 0);

    private RemnantMarkerPlacementService() {
    }

    /**
     * Client-side calls or contexts without a server player return PASS. Every other outcome
     * returns CONSUME, and only a successful new placement also sets consumeSetter.
     */
    public static PlacementResult placeFromSetter(UseOnContext context, RemnantMsgPolicy policy, boolean canEdit) {
        if (context == null) {
            return PlacementResult.pass();
        }
        Level level = context.getLevel();
        Player player = context.getPlayer();
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            return PlacementResult.pass();
        }

        BlockPos anchor = context.getClickedPos();
        Direction face = context.getClickedFace();
        BlockPos marker = relative(anchor, face);
        RemnantMarkerSavedData data = RemnantMarkerSavedData.get(serverLevel);
        // Cleanup runs before the conflict lookups, so the lookups see its result.
        RemnantMarkerRemovalService.cleanupOrphans(serverLevel);
        RemnantMarkerRemovalService.cleanupMarkerAt(serverLevel, marker);

        // An existing marker at the target cell or on the same anchor face is opened instead, in
        // the setter only when canEdit. The setter item is kept.
        RemnantMarkerRecord markerConflict = data.getByMarkerPos(serverLevel.dimension(), marker);
        if (markerConflict != null) {
            RemnantMarkerInteractionService.openExisting(serverPlayer, markerConflict, canEdit);
            return PlacementResult.noConsume();
        }

        RemnantMarkerRecord anchorConflict = data.getByAnchorFace(serverLevel.dimension(), anchor, face);
        if (anchorConflict != null) {
            RemnantMarkerInteractionService.openExisting(serverPlayer, anchorConflict, canEdit);
            return PlacementResult.noConsume();
        }

        // The target must be air or replaceable by a placement there; otherwise the player is told
        // and no record is written.
        if (!canPlaceAt(context, serverLevel, marker, face)) {
            DrmMinecraft.message(serverPlayer, LorvifenGameEditorText.literal("[system] remnant marker target is blocked."), false);
            return PlacementResult.noConsume();
        }

        // Gets a fresh random id, the player as owner, no message file yet and the default policy;
        // the screen opened below is where message and policy get set.
        RemnantMarkerRecord record = new RemnantMarkerRecord(
                UUID.randomUUID(),
                serverLevel.dimension(),
                marker,
                anchor,
                face,
                serverPlayer.getUUID(),
                serverPlayer.getDisplayName().getString(),
                "",
                "default_policy.json",
                serverLevel.getGameTime()
        );
        // Stored before setBlock and removed again if the block isn't placed, so a failed
        // placement leaves no record behind.
        data.upsert(record);

        // Rotation only varies for top and bottom faces; side faces get 0 from
        // RemnantMarkerOrientation.rotationFor.
        int rotation = RemnantMarkerOrientation.rotationForPlacement(context, serverPlayer, face);
        BlockState markerState = RemnantMsgMarkerBlock.registered().stateForPlacement(face, rotation);
        boolean placed = serverLevel.setBlock(marker, markerState, 3);
        if (!placed) {
            data.remove(record.id());
            DrmMinecraft.message(serverPlayer, LorvifenGameEditorText.literal("[system] remnant marker placement failed."), false);
            return PlacementResult.noConsume();
        }

        RemnantMarkerInteractionService.openExisting(serverPlayer, record, canEdit);
        return PlacementResult.consumedSetter();
    }

    /**
     * Builds a placement context aimed at the marker cell with the clicked face and asks the
     * current block whether that placement may replace it. Any runtime exception from building or
     * checking the context counts as not placeable.
     */
    private static boolean canPlaceAt(UseOnContext context, ServerLevel level, BlockPos marker, Direction face) {
        BlockState current = level.getBlockState(marker);
        if (current.isAir()) {
            return true;
        }
        try {
            BlockPlaceContext base = new BlockPlaceContext(context);
            BlockPlaceContext placementContext = BlockPlaceContext.at(
                    base,
                    marker,
                    face == null ? Direction.UP : face
            );
            return current.canBeReplaced(placementContext);
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private static BlockPos relative(BlockPos anchor, Direction face) {
        // A null anchor or face falls back to the origin and UP, so a marker cell is always
        // computed.
        BlockPos safeAnchor = anchor == null ? ZERO_BLOCK : anchor;
        Direction safeFace = face == null ? Direction.UP : face;
        return safeAnchor.relative(safeFace);
    }

    /**
     * consumeSetter is kept apart from the interaction result because a CONSUME result can still
     * leave the setter item unused, as noConsume does.
     */
    public record PlacementResult(boolean consumeSetter, net.minecraft.world.InteractionResult result) {
        static PlacementResult pass() {
            return new PlacementResult(false, net.minecraft.world.InteractionResult.PASS);
        }

        static PlacementResult noConsume() {
            return new PlacementResult(false, net.minecraft.world.InteractionResult.CONSUME);
        }

        static PlacementResult consumedSetter() {
            return new PlacementResult(true, net.minecraft.world.InteractionResult.CONSUME);
        }
    }
}
