/*
 * Gives each entity a lazily created compound tag for mod data and saves it with the entity.
 * Saving writes a copy under ForgeData only when the tag has entries. Loading takes ForgeData, or
 * else the older persistent_data key, or else clears the field, and then passes living entities to
 * NpcDisplayHitbox.restoreFromPersistent.
 */
package net.lorvifen.gameeditor.mixin;

import net.lorvifen.gameeditor.LorvifenPersistentDataHolder;
import net.lorvifen.gameeditor.compat.DrmNbt;
import net.lorvifen.gameeditor.hitbox.NpcDisplayHitbox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityPersistentDataMixin implements LorvifenPersistentDataHolder {
    @Unique
    private static final String LORVIFEN_RPG_MAKER$FORGE_DATA_KEY = "ForgeData";

    @Unique
    private static final String LORVIFEN_RPG_MAKER$LEGACY_FABRIC_KEY = "lorvifen_rpg_maker:persistent_data";

    @Unique
    private CompoundTag lorvifen_rpg_maker$persistentData;

    @Override
    public CompoundTag lorvifen_rpg_maker$getPersistentData() {
        // Created on first access, so entities that never touch mod data store nothing.
        if (this.lorvifen_rpg_maker$persistentData == null) {
            this.lorvifen_rpg_maker$persistentData = new CompoundTag();
        }

        return this.lorvifen_rpg_maker$persistentData;
    }

    @Inject(method = "saveWithoutId", at = @At("RETURN"))
    private void lorvifen_rpg_maker$savePersistentData(ValueOutput output, CallbackInfo callback) {
        // An absent or empty tag writes nothing, so no empty ForgeData compound is saved.
        if (this.lorvifen_rpg_maker$persistentData == null || this.lorvifen_rpg_maker$persistentData.keySet().isEmpty()) {
            return;
        }

        // Writes a copy, so later edits to the live tag cannot reach the output.
        output.store(
                LORVIFEN_RPG_MAKER$FORGE_DATA_KEY,
                CompoundTag.CODEC,
                this.lorvifen_rpg_maker$persistentData.copy()
        );
    }

    @Inject(method = "load", at = @At("RETURN"))
    private void lorvifen_rpg_maker$loadPersistentData(ValueInput input, CallbackInfo callback) {
        CompoundTag tag = DrmNbt.read(input);

        // 10 is the NBT compound type id, so a key holding any other type is skipped.
        if (DrmNbt.contains(tag, LORVIFEN_RPG_MAKER$FORGE_DATA_KEY, 10)) {
            this.lorvifen_rpg_maker$persistentData = tag.getCompoundOrEmpty(LORVIFEN_RPG_MAKER$FORGE_DATA_KEY).copy();
        } else if (DrmNbt.contains(tag, LORVIFEN_RPG_MAKER$LEGACY_FABRIC_KEY, 10)) {
            this.lorvifen_rpg_maker$persistentData = tag.getCompoundOrEmpty(LORVIFEN_RPG_MAKER$LEGACY_FABRIC_KEY).copy();
        } else {
            // Clearing drops data left from any earlier load, and the next getter call starts a
            // fresh empty tag.
            this.lorvifen_rpg_maker$persistentData = null;
        }

        // 保存済み衝突盒はロード後にLivingEntityへ復元する。
        if ((Object) this instanceof LivingEntity living) {
            NpcDisplayHitbox.restoreFromPersistent(living);
        }
    }
}
