/*
 * Fetches an entity's DRM persistent-data tag through LorvifenPersistentDataHolder, which a mixin
 * must add to the entity's class.
 */
package net.lorvifen.gameeditor;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/** Direct access point for the DRM persistent-data mixin contract. */
public final class LorvifenPersistentData {
    private LorvifenPersistentData() {}

    public static CompoundTag get(Entity entity) {
        if (entity instanceof LorvifenPersistentDataHolder holder) return holder.lorvifen_rpg_maker$getPersistentData();
        // Entities without the holder interface fail loudly with their class name.
        throw new IllegalStateException("DRM persistent-data mixin is missing for " + entity.getClass().getName());
    }
}
