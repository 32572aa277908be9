/*
 * Carries one progress trigger: a kind, a key, an amount and an optional target entity. The
 * constructor turns a null key into "" and trims it, and clamps negative amounts to zero. kill
 * always counts one, signal raises its amount to at least one, and itemAcquire passes its amount
 * through. EXTERNAL has no factory and needs the constructor.
 */
package net.lorvifen.gameeditor.quest;

import net.minecraft.world.entity.LivingEntity;

/** Event payload that may advance quest progress. */
public record QuestProgressEvent(QuestProgressEvent.Kind kind,
                                 String key,
                                 long amount,
                                 LivingEntity target) {
    public QuestProgressEvent {
        key = key == null ? "" : key.trim();
        amount = Math.max(0L, amount);
    }

    public static QuestProgressEvent poll() {
        return new QuestProgressEvent(Kind.POLL, "", 0L, null);
    }

    public static QuestProgressEvent kill(LivingEntity target) {
        return new QuestProgressEvent(Kind.KILL, "", 1L, target);
    }

    public static QuestProgressEvent signal(String key, long amount) {
        return new QuestProgressEvent(Kind.DIALOGUE_SIGNAL, key, Math.max(1L, amount), null);
    }

    public static QuestProgressEvent itemAcquire(String itemId, long amount) {
        return new QuestProgressEvent(Kind.ITEM_ACQUIRE, itemId, amount, null);
    }

    public enum Kind { POLL, KILL, DIALOGUE_SIGNAL, ITEM_ACQUIRE, EXTERNAL }
}
