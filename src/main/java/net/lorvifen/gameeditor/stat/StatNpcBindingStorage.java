/*
 * Keeps the StatBuilder set path bound to an entity in that entity's Lorvifen persistent tag,
 * under one fixed key. Both bind and path pass the value through normalize. A stored or returned
 * path is therefore trimmed, uses forward slashes, has no leading slash and ends in .json, and a
 * path that normalizes to blank means "no binding".
 */
package net.lorvifen.gameeditor.stat;

import java.util.Locale;

import net.lorvifen.gameeditor.LorvifenPersistentData;
import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/** Stores which StatBuilder set file an NPC uses. */
public final class StatNpcBindingStorage {
    public static final String KEY_SET_PATH = "lorvifen_rpg_maker.stat_builder.set_path";

    private StatNpcBindingStorage() {}

    public static boolean hasBinding(LivingEntity entity) {
        return !path(entity).isBlank();
    }

    public static String path(LivingEntity entity) {
        if (entity == null) return "";
        CompoundTag tag = LorvifenPersistentData.get(entity);
        // The 8 is the NBT string tag type, so a value stored under this key with another type
        // reads as unbound.
        return DrmNbt.contains(tag, KEY_SET_PATH, 8)
                ? normalize(tag.getStringOr(KEY_SET_PATH, "")) : "";
    }

    public static void bind(LivingEntity entity, String setPath) {
        if (entity == null) return;
        String normalized = normalize(setPath);
        if (normalized.isBlank()) {
            clear(entity);
            return;
        }
        LorvifenPersistentData.get(entity).putString(KEY_SET_PATH, normalized);
    }

    public static void clear(LivingEntity entity) {
        if (entity != null) LorvifenPersistentData.get(entity).remove(KEY_SET_PATH);
    }

    public static String normalize(String raw) {
        String path = raw == null ? "" : raw.trim().replace('\\', '/');
        while (path.startsWith("/")) path = path.substring(1);
        // Any "..", colon, or length over 256 after trimming rejects the whole path rather than
        // repairing it.
        if (path.isBlank() || path.contains("..") || path.contains(":") || path.length() > 256) {
            return "";
        }
        // "\Sets\Warrior" becomes "Sets/Warrior.json"; the suffix check ignores case, so "a.JSON"
        // is kept unchanged.
        return path.toLowerCase(Locale.ROOT).endsWith(".json") ? path : path + ".json";
    }
}
