/*
 * Converts old remnant message entities into the block-based marker form across every level the
 * server returns, counting each entity as migrated or skipped. For each entity a saved-data record
 * is written and the marker block is placed on the anchor's attached face. The entity is discarded
 * only after both succeed. An entity whose spot is unusable or already held by a record stays in
 * the world and counts as skipped.
 */
package net.lorvifen.gameeditor.remnant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class RemnantMarkerMigrationService {
    private RemnantMarkerMigrationService() {
    }

    public static Result migrateAll(ServerPlayer requester) {
        // A null requester, or one without a server, gives a zero result without scanning.
        if (requester == null || requester.getServer() == null) {
            return new Result(0, 0);
        }
        int migrated = 0;
        int skipped = 0;
        for (ServerLevel level : requester.getServer().getAllLevels()) {
            // Entities are collected first and migrated afterwards, so discard() only runs once
            // the scan of this level is done.
            List<RemnantMsgEntity> legacyMarkers = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof RemnantMsgEntity remnant) {
                    legacyMarkers.add(remnant);
                }
            }
            for (RemnantMsgEntity entity : legacyMarkers) {
                if (migrateOne(level, entity)) {
                    migrated++;
                } else {
                    skipped++;
                }
            }
        }
        return new Result(migrated, skipped);
    }

    private static boolean migrateOne(ServerLevel level, RemnantMsgEntity entity) {
        if (level == null || entity == null) {
            return false;
        }
        BlockPos anchor = entity.getAnchorPos();
        // A missing attach face defaults to UP, the same default relative uses.
        Direction face = entity.getAttachFace() == null ? Direction.UP : entity.getAttachFace();
        BlockPos marker = relative(anchor, face);
        RemnantMarkerSavedData data = RemnantMarkerSavedData.get(level);
        // Skipped when the anchor block is air or the marker cell is occupied, since the marker
        // needs an empty cell beside a non-air anchor.
        if (level.getBlockState(anchor).isAir()) {
            return false;
        }
        if (!level.getBlockState(marker).isAir()) {
            return false;
        }
        // A record at the marker cell, or one on the same anchor face, blocks migration, so an
        // entity cannot add a second marker to a spot already in saved data.
        if (data.getByMarkerPos(level.dimension(), marker) != null || data.getByAnchorFace(level.dimension(), anchor, face) != null) {
            return false;
        }
        String policyFile = entity.getPolicyFile().isBlank() ? "default_policy.json" : entity.getPolicyFile();
        String messageFile = entity.getMessageFile();
        // An entity without a message file has its inline message written to a generated file
        // named after its UUID, limited by its policy. A write failure skips the entity and leaves
        // it in place.
        if (messageFile == null || messageFile.isBlank()) {
            try {
                messageFile = RemnantMarkerInteractionService.materializeMessage(entity.getUUID(), entity.getMessage(), RemnantMsgPolicyCache.load(policyFile));
            } catch (IOException exception) {
                return false;
            }
        }
        // The record reuses the entity's UUID as its id, matching the generated file name; no
        // owner UUID is set, only the owner name.
        RemnantMarkerRecord record = new RemnantMarkerRecord(
                entity.getUUID(),
                level.dimension(),
                marker,
                anchor,
                face,
                null,
                entity.getOwnerName(),
                messageFile,
                policyFile,
                level.getGameTime()
        );
        // The record is stored before the block is set and removed again if placement fails, so a
        // failure leaves no record without a block.
        data.upsert(record);
        // Placed with rotation 0 and flag 3, which notifies neighbours and sends the change to
        // clients.
        boolean placed = level.setBlock(marker, RemnantMsgMarkerBlock.registered().stateForPlacement(face, 0), 3);
        if (!placed) {
            data.remove(record.id());
            return false;
        }
        entity.discard();
        return true;
    }

    private static BlockPos relative(BlockPos anchor, Direction face) {
        // A null anchor returns the origin itself rather than a neighbour of it.
        if (anchor == null) {
            return new BlockPos(0, 0, 0);
        }
        Direction safeFace = face == null ? Direction.UP : face;
        return anchor.relative(safeFace);
    }

    public record Result(int migrated, int skipped) {
    }
}
