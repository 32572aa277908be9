/*
 * Splits NPC rendering into two steps that share a static weak map from render state to NPC.
 * During extraction, vanilla state is always filled first. A custom NPC that uses a GeckoLib
 * model, and whose world render is active, is then also extracted by GeckoLib, and its state is
 * recorded in the map on success. During submit, a state that is not in the map takes the vanilla
 * path. A mapped state posts the NeoForge living-render events around a GeckoLib draw and a
 * standalone name tag, falling back to vanilla if GeckoLib fails. The pose stack depth is measured
 * before submit and popped back to that depth afterwards.
 */
package net.lorvifen.gameeditor.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.gameeditor.client.npcmodel.GeckoLibCompat;
import net.lorvifen.gameeditor.client.npcmodel.NpcModelClientState;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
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
 * NPC レンダラの状態抽出と提出を差し替え、
 * GeckoLib モデルを使う NPC は GeckoLib で描画して名前タグを描く。
 * GeckoLib 描画に失敗した場合は通常の描画に戻す。
 */
@SuppressWarnings({"rawtypes", "unchecked"})
@Mixin(value = RenderNPCInterface.class, remap = false, priority = 1100)
public abstract class RenderNpcGeckoModelMixin<T extends EntityNPCInterface, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends LivingEntityRenderer<T, S, M> {

    // The NPC whose state GeckoLib extracted, kept until that state is submitted. Weak keys drop it
    // with the state.
    private static final Map<LivingEntityRenderState, EntityNPCInterface> GECKO_STATES = new WeakHashMap<>();

    // Needed only so the class can extend LivingEntityRenderer. The null arguments are never used
    // by the redirects.
    protected RenderNpcGeckoModelMixin() {
        super(null, null, 0.0f);
    }

    // Replaces the single LivingEntityRenderer.extractRenderState call inside the NPC's state
    // extraction. require = 1 makes loading fail if that call is not found.
    @Redirect(
            method = "extractRenderState(Lnoppes/npcs/entity/EntityNPCInterface;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V",
            at = @At(value = "INVOKE",
                target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V"),
            remap = false,
            require = 1
    )
    private void lorvifenRpgMaker$extractNpcModel(LivingEntityRenderer<T, S, M> originalRenderer,
                                                 LivingEntity entityArg,
                                                 LivingEntityRenderState stateArg,
                                                 float partialTicks) {
        T npc = (T) entityArg;
        S state = (S) stateArg;
        // This is LivingEntityRenderer's extraction, the same call the redirect replaced. The
        // vanilla state is therefore complete on every path, even when GeckoLib is used later.
        super.extractRenderState(npc, state, partialTicks);
        // Clearing the entry first means that a state extracted again for an NPC that no longer
        // qualifies, or whose GeckoLib extraction fails, falls back to vanilla submit.
        GECKO_STATES.remove(state);

        // GeckoLib モデルを使わない NPC は通常の描画
        if (!(npc instanceof EntityCustomNpc) || !NpcModelClientState.usesGeckoModel(npc) || !GeckoLibCompat.isWorldRenderActive(npc)) {
            return;
        }
        // Without an extracted GeckoLib state (assets not ready, or a failure) the vanilla model is
        // submitted.
        if (GeckoLibCompat.extractWorld(npc, NpcModelClientState.settings(npc), texture(originalRenderer, state),
                state.bodyRot, partialTicks, state.lightCoords, null) != null) {
            // Only the non-null check on the extraction result matters here. The returned value
            // itself is not kept, and the NPC is recorded under the vanilla state object that
            // submit will receive.
            GECKO_STATES.put(state, npc);
        }
    }

    // Replaces the single LivingEntityRenderer.submit call inside the NPC's submit.
    @Redirect(
            method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At(value = "INVOKE",
                target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V"),
            remap = false,
            require = 1
    )
    private void lorvifenRpgMaker$dispatchNpcModelRender(LivingEntityRenderer<T, S, M> originalRenderer,
                                                       LivingEntityRenderState stateArg,
                                                       PoseStack poseMatrix,
                                                       SubmitNodeCollector collector,
                                                       CameraRenderState camera) {
        // The starting depth is captured before any branch runs, so the finally block can undo
        // pushes left unbalanced by the vanilla path, the GeckoLib path, or an exception. A value
        // of -1 means the depth could not be read and disables restoring.
        int initialPoseDepth = poseDepth(poseMatrix);
        try {
            S state = (S) stateArg;
            T npc = (T) GECKO_STATES.get(state);

            if (npc == null) {
                // States GeckoLib did not extract take the unmodified path.
                super.submit(state, poseMatrix, collector, camera);
                return;
            }

            RenderLivingEvent.Pre<T, M> pre = new RenderLivingEvent.Pre(npc);
            // A cancelled Pre event skips the drawing and also skips the Post event. The finally
            // block still restores the stack depth.
            if (NeoForge.EVENT_BUS.post(pre).isCanceled()) return;

            // GeckoLib でワールド描画
            if (!GeckoLibCompat.renderWorld(npc, texture(originalRenderer, state), state.bodyRot, state.partialTick,
                    poseMatrix, collector, camera, state.lightCoords)) {
                // GeckoLib描画に失敗したら普通に元のモデルで続ける（保険）
                super.submit(state, poseMatrix, collector, camera);
                // The fallback path posts Post but does not call drawNameStandalone.
                NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post(npc));
                return;
            }

            // 名前タグを描く
            drawNameStandalone(npc, state, poseMatrix, collector, camera);

            NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post(npc));
        } finally {
            restorePoseDepth(poseMatrix, initialPoseDepth);
        }
    }

