package net.lorvifen.gameeditor.api.client;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

/** Optional bridge for entity animation systems of other mods. */
public interface ModdedEntityAnimationAdapter {
    /**
     * Registry key: it must be non-blank, and registering the same id again replaces the earlier
     * adapter.
     */
    String id();

    /**
     * @param npc the authored NPC entity
     * @param modelEntity the client render-model entity
     */
    boolean supports(LivingEntity npc, LivingEntity modelEntity);

    default List<String> animations(LivingEntity npc, LivingEntity modelEntity) { return List.of(); }

    boolean play(LivingEntity npc, LivingEntity modelEntity, String animation, double speed);

    /**
     * By default playback is ignored and the speed-only overload is called.
     */
    default boolean play(LivingEntity npc, LivingEntity modelEntity, String animation,
            String playback, double speed) {
        return play(npc, modelEntity, animation, speed);
    }

    /**
     * Returning false lets the registry try the next adapter, then the built-in support.
     */
    default boolean maintain(LivingEntity npc, LivingEntity modelEntity, String animation,
            String playback, double speed) { return false; }
}
