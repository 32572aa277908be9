/*
 * Sets up the client side for physical currency items. It gives PhysicalCurrencyItemPresentation a
 * resolver backed by CurrencyHudOverlay. It then passes the registration consumer an item
 * extension whose custom renderer is a PhysicalCurrencyItemRenderer.
 */
package net.lorvifen.gameeditor.client;

import java.util.function.Consumer;

import net.lorvifen.gameeditor.currency.PhysicalCurrencyItemPresentation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/** Client item-extension registration for physical currency items. */
public final class PhysicalCurrencyItemClientExtensions {
    private PhysicalCurrencyItemClientExtensions() {
    }

    public static void initialize(final Consumer<IClientItemExtensions> registration) {
        PhysicalCurrencyItemPresentation.registerClientResolver(
                CurrencyHudOverlay::runtimeDefinitionForPhysicalItemId);
        registration.accept(new IClientItemExtensions() {
            private PhysicalCurrencyItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is built on first request, not during registration, and the same
                // instance is returned on later calls.
                if (renderer == null) {
                    // The block-entity dispatcher and entity models are taken from the client
                    // instance at the moment the renderer is created.
                    final Minecraft client = Minecraft.getInstance();
                    renderer = new PhysicalCurrencyItemRenderer(
                            client.getBlockEntityRenderDispatcher(),
                            client.getEntityModels());
                }
                return renderer;
            }
        });
    }
}
