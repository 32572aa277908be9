// Stand-in for Minecraft's LivingEntityRenderState: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float scale = 1.0F;
}
