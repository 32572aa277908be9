/*
 * Keeps marker records in memory, keyed by id, with lookups by dimension, marker position, anchor
 * block and face, and owner. The secondary maps hold only ids and resolve through byId. put allows
 * one record per marker position and one per anchor face, evicting a different record that already
 * holds either. remove clears a record from every map and drops sets that become empty. List
 * queries return new lists sorted by dimension id, then Y, X and Z.
 */
package net.lorvifen.gameeditor.remnant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class RemnantMarkerIndex {
    /**
     * Primary store; the other maps only point into it by id.
     */
    private final Map<UUID, RemnantMarkerRecord> byId = new LinkedHashMap<>();
    private final Map<ResourceKey<Level>, Set<UUID>> byDimension = new LinkedHashMap<>();
    private final Map<DimensionPosKey, UUID> byMarkerPos = new LinkedHashMap<>();
    private final Map<AnchorFaceKey, UUID> byAnchorFace = new LinkedHashMap<>();
    private final Map<UUID, Set<UUID>> byOwner = new LinkedHashMap<>();

    /**
     * Replaces the whole index; null input leaves it empty.
     */
    public void rebuild(Collection<RemnantMarkerRecord> records) {
        clear();
        if (records == null) {
            return;
        }
        for (RemnantMarkerRecord record : records) {
            put(record);
        }
    }

    public void clear() {
        byId.clear();
        byDimension.clear();
        byMarkerPos.clear();
        byAnchorFace.clear();
        byOwner.clear();
    }

    public void put(RemnantMarkerRecord record) {
        if (record == null) {
            return;
        }
        // The record's old version is removed first, so its stale position, face and owner keys go
        // away when it moves.
        remove(record.id());

        // A different record at the same marker position is removed from every map, not just this
        // one.
        UUID markerConflict = byMarkerPos.get(new DimensionPosKey(record.dimension(), record.markerPos()));
        if (markerConflict != null && !markerConflict.equals(record.id())) {
            remove(markerConflict);
        }
        UUID anchorConflict = byAnchorFace.get(new AnchorFaceKey(record.dimension(), record.anchorPos(), record.face()));
        if (anchorConflict != null && !anchorConflict.equals(record.id())) {
            remove(anchorConflict);
        }

        byId.put(record.id(), record);
        byDimension.computeIfAbsent(record.dimension(), ignored -> new LinkedHashSet<>()).add(record.id());
        byMarkerPos.put(new DimensionPosKey(record.dimension(), record.markerPos()), record.id());
        byAnchorFace.put(new AnchorFaceKey(record.dimension(), record.anchorPos(), record.face()), record.id());
        // Records without an owner are not indexed by owner.
        if (record.owner() != null) {
            byOwner.computeIfAbsent(record.owner(), ignored -> new LinkedHashSet<>()).add(record.id());
        }
    }

    /**
     * Returns the removed record, or null if the id was unknown.
     */
    public RemnantMarkerRecord remove(UUID id) {
        RemnantMarkerRecord existing = byId.remove(id);
        if (existing == null) {
            return null;
        }
        Set<UUID> dimensionIds = byDimension.get(existing.dimension());
        if (dimensionIds != null) {
            dimensionIds.remove(existing.id());
            if (dimensionIds.isEmpty()) {
                byDimension.remove(existing.dimension());
            }
        }
        // Keys are rebuilt from the stored record's values, so they match the keys put created.
        byMarkerPos.remove(new DimensionPosKey(existing.dimension(), existing.markerPos()));
        byAnchorFace.remove(new AnchorFaceKey(existing.dimension(), existing.anchorPos(), existing.face()));
        if (existing.owner() != null) {
            Set<UUID> ownerIds = byOwner.get(existing.owner());
            if (ownerIds != null) {
                ownerIds.remove(existing.id());
                if (ownerIds.isEmpty()) {
                    byOwner.remove(existing.owner());
                }
            }
        }
        return existing;
    }

    public RemnantMarkerRecord byId(UUID id) {
        return byId.get(id);
    }

    public RemnantMarkerRecord byMarkerPos(ResourceKey<Level> dimension, BlockPos markerPos) {
        UUID id = byMarkerPos.get(new DimensionPosKey(dimension, markerPos));
        // A missing id yields null.
        return id == null ? null : byId.get(id);
    }

    public RemnantMarkerRecord byAnchorFace(ResourceKey<Level> dimension, BlockPos anchorPos, Direction face) {
        UUID id = byAnchorFace.get(new AnchorFaceKey(dimension, anchorPos, face));
        return id == null ? null : byId.get(id);
    }

    public List<RemnantMarkerRecord> byDimension(ResourceKey<Level> dimension) {
        return recordsForIds(byDimension.get(dimension));
    }

    public List<RemnantMarkerRecord> byOwner(UUID owner) {
        return recordsForIds(byOwner.get(owner));
    }

    public List<RemnantMarkerRecord> all() {
        return sorted(new ArrayList<>(byId.values()));
    }

    public int size() {
        return byId.size();
    }

    /**
     * Ids without a record are skipped; a null set gives an empty list.
     */
    private List<RemnantMarkerRecord> recordsForIds(Set<UUID> ids) {
        List<RemnantMarkerRecord> records = new ArrayList<>();
        if (ids != null) {
            for (UUID id : ids) {
                RemnantMarkerRecord record = byId.get(id);
                if (record != null) {
                    records.add(record);
                }
            }
        }
        return sorted(records);
    }

    /**
     * Sorts in place and returns the same list. Y comes before X, so (y 64, x 10) sorts before (y
     * 65, x 0).
     */
    private static List<RemnantMarkerRecord> sorted(List<RemnantMarkerRecord> records) {
        records.sort(Comparator
                .comparing((RemnantMarkerRecord record) -> record.dimension().identifier().toString())
                .thenComparingInt(record -> RemnantMarkerRecord.blockY(record.markerPos()))
                .thenComparingInt(record -> RemnantMarkerRecord.blockX(record.markerPos()))
                .thenComparingInt(record -> RemnantMarkerRecord.blockZ(record.markerPos())));
        return records;
    }

    /**
     * Null parts are replaced by defaults, so a null dimension looks up overworld entries and a
     * null position looks up the origin.
     */
    private record DimensionPosKey(ResourceKey<Level> dimension, BlockPos pos) {
        private DimensionPosKey {
            dimension = dimension == null ? Level.OVERWORLD : dimension;
            pos = pos == null ? zeroBlock() : pos;
        }
    }

    private record AnchorFaceKey(ResourceKey<Level> dimension, BlockPos anchorPos, Direction face) {
        private AnchorFaceKey {
            dimension = dimension == null ? Level.OVERWORLD : dimension;
            anchorPos = anchorPos == null ? zeroBlock() : anchorPos;
            // A null face is stored and looked up as UP.
            face = face == null ? Direction.UP : face;
        }
    }

    private static BlockPos zeroBlock() {
        return new BlockPos(0, 0, 0);
    }
}
