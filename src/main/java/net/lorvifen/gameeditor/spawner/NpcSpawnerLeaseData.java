/*
 * Records on an entity which spawner position and lease it belongs to, as a compound under
 * ROOT_KEY in the entity's persistent data. attach writes that compound, matches compares an owner
 * and lease against it, and markReleaseWhenSafe and releaseWhenSafe set and read a flag inside it.
 * Reads fall back to LEGACY_ROOT_KEY when the current key is absent.
 */
package net.lorvifen.gameeditor.spawner;

import java.util.UUID;

import net.lorvifen.gameeditor.LorvifenPersistentData;
import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

public final class NpcSpawnerLeaseData {
    public static final String ROOT_KEY = "LorvifenSpawnerLease";
    public static final String LEGACY_ROOT_KEY = "CobbleSpawnerLease";

    private NpcSpawnerLeaseData() {
    }

    /**
     * Replaces the whole compound, so a ReleaseWhenSafe flag set earlier is cleared; a null
     * sourceId is stored as an empty string.
     */
    public static void attach(Entity entity, BlockPos owner, UUID leaseId, String sourceId) {
        CompoundTag data = new CompoundTag();
        data.putLong("OwnerPos", owner.asLong());
        DrmNbt.putUuid(data, "LeaseId", leaseId);
        data.putString("SourceId", sourceId == null ? "" : sourceId);
        data.putString("CloneId", sourceId == null ? "" : sourceId);
        LorvifenPersistentData.get(entity).put(ROOT_KEY, data);
    }

    /**
     * Needs a stored lease id equal to leaseId and the same packed owner position; a missing
     * OwnerPos reads as 0.
     */
    public static boolean matches(Entity entity, BlockPos owner, UUID leaseId) {
        if (entity == null || owner == null || leaseId == null) {
            return false;
        }
        CompoundTag data = read(entity);
        return DrmNbt.hasUuid(data, "LeaseId")
                && leaseId.equals(DrmNbt.uuid(data, "LeaseId"))
                && owner.asLong() == data.getLongOr("OwnerPos", 0L);
    }

    public static void markReleaseWhenSafe(Entity entity) {
        // Works on a copy, so data read from the legacy key is left as it was, and the flagged
        // copy is written under ROOT_KEY.
        CompoundTag data = read(entity).copy();
        data.putBoolean("ReleaseWhenSafe", true);
        LorvifenPersistentData.get(entity).put(ROOT_KEY, data);
    }

    public static boolean releaseWhenSafe(Entity entity) {
        return entity != null && read(entity).getBooleanOr("ReleaseWhenSafe", false);
    }

    private static CompoundTag read(Entity entity) {
        CompoundTag root = LorvifenPersistentData.get(entity);
        // 10 = compound tag type
        if (DrmNbt.contains(root, ROOT_KEY, 10)) {
            return root.getCompoundOrEmpty(ROOT_KEY);
        }
        if (DrmNbt.contains(root, LEGACY_ROOT_KEY, 10)) {
            return root.getCompoundOrEmpty(LEGACY_ROOT_KEY);
        }
        return new CompoundTag();
    }
}
