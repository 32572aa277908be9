/*
 * Builds GeckoLib render states for NPC models by loading one behavior decision, texture, settings
 * and tick into a reusable Actor and then running the shared Renderer over it. While the state is
 * filled, Model copies the model, texture and scale onto it as data tickets and later reads them
 * back. Model prefers baked models and animations from NpcModelClientCache over GeckoLib's own
 * loaders. The Actor's single controller picks the clip for each frame. ActorController can
 * override playback time from a shared start tick. A render layer draws equipment per bone only
 * when the EQUIPMENT ticket is set.
 */
package net.lorvifen.gameeditor.client.npcmodel;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoObjectRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.geckolib.util.GeckoLibUtil;

import java.util.function.BiConsumer;

import net.lorvifen.gameeditor.npcmodel.NpcAnimationBinding;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.resources.Identifier;

final class NpcGeckoRenderEngine {
  /**
   * Used by extract whenever the caller passes a null texture.
   */
  static final Identifier DEFAULT_TEXTURE = id("textures/entity/default_zombie.png");
  /**
   * MODEL, TEXTURE and SCALE are written in Model.addAdditionalStateData and read from the state,
   * not the actor, by the resource getters and scaleModelForRender.
   */
  private static final DataTicket<Identifier> MODEL =
      DataTickets.create("drm_model", Identifier.class);
  private static final DataTicket<Identifier> TEXTURE =
      DataTickets.create("drm_texture", Identifier.class);
  private static final DataTicket<Float> SCALE =
      DataTickets.create("drm_asset_scale", Float.class);
  /**
   * Set by NpcGeckoRenderer.extract after the state is built; when it is absent the equipment
   * layer registers nothing.
   */
  static final DataTicket<GeckoLibCompat.BoneRenderer> EQUIPMENT =
      DataTickets.create("drm_equipment", GeckoLibCompat.BoneRenderer.class);
  /**
   * One renderer serves every actor, so anything per actor must travel in the Actor or the render
   * state.
   */
  static final Renderer RENDERER = new Renderer();

  private NpcGeckoRenderEngine() {}

  private static Identifier id(String path) {
    return Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", path);
  }

  static GeoRenderState extract(
      Actor actor, NpcModelSettings settings, Identifier texture,
      NpcBehaviorResolver.Decision choice, double tick, float partial, int light) {
    // These fields must be set before fillRenderState, because the controller handler,
    // addRenderData and Model.addAdditionalStateData all read them during that call.
    actor.settings = settings.copy();
    actor.texture = texture == null ? DEFAULT_TEXTURE : texture;
    actor.choice = choice;
    actor.tick = tick;
    GeoRenderState result = RENDERER.fillRenderState(
        actor, actor, RENDERER.createRenderState(actor, actor), partial);
    // Packed light is added after filling, so the value passed here is the one the state carries.
    result.addGeckolibData(DataTickets.PACKED_LIGHT, light);
    return result;
  }

