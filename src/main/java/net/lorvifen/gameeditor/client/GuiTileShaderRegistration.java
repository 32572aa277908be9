/*
 * Hooks shader registration onto the given event bus. It loads the tiled-texture program with the
 * renderer's vertex format and hands the loaded instance to GuiTiledTextureRenderer.setShader.
 */
package net.lorvifen.gameeditor.client;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

final class GuiTileShaderRegistration {
    private GuiTileShaderRegistration() {}

    static void register(IEventBus bus) {
        // This must be called before the bus fires RegisterShadersEvent, or setShader is never
        // called.
        bus.addListener(GuiTileShaderRegistration::registerShaders);
    }

    private static void registerShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    GuiTiledTextureRenderer.PROGRAM, GuiTiledTextureRenderer.FORMAT),
                    GuiTiledTextureRenderer::setShader);
        } catch (IOException error) {
            // A load failure is rethrown unchecked, so it stops shader registration instead of
            // being ignored.
            throw new IllegalStateException("Cannot load the DRM GUI tile shader", error);
        }
    }
}
