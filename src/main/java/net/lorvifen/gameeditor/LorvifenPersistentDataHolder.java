package net.lorvifen.gameeditor;

import net.minecraft.nbt.CompoundTag;

/**
 * LorvifenPersistentData.get requires entities to implement this interface.
 */
public interface LorvifenPersistentDataHolder {
    CompoundTag lorvifen_rpg_maker$getPersistentData();
}
