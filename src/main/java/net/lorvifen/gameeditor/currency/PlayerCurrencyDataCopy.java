/*
 * Makes the target player's persistent data hold exactly the source's string entries whose keys
 * start with a prefix. Matching target keys are removed first, so prefixed entries of other tag
 * types are dropped rather than copied.
 */
package net.lorvifen.gameeditor.currency;

import java.util.HashSet;

import net.lorvifen.gameeditor.LorvifenPersistentData;
import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/** Replaces the target's prefixed persistent string keys with the source's. */
final class PlayerCurrencyDataCopy {
    private PlayerCurrencyDataCopy() {
    }

    static void copyStringKeys(ServerPlayer sourcePlayer, ServerPlayer targetPlayer, String keyPrefix) {
        // A blank prefix is refused, since an empty one would match every key and wipe the
        // target's data.
        if (sourcePlayer == null || targetPlayer == null || keyPrefix == null || keyPrefix.isBlank()) {
            return;
        }
        CompoundTag sourceData = LorvifenPersistentData.get(sourcePlayer);
        CompoundTag targetData = LorvifenPersistentData.get(targetPlayer);
        // Iterates over a copy of the key set because entries are removed inside the loop.
        for (String key : new HashSet<>(targetData.keySet())) {
            if (key.startsWith(keyPrefix)) {
                targetData.remove(key);
            }
        }
        for (String key : new HashSet<>(sourceData.keySet())) {
            if (key.startsWith(keyPrefix) && DrmNbt.contains(sourceData, key, Tag.TAG_STRING)) {
                targetData.putString(key, sourceData.getStringOr(key, ""));
            }
        }
    }
}
