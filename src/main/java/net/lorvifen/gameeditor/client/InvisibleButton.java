/*
 * Supplies a clickable area that draws nothing of its own. It has an empty label and default
 * narration, and it plays the DrmUiSounds click instead of the usual press sound.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.sounds.SoundManager;

class InvisibleButton extends Button {

    /**
     * These bounds are captured at construction because getRectangle reports them instead of the
     * button's current position. Moving the widget later therefore does not move the reported
     * rectangle.
     */
    private final int invisibleX;
    private final int invisibleY;
    private final int invisibleWidth;
    private final int invisibleHeight;

    InvisibleButton(int x, int y, int width, int height, OnPress press) {
        super(x, y, width, height, LorvifenGameEditorText.literal(""), press, DEFAULT_NARRATION);
        this.invisibleX = x;
        this.invisibleY = y;
        this.invisibleWidth = width;
        this.invisibleHeight = height;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The base control itself stays transparent.
    }

    @Override
    public void playDownSound(SoundManager soundManager) {
        DrmUiSounds.playButtonClick(soundManager);
    }

    @Override
    public ScreenRectangle getRectangle() {
        return new ScreenRectangle(invisibleX, invisibleY, invisibleWidth, invisibleHeight);
    }
}
