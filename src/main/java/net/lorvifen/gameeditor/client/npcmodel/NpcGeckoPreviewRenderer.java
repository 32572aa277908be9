/*
 * Renders GeckoLib NPC models outside the normal world pass: as picture-in-picture previews in GUI
 * screens, and as scene previews drawn into a caller's PoseStack. Each preview owns a Preview
 * object holding an NpcGeckoRenderEngine actor and a start time. GUI previews are keyed by a
 * signature string in an access-ordered map capped at 32, which is cleared whenever the open
 * screen changes. Scene previews are held weakly per owner entity and advanced by sceneTime. Both
 * paths build a GeoRenderState through extract. tryRender queues a PreviewState that PipRenderer
 * later draws into a texture.
 */
package net.lorvifen.gameeditor.client.npcmodel;

import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.lorvifen.gameeditor.api.npc.NpcActorRegistry;
import net.lorvifen.gameeditor.client.DrmTextureAssetCache;
import net.lorvifen.gameeditor.client.compat.DrmGuiExtraction;
import net.lorvifen.gameeditor.npcmodel.NpcAnimationBinding;
import net.lorvifen.gameeditor.npcmodel.NpcModelRenderReadiness;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.joml.Quaternionf;

public final class NpcGeckoPreviewRenderer {
	/**
	 * Access order is enabled, so each lookup moves its entry to the end. The first key is
	 * therefore the least recently used one, which is the one the size cap removes.
	 */
	private static final Map<String, Preview> PREVIEWS =
			new LinkedHashMap<>(16, 0.75F, true);
	private static Screen previewOwner;
	/**
	 * Weak keys let an owner entity be garbage-collected without an explicit releaseScene call.
	 */
	private static final Map<LivingEntity, Preview> SCENES =
			new WeakHashMap<>();

	private NpcGeckoPreviewRenderer() {
	}

	/**
	 * Returns false when nothing can be drawn: missing graphics or settings, non-GeckoLib
	 * settings, an empty area, or a readiness other than READY or LOADING. LOADING returns true
	 * without drawing anything.
	 */
	public static boolean tryRender(
			GuiGraphicsExtractor graphics,
			NpcModelSettings settings,
			LivingEntity source,
			String textureRef,
			int x,
			int y,
			int width,
			int height,
			String clip,
			float yaw) {
		if (graphics == null || settings == null
				|| !settings.usesGeckoLib()
				|| width <= 0
				|| height <= 0) {
			return false;
		}
		NpcModelRenderReadiness readiness =
				NpcModelClientCache.renderReadiness(settings);
		if (readiness != NpcModelRenderReadiness.READY) {
			// While the model is still loading, report the preview as handled.
			return readiness == NpcModelRenderReadiness.LOADING;
		}
		String resolvedClip = NpcModelClientCache.resolveAnimationName(
				settings.animation,
				clip,
				settings.clip("idle"));
		// Combines the settings JSON, the resolved clip, the source's identity hash and the
		// texture ref. Changing any of these creates a new Preview whose animation starts again at
		// zero.
		String signature = settings.toJson().toString()
				+ "|" + resolvedClip
				+ "|" + System.identityHashCode(source);
		var minecraft = Minecraft.getInstance();
		Screen owner = minecraft.gui.screen();
		// Opening a different screen drops every cached preview, so the animations restart there.
		if (owner != previewOwner) {
			PREVIEWS.clear();
			previewOwner = owner;
		}
		signature += "|" + textureRef;
		Preview preview = PREVIEWS.computeIfAbsent(
				signature,
				Preview::new);
		// Normally removes at most one entry, since each call adds at most one. The entry removed
		// is the least recently used.
		while (PREVIEWS.size() > 32) {
			PREVIEWS.remove(PREVIEWS.keySet().iterator().next());
		}
		// Nanoseconds divided by 50,000,000 gives ticks at 20 per second. For example, 1.5 s
		// elapsed gives 30.0.
		double time = (System.nanoTime() - preview.started) / 50_000_000.0D;
		GeoRenderState model = extract(
				preview,
				settings,
				texture(source, textureRef, settings),
				resolvedClip,
				time,
				15728880,
				true);
		// graphics must also implement DrmGuiExtraction, which supplies the current scissor and
		// GUI render state.
		DrmGuiExtraction access =
				(DrmGuiExtraction) graphics;
		// Scale is the smaller side divided by 3.15, with a minimum of 18. For example, 126x200
		// gives 40, and 40x40 gives 12.7, which is raised to 18.
		float scale = Math.max(
				18.0F,
				Math.min(width, height) / 3.15F);
		var matrix = new Matrix3x2f(graphics.pose());
		ScreenRectangle scissor = access.drm$scissor();
		ScreenRectangle bounds =
				PictureInPictureRenderState.getBounds(
						x,
						y,
						x + width,
						y + height,
						matrix,
						scissor);
		// When getBounds gives null, no state is queued, yet the method still returns true.
		if (bounds != null) {
			access.drm$guiState()
					.addPicturesInPictureState(new PreviewState(
							x,
							y,
							x + width,
							y + height,
							scale,
							matrix,
							scissor,
							bounds,
							model,
							yaw,
							(float) settings.assetScale));
		}
		return true;
	}

