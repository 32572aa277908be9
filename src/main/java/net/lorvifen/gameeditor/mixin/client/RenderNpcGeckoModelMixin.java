package net.lorvifen.gameeditor.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Deque;

import net.lorvifen.gameeditor.client.npcmodel.GeckoLibCompat;
import net.lorvifen.gameeditor.client.npcmodel.NpcModelClientState;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;

import noppes.npcs.client.renderer.RenderNPCInterface;
import noppes.npcs.entity.EntityCustomNpc;
import noppes.npcs.entity.EntityNPCInterface;
import noppes.npcs.mixin.MatrixStackMixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * NPC レンダラ内の LivingEntityRenderer.render 呼び出しを差し替え、
 * GeckoLib モデルを使う NPC は GeckoLib で描画して名前タグを描く。
 * GeckoLib 描画に失敗した場合は通常の描画に戻す。
 */
@SuppressWarnings({"rawtypes", "unchecked"})
@Mixin(value = RenderNPCInterface.class, remap = false, priority = 1100)
public abstract class RenderNpcGeckoModelMixin<T extends EntityNPCInterface, M extends EntityModel<T>>
        extends LivingEntityRenderer<T, M> {

    // Needed only so the class can extend LivingEntityRenderer. The null arguments are never used
    // by the redirect.
    protected RenderNpcGeckoModelMixin() {
        super(null, null, 0.0f);
    }

    // Replaces the single LivingEntityRenderer.render call inside the NPC render. require = 1
    // makes loading fail if that call is not found.
    @Redirect(
            method = "render(Lnoppes/npcs/entity/EntityNPCInterface;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE",
                target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V"),
            remap = false,
            require = 1
    )
    private void lorvifenRpgMaker$dispatchNpcModelRender(LivingEntityRenderer<T, M> originalRenderer,
                                                       LivingEntity entityArg,
                                                       float rotationYaw,
                                                       float partialTicks,
                                                       PoseStack poseMatrix,
                                                       MultiBufferSource bufferSource,
                                                       int combinedLight) {
        // Depth is recorded before any branch, so the finally block can pop whatever the GeckoLib
        // path or event listeners leave pushed.
        int initialPoseDepth = poseDepth(poseMatrix);
        try {
            T npc = (T) entityArg;

            // GeckoLib モデルを使わない NPC は通常の描画
            if (!(npc instanceof EntityCustomNpc) || !NpcModelClientState.usesGeckoModel(npc) || !GeckoLibCompat.isWorldRenderActive(npc)) {
                // Non-custom NPCs, NPCs without a GeckoLib model, or NPCs for which GeckoLib world
                // rendering is off take the unmodified path.
                super.render(npc, rotationYaw, partialTicks, poseMatrix, bufferSource, combinedLight);
                return;
            }

            RenderLivingEvent.Pre<T, M> pre = new RenderLivingEvent.Pre(npc, this, partialTicks, poseMatrix, bufferSource, combinedLight);
            // A cancelled Pre skips both the model and the name tag, and no Post is posted.
            if (NeoForge.EVENT_BUS.post(pre).isCanceled()) return;

            // テクスチャ取得（失敗時は null のまま続行）
            Identifier tex = null;
            // A failed texture lookup is swallowed, and renderWorld then receives null.
            try { tex = originalRenderer.getTextureLocation(npc); } catch (Throwable ignored) {}

            // GeckoLib でワールド描画
            if (!GeckoLibCompat.renderWorld(npc, tex, rotationYaw, partialTicks, poseMatrix, bufferSource, combinedLight)) {
                // GeckoLib描画に失敗したら普通に元のモデルで続ける（保険）
                super.render(npc, rotationYaw, partialTicks, poseMatrix, bufferSource, combinedLight);
                // Posted after the fallback render, pairing with the Pre posted above.
                NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post(npc, this, partialTicks, poseMatrix, bufferSource, combinedLight));
                return;
            }

            // 名前タグを描く
            drawNameStandalone(npc, partialTicks, poseMatrix, bufferSource, combinedLight);

            // Posted only after the name tag, so listeners see the completed render.
            NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post(npc, this, partialTicks, poseMatrix, bufferSource, combinedLight));
        } finally {
            restorePoseDepth(poseMatrix, initialPoseDepth);
        }
    }

    // Returns -1 when the stack cannot be read, and -1 disables restoring.
    private static int poseDepth(PoseStack poseStack) {
        try {
            return ((MatrixStackMixin) (Object) poseStack).getStack().size();
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    private static void restorePoseDepth(PoseStack poseStack, int initialDepth) {
        // With an unknown depth, nothing is popped.
        if (initialDepth < 0) return;
        try {
            // Pops down to the starting depth but never below it. Errors are ignored so the frame
            // continues.
            java.util.Deque<?> stack = ((MatrixStackMixin) (Object) poseStack).getStack();
            while (stack.size() > initialDepth) poseStack.popPose();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * RenderNameTagEvent を発火し、表示判定の後に名前タグを描く。
     */
    private void drawNameStandalone(T npc, float partialTicks, PoseStack poseMatrix, MultiBufferSource bufferSource, int combinedLight) {
        RenderNameTagEvent event = new RenderNameTagEvent(npc, npc.getDisplayName(), (EntityRenderer) (Object) this, poseMatrix, bufferSource, combinedLight, partialTicks);
        NeoForge.EVENT_BUS.post(event);
        // FALSE from a listener hides the tag and TRUE forces it. Otherwise shouldShowName
        // decides. The event content may replace the displayed name.
        if (event.canRender() == TriState.FALSE) return;
        if (event.canRender() == TriState.TRUE || this.shouldShowName(npc)) {
            this.renderNameTag(npc, event.getContent(), poseMatrix, bufferSource, combinedLight, partialTicks);
        }
    }
}
