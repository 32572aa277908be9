/*
 * Overrides Custom NPCs' own per-player visibility test on the server. When
 * CustomNpcVisibilityService says to bypass it for this display data, the NPC counts as visible to
 * the player; otherwise the native check runs unchanged.
 */
package net.lorvifen.gameeditor.mixin;

import net.lorvifen.gameeditor.api.CustomNpcVisibilityService;
import net.minecraft.server.level.ServerPlayer;

import noppes.npcs.entity.data.DataDisplay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Desc;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DataDisplay.class, remap = false)
public abstract class CustomNpcNativeVisibilityMixin {
    @Inject(
            target = @Desc(value = "isVisibleTo", args = ServerPlayer.class, ret = boolean.class),
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void lorvifen_rpg_maker$keepManagedNpcTracked(
            ServerPlayer player,
            CallbackInfoReturnable<Boolean> callback
    ) {
        // The service receives the DataDisplay rather than the player, so the bypass decision is
        // made per display and applies the same way to every player.
        if (CustomNpcVisibilityService.bypassNativeVisibility(this)) {
            callback.setReturnValue(true);
        }
    }
}
