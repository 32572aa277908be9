/*
 * Stores all marker records of one level, kept in the level's data storage under a fixed name and
 * written as a "Markers" list of record tags. The records map, keyed by id, is the source of
 * truth. A RemnantMarkerIndex is rebuilt from it after every change and answers all lookups.
 * upsert evicts other records in the same dimension that share the new record's marker position or
 * its anchor and face. Every change bumps a revision counter and marks the data dirty.
 */
package net.lorvifen.gameeditor.remnant;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class RemnantMarkerSavedData extends SavedData {
    private static final String DATA_NAME = "lorvifen_rpg_maker_remnant_markers";
    /**
     * The codec converts between a tag and this class through load and save.
     */
    private static final SavedDataType<RemnantMarkerSavedData> FACTORY = new SavedDataType<>(
            Identifier.withDefaultNamespace(DATA_NAME), RemnantMarkerSavedData::new,
            CompoundTag.CODEC.xmap(RemnantMarkerSavedData::load, value -> value.save(new CompoundTag())),
            null
    );

    /**
     * Insertion order is kept, so records are saved in the order they were first added.
     */
    private final Map<UUID, RemnantMarkerRecord> records = new LinkedHashMap<>();
    private final RemnantMarkerIndex index = new RemnantMarkerIndex();
    /**
     * Kept in memory only: it is not saved and starts at 0 after each load.
     */
    private long revision;

    public static RemnantMarkerSavedData get(ServerLevel level) {
        if (level == null) {
            // Without a level, a detached empty instance is returned. It is tied to no storage, so
            // changes made to it are lost.
            return new RemnantMarkerSavedData();
        }
        return level.getDataStorage().computeIfAbsent(FACTORY);
    }

    /**
     * Entries go in through putLoaded, which skips the conflict checks and the dirty flag. When
     * two entries have the same id, the later one wins. The index is built once, after all entries
     * are read.
     */
    public static RemnantMarkerSavedData load(CompoundTag tag) {
        RemnantMarkerSavedData data = new RemnantMarkerSavedData();
        if (tag == null) {
            return data;
        }
        ListTag markers = DrmNbt.list(tag, "Markers", Tag.TAG_COMPOUND);
        for (Tag entry : markers) {
            if (entry instanceof CompoundTag markerTag) {
                try {
                    data.putLoaded(RemnantMarkerRecord.load(markerTag));
                } catch (RuntimeException | LinkageError ignored) {
                    // A malformed marker is skipped so the remaining markers still load.
                }
            }
        }
        data.rebuildIndex();
        return data;
    }

    /**
     * Both save overloads write the same tag through write.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        return write(tag);
    }

    public CompoundTag save(CompoundTag tag) {
        return write(tag);
    }

    private CompoundTag write(CompoundTag tag) {
        ListTag markers = new ListTag();
        for (RemnantMarkerRecord record : records.values()) {
            markers.add(record.save());
        }
        tag.put("Markers", markers);
        return tag;
    }

    public Collection<RemnantMarkerRecord> records() {
        // Returns a copy of the index contents, so callers can iterate it while the data changes.
        return List.copyOf(index.all());
    }

    public List<RemnantMarkerRecord> recordsIn(ResourceKey<Level> dimension) {
        return index.byDimension(dimension);
    }

    public List<RemnantMarkerRecord> recordsByOwner(UUID owner) {
        return index.byOwner(owner);
    }

    public RemnantMarkerRecord get(UUID id) {
        return index.byId(id);
    }

    public RemnantMarkerRecord getByMarkerPos(ResourceKey<Level> dimension, BlockPos markerPos) {
        return index.byMarkerPos(dimension, markerPos);
    }

    public RemnantMarkerRecord getByAnchorFace(ResourceKey<Level> dimension, BlockPos anchorPos, Direction face) {
        return index.byAnchorFace(dimension, anchorPos, face);
    }

    /**
     * The conflict checks use the index as it stood before this call. Example: if record A sits at
     * B's marker position under a different id, A is removed and then B is stored. If A conflicts
     * in both ways, the second remove has no effect.
     */
    public void upsert(RemnantMarkerRecord record) {
        if (record == null) {
            return;
        }
        RemnantMarkerRecord markerConflict = index.byMarkerPos(record.dimension(), record.markerPos());
        if (markerConflict != null && !markerConflict.id().equals(record.id())) {
            records.remove(markerConflict.id());
        }
        RemnantMarkerRecord anchorConflict = index.byAnchorFace(record.dimension(), record.anchorPos(), record.face());
        if (anchorConflict != null && !anchorConflict.id().equals(record.id())) {
            records.remove(anchorConflict.id());
        }
        records.put(record.id(), record);
        // The index must be rebuilt before the next lookup, because the records map has just
        // changed.
        rebuildIndex();
        revision++;
        setDirty();
    }

    public RemnantMarkerRecord remove(UUID id) {
        // An unknown id returns null and leaves the revision and the dirty flag untouched.
        RemnantMarkerRecord removed = records.remove(id);
        if (removed != null) {
            rebuildIndex();
            revision++;
            setDirty();
        }
        return removed;
    }

    public RemnantMarkerRecord removeByMarkerPos(ResourceKey<Level> dimension, BlockPos markerPos) {
        RemnantMarkerRecord record = index.byMarkerPos(dimension, markerPos);
        return record == null ? null : remove(record.id());
    }

    public int size() {
        return records.size();
    }

    public long revision() {
        return revision;
    }

    public void rebuildIndex() {
        // Each rebuild rescans every record, so every upsert or remove costs time in proportion to
        // the total number of records.
        index.rebuild(records.values());
    }

    /**
     * Used only while loading: it neither rebuilds the index nor marks the data dirty.
     */
    private void putLoaded(RemnantMarkerRecord record) {
        if (record != null) {
            records.put(record.id(), record);
        }
    }
}
