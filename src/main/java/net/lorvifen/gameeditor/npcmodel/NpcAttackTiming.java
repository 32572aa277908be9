/*
 * Holds whether an attack animation uses its own timing, how many ticks it lasts and the tick on
 * which the hit lands. fromJson on an object, toJson and copy all pass through clamp, which keeps
 * durationTicks in 1–600 and hitTick inside the duration, so a valid timing always has at least
 * one tick and a hit before its end.
 */
package net.lorvifen.gameeditor.npcmodel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class NpcAttackTiming {
   public static final int MIN_DURATION_TICKS = 1;
   public static final int MAX_DURATION_TICKS = 600;
   public boolean enabled;
   public int durationTicks = 20;
   public int hitTick = 6;

   /**
    * Anything but a JSON object yields the defaults; inside an object, missing or unreadable keys
    * fall back one by one.
    */
   public static NpcAttackTiming fromJson(JsonElement element) {
      NpcAttackTiming timing = new NpcAttackTiming();
      if (element != null && element.isJsonObject()) {
         JsonObject object = element.getAsJsonObject();
         timing.enabled = bool(object, "enabled", false);
         timing.durationTicks = integer(object, "durationTicks", 20);
         timing.hitTick = integer(object, "hitTick", 6);
         timing.clamp();
         return timing;
      } else {
         return timing;
      }
   }

   public JsonObject toJson() {
      this.clamp();
      JsonObject object = new JsonObject();
      object.addProperty("enabled", this.enabled);
      object.addProperty("durationTicks", this.durationTicks);
      object.addProperty("hitTick", this.hitTick);
      return object;
   }

   public NpcAttackTiming copy() {
      return fromJson(this.toJson());
   }

   public void clamp() {
      // Duration is clamped first because hitTick's upper bound depends on it: duration 10 with
      // hitTick 15 gives hitTick 9, and duration 0 becomes 1, forcing hitTick to 0.
      this.durationTicks = Math.max(1, Math.min(MAX_DURATION_TICKS, this.durationTicks));
      this.hitTick = Math.max(0, Math.min(this.durationTicks - 1, this.hitTick));
   }

   private static boolean bool(JsonObject object, String key, boolean fallback) {
      try {
         return object != null && object.has(key) ? object.get(key).getAsBoolean() : fallback;
      } catch (RuntimeException ignored) {
         return fallback;
      }
   }

   /**
    * Type mismatches, such as a non-numeric string or an object value, throw inside the try and
    * yield the fallback; unlike the binding's helpers, a present JSON null also takes this path.
    */
   private static int integer(JsonObject object, String key, int fallback) {
      try {
         return object != null && object.has(key) ? object.get(key).getAsInt() : fallback;
      } catch (RuntimeException ignored) {
         return fallback;
      }
   }
}
