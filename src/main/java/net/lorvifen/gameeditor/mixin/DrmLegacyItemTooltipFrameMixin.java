/*
 * Lets the item-tooltip client events draw a template frame in place of the vanilla tooltip
 * background. The frame helper gets the same graphics and bounds, and a true result cancels the
 * vanilla drawing.
 */
package net.lorvifen.gameeditor.mixin;

import net.lorvifen.gameeditor.client.DrmItemTooltipClientEvents;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TooltipRenderUtil.class)
abstract class DrmLegacyItemTooltipFrameMixin {
    @Inject(method = "extractTooltipBackground", at = @At("HEAD"), cancellable = true)
    private static void drm$frame(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            Identifier texture,
            CallbackInfo ci
    ) {
        // A false return leaves vanilla to draw its background, with its texture argument, as
        // usual.
        if (DrmItemTooltipClientEvents.drawTemplateFrame(graphics, x, y, width, height)) {
            ci.cancel();
        }
    }
}
