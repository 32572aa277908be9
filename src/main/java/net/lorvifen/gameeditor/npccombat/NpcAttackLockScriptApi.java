/*
 * Gives scripts instance methods that forward each call unchanged to NpcAttackLockState. Setters
 * return false when the argument does not resolve to a server-side CustomNPC, and getters report
 * enabled unless a lock flag is stored.
 */
package net.lorvifen.gameeditor.npccombat;

/**
 * CustomNPCs の script から呼び出す公開ブリッジ。
 * 設定系はサーバ側の CustomNPC にのみ有効。
 */
public final class NpcAttackLockScriptApi {

    public boolean setMeleeAttack(Object npc, boolean enabled) {
        return NpcAttackLockState.setMeleeAttackEnabled(npc, enabled);
    }

    public boolean setRangedAttack(Object npc, boolean enabled) {
        return NpcAttackLockState.setRangedAttackEnabled(npc, enabled);
    }

    public boolean setAttacks(Object npc, boolean meleeEnabled, boolean rangedEnabled) {
        return NpcAttackLockState.setAttacksEnabled(npc, meleeEnabled, rangedEnabled);
    }

    public boolean isMeleeAttackEnabled(Object npc) {
        return NpcAttackLockState.isMeleeAttackEnabled(npc);
    }

    public boolean isRangedAttackEnabled(Object npc) {
        return NpcAttackLockState.isRangedAttackEnabled(npc);
    }
}
