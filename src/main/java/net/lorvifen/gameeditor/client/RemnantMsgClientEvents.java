/*
 * Binds the REMNANT_MSG entity type to RemnantMsgRenderer by adding a registration listener to the
 * given mod event bus, which the bus later calls as registerRenderers.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.LorvifenGameEditorEntities;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class RemnantMsgClientEvents {
    private static boolean registered;

    private RemnantMsgClientEvents() {
    }

    public static synchronized void register(IEventBus modBus) {
        // Only the first call adds the listener, even if a different bus is passed later;
        // synchronized stops two concurrent callers from both passing this check.
        if (registered) {
            return;
        }
        modBus.addListener(RemnantMsgClientEvents::registerRenderers);
        registered = true;
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(LorvifenGameEditorEntities.REMNANT_MSG.get(), RemnantMsgRenderer::new);
    }
}
