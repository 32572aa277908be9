/*
 * Stores a custom box-shaped hitbox for CustomNPC entities as normalized JSON and turns it into
 * collision bounds and eye height. Writers normalize the input and save it in the entity's
 * persistent data under STORAGE_TAG. They then drop the cached parse, publish the string through
 * NpcDisplayHitboxSyncedData and call refreshDimensions so the entity picks up the new size.
 * Readers take the synced string first and fall back to persistent data, parsing it through a
 * per-entity weak cache. Clone-safe NBT helpers copy the same string into and out of a separate
 * tag.
 */
package net.lorvifen.gameeditor.hitbox;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.gameeditor.LorvifenGameEditorUtil;
import net.lorvifen.gameeditor.LorvifenPersistentData;
import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

public final class NpcDisplayHitbox {
   public static final String STORAGE_TAG = "lorvifen_rpg_maker_custom_hitbox";

   private static final float MIN_SIZE = 0.05F;
   private static final float MAX_WIDTH = 6.0F;
   private static final float MAX_HEIGHT = 8.0F;
   /**
    * Parse cache keyed weakly by entity so unloaded entities can be collected; WeakHashMap is not
    * thread-safe, so every access happens inside synchronized (PARSED).
    */
   private static final Map<LivingEntity, ParsedHitbox> PARSED = new WeakHashMap<>();

   private NpcDisplayHitbox() {
   }

   /**
    * Re-normalizes the stored object against the entity's current native size and copies each key
    * present into target; deep copies keep target from sharing elements. Nothing is written when
    * there is no stored hitbox.
    */
   public static void readInto(final LivingEntity npc, final JsonObject target) {
      final JsonObject stored = stored(npc);
      if (target == null || stored == null) {
         return;
      }
      final JsonObject normalized = normalize(npc, stored);
      for (final String key : keys()) {
         final JsonElement value = normalized.get(key);
         if (value != null) {
            target.add(key, value.deepCopy());
         }
      }
   }

   public static void writeFrom(final LivingEntity npc, final JsonObject source) {
      if (npc == null || source == null || !LorvifenGameEditorUtil.isCustomNpc(npc)) {
         return;
      }
      // Missing fields get defaults, e.g. width 1.4 with no depth gives depth 1.4; out-of-range
      // values are clamped.
      final JsonObject normalized = normalize(npc, source);
      final String json = normalized.toString();
      LorvifenPersistentData.get(npc).putString(STORAGE_TAG, json);
      // Dropping the cache and publishing before refreshDimensions means the resize sees the new
      // JSON through storedJson.
      invalidate(npc);
      setSynced(npc, json);
      npc.refreshDimensions();
   }

   public static void restoreFromPersistent(final LivingEntity npc) {
      if (npc == null || !LorvifenGameEditorUtil.isCustomNpc(npc)) {
         return;
      }
      final CompoundTag persistent = LorvifenPersistentData.get(npc);
      // An unparsable or non-object stored string normalizes to blank, which removes the tag and
      // publishes an empty string, clearing the custom hitbox.
      final String normalizedJson = persistent.contains(STORAGE_TAG)
         ? normalizeJson(npc, persistent.getStringOr(STORAGE_TAG, ""))
         : "";
      if (normalizedJson.isBlank()) {
         persistent.remove(STORAGE_TAG);
      } else {
         persistent.putString(STORAGE_TAG, normalizedJson);
      }
      invalidate(npc);
      setSynced(npc, normalizedJson);
      npc.refreshDimensions();
   }

   /**
    * Centers the box on the entity's x and z with its bottom at the entity's y. Example: at (10,
    * 64, 10) with width 1.4, height 2.6 and depth 1.2, the box spans x 9.3 to 10.7, y 64 to 66.6
    * and z 9.4 to 10.6. Null means no custom hitbox applies.
    */
   public static AABB bounds(final LivingEntity npc) {
      if (npc == null || !LorvifenGameEditorUtil.isCustomNpc(npc)) {
         return null;
      }
      final ParsedHitbox parsed = parsedHitbox(npc);
      if (parsed == null) {
         return null;
      }
      final double width = parsed.width();
      final double height = parsed.height();
      final double depth = parsed.depth();
      final double centerX = npc.getX();
      final double centerY = npc.getY() + height * 0.5D;
      final double centerZ = npc.getZ();
      return new AABB(
         centerX - width * 0.5D,
         centerY - height * 0.5D,
         centerZ - depth * 0.5D,
         centerX + width * 0.5D,
         centerY + height * 0.5D,
         centerZ + depth * 0.5D
      );
   }

   /**
    * Boxed so that null can mean no custom eye height applies.
    */
   public static Float eyeHeight(final LivingEntity npc) {
      if (npc == null || !LorvifenGameEditorUtil.isCustomNpc(npc)) {
         return null;
      }
      final ParsedHitbox parsed = parsedHitbox(npc);
      return parsed == null ? null : parsed.eyeHeight();
   }

