/*
 * Gives static access to RenderPipelines.register through a mixin invoker. The AssertionError body
 * is replaced when the mixin is applied and never runs.
 */
package net.lorvifen.gameeditor.mixin;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderPipelines.class)
public interface DrmRenderPipelineAccessor {
    @Invoker("register")
    static RenderPipeline drm$register(RenderPipeline pipeline) {
        throw new AssertionError();
    }
}
