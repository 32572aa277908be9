// Stand-in for GeckoLib's GeoObjectRenderer: a plain replacement so this mod runs here; not GeckoLib's code.
package com.geckolib.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;

/**
 * Fills render states (render data, model state data, animation controllers) and runs render passes
 * through the pose hooks, layers and per-bone work. It draws nothing itself.
 */
public class GeoObjectRenderer<T extends GeoAnimatable, O, R extends GeoRenderState> {
    private static final int NO_OVERLAY = 10 << 16;
    private static final int FULL_BRIGHT = 0xF000F0;

    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T, O, R>> renderLayers = new ArrayList<>();

    public GeoObjectRenderer(GeoModel<T> model) {
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return model;
    }

    public GeoObjectRenderer<T, O, R> withRenderLayer(GeoRenderLayer<T, O, R> layer) {
        renderLayers.add(layer);
        return this;
    }

    public List<GeoRenderLayer<T, O, R>> getRenderLayers() {
        return List.copyOf(renderLayers);
    }

    @SuppressWarnings("unchecked")
    public R createRenderState(T animatable, O relatedObject) {
        return (R) new GeoRenderState.Impl();
    }

    public R fillRenderState(T animatable, O relatedObject, R renderState, float partialTick) {
        addRenderData(animatable, relatedObject, renderState, partialTick);
        model.addAdditionalStateData(animatable, relatedObject, renderState);
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(0L);
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            controller.process(animatable, renderState, manager, model);
        }
        return renderState;
    }

    public void addRenderData(T animatable, O relatedObject, R renderState, float partialTick) {
    }

    public void adjustRenderPose(RenderPassInfo<R> renderPassInfo) {
    }

    public void scaleModelForRender(RenderPassInfo<R> renderPassInfo, float widthScale, float heightScale) {
    }

    /** Without a baked model for the state's model resource there is nothing to pass over. */
    public void performRenderPass(R renderState, PoseStack poseStack, SubmitNodeCollector renderTasks, CameraRenderState cameraState) {
        Identifier modelId = model.getModelResource(renderState);
        BakedGeoModel bakedModel = modelId == null ? null : model.getBakedModel(modelId);
        if (bakedModel == null) return;
        int light = renderState.getOrDefaultGeckolibData(DataTickets.PACKED_LIGHT, FULL_BRIGHT);
        RenderPassInfo<R> pass = new RenderPassInfo<>(renderState, bakedModel, poseStack, renderTasks, cameraState, light, NO_OVERLAY);
        poseStack.pushPose();
        try {
            adjustRenderPose(pass);
            scaleModelForRender(pass, 1.0F, 1.0F);
            // Each bone's tasks run only after every layer has added its own, bone by bone in the
            // order bones were first added, and the pose stack holds just what the pose hooks set,
            // with no bone transform. GeckoLib instead runs them while it renders each bone, at
            // that bone's posed position.
            Map<GeoBone, List<PerBoneRender<R>>> perBone = new LinkedHashMap<>();
            for (GeoRenderLayer<T, O, R> layer : renderLayers) {
                layer.addPerBoneRender(pass, (bone, render) -> perBone.computeIfAbsent(bone, key -> new ArrayList<>()).add(render));
            }
            for (Map.Entry<GeoBone, List<PerBoneRender<R>>> entry : perBone.entrySet()) {
                for (PerBoneRender<R> render : entry.getValue()) {
                    render.submitRenderTask(pass, entry.getKey(), renderTasks);
                }
            }
        } finally {
            poseStack.popPose();
        }
    }
}
