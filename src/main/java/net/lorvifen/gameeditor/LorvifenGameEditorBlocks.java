/*
 * Registers the remnant message marker block in the mod's namespace through a deferred register.
 * register(modBus) must be called with the mod event bus during mod setup, and until then
 * REMNANT_MSG_MARKER cannot be resolved.
 */
package net.lorvifen.gameeditor;

import net.lorvifen.gameeditor.remnant.RemnantMsgMarkerBlock;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class LorvifenGameEditorBlocks {
    public static final Identifier REMNANT_MSG_MARKER_ID =
            Identifier.fromNamespaceAndPath(LorvifenGameEditorMod.MODID, "remnant_msg_marker");
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks(LorvifenGameEditorMod.MODID);
    public static final DeferredBlock<RemnantMsgMarkerBlock> REMNANT_MSG_MARKER =
            BLOCKS.register(REMNANT_MSG_MARKER_ID.getPath(), RemnantMsgMarkerBlock::new);

    private LorvifenGameEditorBlocks() {
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
    }
}
