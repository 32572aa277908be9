package net.lorvifen.gameeditor;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class LorvifenGameEditorSounds {
    /**
     * Must stay above DRM_OPEN and DRM_BUTTON_CLICK, which register into it during static
     * initialization.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(Registries.SOUND_EVENT, LorvifenGameEditorMod.MODID);
    public static final DeferredHolder<SoundEvent, SoundEvent> DRM_OPEN = register("ui.drm_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRM_BUTTON_CLICK = register("ui.drm_button_click");

    private LorvifenGameEditorSounds() {
    }

    /**
     * The name is both the registry path and the sound id path, so "ui.drm_open" becomes
     * lorvifen_rpg_maker:ui.drm_open. The sound definitions must use the same name. With a variable
     * range event, hearing distance follows the played volume.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        Identifier id = Identifier.fromNamespaceAndPath(LorvifenGameEditorMod.MODID, name);
        return SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(id));
    }

    public static void register(IEventBus bus) {
        SOUND_EVENTS.register(bus);
    }
}
