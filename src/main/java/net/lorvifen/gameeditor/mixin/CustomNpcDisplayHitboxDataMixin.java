/*
 * Gives each EntityNPCInterface entity one extra synced string holding display-hitbox JSON. The
 * key is created once for the class and registered with an empty default when the entity defines
 * its synced data. It is read and written through the NpcDisplayHitboxSyncedData methods, and a
 * change to it triggers a dimension refresh on the entity.
 */
package net.lorvifen.gameeditor.mixin;

import net.lorvifen.gameeditor.hitbox.NpcDisplayHitboxSyncedData;
import net.minecraft.class_1309;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;

import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityNPCInterface.class)
public abstract class CustomNpcDisplayHitboxDataMixin implements NpcDisplayHitboxSyncedData {
	/**
	 * Static, so it is created once when the target class loads and exists before any instance
	 * defines its synced data.
	 */
	@Unique
	private static final class_2940<String> lorvifenRpgMaker$displayHitbox =
			class_2945.method_12791(EntityNPCInterface.class, class_2943.field_13326);

	@Inject(method = "defineSynchedData", at = @At("TAIL"))
	private void lorvifenRpgMaker$defineDisplayHitbox(class_2945.class_9222 builder, CallbackInfo callback) {
		// The empty default matches what the setter stores for null, so the getter returns ""
		// rather than null when no hitbox is set.
		builder.method_56912(lorvifenRpgMaker$displayHitbox, "");
	}

	@Override
	public String lorvifenRpgMaker$getDisplayHitboxJson() {
		return ((class_1309)(Object)this).method_5841().method_12789(lorvifenRpgMaker$displayHitbox);
	}

	/**
	 * Null is written as an empty string, which keeps the synced value non-null.
	 */
	@Override
	public void lorvifenRpgMaker$setDisplayHitboxJson(String json) {
		((class_1309)(Object)this).method_5841().method_12778(lorvifenRpgMaker$displayHitbox, json == null ? "" : json);
	}

	// Recompute the entity's dimensions whenever the synced display hitbox changes.
	@Inject(method = "onSyncedDataUpdated", at = @At("TAIL"))
	private void lorvifenRpgMaker$refreshDisplayHitbox(class_2940<?> accessor, CallbackInfo callback) {
		// Only this mixin's key triggers the refresh, and other synced entries pass through
		// untouched.
		if (lorvifenRpgMaker$displayHitbox.equals(accessor)) {
			((class_1309)(Object)this).method_18382();
		}
	}
}
