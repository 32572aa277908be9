/*
 * Registers the stat-screen key mapping on the mod bus and polls it on each client tick on the
 * game bus. Each queued press made while no screen is open calls StatNetwork.open. The register
 * method adds both listeners only on its first call.
 */
package net.lorvifen.gameeditor.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.client.compat.DrmKeyCategory;
import net.lorvifen.gameeditor.stat.StatNetwork;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Registers the runtime-only stat hotkey. */
final class StatClientEvents {
    private static final KeyMapping OPEN_STATS = new KeyMapping("key.lorvifen_rpg_maker.open_stats",
            InputConstants.Type.KEYBOARD, 28, DrmKeyCategory.CATEGORY);
    private static boolean registered;

    private StatClientEvents() {}

    /**
     * The flag and synchronization stop repeated calls from adding duplicate listeners and
     * registering the key twice.
     */
    static synchronized void register(IEventBus modBus) {
        if (registered) return;
        registered = true;
        modBus.addListener(StatClientEvents::registerKeyMappings);
        NeoForge.EVENT_BUS.addListener(StatClientEvents::clientTick);
        LorvifenGameEditorMod.log("stat runtime client key registered");
    }

    private static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        // Settings are applied to the mapping before it is registered with the event.
        DrmKeybindSettings.configure(OPEN_STATS, DrmKeybindSettings.Feature.STATS);
        event.register(OPEN_STATS);
    }

    private static void clientTick(ClientTickEvent.Post event) {
        if (!DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.STATS)) {
            // Drain queued presses while the feature is disabled.
            while (OPEN_STATS.consumeClick()) { }
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // While a screen is open, presses are not consumed, so they stay queued in the mapping
        // until a later tick with no screen.
        if (minecraft != null && minecraft.gui.screen() == null) {
            while (OPEN_STATS.consumeClick()) StatNetwork.open();
        }
    }
}