    // テクスチャ取得（失敗時は null のまま続行）
    // A failed texture lookup is swallowed, and GeckoLib then receives null.
    private static Identifier texture(LivingEntityRenderer renderer, LivingEntityRenderState state) {
        // Throwable is caught, so errors as well as exceptions from getTextureLocation become a
        // null texture.
        try { return renderer.getTextureLocation(state); } catch (Throwable ignored) { return null; }
    }

    private static int poseDepth(PoseStack poseStack) {
        try {
            // The pose stack is read through the CustomNPCs accessor interface. A failed cast is a
            // RuntimeException, so it also yields -1.
            return ((MatrixStackMixin) (Object) poseStack).getStack().size();
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    private static void restorePoseDepth(PoseStack poseStack, int initialDepth) {
        // A depth of -1 leaves the stack untouched.
        if (initialDepth < 0) return;
        try {
            // The loop only pops and never pushes, so a stack deeper than at the start is trimmed
            // and a shallower one is left alone. For example, a starting depth of 1 and a current
            // depth of 3 cause two popPose calls.
            java.util.Deque<?> stack = ((MatrixStackMixin) (Object) poseStack).getStack();
            while (stack.size() > initialDepth) poseStack.popPose();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * RenderNameTagEvent を発火し、表示判定の後に名前タグを描く。
     */
    private void drawNameStandalone(T npc, S state, PoseStack poseMatrix, SubmitNodeCollector collector, CameraRenderState camera) {
        // The event starts with the NPC's display name, and listeners may replace the content or
        // set visibility.
        RenderNameTagEvent event = new RenderNameTagEvent(npc.getDisplayName());
        NeoForge.EVENT_BUS.post(event);
        // FALSE always hides the tag and TRUE always shows it. Any other value defers to
        // shouldShowName.
        if (event.canRender() == TriState.FALSE) return;
        if (event.canRender() == TriState.TRUE || this.shouldShowName(npc)) {
            // The event's content is written into the state so that submitNameTag draws the text
            // after listeners have changed it, not the name from extraction.
            state.nameTag = event.getContent();
            this.submitNameTag(state, poseMatrix, collector, camera);
        }
    }
}
