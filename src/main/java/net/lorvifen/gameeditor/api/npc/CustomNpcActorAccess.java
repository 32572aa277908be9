/*
 * Adapts a CustomNPCs entity to NpcActorAccess by reading and writing its data through
 * NpcBasicDataBridge. It declares no capabilities, so prepareSettings and the other unsupported
 * defaults still throw.
 */
package net.lorvifen.gameeditor.api.npc;

import com.google.gson.JsonObject;

import java.util.Set;

import net.lorvifen.gameeditor.NpcBasicDataBridge;
import net.minecraft.world.entity.LivingEntity;

final class CustomNpcActorAccess implements NpcActorAccess {
    private final LivingEntity entity;

    CustomNpcActorAccess(LivingEntity entity) {
        this.entity = entity;
    }

    @Override
    public Set<Capability> capabilities() {
        return Set.of();
    }

    @Override
    public JsonObject settings() {
        return NpcBasicDataBridge.readCustomNpc(entity);
    }

    @Override
    public JsonObject basicData() {
        return settings();
    }

    /**
     * Overrides the default, which would route through prepareSettings and throw for this adapter.
     */
    @Override
    public void applyBasic(JsonObject data) {
        NpcBasicDataBridge.applyCustomNpc(entity, data);
    }
}
