/*
 * Keeps one render actor per living entity in a weak map, so animation progress survives between
 * frames and the actor disappears along with its entity. extract decides whether an entity is
 * drawn, keeps showing the last ready settings while assets load, resolves the behavior decision,
 * and returns a deferred callback that rotates the pose and runs the shared renderer. render is
 * the one-call path without equipment. The remaining static methods reset, invalidate or prune the
 * map.
 */
package net.lorvifen.gameeditor.client.npcmodel;

import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.gameeditor.npcmodel.NpcModelRenderReadiness;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;

public final class NpcGeckoRenderer {
  /**
   * Keys are held weakly, so an entity that is otherwise unreachable does not keep its actor
   * alive.
   */
  private static final Map<LivingEntity, WorldActor> ACTORS = new WeakHashMap<>();

  /**
   * Pairs the animatable with the settings it last displayed, which are used as a fallback and for
   * asset invalidation.
   */
  private static final class WorldActor {
    private NpcGeckoRenderEngine.Actor animatable = new NpcGeckoRenderEngine.Actor();
    private NpcModelSettings displayed;
  }

  private NpcGeckoRenderer() {}

  public static boolean isActive(LivingEntity entity) {
    NpcModelSettings settings =
        entity == null ? null : NpcModelClientState.settings(entity);
    return settings != null && settings.usesGeckoLib();
  }

  public static GeckoLibCompat.WorldRenderState extract(
      LivingEntity entity, NpcModelSettings configured, Identifier texture,
      float yaw, float partial, int light, GeckoLibCompat.BoneRenderer equipment) {
    if (entity == null) return null;
    if (configured == null || !configured.usesGeckoLib()) {
      // Dropping the actor here means that re-enabling GeckoLib later starts with fresh controller
      // state.
      ACTORS.remove(entity);
      return null;
    }
    NpcModelSettings settings = configured;
    WorldActor actor = ACTORS.get(entity);
    // Keep showing the last ready settings while new assets are still loading
    if (!ready(settings)) {
      // Nothing is drawn until at least one set of ready settings has been displayed for this
      // entity.
      if (actor == null || actor.displayed == null || !ready(actor.displayed)) return null;
      settings = actor.displayed;
    }
    if (actor == null) actor = new WorldActor();
    NpcModelClientState.AnimationSignal signal =
        NpcModelClientState.animation(entity.getId(), entity.tickCount);
    NpcBehaviorResolver.Decision choice =
        NpcBehaviorResolver.resolve(entity, settings, signal);
    // Time is the tick count plus the partial tick, so tick 40 with partial 0.25 gives 40.25.
    GeoRenderState state = NpcGeckoRenderEngine.extract(
        actor.animatable, settings, texture, choice,
        entity.tickCount + partial, partial, light);
    actor.displayed = settings;
    // The actor is stored only after a successful extract, so a fresh actor is kept only once it
    // has rendered.
    ACTORS.put(entity, actor);
    if (equipment != null) state.addGeckolibData(NpcGeckoRenderEngine.EQUIPMENT, equipment);
    // Reports which clip the controller was given, or "none" when there is no binding.
    if (signal != null) NpcModelClientState.markGeckoControllerObserved(entity.getId(), signal,
        choice == null || choice.binding() == null ? "none" : choice.binding().clip);
    return (pose, nodes, camera) -> {
      pose.pushPose();
      try {
        // A yaw of 90 degrees becomes a 90-degree rotation around Y, and a yaw of 0 gives 180
        // degrees.
        pose.rotate(new Quaternionf().rotationY((float) Math.toRadians(180.0F - yaw)));
        NpcGeckoRenderEngine.RENDERER.performRenderPass(state, pose, nodes, camera);
      } finally {
        pose.popPose();
      }
    };
  }

  public static boolean render(
      LivingEntity entity, Identifier texture, float yaw, float partial,
      PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera,
      int light) {
    // Returns false whenever nothing was submitted, so the caller can fall back to another render
    // path.
    if (entity == null || pose == null || collector == null) return false;
    NpcModelSettings settings = NpcModelClientState.settings(entity);
    GeckoLibCompat.WorldRenderState state =
        extract(entity, settings, texture, yaw, partial, light, null);
    if (state == null) return false;
    state.submit(pose, collector, camera);
    return true;
  }

  private static boolean ready(NpcModelSettings settings) {
    return NpcModelClientCache.renderReadiness(settings)
        == NpcModelRenderReadiness.READY;
  }

  public static void clearRuntimeEntities() { ACTORS.clear(); }

  public static void invalidateAsset(String assetPath) {
    for (WorldActor actor : ACTORS.values()) {
      NpcModelSettings displayed = actor.displayed;
      if (displayed != null && (displayed.model.equals(assetPath)
          || displayed.animation.equals(assetPath))) {
        // A new Actor carries a new instance cache and an empty signature, so the next frame
        // restarts animation for any model or animation path that matches exactly.
        actor.animatable = new NpcGeckoRenderEngine.Actor();
      }
    }
  }

  static void pruneRuntimeEntities(Level level) {
    // Removes entities that belong to another level or have been removed.
    ACTORS.keySet().removeIf(entity -> entity.level() != level || entity.isRemoved());
  }
}
