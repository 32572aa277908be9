/*
 * Adds two string-valued synced entity fields to every Custom NPC, one for model-settings JSON and
 * one for display-hitbox JSON, and exposes them through the NpcModelSyncedData and
 * NpcDisplayHitboxSyncedData interfaces. The fields are registered in defineSynchedData and copied
 * into and out of the NPC's save NBT and spawn NBT through NpcModelSettingsStore and
 * NpcDisplayHitbox. A change to the hitbox field triggers refreshDimensions, so the entity's
 * bounding box is rebuilt.
 */
package net.lorvifen.gameeditor.mixin;

import net.lorvifen.gameeditor.hitbox.NpcDisplayHitbox;
import net.lorvifen.gameeditor.hitbox.NpcDisplayHitboxSyncedData;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettingsStore;
import net.lorvifen.gameeditor.npcmodel.NpcModelSyncedData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.LivingEntity;

import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "noppes.npcs.entity.EntityNPCInterface", remap = false)
public abstract class CustomNpcModelNbtMixin implements NpcModelSyncedData, NpcDisplayHitboxSyncedData {
    /**
     * Static, so the ID is allocated once for the EntityNPCInterface hierarchy rather than once
     * per instance.
     */
    @Unique
    private static final EntityDataAccessor<String> lorvifenRpgMaker$modelSettings =
            SynchedEntityData.defineId(EntityNPCInterface.class, EntityDataSerializers.STRING);

    @Unique
    private static final EntityDataAccessor<String> lorvifenRpgMaker$displayHitbox =
            SynchedEntityData.defineId(EntityNPCInterface.class, EntityDataSerializers.STRING);

    @Inject(method = "defineSynchedData", at = @At("TAIL"), require = 1, remap = false)
    private void lorvifenRpgMaker$defineModelSettings(SynchedEntityData.Builder builder, CallbackInfo ci) {
        // Both fields start as the empty string, and the setters map null to the empty string, so
        // the getters never return null.
        builder.define(lorvifenRpgMaker$modelSettings, "");
        builder.define(lorvifenRpgMaker$displayHitbox, "");
    }

    @Override
    public String lorvifenRpgMaker$getModelSettingsJson() {
        // The double cast lets the mixin class reach the target entity's methods, since at runtime
        // this object is the NPC.
        return ((LivingEntity) (Object) this).getEntityData().get(lorvifenRpgMaker$modelSettings);
    }

    @Override
    public void lorvifenRpgMaker$setModelSettingsJson(String json) {
        ((LivingEntity) (Object) this).getEntityData().set(lorvifenRpgMaker$modelSettings, json == null ? "" : json);
    }

    @Override
    public String lorvifenRpgMaker$getDisplayHitboxJson() {
        return ((LivingEntity) (Object) this).getEntityData().get(lorvifenRpgMaker$displayHitbox);
    }

    @Override
    public void lorvifenRpgMaker$setDisplayHitboxJson(String json) {
        ((LivingEntity) (Object) this).getEntityData().set(lorvifenRpgMaker$displayHitbox, json == null ? "" : json);
    }

    @Inject(method = "addAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("TAIL"), require = 1, remap = false)
    private void lorvifenRpgMaker$saveModelSettings(CompoundTag tag, CallbackInfo ci) {
        Object self = this;
        if (self instanceof LivingEntity entity) {
            // Injected at TAIL so these entries are added to the same tag after the base save
            // data.
            NpcModelSettingsStore.writeCloneSafeNbt(entity, tag);
            NpcDisplayHitbox.writeCloneSafeNbt(entity, tag);
        }
    }

    @Inject(method = "readAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("TAIL"), require = 1, remap = false)
    private void lorvifenRpgMaker$loadModelSettings(CompoundTag tag, CallbackInfo ci) {
        Object self = this;
        if (self instanceof LivingEntity entity) {
            // Restored at TAIL, after the base load has finished, so these values are what the
            // entity ends up with.
            NpcModelSettingsStore.restoreCloneSafeNbt(entity, tag);
            NpcDisplayHitbox.restoreCloneSafeNbt(entity, tag);
        }
    }

    /**
     * With require = 0 the mixin still applies when no matching writeSpawnData exists, and the
     * entries are written into the returned spawn tag.
     */
    @Inject(method = "writeSpawnData()Lnet/minecraft/nbt/CompoundTag;", at = @At("RETURN"), require = 0, remap = false)
    private void lorvifenRpgMaker$writeModelSpawnData(CallbackInfoReturnable<CompoundTag> cir) {
        Object self = this;
        // A null spawn tag is skipped rather than replaced.
        if (self instanceof LivingEntity entity && cir.getReturnValue() != null) {
            NpcModelSettingsStore.writeCloneSafeNbt(entity, cir.getReturnValue());
            NpcDisplayHitbox.writeCloneSafeNbt(entity, cir.getReturnValue());
        }
    }

    @Inject(method = "readSpawnData(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("TAIL"), require = 0, remap = false)
    private void lorvifenRpgMaker$readModelSpawnData(CompoundTag tag, CallbackInfo ci) {
        Object self = this;
        if (self instanceof LivingEntity entity) {
            NpcModelSettingsStore.restoreCloneSafeNbt(entity, tag);
            NpcDisplayHitbox.restoreCloneSafeNbt(entity, tag);
        }
    }

    @Inject(
            method = "onSyncedDataUpdated(Lnet/minecraft/network/syncher/EntityDataAccessor;)V",
            at = @At("TAIL"),
            require = 1,
            remap = false
    )
    private void lorvifenRpgMaker$refreshDisplayHitbox(EntityDataAccessor<?> accessor, CallbackInfo ci) {
        // Only the hitbox field affects size, so model-setting updates do not trigger a refresh,
        // and refreshDimensions rebuilds the box that EntityCustomNpcHitboxMixin supplies.
        if (lorvifenRpgMaker$displayHitbox.equals(accessor) && (Object) this instanceof LivingEntity entity) {
            entity.refreshDimensions();
        }
    }
}