   /**
    * Removing the key when nothing is stored keeps an earlier value in a reused tag from carrying
    * over.
    */
   public static void writeCloneSafeNbt(final LivingEntity npc, final CompoundTag tag) {
      if (npc == null || tag == null) {
         return;
      }
      final String stored = storedJson(npc);
      if (!stored.isBlank()) {
         tag.putString(STORAGE_TAG, stored);
      } else {
         tag.remove(STORAGE_TAG);
      }
   }

   /**
    * A string in tag takes priority over the entity's persistent copy; with neither, or with an
    * invalid string, the hitbox is cleared.
    */
   public static void restoreCloneSafeNbt(final LivingEntity npc, final CompoundTag tag) {
      if (npc == null) {
         return;
      }
      final CompoundTag persistent = LorvifenPersistentData.get(npc);
      String normalizedJson = "";
      if (tag != null && DrmNbt.contains(tag, STORAGE_TAG, Tag.TAG_STRING)) {
         normalizedJson = normalizeJson(npc, tag.getStringOr(STORAGE_TAG, ""));
      } else if (DrmNbt.contains(persistent, STORAGE_TAG, Tag.TAG_STRING)) {
         normalizedJson = normalizeJson(npc, persistent.getStringOr(STORAGE_TAG, ""));
      }
      if (normalizedJson.isBlank()) {
         persistent.remove(STORAGE_TAG);
      } else {
         persistent.putString(STORAGE_TAG, normalizedJson);
      }
      invalidate(npc);
      setSynced(npc, normalizedJson);
      npc.refreshDimensions();
   }

   private static JsonObject stored(final LivingEntity npc) {
      if (npc == null) {
         return null;
      }
      final String json = storedJson(npc);
      if (json.isBlank()) {
         return null;
      }
      try {
         final JsonElement parsed = JsonParser.parseString(json);
         return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
      } catch (final RuntimeException ignored) {
         return null;
      }
   }

   /**
    * Synced value first, then persistent data; never returns null.
    */
   private static String storedJson(final LivingEntity npc) {
      if (npc == null) {
         return "";
      }
      String json = "";
      if (npc instanceof final NpcDisplayHitboxSyncedData synced) {
         json = synced.lorvifenRpgMaker$getDisplayHitboxJson();
      }
      if (json == null || json.isBlank()) {
         final CompoundTag persistent = LorvifenPersistentData.get(npc);
         json = persistent.contains(STORAGE_TAG) ? persistent.getStringOr(STORAGE_TAG, "") : "";
      }
      return json == null ? "" : json;
   }

   /**
    * Native size is read before taking the lock. A cached entry is reused only if both the JSON
    * and those native values are unchanged, since missing fields default to them. Example: JSON
    * without hitboxHeight, cached at native height 1.8, is re-parsed once the native height
    * becomes 0.9.
    */
   private static ParsedHitbox parsedHitbox(final LivingEntity npc) {
      if (npc == null) {
         return null;
      }
      final String json = storedJson(npc);
      if (json.isBlank()) {
         invalidate(npc);
         return null;
      }
      final float nativeWidth = nativeWidth(npc);
      final float nativeHeight = nativeHeight(npc);
      final float nativeEyeHeight = nativeEyeHeight(npc);
      synchronized (PARSED) {
         final ParsedHitbox cached = PARSED.get(npc);
         if (cached != null && cached.matches(json, nativeWidth, nativeHeight, nativeEyeHeight)) {
            return cached;
         }
         try {
         final JsonElement parsedJson = JsonParser.parseString(json);
         if (!parsedJson.isJsonObject()) {
            PARSED.remove(npc);
            return null;
         }
         final JsonObject object = parsedJson.getAsJsonObject();
         final float width = number(object, "hitboxWidth", nativeWidth, MIN_SIZE, MAX_WIDTH);
         final float height = number(object, "hitboxHeight", nativeHeight, MIN_SIZE, MAX_HEIGHT);
         // Depth defaults to the already clamped width, not to the native size.
         final float depth = number(object, "hitboxDepth", width, MIN_SIZE, MAX_WIDTH);
         final float eyeHeight = number(object, "hitboxEyeHeight", nativeEyeHeight, 0.0F, MAX_HEIGHT);
            final ParsedHitbox parsed = new ParsedHitbox(
               json, nativeWidth, nativeHeight, nativeEyeHeight, width, height, depth, eyeHeight
            );
            PARSED.put(npc, parsed);
            return parsed;
         } catch (final RuntimeException ignored) {
            PARSED.remove(npc);
            return null;
         }
      }
   }

   private static void invalidate(final LivingEntity npc) {
      if (npc != null) {
         synchronized (PARSED) {
            PARSED.remove(npc);
         }
      }
   }

