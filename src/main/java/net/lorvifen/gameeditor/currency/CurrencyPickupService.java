/*
 * Converts currency items into wallet balance at two moments. On login it scans the whole
 * inventory; on pickup it looks only at the stack on the ground. Both paths use
 * CurrencyInventoryScanner, then resync the player's inventory and balances and tell the player
 * how many items were converted.
 */
package net.lorvifen.gameeditor.currency;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public final class CurrencyPickupService {
    private CurrencyPickupService() {
    }

    public static void handleLogin(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CurrencyInventoryScanner.ScanResult result = CurrencyInventoryScanner.absorbInventory(player);
        if (result.changed()) {
            CurrencyInventoryScanner.syncPlayerInventory(player);
            notifyAutoConversion(player, result.absorbed());
        }
        // A full sync is sent on every login, even when nothing was absorbed.
        CurrencySyncService.sendFullSync(player, false);
    }

    public static boolean handlePickup(ServerPlayer player, ItemEntity itemEntity) {
        if (player == null || itemEntity == null) {
            return false;
        }
        ItemStack stack = itemEntity.getItem();
        CurrencyInventoryScanner.ScanResult loose = CurrencyInventoryScanner.absorbLooseStack(player, stack);
        // Any change to the stack removes the ground entity, but the syncs and message below need
        // a positive absorbed count. The return value reports only whether the scanner changed the
        // stack.
        if (loose.changed()) {
            itemEntity.discard();
        }
        long absorbed = loose.absorbed();
        if (absorbed > 0L) {
            CurrencyInventoryScanner.syncPlayerInventory(player);
            CurrencySyncService.sendBalanceSync(player);
            notifyAutoConversion(player, absorbed);
        }
        return loose.changed();
    }

    private static void notifyAutoConversion(ServerPlayer player, long absorbed) {
        if (player != null && absorbed > 0L) {
            DrmMinecraft.message(player, LorvifenGameEditorText.literal(
                    "[DRM] Auto-converted " + absorbed + " currency item(s) into wallet balance."), false);
        }
    }
}
