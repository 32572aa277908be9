// Stand-in host (not Minecraft, not CustomNPCs): the server's entity tracking and the client's handling of it, in-process.
package net.lorvifen.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import noppes.npcs.entity.EntityNPCInterface;

/**
 * The client level's own copy of each entity of the server level: made as a spawn packet would, kept in step
 * as entity data updates (and CustomNPCs' NPC data) would, removed when the server's entity is gone. The
 * client's player stays its own; only its health follows the server's, as the game's health packet does.
 */
final class HostEntityTracker {
    private final Level serverLevel;
    private final ClientLevel clientLevel;
    private final LocalPlayer localPlayer;
    private final Map<Integer, Entity> copies = new HashMap<>();
    private final Map<Integer, CompoundTag> npcData = new HashMap<>();

    HostEntityTracker(Level serverLevel, ClientLevel clientLevel, LocalPlayer localPlayer) {
        this.serverLevel = serverLevel;
        this.clientLevel = clientLevel;
        this.localPlayer = localPlayer;
    }

    void sync() {
        Set<Integer> present = new HashSet<>();
        for (Entity entity : serverLevel.getAllEntities()) {
            if (entity.getUUID().equals(localPlayer.getUUID())) {
                localPlayer.setHealth(((LivingEntity) entity).getHealth());
                continue;
            }
            present.add(entity.getId());
            Entity copy = copies.get(entity.getId());
            if (copy == null) {
                copy = entity.getType().create(clientLevel, EntitySpawnReason.LOAD);
                copy.setId(entity.getId());
                copy.setUUID(entity.getUUID());
                clientLevel.addFreshEntity(copy);
                copies.put(entity.getId(), copy);
            }
            update(entity, copy);
        }
        for (Iterator<Map.Entry<Integer, Entity>> it = copies.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Entity> entry = it.next();
            if (present.contains(entry.getKey())) continue;
            entry.getValue().discard();
            npcData.remove(entry.getKey());
            it.remove();
        }
    }

    /** The client ticks its copies, as the game's client ticks the entities of its level. */
    void tickCopies() {
        for (Entity copy : new ArrayList<>(copies.values())) {
            if (!copy.isRemoved()) copy.tick();
        }
    }

    /** Position, rotation and head rotation, the NPC's data when it changed, then the synced values (the name and health are synced values in the game). */
    private void update(Entity entity, Entity copy) {
        copy.snapTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
        copy.setYHeadRot(entity.getYHeadRot());
        if (entity instanceof EntityNPCInterface npc) {
            CompoundTag tag = new CompoundTag();
            npc.addAdditionalSaveData(tag);
            if (!tag.equals(npcData.put(entity.getId(), tag))) ((EntityNPCInterface) copy).readAdditionalSaveData(tag.copy());
        }
        copy.getEntityData().assignValues(entity.getEntityData());
        copy.setCustomName(entity.getCustomName());
        copy.setCustomNameVisible(entity.isCustomNameVisible());
        if (entity instanceof LivingEntity living) ((LivingEntity) copy).setHealth(living.getHealth());
    }
}
