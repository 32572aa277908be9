/*
 * Marks a living entity as a banker and records its mode as strings in the entity's persistent
 * NBT. A missing or non-string entry reads as "", so an entity that was never set up is not a
 * banker and has mode GLOBAL. clear writes empty strings instead of removing keys, which reads the
 * same as never set.
 */
package net.lorvifen.gameeditor.currency;

import java.util.Locale;

import net.lorvifen.gameeditor.LorvifenPersistentData;
import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;

public final class BankerStorage {
  private static final String KEY_PREFIX = "lorvifen_rpg_maker.bank.";
  private static final String KEY_ENABLED = KEY_PREFIX + "enabled";
  private static final String KEY_MODE = KEY_PREFIX + "mode";

  private BankerStorage() {
  }

  public static boolean isBanker(LivingEntity entity) {
    // "true" is matched case-insensitively; an empty value after clear is not a banker.
    return entity != null && "true".equalsIgnoreCase(read(entity, KEY_ENABLED));
  }

  public static String mode(LivingEntity entity) {
    String mode = read(entity, KEY_MODE);
    return normalizeMode(mode);
  }

  public static void setBanker(LivingEntity entity, String mode) {
    // A null entity is ignored instead of throwing.
    if (entity == null) return;
    write(entity, KEY_ENABLED, "true");
    write(entity, KEY_MODE, normalizeMode(mode));
  }

  public static void clear(LivingEntity entity) {
    if (entity == null) return;
    write(entity, KEY_ENABLED, "");
    write(entity, KEY_MODE, "");
  }

  public static String normalizeMode(String mode) {
    String clean = mode == null ? "" : mode.trim().toUpperCase(Locale.ROOT);
    // For example " per_banker " becomes "PER_BANKER", while null, "" or "x" become "GLOBAL".
    return "PER_BANKER".equals(clean) ? "PER_BANKER" : "GLOBAL";
  }

  private static String read(LivingEntity entity, String key) {
    if (entity == null) return "";
    CompoundTag tag = LorvifenPersistentData.get(entity);
    return DrmNbt.contains(tag, key, Tag.TAG_STRING) ? tag.getStringOr(key, "") : "";
  }

  private static void write(LivingEntity entity, String key, String value) {
    // A null value is stored as "".
    LorvifenPersistentData.get(entity).putString(key, value == null ? "" : value);
  }
}
