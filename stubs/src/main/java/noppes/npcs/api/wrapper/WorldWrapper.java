// Stand-in for CustomNPCs' world wrapper: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.api.wrapper;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityProcessor;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import noppes.npcs.api.IWorld;
import noppes.npcs.api.entity.IEntity;
import noppes.npcs.api.entity.data.IData;
import noppes.npcs.controllers.ServerCloneController;

/** Wraps a server level. Its stored data is kept in memory per level. */
public class WorldWrapper implements IWorld {
    private static final Map<ServerLevel, IData> STORED_DATA = new WeakHashMap<>();

    private final ServerLevel level;

    public WorldWrapper(ServerLevel level) {
        this.level = level;
    }

    @Override
    public IEntity<?> spawnClone(double x, double y, double z, int tab, String name) {
        CompoundTag data = ServerCloneController.Instance.getCloneData(name, tab);
        if (data == null) return null;
        Entity entity = EntityType.loadEntityRecursive(data, level, new EntitySpawnRequest(EntitySpawnReason.SPAWN_ITEM_USE, true), EntityProcessor.NOP);
        if (entity == null) return null;
        entity.setUUID(UUID.randomUUID());
        entity.snapTo(x, y, z, entity.getYRot(), entity.getXRot());
        level.addFreshEntity(entity);
        return new EntityWrapper<>(entity);
    }

    @Override
    public IData getStoreddata() {
        // The data is gone once the process ends, unlike CustomNPCs, which saves a world's stored
        // script data to disk.
        synchronized (STORED_DATA) {
            return STORED_DATA.computeIfAbsent(level, key -> new MapData());
        }
    }
}
