/*
 * Registers the remnant message entity type in the mod's namespace through a deferred register.
 * register(modBus) attaches it to the mod event bus, and the type is built lazily by the supplier
 * only when the registry fires, so REMNANT_MSG cannot be resolved before then.
 */
package net.lorvifen.gameeditor;

import net.lorvifen.gameeditor.remnant.RemnantMsgEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class LorvifenGameEditorEntities {
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, LorvifenGameEditorMod.MODID);

    public static final Identifier REMNANT_MSG_ID =
            Identifier.fromNamespaceAndPath(LorvifenGameEditorMod.MODID, "remnant_msg");

    /**
     * The hitbox is 0.65 blocks wide and tall, clients track the entity within 32 chunks, and its
     * position is synced every 20 ticks. The resource key reuses REMNANT_MSG_ID so it matches the
     * registered name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RemnantMsgEntity>> REMNANT_MSG =
            ENTITY_TYPES.register(REMNANT_MSG_ID.getPath(), () -> EntityType.Builder
                    .of(RemnantMsgEntity::new, MobCategory.MISC)
                    .sized(0.65F, 0.65F)
                    .clientTrackingRange(32)
                    .updateInterval(20)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, REMNANT_MSG_ID)));

    private LorvifenGameEditorEntities() {
    }

    public static void register(IEventBus modBus) {
        // Must be called with the mod bus before registration runs, or the entity type is never
        // added.
        ENTITY_TYPES.register(modBus);
    }
}