	private static Identifier texture(
			LivingEntity source,
			String value,
			NpcModelSettings settings) {
		// Only a blank texture ref tries the entity's own renderer texture. Otherwise
		// textureOrFallback is used, falling back to the bundled texture for settings.model or to
		// DEFAULT_TEXTURE.
		if (value == null || value.isBlank()) {
			Identifier nativeTexture = actorTexture(source);
			if (nativeTexture != null) {
				return nativeTexture;
			}
		}
		Identifier bundled = NpcBundledModelTextures.resolve(settings.model);
		Identifier fallback = bundled == null
				? NpcGeckoRenderEngine.DEFAULT_TEXTURE
				: bundled;
		return DrmTextureAssetCache.textureOrFallback(
				value,
				fallback);
	}

	/**
	 * Works only for registered NPCs. It asks the entity's own living renderer for a texture via a
	 * render state built at partial tick 1.0. Any RuntimeException or LinkageError yields null, so
	 * the caller falls back.
	 */
	private static Identifier actorTexture(LivingEntity source) {
		if (!NpcActorRegistry.isNpc(source)) {
			return null;
		}
		try {
			var renderer = Minecraft.getInstance().getEntityRenderDispatcher()
					.getRenderer(source);
			if (!(renderer instanceof LivingEntityRenderer<?, ?, ?>
					livingRenderer)) {
				return null;
			}
			@SuppressWarnings("unchecked")
			LivingEntityRenderer<LivingEntity, LivingEntityRenderState,
					? extends EntityModel<? super LivingEntityRenderState>>
					typedRenderer = (LivingEntityRenderer<LivingEntity,
							LivingEntityRenderState,
							? extends EntityModel<? super LivingEntityRenderState>>) livingRenderer;
			return typedRenderer.getTextureLocation(typedRenderer.createRenderState(source, 1.0F));
		} catch (RuntimeException | LinkageError ignored) {
			return null;
		}
	}

	public static void reset() {
		PREVIEWS.clear();
		previewOwner = null;
		SCENES.clear();
	}

	public static void releaseScene(LivingEntity owner) {
		SCENES.remove(owner);
	}

	/**
	 * A fresh Preview replaces the current one when none exists, the token differs, or time goes
	 * backwards; otherwise only clip and tick change. Non-finite or negative times become 0. For
	 * example, tick 10 then 12 keeps the actor, but 12 then 5 restarts it.
	 */
	public static void sceneTime(
			LivingEntity owner,
			String clip,
			String token,
			double time) {
		if (owner == null) {
			return;
		}
		String safeToken = Objects.requireNonNullElse(token, "");
		Preview scene = SCENES.get(owner);
		double safeTime = Double.isFinite(time) ? Math.max(0.0D, time) : 0.0D;
		if (scene == null || !scene.signature.equals(safeToken)
				|| safeTime < scene.tick) {
			scene = new Preview(safeToken);
			SCENES.put(owner, scene);
		}
		scene.clip = clip == null ? "" : clip;
		scene.tick = safeTime;
	}

