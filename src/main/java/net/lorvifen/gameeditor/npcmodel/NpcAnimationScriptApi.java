/*
 * Object that NPC scripts call, forwarding each call unchanged to the static NpcModelApi methods
 * and returning their boolean result. The entity and geckolib helpers only fix the provider
 * argument of play before delegating. It holds no state of its own, so one shared instance, as
 * NpcAnimationScriptBridge registers, serves every caller. Durations are given in ticks.
 */
package net.lorvifen.gameeditor.npcmodel;

public final class NpcAnimationScriptApi {
   public boolean play(Object entity, String provider, String animation, double speed, int durationTicks) {
      return NpcModelApi.playAnimation(entity, provider, animation, speed, durationTicks);
   }

   public boolean playEntityAnimation(Object entity, String animation, double speed, int durationTicks) {
      return this.play(entity, "entity", animation, speed, durationTicks);
   }

   public boolean playGeckoLib(Object entity, String animation, double speed, int durationTicks) {
      return this.play(entity, "geckolib", animation, speed, durationTicks);
   }

   public boolean playBehavior(Object entity, String behavior, int durationTicks) {
      return NpcModelApi.playBehavior(entity, behavior, durationTicks);
   }

   public boolean setBehavior(Object entity, String behavior, String provider, String animation, double speed, int playbackMode) {
      return NpcModelApi.setBehavior(entity, behavior, provider, animation, speed, playbackMode);
   }

   public boolean clearBehavior(Object entity, String behavior) {
      return NpcModelApi.clearBehavior(entity, behavior);
   }

   public boolean useModdedEntityModel(Object entity, String entityTypeId) {
      return NpcModelApi.useModdedEntityModel(entity, entityTypeId);
   }

   public boolean useGeckoLibModel(Object entity, String modelPath, String animationPath) {
      return NpcModelApi.useGeckoLibModel(entity, modelPath, animationPath);
   }

   public boolean useCustomNpcModel(Object entity) {
      return NpcModelApi.useCustomNpcModel(entity);
   }
}
