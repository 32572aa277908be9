/*
 * Keeps marker blocks in the world, marker records in RemnantMarkerSavedData, and their visuals in
 * step with each other. remove and removeByMarkerPos delete a record first, then its visual
 * through RemnantMarkerAppearanceService.removeVisual, then, if asked, the block. cleanupMarkerAt,
 * repairLoadedMarker and cleanupOrphans check one position or a whole dimension. A record whose
 * block is gone, or whose anchor is air, is deleted together with its visual and block. A marker
 * block with no record gets a new record from recoverOrphan. A surviving record is passed through
 * ensure and written back only when a different instance comes back.
 */
package net.lorvifen.gameeditor.remnant;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public final class RemnantMarkerRemovalService {
    private RemnantMarkerRemovalService() {
    }

    /**
     * Returns the deleted record, or null when the arguments are null or no record has this id.
     */
    public static RemnantMarkerRecord remove(ServerLevel level, UUID id, boolean removeBlock) {
        if (level == null || id == null) {
            return null;
        }
        RemnantMarkerSavedData data = RemnantMarkerSavedData.get(level);
        RemnantMarkerRecord removed = data.remove(id);
        if (removed != null) {
            RemnantMarkerAppearanceService.removeVisual(level, removed);
            if (removeBlock) {
                // The block is taken from the record's stored position, not from the caller.
                removeMarkerBlock(level, removed.markerPos());
            }
        }
        return removed;
    }

    public static RemnantMarkerRecord removeByMarkerPos(ServerLevel level, BlockPos markerPos, boolean removeBlock) {
        if (level == null || markerPos == null) {
            return null;
        }
        RemnantMarkerSavedData data = RemnantMarkerSavedData.get(level);
        // Looks the record up in the level's own dimension.
        RemnantMarkerRecord removed = data.removeByMarkerPos(level.dimension(), markerPos);
        if (removed != null) {
            RemnantMarkerAppearanceService.removeVisual(level, removed);
            if (removeBlock) {
                removeMarkerBlock(level, markerPos);
            }
        }
        return removed;
    }

    /**
     * Unlike repairLoadedMarker, this also deletes a record whose block is no longer a marker or
     * whose anchor has become air.
     */
    public static void cleanupMarkerAt(ServerLevel level, BlockPos markerPos) {
        if (level == null || markerPos == null) {
            return;
        }
        RemnantMarkerSavedData data = RemnantMarkerSavedData.get(level);
        RemnantMarkerRecord record = data.getByMarkerPos(level.dimension(), markerPos);
        if (record == null) {
            if (isMarkerBlock(level, markerPos)) {
                recoverOrphan(level, markerPos);
            }
            return;
        }
        if (!isMarkerBlock(level, markerPos) || anchorInvalid(level, record)) {
            data.remove(record.id());
            RemnantMarkerAppearanceService.removeVisual(level, record);
            // removeMarkerBlock checks that the block is still a marker, so this call changes
            // nothing when the block is already gone.
            removeMarkerBlock(level, markerPos);
            return;
        }
        RemnantMarkerRecord synced = RemnantMarkerAppearanceService.ensure(level, record);
        // Compared by identity: upsert, which bumps the revision and marks the data dirty, runs
        // only when ensure hands back a different object.
        if (synced != record) {
            data.upsert(synced);
        }
    }

    /**
     * Entry point for the repairs queued on chunk load. It never deletes a record, and it returns
     * at once unless a marker block stands at the position.
     */
    public static void repairLoadedMarker(ServerLevel level, BlockPos markerPos) {
        if (level == null || markerPos == null || !isMarkerBlock(level, markerPos)) {
            return;
        }
        RemnantMarkerSavedData data = RemnantMarkerSavedData.get(level);
        RemnantMarkerRecord record = data.getByMarkerPos(level.dimension(), markerPos);
        if (record == null) {
            recoverOrphan(level, markerPos);
            return;
        }
        RemnantMarkerRecord synced = RemnantMarkerAppearanceService.ensure(level, record);
        if (synced != record) {
            data.upsert(synced);
        }
    }

    public static void cleanupOrphans(ServerLevel level) {
        if (level == null) {
            return;
        }
        RemnantMarkerSavedData data = RemnantMarkerSavedData.get(level);
        // Iterates over a copy because remove and upsert change the data and rebuild its index
        // while the loop runs. Orphan blocks without a record are not found here, since only
        // records are visited.
        List<RemnantMarkerRecord> records = List.copyOf(data.recordsIn(level.dimension()));
        for (RemnantMarkerRecord record : records) {
            if (record == null || !isMarkerBlock(level, record.markerPos()) || anchorInvalid(level, record)) {
                if (record != null) {
                    data.remove(record.id());
                    RemnantMarkerAppearanceService.removeVisual(level, record);
                    removeMarkerBlock(level, record.markerPos());
                }
                continue;
            }
            RemnantMarkerRecord synced = RemnantMarkerAppearanceService.ensure(level, record);
            if (synced != record) {
                data.upsert(synced);
            }
        }
    }

    public static boolean isMarkerBlock(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        return RemnantMsgMarkerBlock.isMarker(state);
    }

    /**
     * Missing input counts as invalid, which leads callers to delete the record. Any block other
     * than air is treated as a valid anchor.
     */
    public static boolean anchorInvalid(ServerLevel level, RemnantMarkerRecord record) {
        if (level == null || record == null || record.anchorPos() == null) {
            return true;
        }
        return level.getBlockState(record.anchorPos()).isAir();
    }

    private static void removeMarkerBlock(ServerLevel level, BlockPos markerPos) {
        if (level == null || markerPos == null || !isMarkerBlock(level, markerPos)) {
            return;
        }
        // Only called after confirming a marker block is still at the position, so other blocks
        // are never removed.
        level.removeBlock(markerPos, false);
    }

    private static RemnantMarkerRecord recoverOrphan(ServerLevel level, BlockPos markerPos) {
        BlockState state = level.getBlockState(markerPos);
        if (state == null || !RemnantMsgMarkerBlock.isMarker(state)) {
            return null;
        }
        Direction face = state.hasProperty(RemnantMsgMarkerBlock.FACING)
                ? state.getValue(RemnantMsgMarkerBlock.FACING)
                : Direction.UP;
        // The anchor is the neighbour on the side opposite the facing: a marker at (10,64,10)
        // facing NORTH gets the anchor (10,64,11).
        BlockPos anchorPos = markerPos.relative(face.getOpposite());
        // The recovered record has no owner, an empty owner name and message file, the default
        // policy, and the current game time as its creation time.
        RemnantMarkerRecord recovered = new RemnantMarkerRecord(
                UUID.randomUUID(), level.dimension(), markerPos, anchorPos, face,
                null, "", "", "default_policy.json", level.getGameTime());
        RemnantMarkerSavedData.get(level).upsert(recovered);
        BlockState visible = RemnantMsgMarkerBlock.withCustomModel(state, false);
        // The block is rewritten only when withCustomModel returns a different state. Flag 3 both
        // updates the neighbours and sends the change to clients.
        if (visible != state) {
            level.setBlock(markerPos, visible, 3);
        }
        System.err.println("[lorvifen_rpg_maker] Recovered orphan remnant marker at "
                + markerPos.getX() + "," + markerPos.getY() + "," + markerPos.getZ());
        return recovered;
    }
}
