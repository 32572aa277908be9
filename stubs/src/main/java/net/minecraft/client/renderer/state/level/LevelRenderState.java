// Stand-in for Minecraft's LevelRenderState: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer.state.level;

/** What one frame shows of the level. */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
