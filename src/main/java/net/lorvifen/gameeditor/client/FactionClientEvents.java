/*
 * Adds a client key binding that asks the server for the faction overview. `register` runs once,
 * guarded by a static flag under the class lock. It hooks key registration on the mod bus and a
 * per-tick handler on the game event bus. Each tick, the handler either drains presses while the
 * feature is disabled or, when no screen is open, sends one overview request per queued press.
 */
package net.lorvifen.gameeditor.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.client.compat.DrmKeyCategory;
import net.lorvifen.gameeditor.faction.FactionNetwork;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

final class FactionClientEvents {
    private static final KeyMapping OPEN_FACTIONS = new KeyMapping(
            "key.lorvifen_rpg_maker.open_factions",
            InputConstants.Type.KEYBOARD,
            36,
            DrmKeyCategory.CATEGORY
    );

    private static boolean registered;

    private FactionClientEvents() {
    }

    static synchronized void register(IEventBus modBus) {
        // Repeated calls are ignored, so listeners are never added twice.
        if (registered) {
            return;
        }
        registered = true;
        modBus.addListener(FactionClientEvents::registerKeyMappings);
        NeoForge.EVENT_BUS.addListener(FactionClientEvents::clientTick);
        LorvifenGameEditorMod.log("faction overview client key registered");
    }

    private static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        // The shared keybind settings are applied before registration.
        DrmKeybindSettings.configure(OPEN_FACTIONS, DrmKeybindSettings.Feature.FACTIONS);
        event.register(OPEN_FACTIONS);
    }

    private static void clientTick(ClientTickEvent.Post event) {
        if (!DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.FACTIONS)) {
            // Presses are discarded so they do not fire later once the feature is re-enabled.
            while (OPEN_FACTIONS.consumeClick()) {
                // Drain clicks while the faction key is disabled.
            }
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // While any screen is open, presses are left unconsumed, and nothing is sent.
        if (minecraft == null || minecraft.screen != null) {
            return;
        }
        // Each buffered press results in its own request.
        while (OPEN_FACTIONS.consumeClick()) {
            FactionNetwork.requestOverview();
        }
    }
}
