// Stand-in for GeckoLib's RenderPassInfo: a plain replacement so this mod runs here; not GeckoLib's code.
package com.geckolib.renderer.base;

import com.geckolib.cache.model.BakedGeoModel;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/** Everything one render pass of a baked model works with. */
public record RenderPassInfo<R extends GeoRenderState>(R renderState, BakedGeoModel model, PoseStack poseStack,
        SubmitNodeCollector renderTasks, CameraRenderState cameraState, int packedLight, int packedOverlay) {
}
