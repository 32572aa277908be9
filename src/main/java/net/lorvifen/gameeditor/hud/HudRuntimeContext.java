/*
 * Bundles the client, currency balances by key, and the inventory and editor-preview flags that
 * data providers receive.
 */
package net.lorvifen.gameeditor.hud;

import java.util.Map;

import net.minecraft.client.Minecraft;

public record HudRuntimeContext(
        Minecraft minecraft,
        Map<String, Long> currencyBalances,
        boolean inventoryContext,
        boolean editorPreview
) {
}
