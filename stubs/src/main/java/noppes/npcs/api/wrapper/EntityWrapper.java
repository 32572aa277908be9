// Stand-in for CustomNPCs' entity wrapper: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.api.wrapper;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import noppes.npcs.api.entity.IEntity;
import noppes.npcs.api.entity.data.IData;

/** Wraps an entity. Stored data lives in the entity's persistent data; temp data only in memory. */
public class EntityWrapper<T extends Entity> implements IEntity<T> {
    private static final String STORED_DATA = "CNPCStoredData";
    private static final Map<Entity, IData> TEMP_DATA = new WeakHashMap<>();

    private final T entity;

    public EntityWrapper(T entity) {
        this.entity = entity;
    }

    @Override
    public T getMCEntity() {
        return entity;
    }

    @Override
    public IData getStoreddata() {
        CompoundTag persistent = entity.getPersistentData();
        if (!(persistent.get(STORED_DATA) instanceof CompoundTag)) persistent.put(STORED_DATA, new CompoundTag());
        return new TagData((CompoundTag) persistent.get(STORED_DATA));
    }

    @Override
    public IData getTempdata() {
        synchronized (TEMP_DATA) {
            return TEMP_DATA.computeIfAbsent(entity, key -> new MapData());
        }
    }
}
