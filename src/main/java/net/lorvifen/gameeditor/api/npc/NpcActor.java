/*
 * Immutable pairing of provider id, entity and access object; construction rejects nulls, and
 * supports asks the access for its capability set on every call.
 */
package net.lorvifen.gameeditor.api.npc;

import java.util.Objects;

import net.minecraft.world.entity.LivingEntity;

public record NpcActor(String providerId, LivingEntity entity, NpcActorAccess access) {
    public NpcActor {
        Objects.requireNonNull(providerId, "providerId");
        Objects.requireNonNull(entity, "entity");
        Objects.requireNonNull(access, "access");
    }

    public boolean supports(NpcActorAccess.Capability capability) {
        return access.capabilities().contains(capability);
    }
}
