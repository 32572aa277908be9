/*
 * Describes how one NPC animation is chosen and played: which provider supplies it, which clip,
 * how playback ends and how its speed is scaled, plus its attack timing. Instances come from the
 * of factories or fromJson. Those paths that set fields end in clamp, which trims strings,
 * lowercases and whitelists provider, playback and speed policy, and bounds the numbers, so
 * readers see normalized values. toJson also clamps before writing, and copy round-trips through
 * JSON, so a copy is a normalized object with its own attackTiming.
 */
package net.lorvifen.gameeditor.npcmodel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

public final class NpcAnimationBinding {
   public static final String PROVIDER_MODEL = "model";
   public static final String PROVIDER_GECKOLIB = "geckolib";
   public static final String PROVIDER_PLAYER_ANIMATOR = "player_animator";
   public static final String PROVIDER_BETTER_COMBAT = "better_combat";
   public static final String PROVIDER_ENTITY = "entity";
   public static final String EQUIPPED_WEAPON_ANIMATION = "equipped_weapon";
   public static final String PLAYBACK_LOOP = "loop";
   public static final String PLAYBACK_ONCE = "once";
   public static final String PLAYBACK_HOLD_LAST = "hold_last";
   /**
    * Integer playback codes for scripts; playbackFromScriptMode maps the same numbers, written
    * there as literals, to the string modes.
    */
   public static final int SCRIPT_PLAYBACK_LOOP = 0;
   public static final int SCRIPT_PLAYBACK_ONCE = 1;
   public static final int SCRIPT_PLAYBACK_HOLD_LAST = 2;
   public static final String SPEED_FIXED = "fixed";
   public static final String SPEED_CUSTOM_NPCS_MOVEMENT = "customnpcs_movement";
   /**
    * These defaults match the fallbacks fromJson and clamp use, so a binding read from an empty
    * JSON object equals a freshly constructed one.
    */
   public String provider = "model";
   public String clip = "";
   public String playback = "loop";
   public String speedPolicy = "fixed";
   /**
    * Read only under the customnpcs_movement policy, where NpcAnimationSpeed divides the NPC's
    * walking speed by it: at walking speed 5 the clip plays at exactly speedMultiplier.
    */
   public double referenceWalkingSpeed = 5.0;
   public double speedMultiplier = 1.0;
   public NpcAttackTiming attackTiming = new NpcAttackTiming();

   public static NpcAnimationBinding of(String clip, String playback, String speedPolicy) {
      return of("model", clip, playback, speedPolicy);
   }

   /**
    * Assigns the raw arguments and lets clamp normalize them, so an unknown provider such as "Foo"
    * becomes model and a null clip becomes empty.
    */
   public static NpcAnimationBinding of(String provider, String clip, String playback, String speedPolicy) {
      NpcAnimationBinding binding = new NpcAnimationBinding();
      binding.provider = provider;
      binding.clip = clip;
      binding.playback = playback;
      binding.speedPolicy = speedPolicy;
      binding.clamp();
      return binding;
   }

   /**
    * Always uses the fixed policy; clamp runs again after the multiplier is set, so 50 is cut to
    * 32 and NaN resets to 1.
    */
   public static NpcAnimationBinding of(String provider, String clip, String playback, double speedMultiplier) {
      NpcAnimationBinding binding = of(provider, clip, playback, "fixed");
      binding.speedMultiplier = speedMultiplier;
      binding.clamp();
      return binding;
   }

   /**
    * Accepts three shapes: null or JSON null gives the defaults, a bare primitive is taken as the
    * clip name alone, and an object supplies each field with its own fallback. An array also
    * returns the defaults, which are already valid without clamping.
    */
   public static NpcAnimationBinding fromJson(JsonElement element) {
      NpcAnimationBinding binding = new NpcAnimationBinding();
      if (element != null && !element.isJsonNull()) {
         if (element.isJsonPrimitive()) {
            // A failing conversion leaves the clip empty instead of aborting the load.
            try {
               binding.clip = element.getAsString();
            } catch (RuntimeException ignored) {
            }

            binding.clamp();
            return binding;
         } else if (!element.isJsonObject()) {
            return binding;
         } else {
            JsonObject object = element.getAsJsonObject();
            binding.provider = text(object, "provider", "model");
            binding.clip = text(object, "clip", "");
            binding.playback = text(object, "playback", "loop");
            binding.speedPolicy = text(object, "speedPolicy", "fixed");
            binding.referenceWalkingSpeed = number(object, "referenceWalkingSpeed", 5.0);
            binding.speedMultiplier = number(object, "speedMultiplier", 1.0);
            // Falls back to default timing when the key is missing or not an object.
            binding.attackTiming = NpcAttackTiming.fromJson(object.get("attackTiming"));
            binding.clamp();
            return binding;
         }
      } else {
         return binding;
      }
   }