   /**
    * Always emits the same eight keys: shape box, the clamped sizes, and offsets 0, half the
    * height, 0. Example: width 10 clamps to 6.0, and with no depth given, depth also becomes 6.0.
    */
   private static JsonObject normalize(final LivingEntity npc, final JsonObject source) {
      final float width = number(source, "hitboxWidth", nativeWidth(npc), MIN_SIZE, MAX_WIDTH);
      final float height = number(source, "hitboxHeight", nativeHeight(npc), MIN_SIZE, MAX_HEIGHT);
      final float depth = number(source, "hitboxDepth", width, MIN_SIZE, MAX_WIDTH);
      final float eyeHeight = number(source, "hitboxEyeHeight", nativeEyeHeight(npc), 0.0F, MAX_HEIGHT);
      final JsonObject output = new JsonObject();
      output.addProperty("hitboxShape", "box");
      output.addProperty("hitboxWidth", width);
      output.addProperty("hitboxHeight", height);
      output.addProperty("hitboxDepth", depth);
      output.addProperty("hitboxEyeHeight", eyeHeight);
      output.addProperty("hitboxOffsetX", 0.0F);
      output.addProperty("hitboxOffsetY", height * 0.5F);
      output.addProperty("hitboxOffsetZ", 0.0F);
      return output;
   }

   /**
    * Blank for null, blank, non-object or unparsable input, which the callers treat as no hitbox.
    */
   private static String normalizeJson(final LivingEntity npc, final String json) {
      if (json == null || json.isBlank()) {
         return "";
      }
      try {
         final JsonElement parsed = JsonParser.parseString(json);
         return parsed.isJsonObject() ? normalize(npc, parsed.getAsJsonObject()).toString() : "";
      } catch (final RuntimeException ignored) {
         return "";
      }
   }

   private static void setSynced(final LivingEntity npc, final String json) {
      if (npc instanceof final NpcDisplayHitboxSyncedData synced) {
         synced.lorvifenRpgMaker$setDisplayHitboxJson(json == null ? "" : json);
      }
   }

   private static float nativeWidth(final LivingEntity npc) {
      return npc == null ? 0.6F : clamp(npc.getBbWidth(), MIN_SIZE, MAX_WIDTH);
   }

   private static float nativeHeight(final LivingEntity npc) {
      return npc == null ? 1.8F : clamp(npc.getBbHeight(), MIN_SIZE, MAX_HEIGHT);
   }

   /**
    * A non-finite or non-positive eye height falls back to 85% of the height, e.g. 1.8 gives 1.53,
    * the same value used when npc is null.
    */
   private static float nativeEyeHeight(final LivingEntity npc) {
      if (npc == null) {
         return 1.53F;
      }
      float eyeHeight = npc.getEyeHeight();
      if (!Float.isFinite(eyeHeight) || eyeHeight <= 0.0F) {
         eyeHeight = nativeHeight(npc) * 0.85F;
      }
      return clamp(eyeHeight, 0.0F, MAX_HEIGHT);
   }

   /**
    * Missing keys, values getAsFloat cannot read (such as non-numeric text) and NaN or infinite
    * numbers all yield the clamped fallback.
    */
   private static float number(
      final JsonObject object,
      final String key,
      final float fallback,
      final float min,
      final float max
   ) {
      if (object == null || !object.has(key)) {
         return clamp(fallback, min, max);
      }
      try {
         final float value = object.get(key).getAsFloat();
         return Float.isFinite(value) ? clamp(value, min, max) : clamp(fallback, min, max);
      } catch (final RuntimeException ignored) {
         return clamp(fallback, min, max);
      }
   }

   private static float clamp(final float value, final float min, final float max) {
      return Math.max(min, Math.min(max, value));
   }

   /**
    * Fresh array on each call, listing the keys that normalize writes.
    */
   private static String[] keys() {
      return new String[] {
         "hitboxShape",
         "hitboxWidth",
         "hitboxHeight",
         "hitboxDepth",
         "hitboxEyeHeight",
         "hitboxOffsetX",
         "hitboxOffsetY",
         "hitboxOffsetZ"
      };
   }

   /**
    * Pairs the computed sizes with the JSON and native sizes they were derived from, which matches
    * compares.
    */
   private record ParsedHitbox(
      String json,
      float nativeWidth,
      float nativeHeight,
      float nativeEyeHeight,
      float width,
      float height,
      float depth,
      float eyeHeight
   ) {
      private boolean matches(
         final String expectedJson,
         final float expectedWidth,
         final float expectedHeight,
         final float expectedEyeHeight
      ) {
         // Float.compare makes the check exact, treating NaN as equal to NaN and 0.0 as different
         // from -0.0.
         return json.equals(expectedJson)
            && Float.compare(nativeWidth, expectedWidth) == 0
            && Float.compare(nativeHeight, expectedHeight) == 0
            && Float.compare(nativeEyeHeight, expectedEyeHeight) == 0;
      }
   }
}