	public static boolean renderScene(
			LivingEntity owner,
			NpcModelSettings settings,
			Identifier texture,
			float yaw,
			PoseStack poseStack,
			SubmitNodeCollector collector,
			CameraRenderState camera,
			int packedLight) {
		if (owner == null || settings == null
				|| !settings.usesGeckoLib()
				|| NpcModelClientCache.renderReadiness(settings)
						!= NpcModelRenderReadiness.READY) {
			return false;
		}
		// Rendering before any sceneTime call creates a Preview with an empty token and clip at
		// tick 0.
		Preview scene = SCENES.computeIfAbsent(
				owner,
				ignored -> new Preview(""));
		GeoRenderState model = extract(
				scene,
				settings,
				texture,
				scene.clip,
				scene.tick,
				packedLight,
				false);
		// Popping in finally keeps the rotation out of the caller's pose even when the render pass
		// throws.
		poseStack.pushPose();
		try {
			// Turns by 180 minus yaw about Y. For example, yaw 90 gives a 90-degree turn.
			poseStack.rotate(new Quaternionf().rotationY(
					(float) Math.toRadians(180.0F - yaw)));
			NpcGeckoRenderEngine.RENDERER.performRenderPass(
					model,
					poseStack,
					collector,
					camera);
		} finally {
			poseStack.popPose();
		}
		return true;
	}

	/**
	 * With followSceneBinding true (the GUI path), the first behavior binding whose clip matches
	 * case-insensitively decides looping, and with no match the clip loops. With it false (the
	 * scene path), the clip always uses hold_last.
	 */
	private static GeoRenderState extract(
			Preview preview,
			NpcModelSettings settings,
			Identifier texture,
			String clip,
			double renderAge,
			int packedLight,
			boolean followSceneBinding) {
		NpcAnimationBinding binding = null;
		boolean loop = true;
		if (followSceneBinding) {
			for (NpcAnimationBinding candidate : settings.behaviors.values()) {
				if (candidate != null
						&& clip.equalsIgnoreCase(candidate.clip)) {
					binding = candidate;
					break;
				}
			}
			if (binding != null) {
				loop = binding.isLoop();
			}
		}
		binding = NpcAnimationBinding.of(
				"geckolib",
				clip,
				loop && followSceneBinding ? "loop" : "hold_last",
				"fixed");
		// Uses fixed speed 1.0 and no synchronized start, so timing comes only from renderAge.
		NpcBehaviorResolver.Decision signal =
				new NpcBehaviorResolver.Decision(
						"preview",
						binding,
						1.0D,
						0L,
						Integer.MIN_VALUE);
		// Each new actor is extracted once at age 0 before its first real extract. The primed flag
		// skips this on later calls.
		if (!preview.primed) {
			NpcGeckoRenderEngine.extract(
					preview.actor,
					settings,
					texture,
					signal,
					0.0D,
					0.0F,
					packedLight);
			preview.primed = true;
		}
		return NpcGeckoRenderEngine.extract(
				preview.actor,
				settings,
				texture,
				signal,
				renderAge,
				0.0F,
				packedLight);
	}

	/**
	 * For GUI previews, signature is the cache key and started is the time origin. For scenes,
	 * signature is the token, and clip and tick come from sceneTime.
	 */
	private static final class Preview {
		final long started = System.nanoTime();
		final String signature;
		final NpcGeckoRenderEngine.Actor actor =
				new NpcGeckoRenderEngine.Actor();
		boolean primed;
		String clip = "";
		double tick;

		Preview(String signature) {
			this.signature = signature;
		}
	}

	public record PreviewState(
			int x0,
			int y0,
			int x1,
			int y1,
			float scale,
			Matrix3x2fc pose,
			ScreenRectangle scissorArea,
			ScreenRectangle bounds,
			GeoRenderState model,
			float yaw,
			float assetScale)
			implements PictureInPictureRenderState {
	}

	/**
	 * Draws a queued PreviewState into an offscreen texture, with the origin moved to half the
	 * height.
	 */
	public static final class PipRenderer
			extends PictureInPictureRenderer<PreviewState> {
		@Override
		public Class<PreviewState> getRenderStateClass() {
			return PreviewState.class;
		}

		@Override
		protected String getTextureLabel() {
			return "DRM NPC model preview";
		}

		@Override
		protected float getTranslateY(int height, int guiScale) {
			return height / 2.0F;
		}

		@Override
		protected void renderToTexture(
				PreviewState state,
				PoseStack poseStack,
				SubmitNodeCollector collector) {
			// Order matters: shift up by assetScale, turn half a turn about Z, then apply yaw
			// about Y. The model is drawn with a default CameraRenderState rather than the world
			// camera.
			poseStack.translate(0.0F, state.assetScale(), 0.0F);
			poseStack.rotate(new Quaternionf().rotationZ(
					(float) Math.PI));
			poseStack.rotate(new Quaternionf().rotationY(
					(float) Math.toRadians(state.yaw())));
			NpcGeckoRenderEngine.RENDERER.performRenderPass(
					state.model(),
					poseStack,
					collector,
					new CameraRenderState());
		}
	}
}
