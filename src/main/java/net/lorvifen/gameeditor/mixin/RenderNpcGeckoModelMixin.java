/*
 * Replaces the Custom NPCs renderer's call into the vanilla living-entity render with GeckoLib
 * rendering when GeckoLibCompat reports an active GeckoLib world model for a custom NPC. If
 * GeckoLib reports failure, the vanilla path runs instead. On success the name tag is drawn here,
 * because the skipped vanilla render is what would otherwise draw it. Priority 1100 makes this
 * mixin apply after mixins that use the default priority.
 */
package net.lorvifen.gameeditor.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lorvifen.gameeditor.client.npcmodel.GeckoLibCompat;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import noppes.npcs.client.renderer.RenderNPCInterface;
import noppes.npcs.entity.EntityCustomNpc;
import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = RenderNPCInterface.class, priority = 1100, remap = false)
public abstract class RenderNpcGeckoModelMixin<T extends EntityNPCInterface, M extends EntityModel<T>>
        extends LivingEntityRenderer<T, M> {

    protected RenderNpcGeckoModelMixin() {
        // The constructor only satisfies the Java compiler for extending LivingEntityRenderer, and
        // Mixin does not merge it, so the null arguments never reach a real renderer.
        super(null, null, 0.0F);
    }

    /**
     * NPC 렌더러의 LivingEntityRenderer.render 호출을 가로채, GeckoLib 월드 렌더가 활성이면 그것으로 대체한다.
     */
    @Redirect(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;render("
                            + "Lnet/minecraft/world/entity/LivingEntity;"
                            + "FF"
                            + "Lcom/mojang/blaze3d/vertex/PoseStack;"
                            + "Lnet/minecraft/client/renderer/MultiBufferSource;"
                            + "I)V",
                    remap = true
            ),
            require = 1
    )
    private void lorvifenRpgMaker$renderGeckoModel(
            LivingEntityRenderer<T, M> renderer,
            LivingEntity entity,
            float yaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight
    ) {
        T npc = (T) entity;
        if (npc instanceof EntityCustomNpc && GeckoLibCompat.isWorldRenderActive(npc)) {
            // The texture comes from the NPC renderer, so GeckoLib draws with the same skin the
            // vanilla model would use.
            ResourceLocation texture = renderer.getTextureLocation(npc);
            if (!GeckoLibCompat.renderWorld(npc, texture, yaw, partialTick, poseStack, buffer, packedLight)) {
                // GeckoLib 렌더에 실패하면 기본 렌더로 되돌린다.
                super.render(npc, yaw, partialTick, poseStack, buffer, packedLight);
                return;
            }
            // shouldShowName applies the renderer's usual name-visibility rules, so hidden names
            // stay hidden on the GeckoLib path too.
            if (shouldShowName(npc)) {
                renderNameTag(npc, npc.getDisplayName(), poseStack, buffer, packedLight, partialTick);
            }
            return;
        }
        // Every other NPC, and any custom NPC without an active GeckoLib model, takes the
        // unchanged path, where super.render is the LivingEntityRenderer method this redirect
        // intercepted.
        super.render(npc, yaw, partialTick, poseStack, buffer, packedLight);
    }
}
