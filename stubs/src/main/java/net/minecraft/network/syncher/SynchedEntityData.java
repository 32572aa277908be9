// Stand-in for Minecraft's SynchedEntityData: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** An entity's synced values by accessor id; a change tells the owner. */
public final class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final Object owner;
    private final DataItem<?>[] items;
    private boolean dirty;

    private SynchedEntityData(Object owner, DataItem<?>[] items) {
        this.owner = owner;
        this.items = items;
    }

    /** Ids continue from those of the superclasses, so a subclass never reuses one. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id = ID_COUNTS.containsKey(owner) ? ID_COUNTS.get(owner) : inherited(owner.getSuperclass());
        ID_COUNTS.put(owner, id + 1);
        return serializer.createAccessor(id);
    }

    private static int inherited(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Integer count = ID_COUNTS.get(c);
            if (count != null) return count;
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        DataItem<?> item = accessor.id() < items.length ? items[accessor.id()] : null;
        if (item == null) throw new IllegalArgumentException("Unknown synced data id " + accessor.id() + " for " + owner.getClass().getSimpleName());
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> accessor) { return item(accessor).value; }

    public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = item(accessor);
        if (force || !Objects.equals(item.value, value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            if (owner instanceof SyncedDataHolder holder) holder.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() { return dirty; }

    /** Takes each value of another entity's data of the same kind, as an entity data update does (changed values tell the owner). */
    public void assignValues(SynchedEntityData from) {
        for (DataItem<?> item : from.items) {
            if (item != null) assign(item);
        }
    }

    private <T> void assign(DataItem<T> item) { set(item.accessor, item.accessor.serializer().copy(item.value)); }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }
    }

    /** Takes the default of every value the owner defines. */
    public static final class Builder {
        private final Object owner;
        private final Map<Integer, DataItem<?>> items = new HashMap<>();

        public Builder(Object owner) { this.owner = owner; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            items.put(accessor.id(), new DataItem<>(accessor, value));
            return this;
        }

        public SynchedEntityData build() {
            int size = items.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
            DataItem<?>[] array = new DataItem<?>[size];
            items.forEach((id, item) -> array[id] = item);
            return new SynchedEntityData(owner, array);
        }
    }
}
