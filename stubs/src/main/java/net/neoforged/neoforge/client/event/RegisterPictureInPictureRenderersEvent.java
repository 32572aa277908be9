// Stand-in for NeoForge's RegisterPictureInPictureRenderersEvent: a plain replacement so this mod runs here; not NeoForge's code.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.neoforged.bus.api.Event;

/** Posted on the mod bus; listeners give the renderer of each of their picture-in-picture states. */
public class RegisterPictureInPictureRenderersEvent extends Event {
    private final Map<Class<?>, Supplier<? extends PictureInPictureRenderer<?>>> renderers = new LinkedHashMap<>();

    public <T extends PictureInPictureRenderState> void register(Class<T> stateClass,
            Supplier<? extends PictureInPictureRenderer<T>> factory) {
        renderers.put(stateClass, factory);
    }

    public Map<Class<?>, Supplier<? extends PictureInPictureRenderer<?>>> getRenderers() {
        return Map.copyOf(renderers);
    }
}
