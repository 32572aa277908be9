/*
 * Registers one lowest-priority NeoForge listener that also receives entity-join events other
 * listeners have already canceled. When such a join is on a server level and
 * RemnantMarkerAppearanceService reports the entity as a managed visual, the listener un-cancels
 * it and logs the entity UUID to stderr. register() must be called before those spawns happen to
 * have any effect.
 */
package net.lorvifen.gameeditor.remnant;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public final class RemnantMarkerAppearanceEvents {
    /**
     * Set only inside the synchronized register(), so repeat calls never add a second listener.
     */
    private static boolean registered;

    private RemnantMarkerAppearanceEvents() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(
                EventPriority.LOWEST,
                true, // Receive canceled events so a vetoed managed display spawn can be restored.
                EntityJoinLevelEvent.class,
                RemnantMarkerAppearanceEvents::onEntityJoin);
    }

    private static void onEntityJoin(EntityJoinLevelEvent event) {
        // Joins that were not canceled already go ahead, and client levels are ignored, so only
        // vetoed server-side spawns get here.
        if (event == null || !event.isCanceled() || !(event.getLevel() instanceof ServerLevel)) {
            return;
        }

        Entity entity = event.getEntity();
        if (!RemnantMarkerAppearanceService.isManagedVisual(entity)) {
            return;
        }

        // The service tracks this display by UUID; allowing it restores the marker visual.
        event.setCanceled(false);
        System.err.println("[lorvifen_rpg_maker] Restored canceled DRM remnant marker visual spawn: " + entity.getUUID());
    }
}