   public JsonObject toJson() {
      this.clamp();
      JsonObject object = new JsonObject();
      object.addProperty("provider", this.provider);
      object.addProperty("clip", this.clip);
      object.addProperty("playback", this.playback);
      object.addProperty("speedPolicy", this.speedPolicy);
      // Written only for the movement-following policy, since only that policy reads it; on reload
      // a missing key gives 5.0.
      if ("customnpcs_movement".equals(this.speedPolicy)) {
         object.addProperty("referenceWalkingSpeed", this.referenceWalkingSpeed);
      }

      object.addProperty("speedMultiplier", this.speedMultiplier);
      object.add("attackTiming", this.attackTiming.toJson());
      return object;
   }

   public NpcAnimationBinding copy() {
      return fromJson(this.toJson());
   }

   public boolean isLoop() {
      return "loop".equals(this.playback);
   }

   public boolean holdsLastFrame() {
      return "hold_last".equals(this.playback);
   }

   public boolean followsCustomNpcMovement() {
      return "customnpcs_movement".equals(this.speedPolicy);
   }

   /**
    * Any mode other than 0, 1 or 2 returns null, leaving the caller to choose a fallback.
    */
   public static String playbackFromScriptMode(int mode) {
      return switch (mode) {
         case 0 -> "loop";
         case 1 -> "once";
         case 2 -> "hold_last";
         default -> null;
      };
   }

   /**
    * Trims, cuts to 24 characters and lowercases before matching, so " ONCE " gives once; null or
    * unknown names give null.
    */
   public static String playbackFromName(String value) {
      String normalized = safe(value, 24).toLowerCase(Locale.ROOT);
      return switch (normalized) {
         case "loop", "once", "hold_last" -> normalized;
         default -> null;
      };
   }

   /**
    * An explicit provider wins; only the generic model provider is resolved from the settings.
    * GeckoLib is checked first, so settings reporting both GeckoLib and a modded entity give
    * geckolib, and null settings keep model.
    */
   public String resolvedProvider(NpcModelSettings settings) {
      if (!"model".equals(this.provider)) {
         return this.provider;
      } else if (settings != null && settings.usesGeckoLib()) {
         return "geckolib";
      } else {
         return settings != null && settings.usesModdedEntity() ? "entity" : "model";
      }
   }

   /**
    * Mutates this object in place and is idempotent, so it is safe to repeat from toJson and from
    * NpcAnimationSpeed.resolve.
    */
   public void clamp() {
      // Provider is limited to 32 characters and lowercased; anything other than the four named
      // alternatives becomes model.
      this.provider = safe(this.provider, 32).toLowerCase(Locale.ROOT);
      if (!"geckolib".equals(this.provider)
         && !"player_animator".equals(this.provider)
         && !"better_combat".equals(this.provider)
         && !"entity".equals(this.provider)) {
         this.provider = "model";
      }

      // The clip keeps its case but is trimmed and cut to 96 characters.
      this.clip = safe(this.clip, 96);
      String normalizedPlayback = playbackFromName(this.playback);
      this.playback = normalizedPlayback == null ? "loop" : normalizedPlayback;
      this.speedPolicy = safe(this.speedPolicy, 32).toLowerCase(Locale.ROOT);
      if (!"customnpcs_movement".equals(this.speedPolicy)) {
         this.speedPolicy = "fixed";
      }

      // Non-finite values are reset before the range clamp, because Math.max and Math.min would
      // pass NaN through unchanged.
      if (!Double.isFinite(this.referenceWalkingSpeed)) {
         this.referenceWalkingSpeed = 5.0;
      }

      // For example 0 becomes 0.1, keeping the division in NpcAnimationSpeed away from zero, and
      // 250 becomes 100.
      this.referenceWalkingSpeed = Math.max(0.1, Math.min(100.0, this.referenceWalkingSpeed));
      if (!Double.isFinite(this.speedMultiplier)) {
         this.speedMultiplier = 1.0;
      }

      // Zero is allowed, so a binding can resolve to a runtime speed of 0.
      this.speedMultiplier = Math.max(0.0, Math.min(32.0, this.speedMultiplier));
      if (this.attackTiming == null) {
         this.attackTiming = new NpcAttackTiming();
      }

      this.attackTiming.clamp();
   }

   /**
    * Returns the fallback when the key is absent, JSON null, or not convertible, such as an object
    * or array; numbers come back as their string form.
    */
   private static String text(JsonObject object, String key, String fallback) {
      JsonElement element = object == null ? null : object.get(key);
      if (element != null && !element.isJsonNull()) {
         try {
            return element.getAsString();
         } catch (RuntimeException ignored) {
            return fallback;
         }
      } else {
         return fallback;
      }
   }

   /**
    * A numeric string such as "2.5" parses; anything else that fails conversion yields the
    * fallback.
    */
   private static double number(JsonObject object, String key, double fallback) {
      JsonElement element = object == null ? null : object.get(key);
      if (element != null && !element.isJsonNull()) {
         try {
            return element.getAsDouble();
         } catch (RuntimeException ignored) {
            return fallback;
         }
      } else {
         return fallback;
      }
   }

   /**
    * Null becomes empty; trimming happens before the length cut, so surrounding spaces don't use
    * up the limit.
    */
   private static String safe(String value, int maxChars) {
      String clean = value == null ? "" : value.trim();
      return clean.length() <= maxChars ? clean : clean.substring(0, maxChars);
   }
}
