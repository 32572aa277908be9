/*
 * Implements the GeckoLibCompat.RuntimeBridge contract by forwarding each call to static client
 * helpers. NpcGeckoRenderer handles world rendering and per-entity runtime state.
 * NpcGeckoPreviewRenderer handles GUI and scene previews. NpcModelClientCache and
 * NpcModelClientState hold data received from the server. The class keeps no state of its own; all
 * shared state lives in those helpers, so the order of calls inside each method is what keeps them
 * consistent with one another.
 */
package net.lorvifen.gameeditor.client.npcmodel;

import java.util.List;

import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;

public final class GeckoLibRuntimeBridge implements GeckoLibCompat.RuntimeBridge {

	@Override
	public GeckoLibCompat.WorldRenderState extractWorld(
			net.minecraft.world.entity.LivingEntity npc,
			NpcModelSettings settings,
			net.minecraft.resources.Identifier texture,
			float entityYaw,
			float partialTicks,
			int packedLight,
			GeckoLibCompat.BoneRenderer boneRenderer) {
		// The caller's BoneRenderer is passed through unchanged, so per-bone drawing stays under
		// the caller's control while NpcGeckoRenderer builds the render state.
		return NpcGeckoRenderer.extract(
				npc,
				settings,
				texture,
				entityYaw,
				partialTicks,
				packedLight,
				boneRenderer);
	}

	@Override
	public void bootstrap() {
	}

	@Override
	public void receiveSettings(int entityId, String json) {
		NpcModelClientState.receive(entityId, json);
	}

	@Override
	public void receiveAsset(String id, String json) {
		// The cache is updated first. Only then are all previews cleared and invalidateAsset
		// called for the same id, so no preview actor survives that was built from the old asset
		// data.
		NpcModelClientCache.receive(id, json);
		NpcGeckoPreviewRenderer.reset();
		NpcGeckoRenderer.invalidateAsset(id);
	}

	@Override
	public void receiveAssetUnavailable(String id, int retryAfterMs) {
		NpcModelClientCache.receiveUnavailable(id, retryAfterMs);
	}

	@Override
	public void requestSettings(NpcModelSettings settings) {
		NpcModelClientCache.requestSettings(settings);
	}

	@Override
	public void reload(String id) {
		// Follows the same three-step order as receiveAsset, so a manual reload drops preview and
		// world render state exactly as a freshly received asset does.
		NpcModelClientCache.reload(id);
		NpcGeckoPreviewRenderer.reset();
		NpcGeckoRenderer.invalidateAsset(id);
	}

	@Override
	public void restartPreview() {
		NpcGeckoPreviewRenderer.reset();
	}

	@Override
	public boolean renderPreview(
			net.minecraft.client.gui.GuiGraphicsExtractor graphics,
			NpcModelSettings settings,
			net.minecraft.world.entity.LivingEntity source,
			String requestedTexture,
			int x,
			int y,
			int width,
			int height,
			String requestedClip,
			float yaw) {
		return NpcGeckoPreviewRenderer.tryRender(
				graphics,
				settings,
				source,
				requestedTexture,
				x,
				y,
				width,
				height,
				requestedClip,
				yaw);
	}

	@Override
	public String resolvePreviewClip(NpcModelSettings settings, String requestedClip) {
		// Makes the same resolveAnimationName call that tryRender uses, so the clip reported for a
		// preview is the one that is actually drawn.
		return NpcModelClientCache.resolveAnimationName(
				settings.animation,
				requestedClip,
				settings.clip("idle"));
	}

	@Override
	public List<String> animationNames(NpcModelSettings settings) {
		// Null settings yield an empty immutable list without querying the cache.
		return settings == null
				? List.of()
				: NpcModelClientCache.animationNames(settings.animation);
	}

	@Override
	public boolean renderWorld(
			net.minecraft.world.entity.LivingEntity npc,
			net.minecraft.resources.Identifier texture,
			float entityYaw,
			float partialTicks,
			com.mojang.blaze3d.vertex.PoseStack poseStack,
			SubmitNodeCollector submitNodeCollector,
			CameraRenderState cameraState,
			int packedLight) {
		return NpcGeckoRenderer.render(
				npc,
				texture,
				entityYaw,
				partialTicks,
				poseStack,
				submitNodeCollector,
				cameraState,
				packedLight);
	}

	@Override
	public boolean isWorldRenderActive(net.minecraft.world.entity.LivingEntity npc) {
		return NpcGeckoRenderer.isActive(npc);
	}

	@Override
	public void clientTick() {
		NpcModelClientCache.clientTick();
	}

	@Override
	public void pruneRuntimeEntities(net.minecraft.world.level.Level level) {
		NpcGeckoRenderer.pruneRuntimeEntities(level);
	}

	@Override
	public void clearRuntimeState() {
		// Previews (both GUI and scene ones, since reset clears both maps), server-sent cache data
		// and world-renderer entities are all dropped together, so none of them is left pointing
		// at data the others have discarded.
		NpcGeckoPreviewRenderer.reset();
		NpcModelClientCache.clearServerData();
		NpcGeckoRenderer.clearRuntimeEntities();
	}

	@Override
	public void scenePreviewTime(
			net.minecraft.world.entity.LivingEntity owner,
			String clip,
			String sceneId,
			double tick) {
		// sceneId is passed as the scene token. If it differs from the last one, or if tick goes
		// backwards, the owner's scene animation restarts from a fresh actor.
		NpcGeckoPreviewRenderer.sceneTime(owner, clip, sceneId, tick);
	}

	@Override
	public boolean renderScenePreview(
			net.minecraft.world.entity.LivingEntity owner,
			NpcModelSettings settings,
			net.minecraft.resources.Identifier texture,
			float yaw,
			com.mojang.blaze3d.vertex.PoseStack poseStack,
			SubmitNodeCollector collector,
			CameraRenderState cameraState,
			int packedLight) {
		return NpcGeckoPreviewRenderer.renderScene(
				owner,
				settings,
				texture,
				yaw,
				poseStack,
				collector,
				cameraState,
				packedLight);
	}

	@Override
	public void releaseScenePreview(net.minecraft.world.entity.LivingEntity owner) {
		// Drops the owner's scene entry. The next renderScene for that owner then starts a fresh
		// Preview with an empty clip at tick 0.
		NpcGeckoPreviewRenderer.releaseScene(owner);
	}
}
