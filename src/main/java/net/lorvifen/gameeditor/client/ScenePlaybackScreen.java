/*
 * Full-screen screen that plays the scene currently held by SceneClientRuntime. Each frame it
 * draws the scene's overlays over the whole screen and a skip hint while the scene is skippable.
 * Key code 256 and closing the screen both ask the runtime to skip, and other keys are consumed
 * only while the runtime locks input.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.scene.SceneDocument;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class ScenePlaybackScreen extends DrmCustomBackgroundScreen {
    ScenePlaybackScreen() { super(Component.translatable("lorvifen.scene.title")); }

    @Override public void render(GuiGraphicsExtractor g, int x, int y, float partial) {
        SceneDocument scene = SceneClientRuntime.document();
        // With no active scene, nothing is drawn.
        if (scene == null) return;
        try { SceneOverlayRenderer.render(g, scene, SceneClientRuntime.time(partial), 0, 0, width, height); }
        catch (RuntimeException e) { SceneClientRuntime.abort("overlay: " + e.getMessage()); return; }
        if (SceneClientRuntime.skippable()) g.text(font, Component.translatable("lorvifen.scene.skip"), 12, height - 16, DrmTextColor.legacy(0xFFAAAAAA), false);
    }
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // Key code 256 always skips and is consumed; any other key is consumed only while the
        // runtime locks input.
        if (key == 256) { SceneClientRuntime.skip(); return true; }
        return SceneClientRuntime.locksInput();
    }
    /**
     * The default close-on-escape is off because keyPressed already handles that key by skipping.
     */
    public boolean shouldCloseOnEsc() { return false; }
    public boolean isPauseScreen() { return false; }
    @Override public void onClose() { SceneClientRuntime.skip(); }
}
