// Stand-in for Minecraft's CameraRenderState: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Where the camera is and how it looks, for one frame. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public final Matrix4f viewRotationMatrix = new Matrix4f();
    public final Matrix4f projectionMatrix = new Matrix4f();
}
