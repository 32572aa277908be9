/*
 * Builds a button that plays the editor's click sound and reports the bounds it was built with
 * from getRectangle, whatever its position fields hold later. A null label becomes empty.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.sounds.SoundManager;

class RuntimeVanillaButton extends Button {
    /**
     * Bounds captured at construction, read by getRectangle.
     */
    private final int vanillaX;
    private final int vanillaY;
    private final int vanillaWidth;
    private final int vanillaHeight;

    RuntimeVanillaButton(int x, int y, int width, int height, String label, OnPress press) {
        super(x, y, width, height, LorvifenGameEditorText.literal(label == null ? "" : label), press, DEFAULT_NARRATION);
        vanillaX = x;
        vanillaY = y;
        vanillaWidth = width;
        vanillaHeight = height;
    }

    /**
     * Plays the click through DrmUiSounds instead of the default button sound.
     */
    @Override
    public void playDownSound(SoundManager soundManager) {
        DrmUiSounds.playButtonClick(soundManager);
    }

    /**
     * Sets the protected active field inherited from the widget base class, so callers can enable
     * or disable the button.
     */
    void setRuntimeActive(boolean active) {
        this.active = active;
    }

    /**
     * Returns the construction-time bounds rather than the current getX/getY values.
     */
    @Override
    public ScreenRectangle getRectangle() {
        return new ScreenRectangle(vanillaX, vanillaY, vanillaWidth, vanillaHeight);
    }
}
