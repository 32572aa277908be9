// Stand-in for Minecraft's EntityDimensions: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.entity;

/**
 * Lacks the attachment points that Minecraft's EntityDimensions carries and scales.
 */
public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, false);
    }

    public static EntityDimensions fixed(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, true);
    }

    public EntityDimensions scale(float factor) {
        return fixed ? this : new EntityDimensions(width * factor, height * factor, eyeHeight * factor, false);
    }

    public EntityDimensions withEyeHeight(float eyeHeight) {
        return new EntityDimensions(width, height, eyeHeight, fixed);
    }
}
