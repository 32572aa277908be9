/*
 * Reports each Custom NPCs dialog opening to the quest system as a progress signal before the
 * event hook's own handling runs. The hook is not cancellable here, so its result is never
 * altered.
 */
package net.lorvifen.gameeditor.mixin;

import net.lorvifen.gameeditor.quest.QuestProgressService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import noppes.npcs.EventHooks;
import noppes.npcs.controllers.data.Dialog;
import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EventHooks.class, remap = false)
public abstract class CustomNpcQuestDialogMixin {
    @Inject(method = "onNPCDialog", at = @At("HEAD"))
    private static void lorvifen$signalQuestDialogue(
            EntityNPCInterface npc,
            Player player,
            Dialog dialog,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Client-side players, null dialogs and negative IDs are ignored, and a dialog with ID 12
        // signals the key customnpcs:dialog:12 with the value 1L.
        if (player instanceof ServerPlayer serverPlayer && dialog != null && dialog.getId() >= 0) {
            QuestProgressService.signal(
                    serverPlayer,
                    npc,
                    "",
                    "customnpcs:dialog:" + dialog.getId(),
                    1L
            );
        }
    }
}
