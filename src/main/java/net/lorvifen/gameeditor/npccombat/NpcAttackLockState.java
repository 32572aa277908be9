/*
 * Stores per-NPC melee and ranged attack locks as boolean flags in the entity's persistent NBT
 * data. An argument can be a LivingEntity or a script wrapper exposing getMCEntity, which is
 * resolved reflectively. Setters act only on server-side entities whose class chain includes
 * CustomNPCs' EntityNPCInterface, while queries accept any living entity. A missing flag means
 * enabled, so unlocking removes the key rather than writing false.
 */
package net.lorvifen.gameeditor.npccombat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class NpcAttackLockState {

    private static final String CUSTOM_NPC_CLASS = "noppes.npcs.entity.EntityNPCInterface";
    private static final String KEY_MELEE_LOCKED = "lorvifen_rpg_maker:melee_attack_locked";
    private static final String KEY_RANGED_LOCKED = "lorvifen_rpg_maker:ranged_attack_locked";

    private NpcAttackLockState() {}

    /**
     * Returns false and changes nothing when the object does not resolve to a server-side
     * CustomNPC; returns true after the flag is written.
     */
    public static boolean setMeleeAttackEnabled(Object npcObject, boolean enabled) {
        LivingEntity npc = resolveServerNpc(npcObject);
        if (npc == null) return false;
        setLocked(npc, KEY_MELEE_LOCKED, !enabled);
        return true;
    }

    public static boolean setRangedAttackEnabled(Object npcObject, boolean enabled) {
        LivingEntity npc = resolveServerNpc(npcObject);
        if (npc == null) return false;
        setLocked(npc, KEY_RANGED_LOCKED, !enabled);
        return true;
    }

    /**
     * Resolves the NPC once and writes both flags to it, so either both change or neither does.
     */
    public static boolean setAttacksEnabled(Object npcObject, boolean meleeEnabled, boolean rangedEnabled) {
        LivingEntity npc = resolveServerNpc(npcObject);
        if (npc == null) return false;
        setLocked(npc, KEY_MELEE_LOCKED, !meleeEnabled);
        setLocked(npc, KEY_RANGED_LOCKED, !rangedEnabled);
        return true;
    }

    /**
     * A null or unresolvable argument counts as enabled because there is no entity to carry a
     * lock.
     */
    public static boolean isMeleeAttackEnabled(Object npcObject) {
        LivingEntity npc = resolveLiving(npcObject);
        return npc == null || !npc.getPersistentData().getBooleanOr(KEY_MELEE_LOCKED, false);
    }

    public static boolean isRangedAttackEnabled(Object npcObject) {
        LivingEntity npc = resolveLiving(npcObject);
        return npc == null || !npc.getPersistentData().getBooleanOr(KEY_RANGED_LOCKED, false);
    }

    /**
     * Unlike isRangedAttackEnabled, an unresolvable object gives false here, and a ranged attack
     * also requires a non-empty projectile item.
     */
    public static boolean canUseRangedAttack(Object npcObject) {
        LivingEntity npc = resolveLiving(npcObject);
        return npc != null
            && !npc.getPersistentData().getBooleanOr(KEY_RANGED_LOCKED, false)
            && hasUsableProjectile(npc);
    }

    /**
     * Follows the public inventory field, then getProjectile(), then getMCItemStack(); a missing
     * member, a null at any step or a thrown exception all count as having no projectile.
     */
    private static boolean hasUsableProjectile(LivingEntity npc) {
        try {
            Field inventoryField = npc.getClass().getField("inventory");
            Object inventory = inventoryField.get(npc);
            if (inventory == null) return false;
            Object projectile = inventory.getClass().getMethod("getProjectile").invoke(inventory);
            if (projectile == null) return false;
            Object stack = projectile.getClass().getMethod("getMCItemStack").invoke(projectile);
            return stack instanceof ItemStack itemStack && !itemStack.isEmpty();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Readers use getBooleanOr with default false, so a removed key reads the same as an unlocked
     * one.
     */
    private static void setLocked(LivingEntity npc, String key, boolean locked) {
        CompoundTag data = npc.getPersistentData();
        if (locked) {
            data.putBoolean(key, true);
        } else {
            data.remove(key);
        }
    }

    private static LivingEntity resolveServerNpc(Object value) {
        LivingEntity entity = resolveLiving(value);
        // Client-side entities are refused, so locks are written only into the server's entity
        // data.
        return entity != null && isCustomNpc(entity) && !entity.level().isClientSide() ? entity : null;
    }

    /**
     * A LivingEntity passes straight through; any other object is tried as a wrapper whose
     * getMCEntity result must be a LivingEntity.
     */
    private static LivingEntity resolveLiving(Object value) {
        if (value instanceof LivingEntity living) return living;
        if (value == null) return null;
        try {
            Method method = value.getClass().getMethod("getMCEntity");
            Object entity = method.invoke(value);
            return entity instanceof LivingEntity living ? living : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Compares class names up the superclass chain, so the check needs no compile-time reference
     * to the CustomNPCs entity class.
     */
    private static boolean isCustomNpc(LivingEntity entity) {
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
            if (CUSTOM_NPC_CLASS.equals(type.getName())) return true;
        }
        return false;
    }
}