  /**
   * One instance is kept per world entity, and its instance cache holds controller progress
   * between frames, so reusing the same Actor keeps animations running smoothly.
   */
  static final class Actor implements GeoAnimatable {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private NpcModelSettings settings = NpcModelSettings.defaults();
    private Identifier texture = DEFAULT_TEXTURE;
    private NpcBehaviorResolver.Decision choice;
    private double tick;
    /**
     * The built signature always contains separators, so it never equals this empty start value
     * and the first playable decision resets the controller.
     */
    private String signature = "";

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
      // STOP is returned when there is no decision, no binding, a blank clip, or a binding whose
      // resolved provider is not "geckolib".
      controllers.add(new ActorController(test -> {
        NpcBehaviorResolver.Decision selected = choice;
        if (selected == null || selected.binding() == null || selected.binding().clip.isBlank()
            || !"geckolib".equals(selected.binding().resolvedProvider(settings))) {
          return PlayState.STOP;
        }
        NpcAnimationBinding binding = selected.binding();
        // Restart the controller whenever the model, clip or triggering event changes
        String next = settings.model + "|" + settings.animation + "|" + selected.behaviorId()
            + "|" + binding.clip + "|" + binding.playback + "|" + selected.eventToken();
        // A new event token with the same clip still changes the signature, so re-triggering one
        // clip replays it from the start.
        if (!next.equals(signature)) {
          signature = next;
          test.controller().reset();
        }
        // Speed is applied on every frame, so speed changes take effect without a reset.
        test.controller().setAnimationSpeed(selected.speed());
        RawAnimation animation = RawAnimation.begin();
        // Loop bindings repeat the clip, hold bindings stop on the final frame, and any other
        // binding plays it once.
        test.setAnimation(binding.isLoop() ? animation.thenLoop(binding.clip)
            : binding.holdsLastFrame() ? animation.thenPlayAndHold(binding.clip)
            : animation.thenPlay(binding.clip));
        return PlayState.CONTINUE;
      }));
    }
  }

  private static final class ActorController extends AnimationController<Actor> {
    ActorController(AnimationStateHandler<Actor> handler) {
      // Three ticks is the normal blend time between clips.
      super("drm_npc_model", 3, handler);
    }

    @Override
    protected boolean checkControllerState(
        Actor actor, GeoRenderState state, AnimatableManager<Actor> manager,
        GeoModel<Actor> model) {
      boolean synchronizedStart = actor.choice != null && actor.choice.hasSynchronizedStart();
      // A synchronized start uses no blending, so the pose jumps straight to the time derived from
      // the shared tick.
      setTransitionTicks(synchronizedStart ? 0 : 3);
      // The normal state update and handler run first, and the time override below then replaces
      // the local progress.
      boolean active = super.checkControllerState(actor, state, manager, model);
      if (!synchronizedStart || timeline == null || animationPoint == null) {
        return active;
      }
      // Derive the playback position from the shared start tick instead of local progress
      double seconds = Math.max(0.0D, actor.tick - actor.choice.startTick())
          * actor.choice.speed() / 20.0D;
      double length = animationPoint.animation().length();
      NpcAnimationBinding binding = actor.choice.binding();
      // A looping clip of length 2 wraps 2.25 to 0.25; zero or non-finite lengths skip the wrap.
      if (binding.isLoop() && length > 0.0D && Double.isFinite(length)) {
        seconds %= length;
      } else if (!binding.holdsLastFrame() && length > 0.0D && seconds >= length) {
        return false;
      }
      setAnimationTime(seconds);
      // The animation point is rebuilt at the new timeline time, so the bones are posed from the
      // derived position in this same frame.
      animationPoint = timeline.createAnimationPoint(
          timelineTime, animationPoint, easingOverride);
      return isAnimatingBones();
    }
  }

  static final class Renderer extends GeoObjectRenderer<Actor, Actor, GeoRenderState> {
    Renderer() {
      super(new Model());
      withRenderLayer(new GeoRenderLayer<Actor, Actor, GeoRenderState>(this) {
        @Override public void addPerBoneRender(
            RenderPassInfo<GeoRenderState> pass,
            BiConsumer<GeoBone, PerBoneRender<GeoRenderState>> register) {
          GeckoLibCompat.BoneRenderer equipment = pass.renderState()
              .getOrDefaultGeckolibData(EQUIPMENT, null);
          if (equipment == null) return;
          for (GeoBone bone : pass.model().boneLookup().get().values()) {
            // When a model has both a "body" and a "torso" bone, "body" is left out of equipment
            // submission.
            if (bone.name().equals("body") && pass.model().getBone("torso").isPresent()) continue;
            register.accept(bone, (current, target, nodes) -> {
              // The push and pop run inside try/finally, so transforms set by equipment never
              // carry over to the next bone, even if submit throws.
              current.poseStack().pushPose();
              try {
                equipment.submit(target.name(), current.poseStack(), nodes,
                    current.packedLight(), current.packedOverlay());
              } finally {
                current.poseStack().popPose();
              }
            });
          }
        }
      });
    }

    @Override
    public void addRenderData(
        Actor actor, Actor owner, GeoRenderState state, float partial) {
      // Animation time follows the actor's tick, which is the entity tick plus the partial tick,
      // rather than a separate clock.
      state.addGeckolibData(DataTickets.TICK, actor.tick);
    }

    /**
     * This override has no body, so the pass applies no pose change here.
     */
    @Override public void adjustRenderPose(RenderPassInfo<GeoRenderState> pass) {}

    @Override
    public void scaleModelForRender(
        RenderPassInfo<GeoRenderState> pass, float width, float height) {
      // The asset scale multiplies the given size; for example, scale 2 with width 0.6 scales x
      // and z by 1.2.
      float scale = pass.renderState().getOrDefaultGeckolibData(SCALE, 1.0F);
      pass.poseStack().scale(scale * width, scale * height, scale * width);
    }
  }

  private static final class Model extends GeoModel<Actor> {
    @Override
    public void addAdditionalStateData(
        Actor actor, Object source, GeoRenderState state) {
      // Models that are not found in the client cache fall back to the default zombie geometry.
      state.addGeckolibData(MODEL, NpcModelClientCache.modelResource(
          actor.settings.model, id("geo/default_zombie.geo.json")));
      state.addGeckolibData(TEXTURE, actor.texture);
      state.addGeckolibData(SCALE, (float) actor.settings.assetScale);
    }

    @Override
    public BakedGeoModel getBakedModel(Identifier id) {
      // A server-supplied baked model wins, and GeckoLib's loader is used only when the cache
      // returns null.
      BakedGeoModel serverModel = NpcModelClientCache.bakedModel(id);
      return serverModel == null ? super.getBakedModel(id) : serverModel;
    }

    @Override
    public Animation getBakedAnimation(Actor actor, String clip) {
      // Lookup is keyed by the animation asset and the clip name, with a fallback to GeckoLib when
      // the cache has nothing.
      Animation serverAnimation =
          NpcModelClientCache.bakedAnimation(actor.settings.animation, clip);
      return serverAnimation == null ? super.getBakedAnimation(actor, clip) : serverAnimation;
    }

    @Override public Identifier getModelResource(GeoRenderState state) {
      return state.getGeckolibData(MODEL);
    }

    @Override public Identifier getTextureResource(GeoRenderState state) {
      return state.getGeckolibData(TEXTURE);
    }

    @Override
    public Identifier getAnimationResource(Actor actor) {
      // This falls back to the default zombie animation file when the client cache has no match.
      return NpcModelClientCache.animationResource(actor.settings.animation,
          id("animations/default_zombie.animation.json"));
    }
  }
}
