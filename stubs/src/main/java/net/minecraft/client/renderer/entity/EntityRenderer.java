// Stand-in for Minecraft's EntityRenderer: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

/** Turns an entity into its render state each frame; nothing is drawn here. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected EntityRenderer(EntityRendererProvider.Context context) {}

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.entityType = entity.getType();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
        state.partialTick = partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
    }

    /** Hands the frame's draw work for one entity to the collector; the plain renderer draws nothing. */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
    }

    /** Whether the entity's name is shown above it: a custom name that is set to be visible. */
    protected boolean shouldShowName(T entity) {
        return entity.isCustomNameVisible() && entity.getCustomName() != null;
    }

    /** Hands the state's name tag to the collector; nothing is drawn here. */
    protected void submitNameTag(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
    }
}
