// Stand-in for Minecraft's LivingEntityRenderer: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> {
    protected M model;

    /**
     * The shadowRadius argument is ignored in this stub; in Minecraft's LivingEntityRenderer it
     * sets the size of the shadow drawn under the entity.
     */
    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
    }

    public M getModel() { return model; }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // The rotations here are the entity's current values with no blending by partialTick,
        // unlike Minecraft, which interpolates body, head and pitch between ticks.
        state.bodyRot = entity.getYRot();
        state.yRot = entity.getYHeadRot() - entity.getYRot();
        state.xRot = entity.getXRot();
    }

    /** Hands the model's draw work to the collector; nothing is drawn here. */
    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);
    }
}
