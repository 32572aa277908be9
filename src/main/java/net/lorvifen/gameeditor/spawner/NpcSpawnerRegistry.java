/*
 * Declares the spawner's block, its block item and its block entity type as deferred entries in
 * three NeoForge registers, each named by the path of ID. The entries are suppliers, so nothing is
 * built until register attaches the registers to the mod bus and the registry events run them. The
 * item and block entity suppliers both call NPC_SPAWNER.get(), so they depend on the block entry
 * being resolved.
 */
package net.lorvifen.gameeditor.spawner;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The spawner block, its item and its block entity type, all under the one ID. The registers are
 * declared before the entries that use them, because static fields initialize in order.
 */
public final class NpcSpawnerRegistry {
    public static final Identifier ID = Identifier.fromNamespaceAndPath(LorvifenGameEditorMod.MODID, "npc_spawner");
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(LorvifenGameEditorMod.MODID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(LorvifenGameEditorMod.MODID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, LorvifenGameEditorMod.MODID);

    /**
     * Strength 5.0 sets both hardness and blast resistance, and the key given to setId is built
     * from the same ID as the entry name, so the block's properties and its registry name agree.
     */
    public static final DeferredBlock<NpcSpawnerBlock> NPC_SPAWNER = BLOCKS.register(ID.getPath(), () ->
            new NpcSpawnerBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, ID)).strength(5.0F)));
    public static final DeferredItem<BlockItem> NPC_SPAWNER_ITEM = ITEMS.register(ID.getPath(), () ->
            new BlockItem(NPC_SPAWNER.get(), new Item.Properties().setId(ResourceKey.create(Registries.ITEM, ID))));
    /**
     * The type lists NPC_SPAWNER as its only valid block, and NpcSpawnerBlock.getTicker compares
     * against this holder's value to decide whether to return the spawner's ticker.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NpcSpawnerBlockEntity>> NPC_SPAWNER_ENTITY =
            BLOCK_ENTITY_TYPES.register(ID.getPath(), () -> new BlockEntityType<>(NpcSpawnerBlockEntity::new, NPC_SPAWNER.get()));

    private NpcSpawnerRegistry() {
    }

    /**
     * Attaches each register to the given mod bus; until this runs, none of the holders above
     * resolve, so nothing may call get() on them before the registry events.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
    }
}
