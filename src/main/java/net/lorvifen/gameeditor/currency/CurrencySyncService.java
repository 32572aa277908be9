/*
 * Passes three kinds of currency sync to LorvifenGameEditorNetwork: balances only, a full sync
 * with a flashChanges flag, and definitions only. The payment and pickup services call it after
 * balances change.
 */
package net.lorvifen.gameeditor.currency;

import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.minecraft.server.level.ServerPlayer;

public final class CurrencySyncService {
    private CurrencySyncService() {
    }

    public static void sendBalanceSync(ServerPlayer player) {
        LorvifenGameEditorNetwork.sendCurrencyBalanceSync(player);
    }

    public static void sendFullSync(ServerPlayer player, boolean flashChanges) {
        LorvifenGameEditorNetwork.sendCurrencyFullSync(player, flashChanges);
    }

    public static void sendDefinitionSync(ServerPlayer player) {
        LorvifenGameEditorNetwork.sendCurrencyDefinitionSync(player);
    }
}
