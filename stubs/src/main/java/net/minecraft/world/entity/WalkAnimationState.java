// Stand-in for Minecraft's WalkAnimationState: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void update(float movement, float factor, float scale) {
        speedOld = speed;
        speed += (Math.min(movement * scale, 1.0F) - speed) * factor;
        position += speed;
    }

    public void stop() {
        speedOld = 0.0F;
        speed = 0.0F;
        position = 0.0F;
    }

    public float speed() {
        return speed;
    }

    public float speed(float partialTick) {
        return speedOld + (speed - speedOld) * partialTick;
    }

    public float position() {
        return position;
    }

    public boolean isMoving() {
        return speed > 1.0E-5F;
    }
}
