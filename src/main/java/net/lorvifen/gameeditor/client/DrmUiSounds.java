/*
 * Looks up the client's sound manager and plays DRM_OPEN or DRM_BUTTON_CLICK as a UI sound at
 * volume and pitch 1.0. play is the only gate: it does nothing when
 * ClientUiStyleSettings.soundsEnabled() is false or when the manager or sound is null.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.LorvifenGameEditorSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;

/** Plays DRM UI sounds when they are enabled in the client UI style settings. */
final class DrmUiSounds {
    private DrmUiSounds() {
    }

    static void playOpen() {
        play(currentSoundManager(), LorvifenGameEditorSounds.DRM_OPEN.get());
    }

    static void playButtonClick() {
        playButtonClick(currentSoundManager());
    }

    /**
     * For callers that already hold a SoundManager; the same settings gate applies.
     */
    static void playButtonClick(SoundManager manager) {
        play(manager, LorvifenGameEditorSounds.DRM_BUTTON_CLICK.get());
    }

    private static SoundManager currentSoundManager() {
        Minecraft client = Minecraft.getInstance();
        return client == null ? null : client.getSoundManager();
    }

    private static void play(SoundManager manager, SoundEvent sound) {
        if (ClientUiStyleSettings.soundsEnabled() && manager != null && sound != null) {
            manager.play(SimpleSoundInstance.forUI(sound, 1.0F, 1.0F));
        }
    }
}
