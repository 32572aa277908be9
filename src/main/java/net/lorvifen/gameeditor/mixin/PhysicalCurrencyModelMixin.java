/*
 * Swaps the stack used for model lookup. When the renderer marks a stack as a currency carrier,
 * appendItemLayers resolves the layers of its visual stack instead, and other stacks pass through
 * unchanged.
 */
package net.lorvifen.gameeditor.mixin;

import net.lorvifen.gameeditor.client.PhysicalCurrencyItemRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ItemModelResolver.class)
abstract class PhysicalCurrencyModelMixin {
    @ModifyVariable(
            method = "appendItemLayers",
            at = @At("HEAD"),
            argsOnly = true
    )
    private ItemStack drm$currencyVisual(ItemStack stack) {
        return PhysicalCurrencyItemRenderer.isCarrier(stack)
                ? PhysicalCurrencyItemRenderer.visualStack(stack)
                : stack;
    }
}
